/*
 * Plays the game through Phone and checks the canvas's private fields after each key: menu
 * wrapping, the run of questions, hints, multi-tap typing with word completion, judging with three
 * strikes, the record table, and help and credits. The states seen are 0 menu, 1 question, 2 hint,
 * 3 answer field, 4 right, 5 wrong, 6 third strike, 7 help, 8 scores, 9 credits and 10 record. The
 * game starts once for the class, so scores and the question sequence carry over between tests.
 */
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GameTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Before
    public void backToMenu() throws Exception {
        // Every test begins at the menu, and BACK reaches it from the screens these tests leave
        // behind.
        Phone.key(Phone.BACK);
    }

    private static int state() throws Exception {
        return Phone.get("state");
    }

    private static String[] question() throws Exception {
        return Phone.get("lines");
    }

    @Test
    public void menuWrapsAndBackReturnsFromEveryScreen() throws Exception {
        Phone.key(Phone.UP);
        // UP from the first of the five entries wraps to the last, and DOWN wraps back.
        assertEquals(4, (int) Phone.get("selection"));
        Phone.key(Phone.DOWN);
        assertEquals(0, (int) Phone.get("selection"));

        // Play, help, scores, credits, then the answer field of a question.
        int[] screens = { 1, 7, 8, 9 };
        // Entry n is reached by n presses of DOWN, which works only because BACK leaves the first
        // entry selected.
        for (int entry = 0; entry < screens.length; entry++) {
            for (int i = 0; i < entry; i++) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
            assertEquals(screens[entry], state());
            Phone.key(Phone.BACK);
            assertEquals(0, state());
        }
        // FIRE starts a run, DOWN moves to the question's answer entry and FIRE opens its field.
        Phone.key(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(3, state());
        Phone.key(Phone.BACK);
        assertEquals(0, state());
    }

    @Test
    public void playAsksEveryQuestionOnceThenEndsOnTheRecordScreen() throws Exception {
        Phone.key(Phone.FIRE);
        byte[][] rows = Phone.get("textRows");
        Set<Integer> asked = new HashSet<Integer>();
        for (int n = 0; n < rows.length; n++) {
            assertEquals(1, state());
            int row = Phone.get("wordIndex");
            assertTrue(asked.add(row));
            // A row holds '|'-separated fields, the first two being the question's lines, and the
            // bar is escaped because split takes a regular expression.
            String[] fields = new String(rows[row]).split("\\|");
            assertEquals(fields[0], question()[0]);
            assertEquals(fields[1], question()[1]);
            // Entry 12 of lines is accepted as the right answer, and entry 13 is accepted too, as
            // the judging test shows.
            Phone.answer(question()[12]);
            assertEquals(4, state());
            Phone.key(Phone.FIRE);
        }
        assertEquals(10, state());
    }

    @Test
    public void hintsCostPointsAndStopAtFive() throws Exception {
        Phone.key(Phone.FIRE);
        Phone.answer(question()[12]);
        assertEquals(10, (int) Phone.get("score"));

        // FIRE leaves the right-answer screen for the next question, where FIRE opens a hint and
        // FIRE on the hint returns to the question.
        Phone.key(Phone.FIRE);
        for (int hint = 1; hint <= 6; hint++) {
            Phone.key(Phone.FIRE);
            assertEquals(2, state());
            assertEquals(Math.min(hint, 5), (int) Phone.get("hintCount"));
            Phone.key(Phone.FIRE);
        }
        Phone.answer(question()[12]);
        // After five hints, a right answer adds 1 point instead of 10.
        assertEquals(10 + 1, (int) Phone.get("score"));
    }

    @Test
    public void typingCyclesCommitsDeletesSpacesAndCompletes() throws Exception {
        Phone.key(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // Two taps on key 2 give B, and five in all land back on A, so that key's cycle holds four
        // entries.
        Phone.key('2', '2');
        assertEquals('B', (char) Phone.get("pendingChar"));
        Phone.key('2', '2', '2');
        assertEquals('A', (char) Phone.get("pendingChar"));
        // A different key commits the pending A and starts D, which '*' then drops without
        // touching the committed text.
        Phone.key('3');
        assertEquals("A", Phone.get("typedText"));
        Phone.key('*');
        assertEquals("A", Phone.get("typedText"));
        assertEquals(0, (char) Phone.get("pendingChar"));
        Phone.key('#');
        assertEquals("A ", Phone.get("typedText"));

        // Twelve idle frames commit the pending letter.
        Phone.key('8');
        Phone.paint(12);
        assertEquals("A T", Phone.get("typedText"));

        // Phone.type commits the pending T with '#' and then presses '#' again for the space.
        Phone.type(" ROM");
        assertEquals(2, (int) Phone.get("itemCount"));
        // Two words match ROM, and '#' on the chosen one writes the whole word and a space, as
        // FIRE does below.
        Phone.key(Phone.DOWN, Phone.DOWN, '#');
        assertEquals("A T ROME ", Phone.get("typedText"));
        Phone.type("ELE");
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals("A T ROME ELEPHANT ", Phone.get("typedText"));

        // The dictionary's last word is offered whole, and a word running past it finds none.
        Phone.type("TOKY");
        assertEquals("TOKYO", ((String[]) Phone.get("candidates"))[0]);
        Phone.type("OS");
        assertEquals(0, (int) Phone.get("itemCount"));
        // The S stays pending, so the typed text still ends in TOKYO.
        assertEquals("A T ROME ELEPHANT TOKYO", Phone.get("typedText"));
    }

    @Test
    public void judgingIgnoresSpacesAndPunctuationAndTheThirdStrikeEndsTheRun() throws Exception {
        Phone.key(Phone.FIRE);
        String second = question()[13];
        // A full stop and a space inside the accepted answer still count as right.
        Phone.answer(second.charAt(0) + ". " + second.substring(1));
        assertEquals(4, state());
        Phone.key(Phone.FIRE);
        Phone.answer("");
        assertEquals(5, state());
        Phone.key(Phone.FIRE);
        Phone.answer("WRONG");
        assertEquals(2, (int) Phone.get("mistakes"));
        Phone.key(Phone.FIRE);
        Phone.answer("");
        assertEquals(6, state());
        // 10 beats the table's lowest score, 0, so the record screen follows.
        Phone.key(Phone.FIRE);
        assertEquals(10, state());

        // A run that scores nothing goes back to the menu.
        Phone.key(Phone.BACK, Phone.FIRE);
        for (int strike = 0; strike < 3; strike++) {
            Phone.answer("");
            Phone.key(Phone.FIRE);
        }
        assertEquals(0, state());
    }

    @Test
    public void recordIsSortedIntoTheTableAndItsNameStored() throws Exception {
        int[] before = GameData.scores.clone();
        Phone.key(Phone.FIRE);
        Phone.answer(question()[12]);
        for (int strike = 0; strike < 3; strike++) {
            Phone.key(Phone.FIRE);
            Phone.answer("");
        }
        Phone.key(Phone.FIRE, Phone.FIRE);
        assertEquals(8, state());

        // The new 10 stands below every score of at least 10 already in the table.
        int row = 0;
        // For example, before = {20, 10, 10, 0, 0} gives row 3, so the new 10 goes below both
        // older tens and the 0 shifts down.
        while (row < 4 && before[row] >= 10) {
            row++;
        }
        assertEquals(row, (int) Phone.get("selectedScore"));
        assertEquals(10, GameData.scores[row]);
        assertEquals(before[row], GameData.scores[row + 1]);
        Phone.type("ANNA");
        Phone.key(Phone.FIRE);
        assertEquals("ANNA        ", new String(GameData.textRows[row]));

        byte[] record = Phone.stored();
        // The five three-byte scores fill bytes 0 to 14, so a score's low byte is at row*3+2 and
        // its name's twelve bytes start at 15+row*12.
        assertEquals(10, record[row * 3 + 2]);
        assertEquals("ANNA        ", new String(record, 15 + row * 12, 12));
        GameData.scores[row] = 0;
        Arrays.fill(GameData.textRows[row], (byte) '.');
        GameData.saveState(false);
        assertEquals(10, GameData.scores[row]);
        assertEquals("ANNA        ", new String(GameData.textRows[row]));
    }

    @Test
    public void helpScrollsToItsEndAndCreditsFit() throws Exception {
        Phone.key(Phone.DOWN, Phone.FIRE);
        assertEquals(7, state());
        Phone.paint(11);
        assertTrue((boolean) Phone.get("scrollable"));
        int positions = Phone.get("itemCount");
        // DOWN past the last position keeps the selection there instead of wrapping as the menu
        // does.
        for (int i = 0; i < positions; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(positions - 1, (int) Phone.get("selection"));

        // Two presses of UP from the first entry wrap round to the fourth entry, credits.
        Phone.key(Phone.BACK, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(9, state());
        Phone.paint(11);
        assertFalse((boolean) Phone.get("scrollable"));
        Phone.key(Phone.DOWN);
        assertEquals(0, (int) Phone.get("selection"));
    }
}
