/*
 * Checks GameData's loading: every stream reader gives null when its data ends early, and a short
 * stored record leaves the values it lacks as they were.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GameDataTest {

    // cut.tmr holds a count of 3, then one 16-bit length of 1 and one byte: every reader runs out.
    @Test
    public void readersReturnNullOnAStreamCutShort() {
        GameData data = new GameData();
        // Each reader consumes the stream, so the resource is opened again before the next reader
        // runs.
        data.openResource("cut.tmr");
        assertNull(data.readStrings());
        data.openResource("cut.tmr");
        assertNull(data.readInts());
        data.openResource("cut.tmr");
        assertNull(data.readBytes());
        data.openResource("cut.tmr");
        assertNull(data.readByteArrays());
    }

    @Test
    public void aRecordShorterThan75BytesKeepsTheFieldsItLacks() throws Exception {
        Phone.start();
        byte[] scoresOnly = new byte[20];
        // Bytes 12 to 14 hold the fifth score, so 9 in its low byte reads back as 9, and no name
        // bytes follow.
        scoresOnly[14] = 9;
        Phone.store(scoresOnly);
        GameData.saveState(false);
        assertEquals(9, GameData.scores[4]);
        assertEquals("............", new String(GameData.textRows[0]));
    }
}
