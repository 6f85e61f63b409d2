/*
 * Runs a word-guessing quiz on a MIDP canvas: a worker thread in run() takes the latest key stored
 * by keyPressed, advances a state machine, then repaints, and gPaint draws the screen for the
 * current state. loadResources must run first; it reads text, layout numbers, embedded images,
 * puzzle rows and a word list from one resource and then enters the menu, and until it succeeds
 * gPaint draws nothing. changeState is the only place the state changes after construction: it
 * loads or drops images for each state and resets the selection, item count and animation counter
 * that the key handler and the painter both use. Each round nextWord splits a random unused puzzle
 * row into lines holding the question, the hints and the accepted answers, and the player types an
 * answer with multi-tap keys plus prefix completion from the word list before checkGuess compares
 * it. Scores and names live in GameData, where a high score is sorted in and its typed name is
 * written back and saved.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fields data, width and height and the drawImageSafe helper come from BaseCanvas.
 */
class GameCanvas
        extends BaseCanvas
        implements Runnable {
    /**
     * Used here only to call exitGame from the menu and noop after the digit sequence.
     */
    private Sarabanda game;
    /**
     * Single-slot key buffer: keyPressed overwrites it and run() acts on it once per frame, then
     * sets it back to 0. Two presses within one frame therefore count once, and 0 means no key.
     */
    private int pendingKey;
    private int releasedKey;
    private Random random;
    /**
     * Stays -1 until loadResources enters the menu; changeState treats a negative state as one
     * that had no images loaded.
     */
    private int state;

    // Maps device key codes to the negative action codes used by the game loop.
    int mapKey(int key) {
        // Codes that already equal one of the action constants or a keypad character pass through
        // unchanged.
        switch (key) {
            case SOFT_RIGHT:
            case SOFT_LEFT:
            case FIRE:
            case RIGHT:
            case LEFT:
            case DOWN:
            case UP:
                return key;
            case '#':
            case '*':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return key;
        }
        // Any other code goes through the platform game-action lookup. getGameAction throws
        // IllegalArgumentException for a code that is not a valid key, and then the raw code is
        // returned. GAME_A and GAME_B are mapped to the two soft-key actions.
        try {
            switch (getGameAction(key)) {
                case Canvas.UP:
                    return UP;
                case Canvas.LEFT:
                    return LEFT;
                case Canvas.DOWN:
                    return DOWN;
                case Canvas.RIGHT:
                    return RIGHT;
                case Canvas.GAME_A:
                    return SOFT_LEFT;
                case Canvas.FIRE:
                    return FIRE;
                case Canvas.GAME_B:
                    return SOFT_RIGHT;
            }
            return key;
        } catch (Exception e) {
        }
        return key;
    }

    private static final int STATE_MENU = 0;
    private static final int STATE_QUESTION = 1;
    private static final int STATE_HINTS = 2;
    private static final int STATE_ANSWER = 3;
    private static final int STATE_RIGHT = 4;
    private static final int STATE_WRONG = 5;
    private static final int STATE_GAME_OVER = 6;
    private static final int STATE_HELP = 7;
    private static final int STATE_SCORES = 8;
    private static final int STATE_CREDITS = 9;
    private static final int STATE_FINISHED = 10;
    /**
     * Highlighted row in menus and lists, or the first visible line in scrolling text. In answer
     * entry, -1 means no completion candidate is highlighted.
     */
    private int selection = 0;
    /**
     * Number of selectable rows, which bounds selection in run(). changeState sets it for each
     * screen, drawTitledList and drawTextList raise it to the scroll range while painting, and
     * updateCandidates sets it to the number of suggestions.
     */
    private int itemCount = 0;
    /**
     * Animation countdown. changeState sets it to 100 and gPaint subtracts a per-screen step each
     * frame, using what remains to offset sliding elements; most screens treat 0 or below as at
     * rest.
     */
    private int transition = 0;
    /**
     * When true, UP and DOWN stop at the ends of the list instead of wrapping around.
     */
    private boolean scrollable = false;
    /**
     * Menu positions; the SPRITE_ names below are indexes into img.
     */
    private static final int CHOICE_0 = 0;
    private static final int CHOICE_1 = 1;
    private static final int CHOICE_2 = 2;
    private static final int CHOICE_3 = 3;
    private static final int CHOICE_4 = 4;
    private static final int CHOICE_5 = 5;
    private static final int CHOICE_6 = 6;
    private static final int CHOICE_7 = 7;
    private static final int CHOICE_8 = 8;
    private static final int CHOICE_9 = 9;
    private static final int CHOICE_10 = 10;
    private static final int SPRITE_11 = 11;
    private static final int SPRITE_12 = 12;
    private static final int SPRITE_13 = 13;
    private static final int SPRITE_14 = 14;
    private static final int SPRITE_15 = 15;
    private static final int SPRITE_16 = 16;
    private static final int SPRITE_17 = 17;
    private static final int SPRITE_18 = 18;
    private static final int SPRITE_19 = 19;
    private static final int SPRITE_20 = 20;
    private static final int SPRITE_21 = 21;
    private static final int SPRITE_22 = 22;
    private static final int SPRITE_23 = 23;
    private static final int SPRITE_24 = 24;
    private static final int SPRITE_25 = 25;
    private static final int SPRITE_26 = 26;
    private static final int SPRITE_27 = 27;
    private static final int SPRITE_28 = 28;
    private static final int SPRITE_29 = 29;
    private static final int SPRITE_30 = 30;
    private static final int SPRITE_31 = 31;
    private static final int SPRITE_32 = 32;
    private static final int SPRITE_33 = 33;
    private static final int SPRITE_34 = 34;
    private static final int SPRITE_35 = 35;
    /**
     * Indexed like imageFlags. Entries whose flag is 0 are decoded once at load, and the others
     * are non-null only while a state whose bit is set in their mask is active.
     */
    private Image[] img;
    private int imageCount;
    /**
     * One byte row per puzzle, with fields separated by '|'; nextWord splits the chosen row into
     * lines.
     */
    private byte[][] textRows;
    /**
     * Flat x, y pairs for the moving dots on the finished screen.
     */
    int[] stars;
    /**
     * Picked by star index modulo the array length, so neighbouring dots differ in colour.
     */
    private static final int[] starColors = { 16756500, 13824545, 16711806, 15613969, 9367833, 15456532, 15026915, 13903419 };
    boolean hidden;
    /**
     * When set, keyPressed watches for the digit sequence before passing keys on.
     */
    boolean cheatMode;
    /**
     * Gates gPaint; it becomes true only after every read in loadResources has succeeded.
     */
    boolean loaded = false;

    public final void keyPressed(int keyCode) {
        if (cheatMode) {
            // Secret key sequence 2-3-1-0
            int[] sequence = { '2', '3', '1', '0' };
            // A matching key is consumed and never reaches the game loop. cheatStep is advanced
            // before the comparison, but a mismatch falls through and resets it to 0, and that key
            // is then handled normally. After a full match cheatStep is -1, so the next key also
            // falls through and matching restarts from the first digit.
            if ((this.cheatStep >= 0) && (sequence[(this.cheatStep++)] == keyCode)) {
                if (this.cheatStep == sequence.length) {
                    this.game.noop();
                    this.cheatStep = -1;
                }
                return;
            }
            this.cheatStep = 0;
        }
        // Only stored here; run() acts on it on its next frame.
        this.pendingKey = mapKey(keyCode);
    }

    void onMessage(String message) {
    }

    public final void keyReleased(int keyCode) {
        // Recorded through the same mapping as presses; the game loop shown here reads only
        // pendingKey.
        this.releasedKey = mapKey(keyCode);
    }

    public final void hideNotify() {
        this.hidden = true;
    }

    public GameCanvas(Sarabanda game) {
        // Seeded from the clock, so puzzle order and star positions differ from run to run.
        this.random = new Random(System.currentTimeMillis());
        // -1 makes the first changeState treat every flagged image as not yet loaded.
        this.state = -1;
        this.game = game;
    }

    private static final int LINE_COUNT = 13;
    /**
     * Fields of the current puzzle row. Entries 0 and 1 fill the question box, entries from 2 feed
     * the hint rows, and 12 and 13 are the accepted answers. The extra slot lets nextWord copy the
     * last field after a 13-field row.
     */
    private String[] lines = new String[LINE_COUNT + 1];

    void loadResources() {
        try {
            this.loaded = false;

            // The reads follow the resource layout in strict order, so moving one would misassign
            // every block after it.
            this.data.openResource("main.tmr");
            this.labels = this.data.readStrings();
            this.imageFlags = this.data.readInts();

            this.imageNames = this.data.readStrings();
            // The last seven ints are layout numbers, not image flags, so the image count is the
            // length minus 7. With 40 ints there are 33 images, and ints 33 to 39 hold the strike,
            // score, margin and padding values.
            this.imageCount = (this.imageFlags.length - 7);
            this.img = new Image[this.imageCount];

            this.strikeX = this.imageFlags[(this.imageCount + 0)];
            this.strikeY = this.imageFlags[(this.imageCount + 1)];
            this.strikeSpacing = this.imageFlags[(this.imageCount + 2)];
            this.scoreX = this.imageFlags[(this.imageCount + 3)];
            this.scoreY = this.imageFlags[(this.imageCount + 4)];
            this.margin = this.imageFlags[(this.imageCount + 5)];
            this.padding = this.imageFlags[(this.imageCount + 6)];

            this.lineHeight = this.font.getHeight();
            // Only images whose flag is 0 are stored inline, in image order. A flagged entry
            // consumes no bytes here; its image is loaded by name in changeState.
            for (int k = 0; k < this.imageCount; k++) {
                if (this.imageFlags[k] == 0) {
                    byte[] image = this.data.readBytes();
                    this.img[k] = Image.createImage(image, 0, image.length);
                }
            }
            this.helpText = this.data.readStrings();
            this.creditText = this.data.readStrings();
            this.textRows = this.data.readByteArrays();
            // Every puzzle starts unused; wordState and wordsUsed drive the no-repeat draw in
            // nextWord.
            this.wordCount = this.textRows.length;
            this.wordState = new boolean[this.wordCount];
            for (int k = 0; k < this.wordCount; k++) {
                this.wordState[k] = false;
            }
            this.wordsUsed = 0;
            // Only dictionary[0] is searched, by updateCandidates, as one '|'-joined list of
            // words.
            this.dictionary = this.data.readByteArrays();

            this.data.closeInput();
            // Requests a collection now that the temporary image byte arrays are no longer
            // referenced.
            Runtime.getRuntime().gc();


            // Star positions use width and height, which must be known by this point.
            initStars();

            // loaded is set before entering the menu, so painting starts once the menu's images
            // are loaded. Any exception above leaves it false and the canvas blank, and the error
            // is swallowed.
            this.loaded = true;

            changeState(STATE_MENU);
        } catch (Exception e) {
        }
    }

    void changeState(int newState) {
        // Both flags start at 1, meaning not needed. While state is still -1, prevFlags keeps that
        // value, so every flagged image needed by the new state is loaded.
        int newFlags = 1;
        int prevFlags = 1;
        try

        {
            // Images with a flag mask are loaded on demand for the states whose bit is set
            for (int k = 0; k < this.imageCount; k++) {
                if (this.imageFlags[k] != 0) {
                    if (this.state >= 0) {
                        // Each flag is inverted: 0 means the state's bit is set and the image is
                        // needed. For a mask with bits 1 and 2, going from state 0 to 1 loads the
                        // image, 1 to 2 keeps it, and 2 to 3 drops it.
                        prevFlags = (this.imageFlags[k] & (1 << this.state)) != 0 ? 0 : 1;
                    }
                    if (newState >= 0) {
                        newFlags = (this.imageFlags[k] & (1 << newState)) != 0 ? 0 : 1;
                    }
                    if (prevFlags != newFlags) {
                        if (newFlags != 0) {
                            this.img[k] = null;
                        }
                        if (newFlags == 0) {
                            this.img[k] = Image.createImage(this.imageNames[k]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ;
        }
        // A failed image load stops the remaining image updates, but the state still changes and
        // all the resets below still run.
        this.state = newState;
        this.selection = 0;
        // Starts the 100-unit countdown that gPaint uses for this screen's slide-in.
        this.transition = 100;
        this.scrollTick = 0;
        this.scrollable = false;
        // Only the menu (five entries) and the question screen (two choices) have fixed items.
        // Scrolling text and the candidate list set itemCount later.
        switch (this.state) {
            case STATE_MENU:
                this.itemCount = 5;
                break;
            case STATE_QUESTION:
                this.itemCount = 2;
                break;
            case STATE_HINTS:
                this.itemCount = 0;
                break;
            case STATE_ANSWER:
                this.itemCount = 0;
                break;
            case STATE_RIGHT:
                this.itemCount = 0;
                break;
            case STATE_WRONG:
                this.itemCount = 0;
                break;
            case STATE_GAME_OVER:
                this.itemCount = 0;
                break;
            case STATE_HELP:
                this.itemCount = 0;
                break;
            case STATE_SCORES:
                this.itemCount = 0;
                break;
            case STATE_CREDITS:
                this.itemCount = 0;
                break;
            case STATE_FINISHED:
                this.itemCount = 0;
        }
    }

    /**
     * Clears the per-game counters and marks every puzzle unused, so a new game draws from the
     * full set again.
     */
    void resetRound() {
        this.score = 0;
        this.mistakes = 0;
        this.hintCount = 0;
        for (int n = 0; n < this.wordCount; n++) {
            this.wordState[n] = false;
        }
        this.wordsUsed = 0;
    }

    /**
     * Draws a bordered popup of labels centred on x, filling a band behind row sel; when sel is
     * outside 0 to labels.length - 1, no row is highlighted.
     */
    private void drawMenuBox(String[] labels, int sel, int x, int y, Graphics g) {
        int screenW = g.getClipWidth();
        int numItems = labels.length;
        int boxW = 0;
        for (int i = 0; i < numItems; i++) {
            int w = this.font.stringWidth(labels[i]);
            if (w > boxW) {
                boxW = w;
            }
        }
        // The box is the widest label plus 8 pixels wide, and one line per label plus 4 pixels
        // tall.
        boxW += 8;
        int itemH = this.lineHeight;
        int boxH = itemH * numItems + 4;
        // x is the centre, and it is clamped so the box stays within the clip width. With boxW 48
        // on a 100-pixel screen, x 10 becomes 24 and x 90 becomes 75.
        if (x - (boxW >> 1) < 0) {
            x = boxW >> 1;
        }
        if (x + (boxW >> 1) >= screenW) {
            x = screenW - (boxW >> 1) - 1;
        }
        g.setColor(0);
        g.drawRect(x - (boxW >> 1), y, boxW, boxH);
        g.setColor(16777152);
        g.fillRect(x - (boxW >> 1) + 1, y + 1, boxW - 1, boxH - 1);
        g.setColor(0);
        g.setFont(this.font);
        for (int i = 0; i < numItems; i++) {
            if (sel == i) {
                g.setColor(0);
                g.fillRect(x - (boxW >> 1) + 2, y + itemH * i + 2, boxW - 3, itemH);
                g.setColor(16777152);
            } else {
                g.setColor(0);
            }
            g.drawString(labels[i], x, y + itemH * i + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawListBox(String[] items, int x, int y, Graphics g) {
        // The frame always spans the clip width minus 6, whatever the text width; boxW only
        // decides whether the text has to scroll.
        int w = g.getClipWidth() - 6;

        int n = items.length;
        int boxW = 0;
        for (int i = 0; i < n; i++) {
            int iw = items[i].length() > 0 ? this.font.stringWidth(items[i]) : 0;
            if (iw > boxW) {
                boxW = iw;
            }
        }
        boxW += 10;
        int itemH = this.lineHeight;
        int boxH = itemH * n + 7;
        g.setColor(16777215);
        g.fillRect(x + 4, y + 2, w - 2, boxH - 3);
        g.setColor(0);
        g.setFont(this.font);
        for (int i = 0; i < n; i++) {
            // Text wider than the box scrolls horizontally once scrollTick passes 35
            if ((x + this.margin + boxW - 10 > w - this.margin) && (this.scrollTick > 35)) {
                // overflow is how far the widest item runs past the right margin. Every item
                // shifts by the same amount, which grows from 0 at scrollTick 35 to the full
                // overflow at 100. With margin 4, x 0, w 170 and a 200-pixel item, overflow is 38,
                // and at scrollTick 67 the text moves 18 pixels left.
                int overflow = x + this.margin + boxW - 10 - (w - this.margin);
                if (items[i].length() > 0) {
                    g.drawString(items[i], x + this.margin - overflow * (this.scrollTick - 35) / 65, y + itemH * i + 4, Graphics.TOP | Graphics.LEFT);
                }
            } else if (items[i].length() > 0) {
                g.drawString(items[i], x + this.margin, y + itemH * i + 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The frame lines are drawn after the text, so they paint over any text that reaches the
        // box edges.
        g.setColor(13158);
        g.drawRect(x, y, w + 4, boxH - 1);
        g.drawRect(x + 1, y, w + 4 + 1, boxH - 1);
        g.setColor(16777215);
        g.drawRect(x + 4, y + 2, w - 2, boxH - 3);
        g.setColor(2569605);
        g.drawRect(x + 3, y + 1, w, boxH - 1);
        g.setColor(8623870);
        g.drawRect(x + 2, y, w, boxH - 1);
    }

    /**
     * Draws a bold centred title and, below it, as many centred lines as fit, starting at line
     * selection, so selection works as the scroll offset.
     */
    private void drawTitledList(String title, String[] lines, int x, int y, int areaH, Graphics g) {
        int itemH = this.lineHeight;
        int n = lines.length;
        int totalH = itemH * n + this.padding + this.boldFont.getHeight();

        // When the lines do not fit, itemCount becomes the number of scroll positions, n becomes
        // the number of lines that fit, and scrollable stops UP and DOWN from wrapping. With itemH
        // 12, 20 lines, padding 4, a 14-pixel title and areaH 200: totalH is 258, itemCount 5 and
        // n 15.
        if (totalH > areaH) {
            this.itemCount = ((totalH - areaH) / itemH + 1);
            n = (areaH - this.padding - this.boldFont.getHeight()) / itemH;
            this.scrollable = true;
        }
        g.setFont(this.boldFont);
        g.setColor(16777215);
        g.drawString(title, x, y, Graphics.TOP | Graphics.HCENTER);
        y += this.boldFont.getHeight();
        g.setFont(this.font);
        for (int i = 0; i < n; i++) {
            g.drawString(lines[(i + this.selection)], x, y + itemH * i + this.padding, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawTextList(String title, String[] lines, int x, int y, int areaH, Graphics g) {
        int itemH = this.lineHeight;
        int n = lines.length;
        int totalH = itemH * n + this.img[33].getHeight();
        if (totalH > areaH) {
            this.itemCount = ((totalH - areaH) / itemH + 1);
            this.scrollable = true;
        }
        g.setColor(16777215);
        int drawY = y;
        g.setFont(this.font);

        for (int i = 0; i < n - this.selection; i++) {
            g.drawString(lines[(i + this.selection)], x, drawY, Graphics.TOP | Graphics.HCENTER);
            drawY += itemH;
            int markerSprite = -1;

            if (i + this.selection == 1) {
                markerSprite = 33;
            }

            if (markerSprite >= 0) {
                drawImageSafe(this.img[markerSprite], x - (this.img[markerSprite].getWidth() >> 1), drawY, g);
                drawY += this.img[markerSprite].getHeight();
            }
        }
    }

    private void drawStatus(Graphics g) {
        int screenH = g.getClipHeight();
        // The top bar img[12] and the bottom bar img[9] frame every in-game screen.
        drawImageSafe(this.img[12], 0, 0, g);

        if ((this.state == STATE_QUESTION) && (this.transition >= 50)) {
            // During the first half of the question screen's countdown the bottom bar slides up.
            // At transition 100 on a 200-pixel screen it sits 100 pixels below its rest position,
            // and from 50 downward it is at rest.
            drawImageSafe(this.img[9], 0, screenH - this.img[9].getHeight() + (this.transition - 50) * screenH / 100, g);
        } else {
            drawImageSafe(this.img[9], 0, screenH - this.img[9].getHeight(), g);
        }
        // The && terms bind first: the score box and mistake marks show on every other screen, and
        // on the three result screens only once transition has reached 0.
        if ((this.state != STATE_RIGHT) && (this.state != STATE_WRONG) && (this.state != STATE_GAME_OVER) || (this.transition <= 0)) {
            String scoreText = "" + this.score;
            int scoreWidth = this.boldFont.stringWidth(scoreText);
            // The box is at least two strike spacings wide, so a one-digit score does not shrink
            // it.
            if (scoreWidth < this.strikeSpacing * 2) {
                scoreWidth = this.strikeSpacing * 2;
            }

            int scoreHeight = this.lineHeight;
            g.setColor(2569605);
            g.drawRect(this.scoreX - (scoreWidth >> 1) - 1, this.scoreY - 1, scoreWidth + 2, scoreHeight + 2);
            g.setColor(8623870);
            g.drawRect(this.scoreX - (scoreWidth >> 1) - 2, this.scoreY - 2, scoreWidth + 2, scoreHeight + 2);
            g.setColor(16777215);
            g.fillRect(this.scoreX - (scoreWidth >> 1), this.scoreY, scoreWidth, scoreHeight);
            g.setFont(this.boldFont);
            g.setColor(0);
            g.drawString(scoreText, this.scoreX, this.scoreY, Graphics.TOP | Graphics.HCENTER);

            // One img[6] mark per mistake, strikeSpacing apart, so 0 to 3 marks appear.
            for (int i = 0; i < this.mistakes; i++) {
                drawImageSafe(this.img[6], this.strikeX + i * this.strikeSpacing, this.strikeY, g);
            }
        }
    }

    /**
     * Allocates width*2 dots as x, y pairs and scatters them. The loop body advances i twice, once
     * per coordinate. Masking with 0xFFFF keeps the random value non-negative before the modulo.
     */
    private void initStars() {
        this.stars = new int[this.width * 2 * 2];
        for (int i = 0; i < this.stars.length; i++) {
            this.stars[(i++)] = ((this.random.nextInt() & 0xFFFF) % this.width);
            this.stars[i] = ((this.random.nextInt() & 0xFFFF) % this.height);
        }
    }

    private void drawStars(Graphics g) {
        for (int i = 0; i < this.stars.length; i += 2) {
            g.setColor(starColors[(i / 2 % starColors.length)]);
            g.drawRect(this.stars[i], this.stars[(i + 1)], 1, 1);
            // Two random bits choose the move: bit 0 sends x one pixel right or left, and bit 1
            // moves y down by 1 or 3, so the dots drift downward with sideways jitter.
            int dir = this.random.nextInt() & 0x3;
            this.stars[i] += ((dir & 1) != 0 ? 1 : -1);
            this.stars[(i + 1)] += ((dir & 0x2) != 0 ? 1 : 3);
            // x wraps around the side edges. A dot that falls below the bottom restarts at the top
            // in a new random column.
            if (this.stars[i] > this.width) {
                this.stars[i] -= this.width;
            } else if (this.stars[i] < 0) {
                this.stars[i] = (this.width + this.stars[i]);
            }
            if (this.stars[(i + 1)] > this.height) {
                this.stars[i] = ((this.random.nextInt() & 0xFFFF) % this.width);
                this.stars[(i + 1)] = 0;
            }
        }
    }

    /**
     * Number of digits of the sequence matched so far; -1 right after a full match.
     */
    int cheatStep;
    long frameTime = 0L;
    private static final int MAX_MISSES = 3;
    /**
     * true for puzzles already played in the current cycle; wordsUsed counts them.
     */
    private boolean[] wordState;
    private int wordCount;
    private int wordsUsed;
    private int wordIndex;
    /**
     * Field offsets, counted from lines[2], shown by each of the five hint rows.
     */
    private int[] hintIndexes = new int[5];
    private long startTime;
    private byte[][] dictionary;
    private static final int CANDIDATE_LIMIT = 20;
    /**
     * Completion words for the current prefix; only the first itemCount entries belong to the
     * current input.
     */
    private String[] candidates = new String[CANDIDATE_LIMIT];
    private String[] labels;
    private String[] imageNames;
    private String[] helpText;
    private String[] creditText;
    /**
     * For each image, a bit mask of the states that need it, where 0 means always loaded; seven
     * layout numbers follow the masks.
     */
    private int[] imageFlags;
    private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private int margin;
    private int padding;
    private int strikeX;
    private int strikeY;
    private int strikeSpacing;
    private int scoreX;
    private int scoreY;
    private int lineHeight;
    private int scrollTick;
    private int score;
    private int mistakes;
    private int hintCount;
    /**
     * Table row whose name is being typed, or -1 when the score table is only being viewed.
     */
    private int selectedScore = -1;

    /**
     * Paints one frame and, as a side effect, advances the counters transition, scrollTick and
     * blinkTick. Animation speed therefore follows the paint rate that run() drives.
     */
    public void gPaint(Graphics g) {
        int screenW = g.getClipWidth();
        int screenH = g.getClipHeight();
        if (!this.loaded) {
            return;
        }
        // Tiles img[0] in 16-pixel cells; (size + 15) >> 4 rounds up, so a 170-pixel width takes
        // 11 columns.
        for (int i = 0; i < screenW + 15 >> 4; i++) {
            for (int j = 0; j < screenH + 15 >> 4; j++) {
                drawImageSafe(this.img[0], i << 4, j << 4, g);
            }
        }

        switch (this.state) {
            case STATE_MENU:
                drawImageSafe(this.img[SPRITE_20], 0, 0, g);
                int topY = this.img[SPRITE_20].getHeight();
                int spacing = (screenH - topY) / 7;
                // While the countdown runs, the items are pushed down by transition/200 of the
                // screen height. At 100 on a 200-pixel screen, topY and spacing each grow by 100,
                // and this shrinks to nothing over 10 frames.
                if (this.transition > 0) {
                    topY += this.transition * screenH / 100 / 2;
                    spacing += this.transition * screenH / 100 / 2;
                    this.transition -= 10;
                }
                int rowY = topY + spacing;
                for (int i = 0; i < this.itemCount; i++) {
                    int sprID = SPRITE_21;
                    // Each menu entry has its own pair of sprites, one for highlighted and one for
                    // normal.
                    if (this.selection == i) {
                        switch (i) {
                            case CHOICE_0:
                                sprID = SPRITE_22;
                                break;
                            case CHOICE_1:
                                sprID = SPRITE_24;
                                break;
                            case CHOICE_2:
                                sprID = SPRITE_11;
                                break;
                            case CHOICE_3:
                                sprID = SPRITE_14;
                                break;
                            case CHOICE_4:
                                sprID = SPRITE_16;
                        }
                    } else {
                        switch (i) {
                            case CHOICE_0:
                                sprID = SPRITE_21;
                                break;
                            case CHOICE_1:
                                sprID = SPRITE_23;
                                break;
                            case CHOICE_2:
                                sprID = 10;
                                break;
                            case CHOICE_3:
                                sprID = SPRITE_13;
                                break;
                            case CHOICE_4:
                                sprID = SPRITE_15;
                        }
                    }
                    // (screenW - width) >> 1 centres the sprite, because the shift binds more
                    // loosely than the minus.
                    drawImageSafe(this.img[sprID], screenW - this.img[sprID].getWidth() >> 1, rowY, g);
                    rowY += spacing;
                }
                break;
            case STATE_QUESTION:
                drawStatus(g);
                topY = this.img[SPRITE_12].getHeight();
                String[] boxLines = new String[2];
                boxLines[0] = lines[0];
                boxLines[1] = lines[1];
                // The box holding the two question lines slides down during the first half of the
                // countdown. scrollTick advances only once the box is at rest, stepping by 2 from
                // 0 up to 100 and then back to 0, so long text pauses and then scrolls.
                if (this.transition >= 50) {
                    drawListBox(boxLines, 0, topY + this.padding + (this.transition - 50) * screenH / 100, g);
                } else {
                    this.scrollTick = (this.scrollTick >= 99 ? 0 : this.scrollTick + 2);
                    drawListBox(boxLines, 0, topY + this.padding, g);
                }
                // Skips past the box, whose height for two lines is lineHeight*2 + 7, as computed
                // in drawListBox.
                topY += this.lineHeight * 2 + 7 + this.padding;
                spacing = (screenH - topY - this.img[9].getHeight()) / 3;
                rowY = topY + (spacing >> 1);
                // Choice 0 (which leads to the hints) and choice 1 (which leads to answer entry)
                // slide in from opposite sides by transition*screenW/50, which is two screen
                // widths at 100.
                for (int i = 0; i < this.itemCount; i++) {
                    int sprID = 7;
                    if (this.selection == i) {
                        switch (i) {
                            case CHOICE_0:
                                sprID = 8;
                                break;
                            case CHOICE_1:
                                sprID = SPRITE_31;
                        }
                    } else {
                        switch (i) {
                            case CHOICE_0:
                                sprID = 7;
                                break;
                            case CHOICE_1:
                                sprID = SPRITE_30;
                        }
                    }
                    if (i % 2 == 0) {
                        drawImageSafe(this.img[sprID], (screenW - this.img[sprID].getWidth() >> 1) - this.transition * screenW / 50, rowY, g);
                    } else {
                        drawImageSafe(this.img[sprID], (screenW - this.img[sprID].getWidth() >> 1) + this.transition * screenW / 50, rowY, g);
                    }
                    rowY += spacing;
                }
                if (this.transition > 0) {
                    this.transition -= 10;
                }
                break;
            case STATE_HINTS:
                drawStatus(g);
                topY = this.img[SPRITE_12].getHeight();
                // The five hint rows and the line after them share the area between the bars in
                // sevenths.
                int step = (screenH - this.img[9].getHeight() - topY) / 7;
                rowY = topY + (step >> 1);
                g.setFont(this.font);
                g.setColor(16777215);
                for (int i = 0; i < 5; i++) {
                    // Each row slides in by transition*rowY/50, so lower rows start further to the
                    // right.
                    drawImageSafe(this.img[(1 + i)], this.img[1].getWidth() + this.transition * rowY / 50, rowY, g);
                    // A row shows its text only after that hint has been requested, and the newest
                    // hint waits until the slide has finished.
                    if ((this.hintCount > i) && ((this.hintCount - 1 != i) || (this.transition <= 0))) {
                        g.drawString(this.lines[(2 + this.hintIndexes[i])], this.img[1].getWidth() * 3 + this.transition * rowY / 50, rowY, Graphics.TOP | Graphics.LEFT);
                    }
                    rowY += step;
                }
                drawImageSafe(this.img[SPRITE_29], (screenW - this.img[SPRITE_29].getWidth() >> 1) - this.img[1].getWidth() + this.transition * rowY / 50, rowY, g);
                // The trailing sprite depends on the hints used: one hint shows img[5] and five
                // hints show img[1].
                drawImageSafe(this.img[(1 + (5 - this.hintCount))], (screenW - this.img[SPRITE_29].getWidth() >> 1) + this.img[SPRITE_29].getWidth() + this.transition * rowY / 50, rowY, g);

                if (this.transition > 0) {
                    // Steps of 20 finish this slide in five frames.
                    this.transition -= 20;
                }
                break;
            case STATE_ANSWER:
                if (this.transition > 0) {
                    // Steps of 100 end the countdown on the first frame.
                    this.transition -= 100;
                }
                drawStatus(g);
                topY = this.img[12].getHeight();
                g.setFont(this.font);
                g.setColor(16777215);
                g.drawString(this.labels[0], this.margin + this.transition * topY / 50, topY + this.padding, Graphics.TOP | Graphics.LEFT);
                g.drawString(this.labels[6], this.margin - this.transition * topY / 50, topY + this.padding + this.lineHeight * 3 + this.padding, Graphics.TOP | Graphics.LEFT);
                g.drawString(this.labels[7], this.margin - this.transition * topY / 50, topY + this.padding + this.lineHeight * 4 + this.padding + (this.padding >> 1), Graphics.TOP | Graphics.LEFT);
                String[] boxLinesInput = new String[1];
                // Blinking cursor alternates with the pending multi-tap character
                if ((this.blinkTick / 6 & 1) == 0) {
                    if (this.pendingChar != 0) {
                        boxLinesInput[0] = (this.typedText + this.pendingChar);
                    } else {
                        boxLinesInput[0] = this.typedText;
                    }
                } else {
                    boxLinesInput[0] = (this.typedText + "_");
                }
                // scrollTick is pinned at 100, so overlong input is drawn fully shifted and its
                // end stays in view.
                if (this.transition <= 0) {
                    this.scrollTick = 100;
                    drawListBox(boxLinesInput, 0, topY + this.padding + this.lineHeight, g);
                }
                // blinkTick counts frames since the last key, because run() resets it on every
                // key. After 12 quiet frames the pending multi-tap character is committed and
                // currentKey is cleared, so pressing the same key again starts a new character.
                this.blinkTick += 1;
                if ((this.blinkTick >= 12) && (this.pendingChar != 0)) {
                    this.typedText += this.pendingChar;
                    this.charIndex = 0;
                    this.pendingChar = 0;
                    this.currentKey = -1;
                    this.blinkTick = 0;
                }
                if (this.itemCount > 0) {
                    // Shows a window of up to three candidates around selection. With five
                    // candidates, selection 2 shows entries 1 to 3 and selection 4 shows 2 to 4,
                    // while selection -1 shows 0 to 2 with no highlight.
                    String[] visible = new String[Math.min(3, this.itemCount)];
                    int start = this.selection - 1;
                    if (this.selection < 1) {
                        start = 0;
                    } else if (this.selection == this.itemCount - 1) {
                        start = this.itemCount - visible.length;
                    }
                    for (int i = 0; i < visible.length; i++) {
                        visible[i] = this.candidates[((start + i) % this.itemCount)];
                    }
                    // The popup is centred at the caret, which is the pixel width of the typed
                    // text plus the margin.
                    int caretX = this.font.stringWidth(this.typedText) + this.margin;
                    drawMenuBox(visible, this.selection - start, caretX, topY + (this.padding << 2) + this.lineHeight + 10, g);
                }
                break;
            case STATE_RIGHT:
            case STATE_WRONG:
            case STATE_GAME_OVER:
                if (this.transition > 0) {
                    // The countdown drops to 0 on the first frame, so the result sprite and score
                    // box are drawn at rest.
                    this.transition -= 100;
                }
                drawStatus(g);
                topY = this.img[12].getHeight();
                // Height of the area between the bars, in which the result sprite is centred
                // vertically.
                int spriteHeight = screenH - this.img[9].getHeight() - topY;
                int sprID;
                if (this.state == STATE_RIGHT) {
                    sprID = 18;
                } else if (this.state == STATE_GAME_OVER) {
                    sprID = 17;
                } else {
                    sprID = 19;
                }
                drawImageSafe(this.img[sprID], this.transition * screenW / 100 + (screenW - this.img[sprID].getWidth() >> 1), topY + (spriteHeight - this.img[sprID].getHeight() >> 1), g);
                if (this.state == STATE_RIGHT) {
                    rowY = topY + (spriteHeight + this.img[sprID].getHeight() >> 1);
                    int pointsSprite;
                    // The sprite follows the same cases as the score added in run(): img[32] when
                    // no hints were used, otherwise img[1 + (5 - hintCount)].
                    if (this.hintCount == 0) {
                        pointsSprite = SPRITE_32;
                    } else {
                        pointsSprite = 1 + (5 - this.hintCount);
                    }
                    drawImageSafe(this.img[SPRITE_29], (screenW - this.img[SPRITE_29].getWidth() >> 1) - this.img[pointsSprite].getWidth() - this.transition * rowY / 50, rowY, g);
                    drawImageSafe(this.img[pointsSprite], (screenW - this.img[SPRITE_29].getWidth() >> 1) + this.img[SPRITE_29].getWidth() - this.transition * rowY / 50, rowY, g);
                }
                break;
            case STATE_HELP:
                // The help list appears only after the bottom bar has slid in, and the title and
                // bottom bar are drawn over it. The bar's offset is transition/5, which is 20
                // pixels at 100.
                if (this.transition <= 0) {
                    drawTitledList(this.labels[2], this.helpText, screenW >> 1, this.img[SPRITE_20].getHeight(), screenH - this.img[SPRITE_20].getHeight() - this.img[9].getHeight(), g);
                }
                drawImageSafe(this.img[SPRITE_20], 0, 0, g);
                drawImageSafe(this.img[9], 0, screenH - this.img[9].getHeight() + this.transition / 5, g);
                if (this.transition > 0) {
                    this.transition -= 10;
                }
                break;
            case STATE_SCORES:
                // When a name is being typed, the slide is skipped so the edited row is readable
                // at once.
                if ((this.selectedScore >= 0) && (this.transition > 0)) {
                    this.transition -= 100;
                }
                drawImageSafe(this.img[SPRITE_20], 0, 0, g);
                drawImageSafe(this.img[9], 0, screenH - this.img[9].getHeight() + this.transition / 5, g);
                topY = this.img[SPRITE_20].getHeight();
                spacing = (screenH - this.img[9].getHeight() - topY) / 7;
                g.setFont(this.boldFont);
                g.setColor(16777215);
                rowY = topY;
                for (int i = 0; i < 5; i++) {
                    // Names come from GameData's 12-byte rows. The row being edited shows the
                    // typed text instead, with the same blink and 12-frame commit as answer entry.
                    String name = new String(GameData.textRows[i]);
                    if (i == this.selectedScore) {
                        if ((this.blinkTick / 6 & 1) == 0) {
                            if (this.pendingChar != 0) {
                                name = this.typedText + this.pendingChar;
                            } else {
                                name = this.typedText;
                            }
                        } else {
                            name = this.typedText + "_";
                        }
                        this.blinkTick += 1;
                        if ((this.blinkTick >= 12) && (this.pendingChar != 0)) {
                            this.typedText += this.pendingChar;
                            this.charIndex = 0;
                            this.pendingChar = 0;
                            this.currentKey = -1;
                            this.blinkTick = 0;
                        }
                    }
                    rowY += spacing;
                    // Each line is the 1-based rank, then labels[4], then the name.
                    g.drawString((i + 1) + this.labels[4] + name, this.margin + this.transition * rowY / 50, rowY, Graphics.TOP | Graphics.LEFT);
                    // Scores align to the right margin.
                    g.drawString("" + GameData.scores[i], screenW - this.margin + this.transition * rowY / 50, rowY, Graphics.TOP | Graphics.RIGHT);
                }
                if (this.transition > 0) {
                    this.transition -= 10;
                }

                break;
            case STATE_CREDITS:
                if (this.transition <= 0) {
                    drawTextList(this.labels[3], this.creditText, screenW >> 1, this.img[SPRITE_20].getHeight(), screenH - this.img[SPRITE_20].getHeight() - this.img[9].getHeight(), g);
                }
                drawImageSafe(this.img[SPRITE_20], 0, 0, g);
                drawImageSafe(this.img[9], 0, screenH - this.img[9].getHeight() + this.transition / 5, g);
                if (this.transition > 0) {
                    this.transition -= 10;
                }
                break;
            case STATE_FINISHED:
                // Draws img[35] centred between the bars and animates the dots over it.
                drawImageSafe(this.img[SPRITE_20], 0, 0, g);
                drawImageSafe(this.img[9], 0, screenH - this.img[9].getHeight() + this.transition / 5, g);
                topY = this.img[SPRITE_20].getHeight();
                int h = screenH - this.img[9].getHeight() - topY;
                sprID = SPRITE_35;
                drawImageSafe(this.img[sprID], this.transition * screenW / 100 + (screenW - this.img[sprID].getWidth() >> 1), topY + (h - this.img[sprID].getHeight() >> 1), g);

                drawStars(g);
                if (this.transition > 0) {
                    this.transition -= 10;
                }
        }
    }

    public void run() {
        // Any exception thrown inside a frame drops its key and restarts the inner loop. The thread
        // only ends through the exit menu entry.
        for (; ; ) {
            try {
                for (; ; ) {
                    this.data.limitFrame(0L);
                    if (this.pendingKey == UP) {
                        // UP on the top row wraps to the last item unless the list scrolls. The
                        // final clamp handles itemCount 0. From -1 in the candidate list, UP jumps
                        // to the last candidate. In the five-entry menu, UP at 0 gives 4.
                        this.selection = (this.selection <= 0 ? this.scrollable ? this.selection : this.itemCount - 1 : this.selection - 1);
                        if (this.selection < 0) {
                            this.selection = 0;
                        }
                    } else if (this.pendingKey == DOWN) {
                        // DOWN on the last row wraps to 0 unless the list scrolls. From -1 in the
                        // candidate list it moves to 0. With itemCount 0 the two clamps leave
                        // selection at 0.
                        this.selection = (this.selection >= this.itemCount - 1 ? this.scrollable ? this.selection : 0 : this.selection + 1);
                        if (this.selection >= this.itemCount) {
                            this.selection = (this.itemCount - 1);
                        }
                        if (this.selection < 0) {
                            this.selection = 0;
                        }
                    } else if ((this.pendingKey != SOFT_LEFT) && (this.pendingKey != FIRE)) {
                        // SOFT_RIGHT returns to the menu from every other screen; other keys
                        // matter only during answer or name entry.
                        if (this.pendingKey == SOFT_RIGHT) {
                            if (this.state != STATE_MENU) {
                                changeState(STATE_MENU);
                            }
                        } else if ((this.pendingKey != 0) && ((this.state == STATE_ANSWER) || (this.state == STATE_SCORES))) {
                            // Multi-tap text entry
                            this.previousKey = this.currentKey;
                            // The left action, clear and '*' act as delete. The right action and '#'
                            // accept a candidate, commit the pending character, or add a space.
                            // Each digit key selects its row in KEYPAD_CHARS.
                            switch (this.pendingKey) {
                                case CLEAR:
                                case LEFT:
                                case '*':
                                    this.currentKey = 10;
                                    break;
                                case RIGHT:
                                case '#':
                                    // With a highlighted candidate in answer entry, RIGHT or '#'
                                    // completes the word instead of adding text.
                                    if ((this.state == STATE_ANSWER) && (this.selection >= 0) && (this.itemCount > this.selection)) {
                                        completeWord();
                                        this.selection = -1;
                                        this.pendingChar = 0;
                                        this.charIndex = 0;
                                        this.itemCount = 0;
                                        this.currentKey = -1;
                                        break;
                                    }
                                    // With a character pending, the key only commits it, because
                                    // currentKey -1 sends it through the commit branch below.
                                    if (this.pendingChar != 0) {
                                        this.currentKey = -1;
                                        break;
                                    }
                                    // With nothing pending, the key adds a space, which also ends
                                    // the current word for completion.
                                    this.typedText += " ";
                                    this.pendingChar = 0;
                                    this.charIndex = 0;
                                    this.currentKey = -1;
                                    updateCandidates();
                                    break;
                                case '0':
                                    this.currentKey = 0;
                                    break;
                                case '1':
                                    this.currentKey = 1;
                                    break;
                                case '2':
                                    this.currentKey = 2;
                                    break;
                                case '3':
                                    this.currentKey = 3;
                                    break;
                                case '4':
                                    this.currentKey = 4;
                                    break;
                                case '5':
                                    this.currentKey = 5;
                                    break;
                                case '6':
                                    this.currentKey = 6;
                                    break;
                                case '7':
                                    this.currentKey = 7;
                                    break;
                                case '8':
                                    this.currentKey = 8;
                                    break;
                                case '9':
                                    this.currentKey = 9;
                                    break;
                                default:
                                    this.currentKey = -1;
                            }
                            // Every key restarts the blink timer, which gives the multi-tap commit
                            // in gPaint another 12 frames.
                            this.blinkTick = 0;
                            if (this.currentKey == 10) {
                                // Delete the last character
                                if (this.pendingChar != 0) {
                                    // The pending character is committed first, so delete removes
                                    // that character rather than the last committed one.
                                    this.typedText += this.pendingChar;
                                }
                                if (this.typedText.length() > 0) {
                                    this.typedText = this.typedText.substring(0, this.typedText.length() - 1);
                                }
                                this.pendingChar = 0;
                                this.charIndex = 0;
                                updateCandidates();
                            } else if ((this.currentKey >= 0) && (this.currentKey == this.previousKey)) {
                                this.charIndex += 1;
                                if (this.charIndex >= KEYPAD_CHARS[this.currentKey].length) {
                                    this.charIndex = 0;
                                }
                                this.pendingChar = KEYPAD_CHARS[this.currentKey][this.charIndex];
                                updateCandidates();
                            } else {
                                // A different digit commits any pending character and starts its
                                // own row at index 0; a non-digit key (-1) only commits.
                                if (this.pendingChar != 0) {
                                    this.typedText += this.pendingChar;
                                }
                                this.pendingChar = 0;
                                this.charIndex = 0;
                                if (this.currentKey >= 0) {
                                    this.pendingChar = KEYPAD_CHARS[this.currentKey][this.charIndex];
                                }
                                updateCandidates();
                            }
                        }
                    } else {
                        switch (this.state) {
                            case STATE_MENU:
                                // In the menu, the select keys act on the highlighted entry.
                                switch (this.selection) {
                                    case 0:
                                        resetRound();
                                        nextWord();
                                        changeState(STATE_QUESTION);
                                        break;
                                    case 1:
                                        changeState(STATE_HELP);
                                        break;
                                    case CHOICE_2:
                                        // -1 opens the table for viewing only.
                                        this.selectedScore = -1;
                                        changeState(STATE_SCORES);
                                        break;
                                    case 3:
                                        changeState(STATE_CREDITS);
                                        break;
                                    case 4:
                                        // Returning from run() is the only way out of its loops.
                                        this.game.exitGame();
                                        return;
                                }

                                break;
                            case STATE_QUESTION:
                                switch (this.selection) {
                                    case 0:
                                        // Each hint request reveals one more hint, up to five, and
                                        // then shows the hint screen.
                                        if (this.hintCount < 5) {
                                            this.hintCount += 1;
                                        }
                                        changeState(STATE_HINTS);
                                        break;
                                    case 1:
                                        // Clears the multi-tap state and the typed text before
                                        // answer entry starts.
                                        this.previousKey = -1;
                                        this.currentKey = -1;
                                        this.charIndex = -1;
                                        this.pendingChar = 0;
                                        this.typedText = "";

                                        changeState(STATE_ANSWER);
                                }

                                break;
                            case STATE_HINTS:
                                changeState(STATE_QUESTION);
                                break;
                            case STATE_ANSWER:
                                // The select key completes the word when a candidate is
                                // highlighted, and otherwise submits the typed text as the answer.
                                if ((this.selection >= 0) && (this.itemCount > this.selection)) {
                                    completeWord();
                                    this.selection = -1;
                                    this.pendingChar = 0;
                                    this.charIndex = 0;
                                    this.itemCount = 0;
                                } else {
                                    if (this.pendingChar != 0) {
                                        this.typedText += this.pendingChar;
                                    }
                                    this.pendingChar = 0;
                                    if (checkGuess(this.typedText)) {
                                        // An answer with no hints scores 10; otherwise it scores 6
                                        // - hintCount, from 5 points for one hint down to 1 for
                                        // five.
                                        if (this.hintCount == 0) {
                                            this.score += 10;
                                        } else {
                                            this.score += 6 - this.hintCount;
                                        }
                                        changeState(STATE_RIGHT);
                                    } else {
                                        this.mistakes += 1;
                                        // The third wrong answer ends the game.
                                        if (this.mistakes >= MAX_MISSES) {
                                            changeState(STATE_GAME_OVER);
                                        } else {
                                            changeState(STATE_WRONG);
                                        }
                                    }
                                }
                                break;
                            case STATE_RIGHT:
                            case STATE_WRONG:
                                // nextWord returns false once every puzzle has been played, and
                                // the game then ends on the finished screen.
                                if (!nextWord()) {
                                    changeState(STATE_FINISHED);
                                } else {
                                    changeState(STATE_QUESTION);
                                }
                                break;
                            case STATE_GAME_OVER:
                                // A score above the lowest table entry leads to the finished
                                // screen, where the next select key enters it into the table.
                                if (this.score > GameData.scores[4]) {
                                    changeState(STATE_FINISHED);
                                } else {
                                    changeState(STATE_MENU);
                                }
                                break;
                            case STATE_HELP:
                                changeState(STATE_MENU);
                                break;
                            case STATE_SCORES:
                                if (this.selectedScore >= 0) {
                                    if (this.pendingChar != 0) {
                                        this.typedText += this.pendingChar;
                                    }
                                    this.pendingChar = 0;

                                    // Padding with twelve spaces guarantees at least 12 bytes to
                                    // copy, and longer text is cut to 12. selectedScore then
                                    // becomes -1, so the table stays open and the next select key
                                    // returns to the menu.
                                    String temp = this.typedText + "            ";
                                    System.arraycopy(temp.getBytes(), 0, GameData.textRows[this.selectedScore], 0, 12);
                                    GameData.saveState(true);
                                    this.selectedScore = -1;
                                } else {
                                    changeState(STATE_MENU);
                                }
                                break;
                            case STATE_CREDITS:
                                changeState(STATE_MENU);
                                break;
                            case STATE_FINISHED:
                                if (this.score > GameData.scores[4]) {
                                    // Insert the new score in the last slot and bubble it into place
                                    GameData.scores[4] = this.score;
                                    System.arraycopy(GameData.defaultRow, 0, GameData.textRows[4], 0, 12);
                                    byte[] tmp = new byte[12];
                                    this.selectedScore = 4;
                                    // Bubble sort in descending order, with selectedScore
                                    // following the new entry through each swap. With scores 50,
                                    // 40, 30, 20, 10 and a new score of 35, slot 4 becomes 35 and
                                    // moves to slot 3 and then slot 2, giving 50, 40, 35, 30, 20
                                    // with selectedScore 2. The strict < keeps a tied new score
                                    // below older equal scores.
                                    for (int i = 0; i < 5; i++) {
                                        for (int j = 0; j < 5 - i - 1; j++) {
                                            if (GameData.scores[j] < GameData.scores[(j + 1)]) {
                                                int scoreTmp = GameData.scores[j];
                                                GameData.scores[j] = GameData.scores[(j + 1)];
                                                GameData.scores[(j + 1)] = scoreTmp;
                                                System.arraycopy(GameData.textRows[j], 0, tmp, 0, 12);
                                                System.arraycopy(GameData.textRows[(j + 1)], 0, GameData.textRows[j], 0, 12);
                                                System.arraycopy(tmp, 0, GameData.textRows[(j + 1)], 0, 12);
                                                if (j == this.selectedScore) {
                                                    this.selectedScore = (j + 1);
                                                } else if (j + 1 == this.selectedScore) {
                                                    this.selectedScore = j;
                                                }
                                            }
                                        }
                                    }
                                    // Resets the multi-tap state so the name is typed from scratch
                                    // on the score screen.
                                    this.previousKey = -1;
                                    this.currentKey = -1;
                                    this.charIndex = -1;
                                    this.pendingChar = 0;
                                    this.typedText = "";
                                    changeState(STATE_SCORES);
                                } else {

                                    changeState(STATE_MENU);
                                }
                        }
                    }
                    // The key is consumed whether or not it had any effect.
                    this.pendingKey = 0;
                    repaint();
                    // serviceRepaints waits for the paint to finish, so gPaint's counter updates
                    // happen before the next key is read.
                    serviceRepaints();
                    this.data.limitFrame(10L);
                }
            } catch (Exception e) {
                // The key that caused the exception is dropped, so the inner loop does not repeat
                // it.
                this.pendingKey = 0;
            }
        }
    }

    private boolean nextWord() {
        // When every puzzle has been played, all of them are marked unused again and false tells
        // the caller that the cycle is over.
        if (this.wordsUsed >= this.wordCount) {
            for (int k = 0; k < this.wordCount; k++) {
                this.wordState[k] = false;
            }
            this.wordsUsed = 0;
            return false;
        }
        // From a random start, takes the first unused puzzle, scanning forward and wrapping
        // around. With 5 puzzles, start 3 and puzzles 3 and 4 used, it picks 0. An unused puzzle
        // exists because wordsUsed < wordCount here.
        int n = randomInt(this.wordCount);
        int m;
        for (m = 0; (m < this.wordCount) && (this.wordState[((n + m) % this.wordCount)]); m++) {
        }
        this.wordIndex = ((n + m) % this.wordCount);
        this.wordState[this.wordIndex] = true;
        this.wordsUsed += 1;
        // Split the row into fields separated by '|'
        int i = 0;
        int j = 0;
        int l;
        for (l = 0; i < this.textRows[this.wordIndex].length; i++) {
            if (this.textRows[this.wordIndex][i] == '|') {
                this.lines[(l++)] = new String(this.textRows[this.wordIndex], j, i - j);
                j = i + 1;
            }
        }
        // The text after the last '|' is the final field, and l ends as the field count.
        this.lines[(l++)] = new String(this.textRows[this.wordIndex], j, i - j);
        // The last field is copied into the next slot. A 13-field row therefore gives lines[12]
        // and lines[13] the same answer, while a 14-field row supplies two different accepted
        // answers.
        if (l <= LINE_COUNT) {
            this.lines[l] = new String(this.lines[(l - 1)]);
        }
        this.hintCount = 0;
        this.startTime = System.currentTimeMillis();
        // randomInt(1) is always 0, so hintIndexes is {0, 2, 4, 6, 8}. The hint rows then show
        // lines[2], lines[4], ..., lines[10].
        for (int k = 0; k < 5; k++) {
            this.hintIndexes[k] = (k * 2 + randomInt(1));
        }
        this.selection = -1;
        this.itemCount = 0;

        return true;
    }

    private int randomInt(int bound) {
        // Callers pass 1 or, after checking that wordsUsed < wordCount, a positive wordCount.
        return Math.abs(this.random.nextInt()) % Math.abs(bound);
    }

    /**
     * Bytes that split words for completion and that are ignored when answers are compared.
     */
    private boolean isSeparator(byte b) {
        switch (b) {
            case ',':
                return true;
            case '\'':
                return true;
            case '.':
                return true;
            case '(':
                return true;
            case ')':
                return true;
            case ' ':
                return true;
        }
        return false;
    }

    /**
     * Counts the separators first to size the result exactly, then copies the remaining bytes in
     * order: "L'A." becomes "LA".
     */
    private byte[] stripSeparators(byte[] input) {
        int resultLength = input.length;
        for (int i = 0; i < input.length; i++) {
            if (isSeparator(input[i])) {
                resultLength--;
            }
        }
        byte[] result = new byte[resultLength];
        int j = 0;
        for (int i = 0; i < input.length; i++) {
            if (!isSeparator(input[i])) {
                result[(j++)] = input[i];
            }
        }
        return result;
    }

    /**
     * Compares byte by byte after dropping separators, so spacing and punctuation do not matter
     * but letter case does. The guess matches if it equals either lines[12] or lines[13].
     */
    private boolean checkGuess(String guess) {
        byte[][] answers = new byte[2][];
        byte[] guessBytes = stripSeparators(guess.getBytes());
        answers[0] = stripSeparators(this.lines[12].getBytes());
        answers[1] = stripSeparators(this.lines[13].getBytes());
        for (int i = 0; i < 2; i++) {
            if (guessBytes.length == answers[i].length) {
                int j;
                for (j = 0; (j < guessBytes.length) && (guessBytes[j] == answers[i][j]); j++) {
                }
                if (j == guessBytes.length) {
                    return true;
                }
            }
        }
        return false;
    }

    // Looks up dictionary words starting with the last typed word (more than two letters)
    private void updateCandidates() {
        int i = 0;
        // Clears the previous suggestions and highlight first, so every early return leaves an
        // empty list.
        this.selection = -1;
        this.itemCount = 0;
        String input = this.typedText;
        if (this.pendingChar != 0) {
            input = this.typedText + this.pendingChar;
        }
        byte[] inputBytes = input.getBytes();
        // Scans back from the end to the last separator. The word after it, with '|' put in front,
        // is the prefix to look up.
        for (i = inputBytes.length - 1; (i >= 0) && (!isSeparator(inputBytes[i])); i--) {
        }
        i++;
        int prefixLength = inputBytes.length - i + 1;
        byte[] prefix = new byte[prefixLength];
        prefix[0] = '|';
        for (int pos = 1; i < inputBytes.length; i++) {
            prefix[(pos++)] = inputBytes[i];
        }
        // The length includes the leading '|', which is why the limit is 3.
        if (prefixLength <= 3) {
            return;
        }
        // Finds the first place in the '|'-joined list where '|' plus the prefix occurs, then
        // collects that entry and the ones right after it while they keep the prefix, up to 20.
        // Only this consecutive run is collected. With the list |ROSA|ROSE|RUPE and typed ROS, the
        // prefix |ROS gives ROSA and ROSE, and RUPE ends the search.
        for (i = 0; i < this.dictionary[0].length; i++) {
            int j;
            for (j = 0; (j < prefixLength) && (i + j < this.dictionary[0].length) && (this.dictionary[0][(i + j)] == prefix[j]); j++) {
            }
            if (j >= prefixLength) {
                for (this.itemCount = 0; this.itemCount < CANDIDATE_LIMIT; this.itemCount += 1) {
                    for (int k = 0; k < prefixLength; k++) {
                        if ((i + k >= this.dictionary[0].length) || (this.dictionary[0][(i + k)] != prefix[k])) {
                            return;
                        }
                    }
                    // j runs to the next '|' or the end of the list. The word is the bytes in
                    // between, and i moves onto that '|' for the next entry.
                    for (j = 1; (j < this.dictionary[0].length - i) && (this.dictionary[0][(i + j)] != '|'); j++) {
                    }
                    this.candidates[this.itemCount] = new String(this.dictionary[0], i + 1, j - 1);
                    i += j;
                }
                return;
            }
        }
    }

    /**
     * Keeps everything up to the last separator and replaces the partial word with the highlighted
     * candidate plus a space: "LA RO" with S pending and ROSA chosen gives "LA ROSA ". The pending
     * character is not added because the candidate already covers it, and callers clear it
     * afterwards.
     */
    private void completeWord() {
        byte[] input = this.typedText.getBytes();
        int i = input.length - 1;
        while ((i >= 0) && (!isSeparator(input[i]))) {
            i--;
        }
        this.typedText = (new String(input, 0, i + 1) + this.candidates[this.selection] + " ");
    }

    // Characters cycled through by each numeric key
    private static final char[][] KEYPAD_CHARS = { { ' ', '0' },
            { '\'', '.', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' },
            { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' },
            { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
    /**
     * Row of KEYPAD_CHARS for the last key, where the row index equals the digit and each row ends
     * with that digit. It is 0 to 9 for a digit, 10 for delete, and -1 for no key or after a
     * commit.
     */
    private int currentKey;
    /**
     * currentKey as it was before the latest key, used to detect repeated taps on the same key.
     */
    private int previousKey;
    /**
     * Frames since the last key. It sets the cursor blink phase, 6 frames per phase, and commits a
     * pending character when it reaches 12.
     */
    private int blinkTick;
    /**
     * Position of pendingChar in its key's row.
     */
    private int charIndex;
    /**
     * Character still being cycled and not yet part of typedText; 0 means none is pending.
     */
    private char pendingChar;
    /**
     * Committed text of the answer or name being entered.
     */
    private String typedText;
}
