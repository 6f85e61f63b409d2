import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void startLoadsTheDataShowsTheMenuAndReadsTheStoredTable() throws Exception {
        Phone.start();
        assertTrue(Phone.canvas.loaded);
        assertEquals(0, (int) Phone.get("state"));
        assertEquals(5, (int) Phone.get("itemCount"));

        // On a first run the defaults are written: five scores of 0, five rows of dots.
        byte[] table = new byte[75];
        Arrays.fill(table, 15, 75, (byte) '.');
        assertArrayEquals(table, Phone.stored());

        // A stored table is read when the phone starts the game again.
        table[0] = 0x01;
        table[1] = 0x11;
        table[2] = 0x70;
        System.arraycopy("ANNA".getBytes(), 0, table, 15, 4);
        Phone.store(table);
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        access.startApp();
        assertEquals(70000, GameData.scores[0]);
        assertEquals("ANNA........", new String(GameData.textRows[0]));
    }
}
