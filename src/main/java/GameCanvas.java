import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    public static GameState gameState = null;

    public static int drawOffsetX = 0;

    public static int drawOffsetY = 0;

    /**
     * Indexed 0..27. Entry 18 stays true while words remain to be drawn on the current page;
     * drawNextWord clears it at a page break or once textY reaches maxY.
     */
    public static boolean[] flags = new boolean[28];

    public static int level;

    public static ByteArrayInputStream[] soundStreams = null;

    public static int[] pageIndexes = null;

    public static Player player = null;

    public static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };

    private static int soundState = 0;

    /**
     * The six palette tables are indexed by paletteIndex (0..6). An offset of 0 leaves the palette
     * stored in the file. Sizes count entries, copied as size * 3 bytes plus 4.
     */
    public static final short[] paletteOffsetsA = { 0, 0, 434, 0, 434, 0, 434 };

    public static final short[] paletteSizesA = { 0, 0, 127, 0, 127, 0, 127 };

    public static final short[] paletteOffsetsB = { 0, 0, 440, 0, 440, 0, 272 };

    public static final short[] paletteSizesB = { 0, 0, 129, 0, 129, 0, 73 };

    public static final short[] paletteOffsetsC = { 0, 0, 0, 209, 0, 209, 209 };

    public static final short[] paletteSizesC = { 0, 0, 0, 52, 0, 52, 52 };

    public static final byte[] variantExtras;
    public static int frameCount;
    public static int lastKey;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyRepeat;
    public static int pointerState;
    public static boolean paused;
    public static short selectedItem;
    public static Unit playerUnit;
    public static Unit targetUnit;
    public static boolean[] unitFlags;
    public static short[] statValues;
    public static short[] statLimits;
    private static byte menuIndex;
    private static byte menuRow;
    public static byte menuCount;
    public static byte subMenuIndex;
    public static byte subMenuCount;
    public static final byte[] gameData;
    public static InputStream resourceStream;
    public static byte[] resourceData;
    public static int resourceOffset;
    public static int[] resourceTable;
    public static boolean loaded;
    public static boolean soundEnabled;
    public static int volume;
    public static byte mode;
    public static long clock;
    public static long lastClock;
    public static byte step;
    public static short timer;
    public static byte phase;
    public static Random random;
    public static int spawnCounter;
    public static int spawnDelay;
    public static int turnCount;
    public static int turnTimer;
    public static int turnPhase;
    public static int bonus;
    public static int bonusTimer;
    public static short lives;
    public static int score;
    public static int highScore;
    public static byte selectedSlot;
    private static int scrollX;
    private static int scrollY;
    public static int[] slotIds;
    public static final byte[][] directions;
    public static int direction;
    public static boolean[] options;
    public static int scrollOffset;
    public static int scrollLine;
    public static int cursor;
    public static final short[] waveX;
    public static final short[] waveY;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static boolean[] stageCleared;
    public static boolean[] soundFlags;
    public static Image[] images;
    public static byte[] glyphWidths;
    public static byte[] glyphOffsets;
    public static byte[] glyphRows;
    public static byte[] charMap;
    public static short[] glyphPositions;
    public static short[] glyphColumns;
    public static short[] glyphLines;
    public static short textWidth;
    public static short eventIndex;
    public static int eventTarget;
    public static int eventSource;
    public static int tileSize;
    public static int unitCount;
    public static byte selectedUnit;
    public static int depthCount;
    public static int[] sortKeys;
    public static short[] sortIndexes;
    private static int drawIndex;
    private static int sortCount;
    private static int[] partitionBounds;
    private static byte sortDelay;
    public static Unit cursorUnit;
    public static Sprite primarySprite;
    public static Sprite secondarySprite;
    public static Unit[] overlayUnits;
    public static short[] counters;
    public static byte[][] offsetsX;
    public static byte[][] offsetsY;
    public static byte offsetCount;
    public static byte offsetIndex;
    public static Unit markerUnit;
    public static Unit shadowUnit;
    public static byte paletteIndex;
    public static long startTime;
    public static long elapsedTime;
    public static Unit portraitUnit;
    public static Unit backdropUnit;
    public static int textPos;
    public static int textTick;
    public static int stallCount;
    public static short portrait;
    public static int dialogTextId;
    public static String dialogText;
    public static String currentWord;
    public static int textX;
    public static int textY;
    public static int lineStartX;
    public static int lineCount;
    public static byte pagesLeft;
    public static short pendingEvent;
    public static byte pendingMode;
    public static long bestTime;
    public static long totalTime;
    public static short[] statCounts;
    public static short[] statTotals;
    public static short statSum;
    public static short bonusPoints;
    public static short penaltyPoints;
    public static byte storyStep;
    public static Random levelRandom;
    public static final int[] thresholds;
    public static final int[] limits;
    public static final short[] menuX;
    public static final short[] menuY;
    public static final short[] buttonX;
    public static final short[] buttonY;
    public static final short[] buttonWidth;
    public static final short[] spacing;
    public static final short[] iconX;
    public static byte iconIndex;
    public static byte iconFrame;
    public static int horizonY;
    public static String inputText;
    public static byte inputLength;
    public static byte inputCursor;
    public static byte[] inputBuffer;
    private static int lastValue;
    public static Graphics screenGraphics;
    public static boolean repaintNeeded;
    public int runState = 1;
    public static int menuScroll;
    public static byte maxItems;
    public static int itemOffset;
    public static int[][] menuItems;
    public static byte[][] menuTypes;
    public static int[] menuValues;
    public static int menuId;
    public static int menuSelection;
    public static int menuFirst;
    public static int menuOffsetY;
    public static int menuHeight;
    public static int menuWidth;
    public static int menuLast;
    private static String[] texts;
    private static byte[][][] textBlocks;
    private static byte[][] textChunks;
    private static char[] numberChars;
    private static int textCount;
    private static String language;
    public static int recordCount;
    public static String[] recordNames;
    public static long[] recordScores;
    public static byte[] recordLevels;
    private static boolean firstRun;
    private static boolean recordsChanged;
    public static byte menuMode;
    public static byte menuPage;
    public static byte dialogContext;
    private static byte[] buffer;
    private static int boxTop;
    private static int boxHeight;
    private static int blinkTimer;
    private static int blinkState;
    private static long blinkTime;
    private static String message;
    private static byte messageTimer;
    private static byte messageType;
    private static int loadStep;
    private static int loadTotal;
    public static int nextSound;
    public static byte[] soundData;
    public static boolean vibration;
    public static int[] gradientColors;
    public static int[] gradientHeights;
    public static Image[][] imageSets;

    static
    {
        byte[] variantModes = { 0, 1, 0, 0, 1, 2, 2 };
        variantExtras = new byte[] { 0, 0, 0, 3, 0, 0, 3 };
        frameCount = 0;
        lastKey = 0;
        keyState = 0;
        keyPressed = 0;
        keyReleased = 0;
        keyRepeat = 0;
        pointerState = 0;
        paused = false;
        selectedItem = 0;
        menuIndex = 0;
        menuRow = 0;
        menuCount = 0;
        subMenuIndex = 0;
        subMenuCount = 0;
        // gameData[7] holds the mode a dialog returns to; openDialog stores it and paintDialog
        // restores it.
        gameData = new byte[1138];
        resourceStream = null;
        resourceData = null;
        resourceOffset = 0;
        resourceTable = null;
        soundEnabled = false;
        volume = 0;
        mode = 0;
        clock = 0L;
        lastClock = 0L;
        step = 0;
        timer = 0;
        phase = 0;
        random = new Random();
        spawnCounter = 0;
        bonus = 0;
        bonusTimer = 0;
        lives = 4;
        score = 0;
        highScore = 0;
        selectedSlot = -1;
        slotIds = new int[] { -1, -1, -1, -1 };
        // Eight unit steps clockwise from straight up, with y growing downward: index 0 is (0,
        // -1), index 2 is (1, 0), index 4 is (0, 1).
        directions = new byte[][] { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 } };
        options = new boolean[3];
        scrollOffset = 0;
        scrollLine = 0;
        // Together with waveY, eight offsets tracing a diamond of radius 2: step 0 is (-2, 0),
        // step 2 is (0, -2), step 4 is (2, 0).
        waveX = new short[] { -2, -1, 0, 1, 2, 1, 0, -1 };
        waveY = new short[] { 0, -1, -2, -1, 0, 1, 2, 1 };
        mapWidth = 0;
        mapHeight = 0;
        mapSize = 0;
        stageCleared = new boolean[7];
        soundFlags = new boolean[3];
        images = new Image[51];
        glyphWidths = null;
        glyphOffsets = null;
        glyphRows = null;
        charMap = null;
        glyphPositions = null;
        glyphColumns = null;
        glyphLines = null;
        // -1 means no event is running; paintDialog tests this and finishEvent restores it.
        eventIndex = -1;
        eventTarget = -1;
        eventSource = -1;
        tileSize = 16;
        selectedUnit = -1;
        depthCount = 0;
        sortKeys = null;
        sortIndexes = null;
        drawIndex = 0;
        sortCount = 0;
        partitionBounds = new int[2];
        // Starting at 0 makes the first sortUnits call sort at once.
        sortDelay = 0;
        overlayUnits = new Unit[25];
        counters = new short[6];
        // offsetsX and offsetsY are read as pairs; offsetCount matches their four rows.
        offsetsX = new byte[][] { { 0, -8, -8 }, { 0, 8, 8 }, { 0, -8, 8 }, { 0, 0, 0 } };
        offsetsY = new byte[][] { { 0, -8, 8 }, { 0, -8, 8 }, { 0, 0, 0 }, { 0, -8, 8 } };
        offsetCount = 4;
        offsetIndex = 0;
        paletteIndex = 0;
        startTime = 0L;
        elapsedTime = 0L;
        textPos = 0;
        textTick = 0;
        stallCount = 0;
        portrait = 0;
        textX = 0;
        textY = 0;
        lineStartX = 0;
        lineCount = 0;
        pagesLeft = 0;
        pendingEvent = -1;
        pendingMode = -1;
        statCounts = new short[6];
        statTotals = new short[6];
        storyStep = 0;
        thresholds = new int[] { 65, 70, 75 };
        limits = new int[] { 45, 50, 65 };
        menuX = new short[] { 119, 107, 131, 157, 140 };
        menuY = new short[] { 176, 190, 190, 180, 180 };
        buttonX = new short[] { 90, 90, 114 };
        buttonY = new short[] { 173, 185, 185 };
        buttonWidth = new short[] { 48, 24, 24 };
        spacing = new short[] { 14, 6, 6, 8 };
        iconX = new short[] { 3, 142, 160 };
        iconIndex = 0;
        iconFrame = 0;
        horizonY = 40;
        inputText = "";
        lastValue = -999;
        repaintNeeded = false;
        menuScroll = 0;
        maxItems = 9;
        itemOffset = 0;
        // Parallel, row for row and entry for entry, with menuTypes. Both hold 24 rows, so a
        // change to one row's length must be mirrored in the other.
        menuItems = new int[][] { { 3, 4, 5, 6, 7, 8, 1, 0 }, { 9, 10, 11, 1, 0 },
                { 0, 16, 17, 18, 148, 149, 22, 23, 24, 25, 26, 1, 0 }, { 32, 33, 52, 53 }, { 36, 57, 15 }, { 37, 58, 59 },
                { 37, 58, 59 }, { 27, 39, 40, 41, 42, 43, 44, 45, 1, 2 }, { 23, 10, 3, 1, 2 }, { 24, 31, 30, 1, 2 },
                { 31, 54, 2 }, { 30, 0, 2 }, { 25, 0, 2 }, { 38, 52, 53 }, { 28, 17, 61, 29, 147, 23, 24, 15, 26, 1, 2 },
                { 29, 52, 53 }, { 66, 52, 53 }, { 96, 29, 15, 1, 0 }, { 97, 54, 0 }, { 63, 97, 17, 0 }, { 22, 0, 2 }, { 34, 52, 53 },
                { 35, 52, 53 }, { 0, 54, 15 } };
        menuTypes = new byte[][] { { 0, 1, 1, 1, 1, 1, 1, 0 }, { 0, 22, 22, 22, 0 }, { 0, 3, 4, 5, 14, 6, 7, 8, 9, 10, 11, 12, 0 },
                { 0, 26, 26, 27 }, { 15, 15, 31 }, { 16, 16, 17 }, { 16, 16, 17 }, { 0, 18, 18, 18, 18, 18, 18, 18, 18, 19 },
                { 0, 22, 23, 12, 19 }, { 0, 24, 25, 12, 19 }, { 0, 0, 19 }, { 0, 0, 19 }, { 0, 0, 19 }, { 26, 26, 27 },
                { 0, 28, 29, 30, 13, 8, 9, 31, 11, 12, 19 }, { 26, 26, 27 }, { 26, 26, 27 }, { 0, 30, 31, 12, 0 }, { 29, 29, 0 },
                { 0, 4, 4, 0 }, { 0, 0, 19 }, { 26, 26, 27 }, { 26, 26, 27 }, { 26, 26, 31 } };
        menuHeight = 0;
        texts = new String[150];
        numberChars = new char[4];
        textCount = 0;
        recordCount = 0;
        recordNames = new String[10];
        recordScores = new long[10];
        recordLevels = new byte[10];
        firstRun = true;
        recordsChanged = false;
        menuMode = 0;
        menuPage = 0;
        dialogContext = 0;
        boxTop = 38;
        boxHeight = 24;
        blinkTimer = 0;
        blinkState = 0;
        blinkTime = 0L;
        messageTimer = 0;
        messageType = 0;
        loadStep = 0;
        loadTotal = 0;
        nextSound = -1;
        soundData = null;
        vibration = false;
        // One colour per band, paired by index with gradientHeights, packed as 0xRRGGBB the way
        // Graphics.setColor(int) takes them.
        gradientColors = new int[] { 7836521, 7572837, 7046493, 6389075, 5401413, 4544572, 3951668 };
        gradientHeights = new int[] { 95, 8, 11, 12, 15, 19, 60 };
        imageSets = new Image[2][];
    }

    public GameCanvas()
    {
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
     * Loads image idx once and keeps it in images. If loading or decoding throws, the exception is
     * dropped and the slot stays null, so the next call tries again. Indexes 6 and 7 are skipped
     * while imageSets[0] or imageSets[1] is set.
     */
    public static final void loadImage(int idx)
    {
        if (images[idx] == null)
        {
            if ((idx == 6) && (imageSets[0] != null))
                return;
            if ((idx == 7) && (imageSets[1] != null))
                return;
            try
            {
                // Resource names are 1-based, so idx 5 reads "/i6". Index 49 reuses the file of
                // index 8, "/i9", with its own palette patch below.
                byte[] data = loadResource("/i" + (((idx == 49) ? 8 : idx) + 1));

                // Some images carry alternate palettes that are copied over the PNG palette data and its CRC.
                switch (idx)
                {
                case 6:
                case 8:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                    break;
                case 7:
                    if (paletteOffsetsC[paletteIndex] != 0)
                    {
                        // Example: 52 entries give 52 * 3 + 4 = 160 bytes, moved from offset 209
                        // to byte 41.
                        System.arraycopy(data, paletteOffsetsC[paletteIndex], data, 41, (paletteSizesC[paletteIndex] * 3) + 4);
                    }
                    break;
                case 3:
                case 29:
                    if ((paletteOffsetsA[paletteIndex] != 0) && (gameData[7] != 2))
                    {
                        // Example: palette slot 2 moves 127 * 3 + 4 = 385 bytes from offset 434.
                        // The patch is skipped while gameData[7] is 2.
                        System.arraycopy(data, paletteOffsetsA[paletteIndex], data, 41, (paletteSizesA[paletteIndex] * 3) + 4);
                    }
                    break;
                case 10:
                case 30:
                    if ((paletteOffsetsB[paletteIndex] != 0) && (gameData[7] != 2))
                    {
                        System.arraycopy(data, paletteOffsetsB[paletteIndex], data, 41, (paletteSizesB[paletteIndex] * 3) + 4);
                    }
                    break;
                case 49:
                    // A fixed patch for index 49: 79 bytes from offset 128, the same as 25 entries
                    // * 3 + 4.
                    System.arraycopy(data, 128, data, 41, 79);
                }

                images[idx] = Image.createImage(data, 0, data.length);
            }
            catch (Exception e)
            {
            }
        }
    }

    public static final void addStat(short index, short amount)
    {
        // index must be below 6, the length of statCounts. statSum is a short, so += narrows and
        // totals past 32767 wrap to negative.
        statCounts[index]++;
        statSum += amount;
    }

    /**
     * Clears this frame's key state; lastKey and pointerState are left as they are.
     */
    public static final void clearKeys()
    {
        keyState = 0;
        keyPressed = 0;
        keyReleased = 0;
        keyRepeat = 0;
    }

    /**
     * Effects are painted first, then the 25 overlay units, so overlays end up on top. Overlay
     * units with a negative frame are skipped.
     */
    private static final void drawEffects(Graphics graphics, boolean all)
    {
        for (int i = 0; i < GameState.effectCount; i++)
        {
            if (GameState.effects[i] != null)
            {
                GameState.effects[i].paint(graphics);
            }
        }
        for (int i = 0; i < 25; i++)
        {
            if ((overlayUnits[i] != null) && (overlayUnits[i].frame >= 0))
            {
                overlayUnits[i].paint(graphics);
            }
        }
    }

    /**
     * Paints in array order, skipping units that are null, hidden or on another layer.
     */
    private static final void drawLayer(Graphics graphics, byte layer)
    {
        for (int i = 0; i < unitCount; i++)
        {
            if ((GameState.units[i] != null) && (GameState.units[i].sprite.layer == layer) && !GameState.units[i].hidden)
            {
                GameState.units[i].paint(graphics);
            }
        }
    }

    // Hoare partition step over sortKeys, keeping sortIndexes in step; the bounds are left in partitionBounds.
    private static final void partition(int low, int high)
    {
        // + binds tighter than >>, so this is the midpoint (low + high) / 2; for example, low 2
        // and high 7 pick index 4.
        int pivot = sortKeys[low + high >> 1];
        while (true)
        {
            if (sortKeys[low] < pivot)
            {
                low++;
                continue;
            }
            // Both scans stop on a key equal to the pivot, which keeps them inside low..high.
            for (; sortKeys[high] > pivot; high--)
            {
            }
            if (low <= high)
            {
                int key = sortKeys[low];
                sortKeys[low] = sortKeys[high];
                sortKeys[high] = key;
                short index = sortIndexes[low];
                sortIndexes[low] = sortIndexes[high];
                sortIndexes[high] = index;
                low++;
                high--;
            }
            if (low > high)
            {
                // [0] is where the upper part starts and [1] is where the lower part ends; the two
                // never overlap.
                partitionBounds[0] = low;
                partitionBounds[1] = high;
                return;
            }
        }
    }

    private static final void quickSort(int low, int high)
    {
        // Ranges of zero or one element return at once, so an empty list (low 0, high -1) sorts
        // nothing.
        if (low < high)
        {
            partition(low, high);
            // partitionBounds is shared static storage that the first recursive call overwrites,
            // so the start of the upper part must be read into next before it.
            int next = partitionBounds[0];
            quickSort(low, partitionBounds[1]);
            quickSort(next, high);
        }
    }

    // Re-sorts the visible units of layer 1 by depth every fourth call.
    private static final void sortUnits(Graphics graphics)
    {
        int count = 0;
        if (sortDelay == 0)
        {
            sortCount = 0;
            for (short s = 0; s < unitCount; s++)
            {
                // Only units that are present, not hidden, visible and on layer 1 are sorted;
                // sortKeys and sortIndexes must have room for all of them.
                if ((GameState.units[s] != null) && !GameState.units[s].hidden && (GameState.units[s].sprite.layer == 1) && GameState.units[s].visible)
                {
                    sortKeys[count] = GameState.units[s].sprite.depth;
                    sortIndexes[count++] = s;
                    sortCount++;
                }
            }
            // Sorts ascending by depth, with sortIndexes moved in step.
            quickSort(0, sortCount - 1);
            // The next 3 calls reuse the old order in sortIndexes, so the sort runs on every
            // fourth call and depth changes in between show up only then.
            sortDelay = 3;
            return;
        }
        sortDelay--;
    }

    /**
     * Contexts 2 and 8 go to state 18, and context 4 goes to state 17 with sound 3. Any other
     * context only clears the dialog flag and storyStep.
     */
    private static final void closeDialog()
    {
        flags[1] = false;
        storyStep = 0;
        switch (dialogContext)
        {
        case 2:
        case 8:
            changeState(18, 0);
            break;
        case 4:
            changeState(17, 0);
            playSound(3, true);
            return;
        default:
            break;
        }
    }

    private static final void paintTextScreen(Graphics graphics)
    {
        // The backdrop is drawn only on tick 0 of a page. Image 40 is dropped right after, so each
        // new page loads it again.
        if ((textTick == 0) && flags[18])
        {
            loadImage(40);
            graphics.setColor(9831449);
            graphics.fillRect(0, 0, 176, horizonY);
            graphics.setColor(0);
            graphics.fillRect(0, horizonY, 176, 204 - horizonY);
            backdropUnit.setPosition(0, 0);
            backdropUnit.sprite.setFrame(0, 0);
            backdropUnit.paint(graphics);
            images[40] = null;
        }
        drawText(graphics, getText(202), 3, 73, (byte) 4 == 4 ? (byte) 5 : (byte) 5, 4, 0);
        drawText(graphics, getText(15), 175, 194, (byte) 4, 8, 0);
        drawText(graphics, getText(54), 1, 194, (byte) 4, 4, 0);
        if (flags[18])
        {
            // A new word appears every tenth tick.
            if (textTick % 10 == 0)
            {
                drawNextWord(graphics, dialogText, 87, 237);
            }
            textTick++;
        }
        if ((keyPressed & 0x1021) != 0)
        {
            if (pagesLeft > 0)
            {
                // Skip to the start of the next page.
                int pos = textPos;
                // Scans from textPos to just past the next '\r', the page break, so the next page
                // starts on its first character.
                char ch = dialogText.charAt(pos);
                while (pos < dialogText.length())
                {
                    if (ch == '\r')
                    {
                        pos++;
                        break;
                    }
                    pos++;
                    ch = dialogText.charAt(pos);
                }
                textPos = pos;
                int skipped = 0;
                pagesLeft--;
                // Set to -1 so the next call only counts it back to 0. The call after that
                // repaints the backdrop and starts the page.
                textTick = -1;
                textX = lineStartX;
                textY = 87;
                flags[18] = true;
                return;
            }
            closeDialog();
            return;
        }
        if ((keyPressed & 0x40) != 0)
        {
            clearKeys();
            changeState(16, 0);
            menuOffsetY = 24;
            flags[1] = true;
            flags[17] = true;
        }
    }

    // Draws the next word of the text at textPos; stops the text on a page break or below maxY.
    private static final void drawNextWord(Graphics graphics, String text, int x, int maxY)
    {
        int width = 0;
        int padding = 0;
        // If textPos is already at the end, nothing is drawn and textPos stays put; paintDialog
        // counts such calls in stallCount.
        for (int start = textPos; start < text.length(); start++)
        {
            int end = start;
            int ch = text.charAt(end);
            // Upper-case A..Z are folded to lower case before the charMap lookup ('A' 65 becomes
            // 'a' 97), so only lower-case glyph widths are needed. end stops one past the
            // separator, so the word keeps its trailing space or line break.
            while ((ch != 32) && (ch != 10) && (ch != 13))
            {
                if (((ch = text.charAt(end)) >= 65) && (ch <= 90))
                {
                    ch += 32;
                }
                if ((ch != 32) && (ch != 10) && (ch != 13))
                {
                    width += glyphWidths[charMap[ch]];
                }
                end++;
                if (end >= text.length())
                {
                    break;
                }
            }
            if (ch != 10)
            {
                // The separator's own glyph is not measured; each word gets 2 pixels of spacing
                // instead, so "ab " is width(a) + width(b) + 2.
                width += 2;
                currentWord = text.substring(start, end);
                textPos = end;
                if (textY < maxY)
                {
                    drawText(graphics, currentWord, textX, textY, (byte) 4, 4, 176);
                    textX += width;
                    return;
                }
                flags[18] = false;
                return;
            }
            char next;
            // A line feed followed by '\r' ends the page: the word is drawn and drawing stops
            // until the next page.
            if ((next = text.charAt(end)) == '\r')
            {
                currentWord = text.substring(start, end);
                drawText(graphics, currentWord, textX, textY, (byte) 4, 4, 176);
                textPos = end;
                flags[18] = false;
                return;
            }
            // A plain line feed moves down one 8-pixel line, back to lineStartX.
            textY += 8;
            textX = lineStartX;
            textPos = end;
        }
    }

    /**
     * Tick 0 paints the scene, frame and portrait once; later ticks only add words on top.
     */
    private static final void paintDialog(Graphics graphics)
    {
        if (textTick == 0)
        {
            paintScene(graphics);
            graphics.setClip(0, 0, 176, 204);
            stallCount = 0;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 40);
            graphics.fillRect(0, 171, 176, 33);
            paintField(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 166, 176, 24);
            graphics.setColor(3105880);
            graphics.drawRoundRect(0, 166, 39, 28, 3, 3);
            graphics.drawRoundRect(40, 165, 136, 29, 3, 3);
            portraitUnit.setPosition(drawOffsetX + 0, drawOffsetY + 158);
            portraitUnit.sprite.setFrame(portrait, 0);
            portraitUnit.paint(graphics);
            drawText(graphics, getText(60), 0, 196, (byte) 4, 4, 176);
        }
        if (!flags[18])
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 40);
            drawText(graphics, getText(161), 0, 16, (byte) 4, 3, 176);
        }
        // A word appears every seventh tick; a word tick in which textPos does not move counts as
        // a stall.
        if ((textTick % 7 == 0) && flags[18])
        {
            int before = textPos;
            drawNextWord(graphics, dialogText, 166, 190);
            stallCount += before == textPos ? 1 : 0;
        }
        textTick++;
        // Key bit 0x20 leaves at once and restores the mode saved by openDialog. During an event,
        // control passes to eventTarget instead of raising flags[11].
        if ((keyPressed & 0x20) != 0)
        {
            mode = gameData[7];
            if (eventIndex >= 0)
            {
                eventTarget = GameState.eventTargets[eventIndex];
                return;
            }
            flags[11] = true;
            return;
        }
        // With the page finished, keys 0x1001 open the next one. textPos++ steps over the
        // page-break character, and textTick -1 makes the call after next repaint everything.
        if (((keyPressed & 0x1001) != 0) && !flags[18])
        {
            textTick = -1;
            textX = 42;
            textY = 166;
            textPos++;
            pagesLeft--;
            flags[18] = true;
        }
        if (checkSkip())
        {
            return;
        }
        // Two word ticks without progress mean the text has run out, so the dialog ends as if
        // skipped.
        if ((stallCount >= 2) && flags[18])
        {
            mode = gameData[7];
            if (eventIndex < 0)
            {
                flags[11] = true;
            }
        }
    }

    /**
     * A portraitId of 255 selects GameState.defaultPortrait.
     */
    public static final void openDialog(int textId, short portraitId)
    {
        playSound(20, false);
        dialogTextId = textId;
        portrait = portraitId == 255 ? GameState.defaultPortrait : portraitId;
        // Opening a dialog while one is showing (mode 6) keeps the mode saved before the first
        // one, so closing still returns there.
        if (mode != 6)
        {
            gameData[7] = mode;
        }
        mode = 6;
        textPos = 0;
        textTick = 0;
        scrollOffset = 0;
        scrollLine = 0;
        dialogText = wrapText(screenGraphics, getText(dialogTextId), 24, (byte) 4, 131);
        currentWord = "";
        // 42 and 166 match the origin that paintDialog resets to for each new page.
        textX = 42;
        textY = 166;
        lineStartX = textX;
        flags[18] = true;
    }

    /**
     * eventIndex must name an event (0 or more) on entry. runEventAction runs while eventIndex
     * still names the finished event, and only then is it reset to -1.
     */
    private static final void finishEvent()
    {
        GameState.clock = clock;
        GameState.eventResult = GameState.eventResults[eventIndex];
        GameState.eventRunning = false;
        if ((mode == 4) && flags[20])
        {
            flags[19] = true;
        }
        if (GameState.eventHasAction[eventIndex])
        {
            runEventAction();
        }
        eventIndex = -1;
        flags[11] = true;
        // Every unit leaves scripted control, not only those the event used.
        for (int i = 0; i < GameState.units.length; i++)
        {
            Unit unit;
            if ((unit = GameState.units[i]) != null)
            {
                unit.scripted = false;
            }
        }
    }
}
