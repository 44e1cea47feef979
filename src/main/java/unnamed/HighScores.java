/*
 * Keeps a table of maxEntries scores and names, highest first, mirrored in an RMS record store.
 * Record i+1 holds entry i as an int score plus a UTF name, and record maxEntries+1 holds the
 * version int. open() loads the table once, or seeds an empty store through resetStore, and
 * insertScore shifts lower entries down and rewrites each changed record. Name entry edits
 * nameInput through cursorPos and charIndex, an index into alphabet; drawName both draws the name
 * and writes the selected character into it. Store errors are swallowed, and the in-memory table
 * stays in use.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Manages a persistent highscore table for a J2ME game.
 *
 * Stores player names and scores in the device's RMS (Record Management System).
 */
public final class HighScores {

    public int currentScore;
    /**
     * 37 characters, so charIndex ranges over 0..36, with 36 being the space.
     */
    private String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890 ";
    /**
     * Stored as a byte, so 200 entries would wrap to -56, and the array allocation in the
     * constructor would throw.
     */
    public byte maxEntries;
    private int cursorPos;
    private RecordStore store;
    private String storeName;
    private int[] scores;
    private String[] names;
    /**
     * Upper limit for the cursor; drawName replaces the default of 6 with its length argument.
     */
    private int nameLength;
    public String nameInput;
    private int charIndex;
    /**
     * Set after the first successful load and never cleared, so a later open() only reopens the
     * store and keeps the in-memory table.
     */
    private boolean opened;
    public int version;

    /**
     * Initializes a new highscore table.
     *
     * @param entries the number of entries in the table
     * @param name the identifier for the record store the scores are saved to
     */
    public HighScores(int entries,
            String name) {
        this.version = 1;
        this.maxEntries = (byte) entries;
        this.storeName = name;
        this.scores = new int[this.maxEntries];
        this.names = new String[this.maxEntries];
        this.nameInput = "";
        this.charIndex = 0;
        this.cursorPos = 0;
        this.currentScore = 0;
        this.nameLength = 6;
    }

    /**
     * Goes up one character.
     */
    public final void prevChar() {
        --this.charIndex;

        if (this.charIndex < 0) {
            this.charIndex = this.alphabet.length() - 1;
        }
    }

    /**
     * Goes down one character.
     */
    public final void nextChar() {
        // Pre-increment, then wrap: from 36 the index goes to 37, which is past the end, so it
        // becomes 0.
        this.charIndex
                = (++this.charIndex > (this.alphabet.length() - 1)) ? 0 : this.charIndex;
    }

    /**
     * Moves the cursor left if possible.
     */
    public final void prevCursor() {

        --this.cursorPos;

        this.cursorPos = this.cursorPos < 0 ? 0 : this.cursorPos;
        // find the alphabet index of the character under the cursor
        this.charIndex = 0;
        // nameInput must reach cursorPos, which drawName ensures; a character not found in
        // alphabet leaves charIndex at 37.
        while (this.charIndex < this.alphabet.length()) {
            if (nameInput.charAt(cursorPos) - alphabet.charAt(charIndex) == 0) {
                break;

            }
            this.charIndex++;

        }

    }

    /**
     * Moves the cursor right if possible.
     */
    public final void nextCursor() {
        ++this.cursorPos;

        this.cursorPos = this.cursorPos > this.nameLength - 1 ? this.nameLength - 1 : this.cursorPos;

        this.charIndex = 0;
        while (this.charIndex < this.alphabet.length()) {
            if (nameInput.charAt(cursorPos) - alphabet.charAt(charIndex) == 0) {
                break;

            }
            this.charIndex++;

        }
    }

    /**
     * Submits the current entry.
     */
    public final void submit() {
        // Does nothing when currentScore beats no entry.
        insertScore(this.nameInput);
    }

    /**
     * Is the current score higher than any in the table?
     *
     * @return true if it is a high score, false otherwise
     */
    public final boolean isHighScore() {
        for (int i = 0; i < this.maxEntries; ++i) {
            // The comparison is strictly greater, so a tie with the lowest entry does not qualify;
            // before open, all scores are 0, so any positive score does.
            if (this.currentScore > this.scores[i]) {
                return true;
            }

        }
        return false;
    }

    /**
     * Renders the player input name.
     *
     * @param g the Graphics object to render to
     * @param x the top-left x-coordinate
     * @param y the top-left y-coordinate
     * @param length the number of characters in the name
     * @param spacing the horizontal spacing between letters
     */
    public final void drawName(Painter g, int x, int y, int length, int spacing) {
        char[] en = new char[length];
        this.nameLength = length;
        // An empty name is replaced with length copies of 'A'; a non-empty name shorter than
        // length makes the substring below throw.
        if (nameInput.length() < 1) {
            for (int n = 0; n < length; n++) {
                en[n] = 'A';
            }
            this.nameInput = String.valueOf(en);

        }

        for (int i = 0; i < length; i++) {
            int x2 = x + (i * spacing);
            drawShadowedText(x2, y, this.nameInput.substring(i, i + 1), g);
            en[i] = this.nameInput.charAt(i);

        }
        x += this.cursorPos * spacing;

        g.setColorRgb(255, 255, 255);
        // The selected alphabet character is drawn again over the cursor slot.
        drawShadowedText(x, y, this.alphabet.substring(this.charIndex, this.charIndex + 1), g);

        //draw the character selection box!
        g.setClip(x - 3, y - 2, spacing + 2, 20);
        g.drawRect(x - 3, y - 2, spacing - 10, 18);
        // Each call writes the selected character into nameInput. A nextChar or prevChar therefore
        // reaches the name only at the next drawName, which must run before submit.
        en[this.cursorPos] = this.alphabet.charAt(this.charIndex);
        this.nameInput = String.valueOf(en);
    }

    /**
     * Draws text with a drop shadow.
     *
     * @param x x-coordinate

     * @param y y-coordinate
     * @param string the string to render
     * @param g the Graphics object to render to
     */
    private static void drawShadowedText(int x, int y, String string, Painter g) {
        // Draws a black copy one pixel down and right, then the white text on top; the colour is
        // left white.
        g.setColor(0);
        g.drawText(string, x + 1, y + 1);
        g.setColor(0xffffff);
        g.drawText(string, x, y);
    }

    /**
     * Draws names and scores.
     *
     * @param font the font to use
     * @param g the Graphics object to render to
     * @param startY the top Y-coordinate
     * @param margin the lineheight
     */
    public final void drawTable(
            BitmapFont font, Painter g, int startY, int margin) {
        // Opening and then closing loads the table; once opened is true, this step is skipped.
        if (!this.opened) {
            open();
            close();
        }
        // y runs from margin to maxEntries*margin inclusive, one row per entry: a margin of 12
        // with 5 entries gives y = 12, 24, 36, 48, 60. Scores are right-aligned to x = 124.
        for (int y = margin, index = 0, end = this.maxEntries * margin; y <= end; y += margin) {
            font.drawString(14, startY + y,
                    new StringBuffer().append(Integer.toString(index + 1)).append(".").toString(), g);
            font.drawString(40, startY + y, this.names[index], g);


            String string = Integer.toString(this.scores[index]);
            font.drawString(
                    124 - font.stringWidth(string), startY + y, string, g);

            ++index;
        }
    }

    /**
     * Opens the High Score table.
     */
    public final void ensureOpen() {
        if (this.store == null) {
            open();
        }
    }

    /**
     * Saves the highscore records and the version.
     */
    public final void save() {
        // Needs the store open and records 1..maxEntries+1 existing. Otherwise setRecord throws,
        // and the catch below ends the save at that point without notice.
        try {
            int end = this.maxEntries;
            for (int slot = 0; slot < end; ++slot) {
                ByteArrayOutputStream bais;

                DataOutputStream dos;
                byte[] data;

                try {
                    bais = new ByteArrayOutputStream();
                    dos = new DataOutputStream(bais);

                    dos.writeInt(this.scores[slot]);
                    dos.writeUTF(this.names[slot]);

                    data = bais.toByteArray();
                    dos.close();
                } catch (IOException ioe) {
                    // Turns a stream failure into RecordStoreException, so the one outer handler
                    // covers both kinds of failure.
                    throw new RecordStoreException();
                }


                this.store.setRecord(slot + 1, data, 0, data.length);
            }
            ByteArrayOutputStream bais;
            DataOutputStream dos;
            byte[] data;
            try {
                bais = new ByteArrayOutputStream();
                dos = new DataOutputStream(bais);

                dos.writeInt(this.version);
                // An empty name follows the version so the record matches the entry layout; open
                // reads only the int.
                dos.writeUTF("");

                data = bais.toByteArray();
                dos.close();
            } catch (IOException ioe) {
                throw new RecordStoreException();
            }

            this.store.setRecord(this.maxEntries + 1, data, 0, data.length);

        } catch (Exception e) {
        }
    }

    /**
     * Inserts a high score.
     *
     * @param forName the name attached to this score
     */
    private void insertScore(String forName) {
        try {
            if (this.store == null) {
                open();
            }

            // Example: with scores 500, 300, 100 and currentScore 400, i = 1. Slot 2 takes 300 and
            // is written to record 3, then record 2 gets 400, giving 500, 400, 300; the old last
            // entry is dropped.
            for (int i = 0; i < this.maxEntries; ++i) {
                if (this.currentScore > this.scores[i]) {
                    for (int slot = this.maxEntries - 1; slot > i; --slot) {
                        this.scores[slot] = this.scores[slot - 1];
                        this.names[slot] = this.names[slot - 1];
                        ByteArrayOutputStream bais;
                        DataOutputStream dos;
                        byte[] data;
                        try {
                            bais = new ByteArrayOutputStream();
                            dos = new DataOutputStream(bais);

                            dos.writeInt(this.scores[slot]);
                            dos.writeUTF(this.names[slot]);

                            data = bais.toByteArray();
                            dos.close();
                        } catch (IOException ioe) {
                            throw new RecordStoreException();
                        }


                        this.store.setRecord(slot + 1, data, 0, data.length);
                    }
                    ByteArrayOutputStream bais;
                    DataOutputStream dos;
                    byte[] data;
                    try {
                        bais = new ByteArrayOutputStream();
                        dos = new DataOutputStream(bais);

                        dos.writeInt(this.currentScore);
                        dos.writeUTF(forName);

                        data = bais.toByteArray();
                        dos.close();
                    } catch (IOException ioe) {
                        throw new RecordStoreException();
                    }

                    // RMS record ids start at 1, so entry i lives in record i + 1.
                    this.store.setRecord(i + 1, data, 0, data.length);
                    this.scores[i] = this.currentScore;
                    this.names[i] = forName;
                    // Zeroing the score keeps a second submit from inserting it again, as long as
                    // all entries are non-negative.
                    this.currentScore = 0;
                    this.cursorPos = 0;
                    break;
                }
            }
        } catch (RecordStoreException rses) {

            return;
        }
    }

    private void open() {
        try {
            // Creates the store if it is absent; the store stays open after this method returns.
            this.store = RecordStore.openRecordStore(this.storeName, true);
            // When the table is already loaded, the in-memory table is kept and the store is left
            // open.
            if (this.opened) {
                return;
            }

            if (this.store.getNumRecords() == 0) {
                resetStore();
            } else {

                for (int i = 0; i < this.maxEntries; ++i) {
                    ByteArrayInputStream bais;
                    DataInputStream dis;
                    byte[] data;

                    // A record with no data comes back null and leaves that slot at its current
                    // value.
                    if ((data = this.store.getRecord(i + 1)) == null) {
                        continue;
                    }

                    try {
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                        this.scores[i] = dis.readInt();
                        this.names[i] = dis.readUTF();
                        dis.close();
                    } catch (IOException ioe) {
                    }
                }

                ByteArrayInputStream bais;
                DataInputStream dis;
                byte[] data;

                if ((data = this.store.getRecord(this.maxEntries + 1)) == null) {
                } else {
                    try {
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                        this.version = dis.readInt();
                        dis.close();
                    } catch (IOException ioe) {
                    }
                }

            }
            // Reached only when no RecordStoreException occurred, so a failed load is retried on
            // the next open().
            this.opened = true;
        } catch (RecordStoreException rse) {
            return;
        }
    }

    private void close() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
            } catch (RecordStoreException rse) {
            }

            // Nulling the field makes ensureOpen and insertScore reopen the store.
            this.store = null;
        }
    }

    /**
     * Resets the records.
     */
    private void resetStore() {
        // Serialises one default entry, score 0 and name EMPTY, and adds it maxEntries + 1 times.
        // On a new store, the ids come out as 1..maxEntries+1 in order, matching the index + 1
        // mapping.
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bais);
        byte[] data;

        try {
            try {
                dos.writeInt(0);
                dos.writeUTF("EMPTY");

                data = bais.toByteArray();
                dos.close();
            } catch (IOException ioe) {
                throw new RecordStoreException();
            }


            for (int i = 0; i < this.maxEntries; ++i) {
                this.store.addRecord(data, 0, data.length);
                this.scores[i] = 0;
                this.names[i] = "EMPTY";
            }

            // This last copy fills the version slot, so a later load reads version 0 until save
            // writes a version.
            this.store.addRecord(data, 0, data.length);
        } catch (RecordStoreException rse) {
            // On failure, the store is closed and the field set to null.
            close();
        }
    }
}
