/*
 * Abstract base for a 128x128 game canvas: subclasses supply init, tick, render and
 * releaseResources, and read the public key flags that keyPressed and keyReleased keep current.
 * start(Display) shows the canvas and launches run. Each frame, run optionally samples free
 * memory, calls tick while updating is set, renders into the off-screen Painter, flushes it and
 * throttles to 20 frames per second. stop() clears the thread reference, so the loop ends after
 * its current frame.
 */
package unnamed;

import engine.midlet.nokia6230.Start;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameEngine extends GameCanvas implements Runnable {


    public Start midlet;
    private int frameBudget;
    public boolean showMemory;
    /**
     * Lowest free memory seen while showMemory is on; it starts at 1,000,000 bytes, so any smaller
     * sample replaces it.
     */
    private long minFreeMemory;
    private Thread gameThread;
    public int loadState;
    public boolean updating;
    public boolean anyKeyDown;
    public boolean rightSoftKey;
    public boolean leftSoftKey;
    public boolean key0;
    public boolean left;
    public boolean right;
    public boolean up;
    public boolean down;
    public boolean fire;
    private int randomSeed;
    private Display display;
    public Painter screen;
    private long previousTime;
    private long currentTime;

    public GameEngine() {
        super(false);
        setFullScreenMode(true);
        screen = new Painter(128, 128);
        frameBudget = 200;
        minFreeMemory = 1000000L;
        loadState = 0;
        randomSeed = 12345;
        key0 = false;
        left = false;
        right = false;
        up = false;
        down = false;
        fire = false;
        anyKeyDown = false;
        // The clock value, cut to 32 bits, replaces the fixed seed set above.
        randomSeed = (int) System.currentTimeMillis();
        // init() runs inside this superclass constructor, before the subclass's field initializers
        // and constructor body, so it must not rely on them, and they may overwrite what it sets.
        init();
    }

    public abstract void init();

    public final void start(Display disp) {
        // Only the first call takes effect; later calls are ignored, even when they pass another
        // Display.
        if (display == null) {
            display = disp;
            display.setCurrent(this);
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public abstract void tick();

    public abstract void render(Painter g);

    public abstract void releaseResources();

    public final void stop() {
        gameThread = null;
        releaseResources();
    }

    public final void keyPressed(int keyCode) {
        int action;
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code; the fallback
            // 0 matches no case below.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            action = 0;
        }
        anyKeyDown = true;
        switch (action) {
            case UP:
                up = true;
                break;
            case LEFT:
                left = true;
                break;
            case RIGHT:
                right = true;
                break;
            case DOWN:
                down = true;
                break;
            case FIRE:
                fire = true;
        }
        // The raw key code is checked apart from the game action, so one key can set both a
        // direction flag and a key flag.
        switch (keyCode) {
            case KEY_NUM0:
                key0 = true;
                break;
            case -6:
                leftSoftKey = true;
                break;
            case -7:
                rightSoftKey = true;
        }
    }

    public final void keyReleased(int keyCode) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            action = 0;
        }
        // Cleared on any release, even if other keys are still held.
        anyKeyDown = false;
        switch (action) {
            case UP:
                up = false;
                break;
            case LEFT:
                left = false;
                break;
            case RIGHT:
                right = false;
                break;
            case DOWN:
                down = false;
                break;
            case FIRE:
                fire = false;
        }
        switch (keyCode) {
            case KEY_NUM0:
                key0 = false;
                break;
            case -6:
                leftSoftKey = false;
                break;
            case -7:
                rightSoftKey = false;
        }
    }

    public final void run() {
        int targetFPS = 20;
        while (gameThread != null) {
            if (showMemory) {
                Runtime rt = Runtime.getRuntime();
                rt.gc();
                long free = rt.freeMemory();
                if (free < minFreeMemory) {
                    minFreeMemory = free;
                }
            }
            if (updating) {
                tick();
            }
            // Each frame is rendered to the off-screen buffer and flushed; GameCanvas.paint then
            // shows that buffer.
            screen.graphics = getGraphics();
            render(screen);
            flushGraphics(0, 0, 128, 128);
            // The wait ends the frame, so that no frame runs once stop() has cleared the thread.
            limitFrameRate(targetFPS);
        }
    }

    public final void limitFrameRate(int targetFPS) {
        previousTime = this.currentTime;
        this.currentTime = System.currentTimeMillis();


        // Example: if the previous frame ended 30 ms ago, the budget is 1000 / 20 = 50 ms, so it
        // sleeps 20 ms. On the first call previousTime is 0, so elapsed is the whole clock value
        // and there is no sleep. targetFPS must be non-zero.
        long elapsedMillis = this.currentTime - this.previousTime;
        long budgetMillis = 1000 / targetFPS;

        if (elapsedMillis <= 0) {
            // A clock that has not advanced counts as 10 ms, which gives a 40 ms sleep at 20 fps.
            elapsedMillis = 10;
        }
        if (elapsedMillis < budgetMillis) {
            sleepMillis((int) (budgetMillis - elapsedMillis));
        }
        // The next frame's time is counted from the end of this wait, not from its start.
        this.currentTime = System.currentTimeMillis();
    }

    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    public final void reportError(String errstr) {
        updating = false;
        loadState = -2;
        // updating ends up true, so tick keeps running and can react to loadState -2.
        updating = true;
    }

    public final GameImage loadImage(String name) {
        Image image = null;
        try {
            // Loads from the jar root: a name of "ship" reads /ship.png. The resulting GameImage
            // is given a null Graphics.
            image = Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            reportError("load: " + name);
            return null;
        }
        return new GameImage(image, null);
    }

    public static GameImage createBuffer(int w, int h) {
        Image image = null;
        Graphics graphics = null;
        // Image.createImage(w, h) returns a mutable image whose Graphics draws into it; a zero or
        // negative size throws IllegalArgumentException.
        image = Image.createImage(w, h);
        graphics = image.getGraphics();
        if (image == null) {
            return null;
        }
        return new GameImage(image, graphics);
    }

    public final int nextRandom(int limit) {
        if (limit == 0) {
            return 0;
        }
        // simple linear congruential step, kept to 15 bits
        randomSeed *= 12345;
        // Example: seed 1 gives 12345 + 1103515245 = 1103527590, which is masked to 32422, so a
        // limit of 10 returns 2. Overflow wraps, the mask keeps the seed within 0..32767, and the
        // result lies in 0..|limit|-1.
        randomSeed += 1103515245;
        randomSeed &= 0x7fff;
        return randomSeed % limit;
    }

    public final void exit() {
        // midlet is public and is never set in this class; it must be assigned before exit() is
        // called.
        midlet.notifyDestroyed();
    }
}
