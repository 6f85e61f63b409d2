/*
 * Starts the game, puts 42 at the top of the score table and chooses the last menu entry. Then it
 * checks that the game thread ends, the MIDlet is replaced and the table reaches storage.
 */
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

public class ExitTest {

    @Test
    public void exitSavesTheTableAndEndsTheMidlet() throws Exception {
        Phone.start();
        Sarabanda game = (Sarabanda) MIDletBridge.getCurrentMIDlet();
        Field field = Sarabanda.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(game);

        GameData.scores[0] = 42;
        Phone.key(Phone.UP);
        Phone.canvas.keyPressed(Phone.FIRE);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
        // Each score takes three bytes, most significant first, so byte 2 is the low byte of the
        // first score.
        assertEquals(42, Phone.stored()[2]);
    }
}
