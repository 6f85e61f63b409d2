/*
 * Starts the game in the emulator and drives it for the tests. Keys go through the canvas and wait
 * for its thread to take them, and text is typed by multi-tap. The canvas's private fields and the
 * stored record are read or replaced directly.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Hosts the game in MicroEmulator with no window, as the emulator runs it, and plays it through
 * its canvas.
 */
class Phone {

    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;

    // Letters on the keys '1' to '9'.
    private static final String[] KEYS = { "'.", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };

    static GameCanvas canvas;

    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Record stores live in memory, and the system class loader makes the game's classes the
        // same ones the tests read, such as GameData's static tables.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Sarabanda" });
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    // Presses each key and waits until the game's thread has taken it.
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            canvas.keyPressed(code);
            // Polls every 10 ms until pendingKey returns to 0 and fails after 300 polls, about
            // three seconds.
            for (int wait = 0; (int) get("pendingKey") != 0; wait++) {
                assertTrue("key " + code + " not taken", wait < 300);
                Thread.sleep(10);
            }
        }
    }

    // Types capitals, spaces and punctuation by multi-tap; '#' commits a letter before the next.
    static void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            // A pending letter is committed first, so two letters on one key stay apart.
            if ((char) get("pendingChar") != 0) {
                key('#');
            }
            if (c == ' ') {
                key('#');
            }
            for (int k = 0; k < KEYS.length; k++) {
                // indexOf is -1 on every other key, so only the key holding c is pressed, one time
                // more than c's position: 'C' takes three taps on '2', and a character on no key
                // is skipped.
                for (int n = 0; n <= KEYS[k].indexOf(c); n++) {
                    key('1' + k);
                }
            }
        }
    }

    // Chooses "answer" on a question, types the text and confirms it.
    static void answer(String text) throws Exception {
        key(DOWN, FIRE);
        type(text);
        key(FIRE);
    }

    static void paint(int frames) {
        Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        for (int i = 0; i < frames; i++) {
            canvas.paint(g);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) throws Exception {
        // getDeclaredField finds only fields declared in GameCanvas itself, and a value of the
        // wrong type fails at the caller's cast.
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(canvas);
    }

    static byte[] stored() throws Exception {
        RecordStore store = RecordStore.openRecordStore("laker", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static void store(byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("laker", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
    }
}
