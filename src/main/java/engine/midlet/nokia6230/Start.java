package engine.midlet.nokia6230;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ShooterGame;

/**
 * The MIDlet: shows the splash, then creates and starts the game.
 */
public class Start extends MIDlet {

    /**
     * The splash image, in the encoded form that SplashCanvas.loadSplashImage decodes (a blank
     * placeholder).
     */
    public byte[] xBbt = {
        115, -84, -82, -75, -16, -14, -30, -14, -4, -4, -4, -16, -77, -76, -72, -86, -4, -4, -3,
        -100, -4, -4, -4, -68, -12, -5, -4, -4, -4, -110, -90, 23, -92, -4, -4, -4, -109, -77, -72,
        -68, -88, -124, 34, 15, 44, -53, -16, -4, -4, -12, -7, 76, 51, -68, -8, -102, 107, 114, -7,
        -114, 111, -42, -89, 44, -88, -19, 117, -43, -20, -40, -76, 108, -36, -69, 123, -8, -13,
        -70, 108, -36, -69, 123, -8, -13, -22, -40, -12, -69, 123, -8, -13, -22, -40, -76, 108,
        -35, -8, -13, -22, -40, -76, 108, -35, -69, 122, -8, -37, -76, 108, -35, -69, 122, -8, -13,
        -22, 120, -35, -69, 122, -8, -13, -22, -40, -75, -20, 122, -8, -13, -22, -40, -75, 108,
        -36, -69, 122, -20, -40, -75, 108, 92, 125, -26, 90, 48, -100, -109, -35, 32, -93, -13, -4,
        -3, -4, -4, -77, -73, -82, -72, 79, -70, -100, 122
    };
    private SplashCanvas splash;
    private ShooterGame game;

    /**
     * Creates the game. SplashCanvas calls it once its delay is over.
     */
    public void xConst() {
        game = new ShooterGame();
        // Set before start is called, so the game has its MIDlet from its first tick on.
        game.midlet = this;
    }

    /**
     * Starts the game on this MIDlet's display.
     */
    public void xCont() {
        // Requires xConst to have run first; before that game is null.
        game.start(Display.getDisplay(this));
    }

    /**
     * The null check keeps startApp from making a second splash when the host calls it again after
     * pauseApp, so the game is created only once.
     */
    protected void startApp() {
        if (splash == null) {
            splash = new SplashCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    /**
     * The host can end the MIDlet while the splash is still shown, before xConst has run; game is
     * then null.
     */
    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }
}
