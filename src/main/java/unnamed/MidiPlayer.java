package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * A simple MIDI music player for J2ME games.
 *
 * Loads MIDI data from a packed resource reader and plays it using the MMAPI
 * (Mobile Media API).
 */
public final class MidiPlayer {

    private ShooterGame host;
    private ResourceReader midiData;
    public Player player;

    /**
     * Creates a new MIDI player for a MIDI resource.
     */
    public MidiPlayer(ShooterGame host, String resourceName) {
        this.host = host;
        this.midiData = new ResourceReader(this.host, resourceName, 0);
    }

    /**
     * Plays the MIDI track.
     *
     * @param times how many times should it loop
     */
    public final void play(int times) {
        try {
            byte[] data = new byte[this.midiData.length];
            InputStream in;
            this.midiData.readBytes(data, data.length);

            in = new ByteArrayInputStream(data, 0, data.length);
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.realize();
            this.player.setLoopCount(times);
            this.player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops and closes the MIDI track.
     */
    public final void stop() {
        try {
            this.player.stop();
            this.player.close();
            this.player = null;
        } catch (MediaException e) {
        }
    }
}
