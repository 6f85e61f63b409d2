/*
 * Starts the game from nothing and checks the defaults written on a first run. It also checks that
 * a pause and resume keeps a game in progress, and that a restart reads a table written to
 * storage.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void startLoadsTheDataShowsTheMenuResumesAndReadsTheStoredTable() throws Exception {
        Phone.start();
        assertTrue(Phone.canvas.loaded);
        assertEquals(0, (int) Phone.get("state"));
        assertEquals(5, (int) Phone.get("itemCount"));

        // On a first run the defaults are written: five scores of 0, five rows of dots.
        byte[] table = new byte[75];
        // Five three-byte scores of 0 fill bytes 0 to 14, and five twelve-byte name rows of dots
        // fill the other 60.
        Arrays.fill(table, 15, 75, (byte) '.');
        assertArrayEquals(table, Phone.stored());

        // A game in progress carries on when the phone pauses and resumes the MIDlet.
        Phone.key(Phone.FIRE);
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        access.startApp();
        assertSame(Phone.canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
        assertEquals(1, (int) Phone.get("state"));

        // A stored table is read when the game is started again.
        access.destroyApp(true);
        table[0] = 0x01;
        table[1] = 0x11;
        // Most significant byte first, 0x01 0x11 0x70 is 65536 + 4464 = 70000.
        table[2] = 0x70;
        System.arraycopy("ANNA".getBytes(), 0, table, 15, 4);
        Phone.store(table);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        assertEquals(70000, GameData.scores[0]);
        assertEquals("ANNA........", new String(GameData.textRows[0]));
    }
}
