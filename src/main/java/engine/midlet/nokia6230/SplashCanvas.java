/*
 * Shows a full-screen splash picture decoded from the midlet's xBbt bytes, centred on black, while
 * a second thread waits and then calls start.xConst() followed by start.xCont(). The decoding
 * parameters and the delay both come from the static strings table, which is built when the class
 * loads. A decoding failure, a null image at paint time, or any exception in the waiting thread
 * ends the midlet.
 */
package engine.midlet.nokia6230;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

    /**
     * The static strings table is filled when the class loads, so it is ready before this instance
     * initializer runs; its first three characters must be decimal digits for digitValue.
     */
    private String configKey = strings[0];
    private Start start;
    private int centerX;
    private int centerY;
    private Image splashImage;

    public SplashCanvas(Start start) {
        setFullScreenMode(true);
        this.start = start;
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        splashImage = loadSplashImage();
        new Thread(this).start();
        Display.getDisplay(this.start).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0x00000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (splashImage != null) {
            g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            exitApp();
        }
    }

    private Image loadSplashImage() {
        Image image = null;
        try {
            byte[] header = start.xBbt;
            byte[] decoded = new byte[header.length];
            // digits of configKey drive the byte decoding
            for (int i = 0; i < decoded.length; i++) {
                // Each input byte is complemented first, then reduced by the second digit; the
                // byte cast keeps the low 8 bits, so results wrap within a byte.
                byte base = (byte) (~header[i] - digitValue(configKey.charAt(1)));
                byte adjusted = base;
                // A first digit of 0 makes this modulo throw ArithmeticException, which the catch
                // turns into exitApp.
                if (i % digitValue(configKey.charAt(0)) == digitValue(configKey.charAt(2))) {
                    adjusted = (byte) (base + 1);
                }
                decoded[i] = adjusted;
            }
            image = Image.createImage(decoded, 0, decoded.length);
        } catch (Exception e) {
            exitApp();
        }
        return image;
    }

    private int digitValue(char digit) {
        return Integer.parseInt(String.valueOf(digit));
    }

    private void exitApp() {
        start.notifyDestroyed();
    }

    public void run() {
        try {
            // strings[1] must parse as a millisecond count; a parse failure lands in the catch and
            // ends the app.
            Thread.sleep(Long.parseLong(strings[1]));
            start.xConst();
            start.xCont();
        } catch (Exception e) {
            exitApp();
        }
    }

    private static char[] stringToChars(String s) {
        char[] array = s.toCharArray();
        if (array.length < 2) {
            array[0] ^= '!';
        }
        return array;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, so running it twice
     * on the same array restores the input.
     */
    private static String unscramble(char[] chars) {
        int length = chars.length;
        char[] workArray = chars;

        for (int i = 0; length > i; i++) {
            char[] cur = workArray;
            int idx = i;
            char ch = cur[idx];
            //iterate to xor calculation
            char xorNum;
            switch (i % 5) {
                case 0:
                    xorNum = (char) 126;//xor with key value 126
                    break;
                case 1:
                    xorNum = (char) 58;//xor with key value 58
                    break;
                case 2:
                    xorNum = (char) 92;//xor with key value 92
                    break;
                case 3:
                    xorNum = (char) 106;//xor with key value 106
                    break;
                default:
                    xorNum = (char) 33;//xor with key value 33 (default value)
            }
            cur[idx] = (char) (ch ^ xorNum);
        }
        return new String(workArray);
    }

    private static final String[] strings = new String[]{
        unscramble(stringToChars("I\th")),
        unscramble(stringToChars("L\nlZ"))};
}
