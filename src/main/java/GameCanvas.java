/*
 * A full-screen MIDP canvas that runs the whole game on one thread. run calls repaint and
 * serviceRepaints at most once per 50 ms at normal speed; paint turns the key callbacks' mask into
 * per-frame presses; drawScreen then dispatches on gamePhase to the splash and startup loader, the
 * menus, the stepwise level loaders, the end-of-stage text, or the play frame, where mode chooses
 * tickFrame, drawGameFrame, the dialog or the wave puzzle. All state sits in static fields shared
 * with GameState, Unit and Sprite, so the loaders must run their numbered steps in order, and many
 * flags indexes carry meaning from one method to another. Resources are read as length-prefixed
 * blobs by loadResource, and text is drawn from bitmap fonts through charMap. Settings, progress
 * and a saved game share the gameData buffer, which syncRecords and transferState move to and from
 * the record store, and music uses one MMAPI Player at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * The running level's GameState, made in runPhase step 1 or level-load step 28. unloadLevel
     * stops it and drops it unless flags[7] asks to keep the level for a restart; most level data
     * is read through GameState's static members rather than through this instance.
     */
    public static GameState gameState = null;

    /**
     * Camera position in map pixels, so a unit's screen x is its map x minus drawOffsetX.
     * updateCamera writes both offsets each frame, and tickFrame copies them into
     * GameState.scrollX and scrollY before drawing.
     */
    public static int drawOffsetX = 0;

    public static int drawOffsetY = 0;

    /**
     * Shared switches, read and written all over the class, where each index has its own meaning:
     * for example 11 forces a full panel redraw, 7 restarts while keeping the loaded level, 8
     * marks a camera glide in progress and 18 means dialog text is still being revealed.
     */
    public static boolean[] flags = new boolean[28];

    /**
     * Number of playable tracks. It is one less than the offset count in the sound resource,
     * because track i runs from offset i to offset i + 1.
     */
    public static int trackCount;

    /**
     * One in-memory stream per track, cut in loadTracks phase 1. preparePlayer rewinds the chosen
     * stream with reset before it hands the stream to a new Player.
     */
    public static ByteArrayInputStream[] soundStreams = null;

    /**
     * Start offsets of the tracks inside soundData, read from the sound header in loadTracks phase
     * 0 and dropped again in phase 2.
     */
    public static int[] trackOffsets = null;

    /**
     * The one Player in use. Starting another track closes it and makes a new one, so only one
     * Player object exists at a time.
     */
    public static Player player = null;

    /**
     * preparePlayer always passes index 2 to Manager.createPlayer, so every track is opened with
     * that content type.
     */
    public static String[] mimeTypes = { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };

    /**
     * Frames since the current player was prepared or started. drawScreen adds one per frame, and
     * preparePlayer refuses to replace an existing player until this passes 6.
     */
    private static int trackAge = 0;

    /**
     * The six palette tables are indexed by stageIndex (0..6). An offset of 0 leaves the palette
     * stored in the file. Sizes count entries, copied as size * 3 bytes plus 4.
     */
    public static final short[] paletteOffsetsA = { 0, 0, 434, 0, 434, 0, 434 };

    /**
     * Entry counts for paletteOffsetsA. 127 entries copy 127 * 3 + 4 = 385 bytes, which is the
     * colour data plus its 4-byte CRC.
     */
    public static final short[] paletteSizesA = { 0, 0, 127, 0, 127, 0, 127 };

    /**
     * Serves images 10 and 30 as table A serves images 3 and 29. Stage 6 takes its palette from
     * offset 272 with 73 entries, and the other listed stages take it from 440 with 129.
     */
    public static final short[] paletteOffsetsB = { 0, 0, 440, 0, 440, 0, 272 };

    public static final short[] paletteSizesB = { 0, 0, 129, 0, 129, 0, 73 };

    /**
     * Used only for image 7. Unlike tables A and B it applies whatever gameData[7] holds.
     */
    public static final short[] paletteOffsetsC = { 0, 0, 0, 209, 0, 209, 209 };

    public static final short[] paletteSizesC = { 0, 0, 0, 52, 0, 52, 52 };

    /**
     * Mode byte for each stageIndex, copied into gameData[7] when nextStage advances or command 18
     * picks a stage. Stages 3 and 6 use mode 3 and all others mode 0.
     */
    public static final byte[] stageModes;
    /**
     * Page bounds for the help screens. Command 24 sets lastPage to the number of spaces in text
     * 119 minus one, and commands 20 and 21 move currentPage between 0 and lastPage.
     */
    public static int lastPage;
    public static int currentPage;
    /**
     * Key mask as it stood at the previous paint. paint compares it with keysDown to find new
     * presses, and code that moves continuously tests it to see which keys are held.
     */
    public static int keyState;
    /**
     * Bits newly set this frame, computed once per paint. Code that consumes a press clears it or
     * calls clearKeys, so later checks in the same frame do not act on the same press again.
     */
    public static int keyPressed;
    /**
     * Mask written by the key callbacks through keyToFlag. keyPressed replaces it with the newest
     * key's bit, keyRepeated rewrites it, and keyReleased removes the key's bit.
     */
    public static int keysDown;
    /**
     * Bits latched by keyReleased for keys that a newer key had already pushed out of keysDown;
     * clearKeys resets it.
     */
    public static int keyRepeat;
    /**
     * While positive, the key callbacks ignore presses and repeats. run decrements it once per
     * loop iteration.
     */
    public static int busyFrames;
    /**
     * Set by keepInView whenever it pulls the cursor back toward the selected unit.
     */
    public static boolean markerMoved;
    /**
     * Next free slot in GameState.units while initLevel creates units. In both mode 1 and mode 2
     * it ends equal to unitCount.
     */
    public static short nextUnitSlot;
    /**
     * Mode 1 scenery and pointer badge. initLevel creates both, drawScrollBackground recreates
     * them if they are missing, and removeSceneryAndBadge drops them at the end of a level load.
     */
    public static Unit sceneryUnit;
    public static Unit badgeUnit;
    /**
     * Mode 2 grid of nine cells, true while no unit stands in the cell. drawGameFrame brings a
     * unit into a free cell and frees the cell again when that unit dies.
     */
    public static boolean[] gridCellFree;
    /**
     * Mode 2 x centres of the three grid columns (36, 84, 132), set by initLevel.
     */
    public static short[] columnX;
    /**
     * Mode 2 top y of the three grid rows (35, 95, 155). getColumnTop adds 18 for the middle
     * column of the bottom row.
     */
    public static short[] rowTops;
    /**
     * Row and column of the unit that drawGameFrame is drawing. clipToColumn and drawClippedImage
     * read them to clip the drawing to that unit's cell.
     */
    private static byte clipRow;
    private static byte clipColumn;
    /**
     * In mode 2, the number of units currently brought into the grid; a new one comes in only
     * while it is below 3. Mode 1 sets it to zero every frame and lets the units count themselves
     * again.
     */
    public static byte activeEnemies;
    /**
     * The previous frame's activeEnemies in mode 1; initLevel starts it at 30.
     */
    public static byte lastActiveEnemies;
    /**
     * Enemies cleared in the current level. drawGameFrame ends mode 2 when it reaches unitCount -
     * 1, and tickFrame ends mode 1 when it is exactly 30.
     */
    public static byte killCount;
    /**
     * Settings, progress and the save record in one buffer, sized to the 1138 bytes syncRecords
     * stores. The low indexes hold settings and progress: 0 sound, 1 text bank, 2 stage to
     * continue or -1, 4 stage progression on, 6 highest stage plus one, 7 mode to load, 10 score
     * entry count, and 11 the saved-game stage or 100 for none. Bytes from 12 hold the name and
     * score table, and bytes from 138 the game state.
     */
    public static final byte[] gameData;
    /**
     * Stream held open only while loadResource reads one resource; it is null again after a
     * successful read.
     */
    public static InputStream resourceStream;
    /**
     * Contents of the resource table file, loaded by loadData and freed by clearData.
     * resourceTable holds the offsets read from its header and resourceCount their number, which
     * unloadLevel also uses as the count of sprite sets to release.
     */
    public static byte[] resourceData;
    public static int resourceCount;
    public static int[] resourceTable;
    /**
     * Checked by the run loop. Once it is true the loop ends and the MIDlet is destroyed.
     */
    public static boolean exitRequested;
    /**
     * True between hideNotify or pause and the next showNotify. showDisplay brings the canvas back
     * only while it is false.
     */
    public static boolean screenHidden;
    /**
     * Top-level state dispatched by drawScreen: 0 and 1 are the splash and startup loading, 2
     * play, 3 menus, 4 the end-of-stage text, 5 and 7 level loading, and 6 the runPhase load.
     */
    public static int gamePhase;
    /**
     * Play variant of the running level, loaded from gameData[7]. tickFrame handles 0, 1, 3 and 4,
     * drawGameFrame handles 2, 5 is the wave puzzle, 6 a dialog over the level and 7 the results
     * screen set by nextStage.
     */
    public static byte mode;
    /**
     * Frames spent in gamePhase 2 since the level started. openDialogAfterEvent measures the age
     * of an event with it, and trigger slots are scanned only once it is above 0.
     */
    public static long clock;
    /**
     * Compared with 880 in mode 4 to force the timed ending; it is zeroed together with clock when
     * a level finishes loading.
     */
    public static long limitClock;
    /**
     * gameData[7] as it stood before command 18 replaced it with a stage's own mode. It is
     * restored by command 29 and by leaving menu 16 while gameData[4] is 0.
     */
    public static byte savedMode;
    /**
     * Step counter shared by runLoadStep, runPhase and runLevelLoadStep, and also the numerator of
     * the progress bar. Each loader step and each bar frame advances it.
     */
    public static short progressStep;
    /**
     * Denominator of the progress bar, set to 42 at the first level-load step.
     */
    public static byte progressTotal;
    /**
     * Unseeded generator used to place mode 2 units. The wave puzzle uses the time-seeded
     * levelRandom instead.
     */
    public static Random random;
    /**
     * Error term of the camera glide, set up by startLineMove and used by updateCamera. glideStepX
     * and glideStepY are the ±1 step directions.
     */
    public static int glideError;
    public static int glideStepX;
    public static int glideStepY;
    /**
     * Where the camera glide ends, already clamped to the map. In mode 2, handleAimInput reuses
     * both as the grid column and row of the cursor, each from 0 to 2.
     */
    public static int scrollTargetX;
    public static int scrollTargetY;
    /**
     * Doubled absolute distances of the glide along each axis, as startLineMove leaves them.
     */
    public static int glideDeltaY;
    public static int glideDeltaX;
    /**
     * Cursor acceleration. accelerate adds 5 while it is below 61, so from the initial 4 it climbs
     * 4, 9, ... up to 64; keyReleased drops it to 1.
     */
    public static short cursorSpeed;
    /**
     * Map point and kind (0 for a single move, 1 for a group move) of the last move order, so the
     * same order at the same cursor position is not sent again.
     */
    public static int lastOrderX;
    public static int lastOrderY;
    public static byte lastOrderKind;
    /**
     * Axis and sign of the last push chosen by tryPush. x is ±2 or 0 and y is ±1 or 0, with only
     * one of them non-zero; dispatchNav turns them into a push animation.
     */
    private static int pushDirX;
    private static int pushDirY;
    /**
     * Last recorded action as unit index, action code, x and y. tickFrame in mode 0 clears the
     * unit index on the next frame.
     */
    public static int[] lastAction;
    /**
     * Unit vectors for the eight facings, going clockwise from (0, -1) with y growing down the
     * screen: index 2 is (1, 0) and index 4 is (0, 1).
     */
    public static final byte[][] directions;
    /**
     * Cursor animation saved just before updatePlayerTarget runs each frame, so dispatchNav can
     * react to the change it caused. drawPanel treats value 7 as a reason for a full redraw.
     */
    public static int lastMarkerAnimation;
    /**
     * One flag per party-slot panel, true while that slot must be drawn again; drawPanel clears
     * each flag after drawing. In modes 1, 2 and 3, index 0 guards the bar instead.
     */
    public static boolean[] statDirty;
    /**
     * Frame countdown inside one blink step of the message box. Each time it drops below 0,
     * messageBlinks loses one.
     */
    public static int messageBlinkTick;
    /**
     * Remaining blink steps of the message box. The text shows on even values, and the box stays
     * up while the count is positive.
     */
    public static int messageBlinks;
    /**
     * Vertical gap in pixels above, between and below the message lines, computed by showMessage.
     */
    public static int messageLineGap;
    public static final short[] shakeX;
    public static final short[] shakeY;
    /**
     * Index into shakeX and shakeY, advanced by drawScope on each frame it draws.
     */
    public static int shakeStep;
    /**
     * Width and height of image 31, the scope frame, read when the level images are loaded.
     */
    public static int scopeWidth;
    public static int scopeHeight;
    /**
     * Per-frame action signals, most of them cleared at the start of the next update: 1 primary
     * use, 2 secondary use, 3 attack start, 5 heal start, and 6 set while holding with a
     * category-2 target under the cursor. Index 0 is a per-level setting that is true only in mode
     * 3.
     */
    public static boolean[] actionFlags;
    /**
     * Orders waiting for the selected unit to arrive and stand still: 0 push, 1 heal, 2 attack.
     * dispatchNav starts or cancels them.
     */
    public static boolean[] pendingOrders;
    /**
     * Image cache indexed by loadImage's idx. Slots stay null until loaded and are emptied
     * wholesale by clearImageCache.
     */
    public static Image[] images;
    /**
     * Glyph widths of the normal 8-pixel font, drawn from image 4.
     */
    public static byte[] glyphWidths;
    /**
     * Glyph widths of the bold 10-pixel font, drawn from image 5.
     */
    public static byte[] boldGlyphWidths;
    /**
     * Glyph widths of the small 6-pixel font used for digits, drawn from image 25.
     */
    public static byte[] smallGlyphWidths;
    /**
     * Maps a character code from 0 to 255, with capitals folded to lowercase first, to a glyph
     * index, or -1 where there is no glyph. It is built in load step 12.
     */
    public static byte[] charMap;
    /**
     * x of each normal glyph inside image 4, built in load step 7 as running sums of glyphWidths;
     * the bold and small position arrays work the same way.
     */
    public static short[] glyphPositions;
    public static short[] boldGlyphPositions;
    public static short[] smallGlyphPositions;
    /**
     * Number of trigger slots that updateSlot scans. transferState stores one claimed flag per
     * slot inside a fixed 20-byte area.
     */
    public static short triggerCount;
    /**
     * Script slot currently running, or -1. While it is set, navigation, trigger scanning and the
     * enemy strike countdown are held back.
     */
    public static short eventIndex;
    /**
     * Current step of the running slot; it stays -1 while the letterbox is still closing in.
     */
    public static int eventStep;
    /**
     * Last step whose entries actually ran. It differs from eventStep only after a skip, and it is
     * -2 while a saved game is replayed.
     */
    public static int lastStepRun;
    /**
     * Letterbox progress in 7-pixel units: 16 when the bars cover the screen and 6 when they stand
     * open during a slot.
     */
    public static int letterboxPhase;
    /**
     * Number of GameState.units slots that the per-frame loops scan. initLevel enlarges it for
     * modes 1 and 2.
     */
    public static int unitCount;
    /**
     * Index in GameState.units of the unit the player controls, -1 before any selection.
     */
    public static byte selectedUnit;
    /**
     * The first heroCount slots of GameState.units hold the player's units. Selection, group
     * orders and the survivor bonus look only there.
     */
    public static int heroCount;
    /**
     * Depth keys and matching unit indexes of the visible layer-1 units, sorted ascending so units
     * with larger depth are painted later. Both arrays are sized in load step 30.
     */
    public static int[] sortKeys;
    public static short[] sortIndexes;
    /**
     * Size of sortKeys and sortIndexes: the number of layer-1 units counted at load step 30.
     */
    private static int sortCapacity;
    /**
     * Number of valid entries after the last sort. drawScene paints and aims through exactly that
     * many.
     */
    private static int sortCount;
    /**
     * Low and high bounds left by partition for quickSort to recurse on.
     */
    private static int[] partitionBounds;
    /**
     * Frames until the next depth sort. Setting it to 0 forces a sort at the next draw, which is
     * needed whenever a unit slot is emptied, because drawScene paints sortIndexes entries without
     * a null check.
     */
    private static byte sortDelay;
    /**
     * Marker that updateFocus places over the selected unit and turns toward the cursor.
     */
    public static Unit cursorUnit;
    /**
     * Sprite on set 27 that paintScene draws at the top right; it is built once in load step 3.
     */
    public static Sprite primarySprite;
    /**
     * Sprite on set 32 whose frames are the result and score icons. drawScoreTable picks the frame
     * for each row.
     */
    public static Sprite secondarySprite;
    /**
     * Effect units. spawnSprites fills slots 0-4, 5-8, 9-12, 13-20 (the pool claimed by script
     * entries), 21 in mode 0 and 22-24 in mode 3. A negative frame marks a slot as idle.
     */
    public static Unit[] overlayUnits;
    /**
     * Offsets for a group move, stored as x, y pairs, one pair for each unit placed.
     */
    public static short[] formationOffsets;
    /**
     * Four three-unit formations: row f of offsetsX and offsetsY gives the x and y offsets of
     * units 0 to 2 in formation f.
     */
    public static byte[][] offsetsX;
    public static byte[][] offsetsY;
    /**
     * Number of formations, which is also the largest number of group-move attempts per order.
     */
    public static byte offsetCount;
    /**
     * Formation tried next for three units. It advances after every attempt and wraps at
     * offsetCount.
     */
    public static byte offsetIndex;
    /**
     * The cursor unit. Its position is the target of orders, its animation decides what a fire
     * press does, and its target field holds the unit under it.
     */
    public static Unit markerUnit;
    /**
     * Bottom panel unit; its kind and frames depend on the mode.
     */
    public static Unit panelUnit;
    /**
     * Current stage and the index into the per-stage tables; it becomes -1 after the last stage.
     */
    public static byte stageIndex;
    /**
     * Time the current splash started. Together with hiddenTime it decides when 2000 ms of visible
     * splash have passed.
     */
    public static long startTime;
    /**
     * Moment of the last hideNotify; showNotify turns it into the time spent hidden.
     */
    public static long hiddenTime;
    /**
     * Speaker portrait drawn in the left box of the dialog.
     */
    public static Unit portraitUnit;
    /**
     * Backdrop of the end-of-stage text screen, drawn from image 40.
     */
    public static Unit backdropUnit;
    /**
     * Index in the revealed text of the next character to show.
     */
    public static int textPos;
    /**
     * Frames since the current page began. 0 triggers a full redraw, and -1 delays that redraw by
     * one frame.
     */
    public static int textTick;
    /**
     * Reveal ticks that made no progress. Two of them end the dialog, because the text has run
     * out.
     */
    public static int stallCount;
    /**
     * Portrait frame for the current dialog.
     */
    public static short portrait;
    /**
     * Text id of the open dialog, kept so command 28 can reopen it after a menu.
     */
    public static int dialogTextId;
    /**
     * Wrapped text being revealed, with the line and page breaks that wrapText inserts.
     */
    public static String dialogText;
    public static String currentWord;
    /**
     * Pen position for the next word; lineStartX is where a new line begins.
     */
    public static int textX;
    public static int textY;
    public static int lineStartX;
    /**
     * Text id of the end-of-stage screen, kept so the screen can be rebuilt after the canvas is
     * shown again.
     */
    public static int endTextId;
    /**
     * Page breaks counted by wrapText for the current text; each page turn takes one off.
     */
    public static byte pagesLeft;
    /**
     * Frames until a decided ending is carried out by updateTransition. 0 means no ending is
     * pending, and the end checks only start one while it is 0.
     */
    public static short endCountdown;
    /**
     * Frames during which fire presses are swallowed after an action; -1 when off.
     */
    public static byte inputDelay;
    /**
     * Milliseconds of play in the current level, added up from playStartTime at each pause and at
     * the level's end, and saved with the game.
     */
    public static long playTime;
    /**
     * Moment play last started or resumed; the time since then is added to playTime.
     */
    public static long playStartTime;
    /**
     * Per-level counters raised by addStat; index 4 is the mode 2 counter on the panel. statTotals
     * holds a snapshot used for the results table and for restarts.
     */
    public static short[] statCounts;
    public static short[] statTotals;
    /**
     * Bonus points of the current level. The ending adds time and survivor bonuses before
     * nextStage moves the sum into statTotals[5].
     */
    public static short statSum;
    /**
     * statSum as it stood when the level finished loading, restored when a restart keeps the
     * level.
     */
    public static short savedStatSum;
    /**
     * Score of the whole run. It is summed from statTotals[5] after each stage and entered into
     * the table by command 15.
     */
    public static short totalScore;
    /**
     * Raised when a type 0 unit is lost. A stage won with outcome 2 counts toward gameData[9] only
     * while it is 0.
     */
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
    /**
     * Row where the text screen's sky fill ends and the black fill begins.
     */
    public static int horizonY;
    /**
     * Target read from the link resource by loadLinkUrl and opened through platformRequest by
     * command 6.
     */
    public static String inputText;
    /**
     * stageIndex and mode put aside by runPhase step 2 and restored at step 5.
     */
    public static byte savedStageIndex;
    public static byte savedGameMode;
    public static byte[] inputBuffer;
    /**
     * Key code of the key last pressed and not yet released, -999 for none.
     */
    private static int heldKey;
    /**
     * Graphics of the latest paint, kept for drawing done outside paint, such as openDialog's
     * wrapping and showNotify's text rebuild.
     */
    public static Graphics screenGraphics;
    /**
     * Set by showNotify so the next progress-bar frame repaints the scene behind the bar.
     */
    public static boolean repaintNeeded;
    /**
     * Divisor of the 50 ms frame time; key 57 switches it between 1 and 20.
     */
    public int speedFactor = 1;
    /**
     * Horizontal shove in pixels given to the mode 3 cursor when it comes too close to the unit: 7
     * for unit animations 0 and 6, 10 otherwise.
     */
    public static int cursorPush;
    /**
     * Animation that cursorUnit plays while flags[16] is set; resetState sets it to -1.
     */
    public static byte focusAnimation;
    /**
     * Shared position in gameData or in a resource array for the read and write helpers. Every
     * reader sets it before its first read.
     */
    public static int dataOffset;
    public static int[][] menuItems;
    public static byte[][] menuCommands;
    /**
     * The current menu's row of menuItems. It is the same array, so edits made to a menuItems row
     * show up here at once.
     */
    public static int[] menuValues;
    /**
     * Entries of the current menu without bit 0x80. When it is 0, up and down scroll the text
     * lines instead.
     */
    public static int visibleEntryCount;
    /**
     * Index into menuValues of the highlighted entry; entries start at 1.
     */
    public static int menuSelection;
    /**
     * Row of menuItems and menuCommands on screen.
     */
    public static int currentMenu;
    /**
     * Menu to go back to. 24 means back to the running game.
     */
    public static int returnMenu;
    /**
     * Animation counter of the selection arrows.
     */
    public static int arrowPhase;
    /**
     * Lines stored in textLines for the current screen; textScroll is the first line shown.
     */
    public static int textLineCount;
    public static int textScroll;
    /**
     * Wrapped lines for menus, help, the message box and the puzzle, filled by the two-argument
     * wrapText.
     */
    private static String[] textLines;
    /**
     * Five groups of three texts from the end of the text file, indexed [entry][group]. Menu 0
     * shows them so each of its entries carries its own title and soft-key labels.
     */
    private static byte[][][] textBlocks;
    /**
     * All texts of the loaded bank, as raw bytes indexed by text id.
     */
    private static byte[][] textChunks;
    /**
     * The four letters being entered for the score table.
     */
    private static char[] nameChars;
    private static int nameCursor;
    /**
     * Name stored in the record and placed into the score table; it defaults to four A's.
     */
    private static String playerName;
    /**
     * First row shown of the score table, from 0 to 4.
     */
    public static int recordScroll;
    public static String[] recordNames;
    public static long[] recordScores;
    public static byte[] recordLevels;
    /**
     * Result of the last line-of-sight check from the selected unit to the cursor, kept between
     * frames when the check is skipped.
     */
    private static boolean inSight;
    /**
     * Last result of markerUnit.isBlocked, kept between frames while flags[14] is off.
     */
    private static boolean pathBlocked;
    /**
     * Units flagged with bit 0 at level start (hitGoal) and those removed so far (hitCount). When
     * the two match, the stage succeeds.
     */
    public static byte hitGoal;
    public static byte hitCount;
    /**
     * How the stage is ending. 2 and 8 run the ending with scoring, 4 runs it without scoring, and
     * 0 means play goes on.
     */
    public static byte stageOutcome;
    /**
     * Sine table read by tableEntry; it is loaded once the splash ends.
     */
    private static byte[] sineTable;
    /**
     * Wave values under the player's control: amplitude 10 to 38 and period 15 to 60 once keys
     * move them.
     */
    private static int playerAmplitude;
    private static int playerPeriod;
    /**
     * Wave the player must match, re-rolled every 20 seconds.
     */
    private static int targetAmplitude;
    private static int targetPeriod;
    /**
     * Time the current puzzle state began, or the last re-roll.
     */
    private static long puzzleTime;
    /**
     * Text revealed as the two waves converge.
     */
    private static String message;
    /**
     * 0 while solving, 1 during the three-second solved flash, 2 while the final message shows.
     */
    private static byte puzzleState;
    /**
     * Selects text 191 or 192 for the message; it is 1 only on stage 5.
     */
    private static byte messageType;
    /**
     * Horizontal scroll of both waves in pixels.
     */
    private static int waveScroll;
    /**
     * Alternates between 0 and 1 on each HUD frame.
     */
    private static int flashPhase;
    /**
     * Track last prepared or started, -1 for none.
     */
    public static int currentTrack;
    /**
     * Raw sound resource, kept only during loading.
     */
    public static byte[] soundData;
    /**
     * True while a saved game replays its state, so playTrack stays silent.
     */
    public static boolean restoringSave;
    /**
     * Colours and heights of the seven horizontal bands that paintScene stacks from the top. The
     * heights sum to 220, which covers all 204 rows.
     */
    public static int[] gradientColors;
    public static int[] gradientHeights;
    /**
     * Images cut from sheets by buildImages: slot 0 from image 6 and slot 1 from image 7.
     */
    public static Image[][] imageSets;

    static
    {
        byte[] variantModes = { 0, 1, 0, 0, 1, 2, 2 };
        stageModes = new byte[] { 0, 0, 0, 3, 0, 0, 3 };
        lastPage = 0;
        currentPage = 0;
        keyState = 0;
        keyPressed = 0;
        keysDown = 0;
        keyRepeat = 0;
        busyFrames = 0;
        markerMoved = false;
        nextUnitSlot = 0;
        clipRow = 0;
        clipColumn = 0;
        activeEnemies = 0;
        lastActiveEnemies = 0;
        killCount = 0;
        // Sized to match the 1138 bytes that syncRecords reads and writes.
        gameData = new byte[1138];
        resourceStream = null;
        resourceData = null;
        resourceCount = 0;
        resourceTable = null;
        screenHidden = false;
        gamePhase = 0;
        mode = 0;
        clock = 0L;
        limitClock = 0L;
        savedMode = 0;
        progressStep = 0;
        progressTotal = 0;
        random = new Random();
        glideError = 0;
        glideDeltaY = 0;
        glideDeltaX = 0;
        cursorSpeed = 4;
        lastOrderX = 0;
        lastOrderY = 0;
        // -1 matches no order kind, so the first order is never taken for a repeat.
        lastOrderKind = -1;
        lastAction = new int[] { -1, -1, -1, -1 };
        directions = new byte[][] { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 } };
        statDirty = new boolean[3];
        messageBlinkTick = 0;
        messageBlinks = 0;
        // Together with shakeY, eight offsets tracing a diamond of radius 2: step 0 is (-2, 0),
        // step 2 is (0, -2), step 4 is (2, 0).
        shakeX = new short[] { -2, -1, 0, 1, 2, 1, 0, -1 };
        shakeY = new short[] { 0, -1, -2, -1, 0, 1, 2, 1 };
        shakeStep = 0;
        scopeWidth = 0;
        scopeHeight = 0;
        actionFlags = new boolean[7];
        pendingOrders = new boolean[3];
        images = new Image[51];
        glyphWidths = null;
        boldGlyphWidths = null;
        smallGlyphWidths = null;
        charMap = null;
        glyphPositions = null;
        boldGlyphPositions = null;
        smallGlyphPositions = null;
        // -1 means no script slot is running.
        eventIndex = -1;
        eventStep = -1;
        lastStepRun = -1;
        // 16 is the closed letterbox that a slot starts from.
        letterboxPhase = 16;
        selectedUnit = -1;
        heroCount = 0;
        sortKeys = null;
        sortIndexes = null;
        sortCapacity = 0;
        sortCount = 0;
        partitionBounds = new int[2];
        sortDelay = 0;
        overlayUnits = new Unit[25];
        formationOffsets = new short[6];
        offsetsX = new byte[][] { { 0, -8, -8 }, { 0, 8, 8 }, { 0, -8, 8 }, { 0, 0, 0 } };
        offsetsY = new byte[][] { { 0, -8, 8 }, { 0, -8, 8 }, { 0, 0, 0 }, { 0, -8, 8 } };
        offsetCount = 4;
        offsetIndex = 0;
        stageIndex = 0;
        startTime = 0L;
        hiddenTime = 0L;
        textPos = 0;
        textTick = 0;
        stallCount = 0;
        portrait = 0;
        textX = 0;
        textY = 0;
        lineStartX = 0;
        endTextId = 0;
        pagesLeft = 0;
        // -1, not 0, so the end checks that wait for 0 do nothing until initLevel or resetState
        // sets it to 0.
        endCountdown = -1;
        // -1 means no fire delay is active.
        inputDelay = -1;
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
        // -999 marks that no key is held.
        heldKey = -999;
        repaintNeeded = false;
        cursorPush = 0;
        focusAnimation = 9;
        dataOffset = 0;
        // Parallel, row for row and entry for entry, with menuCommands. Both hold 24 rows, so a
        // change to one row's length must be mirrored in the other.
        menuItems = new int[][] { { 3, 4, 5, 6, 7, 8, 1, 0 }, { 9, 10, 11, 1, 0 },
                { 0, 16, 17, 18, 148, 149, 22, 23, 24, 25, 26, 1, 0 }, { 32, 33, 52, 53 }, { 36, 57, 15 }, { 37, 58, 59 },
                { 37, 58, 59 }, { 27, 39, 40, 41, 42, 43, 44, 45, 1, 2 }, { 23, 10, 3, 1, 2 }, { 24, 31, 30, 1, 2 },
                { 31, 54, 2 }, { 30, 0, 2 }, { 25, 0, 2 }, { 38, 52, 53 }, { 28, 17, 61, 29, 147, 23, 24, 15, 26, 1, 2 },
                { 29, 52, 53 }, { 66, 52, 53 }, { 96, 29, 15, 1, 0 }, { 97, 54, 0 }, { 63, 97, 17, 0 }, { 22, 0, 2 }, { 34, 52, 53 },
                { 35, 52, 53 }, { 0, 54, 15 } };
        menuCommands = new byte[][] { { 0, 1, 1, 1, 1, 1, 1, 0 }, { 0, 22, 22, 22, 0 }, { 0, 3, 4, 5, 14, 6, 7, 8, 9, 10, 11, 12, 0 },
                { 0, 26, 26, 27 }, { 15, 15, 31 }, { 16, 16, 17 }, { 16, 16, 17 }, { 0, 18, 18, 18, 18, 18, 18, 18, 18, 19 },
                { 0, 22, 23, 12, 19 }, { 0, 24, 25, 12, 19 }, { 0, 0, 19 }, { 0, 0, 19 }, { 0, 0, 19 }, { 26, 26, 27 },
                { 0, 28, 29, 30, 13, 8, 9, 31, 11, 12, 19 }, { 26, 26, 27 }, { 26, 26, 27 }, { 0, 30, 31, 12, 0 }, { 29, 29, 0 },
                { 0, 4, 4, 0 }, { 0, 0, 19 }, { 26, 26, 27 }, { 26, 26, 27 }, { 26, 26, 31 } };
        arrowPhase = 0;
        // Room for 150 wrapped lines; every screen's text must fit.
        textLines = new String[150];
        nameChars = new char[4];
        nameCursor = 0;
        recordScroll = 0;
        recordNames = new String[10];
        recordScores = new long[10];
        recordLevels = new byte[10];
        inSight = true;
        pathBlocked = false;
        hitGoal = 0;
        hitCount = 0;
        stageOutcome = 0;
        playerAmplitude = 38;
        playerPeriod = 24;
        targetAmplitude = 0;
        targetPeriod = 0;
        puzzleTime = 0L;
        puzzleState = 0;
        messageType = 0;
        waveScroll = 0;
        flashPhase = 0;
        // No track has been started yet.
        currentTrack = -1;
        soundData = null;
        restoringSave = false;
        gradientColors = new int[] { 7836521, 7572837, 7046493, 6389075, 5401413, 4544572, 3951668 };
        gradientHeights = new int[] { 95, 8, 11, 12, 15, 19, 60 };
        imageSets = new Image[2][];
    }

    /**
     * Makes the canvas current, starts the game thread, then switches to full-screen mode; the
     * thread's loop reaches paint through repaint and serviceRepaints.
     */
    public GameCanvas()
    {
        Display.getDisplay(CMIDlet.instance).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
     * Loads images[idx] once from the resource named /i followed by idx + 1, so index 0 reads /i1.
     * A slot that is already filled is left alone.
     */
    public static final void loadImage(int idx)
    {
        if (images[idx] == null)
        {
            // Sheets 6 and 7 are only needed to cut imageSets, so they are not loaded again once
            // their cut set exists.
            if ((idx == 6) && (imageSets[0] != null))
                return;
            if ((idx == 7) && (imageSets[1] != null))
                return;
            try
            {
                // Index 49 reads the same file as index 8 and differs only by the palette patched
                // in below.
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
                    // Tables are indexed by the current stage, so stageIndex must be set before
                    // this load; image 7 takes table C.
                    if (paletteOffsetsC[stageIndex] != 0)
                    {
                        System.arraycopy(data, paletteOffsetsC[stageIndex], data, 41, (paletteSizesC[stageIndex] * 3) + 4);
                    }
                    break;
                case 3:
                case 29:
                    // With gameData[7] equal to 2, the palette stored in the file is kept.
                    if ((paletteOffsetsA[stageIndex] != 0) && (gameData[7] != 2))
                    {
                        System.arraycopy(data, paletteOffsetsA[stageIndex], data, 41, (paletteSizesA[stageIndex] * 3) + 4);
                    }
                    break;
                case 10:
                case 30:
                    if ((paletteOffsetsB[stageIndex] != 0) && (gameData[7] != 2))
                    {
                        System.arraycopy(data, paletteOffsetsB[stageIndex], data, 41, (paletteSizesB[stageIndex] * 3) + 4);
                    }
                    break;
                case 49:
                    // Fixed patch for image 49: 79 bytes from offset 128, which is 25 colours of 3
                    // bytes plus the CRC, replace the data at 41. Offset 41 is where the colour
                    // data starts when the palette chunk directly follows the 8-byte signature,
                    // the 25-byte header chunk and its own 8-byte length and type.
                    System.arraycopy(data, 128, data, 41, 79);
                }

                // Any failure, such as a missing resource leaving data null, is swallowed and
                // leaves the slot null, so the next call tries the load again.
                images[idx] = Image.createImage(data, 0, data.length);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Counts one event of kind index in statCounts and adds its points to statSum.
     */
    public static final void addStat(short index, short amount)
    {
        statCounts[index]++;
        statSum += amount;
    }

    /**
     * Clears this frame's key state; heldKey and busyFrames are left as they are.
     */
    public static final void clearKeys()
    {
        keyState = 0;
        keyPressed = 0;
        keysDown = 0;
        keyRepeat = 0;
    }

    /**
     * Event markers are painted first, then the 25 overlay units, so overlays end up on top. Overlay
     * units with a negative frame are skipped.
     */
    private static final void drawEffects(Graphics graphics, boolean all)
    {
        for (int i = 0; i < GameState.markerCount; i++)
        {
            if (GameState.eventMarkers[i] != null)
            {
                GameState.eventMarkers[i].paint(graphics);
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

    private static final void drawLayer(Graphics graphics, byte layer)
    {
        // Paints the units of one sprite layer in array order. Layers 0 and 2 are painted here,
        // while layer 1 is painted in depth order from sortIndexes.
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
        // low + high >> 1 parses as (low + high) >> 1, the middle index. Example with keys 5, 1,
        // 4: the pivot is 1, the scans swap 5 and 1 and stop with low 1 and high 0, so ranges 0..0
        // and 1..2 remain.
        int pivot = sortKeys[low + high >> 1];
        while (true)
        {
            if (sortKeys[low] < pivot)
            {
                low++;
                continue;
            }
            for (; sortKeys[high] > pivot; high--)
            {
            }
            // Keys equal to the pivot are swapped as well; the pivot value stops both scans, so
            // neither runs past the range.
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
                partitionBounds[0] = low;
                partitionBounds[1] = high;
                return;
            }
        }
    }

    private static final void quickSort(int low, int high)
    {
        // Ranges of zero or one element are already sorted.
        if (low < high)
        {
            partition(low, high);
            // partitionBounds is shared by every call, so the right part's start is read before
            // the first recursive call overwrites it.
            int next = partitionBounds[0];
            quickSort(low, partitionBounds[1]);
            quickSort(next, high);
        }
    }

    // Re-sorts the visible units of layer 1 by depth every fourth call.
    private static final void sortUnits(Graphics graphics)
    {
        // count and sortCount rise together. sortKeys must have room for every unit counted here,
        // as sized at load step 30.
        int count = 0;
        if (sortDelay == 0)
        {
            sortCount = 0;
            for (short s = 0; s < unitCount; s++)
            {
                // Only units that are not hidden, are visible and sit on layer 1 take part; the
                // others do not appear in drawScene's sorted pass.
                if ((GameState.units[s] != null) && !GameState.units[s].hidden && (GameState.units[s].sprite.layer == 1) && GameState.units[s].visible)
                {
                    sortKeys[count] = GameState.units[s].sprite.depth;
                    sortIndexes[count++] = s;
                    sortCount++;
                }
            }
            // An ascending sort means drawScene paints larger depths later, on top. An empty list
            // gives quickSort(0, -1), which does nothing.
            quickSort(0, sortCount - 1);
            sortDelay = 3;
            return;
        }
        sortDelay--;
    }

    /**
     * Outcomes 2 and 8 (stageOutcome) go to menu 18, and outcome 4 goes to menu 17 with track 3. Any other
     * outcome only clears the dialog flag and storyStep.
     */
    private static final void closeDialog()
    {
        // Clears the flag that marks a menu open over the game and resets storyStep before
        // choosing where to go.
        flags[1] = false;
        storyStep = 0;
        switch (stageOutcome)
        {
        case 2:
        case 8:
            enterMenu(18, 0);
            break;
        case 4:
            enterMenu(17, 0);
            playTrack(3, true);
            return;
        default:
            break;
        }
    }

    private static final void paintTextScreen(Graphics graphics)
    {
        // The first frame of a page, while text is still revealing, rebuilds the screen: sky
        // colour above horizonY, black below, then the backdrop. Image 40 is dropped again right
        // after it is drawn to free memory.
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
        // Title and the two soft-key labels are redrawn every frame. Text 15 uses property 8 with
        // maxLen 0, so it ends at x 175.
        drawText(graphics, getText(202), 3, 73, (byte) 5, 4, 0);
        drawText(graphics, getText(15), 175, 194, (byte) 4, 8, 0);
        drawText(graphics, getText(54), 1, 194, (byte) 4, 4, 0);
        if (flags[18])
        {
            // A new word appears every 10 frames.
            if (textTick % 10 == 0)
            {
                drawNextWord(graphics, dialogText, 87, 237);
            }
            textTick++;
        }
        // Keys with bits 1, 32 or 4096 (codes 20, 21 and 53) turn the page, or close the screen on
        // the last page.
        if ((keyPressed & 0x1021) != 0)
        {
            if (pagesLeft > 0)
            {
                // Skip to the start of the next page.
                int pos = textPos;
                // Walks forward to the carriage return that ends the page mark and stops just past
                // it.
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
                pagesLeft--;
                // -1 lets the next frame only advance the tick to 0. The frame after that redraws
                // the backdrop over the old page before the first new word.
                textTick = -1;
                textX = lineStartX;
                textY = 87;
                flags[18] = true;
                return;
            }
            closeDialog();
            return;
        }
        // Bit 64 (code 22) opens menu 16 over the screen. flags[17] makes command 27 close this
        // screen instead of going back to a menu.
        if ((keyPressed & 0x40) != 0)
        {
            clearKeys();
            enterMenu(16, 0);
            returnMenu = 24;
            flags[1] = true;
            flags[17] = true;
        }
    }

    // Draws the next word of the text at textPos; stops the text on a page break or below maxY.
    private static final void drawNextWord(Graphics graphics, String text, int x, int maxY)
    {
        // width is the running advance of the word found in this call; each branch below returns
        // after one word, or after a line break that ended a word.
        int width = 0;
        for (int start = textPos; start < text.length(); start++)
        {
            int end = start;
            // end walks on until it has passed the first space, line feed or carriage return, so
            // the word keeps its trailing delimiter. For the text hi there, the first call stops
            // with end 3 and draws hi with its space.
            int ch = text.charAt(end);
            while ((ch != 32) && (ch != 10) && (ch != 13))
            {
                // Capitals are folded to lowercase because charMap has entries only for lowercase
                // letters.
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
            // Any word not ended by a line feed is drawn here, and its advance is its glyph widths
            // plus 2 for the space.
            if (ch != 10)
            {
                width += 2;
                currentWord = text.substring(start, end);
                textPos = end;
                // A word that would start at or below maxY is not drawn. Revealing stops with
                // flags[18] false, although textPos has already moved past that word.
                if (textY < maxY)
                {
                    drawText(graphics, currentWord, textX, textY, (byte) 4, 4, 176);
                    textX += width;
                    return;
                }
                flags[18] = false;
                return;
            }
            if (text.charAt(end) == '\r')
            {
                currentWord = text.substring(start, end);
                drawText(graphics, currentWord, textX, textY, (byte) 4, 4, 176);
                textPos = end;
                flags[18] = false;
                return;
            }
            // A plain line feed moves down one 8-pixel line, back to lineStartX. A word before it
            // is drawn first, and ends this call as any other word does.
            drawText(graphics, text.substring(start, end), textX, textY, (byte) 4, 4, 176);
            textY += 8;
            textX = lineStartX;
            textPos = end;
            if (end > start)
            {
                return;
            }
        }
    }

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
            drawStatus(graphics);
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
        if ((textTick % 7 == 0) && flags[18])
        {
            int before = textPos;
            drawNextWord(graphics, dialogText, 166, 190);
            stallCount += before == textPos ? 1 : 0;
        }
        textTick++;
        // Key bit 0x20 leaves at once and restores the mode saved by openDialog. During an event,
        // eventStep jumps to GameState.eventTargets[eventIndex] instead of raising flags[11].
        if ((keyPressed & 0x20) != 0)
        {
            mode = gameData[7];
            if (eventIndex >= 0)
            {
                eventStep = GameState.eventTargets[eventIndex];
                return;
            }
            flags[11] = true;
            return;
        }
        if (((keyPressed & 0x1001) != 0) && !flags[18])
        {
            textTick = -1;
            textX = 42;
            textY = 166;
            textPos++;
            pagesLeft--;
            flags[18] = true;
        }
        if (handlePauseKey())
        {
            return;
        }
        if ((stallCount >= 2) && flags[18])
        {
            mode = gameData[7];
            if (eventIndex < 0)
            {
                flags[11] = true;
            }
        }
    }

    public static final void openDialog(int textId, short portraitId)
    {
        playTrack(20, false);
        dialogTextId = textId;
        portrait = portraitId == 255 ? GameState.defaultPortrait : portraitId;
        if (mode != 6)
        {
            gameData[7] = mode;
        }
        mode = 6;
        textPos = 0;
        textTick = 0;
        messageBlinkTick = 0;
        messageBlinks = 0;
        dialogText = wrapText(screenGraphics, getText(dialogTextId), 24, (byte) 4, 131);
        currentWord = "";
        textX = 42;
        textY = 166;
        lineStartX = textX;
        flags[18] = true;
    }

    private static final void finishEvent()
    {
        GameState.eventEndClock = clock;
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
        for (int i = 0; i < GameState.units.length; i++)
        {
            Unit unit;
            if ((unit = GameState.units[i]) != null)
            {
                unit.scripted = false;
            }
        }
    }

    private static final void updateSlot() {
        if (eventIndex >= 0) {
            if (selectedUnit == 1 && flags[19]) {
                flags[19] = false;
            }

            // The skip key jumps straight to the last step. The missed entries are caught up later
            // by the lastStepRun check.
            if ((keyPressed & 0x20) != 0 && eventStep < GameState.eventTargets[eventIndex]) {
                eventStep = GameState.eventTargets[eventIndex];
                clearKeys();
            }

            // The sequence runs in three stages. letterboxPhase first counts down from 16 to 6 while
            // eventStep stays at -1. Then eventStep advances one step per frame up to
            // GameState.eventTargets. Finally letterboxPhase counts back up to 16 and the slot ends.
            if (eventStep == -1 && letterboxPhase > 6) {
                if (letterboxPhase == 16) {
                    for (short slotIndex = 0; slotIndex < GameState.slotUnits[eventIndex].length; ++slotIndex) {
                        Unit entry;
                        if ((entry = GameState.slotUnits[eventIndex][slotIndex]).params[1] == 1111) {
                            applyScript(entry, false);
                        }
                    }
                }

                --letterboxPhase;
            } else if (eventStep == GameState.eventTargets[eventIndex]) {
                if (letterboxPhase < 16) {
                    ++letterboxPhase;
                } else {
                    // lastStepRun holds the last step that actually ran, so it differs from eventStep
                    // only when the skip key jumped ahead; then every entry of the slot is applied
                    // instantly to reach its final state before the sprites are released.
                    if (lastStepRun != eventStep) {
                        for (short slotIndex = 0; slotIndex < GameState.slotUnits[eventIndex].length; ++slotIndex) {
                            applyScript(GameState.slotUnits[eventIndex][slotIndex], true);
                        }
                    }

                    finishEvent();
                }
            } else {
                ++eventStep;
                lastStepRun = eventStep;

                for (short slotIndex = 0; slotIndex < GameState.slotUnits[eventIndex].length; ++slotIndex) {
                    Unit entry;
                    if ((entry = GameState.slotUnits[eventIndex][slotIndex]).params[1] == eventStep) {
                        applyScript(entry, false);
                    }
                }
            }
        } else if (triggerCount > 0 && clock > 0L) {
            for (short slotIndex = 0; slotIndex < triggerCount; ++slotIndex) {
                // The eventIndex test stops the scan once one slot has been claimed this frame,
                // and a claimed slot never triggers again.
                if (!GameState.claimed[slotIndex] && eventIndex < 0) {
                    for (short s = 0; s < heroCount; ++s) {
                        Unit u;
                        // a unit within 44 pixels of the trigger point starts the script
                        if ((u = GameState.units[s]) != null && (u.sprite.x - GameState.targetX[slotIndex]) * (u.sprite.x - GameState.targetX[slotIndex]) + (u.sprite.y - GameState.targetY[slotIndex]) * (u.sprite.y - GameState.targetY[slotIndex]) < 1936) {
                            eventIndex = slotIndex;
                            eventStep = -1;
                            letterboxPhase = 16;
                            if (mode == 4) {
                                flags[19] = false;
                            }

                            GameState.claimed[slotIndex] = true;
                            GameState.triggerIndex = s;
                            break;
                        }
                    }
                }
            }
        }

    }

    private static final void drawLetterbox(Graphics g) {
        if (eventIndex >= 0) {
            g.setColor(0);
            g.setClip(0, 0, 176, 204);
            int barHeight = 0;
            // The bars are 7 pixels tall per letterboxPhase step. At 16 each bar is 112 pixels, so the
            // two overlap and cover all 204 rows. At 6 each is 42, which leaves a 120-pixel band
            // between them.
            if (letterboxPhase > 16) {
                barHeight = 7 * (32 - letterboxPhase);
            } else {
                barHeight = 7 * letterboxPhase;
            }

            g.fillRect(0, 0, 176, barHeight);
            g.fillRect(0, 204 - barHeight, 176, barHeight);
            drawStatus(g);
            drawText(g, getText(60), 0, 196, (byte) 4, 4, 176);
            g.setClip(0, barHeight, 176, 204 - (barHeight << 1));
        } else {
            g.setClip(0, 0, 176, 171);
        }

    }

    private static final int resolveIndex(int i) {
        return i == 255 ? GameState.triggerIndex : i;
    }

    private static final void applyScript(Unit entry, boolean instant) {
        switch (entry.params[0]) {
            case 0:
                Unit u;
                if ((u = GameState.units[resolveIndex(entry.params[2])]) != null) {
                    if (instant) {
                        u.sprite.x = GameState.slotX[eventIndex][entry.params[9]];
                        u.sprite.y = GameState.slotY[eventIndex][entry.params[9]];
                        int frameBase = u.type == 0 ? (u.variant == 0 ? 0 : (u.variant == 1 ? 24 : (u.variant == 2 ? 48 : 0))) : 0;
                        u.sprite.setFrame(frameBase, 0);
                    } else {
                        u.scripted = true;
                        u.pathLength = (short) (entry.params[9] - entry.params[8] + 1);
                        if (u.pathX == null || u.pathX.length < entry.params[9] - entry.params[8] + 1) {
                            u.pathX = new short[entry.params[9] - entry.params[8] + 1];
                            u.pathY = new short[entry.params[9] - entry.params[8] + 1];
                        }

                        for (short j = entry.params[8]; j <= entry.params[9]; ++j) {
                            u.pathX[j - entry.params[8]] = GameState.slotX[eventIndex][j];
                            u.pathY[j - entry.params[8]] = GameState.slotY[eventIndex][j];
                        }

                        u.pathIndex = 0;
                        u.moveTo(u.pathX[0], u.pathY[0]);
                    }
                }
                break;
            case 1:
                Unit u1 = GameState.units[entry.params[2]];
                Unit u2 = GameState.units[entry.params[3]];
                if (u1 != null && u2 != null && !instant) {
                    u1.scripted = true;
                    byte facing = Unit.directionTo(u2.sprite.x - u1.sprite.x, u2.sprite.y - u1.sprite.y, false);
                    if (u1.direction != facing) {
                        u1.direction = facing;
                        u1.sprite.setFrame(u1.direction + u1.facingOffset, 0);
                    }

                    u1.setState((byte) 2);
                }
                break;
            case 2:
                if (!instant) {
                    openDialog(entry.params[4], entry.params[2]);
                    // Once an entry showing text 83 has run, flags[25] stays set and flags[26]
                    // follows it. Both the instant and animated paths update the flags the same
                    // way; only the animated path opens the dialog.
                    if (entry.params[4] == 83) {
                        flags[25] = true;
                        flags[26] = true;
                    } else if (flags[25]) {
                        flags[26] = true;
                    } else {
                        flags[26] = false;
                    }
                } else if (entry.params[4] == 83) {
                    flags[25] = true;
                    flags[26] = true;
                } else if (flags[25]) {
                    flags[26] = true;
                } else {
                    flags[26] = false;
                }
                break;
            case 3:
                break;
            case 4:
                startLineMove(GameState.slotX[eventIndex][entry.params[9]], GameState.slotY[eventIndex][entry.params[9]]);
                break;
            case 5:
                Unit u6;
                if ((u6 = GameState.units[entry.params[2]]) != null && u6.type == 14 && u6.variant == 0) {
                    if (instant) {
                        u6.done = true;
                    } else {
                        u6.scripted = true;
                        u6.sprite.setFrame(3, 0);
                        u6.sprite.looping = false;
                    }
                }
                break;
            case 6:
                int unitIndex = resolveIndex(entry.params[2]);
                Unit u4;
                if ((u4 = GameState.units[unitIndex]) != null) {
                    // This parks the unit in the reserve list and empties its slot. Case 7 brings
                    // it back by its id.
                    GameState.reserve[GameState.reserveCount++] = u4;
                    GameState.units[unitIndex] = null;
                    sortDelay = 0;
                }
                break;
            case 7:
                for (int k = 0; k < GameState.reserveCount; ++k) {
                    Unit u3;
                    if ((u3 = GameState.reserve[k]) != null && u3.id == entry.params[2]) {
                        u3.scripted = true;
                        GameState.units[entry.params[2]] = u3;
                        GameState.reserve[k] = null;
                        break;
                    }
                }
                break;
            case 8:
                Unit u5;
                if ((u5 = GameState.units[resolveIndex(entry.params[2])]) != null) {
                    u5.sprite.x = GameState.slotX[eventIndex][entry.params[9]];
                    u5.sprite.y = GameState.slotY[eventIndex][entry.params[9]];
                    int frameBase = u5.type == 0 ? (u5.variant == 0 ? 0 : (u5.variant == 1 ? 24 : (u5.variant == 2 ? 48 : 0))) : 0;
                    u5.direction = (byte) (entry.params[10] & 7);
                    u5.sprite.setFrame(frameBase + u5.direction, 0);
                    u5.setState((byte) 0);
                }
                break;
            case 9:
                if (!instant) {
                    byte k;
                    // overlayUnits 13 to 20 form a pool in which a negative frame means free. If none is
                    // free, the entry does nothing.
                    for (k = 13; k < 21 && overlayUnits[k].frame >= 0; ++k) {
                    }

                    if (k < 21) {
                        overlayUnits[k].frame = 255;
                        overlayUnits[k].setPosition(GameState.slotX[eventIndex][entry.params[9]], GameState.slotY[eventIndex][entry.params[9]]);
                        overlayUnits[k].sprite.tile = Sprite.animFrames[7][0][0];
                    }
                }
                break;
            case 10:
                selectUnit(entry.params[2] == 255 ? -1 : entry.params[2]);
                centerOnUnit();
        }

    }

    /**
     * If stageIndex is non-zero, the first type-7 unit decides the switchGameMode choice. Otherwise a
     * normal ending is started with a two-frame countdown.
     */
    private static final void runEventAction() {
        if (stageIndex != 0) {
            for (int i = 0; i < GameState.units.length; i++) {
                Unit u;
                if ((u = GameState.units[i]) != null && u.type == 7) {
                    switchGameMode(u.variant);
                    return;
                }
            }
        }
        endCountdown = 2;
        stageOutcome = 2;
    }

    private static final boolean handlePauseKey() {
        if ((keyPressed & 0x40) != 0) {
            pauseGame();
            enterMenu(14, 0);
            returnMenu = 24;
            return true;
        }
        return false;
    }

    private static final boolean handleHelpKey() {
        if ((keyPressed & 0x100) != 0) {
            clearKeys();
            enterMenu(10, 0);
            flags[22] = flags[21];
            setPointerActive(false);
            flags[1] = true;
            flags[11] = true;
            returnMenu = 24;
            if (mode == 0 && !flags[19]) {
                loadMenuText(0, true);
            } else if (mode == 4 || flags[19] || mode == 2) {
                loadMenuText(1, true);
            } else if (mode == 3) {
                loadMenuText(2, true);
            } else if (mode == 1) {
                loadMenuText(4, true);
            }


            return true;
        } else {
            return false;
        }
    }

    private static final void tickFrame(Graphics g) {
        // iconIndex cycles 0, 1, 2 and iconFrame alternates 0 and 1 every frame.
        iconIndex = (byte) (iconIndex + 1);
        if (iconIndex == 3) {
            iconIndex = 0;
        }

        iconFrame = (byte) (1 - iconFrame);
        Unit u = GameState.units[selectedUnit];
        if ((keyPressed & 131072) != 0 && mode == 0 && u.variant == 1 && u.subtype != 12 && eventIndex < 0) {
            if (u.selected) {
                u.selected = false;
            }

            flags[20] = !flags[20];
            if (flags[20]) {
                shakeStep = 0;
                u.setPos(u.sprite.x, u.sprite.y);
            } else {
                flags[19] = false;
                // markerUnit is placed 16 pixels per direction component in front of the
                // unit's facing.
                markerUnit.setPosition(u.sprite.x + (directions[u.direction][0] << 4), u.sprite.y + (directions[u.direction][1] << 4));
                startLineMove(markerUnit.sprite.x, markerUnit.sprite.y);
                flags[14] = true;
                markerUnit.sprite.setFrame(0, 0);
            }

            clearKeys();
        }

        if (endCountdown > 0) {
            clearKeys();
        }

        if (mode == 0 || mode == 3 || mode == 4) {
            updateSlot();
        }

        if (handlePauseKey()) {
            return;
        }
        if (handleHelpKey()) {
            return;
        }
        if (mode == 1) {
            actionFlags[1] = false;
            handleAimInput();
            if (flags[21] && GameState.units[0] != null && GameState.units[0].mode == 0) {
                GameState.units[0].mode = 3;
                markerUnit.pickTarget((byte) 0, (byte) 5, (byte) 4);
                actionFlags[1] = true;
            }

            lastActiveEnemies = activeEnemies;
            activeEnemies = 0;
        }
        if (updateTransition(g)) {
            return;
        }
        if (gamePhase >= 4) {
            return;
        }
        int boundY = drawOffsetY + 204 + 20;

        if (GameState.units != null) {
            for (int l = 0; l < unitCount; ++l) {
                if (GameState.units[l] != null) {
                    if (mode == 3 && GameState.units[l].type == 2 && GameState.units[l].sprite.y > boundY) {
                        GameState.units[l].remove(false);
                        GameState.units[l] = null;
                        sortDelay = 0;
                        break;
                    }

                    if (!GameState.units[l].moving) {
                        if (mode == 1) {
                            GameState.units[l].stepHunt();
                        } else {
                            GameState.units[l].think();
                        }
                    } else {
                        GameState.units[l].updateAlt();
                    }

                    if (GameState.units[l].done && (mode != 3 || !flags[16] || GameState.units[l].type != 0 || GameState.units[l].variant != 3) || GameState.units[l].kind == 11) {
                        if (mode == 3 && GameState.units[l].type == 0 && GameState.units[l].variant == 3) {
                            flags[16] = true;
                        }

                        if (mode != 1) {
                            GameState.units[l].finish();
                        }

                        if (mode == 0 && GameState.units[l].enemyIndex >= 0) {
                            GameState.enemies[GameState.units[l].enemyIndex] = null;
                        }

                        recordRemoval(GameState.units[l]);
                        if (mode == 3 && GameState.units[l].type == 13) {
                            GameState.units[l].die();
                        } else {
                            if (GameState.units[l].type == 2 && GameState.units[l].variant == 4 && GameState.units[l].count > 0) {
                                GameState.units[l].done = false;
                                GameState.units[l].moving = true;
                                GameState.units[l].spawnTime = System.currentTimeMillis();
                                continue;
                            }

                            if (GameState.units[l].type != 0 || GameState.units[l].variant != 3 || mode != 3) {
                                if (GameState.units[l].type != 0 || GameState.units[l].kind != 11 || GameState.units[l].done) {
                                    GameState.units[l].remove(false);
                                    GameState.units[l] = null;
                                    sortDelay = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (mode == 5) {
            return;
        }
        // Mode 4 forces the timed ending once limitClock reaches 880, unless an ending is
        // already under way.
        if (mode == 4 && limitClock >= 880L && stageOutcome != 2 && stageOutcome != 4) {
            stageOutcome = 4;
            endCountdown = 2;
        }

        if (mode == 0 || mode == 3 || mode == 4) {
            for (int l = 0; l < 9; ++l) {
                if (Unit.cooldowns[l] > 0) {
                    --Unit.cooldowns[l];
                }
            }
        }

        if (mode == 0) {
            for (int l = 0; l < GameState.enemyCount; ++l) {
                if (GameState.enemies[l] != null) {
                    GameState.enemies[l].think();
                }
            }

            for (int l = 0; l < unitCount; ++l) {
                if (lastAction[0] == l) {
                    lastAction[0] = -1;
                }
            }

            for (int l = 1; l < 7; ++l) {
                actionFlags[l] = false;
            }

            // Unit.enemyStrikeDelay counts down only outside script slots and stops at 0.
            if (eventIndex < 0 && Unit.enemyStrikeDelay > 0) {
                --Unit.enemyStrikeDelay;
            }
        }

        if (mode == 4) {
            actionFlags[2] = false;
        }

        if (mode != 0 && mode != 4) {
            if (mode == 1) {
                // Mode 1 ends the level when killCount reaches exactly 30 and no countdown is
                // running.
                if (killCount == 30 && endCountdown == 0) {
                    stageOutcome = 2;
                    endCountdown = 2;
                }
            }
        } else if (eventIndex < 0) {
            dispatchNav();
        }

        moveParticles();
        updateCamera();
        GameState.scrollX = drawOffsetX;
        GameState.scrollY = drawOffsetY;
        drawScene(g, mode == 0);
    }

    private static final void moveParticles() {
        for (int l = 0; l < 25; ++l) {
            if (overlayUnits[l] != null) {
                if (overlayUnits[l].sprite.isFinished()) {
                    overlayUnits[l].sprite.frame = 0;
                    overlayUnits[l].frame = -1;
                }

                if (overlayUnits[l].frame >= 0) {
                    Unit u;
                    if ((u = overlayUnits[l]).variant == 7) {
                        if (u.sprite.frame == 0) {
                            u.sprite.x -= 88;
                            u.sprite.y -= 102;
                        } else {
                            u.sprite.x += 22;
                            u.sprite.y += 25;
                        }
                    }

                    u.sprite.update();
                }
            }
        }

    }

    private static final void drawScene(Graphics g, boolean topDown) {
        sortUnits(g);
        if (mode == 3 && heroCount == 1 || mode == 1) {
            markerUnit.target = -1;

            // The scan runs backwards, so the last entry in sortIndexes that isAimedAt accepts becomes the
            // target. The target stays -1 when none is aimed at.
            for (int v = sortCount - 1; v >= 0; --v) {
                if (GameState.units[sortIndexes[v]].isAimedAt()) {
                    markerUnit.target = sortIndexes[v];
                    break;
                }
            }
        }

        GameState.refresh();
        GameState.drawMap(g, true);
        drawLayer(g, (byte) 0);

        for (int v = 0; v < sortCount; ++v) {
            GameState.units[sortIndexes[v]].paint(g);
        }

        GameState.drawMap(g, false);
        if (mode == 0 && (keyPressed & 131072) != 0) {
            clearFlag();
        }

        drawLayer(g, (byte) 2);
        drawEffects(g, topDown);
        if (mode == 0) {
            for (int v = 0; v < GameState.actorCount; ++v) {
                // Units whose sprite.animation is from 83 to 88 get no shadow.
                if (GameState.units[GameState.actorIndexes[v]] != null && (GameState.units[GameState.actorIndexes[v]].sprite.animation < 83 || GameState.units[GameState.actorIndexes[v]].sprite.animation > 88)) {
                    GameState.units[GameState.actorIndexes[v]].drawShadow(g);
                }
            }
        }

        if (mode == 0 || mode == 3 || mode == 4) {
            drawLetterbox(g);
        }

        if (mode != 0 && mode != 4) {
            if (mode == 1) {
                markerUnit.paint(g);
                drawScrollBackground(g);
            } else if (mode == 3) {
                markerUnit.paint(g);
            } else if (mode == 6 && eventIndex >= 0) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 7 * letterboxPhase);
            }
        } else {
            if (flags[19]) {
                clearFlag();
            }
            if (eventIndex < 0 && !flags[19]) {
                markerUnit.paint(g);
            }

            drawScope(g);
        }

        drawPanel(g);
    }


    private static final void nextStage(boolean showResults) {
        // stageOutcome 4 skips saving this stage's results and advancing stageIndex.
        if (stageOutcome != 4) {
            statTotals[5] = statSum;

            int i;
            for (i = 0; i < 5; i++) {
                statTotals[i] = statCounts[i];
            }
            statSum = 0;
            for (i = 0; i < statCounts.length; i++) {
                statCounts[i] = 0;
            }
            if (gameData[4] == 1) {
                stageIndex++;
                // gameData[6] holds the highest stageIndex reached plus one. Reaching 7 resets
                // stageIndex to -1, caps gameData[6] at 7 and returns to mode 0.
                if (stageIndex > gameData[6] - 1) {
                    gameData[6] = (byte) (stageIndex + 1);
                }
                if (stageIndex == 7) {
                    stageIndex = -1;
                    gameData[6] = 7;
                    mode = 0;
                } else {
                    gameData[7] = stageModes[stageIndex];
                }
                // gameData[8] rises by at most one per stage.
                if (stageIndex > gameData[8] - 1) {
                    gameData[8]++;
                }
                gameData[2] = stageIndex;
            }
            if (gameData[4] == 1) {
                // totalScore accumulates the statSum just copied into statTotals[5].
                totalScore += statTotals[5];
            }
            if ((stageOutcome == 2) && (storyStep == 0) && (gameData[4] == 1)) {
                if (stageIndex != 1) {
                    gameData[9]++;
                }
                // flags[15] is true unless the stage just entered is stage 1.
                flags[15] = (stageIndex != 1);
            }

            syncRecords(true, false);
        }

        if (showResults) {
            // gamePhase 4 makes tickFrame return early from then on.
            mode = 7;
            gamePhase = 4;
            return;
        }
        closeDialog();
    }

    /**
     * This returns true only on the frame the countdown in endCountdown reaches zero, after the
     * stage has been closed. Every other frame it returns false.
     */
    private static final boolean updateTransition(Graphics g) {
        switch (stageOutcome) {
            case 2:
            case 4:
            case 8:
                --endCountdown;
                if (endCountdown == 0) {
                    int secondsLeft;
                    int j;
                    if (stageOutcome != 4) {
                        playTime += System.currentTimeMillis() - playStartTime;
                        if ((secondsLeft = 600 - (int) (playTime / 1000L)) > 0) {
                            statSum = (short) (statSum + secondsLeft);
                        }

                        for (j = 0; j < heroCount; ++j) {
                            if (GameState.units[j] != null) {
                                // Each surviving unit in the first heroCount slots adds its
                                // bonus plus 100.
                                statSum = (short) (statSum + GameState.units[j].bonus + 100);
                            }
                        }

                        if (stageOutcome == 2) {
                            statSum = (short) (statSum + 500);
                        }

                        clearImageCache();
                        unloadLevel(true);
                        flags[4] = false;
                        pauseFor(300);
                    } else {
                        clearImageCache();

                        pauseFor(300);
                    }

                    // Before stage 6, and only when gameData[4] is 1, the status screen is
                    // shown; otherwise the next stage starts directly.
                    if (stageIndex < 6 && gameData[4] == 1) {
                        openMessage(g, false);
                    } else {
                        nextStage(false);
                    }

                    return true;
                }
            default:
                return false;
        }
    }

    private static final void openMessage(Graphics graphics, boolean reopen) {
        if (!reopen) {
            // Picks the text index from stageIndex and stageOutcome. For example, stageIndex 0
            // with stageOutcome 4 gives 180, and stageIndex 3 with stageOutcome 2 gives 184. A
            // call with reopen set reuses the previous endTextId.
            endTextId = 179 + 2 * stageIndex + (stageOutcome != 4 ? 0 : 1) - (stageIndex == 0 ? 0 : 1);
        }
        textPos = 0;
        textTick = 0;
        pagesLeft = 0;
        flags[18] = true;
        if (endTextId >= 219) {
            dialogText = "";
        } else {
            dialogText = wrapText(graphics, getText(endTextId), 158, (byte) 4, 172);
        }
        currentWord = "";
        lineStartX = textX = 2;
        textY = 87;

        drawOffsetX = drawOffsetY = 0;
        stopPlayer();
        // A call with reopen set skips advancing the stage and reloading the core images.
        if (!reopen) {
            nextStage(true);
            loadCoreImages();
        }
    }

    public static final void switchGameMode(int choice) {
        // Resetting progressStep restarts the step sequence of the chosen phase from 0.
        progressStep = 0;
        flags[11] = true;
        // Each choice sets the next phase and the mode that step 0 of runLevelLoadStep reads into
        // mode.
        if (choice == 2) {
            gamePhase = 5;
            gameData[7] = 3;
            return;
        }
        if (choice == 4) {
            // If endCountdown is already nonzero, this choice only resets the step counter and sets
            // flags[11].
            if (endCountdown == 0) {
                if (stageIndex == 0) {
                    endCountdown = 2;
                    stageOutcome = 2;
                } else {
                    gamePhase = 5;
                    gameData[7] = 0;
                    return;
                }
            }
        } else {
            if (choice == 0) {
                gamePhase = 7;
                gameData[7] = 1;
                return;
            }
            if (choice == 1) {
                gamePhase = 7;
                gameData[7] = 2;
                flags[4] = true;
                return;
            }
            if (choice == 6) {
                gamePhase = 5;
                gameData[7] = 4;
                return;
            } else if (choice == 3) {
                clearImageCache();
                pauseFor(300);
                initWavePuzzle();
                return;
            }
        }
    }

    private static final void drawGameFrame(Graphics graphics) {
        if (!handlePauseKey() && !handleHelpKey()) {
            actionFlags[1] = false;
            handleAimInput();
            // Requiring endCountdown to be 0 means the end-of-round state is set only once. It
            // triggers when unit 0 is gone or all but one unit has died.
            if ((killCount == unitCount - 1 || GameState.units[0] == null) && endCountdown == 0) {
                if (GameState.units[0] == null) {
                    stageOutcome = 4;
                } else {
                    stageOutcome = 2;
                }
                endCountdown = 2;
            }
            updateTransition(graphics);
            int i;
            if (activeEnemies < 3 && GameState.units != null) {
                for (i = 1; i < unitCount; i++) {
                    if (GameState.units[i] != null && gridCellFree[GameState.units[i].frame]) {
                        gridCellFree[GameState.units[i].frame] = false;
                        GameState.units[i].wait = 80;
                        GameState.units[i].delay = 8;
                        GameState.units[i].visible = true;
                        activeEnemies++;
                        i = unitCount;
                    }
                }
            }
            if (gamePhase >= 4) {
                return;
            }
            if (GameState.units == null) {
                GameState.updateUnits();
                GameState.drawMap(graphics, true);
                GameState.drawMap(graphics, false);
                return;
            }
            boolean canUpdate;
            for (i = 0; i < unitCount; i++) {
                if (GameState.units[i] != null) {
                    canUpdate = true;
                    if (GameState.units[i].delay > 0) {
                        GameState.units[i].delay--;
                        if (i != 0) {
                            canUpdate = false;
                        }
                    }
                    if (canUpdate) {
                        if (GameState.units[i].dead && GameState.units[i].delay == 0) {
                            // Only types 2 and 5 hold an active slot, so only they free one.
                            // Setting gridCellFree for their cell lets a later frame bring a unit back in for
                            // that cell.
                            if (GameState.units[i].type == 2 || GameState.units[i].type == 5) {
                                activeEnemies--;
                                killCount++;
                                gridCellFree[GameState.units[i].frame] = true;
                            }
                            GameState.units[i].remove(false);
                            GameState.units[i] = null;
                        } else {
                            GameState.units[i].update();
                        }
                    }
                }
            }
            GameState.updateUnits();

            GameState.drawMap(graphics, true);
            for (i = 1; i < unitCount; i++) {
                if (GameState.units[i] != null && GameState.units[i].visible) {
                    // split the unit's cell (its frame field) into row and column of a three-wide grid
                    clipRow = 0;
                    // For example, cell 7 gives row 2, column 1. clipToColumn reads these two
                    // fields, so they must be set before each call.
                    clipColumn = (byte) GameState.units[i].frame;
                    while (clipColumn >= 3) {
                        clipColumn -= 3;
                        clipRow++;
                    }
                    // Units at animation 83 or later, and type 5 units still in delay, are drawn in
                    // the narrow clip. Other dying units are not drawn.
                    if (GameState.units[i].sprite.animation >= 83 || (GameState.units[i].delay > 0 && GameState.units[i].type == 5)) {
                        clipToColumn(graphics, (byte) GameState.units[i].frame, true);
                        GameState.units[i].paint(graphics);
                    } else if (!GameState.units[i].dead) {
                        clipToColumn(graphics, (byte) GameState.units[i].frame, false);
                        GameState.units[i].paint(graphics);
                    }
                }
            }
            GameState.drawMap(graphics, false);
            // The clip is reset to the play area so markerUnit is not cut to the last column
            // box.
            graphics.setClip(0, 0, 176, 171);
            markerUnit.paint(graphics);
            drawPanel(graphics);
            return;
        }
    }

    /**
     * Clears a black box above the column top of the unit held in clipRow and clipColumn,
     * then clips drawing to that box. The box is 24 high, or 36 for column 1 on row 2, and is cut
     * off at the bottom edge 171. If that row's top were 100, column 1 of row 2 gives 118, so y is
     * 94 and the box spans 94 to 130.
     */
    private static final void clipToColumn(Graphics graphics, byte id, boolean narrow) {
        graphics.setClip(0, 0, 176, 171);
        graphics.setColor(0);
        int h = 24;
        int y = 0;
        if (clipColumn == 1 && clipRow == 2) {
            h += 12;
        }
        y = getColumnTop(clipColumn, clipRow) - 24;
        if (y + h > 171) {
            h = 171 - y;
        }

        if (narrow) {
            graphics.fillRect(columnX[clipColumn] - 6, y, 12, h);
            graphics.setClip(columnX[clipColumn] - 6, y, 12, h);
        } else {
            graphics.fillRect(columnX[clipColumn] - 12, y, 24, h);
            graphics.setClip(columnX[clipColumn] - 12, y, 24, h);
        }
    }

    private static final short getColumnTop(short col, short row) {
        if (col == 1 && row == 2) {
            return (short) (rowTops[row] + 12 + 6);
        }
        return rowTops[row];
    }

    private static final void drawScrollBackground(Graphics graphics) {
        // sceneryUnit and badgeUnit are created on first use and then kept.
        if (sceneryUnit == null) {
            sceneryUnit = new Unit(10, 201, 15, 0, (byte) 42, 0, 0);
        }
        if (badgeUnit == null) {
            badgeUnit = new Unit(10, 202, 16, 0, (byte) 43, 0, 0);
        }
        graphics.setClip(0, 0, 176, 204);
        sceneryUnit.setPosition(drawOffsetX, 0);
        sceneryUnit.sprite.setFrame(0, 0);
        sceneryUnit.paint(graphics);
        sceneryUnit.setPosition(drawOffsetX, 136);
        sceneryUnit.sprite.setFrame(0, 1);
        sceneryUnit.paint(graphics);
        graphics.setClip(0, 0, 176, 204);
        sceneryUnit.setPosition(drawOffsetX, 0);
        sceneryUnit.sprite.setFrame(0, 2);
        sceneryUnit.paint(graphics);
        sceneryUnit.setPosition(drawOffsetX, 136);
        sceneryUnit.sprite.setFrame(0, 3);
        sceneryUnit.paint(graphics);
        // flags[23] is true only while drawOffsetX is within 30 of either map edge.
        flags[23] = false;
        if (drawOffsetX < 30) {
            sceneryUnit.setPosition(0, 0);
            sceneryUnit.sprite.setFrame(1, 0);
            sceneryUnit.paint(graphics);
            flags[23] = true;
        } else if (drawOffsetX > GameState.maxScrollX - 30) {
            sceneryUnit.setPosition(GameState.maxScrollX, 0);
            sceneryUnit.sprite.setFrame(2, 0);
            sceneryUnit.paint(graphics);
            flags[23] = true;
        }
        badgeUnit.setPosition(drawOffsetX + 44 + 88, 136);
        badgeUnit.paint(graphics);
        badgeUnit.sprite.update();
    }

    private static final void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 176, 204);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(0, 0, 0);
    }

    private static final void runLoadStep(Graphics graphics) {
        // progressStep doubles as the load step counter and is incremented once at the end of every
        // call. Each call does exactly one step, and counts past 15 do nothing.
        switch (progressStep) {
            case 0:
                loadLinkUrl();
                playerName = "AAAA";
                gameData[2] = -1;
                gameData[8] = 1;
                gameData[11] = 100;
                gameData[6] = 1;
                syncRecords(false, false);
                break;

            case 1:
                loadImage(4);
                break;

            case 2:
                loadImage(5);
                break;

            case 3:
                if (backdropUnit == null) {
                    loadData();
                }
                if (primarySprite == null) {
                    primarySprite = new Sprite(0);
                    primarySprite.switchSet(27);
                    primarySprite.frameCount = 2;
                    primarySprite.looping = true;
                    secondarySprite = new Sprite(0);
                    secondarySprite.switchSet(32);
                    secondarySprite.frameCount = 50;
                    secondarySprite.looping = true;
                }
                break;

            case 4:
                if (backdropUnit == null) {
                    backdropUnit = new Unit(11, 0, 14, 0, (byte) 40, 0, 0);
                }
                clearData();
                break;

            case 5:
                glyphWidths = loadResource("/fs");
                smallGlyphWidths = loadResource("/fss");
                loadImage(25);
                break;

            case 6:
                boldGlyphWidths = loadResource("/fb");
                break;

            case 7:
                glyphPositions = new short[glyphWidths.length];
                for (int i = 1; i < glyphWidths.length; i++) {
                    glyphPositions[i] = (short) (glyphPositions[i - 1] + glyphWidths[i - 1]);
                }
                smallGlyphPositions = new short[smallGlyphWidths.length];
                for (int i = 1; i < smallGlyphWidths.length; i++) {
                    smallGlyphPositions[i] = (short) (smallGlyphPositions[i - 1] + smallGlyphWidths[i - 1]);
                }
                break;

            case 8:
            case 9:
            case 10:
                loadTracks(progressStep - 8);
                break;

            case 11:
                boldGlyphPositions = new short[boldGlyphWidths.length];
                for (int i = 1; i < boldGlyphWidths.length; i++) {
                    boldGlyphPositions[i] = (short) (boldGlyphPositions[i - 1] + boldGlyphWidths[i - 1]);
                }
                break;

            case 12:
                // maps character codes to glyph indices, -1 for unsupported characters
                charMap = new byte[256];
                for (int i = 0; i < charMap.length; i++) {
                    charMap[i] = -1;
                }
                for (int i = 48; i < 58; i++) {
                    charMap[i] = (byte) (i - 48);
                }
                for (int i = 97; i <= 122; i++) {
                    charMap[i] = (byte) (10 + (i - 97));
                }
                charMap[47] = 36;
                charMap[33] = 37;
                charMap[58] = 38;
                charMap[63] = 39;
                charMap[46] = 40;
                charMap[45] = 41;
                charMap[39] = 42;
                charMap[234] = 43;
                charMap[233] = 44;
                charMap[232] = 45;
                charMap[231] = 46;
                charMap[246] = 47;
                charMap[34] = 48;
                charMap[224] = 49;
                charMap[44] = 50;
                charMap[250] = 51;
                charMap[241] = 52;
                charMap[226] = 53;
                charMap[243] = 54;
                charMap[170] = 55;
                charMap[161] = 56;
                charMap[237] = 57;
                charMap[242] = 58;
                charMap[228] = 59;
                charMap[252] = 60;
                charMap[236] = 61;
                charMap[249] = 62;
                charMap[191] = 63;
                charMap[244] = 64;
                charMap[223] = 65;
                charMap[156] = 66;
                charMap[225] = 67;
                charMap[35] = 68;
                charMap[42] = 69;
                charMap[43] = 70;
                charMap[238] = 71;
                charMap[169] = 72;
                charMap[251] = 73;
                break;

            case 13:
                loadTexts(true);
                break;

            case 14:
                if (gameData[10] == 0) {
                    resetHighScores();
                }
                break;

            case 15:
                loadImage(2);
                break;

            default:
                break;
        }
        progressStep++;
    }

    private static final void runPhase(int step) {
        switch (step) {
            case 0:
                inputBuffer = new byte[8];
                inputBuffer[0] = -3;
                inputBuffer[1] = 5;
                inputBuffer[2] = -3;
                inputBuffer[3] = 5;
                inputBuffer[4] = -3;
                inputBuffer[5] = 0;
                inputBuffer[6] = 3;
                inputBuffer[7] = 0;
                break;

            case 1:
                unloadLevel(true);
                gameState = new GameState();
                break;

            case 2:
                // The current stageIndex and mode are kept in savedStageIndex and savedGameMode so
                // that step 5 can restore them.
                savedStageIndex = stageIndex;
                savedGameMode = mode;
                stageIndex = 0;
                mode = 0;
                // Sets stageIndex to the index of the first unlocked entry, e.g. 2 when entries 0
                // and 1 are locked. At least one entry must be unlocked, or the index runs past
                // the array.
                for (int i = 0; !GameState.unlocked[i]; i++) {
                    stageIndex++;
                }
                break;

            case 3:
                gameState.start();
                break;

            case 4:
                break;

            case 5:
                stageIndex = savedStageIndex;
                mode = savedGameMode;
                GameState.ready = false;
                drawOffsetY = 0;
                drawOffsetX = 0;
                savedGameMode = 0;
                break;

            default:
                gameState.advance(gameState.elapsedTime, step - 6);
                break;
        }
    }

    public static final void pauseFor(int millis) {
        System.gc();
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    private static final void drawProgressBar(Graphics graphics) {
        // The full scene is repainted at most once after repaintNeeded is set. After that only the bar
        // area is redrawn.
        if (repaintNeeded) {
            paintScene(graphics);
        }
        repaintNeeded = false;
        graphics.setColor(0);
        graphics.setColor(16711680);
        graphics.setClip(4, 183, 169, 9);
        graphics.drawRect(4, 183, 168, 8);
        // Width scales the step count to 168 pixels, e.g. progressStep 21 with progressTotal 42 gives 84.
        // progressTotal must be nonzero before this runs.
        graphics.fillRect(4, 183, progressStep * 168 / progressTotal, 8);
        progressStep++;
    }

    private static final void spawnSprites(int step) {
        int i;
        switch (step) {
            case 0:
                markerUnit = new Unit(10, 127, 2, 3, (byte) 48, 100, 285);
                if (mode == 0 || mode == 4) {
                    panelUnit = new Unit(10, 200, 12, 0, (byte) 24, 0, 0);
                } else if (mode == 3) {
                    panelUnit = new Unit(10, 200, 24, 0, (byte) 9, 0, 0);
                    panelUnit.frameOffset = GameState.unlocked[stageIndex] ? 2 : 0;
                }
                break;

            case 1:
                for (i = 13; i < 21; i++) {
                    overlayUnits[i] = new Unit(6, 1, 7, 0, (byte) 23, 0, 0);
                }
                break;

            case 2:
                for (i = 9; i < 13; i++) {
                    overlayUnits[i] = new Unit(6, 3, 7, 3, (byte) 23, 0, 0);
                }
                break;

            case 3:
                for (i = 5; i < 9; i++) {
                    overlayUnits[i] = new Unit(6, 2, 7, 1, (byte) 23, 0, 0);
                }
                for (i = 0; i < 5; i++) {
                    overlayUnits[i] = new Unit(6, 0, 7, 4, (byte) 23, 0, 0);
                }
                break;

            case 4:
                if (mode == 3) {
                    for (i = 22; i < 25; i++) {
                        overlayUnits[i] = new Unit(6, 8, 7, 7, (byte) 23, 0, 0);
                    }
                    break;
                }
                Sprite.clearImage(11);
                loadImage(36);
                break;

            case 5:
                break;

            case 6:
                if (mode == 0) {
                    overlayUnits[21] = new Unit(6, 7, 8, 0, (byte) 26, 0, 0);
                }
                portraitUnit = new Unit(11, 0, 13, 0, (byte) 39, 0, 0);
                break;
        }
    }

    private static final void releaseSprites() {
        for (int i = 0; i < 25; i++) {
            if (overlayUnits[i] != null) {
                overlayUnits[i].remove(true);
                overlayUnits[i] = null;
            }
        }
        if (markerUnit != null) {
            markerUnit.remove(true);
            markerUnit = null;
        }
        if (panelUnit != null) {
            panelUnit.remove(true);
            panelUnit = null;
        }
        if (portraitUnit != null) {
            portraitUnit.remove(true);
            portraitUnit = null;
        }
    }

    private static final void loadLevelImages() {
        if (mode == 3) {
            loadImage(48);
            if (GameState.unlocked[stageIndex]) {
                loadImage(32);
                loadImage(33);
                return;
            }
            loadImage(8);
            loadImage(13);
            return;
        }
        if (mode == 0 || mode == 4) {
            loadImage(24);
            loadImage(31);
            // The size of image 31 is kept in scopeWidth and scopeHeight. unloadLevel drops the
            // image itself.
            scopeWidth = images[31].getWidth();
            scopeHeight = images[31].getHeight();
        }
    }

    private static final void clearImageCache() {
        int i;
        imageSets[1] = null;
        for (i = 0; i < images.length; i++) {
            if (!(i == 25 || i == 2)) {
                images[i] = null;
            }
        }
    }

    private static final void unloadLevel(boolean skipSave) {
        int i;
        // Records are written only for an unload without skipSave while a level is running.
        if (!skipSave && gameState != null && markerUnit != null && markerUnit.sprite != null) {
            syncRecords(true, false);
        }
        stopPlayback();
        for (i = 0; i < resourceCount; i++) {
            if (!(i == 27 || i == 32 || i == 4 || i == 14 || i == 16 || i == 15 || i == 7)) {
                Sprite.releaseSet(i);
            }
        }
        if (gameState != null) {
            gameState.stop();
            if (!flags[7]) {
                GameState.clearLevel();
                images[gameState.pictureIndex] = null;
                gameState = null;
            }
        }
        if (!flags[7]) {
            releaseSprites();
            clearData();
            sortKeys = null;
            sortIndexes = null;
        }
        clearDataTables();
        images[31] = null;
    }

    private static final void clearUnusedImages() {
        images[40] = null;
        images[5] = null;
        images[22] = null;
        images[21] = null;
    }

    private static final void loadCoreImages() {
        loadImage(22);
        loadImage(21);
        loadImage(5);
        loadImage(4);
    }

    private static final void runLevelLoadStep(Graphics graphics) {
        // progressStep serves as the step counter here. Steps run in order from 0 to 42 across
        // successive calls, and step 42 hands control to phase 2.
        switch (progressStep) {
            case 0:
                if (!flags[7]) {
                    clearImageCache();
                }
                mode = gameData[7];
                if (mode == 3 || mode == 0 || mode == 4) {
                    loadCoreImages();
                }
                if (flags[4] || gamePhase == 7) {
                    unloadLevel(true);
                    flags[4] = false;
                }
                pauseFor(300);
                progressTotal = 42;
                loadCoreImages();
                fillBackground(graphics, 9856150);
                paintScene(graphics);
                break;

            case 1:
                if (!flags[6]) {
                    clearUnusedImages();
                }
                if (!flags[7] || gamePhase == 7) {
                    if (!(flags[7] || gamePhase != 5)) {
                        if (GameState.unlocked[stageIndex]) {
                            images[3] = null;
                        } else {
                            images[29] = null;
                        }
                    }
                    if (resourceData == null) {
                        loadData();
                    }
                }
                pauseFor(300);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                buildImages(6, progressStep - 2);
                break;

            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                if (mode != 5) {
                    buildImages(7, progressStep - 11);
                    pauseFor(300);
                    break;
                }
                break;

            case 20:
                pauseFor(300);
                break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                spawnSprites(progressStep - 21);
                break;

            case 28:
                if (!flags[7]) {
                    gameState = null;
                    gameState = new GameState();
                    gameState.start();
                }
                GameState.ready = false;
                break;

            case 29:
                if (gamePhase == 7) {
                    gameState.resume();
                    initLevel();
                    break;
                }
                gameState.freeze();
                break;

            case 30:
                if (gamePhase == 5) {
                    gameState.resume();
                }
                pauseFor(300);
                if (!flags[7]) {
                    sortCapacity = 0;
                    sortCount = 0;
                    sortKeys = null;
                    sortIndexes = null;
                    for (int i = 0; i < unitCount; i++) {
                        if (GameState.units[i] != null && GameState.units[i].sprite.layer == 1) {
                            sortCapacity++;
                        }
                    }
                    // The arrays are sized to the number of units whose sprite layer is 1 at
                    // this point.
                    sortKeys = new int[sortCapacity];
                    sortIndexes = new short[sortCapacity];
                }
                if (gamePhase == 5) {
                    resetState();
                    if (GameState.units[selectedUnit].type == 0 || mode == 4) {
                        drawOffsetX = scrollTargetX;
                        drawOffsetY = scrollTargetY;
                    }
                    break;
                }
                break;

            case 31:
                if (!flags[7] && gamePhase == 5) {
                    gameState.refresh();
                }
                break;

            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                if (!flags[7]) {
                    gameState.advance(gameState.elapsedTime, progressStep - 32);
                    break;
                }
                break;

            case 41:
                pauseFor(300);
                break;

            case 42:
                int i;
                if (flags[7]) {
                    statSum = savedStatSum;
                    // With flags[7] set, the saved bonus score and stat counts are restored. Otherwise
                    // the current values are saved. statTotals must be at least as long as
                    // statCounts.
                    for (i = 0; i < statCounts.length; i++) {
                        statCounts[i] = statTotals[i];
                    }
                } else {
                    savedStatSum = statSum;
                    for (i = 0; i < statCounts.length; i++) {
                        statTotals[i] = statCounts[i];
                    }
                }
                flags[7] = false;
                progressStep = 0;
                stageOutcome = (byte) 0;
                hitCount = (byte) 0;
                hitGoal = (byte) 0;
                for (i = 0; i < GameState.units.length; i++) {
                    countGoalUnit(GameState.units[i]);
                }
                // The mode-1 frame and pointer badge are made again on the first frame.
                removeSceneryAndBadge();
                if (gamePhase == 5) {
                    if (!flags[7]) {
                        clearData();
                    }
                    loadLevelImages();
                    if (flags[5]) {
                        syncRecords(false, true);
                        flags[5] = false;
                        scrollTargetX = drawOffsetX;
                        scrollTargetY = drawOffsetY;
                    }
                }
                flags[24] = false;
                pauseFor(300);
                gamePhase = 2;
                clock = limitClock = 0;
                stopPlayer();
                preparePlayer(5);
                // playStartTime is taken last, so the setup above is not counted in the first frame.
                playStartTime = System.currentTimeMillis();
                return;
        }
        // Each call runs one step only, because drawing the bar also increments progressStep. Step 0
        // sets progressTotal to 42, so the bar fills its full 168 pixels just as step 42 resets
        // progressStep to 0 and returns before drawing.
        drawProgressBar(graphics);
    }
	
	private static final void drawScreen(Graphics graphics)
	{
		int i;
		if (gamePhase != 3 && gamePhase != 2 && gamePhase != 4)
		{
			clearKeys();
		}
		trackAge++;
		
		switch (gamePhase)
		{
			case 2:

				if (GameCanvas.mode == 0 || GameCanvas.mode == 1 || GameCanvas.mode == 3 || GameCanvas.mode == 4)
				{
					tickFrame(graphics);
				}
				else if (GameCanvas.mode == 6)
				{
					paintDialog(graphics);
				}
				else if (GameCanvas.mode == 5)
				{
					drawHud(graphics, GameCanvas.playerAmplitude, GameCanvas.playerPeriod);
					drawWave(graphics, GameCanvas.playerPeriod, GameCanvas.playerAmplitude, 0);
					drawWave(graphics, GameCanvas.targetPeriod, GameCanvas.targetAmplitude, 1);
					graphics.setClip(0, 0, 176, 204);
					
						GameCanvas.updateWavePuzzle(graphics);
						
						// Every 20 s the second wave gets a new period, 30 to 44 on x, and amplitude, 20 to
						// 28 on y.
						if ((System.currentTimeMillis() - GameCanvas.puzzleTime) > 20000)
						{
							GameCanvas.puzzleTime = System.currentTimeMillis();
								
							GameCanvas.targetPeriod = (Math.abs(GameCanvas.levelRandom.nextInt()) % 15) + 30;
							GameCanvas.targetAmplitude = (Math.abs(GameCanvas.levelRandom.nextInt()) % 9) + 20;
						}
						
						if ((GameCanvas.keyPressed & 0x100) != 0)
						{
							enterMenu(10, 0);
							
							GameCanvas.flags[1] = true;
							GameCanvas.flags[11] = true;
							GameCanvas.returnMenu = 24;
							GameCanvas.loadMenuText(3, true);
						}

				}
				else if (GameCanvas.mode == 2)
				{
					drawGameFrame(graphics);
				}
				
				if (gamePhase == 2)
					GameCanvas.clock += 1L;
				break;
				
			case 3:
				GameCanvas.drawMenu(graphics, 57);
				if (GameCanvas.currentMenu == 4)
				{
					GameCanvas.drawNameEntry(graphics);
				}
				else if (gamePhase != 6 && (GameCanvas.currentMenu == 20 || GameCanvas.currentMenu == 18))
				{
					GameCanvas.drawScoreTable(graphics);
				}
				break;
				
				
			case 4:
				/** paintTextScreen */
				paintTextScreen(graphics);
				break;
				
			case 5:
			case 7:
				GameCanvas.runLevelLoadStep(graphics);
				return;

			case 6:
				runPhase(progressStep);
				drawProgressBar(graphics);
				
				if (progressStep > 14)
					gamePhase = 3;
				
				if (GameCanvas.currentMenu == 18)
					GameCanvas.playTrack(2, true);
				break;
				
			case 0:
			case 1:
				i = gamePhase;

				if (i == 0 && images[0] == null)
				{
					GameCanvas.startTime = System.currentTimeMillis();
					GameCanvas.loadImage(i);
					GameCanvas.hiddenTime = 0;
				}
				GameCanvas.fillBackground(graphics, 0xffffff);
				drawClippedImage(graphics, (byte) i, 0, 0, GameCanvas.images[i].getWidth(), GameCanvas.images[i].getHeight(), (176 - GameCanvas.images[i].getWidth()) >> 1, (204 - GameCanvas.images[i].getHeight()) >> 1, 0, false);
				
				if (progressStep - 17 <= 14)
					runLoadStep(graphics);
				
				// hideNotify stores the hide time in hiddenTime, and showNotify turns it into the
				// hidden duration. Subtracting it means time spent hidden does not count toward
				// the 2000 ms splash delay.
				if (System.currentTimeMillis() - GameCanvas.startTime - GameCanvas.hiddenTime >= 2000)
				{
					if (gamePhase == 0)
					{
						try
						{
							GameCanvas.images[1] = Image.createImage("/d.png");
						}
						catch (Exception exception)
						{
						}
						gamePhase++;
					}
					else if (gamePhase == 1 && progressStep > 31)
					{
						GameCanvas.loadImage(i + 1);
						if (i + 1 == 2)
							GameCanvas.loadCoreImages();
						
						gamePhase++;
						GameCanvas.sineTable = loadResource("/sin");
						GameCanvas.images[0] = null;
						GameCanvas.images[1] = null;
						gamePhase = 3;
						
						if (GameCanvas.flags[0])
							GameCanvas.enterMenu(0, 0);
						else
							GameCanvas.enterMenu(1, GameCanvas.gameData[0]);
					}
					GameCanvas.startTime = System.currentTimeMillis();
					GameCanvas.hiddenTime = 0;
					return;
				}
				
				break;
				
			default:
				break;
		}
	}

	private static final int drawGlyph(Graphics graphics, int index, int x, int y, byte font, boolean draw)
	{
		int offset = 0;
		
		// charMap is indexed by lowercase codes, so capitals are folded to lowercase before the
		// lookup.
		if (index >= 65 && index <= 90) // capitals
			index += 32;
		
		byte thisChar = charMap[index];
		
		if (font == 4)
		{
			if (draw)
				graphics.drawRegion(images[4], glyphPositions[thisChar], 0, offset = glyphWidths[thisChar], 8, 0, x, y, 20);
			else
			{
				return glyphWidths[thisChar];
			}
		}
		else if (font == 25)
		{
			// digits
			if (draw)
			{
				if (thisChar > 9)
				{
					thisChar = 10;
				}
				graphics.drawRegion(images[25], smallGlyphPositions[thisChar], 0, offset = smallGlyphWidths[thisChar], 6, 0, x, y, 20);
			}
			else
			{
				if (thisChar > 9)
					thisChar = 10;
				return smallGlyphWidths[thisChar];
			}
		}
		else
		{
			// letters
			if (draw)
				graphics.drawRegion(images[5], boldGlyphPositions[thisChar], 0, offset = boldGlyphWidths[thisChar], 10, 0, x, y, 20);
			else
				return boldGlyphWidths[thisChar];
		}
		
		return offset;
	}

	private static final int measureText(String text, byte font)
	{
		int offset = 0;
		
		for (int i = 0; i < text.length(); i++)
		{
			int index = text.charAt(i);
			
			if (index >= 97 && index <= 122) // lowercase
				index -= 32;
			
			if (index >= 65 && index <= 90) // capitals
				index += 32;
			
			if (index >= 32) // printable
			{
				if (index == 32) // space
				{
					offset += 2;
				}
				else if (font == 4)
				{
					offset += glyphWidths[charMap[index]];
				}
				else if (font == 25)
				{
					if (charMap[index] != 36)
						offset += smallGlyphWidths[charMap[index]];
					else
						offset += smallGlyphWidths[10];
				}
				else
				{
					offset += boldGlyphWidths[charMap[index]];
				}
			}
		}
		return offset;
	}

	private static final String wrapText(Graphics graphics, String text, int pageHeight, byte font, int maxLen)
	{
		String result = "";
		int pageLines = 0; // lines on the current page
		int lineWidth = 0; // pixels
		
		// Lines per page, not pixels. For example, a pageHeight of 80 gives 10 lines for 8 px fonts and
		// 8 lines for font 5.
		int linesPerPage = pageHeight / 8; // lines limit
		
		if (font == 5)
		{
			linesPerPage = pageHeight / 10;
		}
		
		for (int i = 0; i < text.length(); i++)
		{
			int k = i;
			int index = text.charAt(k);
			
			int len = 0;
			int startWord = k;
			
			while (index != 32 && k < text.length()) // k word end
			{
				index = text.charAt(k);
				
				if (index == 32) // space
				{
					len += 2;
				}
				else
				{
					len += drawGlyph(graphics, index, 0, 0, font, false);
				}
				k++;
			}
			
			lineWidth += len;
			// word still fits on the line
			if (lineWidth < maxLen)
			{
				result += text.substring(i, k);
			}
			else // new line
			{
				
				pageLines++;
				if (pageLines >= linesPerPage) // page limit
				{
					// "\n\r" marks a page end, and pagesLeft counts the pages produced.
					result += "\n\r"; // reset
					pageLines = 0;
					pagesLeft++;
				}
				else
				{
					result += "\n"; // add new line
				}
				lineWidth = 0;
				k = startWord;
			}
			
			i = k - 1;
		}
		
		return (result += "\n\r");
	}

	public static final void drawText(Graphics graphics, String text, int x, int y, byte font, int properties, int maxLen)
	{
		graphics.setClip(0, 0, 176, 204);
		
		int offset = 0; // actual pixels
		
		if (images[font] == null)
			return;
		
		if ((properties & 1) != 0) // center
		{
			offset = (maxLen - measureText(text, font)) >> 1;
		}
		else if ((properties & 8) != 0) // right
		{
			offset = maxLen - measureText(text, font);
		}
		
		if ((properties & 0x20) != 0 && font == 25)
		{
			y -= 6;
		}
		
		int lineHeight = 8;
		
		if (font == 5)
			lineHeight = 10;
		
		for (int i = 0; i < text.length(); i++)
		{
			int index = text.charAt(i);
			
			if (index < 32)
			{
				if (index == '\n')
				{
					y += lineHeight;
					offset = 0; // first pixel
				}
				continue;
			}
			
			if (index == 32) // space
			{
				offset += 2;
				continue;
			}
			
			offset += drawGlyph(graphics, index, x + offset, y, font, true);
		}
	}

	public final void keyPressed(int key)
	{
		if (busyFrames > 0)
		{
			return;
		}

		// Only one key is tracked at a time, so the previous key is released before the new one
		// replaces keysDown outright.
		if (heldKey != -999)
		{
			keyReleased(heldKey);
		}
		keysDown = keyToFlag(key);
		heldKey = key;
	}

	public final void keyRepeated(int key)
	{
		if (busyFrames > 0)
		{
			return;
		}
		
		keysDown = keyToFlag(key);
	}

	public final void keyReleased(int key)
	{
		// If the key's bit is still queued it is cleared. Otherwise a newer key has replaced it,
		// and the bit is latched into keyRepeat instead.
		if ((keysDown & keyToFlag(key)) != 0)
		{
			keysDown &= ~(keyToFlag(key));
		}
		else
		{
			keyRepeat |= keyToFlag(key); // keep the key held
		}
		heldKey = -999;
		cursorSpeed = 1;
	}

	/** DETECT KEY PRESSED */
	private static final int keyToFlag(int key)
	{
		int keyFlag;
		switch (Math.abs(key))
		{
			case 20:
				keyFlag = 1;
				break;
			case 21:
				keyFlag = 32;
				break;

			case 6:
				keyFlag = 4;
				break;
			case 2:
				keyFlag = 8;
				break;
			case 5:
				keyFlag = 16;
				break;
			case 1:
				keyFlag = 2;
				break;

			case 22:
				keyFlag = 64;
				break;

			case 48:
				keyFlag = 128;
				break;
			case 49:
				keyFlag = 256;
				break;
			case 50:
				keyFlag = 512;
				break;
			case 51:
				keyFlag = 1024;
				break;
			case 52:
				keyFlag = 2048;
				break;
			case 53:
				keyFlag = 4096;
				break;
			case 54:
				keyFlag = 8192;
				break;
			case 55:
				keyFlag = 16384;
				break;
			case 56:
				keyFlag = 32768;
				break;
			case 57:
				keyFlag = 65536;
				break;
			case 42:
				keyFlag = 131072;
				break;
			case 35:
				keyFlag = 262144;
				break;

				
			default:
				keyFlag = 0x00000000;
				break;
		}
		return keyFlag;
	}

	/** DRAW */
	public final void paint(Graphics graphics) {
		// Edge detection: keyPressed keeps only the bits that are set now but were not set on the
		// previous paint, so each press shows up for exactly one frame. keyState then stores the
		// current mask for the next comparison.
		this.keyPressed = ( ~ this.keyState) & this.keysDown;
		this.keyState = this.keysDown;
		GameCanvas.screenGraphics = graphics;
		drawScreen(graphics);
	}

	/** DISPLAY */
	public final void showDisplay() {
		if (!this.screenHidden)
			Display.getDisplay(CMIDlet.instance).setCurrent(this);
	}

	public final void pause() {
		this.screenHidden = true;
	}

	public final void showNotify()
	{
		repaintNeeded = true;
		GameCanvas.flags[11] = true;
		
		GameCanvas.hiddenTime = System.currentTimeMillis() - GameCanvas.hiddenTime;
		
		if (GameCanvas.currentMenu != 14 && GameCanvas.returnMenu != 14 && !GameCanvas.flags[1]
				&& ((GameCanvas.currentTrack == 0 && this.gamePhase == 3 && GameCanvas.currentMenu == 2)
						|| (GameCanvas.currentTrack == 1 && this.gamePhase == 3))) {
			GameCanvas.playTrack(GameCanvas.currentTrack, true);
		}
		if (GameCanvas.currentTrack == 5) {
			GameCanvas.currentTrack = -1;
			trackAge = 7;
			preparePlayer(5);
		}
		flags[2] = true;
		textTick = -1;
		messageBlinks = 0;
		if (this.gamePhase == 4)
			openMessage(screenGraphics, true);
		this.heldKey = -999;
		clearKeys();
		this.screenHidden = false;
	}

	public final void hideNotify() {
		this.screenHidden = true;
		clearKeys();
		if (this.gamePhase == 2)
		{
			pauseGame();
			GameCanvas.enterMenu(14, 0);
		}

		GameCanvas.hiddenTime = System.currentTimeMillis();
		GameCanvas.flags[2] = true;
		this.heldKey = -999;
	}

	private static final void clearDataTables()
	{
		Unit.slotTypes = null;
		Unit.slotValues = null;
		Unit.cooldowns = null;
	}

	private static final void removeSceneryAndBadge()
	{
		
		if (GameCanvas.badgeUnit != null)
		{
			GameCanvas.badgeUnit.remove(true);
			GameCanvas.badgeUnit = null;
		}
		
		if (GameCanvas.sceneryUnit != null)
		{
			GameCanvas.sceneryUnit.remove(true);
			GameCanvas.sceneryUnit = null;
		}
	}

	private static final void initLevel()
	{
		if (GameCanvas.mode == 1)
		{
			GameCanvas.flags[21] = false;
			GameCanvas.panelUnit = new Unit(10, 200, 18, 0, (byte) 46, 0, 0);
			GameCanvas.sceneryUnit = new Unit(10, 201, 15, 0, (byte) 42, 0, 0);
			GameCanvas.badgeUnit = new Unit(10, 202, 16, 0, (byte) 43, 0, 0);
			GameCanvas.flags[23] = true;
			
			GameCanvas.markerUnit.setPosition((176 + GameState.maxScrollX) >> 1, 85);
			GameCanvas.markerUnit.sprite.setFrame(11, 0);
			
			
			short firstSlot = (short) unitCount;
			unitCount += 30;
			
			GameCanvas.activeEnemies = 0;
			GameCanvas.lastActiveEnemies = 30;
			GameState.units[0] = new Unit(0, 0, 0, 0, (byte) 6, 0, 171);
			
			GameCanvas.nextUnitSlot = firstSlot;
			int[] columnY = { 76, 103, 126 };
			
			// Units alternate sides: even slots start 15 px off the left edge and odd slots 15 px
			// off the right. Rows cycle through columnY by i % 3. nextUnitSlot ends equal to
			// unitCount.
			for (int i = firstSlot; i < unitCount; i++)
			{
				GameState.units[i] = new Unit(2, 0, 3, 0, (byte) 7, (i & 1) == 0 ? -15 : (176 + GameState.maxScrollX + 15), columnY[i % 3]);
				GameState.units[i].mode = 0;
				GameCanvas.nextUnitSlot++;
			}
		}
		
		if (GameCanvas.mode == 2)
		{
			GameCanvas.columnX = new short[3];
			GameCanvas.columnX[0] = 36;
			GameCanvas.columnX[1] = 84;
			GameCanvas.columnX[2] = 132;
			
			GameCanvas.rowTops = new short[3];
			GameCanvas.rowTops[0] = 35;
			GameCanvas.rowTops[1] = 95;
			GameCanvas.rowTops[2] = 155;
					
			
			GameCanvas.panelUnit = new Unit(10, 200, 18, 0, (byte) 46, 0, 0);
			
			GameCanvas.markerUnit.setPosition(88, 85);
			GameCanvas.markerUnit.sprite.setFrame(11, 0);
				
			GameState.units = null;
			GameState.units = new Unit[41];
			GameCanvas.unitCount = 41;
			
			GameCanvas.activeEnemies = 0;
			
			// Slot 0 is inactive and placed at screen centre, 88 px past drawOffsetX.
			GameState.units[0] = new Unit(0, 0, 0, 0, (byte) 6, 0, 171);
			GameState.units[0].visible = false;
			GameState.units[0].setPosition(drawOffsetX + 88, GameState.units[0].sprite.y);
			
			GameCanvas.nextUnitSlot = 1;
			int meleeCount = 0;
			int rangedCount = 0;
			
			for (int i = 1; i < GameCanvas.unitCount; i++)
			{
				int type;
				
				if (rangedCount != 10
						&& meleeCount != 30)
				{
					type = Math.abs(GameCanvas.random.nextInt()) % GameCanvas.unitCount;
				}
				else if (rangedCount != 10)
				{
					type = 31;
				}
				else
				{
					type = 30;
				}
				
				// cell 0 to 8 selects column cell % 3 and row cell / 3.
				int cell = Math.abs(GameCanvas.random.nextInt()) % 9;
				
				if (type <= 30)
				{
					GameState.units[i] = new Unit(2, 0, 3, 0, (byte) 7, GameCanvas.columnX[cell % 3], getColumnTop((short) (cell % 3), (short) (cell / 3))+ 5);
					
					GameState.units[i].mode = 0;
					meleeCount++;
				}
				else
				{
					GameState.units[i] = new Unit(5, 3, 10, 0, (byte) 11, GameCanvas.columnX[cell % 3], getColumnTop((short) (cell % 3), (short) (cell / 3))+ 5);
					GameState.units[i].sprite.mirrored = true;
					
					rangedCount++;
				}
				GameState.units[i].frame = cell; // spawn
				GameState.units[i].visible = false;
				GameState.units[i].moveSpeed = 4;
				GameState.units[i].setState((byte) 0);
				GameCanvas.nextUnitSlot++;
				
				GameCanvas.markerUnit.id = 0;
				
				GameCanvas.scrollTargetY = 0;
				GameCanvas.scrollTargetX = 0;
				
			}
			
			GameState.scrollX = 0;
			GameState.scrollY = 0;
			GameCanvas.drawOffsetY = 0;
			GameCanvas.drawOffsetX = 0;
			GameCanvas.activeEnemies = 0;
			
			statCounts[4] = 0;
			
			gridCellFree = new boolean[9];
			for (int i = 0; i < 9; i++)
			{
				gridCellFree[i] = true;
			}
		}
		
		GameCanvas.killCount = 0;
		GameCanvas.endCountdown = 0;
		GameCanvas.flags[10] = statDirty[0] = true;
		GameCanvas.flags[20] = GameCanvas.flags[19] = GameCanvas.flags[13] = false;
	}

	private static final void clearUnitFlags()
	{
		// Only the first heroCount slots are scanned, and null slots are skipped.
		for (int i = 0; i < GameCanvas.heroCount; i++) {
			if (GameState.units[i] != null) {
				GameState.units[i].processed = false;
			}
		}
	}

	private static final int findUnitById(int id)
	{
		for (int i = 0; i < GameCanvas.heroCount; i++)
		{
			if (GameState.units[i] != null)
				if (GameState.units[i].id == id)
				return i;
		}
		// -1 means no unit in the first heroCount slots has this id.
		return -1;
	}

	private static final void resetState()
	{
		GameCanvas.markerUnit.target = -1;

		if (GameCanvas.mode == 3)
		{
			Unit.levelCap = 15;
		}
		
		GameCanvas.flags[25] = GameCanvas.stageIndex != 0;
		GameCanvas.focusAnimation = -1;
		Unit.boundLeft = -10;
		Unit.boundTop = -28;
		Unit.boundOffset = -21;
		Unit.boundRight = 146;
		Unit.boundBottom = 110;
		Unit.targetIndex = -1;
		for (int i = 0; i < 3; i++) {
			Unit.stats[i] = Unit.baseStats[i];
			Unit.armour[i] = Unit.baseArmour[i];
		}
		Unit.charges = 4;
		Unit.maxCharges = 4;
		for (int i = 0; i < 3; i++) {
			Unit.powerUps[i] = false;
		}
		GameCanvas.lastMarkerAnimation = 0;
		GameCanvas.flags[9] = GameCanvas.mode != 3;
		GameCanvas.statDirty = new boolean[3];
		GameCanvas.markAllDirty();
		Unit.resetPending = true;
		GameCanvas.clearUnitFlags();
		GameCanvas.actionFlags = new boolean[7];
		GameCanvas.pendingOrders = new boolean[3];
		if (GameCanvas.mode == 3)
			GameCanvas.actionFlags[0] = true;
		else
			GameCanvas.actionFlags[0] = false;
		Unit.slotTypes = new byte[9];
		Unit.slotValues = new short[9];
		Unit.cooldowns = new short[9];
		for (int i = 0; i < 9; i++)
		{
			Unit.slotTypes[i] = 0;
			Unit.cooldowns[i] = 0;
			Unit.slotValues[i] = 0;
		}
		Unit.killCounts[2] = (byte) 0;
		Unit.killCounts[1] = (byte) 0;
		Unit.killCounts[0] = (byte) 0;
				
		GameCanvas.flags[20] = GameCanvas.flags[19] = GameCanvas.flags[13] = false;
		GameCanvas.flags[20] = GameCanvas.mode == 4;
		GameCanvas.endCountdown = 0;
		GameCanvas.flags[11] = GameCanvas.flags[14] = true;
		eventIndex = -1;
		lastStepRun = -1;
		eventStep = -1;
	}

	public final void run()
    {
        GameCanvas.exitRequested = false;
        long lastFpsTime = 0L;
        
        while (!GameCanvas.exitRequested)
        {
            if (GameCanvas.busyFrames > 0)
				GameCanvas.busyFrames--;
            
            // serviceRepaints blocks until paint finishes, so each iteration draws exactly one
            // frame, held to at least 50 ms (divided by speedFactor) from the start of the previous one.
            this.repaint();
         	this.serviceRepaints();
         	try
         	{
         		Thread.sleep(Math.max(0L, lastFpsTime + 50L / speedFactor - System.currentTimeMillis()));
         	}
         	catch (InterruptedException e)
         	{
         	}
         	lastFpsTime = System.currentTimeMillis();
         	
         	// key 9 toggles the animation speed
         	if ((GameCanvas.keyPressed & 0x10000) != 0)
         	{
         		speedFactor = speedFactor == 20 ? 1 : 20;
         	}
        }
      
        CMIDlet.instance.destroyApp(true);
}

	/** LOADER */
	public static final byte[] loadResource(final String path)
	{
		byte[] data = null;
		try
		{
			resourceStream = GameCanvas.class.getResourceAsStream(path);
			// the resource starts with its length as a little-endian 32-bit value
			int length = (resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8) + (((resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8)) << 16);
			data = new byte[length];
			resourceStream.read(data);
			resourceStream.close();
			resourceStream = null;
		}
		catch (Exception exception)
		{
		}
		return data;
	}

	public static final void drawTile(Graphics graphics, int sheet, int region, int x, int y)
	{
		graphics.drawImage(imageSets[sheet][region], x, y, 20);
	}
	
	public static final void drawImageRegion(Graphics graphics, byte imageIndex, int srcX, int srcY, int w, int h, int dstX, int dstY)
	{
		graphics.drawRegion(images[imageIndex], srcX, srcY, w, h, 0, dstX, dstY, 20);
	}
	
	public static final void drawClippedImage(Graphics graphics, byte imageIndex, int srcX, int srcY, int w, int h, int dstX, int dstY, int flip, boolean fullScreen)
	{
		// && binds tighter than ||, so fullScreen exempts only the bottom-edge test. The
		// left, top and right tests always apply.
		if (dstX + w < 0 || dstY + h < 0 || dstX >= 176 || dstY >= 204 && !fullScreen)
		{
			return;
		}
		if (flip != 0)
		{
			srcX = GameCanvas.images[imageIndex].getWidth() - srcX - w;
		}
		graphics.clipRect(dstX, dstY, w, h);
		graphics.drawImage(GameCanvas.images[imageIndex], dstX - srcX, dstY - srcY, 20);
		if (!fullScreen)
		{
			if (gamePhase == 3 || gamePhase == 5 || gamePhase == 7)
			{
				graphics.setClip(0, 0, 176, 204);
				return;
			}
			if (GameCanvas.mode == 1)
			{
				graphics.setClip(0, 42, 176, 94);
			}
			else if (GameCanvas.mode == 2)
			{
				if (clipColumn == 1 && clipRow == 2)
					graphics.setClip(0, 0, 176, 171);
				else
					graphics.setClip(0, getColumnTop(clipColumn, clipRow) - 24, 176, 24);
			}
			else
			{
				graphics.setClip(0, 0, 176, 171);
			}
		}
		else
		{
			graphics.setClip(0, 0, 176, 204);
		}
	}

	public static final void showMessage(int resId) {

		GameCanvas.textLineCount = 0;
		String txt = getText(resId);
		if (txt != null) {
			wrapText(txt, 172);
			// Spreads the 33 px left over after the 8 px lines evenly across textLineCount + 1 gaps.
			// For example, 2 lines gives (33 - 16) / 3 = 5.
			GameCanvas.messageLineGap = (33 - GameCanvas.textLineCount * 8) / (GameCanvas.textLineCount + 1);
			GameCanvas.messageBlinkTick = 4;
			GameCanvas.messageBlinks = 3 + (GameCanvas.textLineCount > 1 ? GameCanvas.textLineCount - 1 : 0) << 1;
			return;
		}
		GameCanvas.messageBlinkTick = 0;
		GameCanvas.messageBlinks = 0;
	}

    /**
     * Shows the message box over rows 171..204. It returns true while messageBlinks is positive so
     * that drawPanel skips the regular panel. Lines are drawn only on even messageBlinks values,
     * which makes the text blink.
     */
    private static final boolean drawTextBox(Graphics graphics) {
        if (messageBlinks > 0) {
            graphics.setClip(0, 171, 176, 33);
            graphics.setColor(0);
            graphics.fillRect(0, 171, 176, 33);
            GameCanvas.drawStatus(graphics);
            if ((messageBlinks & 1) == 0) {
                int y = 171 + messageLineGap;
                for (int i = 0; i < textLineCount; ++i) {
                    GameCanvas.drawText(graphics, textLines[i], 0, y, (byte)4, 1, 176);
                    y += 8 + messageLineGap;
                }
            }
            GameCanvas.messageBlinkTick -= 1;
            if (GameCanvas.messageBlinkTick < 0) {
                GameCanvas.messageBlinks -= 1;
                // An even count lasts 5 calls and an odd count 3, because messageBlinkTick runs down
                // past 0. The text is therefore shown longer than it is hidden.
                GameCanvas.messageBlinkTick = (messageBlinks & 1) == 0 ? 4 : 2;
            }
            if (GameCanvas.messageBlinks <= 0) {
                flags[11] = true;
            }
            return true;
        }
        return false;
    }

    public static final void markAllDirty() {
        for (int b = 0; b < statDirty.length; ++b) {
            statDirty[b] = true;
        }
    }

    private static final void drawStatus(Graphics graphics) {
        panelUnit.setPosition(GameCanvas.drawOffsetX, GameCanvas.drawOffsetY + 204 - 33);
        panelUnit.sprite.setFrame(panelUnit.kind == 12 ? 11 : 4, 0);
        panelUnit.sprite.draw(graphics, 0);
    }

    private static final void drawPanel(Graphics graphics) {
        if (mode == 0 || mode == 3 || mode == 4) {
            if (drawTextBox(graphics)) {
                return;
            }
            if (eventIndex < 0) {
                Unit unit = GameState.units[selectedUnit];
                // During bar or panel flashes, at lastMarkerAnimation 7, or with no living active unit,
                // both flags are set so the panel is redrawn in full every frame.
                if (Unit.barFlashTimer > 0 || Unit.panelFlashTimer > 0 || lastMarkerAnimation == 7 || unit == null || unit.health <= 0) {
                    flags[12] = true;
                    flags[11] = true;
                }
                graphics.setClip(0, 171, 176, 33);
                if (flags[19]) {
                    flags[11] = true;
                }
                if (flags[11] || flags[10] || mode == 4) {
                    graphics.setColor(0);
                    if (unit != null) {
                        if (mode == 3) {
                            Unit.drawTargetPanel(graphics);
                        } else {
                            Unit.drawUnitPanel(graphics);
                        }
                    }
                    flags[10] = false;
                    flags[11] = false;
                } else if (flags[9] && mode != 4) {
                    Unit.drawPanelUpdate(graphics);
                    flags[9] = false;
                }
                if (unit != null) {
                    if (unit.flashTimer > 0) {
                        GameCanvas.drawBorder(graphics);
                    }
                    if (mode == 3) {
                        if (statDirty[0]) {
                            Unit.drawBar(graphics, (byte)0, (short)66, (short)185, (short)66, (short)4);
                            unit.update();
                            return;
                        }
                    } else if ((mode == 0 || mode == 4 || flags[19]) && mode != 4) {
                        for (byte b = 0; b < 3; ++b) {
                            if (!statDirty[b]) continue;
                            Unit.drawPartySlot(graphics, b);
                            statDirty[b] = false;
                        }
                    }
                }
            }
            return;
        }
        if (mode != 1 && mode != 2) return;
        if (flags[10]) {
            panelUnit.sprite.animation = mode == 2 ? 1 : 0;
            graphics.setClip(0, 171, 176, 33);
            graphics.setColor(0);
            graphics.fillRect(0, 171, 176, 33);
            panelUnit.setPosition(GameCanvas.drawOffsetX, 171);
            panelUnit.sprite.draw(graphics, panelUnit.sprite.drawFlags);
            flags[10] = false;
        }
        if (statDirty[0]) {
            panelUnit.sprite.animation = 2;
            panelUnit.setPosition(GameCanvas.drawOffsetX, 171);
            panelUnit.sprite.draw(graphics, panelUnit.sprite.drawFlags);
            Unit.drawBar(graphics, (byte)0, (short)13, (short)182, (short)64, (short)5);
            statDirty[0] = false;
        }
        graphics.setClip(0, 171, 176, 33);
        panelUnit.sprite.animation = 3;
        panelUnit.setPosition(GameCanvas.drawOffsetX, 171);
        panelUnit.sprite.draw(graphics, panelUnit.sprite.drawFlags);
        int textX = (Sprite.partX[18][2][0] & 0xFF) + (Sprite.imageWidth[18][Sprite.partImage[18][2][0]] >> 2);
        int textY = 171 + Sprite.partY[18][2][0];
        // Shows statCounts[0] minus statTotals[0].
        GameCanvas.drawText(graphics, Integer.toString(GameCanvas.statCounts[0] - GameCanvas.statTotals[0]), textX, textY, (byte)4, 4, 20);
        if (mode == 2) {
            GameCanvas.drawText(graphics, Integer.toString(GameCanvas.statCounts[4]), (Sprite.partX[18][2][1] & 0xFF) + (Sprite.imageWidth[18][Sprite.partImage[18][2][1]] >> 1), 171 + Sprite.partY[18][2][1], (byte)4, 4, 20);
        }
        if (GameState.units[0] == null || mode != 2 || GameState.units[0].flashTimer <= 0) return;
        GameCanvas.drawBorder(graphics);
    }

    private static final void drawBorder(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, 176, 4);
        graphics.fillRect(0, 0, 4, 171);
        graphics.fillRect(0, 167, 176, 4);
        graphics.fillRect(172, 0, 4, 171);
    }

    private static final void keepInView() {
        int oldX = markerUnit.sprite.x;
        int oldY = markerUnit.sprite.y;
        short ox = (short)(Sprite.frameOffsetX[markerUnit.kind][Sprite.animFrames[markerUnit.kind][markerUnit.sprite.animation][0]] & 0xFF);
        short oy = (short)(Sprite.frameOffsetY[markerUnit.kind][Sprite.animFrames[markerUnit.kind][markerUnit.sprite.animation][0]] & 0xFF);
        short w = Sprite.frameWidth[markerUnit.kind][Sprite.animFrames[markerUnit.kind][markerUnit.sprite.animation][0]];
        short h = Sprite.frameHeight[markerUnit.kind][Sprite.animFrames[markerUnit.kind][markerUnit.sprite.animation][0]];
        short gx = (short)(GameState.units[GameCanvas.selectedUnit].sprite.x - (Sprite.frameOffsetX[GameState.units[GameCanvas.selectedUnit].kind][Sprite.animFrames[GameState.units[GameCanvas.selectedUnit].kind][GameState.units[GameCanvas.selectedUnit].sprite.animation][0]] & 0xFF));
        short gy = (short)(GameState.units[GameCanvas.selectedUnit].sprite.y - (Sprite.frameOffsetY[GameState.units[GameCanvas.selectedUnit].kind][Sprite.animFrames[GameState.units[GameCanvas.selectedUnit].kind][GameState.units[GameCanvas.selectedUnit].sprite.animation][0]] & 0xFF));
        short gRight = (short)(gx + Sprite.frameWidth[GameState.units[GameCanvas.selectedUnit].kind][Sprite.animFrames[GameState.units[GameCanvas.selectedUnit].kind][GameState.units[GameCanvas.selectedUnit].sprite.animation][0]]);
        short gBottom = (short)(gy + Sprite.frameHeight[GameState.units[GameCanvas.selectedUnit].kind][Sprite.animFrames[GameState.units[GameCanvas.selectedUnit].kind][GameState.units[GameCanvas.selectedUnit].sprite.animation][0]]);
        if (gRight - markerUnit.sprite.x + w - ox > 176) {
            markerUnit.sprite.x = gRight + w - ox - 176;
        } else if (markerUnit.sprite.x - gx + w - ox > 176) {
            markerUnit.sprite.x = gx - w + ox + 176;
        }
        if (gBottom - markerUnit.sprite.y + h - oy > 171) {
            markerUnit.sprite.y = gBottom + h - oy - 204 + 33;
        } else if (markerUnit.sprite.y - gy + h - oy > 171) {
            markerUnit.sprite.y = gy - h + oy + 204 - 33;
        }
        // markerMoved is set only when the cursor actually moved.
        if (oldX == markerUnit.sprite.x && oldY == markerUnit.sprite.y) return;
        markerMoved = true;
    }

    private static final void updateCamera() {
        int xx = 0;
        int yy = 0;
        Unit unit = GameState.units[selectedUnit];
        if (mode == 0 || mode == 3 || mode == 4) {
            if (unit == null) {
                return;
            }
            xx = unit.sprite.x;
            yy = unit.sprite.y;
            if (unit.mode == 3) {
                xx -= 88;
                if (xx < 0) {
                    xx = 0;
                }
                if (xx > GameState.maxScrollX) {
                    xx = GameState.maxScrollX;
                }
                if ((yy -= 85) <= 0) {
                    yy = 0;
                } else if (yy >= GameState.maxScrollY) {
                    yy = GameState.maxScrollY;
                }
            } else if (GameCanvas.flags[8]) {
                // The target is scrollTargetX for x and scrollTargetY for y.
                // The glide runs while either distance is at least
                // 15. Once both are under 15, flags[8] is cleared and the scroll is left unchanged
                // this frame.
                int distanceY = Math.abs(drawOffsetY - scrollTargetY);
                int distanceX = Math.abs(drawOffsetX - scrollTargetX);
                if (distanceY >= 15 || distanceX >= 15) {
                    yy = drawOffsetY;
                    xx = drawOffsetX;
                    int stepsLeft = 15;
                    // step toward the target along a line, at most 15 steps per frame
                    if (glideDeltaX > glideDeltaY) {
                        while (xx != GameCanvas.scrollTargetX && stepsLeft > 0) {
                            if (GameCanvas.glideError >= 0) {
                                yy += GameCanvas.glideStepY;
                                GameCanvas.glideError -= GameCanvas.glideDeltaX;
                            }
                            xx += GameCanvas.glideStepX;
                            GameCanvas.glideError += GameCanvas.glideDeltaY;
                            --stepsLeft;
                        }
                    } else {
                        while (yy != GameCanvas.scrollTargetY && stepsLeft > 0) {
                            if (GameCanvas.glideError >= 0) {
                                xx += GameCanvas.glideStepX;
                                GameCanvas.glideError -= GameCanvas.glideDeltaY;
                            }
                            yy += GameCanvas.glideStepY;
                            GameCanvas.glideError += GameCanvas.glideDeltaX;
                            --stepsLeft;
                        }
                    }
                } else {
                    flags[8] = false;
                    return;
                }
            } else {
                if (eventIndex >= 0) {
                    return;
                }
                int cursorX = markerUnit.sprite.x;
                int cursorY = markerUnit.sprite.y;
                xx = cursorX > xx ? cursorX - (cursorX - xx >> 1) : xx - (xx - cursorX >> 1);
                yy = cursorY > yy ? cursorY - (cursorY - yy >> 1) : yy - (yy - cursorY >> 1);
                if (unit.mode == 1 && flags[19]) {
                    xx = markerUnit.sprite.x;
                    yy = markerUnit.sprite.y;
                }
                xx -= 88;
                yy -= 85;
                if (unit.mode != 1 || !flags[20]) {
                    GameCanvas.keepInView();
                }
                if (flags[20]) {
                    flags[19] = true;
                }
                if (xx < 0) {
                    xx = 0;
                } else if (xx > GameState.maxScrollX) {
                    xx = GameState.maxScrollX;
                }
                if (yy <= 0) {
                    yy = 0;
                } else if (yy >= GameState.maxScrollY) {
                    yy = GameState.maxScrollY;
                }
            }
        } else {
            // Mode 1 scrolls horizontally only and forces drawOffsetY to 0. Any other mode leaves the
            // scroll untouched.
            if (mode != 1) return;
            xx = markerUnit.sprite.x;
            xx -= 88;
            if (xx < 0) {
                xx = 0;
            }
            if (xx > GameState.maxScrollX) {
                xx = GameState.maxScrollX;
            }
        }
        GameCanvas.drawOffsetX = xx;
        GameCanvas.drawOffsetY = yy;
    }

    private static final void accelerate() {
        if (cursorSpeed < 61) {
            cursorSpeed += 5;
        }
    }

    public static final boolean steerCursor(boolean usePlayerUnit, int dx, int dy) {
        int targetX = GameState.units[selectedUnit].sprite.x - GameCanvas.drawOffsetX;
        int targetY = GameState.units[selectedUnit].sprite.y - GameCanvas.drawOffsetY;
        int distanceSquared = 0;
        int offsetY = 0;
        if (usePlayerUnit) {
            if (markerUnit.screenX < 0 || markerUnit.screenY < 0 || markerUnit.screenX > 176 || markerUnit.screenY > 171) {
                return false;
            }
            distanceSquared = targetX - markerUnit.screenX;
            offsetY = targetY - markerUnit.screenY;
            distanceSquared = distanceSquared * distanceSquared + offsetY * offsetY;
            if (distanceSquared < 1499) {
                if (dx != 0) {
                    if (markerUnit.screenY < targetY) {
                        markerUnit.screenY = markerUnit.screenY - 7;
                    } else {
                        markerUnit.screenY = markerUnit.screenY + 7;
                    }
                } else {
                    int direction = GameState.units[selectedUnit].sprite.animation;
                    if (direction != 6 && direction != 0) {
                        cursorPush = 10;
                    } else {
                        cursorPush = 7;
                    }
                    if (markerUnit.screenX < targetX) {
                        markerUnit.screenX = markerUnit.screenX - cursorPush;
                    } else {
                        markerUnit.screenX = markerUnit.screenX + cursorPush;
                    }
                }
            }
        } else {
            if (markerUnit.screenX < 0) {
                markerUnit.screenX = 0;
            }
            if (markerUnit.screenY < 0) {
                markerUnit.screenY = 0;
            }
            if (markerUnit.screenX >= 176) {
                markerUnit.screenX = 175;
            }
            if (markerUnit.screenY >= 171) {
                markerUnit.screenY = 170;
            }
        }
        return true;
    }

    private static final int angleToAnimation(int angle) {
        int value = 0;
        switch (angle) {
            case 90: {
                value = 1;
                return value;
            }
            case 65: {
                value = 3;
                return value;
            }
            case 135: {
                value = 5;
                return value;
            }
            case 100: {
                value = 7;
                return value;
            }
            case 115: {
                value = 6;
                return value;
            }
            case 45: {
                value = 4;
                return value;
            }
            case 80: {
                value = 2;
            }
        }
        return value;
    }

    public static final void moveCursor(int dx, int dy) {
        Unit unit = GameState.units[selectedUnit];
        if (mode == 3) {
            markerUnit.screenX += dx;
            markerUnit.screenY += dy;
            if (!GameCanvas.steerCursor(true, dx, dy)) {
                markerUnit.screenX -= dx;
                markerUnit.screenY -= dy;
            }
            return;
        }
        Unit machine = null;
        boolean holding = unit != null && unit.state == 12 && unit.kind != 11;
        flags[14] = true;
        // Step size grows with cursorSpeed: 0 gives 1 pixel and 65 gives 17. The sign follows dx and
        // dy, and a zero input gives a zero step.
        int stepX = dx > 0 ? (cursorSpeed >> 2) + 1 : (dx == 0 ? 0 : -(cursorSpeed >> 2) - 1);
        int stepY = dy > 0 ? (cursorSpeed >> 2) + 1 : (dy == 0 ? 0 : -(cursorSpeed >> 2) - 1);
        // While aiming (state 12, kind not 11), input changes machine's range and angle instead of
        // the cursor. Vertical input changes ranges[0] by the step size. Horizontal input turns by
        // 5 degrees, with +x lowering the angle.
        if (holding) {
            machine = GameState.units[unit.frame];
            machine.ranges[0] -= stepY;
            stepX = dx == 0 ? 0 : (dx > 0 ? -5 : 5);
            machine.angle += stepX;
        } else {
            markerUnit.sprite.x += stepX;
            markerUnit.sprite.y += stepY;
        }
        if (mode == 4 || mode == 0) {
            if (holding) {
                if (machine.ranges[0] < 44 || machine.ranges[0] > 109) {
                    machine.ranges[0] += stepY;
                }
                if (machine.angle < 40 || machine.angle > 140) {
                    machine.angle -= stepX;
                }
                markerUnit.sprite.x = machine.sprite.x + cosine(machine.angle) * machine.ranges[0] / 10000000;
                markerUnit.sprite.y = machine.sprite.y - sine(machine.angle) * machine.ranges[0] / 10000000;
                int angle = machine.angle <= 90 ? GameCanvas.snapAngle(machine.angle) : 180 - GameCanvas.snapAngle(180 - machine.angle);
                machine.sprite.setFrame(GameCanvas.angleToAnimation(angle), machine.sprite.frame);
                machine.sprite.changed = true;
            }
            GameCanvas.clampCursorToBounds();
            if (!flags[19]) {
                GameCanvas.keepInView();
            }
            // Unless the unit is in state 1, it turns to face the cursor after every move.
            if (unit.state != 1) {
                markerUnit.state = 1;
                unit.direction = Unit.directionTo(markerUnit.sprite.x - unit.sprite.x, markerUnit.sprite.y - unit.sprite.y, false);
                return;
            }
            return;
        }
        if (mode == 1) {
            if (markerUnit.sprite.x >= 176 + GameState.maxScrollX - 15) {
                markerUnit.sprite.x = 176 + GameState.maxScrollX - 15 - 1;
            }
            if (markerUnit.sprite.y >= 129) {
                markerUnit.sprite.y = 128;
            }
            if (markerUnit.sprite.x < 15) {
                markerUnit.sprite.x = 16;
            }
            if (markerUnit.sprite.y < 42) {
                markerUnit.sprite.y = 43;
            }
        } else if (mode == 2) {
            if (markerUnit.sprite.x >= 176) {
                markerUnit.sprite.x = 175;
            }
            if (markerUnit.sprite.y >= 171) {
                markerUnit.sprite.y = 170;
            }
            if (markerUnit.sprite.x < 0) {
                markerUnit.sprite.x = 1;
            }
            if (markerUnit.sprite.y < 0) {
                markerUnit.sprite.y = 1;
            }
        }
    }

    public static final void updateFocus() {
        // With flags[16] set, cursorUnit plays focusAnimation instead of following the unit.
        if (flags[16]) {
            cursorUnit.sprite.setFrame(focusAnimation, 0);
        } else {
            byte typeIndex = (byte)GameState.units[selectedUnit].kind;
            short frame = Sprite.animFrames[typeIndex][GameState.units[selectedUnit].sprite.animation][0];
            int halfW = (Sprite.imageWidth[typeIndex][Sprite.partImage[typeIndex][frame][0]] & 0xFF) >> 1;
            int halfH = (Sprite.imageHeight[typeIndex][Sprite.partImage[typeIndex][frame][0]] & 0xFF) >> 1;
            // Centres cursorUnit on the first part of the active unit's current frame: unit
            // position minus anchor, plus part offset, plus half the part image.
            int newX = GameState.units[selectedUnit].sprite.x + -(Sprite.frameOffsetX[typeIndex][frame] & 0xFF) + (Sprite.partX[typeIndex][frame][0] & 0xFF) + halfW;
            int newY = GameState.units[selectedUnit].sprite.y + -(Sprite.frameOffsetY[typeIndex][frame] & 0xFF) + (Sprite.partY[typeIndex][frame][0] & 0xFF) + halfH;
            cursorUnit.setPosition(newX, newY);
            byte dir = Unit.directionTo(markerUnit.sprite.x - newX, markerUnit.sprite.y - newY, false);
            if (cursorUnit.sprite.animation != dir + 1) {
                cursorUnit.sprite.setFrame(dir + 1, 0);
            }
        }
    }

    public static final void selectUnit(short unitNum) {
        int tries = 0;
        GameCanvas.releaseSelection();
        if (unitNum < 0) {
            do {
                // Cycles forward, wrapping at heroCount and skipping empty slots and kind 11. tries
                // ends the search after heroCount + 1 tries, so if no slot qualifies, selectedUnit
                // can end on an empty or kind 11 slot.
                if (selectedUnit == heroCount - 1) {
                    selectedUnit = 0;
                } else {
                    selectedUnit = (byte)(selectedUnit + 1);
                }
                ++tries;
            } while ((GameState.units[selectedUnit] == null || GameState.units[selectedUnit].kind == 11) && tries <= heroCount);
        } else {
            selectedUnit = (byte)unitNum;
        }
        flags[11] = true;
        Unit.barFlashTimer = 0;
        if (selectedUnit != 1) {
            flags[19] = false;
            flags[20] = false;
        }
    }

    public static final void centerOnUnit() {
        if (GameState.units[selectedUnit] == null) {
            return;
        }
        if (GameState.units[selectedUnit].mode != 3) {
            // Places the cursor 16 pixels (the offset shifted left by 4) from the unit in its
            // facing direction. For units in mode 3 the cursor stays where it is.
            markerUnit.setPosition(GameState.units[selectedUnit].sprite.x + (directions[GameState.units[selectedUnit].direction][0] << 4), GameState.units[selectedUnit].sprite.y + (directions[GameState.units[selectedUnit].direction][1] << 4));
        }
        GameCanvas.clampCursorToBounds();
        // Team 2 units in mode 3 are hidden while the active unit is in mode 2, and shown
        // otherwise.
        if (GameState.units[selectedUnit].mode == 2) {
            for (int i = 0; i < unitCount; ++i) {
                if (GameState.units[i] == null || GameState.units[i].side != 2 || GameState.units[i].mode != 3) continue;
                GameState.units[i].sprite.visible = false;
            }
        } else {
            for (int i = 0; i < unitCount; ++i) {
                if (GameState.units[i] == null || GameState.units[i].side != 2 || GameState.units[i].mode != 3) continue;
                GameState.units[i].sprite.visible = true;
            }
        }
        if (GameState.units[selectedUnit].mode != 3) {
            flags[14] = true;
            markerUnit.sprite.setFrame(0, 0);
        } else {
            markerUnit.sprite.setFrame(11, 0);
        }
        GameCanvas.startLineMove(markerUnit.sprite.x, markerUnit.sprite.y);
    }

    private static final void handleAimInput() {
        GameCanvas.flags[14] = false;
        if (GameCanvas.mode == 1) {
            if ((GameCanvas.keyState & 0x2010) != 0) {
                GameCanvas.accelerate();
                GameCanvas.moveCursor(1, 0);
            } else if ((GameCanvas.keyState & 0x808) != 0) {
                GameCanvas.accelerate();
                GameCanvas.moveCursor(-1, 0);
            } else if ((GameCanvas.keyState & 0x202) != 0) {
                GameCanvas.accelerate();
                GameCanvas.moveCursor(0, -1);
            } else if ((GameCanvas.keyState & 0x8004) != 0) {
                GameCanvas.accelerate();
                GameCanvas.moveCursor(0, 1);
            }
        } else if ((GameCanvas.keyPressed & 0x2010) != 0) {
            // Outside mode 1 the keys move a selection on a 3 by 3 grid. scrollTargetX is the column and
            // scrollTargetY the row, both kept in 0..2. markerUnit.frame changes by 1 per column and
            // 3 per row alongside them.
            if (GameCanvas.scrollTargetX < 2) {
                GameCanvas.scrollTargetX++;
                GameCanvas.markerUnit.frame++;
            }
        } else if ((GameCanvas.keyPressed & 0x808) != 0) {
            if (GameCanvas.scrollTargetX > 0) {
                GameCanvas.scrollTargetX--;
                GameCanvas.markerUnit.frame--;
            }
        } else if ((GameCanvas.keyPressed & 0x202) != 0) {
            if (GameCanvas.scrollTargetY > 0) {
                GameCanvas.scrollTargetY--;
                GameCanvas.markerUnit.frame -= 3;
            }
        } else if ((GameCanvas.keyPressed & 0x8004) != 0 && GameCanvas.scrollTargetY < 2) {
            GameCanvas.scrollTargetY++;
            GameCanvas.markerUnit.frame += 3;
        }
        if ((GameCanvas.keyPressed & 0x1001) != 0) {
            if (GameCanvas.mode == 1) {
                GameCanvas.setPointerActive(!flags[21]);
            } else if (GameState.units[0] != null && GameState.units[0].cooldown == 0) {
                GameCanvas.actionFlags[1] = true;
                GameCanvas.playTrack(5, false);
            }
        }
        if (GameCanvas.mode == 2) {
            GameCanvas.markerUnit.setPosition(GameCanvas.columnX[GameCanvas.scrollTargetX], GameCanvas.rowTops[GameCanvas.scrollTargetY] - 12);
            if (GameCanvas.scrollTargetX == 1 && GameCanvas.scrollTargetY == 2) {
                GameCanvas.markerUnit.sprite.y += 24;
            }
        }
    }

    private static final void setPointerActive(boolean active) {
        if (GameCanvas.badgeUnit == null) {
            return;
        }
        flags[21] = active;
        if (flags[21]) {
            GameCanvas.badgeUnit.sprite.setFrame(1, 0);
        } else {
            GameCanvas.badgeUnit.sprite.setFrame(0, 0);
        }
    }

    public static final void flagSignal(byte signal) {
        if (GameState.awaitedSignal == signal) {
            GameState.signalReceived = true;
        }
    }

	public static final void openDialogAfterEvent(byte result, int maxAge, short textId, boolean needSignal)
	{
		// Fires only if the event result matches, signalReady holds when needSignal is set, and the
		// event ended less than maxAge ago. Clearing eventResult afterwards makes it fire at most
		// once.
		if (GameState.eventResult == result && (needSignal && GameState.signalReady || !needSignal) && clock - GameState.eventEndClock < maxAge)
		{
			openDialog(textId, (short) 4);
			GameState.eventResult = 0;
		}
	}

	public static final void clampCursorToBounds()
	{
		short minX = (short) (Sprite.frameOffsetX[markerUnit.kind][Sprite.animFrames[markerUnit.kind][markerUnit.sprite.animation][0]] & 255);
		short minY = (short) (Sprite.frameOffsetY[markerUnit.kind][Sprite.animFrames[markerUnit.kind][markerUnit.sprite.animation][0]] & 255);
		short width = Sprite.frameWidth[markerUnit.kind][Sprite.animFrames[markerUnit.kind][markerUnit.sprite.animation][0]];
		short height = Sprite.frameHeight[markerUnit.kind][Sprite.animFrames[markerUnit.kind][markerUnit.sprite.animation][0]];
		if (markerUnit.sprite.x < minX)
		{
			markerUnit.sprite.x = minX;
		}

		if (markerUnit.sprite.y < minY)
		{
			markerUnit.sprite.y = minY;
		}

		if (markerUnit.sprite.x >= 176 + GameState.maxScrollX - width + minX)
		{
			markerUnit.sprite.x = 176 + GameState.maxScrollX - width + minX - 1;
		}

		if (markerUnit.sprite.y >= 204 + GameState.mapExtraHeight - 33 - height + minY)
		{
			markerUnit.sprite.y = 204 + GameState.mapExtraHeight - 33 - height + minY - 1;
		}

	}

	private static final void dispatchNav()
	{
		Unit selected = GameState.units[selectedUnit];
		boolean holding = selected != null && selected.state == 12 && selected.kind != 11;
		if (markerUnit.sprite.animation == 7 && !pendingOrders[1])
		{
			boolean found = false;

			for (int i = 0; i < 3; ++i)
			{
				if (GameState.units[i] != null && GameState.units[i].health < GameState.units[i].maxHealth && i == markerUnit.target)
				{
					if (!found)
					{
						found = true;
						selected.healTarget = i;
					}
					else if (GameState.units[i].sprite.y > GameState.units[selected.healTarget].sprite.y)
					{
						GameState.units[selectedUnit].healTarget = i;
					}
				}
			}
		}
		else if (heroCount == 3 && !pendingOrders[1] && GameState.units[2] != null && GameState.units[2].healTarget >= 0)
		{
			GameState.units[2].healTarget = -1;
		}

		if (markerUnit.sprite.animation != 6)
		{
			pendingOrders[0] = false;
			if (Unit.pushTimer > 0)
				Unit.pushTimer = -1;
		}

		if ((keyState & 4097) != 0)
		{
			if (pendingOrders[1] && markerUnit.sprite.animation != 7)
			{
				pendingOrders[1] = false;
			}

			if (pendingOrders[2] && markerUnit.sprite.animation != 2)
			{
				pendingOrders[2] = false;
			}

			if (selected.attached && markerUnit.sprite.animation != 9)
			{
				selected.attached = false;
			}

			if (selectedUnit == 2 && markerUnit.sprite.animation != 6)
			{
				pendingOrders[0] = false;
			}
		}

		if (pendingOrders[1] && GameState.units[2].state == 0)
		{
			actionFlags[5] = true;
			pendingOrders[1] = false;
		}

		if (pendingOrders[2] && selected.state == 0)
		{
			if (GameState.units[Unit.targetIndex] != null)
			{
				actionFlags[3] = true;
				inputDelay = 15;
				selected.sprite.setFrame(Unit.directionTo(GameState.units[Unit.targetIndex].sprite.x - selected.sprite.x, GameState.units[Unit.targetIndex].sprite.y - selected.sprite.y, false) + 68, 0);
				if (selected.variant == 1)
				{
					selected.sprite.animation += 8;
				}
				else if (selected.variant == 2)
				{
					selected.sprite.animation += 16;
				}

				selected.sprite.looping = false;
				Unit.attackDelay = 20;
			}

			pendingOrders[2] = false;
		}

		if (pendingOrders[0] && Unit.pushTimer < 0 && selected.state == 0 && markerUnit.sprite.animation == 6)
		{
			Unit.pushTimer = 24;
			int pushAnim = 0;
			if (pushDirX > 0)
			{
				pushAnim = 1;
			}
			else if (pushDirY > 0)
			{
				pushAnim = 2;
			}
			else if (pushDirX < 0)
			{
				pushAnim = 3;
			}

			if (selected.sprite.animation != 64 + pushAnim && selectedUnit == 2)
			{
				selected.sprite.setFrame(64 + pushAnim, 0);
				playTrack(15, false);
			}
		}

		if (selected != null && mode != 3)
		{
			markerUnit.state = 0;
			// While a stepped scroll runs, cursor input is ignored. markerUnit.state has already
			// been reset by this point.
			if (flags[8])
			{
				return;
			}

			// The animation is saved before updatePlayerTarget so transitions caused this tick can be
			// detected below.
			lastMarkerAnimation = markerUnit.sprite.animation;
			if (cursorSpeed == 1 && flags[14])
			{
				updatePlayerTarget(false);
			}
			else
			{
				updatePlayerTarget(true);
			}

			// While inputDelay is non-negative it counts down and swallows fire keys. A key held
			// in keysDown ends the delay at once.
			if (inputDelay >= 0)
			{
				--inputDelay;
				if ((keyState & 4097) != 0)
				{
					clearKeys();
				}
				else if (keysDown != 0)
				{
					inputDelay = -1;
				}
			}

			if (lastMarkerAnimation == 9 && markerUnit.sprite.animation != 9 && !selected.attached)
			{
				selected.target = -1;
			}

			if ((lastMarkerAnimation == 3 || lastMarkerAnimation == 4) && markerUnit.sprite.animation == 0)
			{
				inputDelay = 15;
			}

			if (lastMarkerAnimation != markerUnit.sprite.animation)
			{
				if (cursorSpeed <= 1 && (lastMarkerAnimation == 4 || lastMarkerAnimation == 3 || lastMarkerAnimation == 5 || lastMarkerAnimation == 2 || lastMarkerAnimation == 6) && markerUnit.sprite.animation == 0)
				{
					clearKeys();
				}

				if (lastMarkerAnimation == 2 || markerUnit.sprite.animation == 2)
				{
					flags[10] = true;
				}
			}

			flags[14] = false;
			if ((keyState & 8208) != 0)
			{
				accelerate();
				moveCursor(1, 0);
			}
			else if ((keyState & 2056) != 0)
			{
				accelerate();
				moveCursor(-1, 0);
			}
			else if ((keyState & 514) != 0)
			{
				accelerate();
				moveCursor(0, -1);
			}
			else if ((keyState & 32772) != 0)
			{
				accelerate();
				moveCursor(0, 1);
			}
			else if ((keyState & 4097) != 0 && !holding)
			{
				if (mode != 3 && markerUnit.sprite.animation != 2)
				{
					flags[9] = true;
				}

				switch (markerUnit.sprite.animation)
				{
					case 0:
						if (keyState == keyPressed && !flags[19] && (lastOrderX != markerUnit.sprite.x || lastOrderY != markerUnit.sprite.y))
						{
							if (GameState.units[selectedUnit].moveTo(markerUnit.sprite.x - (directions[selected.direction][0] << 1), markerUnit.sprite.y - (directions[selected.direction][1] << 1)))
							{
								lastOrderX = markerUnit.sprite.x;
								lastOrderY = markerUnit.sprite.y;
								lastOrderKind = 0;
								openDialogAfterEvent((byte) 1, 80, (short) 193, false);
							}

							keyPressed = 0;
						}
						break;
					case 1:
					case 8:
					case 10:
					case 11:
					case 12:
					case 13:
					case 15:
					case 16:
					default:
						break;
					case 2:
						if (keyState == keyPressed && Unit.attackDelay < 1 && Unit.targetIndex >= 0 && GameState.units[Unit.targetIndex] != null && selected != null)
						{
							byte dir = Unit.directionTo(selected.sprite.x - GameState.units[markerUnit.target].sprite.x, selected.sprite.y - GameState.units[markerUnit.target].sprite.y, false);
							if (dir >= 1 && dir != 7)
							{
								if (dir == 3 || dir == 4 || dir == 5)
								{
									dir = 4;
								}
							}
							else
							{
								dir = 0;
							}

							if (selected.moveTo(GameState.units[markerUnit.target].sprite.x + (directions[dir][0] << 2), GameState.units[markerUnit.target].sprite.y + (directions[dir][1] << 2)))
							{
								pendingOrders[2] = true;
							}
						}
						break;
					case 3:
						if (selected.cooldown == 0 && Unit.primaryStock[Unit.selectedItem[selectedUnit]] > 0)
						{
							selected.direction = Unit.directionTo(markerUnit.sprite.x - selected.sprite.x, markerUnit.sprite.y - selected.sprite.y, false);
							if (selected.state == 1)
							{
								lastOrderX = 0;
								lastOrderY = 0;
							}

							selected.setState((byte) 2);
							--Unit.primaryStock[Unit.selectedItem[selectedUnit]];
							Unit.lastItemUsed = Unit.selectedItem[selectedUnit];
							actionFlags[1] = true;
							flagSignal((byte) 2);

							if (Unit.selectedItem[selectedUnit] == 0)
							{
								playTrack(5, false);
							}

							selected.cooldown = 4;
							recordAction(selectedUnit, 0, 0, 0);
						}
						break;
					case 4:
					case 14:
						// In mode 4 secondary use needs no stock and is not recorded.
						if (selected.cooldown == 0 && (mode == 4 || Unit.secondaryStock[Unit.selectedItem[selectedUnit]] > 0))
						{
							selected.direction = Unit.directionTo(markerUnit.sprite.x - selected.sprite.x, markerUnit.sprite.y - selected.sprite.y, false);
							if (selected.state == 1)
							{
								lastOrderX = 0;
								lastOrderY = 0;
							}

							selected.setState((byte) 2);
							--Unit.secondaryStock[Unit.selectedItem[selectedUnit]];
							Unit.lastItemUsed = Unit.selectedItem[selectedUnit];
							actionFlags[2] = true;
							if (markerUnit.sprite.animation == 14)
							{
								flagSignal((byte) 8);
							}

							if (Unit.selectedItem[selectedUnit] == 0)
							{
								playTrack(5, false);
							}

							selected.cooldown = 25;
							if (mode != 4)
							{
								recordAction(selectedUnit, 0, 0, 0);
							}
						}
						break;
					case 5:
						if (Unit.specialTimer == -10 && Unit.charges > 0)
						{
							--Unit.charges;
							Unit.specialTimer = 32;
							useSpecial(selected);
						}
						break;
					case 6:
						if (keyState == keyPressed && Unit.pushTimer < 0)
						{
							tryPush(selected);
						}
						break;
					case 7:
						if (keyState == keyPressed)
						{
							tryHeal(selected);
							clearKeys();
						}
						break;
					case 9:
						if (lastOrderX != markerUnit.sprite.x || lastOrderY != markerUnit.sprite.y)
						{
							Unit target = GameState.units[selected.target];
							if (GameState.units[selectedUnit].moveTo(target.getCenter(true) - (directions[selected.direction][0] << 1),
							target.sprite.y - (Sprite.frameOffsetY[target.kind][Sprite.animFrames[target.kind]
							[target.sprite.animation][target.sprite.frame]] & 255) + Sprite.frameHeight[target.kind][Sprite.animFrames
							[target.kind][target.sprite.animation][target.sprite.frame]] + (directions[GameState.units[selectedUnit].direction][1] << 1)))
							{
								selected.attached = true;
								Unit.linkedUnit = -1;
								clearKeys();
							}
						}
				}
			}
			else if ((keyPressed & 0x80) != 0)
			{
				if (mode != 4 && flags[25])
				{
					keysDown = 0;
					if (selected.variant == 1 && flags[20])
					{
						flags[19] = false;
						flags[20] = false;
					}

					selectUnit((short) -1);
					centerOnUnit();
				}
			}
			else if ((keyPressed & 0x40000) != 0 && !flags[20])
			{
				switch (markerUnit.sprite.animation)
				{
					case 0:
						// A group order repeats only if the cursor moved or the last order was not
						// a group order. Units of kind 11 are never counted or moved.
						if (lastOrderX != markerUnit.sprite.x || lastOrderY != markerUnit.sprite.y || lastOrderKind != 1)
						{
							int aliveUnits = 0;

							for (int i = 0; i < heroCount; ++i)
							{
								if (GameState.units[i] != null && GameState.units[i].kind != 11)
								{
									++aliveUnits;
								}
							}

							int attempts = 0;
							int placed;

							// try formations in turn until every unit finds a free spot
							do
							{
								switch (aliveUnits)
								{
									case 1:
										formationOffsets[0] = 0;
										formationOffsets[1] = 0;
										break;
									case 2:
										formationOffsets[0] = -8;
										formationOffsets[1] = 0;
										formationOffsets[2] = 8;
										formationOffsets[3] = 0;
										break;
									case 3:
										for (int i = 0; i < aliveUnits << 1; i += 2)
										{
											formationOffsets[i] = (short) offsetsX[offsetIndex][i >> 1];
											formationOffsets[i + 1] = (short) offsetsY[offsetIndex][i >> 1];
										}

										++offsetIndex;
										if (offsetIndex == offsetCount)
										{
											offsetIndex = 0;
										}
										break;
									default:
								}

								placed = 0;
								++attempts;

								for (int i = 0; i < heroCount; ++i)
								{
									if (GameState.units[i] != null && GameState.units[i].kind != 11 && GameState.units[i]
											.moveTo(markerUnit.sprite.x - (directions[GameState.units[i].direction][0] << 1) + formationOffsets[placed << 1],
											markerUnit.sprite.y - (directions[GameState.units[i].direction][1] << 1) + formationOffsets[(placed << 1) + 1]))
									{
										++placed;
									}
								}
							} while (placed != aliveUnits && attempts < offsetCount);

							if (placed > 0)
							{
								lastOrderX = markerUnit.sprite.x;
								lastOrderY = markerUnit.sprite.y;
								lastOrderKind = 1;
								clearUnitFlags();
							}
						}
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					default:
				}
			}
			else if ((keyPressed & 32) != 0 && selectedUnit != 2)
			{
				cycleItem();
			}

			// A held unit (state 12) is released by fire in keyPressed. Otherwise the cursor keeps
			// picking a target near it.
			if (holding)
			{
				if ((keyPressed & 4097) != 0)
				{
					releaseSelection();
					clearKeys();
				}
				else
				{
					markerUnit.pickTarget((byte) 0, (byte) 5, (byte) 4);
					if (markerUnit.target >= 0 && GameState.units[markerUnit.target].category == 2)
					{
						actionFlags[6] = true;
					}
				}
			}

			if (markerUnit.sprite.animation == 7 && selected.cooldown > 0)
			{
				markerUnit.sprite.setFrame(markerUnit.sprite.animation, 0);
			}
			else
			{
				markerUnit.sprite.update();
			}

		}
	}

	private static final void tryHeal(Unit healer)
	{
		Unit target = GameState.units[markerUnit.target];
		if (healer != null && target != null && healer.cooldown == 0 && Unit.healCharges > 0)
		{
			byte dir = Unit.directionTo(healer.sprite.x - target.sprite.x, healer.sprite.y - target.sprite.y, false);
			if (healer.isAdjacent() || healer.moveTo(target.sprite.x +
																			 (directions[dir][0] << 2), target.sprite.y +
																																(directions[dir][1] << 2)))
					{
				pendingOrders[1] = true;
			}
		}

	}

	private static final void tryPush(Unit unit)
	{
		pushDirX = markerUnit.sprite.x - unit.sprite.x;
		pushDirY = markerUnit.sprite.y - unit.sprite.y;
		if (Math.abs(pushDirX) > Math.abs(pushDirY))
		{
			pushDirY = 0;
			if (pushDirX > 0)
			{
				pushDirX = 2;
			}
			else
			{
				pushDirX = -2;
			}
		}
		else
		{
			pushDirX = 0;
			if (pushDirY > 0)
			{
				pushDirY = 1;
			}
			else
			{
				pushDirY = -1;
			}
		}

		if (unit.moveTo(markerUnit.getCenter(true) - pushDirX, markerUnit.getCenter(false) - pushDirY))
		{
			pendingOrders[0] = true;
		}

	}

	private static final void useSpecial(Unit unit)
	{
		unit.direction = Unit.directionTo(markerUnit.sprite.x - unit.sprite.x, markerUnit.sprite.y - unit.sprite.y, false);
		unit.setState((byte) 0);
		Unit.targetX = markerUnit.sprite.x;
		Unit.targetY = markerUnit.sprite.y;
		recordAction(selectedUnit, 0, 0, 0);
		playTrack(9, false);
	}

	private static final void releaseSelection()
	{
		Unit unit;
		if ((unit = GameState.units[selectedUnit]) != null)
		{
			unit.target = -1;
			unit.attached = false;
			if (GameState.units[selectedUnit].state == 12)
			{
				unit.setState((byte) 0);
				markerUnit.sprite.x = unit.sprite.x;
				markerUnit.sprite.y = unit.sprite.y;
			}
		}

	}

	public static final void cycleItem()
	{
		int tries = 0;
		byte startItem = Unit.selectedItem[selectedUnit];
		short stock;

		do
		{
			++tries;
			++Unit.selectedItem[selectedUnit];
			if (Unit.selectedItem[selectedUnit] == Unit.itemCount)
			{
				Unit.selectedItem[selectedUnit] = 0;
			}

			if (selectedUnit == 0)
			{
				stock = Unit.primaryStock[Unit.selectedItem[selectedUnit]];
			}
			else
			{
				stock = Unit.secondaryStock[Unit.selectedItem[selectedUnit]];
			}
		} while ((Unit.selectedItem[selectedUnit] == startItem || stock == 0) && tries < 4);

		if (tries >= 4)
		{
			Unit.selectedItem[selectedUnit] = 0;
			if (selectedUnit == 1 && flags[20] && Unit.secondaryStock[Unit.selectedItem[selectedUnit]] == 0)
			{
				flags[19] = false;
				flags[20] = false;
				markerUnit.setPosition(GameState.units[selectedUnit].sprite.x +
									 (directions[GameState.units[selectedUnit].direction][0] << 4),
							GameState.units[selectedUnit].sprite.y +
									 (directions[GameState.units[selectedUnit].direction][1] << 4));
				startLineMove(markerUnit.sprite.x, markerUnit.sprite.y);
				markerUnit.sprite.setFrame(0, 0);
				flags[14] = true;
			}
		}
		else
		{
			playTrack(23, false);
		}

		flags[10] = true;
	}

	public static final void recordAction(int unitIndex, int action, int x, int y)
	{
		lastAction[0] = unitIndex;
		lastAction[1] = action;
		if (x > 0)
		{
			lastAction[2] = x;
			lastAction[3] = y;
		}
		else
		{
			lastAction[2] = GameState.units[unitIndex].sprite.x;
			lastAction[3] = GameState.units[unitIndex].sprite.y;
		}

	}

	// prepares a stepped scroll from the current view position towards the target point
	private static final void startLineMove(int x, int y)
	{
		x = x - 176 / 2;
		if (x < 0)
		{
			x = 0;
		}

		if (x > GameState.maxScrollX)
		{
			x = GameState.maxScrollX;
		}

		y = y - 85;
		if (y <= 0)
		{
			y = 0;
		}
		else if (y >= GameState.maxScrollY)
		{
			y = GameState.maxScrollY;
		}

		scrollTargetX = x;
		scrollTargetY = y;

		glideDeltaY = scrollTargetY - drawOffsetY;
		glideDeltaX = scrollTargetX - drawOffsetX;
		if (glideDeltaY < 0)
		{
			glideDeltaY = -glideDeltaY;
			glideStepY = -1;
		}
		else
		{
			glideStepY = 1;
		}

		if (glideDeltaX < 0)
		{
			glideDeltaX = -glideDeltaX;
			glideStepX = -1;
		}
		else
		{
			glideStepX = 1;
		}

		if (glideDeltaX == 0 && glideDeltaY == 0)
		{
			flags[8] = false;
			return;
		}

		// Bresenham-style setup. Both distances are doubled so the starting error stays an
		// integer. Example: from scroll (0,0) to target view (100,40), glideDeltaX becomes 200 and
		// glideDeltaY becomes 80, so glideError starts at 80 - 100 = -20.
		glideDeltaY <<= 1;
		glideDeltaX <<= 1;
		if (glideDeltaX > glideDeltaY)
		{
			glideError = glideDeltaY - (glideDeltaX >> 1);
		}
		else
		{
			glideError = glideDeltaX - (glideDeltaY >> 1);
		}

		flags[8] = true;
	}

	/**
	 * These readers and writers share the dataOffset cursor. Each call advances it by the bytes
	 * consumed, so calls must be made in the same order the data was laid out.
	 */
	public static final short readUnsignedByte(byte[] bytes)
	{
		return (short) (bytes[dataOffset++] & 255);
	}

	public static final short readShort(byte[] bytes)
	{
		int value = (bytes[dataOffset] & 255) +
										 ((bytes[dataOffset + 1] & 255) << 8);
		dataOffset += 2;
		return (short) value;
	}

	public static final int readInt(byte[] bytes)
	{
		int value = (bytes[dataOffset] & 255) |
							 ((bytes[dataOffset + 1] & 255) << 8) |
							 ((bytes[dataOffset + 2] & 255) << 16) |
							 ((bytes[dataOffset + 3] & 255) << 24);
		dataOffset += 4;
		return value;
	}

	private static final void writeInt(long value)
	{
		writeShort((int) (value & 65535L));
		writeShort((int) (value >> 16 & 65535L));
	}

	private static final void writeShort(int value)
	{
		gameData[dataOffset++] = (byte) (value & 255);
		gameData[dataOffset++] = (byte) (value >> 8 & 255);
	}

	private static final void writeBytes(byte[] bytes)
	{
		gameData[dataOffset++] = (byte) bytes.length;
		System.arraycopy(bytes, 0, gameData, dataOffset, bytes.length);
		dataOffset += bytes.length;
	}

	private static final String readString()
	{
		// Reads the one-byte length, then that many bytes in the platform default charset, and
		// leaves dataOffset just past the text.
		String text = new String(gameData, dataOffset + 1,
														 gameData[dataOffset]);
		dataOffset += gameData[dataOffset] + 1;
		return text;
	}
    
    private static final void syncRecords(boolean save, boolean withGameState)
	{
		// Offset 12 is where the playerName, totalScore and score table begin. gameData[10] gives the
		// number of score entries, and each entry is a name, a number and a flag byte.
		dataOffset = 12;
		RecordEnumeration enumeration = null;
		RecordStore recordStore = null;
		
		try
		{
			recordStore = RecordStore.openRecordStore("DF", true);
			enumeration = recordStore.enumerateRecords(null, null, false);
			if (save)
			{
				writeBytes(playerName.getBytes());
				writeShort(totalScore);
				
				for (int i = 0; i < gameData[10]; i++)
				{
					writeBytes(recordNames[i].getBytes());
					writeInt(recordScores[i]);
					gameData[dataOffset++] = recordLevels[i];
				}
				
				// The game state section is included only when the caller asks for it and
				// gameData[11] is not 100.
				if (withGameState && gameData[11] != 100)
				{
					transferState(save);
				}
				
				if (enumeration.hasNextElement())
				{
					recordStore.setRecord(enumeration.nextRecordId(), gameData, 0, 1138);
				}
				else
				{
					recordStore.addRecord(gameData, 0, 1138);
				}
			}
			else if (enumeration.hasNextElement())
			{
				recordStore.getRecord(enumeration.nextRecordId(), gameData, 0);
				
				// The game state always starts at byte 138, so the header, playerName, totalScore and
				// score entries written from offset 12 must end at or before byte 137.
				playerName = readString();
				totalScore = readShort(gameData);

				for (int i = 0; i < gameData[10]; i++)
				{
					recordNames[i] = readString();
					recordScores[i] = readInt(gameData);
					recordLevels[i] = gameData[dataOffset++];
				}
				
				if (withGameState && gameData[11] != 100)
				{
					transferState(save);
				}
			}
			else
			{
				flags[0] = true;
			}
			
			enumeration.destroy();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		
		try
		{
			if (recordStore != null)
			{
				recordStore.closeRecordStore();
			}
		}
		catch (Exception exception) {}
	}

	private static final void transferState(boolean save)
	{
		// While gameData[7] is nonzero, no game state is saved or loaded.
		if (gameData[7] != 0)
		{
			return;
		}
		
		// the game state is stored after the high score table
		dataOffset = 138;

		if (save)
		{
			// saving
			gameData[dataOffset++] = gameData[9];
			gameData[dataOffset++] = storyStep;
			writeShort(totalScore);
			
			for (int i = 0; i < triggerCount; i++)
			{
				gameData[dataOffset++] = (byte) (GameState.claimed[i] ? 1 : 0);
			}
			// Slot flags take a fixed 20 bytes. With triggerCount 6, six flag bytes are written and
			// 14 are skipped, so triggerCount must not exceed 20.
			dataOffset += 20 - triggerCount;
			
			for (int i = 0; i < GameState.units.length; i++)
			{
				// An extra unit with the same index replaces the world unit. Each unit writes a
				// presence byte, health, and then either its position (type 0) or its count
				// byte (type 2, variant 4).
				Unit unit = GameState.units[i];
				
				for (int j = 0; j < GameState.reserveCount; j++)
				{
					if (GameState.reserve[j] != null && GameState.reserve[j].id == i)
					{
						unit = GameState.reserve[j];
						break;
					}
				}
				
				if (unit != null && (unit.health > 0 || unit.count > 0))
				{
					gameData[dataOffset++] = 1;
					writeShort(unit.health);
					
					if (unit.type == 0)
					{
						writeShort(unit.sprite.x);
						writeShort(unit.sprite.y);
					}
					else if (unit.type == 2 && unit.variant == 4)
					{
						gameData[dataOffset++] = unit.count;
					}
				}
				else
				{
					gameData[dataOffset++] = 0;
				}
			}
			
			for (int i = 0; i < statCounts.length; i++)
			{
				writeShort(statCounts[i]);
			}
			
			writeShort(drawOffsetX);
			writeShort(drawOffsetY);
			writeShort(markerUnit.sprite.x);
			writeShort(markerUnit.sprite.y);
			writeShort(statSum);
			gameData[dataOffset++] = selectedUnit;
			writeInt(playTime);
			gameData[dataOffset++] = (byte) (pendingOrders[0] ? 1 : 0);
			gameData[dataOffset++] = (byte) (pendingOrders[2] ? 1 : 0);
			gameData[dataOffset++] = (byte) (flags[20] ? 1 : 0);
			gameData[dataOffset++] = (byte) (flags[19] ? 1 : 0);
			gameData[dataOffset++] = (byte) (flags[5] ? 1 : 0);
			gameData[dataOffset++] = markerUnit.sprite.startedAnimation;
			gameData[dataOffset++] = (byte) markerUnit.target;
			gameData[dataOffset++] = (byte) (pendingOrders[1] ? 1 : 0);
			gameData[dataOffset++] = Unit.pushTimer;
			gameData[dataOffset++] = Unit.commandParam;
			gameData[dataOffset++] = Unit.specialTimer;
			gameData[dataOffset++] = GameState.units[selectedUnit].state;
			gameData[dataOffset++] = (byte) GameState.units[selectedUnit].target;
			
			for (int i = 0; i <= 2; i++)
			{
				writeShort(Unit.markerX[i]);
				writeShort(Unit.markerY[i]);
			}
			
			writeShort(Unit.focusX);
			writeShort(Unit.focusY);
		}
		else
		{
			// loading
			gameData[9] = gameData[dataOffset++];
			storyStep = gameData[dataOffset++];
			totalScore = readShort(gameData);

			for (int i = 0; i < triggerCount; i++)
			{
				GameState.claimed[i] = gameData[dataOffset++] == 1;	
			}
			dataOffset += 20 - triggerCount;
			
			if (flags[26])
	        {
				flags[25] = true;
	        }
			
			for (short s = 0; s < GameState.claimed.length; s++)
			{
				if (GameState.claimed[s])
				{
					eventIndex = s;
					eventStep = GameState.eventTargets[eventIndex];
					lastStepRun = -2;
					letterboxPhase = 16;
					
					updateSlot();
				}
			}
			
			for (int i = 0; i < GameState.units.length; i++)
			{
				Unit unit = GameState.units[i];
				
				// A zero presence byte means the unit was gone at save time, so it is recorded as
				// removed and its slot cleared.
				if (gameData[dataOffset++] == 0)
				{
					if (GameState.units[i] != null)
					{
						recordRemoval(GameState.units[i]);
						GameState.units[i] = null;
					}					
				}
				else
				{
					if (unit == null)
					{
						for (int j = 0; j < GameState.reserve.length; j++)
						{
							if (GameState.reserve[j] != null && GameState.reserve[j].id == i)
							{
								unit = GameState.reserve[j];
								break;
							}
						}
					}
					
					unit.health = readShort(gameData);
					
					if (unit.type == 0)
					{
						unit.sprite.x = readShort(gameData);
						unit.sprite.y = readShort(gameData);
						unit.updatePosition();
					}
					else if (unit.type == 2 && unit.variant == 4)
					{
						unit.count = gameData[dataOffset++];
						if (unit.health <= 0)
						{
							unit.visible = false;
							unit.destroyed = true;
							unit.destroyedAt = System.currentTimeMillis();
						}
					}
				}
			}

			for (int i = 0; i < statCounts.length; i++)
			{
				statCounts[i] = readShort(gameData);
				statTotals[i] = statCounts[i];
			}
			
			drawOffsetX = readShort(gameData);
			drawOffsetY = readShort(gameData);
			short cursorX = readShort(gameData);
			short cursorY = readShort(gameData);
			statSum = readShort(gameData);
			selectedUnit = gameData[dataOffset++];
			playTime = readInt(gameData);
			
			for (int i = 0; i < GameState.units.length; i++)
			{
				if (GameState.units[i] != null)
				{
					GameState.units[i].reset();
				}
			}
			
			// The saved cursor coordinates are assigned after centerOnUnit, so they are what
			// remain.
			centerOnUnit();
			markerUnit.sprite.x = cursorX;
			markerUnit.sprite.y = cursorY;
			pendingOrders[0] = gameData[dataOffset++] == 1;
			pendingOrders[2] = gameData[dataOffset++] == 1;
			flags[20] = gameData[dataOffset++] == 1;
			flags[19] = gameData[dataOffset++] == 1;
			flags[5] = gameData[dataOffset++] == 1;
			markerUnit.sprite.startedAnimation = gameData[dataOffset++];
			markerUnit.target = gameData[dataOffset++];

			if (markerUnit.target != -1 && GameState.units[markerUnit.target] == null)
			{
				markerUnit.target = -1;	
			}
			
			// restoringSave is true only for the duration of this dispatchNav call.
			restoringSave = true;
			dispatchNav();
			restoringSave = false;
			
			pendingOrders[1] = gameData[dataOffset++] == 1;
			Unit.pushTimer = gameData[dataOffset++];
			Unit.commandParam = gameData[dataOffset++];
			Unit.specialTimer = gameData[dataOffset++];
			// The value -10 means no pending special, so useSpecial is not reissued.
			if (Unit.specialTimer != -10)
			{
				useSpecial(GameState.units[selectedUnit]);
			}
			
			if (Unit.pushTimer < 0 && pendingOrders[0] && markerUnit.target != -1 && GameState.units[markerUnit.target].isPushable())
			{
				tryPush(GameState.units[selectedUnit]);
			}
			
			byte state = gameData[dataOffset++];
			GameState.units[selectedUnit].target = gameData[dataOffset++];
			
			if (state == 12)
			{
				GameState.units[selectedUnit].resumeAction = true;
			}
			
			if (pendingOrders[1] && !actionFlags[5] && state != 0)
			{
				tryHeal(GameState.units[selectedUnit]);
			}
			
			for (int i = 0; i <= 2; i++)
			{
				Unit.markerX[i] = readShort(gameData);
				Unit.markerY[i] = readShort(gameData);
			}
			
			Unit.focusX = readShort(gameData);
			Unit.focusY = readShort(gameData);
		}
	}
    
	private static final void pauseGame()
	{
		// playTime adds up only the time between playStartTime and now.
		playTime += System.currentTimeMillis() - playStartTime;
		loadCoreImages();
		
		if (gameData[4] == 1 && stageOutcome == 1)
		{
			// Bit 0x80 hides this entry unless gameData[4] is 1 and stageOutcome is 1.
			menuItems[14][2] &= ~0x80;
		}
		else
		{
			menuItems[14][2] |= 0x80;
		}
		
		if (gamePhase == 2)
		{
			flags[1] = true;
		}
		
		flags[22] = flags[21];
		setPointerActive(false);
		flags[6] = true;
	}
	
	private static final void loadData()
	{
		resourceData = loadResource("/a.bin");
		
		dataOffset = 0;
		resourceCount = readShort(resourceData);
		resourceTable = new int[resourceCount];
		
		for (int i = 0; i < resourceCount; i++)
		{
			resourceTable[i] = readInt(resourceData);
		}
	}

	private static final void clearData()
	{
		resourceData = null;
		resourceTable = null;
	}

	private static final void loadTexts(boolean loadExtra)
	{
		dataOffset = 0;
		byte[] bytes = null;
		
		pauseFor(50);
		byte bank = gameData[1];
		
		try
		{
			bytes = loadResource(new StringBuffer().append("/texts").append(bank).append(".bin").toString());
			int textCount = readShort(bytes) - 15;
			textChunks = new byte[textCount][];
			readInt(bytes);  // skip an unused int value
			
			for (int i = 0; i < textCount; i++)
			{
				int len = readShort(bytes);
				textChunks[i] = new byte[len];
				System.arraycopy(bytes, dataOffset, textChunks[i], 0, len);
				dataOffset += len;
			}
			
			if (loadExtra)
			{
				textBlocks = new byte[5][3][];
				
				for (int j = 0; j < 3; j++)
				{
					for (int i = 0; i < 5; i++)
					{
						int len = readShort(bytes);
						textBlocks[i][j] = new byte[len];
						System.arraycopy(bytes, dataOffset, textBlocks[i][j], 0, len);
						dataOffset += len;
					}
				}
			}
			
		 	pauseFor(50);
		}
		catch (Exception exception)
		{
		}
	}

	public static final String getText(int i)
	{
		return bytesToString(textChunks[i]);
	}
	
	private static final String bytesToString(byte[] bytes)
	{
		char[] chars = new char[bytes.length];
		
		for (int i = 0; i < bytes.length; i++)
		{
			chars[i] = (char) (bytes[i] & 255);
		}
		
		return String.valueOf(chars);
	}
	
	private static final String getTextVariant(int group)
	{
		if (group > 0 && group <= 3 && currentMenu == 0)
		{
			return bytesToString(textBlocks[menuSelection - 1][group - 1]);
		}
		
		return getText(group);
	}

	private static final void enterMenu(int menuID, int defaultSelection)
	{
		// The previous menu id is kept in returnMenu.
		returnMenu = GameCanvas.currentMenu;
		currentMenu = menuID;
		// A menu row holds the title text at index 0 and entries at 1..length-3. The last two
		// slots are the soft key labels, and menuCommands holds the matching commands at the
		// same indices.
		menuValues = menuItems[currentMenu];
		visibleEntryCount = 0;
		menuSelection = defaultSelection;
		textScroll = 0;
		textLineCount = 0;
		gamePhase = 3;
		
		// bit 0x80 marks a hidden menu entry
		if (gameData[7] == 0 && gameData[4] == 1 && eventIndex < 0)
		{
			menuItems[14][4] &= ~0x80;
		}
		else
		{
			menuItems[14][4] |= 0x80;
		}
		
		if (menuID == 2)
		{
			playTrack(0, true);
		}
		
		if (menuID == 18)
		{
			playTrack(2, true);
		}
		
		if (gameData[11] != 100)
		{
			menuItems[2][4] &= ~0x80;
		}
		
		if (gameData[3] != 1 && gameData[5] != 0 && gameData[2] != -1)
		{
			menuItems[2][2] &= ~0x80;
		}
		else
		{
			menuItems[2][2] |= 0x80;
		}
		
		if (menuValues[0] != 0 && menuValues.length - 3 > 0)
		{
			menuSelection++;
		}
		
		for (int i = 1; i <= menuValues.length - 3; i++)
		{
			if ((menuValues[i] & 0x80) == 0)
			{
				visibleEntryCount++;
			}
		}
		
		flags[3] = visibleEntryCount > 10;
	}

	private static final boolean handleMenuInput()
	{
		if (visibleEntryCount > 0)
		{
			if ((keyPressed & 514) != 0)
			{
				do
				{
					menuSelection--;
					if (menuSelection <= 0)
					{
						menuSelection = menuValues.length - 3;
					}
				} 
				while ((menuValues[menuSelection] & 0x80) != 0);
			}
			else if ((keyPressed & 32772) != 0)
			{
				do
				{
					menuSelection++;
					if (menuSelection > menuValues.length - 3)
					{
						menuSelection = 1;
					}
				} 
				while ((menuValues[menuSelection] & 0x80) != 0);
			}
		}
		else if (textLineCount > 11)
		{
			// With more than 11 lines, textScroll stays within 0..textLineCount-11.
			if (textScroll < textLineCount - 11 && (keyPressed & 32772) != 0)
			{
				textScroll++;
				flags[2] = true;
			}
			else if (textScroll > 0 && (keyPressed & 514) != 0)
			{
				textScroll--;
				flags[2] = true;
			}
		}
		
		if ((keyPressed & 0x20) != 0)
		{
			// The soft key commands live in the last two menu slots.
			return handleCommand(menuCommands[currentMenu][menuValues.length - 2]);
		}
		else if ((keyPressed & 0x40) != 0)
		{
			return handleCommand(menuCommands[currentMenu][menuValues.length - 1]);
		}
		else if ((keyPressed & 0x1001) != 0)
		{
			return handleCommand(menuCommands[currentMenu][menuSelection]);
		}
		
		return false;
	}
	
	private static final int drawLines(Graphics graphics, int y, int lineCount)
	{
		byte offset = flags[1] ? (byte) 0 : (byte) 1;
		
		for (int i = 0; i < lineCount && textScroll + i < textLineCount; i++)
		{
			drawText(graphics, textLines[textScroll + i], 7, y, (byte) 4, 4, 162);
			y += 8 + offset;
		}
		
		return y;
	}
	
	private static final void drawMenu(Graphics graphics, int y)
	{
		loadCoreImages();
		
		if (handleMenuInput() || gamePhase == 6)
		{
			return;
		}
		
		if (currentMenu == 18)
		{
			y -= 9;
		}
		else if (currentMenu == 16)
		{
			y += 50;
		}
		
		fillBackground(graphics, 9856150);
		paintScene(graphics);
		
		if (gamePhase >= 5)
		{
			return;
		}
		
		if (menuValues[0] != 0)
		{
			String title = getText(menuValues[0] & 127);
			
			if (currentMenu == 0)
			{
				title = bytesToString(textBlocks[menuSelection - 1][2]);
			}
			
			drawText(graphics, title, 0, y, (byte) 5, 1, 166);
			y += 23;
		}
		else if (currentMenu == 2)
		{
			y += 23;
		}
		
		int rowY = 0;
		int softKeyIndex = 0;
		int selectionIndex = 1;
		
		for (int i = 1; i < menuValues.length - 2 && selectionIndex <= 10; i++)
		{
			if ((menuValues[i] & 0x80) != 0)
			{
				y -= 12;
				selectionIndex++;
			}
			else
			{
				rowY = y + (selectionIndex - 1) * 12;
				
				if (menuSelection == selectionIndex)
				{
					drawText(graphics, getText(menuValues[i]), 5, rowY, (byte) 4, 1, 166);
					
					if ((currentMenu == 19 || currentMenu == 3) && i == 1)
					{
						continue;
					}
					
					graphics.setClip(0, 0, 176, 204);
					graphics.drawImage(images[22], 5 + (arrowPhase >> 1), rowY, 20);
					graphics.drawImage(images[21], 171 - (arrowPhase >> 1), rowY, 24);
					// arrowPhase cycles 0..7, which moves the arrows inward by 0 to 3 pixels.
					arrowPhase = (arrowPhase + 1) % 8;
				}
				else
				{
					drawText(graphics, getText(menuValues[i]), 5, rowY, (byte) 4, 1, 166);
				}
				
				selectionIndex++;
			}
		}
		
		drawLines(graphics, y, flags[1] ? 9 : 11);
		drawScrollArrows(graphics, textScroll > 0, textScroll + 11 < textLineCount);
		
		softKeyIndex = menuValues.length - 2;
		
		if (menuValues[softKeyIndex] != 0)
		{
			drawText(graphics, getTextVariant(menuValues[softKeyIndex]), 0, 196, (byte) 4, 4, 176);
		}
		
		if (menuValues[softKeyIndex + 1] != 0)
		{
			drawText(graphics, getTextVariant(menuValues[softKeyIndex + 1]), 0, 196, (byte) 4, 8, 176);
		}
	}

	private static final void wrapText(String text, int maxWidth)
	{
		int i = 0;
		int j = 0;
		int lineWidth = 0;
		int lineStart = 0;
		
		// lineWidth holds the width of the current line so far, not a position. A word that would
		// push the line past maxWidth starts a new line.
		for (i = j; i <= text.length() - 1; i = j + 1)
		{
			j = text.indexOf(32, i);
			if (j == -1)
			{
				j = text.length();
			}
			
			if (lineWidth + measureText(text.substring(i, j), (byte) 4) > maxWidth)
			{
				textLines[textLineCount++] = text.substring(lineStart, i);
				lineWidth = 0;
				lineStart = i;
			}
			
			lineWidth += measureText(text.substring(i, j == text.length() ? j : j + 1), (byte) 4);
		}
		
		textLines[textLineCount++] = text.substring(lineStart, i - 1);
	}

	private static final void loadMenuText(int i, boolean resetMenu)
	{
		int j = 0;
		String text = getText(119);
		
		if (i != 0)
		{
			for (int l = 0; l < text.length(); l++)
			{
				if (text.charAt(l) == ' ')
				{
					j++;
					if (j == i)
					{
						i = l + 1;
						break;
					}
				}
			}
		}
		
		j = text.indexOf(32, i);
		textScroll = 0;
		textLineCount = 0;
		
		// each letter of the selected word picks a text starting at index 105
		int k = i;
		for (; k < j; k++)
		{
			wrapText(getText(105 + (text.charAt(k) - 97)), 162);
		}
		
		if (resetMenu)
		{
			menuItems[10][1] = 0;
			menuCommands[10][1] = 0;
			menuCommands[10][0] = 0;
			menuItems[10][2] = 2;
			menuCommands[10][2] = 19;
		}
	}

	private static final void buildName()
	{
		playerName = "";
		
		for (int i = 0; i < 4; i++)
		{
			playerName = new StringBuffer().append(playerName).append(String.valueOf(nameChars[i])).toString();
		}
	}
	
	private static final void drawNameEntry(Graphics graphics)
	{
		if ((keyPressed & 32772) != 0)
		{
			if (nameChars[nameCursor] > 'A')
			{
				nameChars[nameCursor]--;
			}
			else
			{
				nameChars[nameCursor] = 'Z';
			}
			flags[2] = true;
		}
		else if ((keyPressed & 514) != 0)
		{
			if (nameChars[nameCursor] < 'Z')
			{
				nameChars[nameCursor]++;
			}
			else
			{
				nameChars[nameCursor] = 'A';
			}
			flags[2] = true;
		}
		
		if ((keyPressed & 8208) != 0)
		{
			if (nameCursor < 3)
			{
				nameCursor++;
			}
			flags[2] = true;
		}
		else if ((keyPressed & 2056) != 0)
		{
			if (nameCursor > 0)
			{
				nameCursor--;
			}
			flags[2] = true;
		}
		
		int cellX = 68;
		
		for (int j = 0; j < 4; j++)
		{
			drawText(graphics, String.valueOf(nameChars[j]), cellX, 95, (byte) 4, 0, 176);
			if (nameCursor == j)
			{
				graphics.setColor(16711680);
				graphics.drawRect(cellX - 1, 94, 10, 10);
			}
			cellX += 10;
		}
		
		drawScrollArrows(graphics, true, true);
	}

	private static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int outlineColor, int stripeColor, int backgroundColor, boolean hasFill)
	{
		graphics.setClip(0, 0, 176, 204);
		
		if (height % 2 != 0)
		{
			height++;
		}
		
		if (hasFill)
		{
			graphics.setColor(backgroundColor);
			graphics.fillRoundRect(x, y, width, height, 8, 8);
		}
		
		graphics.setColor(outlineColor);
		graphics.drawRoundRect(x, y, width, height, 8, 8);
		graphics.setColor(stripeColor);
		graphics.drawLine(x + 1 + 2, y + 2, x + width - 1 - 2, y + 2);
		
		for (int i = y + 4; i < y + height - 2; i += 2)
		{
			graphics.drawLine(x + 1, i, x + width - 1, i);
		}
		
		graphics.drawLine(x + 1 + 2, y + height - 2, x + width - 1 - 2, y + height - 2);
	}

    // Draws the up/down scroll arrows at the bottom of the screen.
    private static final void drawScrollArrows(Graphics graphics, boolean up, boolean down) {
        loadImage(21);
        graphics.setClip(0, 204 - (images[21].getHeight() << 1) - 1, 176, 204);
        if (down) {
            loadImage(21);
            graphics.drawImage(images[21], 88, 204, 33);
        }
        if (up) {
            loadImage(22);
            graphics.drawImage(images[22], 88, 203 - images[21].getHeight(), 33);
        }
    }

    // Runs a menu command; the low 7 bits select the command. Returns true when the game is resumed.
    private static final boolean handleCommand(int command) {
        switch (command & 0x7f) {
            case 1:
                if (gameData[1] != menuSelection - 1) {
                    gameData[1] = (byte) (menuSelection - 1);
                    loadTexts(false);
                    syncRecords(true, false);
                }
                flags[2] = true;
                if (returnMenu == 8) {
                    enterMenu(8, 1);
                    if (mode == 5) {
                        message = getText(191 + messageType);
                    }
                    returnMenu = flags[1] ? 14 : 2;
                    break;
                }
                enterMenu(1, gameData[0]);
                break;
            case 3:
                if (gameData[4] == 0) {
                    gameData[4] = 1;
                    gameData[5] = 1;
                    totalScore = 0;
                    gameData[9] = 0;
                    gameData[3] = 0;
                    gameData[7] = 0;
                    gameData[2] = stageIndex = 0;
                    syncRecords(true, false);
                    // Command 32 shows the story intro for stageIndex, now 0.
                    handleCommand(32);
                    returnMenu = 2;
                    break;
                }
                enterMenu(3, 0);
                break;
            case 4:
                if (currentMenu == 19) {
                    nameCursor = 0;
                    for (int i = 0; i < 4; i++) {
                        nameChars[i] = 'A';
                    }
                    enterMenu(4, 0);
                    break;
                }
                stageIndex = gameData[2];
                if (gameData[4] == 1 && gameData[3] == 1) {
                    // With gameData[4] and gameData[3] both 1, the text set for index 6 (texts
                    // 138..140) is shown.
                    stageIndex = 6;
                }
                gameData[4] = 1;
                enterMenu(6, 0);
                for (int i = 0; i < 3; i++) {
                    // Each story step has three texts: stageIndex 2 shows texts 126, 127 and 128.
                    wrapText(getText(120 + stageIndex * 3 + i), 162);
                }
                playTrack(1, true);
                break;
            case 5:
                // Items 1 to length-3 follow gameData[6]: with gameData[6] = 3, items 1..3 are
                // cleared and 4 onward get bit 0x80. The cursor starts on item gameData[6] - 1.
                for (int i = 1; i <= menuItems[7].length - 3; i++) {
                    if (i > gameData[6]) {
                        menuItems[7][i] |= 0x80;
                    } else {
                        menuItems[7][i] &= ~0x80;
                    }
                }
                enterMenu(7, gameData[6] - 1);
                break;
            case 6:
                try {
                    CMIDlet.instance.platformRequest(inputText);
                    System.out.println(new StringBuffer().append("redirect successfuly to ").append(inputText).toString());
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("error redirect to").append(inputText).toString());
                }
                exitRequested = true;
                break;
            case 7:
                enterMenu(20, 0);
                recordScroll = 0;
                break;
            case 8:
                menuItems[8][1] = gameData[0] == 0 ? 10 : 11;
                enterMenu(8, 0);
                break;
            case 9:
                enterMenu(9, 0);
                break;
            case 10:
                enterMenu(12, 0);
                for (int i = 0; i < 7; i++) {
                    if (i == 4) {
                        wrapText(new StringBuffer().append(getText(98 + i))
                                .append(CMIDlet.instance.getAppProperty("MIDlet-Version")).toString(), 162);
                    } else {
                        wrapText(getText(98 + i), 162);
                    }
                }
                break;
            case 11:
                enterMenu(13, 0);
                break;
            case 12:
                return handleCommand(menuCommands[currentMenu][menuSelection]);
            case 13:
                enterMenu(21, 0);
                break;
            case 14:
                enterMenu(22, 0);
                break;
            case 15:
                buildName();
                // A zero score is not entered. totalScore is cleared after saving so it cannot be
                // entered twice.
                if (totalScore != 0) {
                    addHighScore(playerName);
                }
                syncRecords(true, false);
                totalScore = 0;
                enterMenu(2, 1);
                break;
            case 16:
                progressStep = 0;
                flags[7] = false;
                if (gameData[7] != 0 && gameData[7] != 3 && gameData[7] != 4) {
                    if (gameData[7] != 1 && gameData[7] != 2) {
                        if (gameData[7] == 5) {
                            gamePhase = 5;
                            gameData[7] = 0;
                        }
                    } else {
                        gamePhase = 7;
                    }
                } else {
                    gamePhase = 5;
                }
                flags[4] = true;
                flags[6] = false;
                playTime = 0L;
                storyStep = 0;
                break;
            case 17:
            case 19:
                {
                    if (returnMenu == 0 || returnMenu == 10 || returnMenu == 11 || returnMenu == 6 || returnMenu == 5
                            || returnMenu == 17 || returnMenu == 18 || returnMenu == 19 || returnMenu == 3) {
                        if (flags[1]) {
                            returnMenu = 14;
                        } else {
                            returnMenu = 2;
                        }
                    }
                    if (mode == 5 && returnMenu == 24) {
                        regenerateMessage();
                    }
                    if (currentMenu != 14 && returnMenu != 24) {
                        enterMenu(returnMenu, returnMenu == 2 ? 1 : 0);
                        break;
                    }
                    handleCommand(28);
                    return true;
                }
            case 18:
                {
                    gameData[4] = 0;
                    stageIndex = (byte) (menuSelection - 1);
                    handleCommand(32);
                    // savedMode keeps the previous gameData[7] while stageModes overrides it. It
                    // is restored in case 29 and when leaving menu 16 with gameData[4] == 0.
                    savedMode = gameData[7];
                    gameData[7] = stageModes[stageIndex];
                    break;
                }
            case 20:
                currentPage++;
                if (currentPage >= lastPage) {
                    currentPage = lastPage;
                    menuItems[10][1] = 0;
                    menuCommands[10][1] = 0;
                }
                loadMenuText(currentPage, false);
                menuItems[10][2] = 55;
                menuCommands[10][2] = 21;
                break;
            case 21:
                currentPage--;
                if (currentPage == 0) {
                    menuItems[10][2] = 2;
                    menuCommands[10][2] = 19;
                } else {
                    menuItems[10][1] = 54;
                    menuCommands[10][1] = 20;
                }
                loadMenuText(currentPage, false);
                break;
            case 22:
                if (currentMenu == 1) {
                    gameData[0] = (byte) (menuSelection - 1);
                    syncRecords(true, false);
                    enterMenu(2, 1);
                } else {
                    // gameData[0] == 0 means sound on: it picks label 10 and starts track 0 unless
                    // flags[1] is set. Any other value stops sound.
                    gameData[0] = (byte) (1 - gameData[0]);
                }
                menuItems[8][1] = gameData[0] == 0 ? 10 : 11;
                if (gameData[0] == 0) {
                    if (!flags[1]) {
                        playTrack(0, true);
                    }
                    break;
                }
                stopPlayback();
                break;
            case 23:
                menuItems[0][menuItems[0].length - 1] = 2;
                menuCommands[0][menuItems[0].length - 1] = 19;
                enterMenu(0, gameData[1]);
                break;
            case 24:
                {
                    enterMenu(10, 0);
                    String text = getText(119);
                    lastPage = -1;
                    currentPage = 0;
                    // one page per space in the text
                    for (int i = 0; i < text.length(); i++) {
                        if (text.charAt(i) == ' ') {
                            lastPage++;
                        }
                    }
                    loadMenuText(0, true);
                    menuItems[10][1] = 54;
                    menuCommands[10][1] = 20;
                    break;
                }
            case 25:
                enterMenu(11, 0);
                for (int i = 0; i < 29; i++) {
                    wrapText(getText(67 + i), 162);
                }
                break;
            case 26:
                switch (currentMenu) {
                    case 3:
                        {
                            gameData[4] = 1;
                            gameData[5] = 1;
                            totalScore = 0;
                            gameData[9] = 0;
                            gameData[3] = 0;
                            gameData[7] = 0;
                            gameData[2] = stageIndex = 0;
                            syncRecords(true, false);
                            handleCommand(32);
                            returnMenu = 2;
                            break;
                        }
                    case 13:
                        syncRecords(true, false);
                        exitRequested = true;
                        break;
                    case 15:
                        if (mode == 5) {
                            initWavePuzzle();
                            gamePhase = 2;
                            return true;
                        }
                        progressStep = 0;
                        flags[7] = true;
                        // Game modes 6 and 4 always go to state 5, whatever gameData[7] holds.
                        if (gameData[7] != 0 && gameData[7] != 3 && mode != 6 && mode != 4) {
                            if (gameData[7] == 1 || gameData[7] == 2 || gameData[7] == 5) {
                                gamePhase = 7;
                            }
                        } else {
                            gamePhase = 5;
                        }
                        flags[6] = false;
                        playTime = 0L;
                        break;
                    case 16:
                        if (gameData[4] == 0) {
                            gameData[7] = savedMode;
                        }
                        if (returnMenu == 19) {
                            images[2] = null;
                        }
                        flags[1] = false;
                        flags[17] = false;
                        pauseFor(300);
                        if (returnMenu != 4) {
                            unloadLevel(false);
                            for (int i = 0; i < statCounts.length; i++) {
                                statCounts[i] = 0;
                            }
                        }
                        enterMenu(2, 1);
                        break;
                    case 21:
                        {
                            // The story position is stored in gameData[11] before saving; case 22
                            // reads it back.
                            gameData[11] = stageIndex;
                            syncRecords(true, true);
                            handleCommand(28);
                            return true;
                        }
                    case 22:
                        {
                            flags[5] = true;
                            gameData[4] = 1;
                            gameData[7] = 0;
                            syncRecords(true, false);
                            gamePhase = 5;
                            stageIndex = gameData[11];
                            handleCommand(16);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 27:
                if (flags[17]) {
                    closeDialog();
                    flags[17] = false;
                    break;
                }
                enterMenu(returnMenu, returnMenu == 2 ? 1 : 0);
                break;
            case 28:
                messageBlinks = 0;
                if (eventIndex < 0) {
                    flags[11] = true;
                }
                flags[10] = true;
                markAllDirty();
                gamePhase = 2;
                setPointerActive(flags[22]);
                if (mode == 5) {
                    regenerateMessage();
                }
                playStartTime = System.currentTimeMillis();
                flags[6] = false;
                refreshFocus();
                updateCamera();
                clearKeys();
                if (mode == 6) {
                    drawGame(screenGraphics);
                    openDialog(dialogTextId, portrait);
                }
                return true;
            case 29:
                progressStep = 0;
                if (gameData[4] == 1) {
                    // gameData[2] == -1 ends the run: progress flags are reset and menu 19 opens
                    // with image 2, which is dropped again when menu 16 is left with returnMenu
                    // 19.
                    if (gameData[2] == -1) {
                        gameData[3] = 1;
                        gameData[4] = 0;
                        gameData[5] = 0;
                        syncRecords(true, false);
                        enterMenu(19, 0);
                        loadImage(2);
                        playTrack(4, true);
                        break;
                    }
                    handleCommand(32);
                    returnMenu = 2;
                    break;
                }
                gameData[7] = savedMode;
                enterMenu(7, 0);
                break;
            case 30:
                if (currentMenu == 17) {
                    progressStep = 0;
                    if (gameData[7] != 1) {
                        flags[7] = true;
                    }
                    if (gameData[7] != 0 && gameData[7] != 3 && gameData[7] != 4) {
                        if (gameData[7] == 1 || gameData[7] == 2) {
                            gamePhase = 7;
                        }
                    } else {
                        gamePhase = 5;
                    }
                    flags[6] = false;
                    flags[24] = true;
                    playTime = 0L;
                    break;
                }
                enterMenu(15, 0);
                break;
            case 31:
                enterMenu(16, 0);
                if (returnMenu == 4) {
                    flags[1] = false;
                    break;
                }
                flags[1] = true;
                break;
            case 32:
                playTrack(1, true);
                enterMenu(5, 0);
                for (int i = 0; i < 3; i++) {
                    wrapText(getText(120 + stageIndex * 3 + i), 162);
                }
                break;
            default:
                break;
        }
        return false;
    }

    // Fills the high-score table with its default entries.
    private static final void resetHighScores() {
        // gameData[10] is the entry count. Scores fall from 10000 at index 0 to 1000 at index 9.
        gameData[10] = 10;
        recordNames[9] = "Ivo";
        recordNames[8] = "Lena";
        recordNames[7] = "Mark";
        recordNames[6] = "Nora";
        recordNames[5] = "Otto";
        recordNames[4] = "Pia";
        recordNames[3] = "Rene";
        recordNames[2] = "Sami";
        recordNames[1] = "Tova";
        recordNames[0] = "Uli";
        recordScores[9] = 1000L;
        recordScores[8] = 2000L;
        recordScores[7] = 3000L;
        recordScores[6] = 4000L;
        recordScores[5] = 5000L;
        recordScores[4] = 6000L;
        recordScores[3] = 7000L;
        recordScores[2] = 8000L;
        recordScores[1] = 9000L;
        recordScores[0] = 10000L;
        for (int i = 0; i < 10; i++) {
            recordLevels[i] = 0;
        }
    }

    // Draws the level result table (menu 18) or the scrollable high-score table.
    private static final void drawScoreTable(Graphics graphics) {
        loadImage(50);
        // Scrolling is only offered when more than six entries exist. recordScroll stays in 0..4,
        // showing rows scroll..scroll+5 of 10.
        if (6 < gameData[10]) {
            if (recordScroll < 4 && (keyPressed & 0x8004) != 0) {
                recordScroll++;
                flags[2] = true;
            }
            if (recordScroll > 0 && (keyPressed & 0x202) != 0) {
                recordScroll--;
                flags[2] = true;
            }
        }
        flags[2] = true;
        if (flags[2]) {
            int y = 72 + images[5].getHeight();
            if (currentMenu == 18) {
                y -= 9;
            } else if (currentMenu == 16) {
                y += 50;
            }
            if (currentMenu == 18 && gameData[4] == 1) {
                if (flags[15]) {
                    drawText(graphics, getText(163), 7, y, (byte) 4, 1, 162);
                }
                y += 11;
                secondarySprite.setFrame(7 + gameData[9], 0);
                int top = y + 5;
                int left = 176 - (Sprite.frameWidth[32][Sprite.animFrames[32][7][secondarySprite.frame]] & 0xff) >> 1;
                int spriteY = top - (Sprite.frameOffsetY[32][Sprite.animFrames[32][7][secondarySprite.frame]] & 0xff);
                int spriteX = left - (Sprite.frameOffsetX[32][Sprite.animFrames[32][7][secondarySprite.frame]] & 0xff);
                secondarySprite.x = spriteX + drawOffsetX;
                secondarySprite.y = spriteY + drawOffsetY;
                secondarySprite.draw(graphics, 0);
                y = top + (5 + (Sprite.frameHeight[32][Sprite.animFrames[32][7][secondarySprite.frame]] & 0xff));
            } else if (currentMenu == 20) {
                y += 2;
            }
            int panelY = y - 3;
            int panelHeight = 102;
            if (currentMenu == 18) {
                panelHeight = 72;
            }
            drawFrame(graphics, 4, panelY, 168, panelHeight, 13462801, 5580324, 0, false);
            if (currentMenu == 18) {
                for (int i = 0; i <= 5; i++) {
                    if (i == 4) {
                        y = drawStatLine(graphics, y, getText(i + 142), statTotals[i], false);
                    } else {
                        y = drawStatLine(graphics, y, getText(i + 142), statTotals[i], true);
                    }
                }
                if (gameData[4] == 1) {
                    y += 8;
                    drawStatLine(graphics, y, getText(148), totalScore, true);
                }
            } else {
                secondarySprite.setFrame(0, 0);
                int iconX = 7 - (Sprite.frameOffsetX[32][Sprite.animFrames[32][secondarySprite.animation][secondarySprite.frame]] & 0xff);
                int end;
                if ((end = recordScroll + 6) > 10) {
                    end = 10;
                }
                for (int row = recordScroll; row < end; row++) {
                    secondarySprite.setFrame(recordLevels[row], 0);
                    int iconY = y - (Sprite.frameOffsetY[32][Sprite.animFrames[32][secondarySprite.animation][secondarySprite.frame]] & 0xff);
                    secondarySprite.x = iconX + drawOffsetX;
                    secondarySprite.y = iconY + drawOffsetY;
                    graphics.setClip(0, 0, 176, 204);
                    secondarySprite.draw(graphics, 0);
                    int textY = iconY + ((Sprite.frameHeight[32][Sprite.animFrames[32][secondarySprite.animation][secondarySprite.frame]] & 0xff) - 8 >> 1);
                    drawText(graphics, String.valueOf(row + 1), 0, textY, (byte) 4, 8, 29);
                    drawText(graphics, recordNames[row], 40, textY, (byte) 4, 4, 176);
                    drawText(graphics, new StringBuffer().append("").append(recordScores[row]).toString(), 0, textY, (byte) 4, 8, 169);
                    y += 16;
                }
                drawScrollArrows(graphics, recordScroll > 0, recordScroll + 6 < 10);
            }
            flags[2] = false;
        }
    }

    // Draws a label with its value; a non-zero value that counts against the player gets a minus sign.
    private static final int drawStatLine(Graphics graphics, int y, String label, int value, boolean positive) {
        drawText(graphics, label, 7, y, (byte) 4, 4, 162);
        if (!positive && value != 0) {
            drawText(graphics, new StringBuffer().append("-").append(value).toString(), 7, y, (byte) 4, 8, 162);
        } else {
            drawText(graphics, new StringBuffer().append("").append(value).toString(), 7, y, (byte) 4, 8, 162);
        }
        y += 11;
        return y;
    }

    // Picks the unit under the cursor and decides what the selected unit does with it.
    private static final void updatePlayerTarget(boolean skipSightCheck) {
        Unit selected = GameState.units[selectedUnit];
        Unit target = null;
        int targetIndex = -1;
        for (int i = 0; i < GameState.units.length; i++) {
            if (GameState.units[i] != null && !GameState.units[i].dead && GameState.units[i].visible
                    && (GameState.units[i].type != 2 || GameState.units[i].sprite.animation < 83 || GameState.units[i].sprite.animation > 88) && GameState.units[i].isTargetable()
                    && (targetIndex == -1 || GameState.units[targetIndex] != null && GameState.units[i].sprite.y > GameState.units[targetIndex].sprite.y || targetIndex == selectedUnit)) {
                targetIndex = i;
            }
        }
        if (markerUnit.target != -1 && targetIndex == -1 && !flags[14]) {
            skipSightCheck = false;
            flags[14] = true;
        }
        markerUnit.target = targetIndex;
        // markerUnit.target is still updated above, but while the selected unit is in state 12 with a
        // kind other than 11, nothing else changes.
        if (selected != null && selected.state == 12 && selected.kind != 11) {
            return;
        }
        if (targetIndex != -1) {
            if ((target = GameState.units[targetIndex]).type == 16) {
                if (flags[20]) {
                    markerUnit.sprite.setFrame(0, 0);
                    return;
                }
                int ownerIndex = findUnitById(target.id);
                if (markerUnit.sprite.animation != 9 && (ownerIndex == -1 || ownerIndex == selectedUnit)) {
                    markerUnit.sprite.setFrame(9, 0);
                    selected.target = target.id;
                }
                return;
            }
            if (target.type == 7 || target.type == 15) {
                updateCursorFrame(true, target);
                return;
            }
            if (target.type == 5 && target.side != 2 || selected.side != 2 && target.type == 3
                    || selected.side == 2 && target.type == 3 && target.sprite.animation == 3) {
                updateCursorFrame(false, target);
                return;
            }
            if (selected.side == 2) {
                if (target.type != 14 && tryActionAsHealer(target.id)) {
                    return;
                }
                if (target.type == 3) {
                    updateCursorFrame(false, target);
                    return;
                }
            } else if ((selected.side == 0 || selected.side == 1) && (target.type != 2 || target.side != 3) && target.type != 0 && target.type != 14
                    && tryAttackAsHero(target.id)) {
                return;
            }
        }
        if (pathBlocked = flags[14] ? markerUnit.isBlocked() : pathBlocked) {
            inSight = false;
            if (flags[19] && !flags[13] && markerUnit.sprite.animation == 15 && (targetIndex == -1 || target.type != 2)) {
                markerUnit.sprite.animation = 0;
            }
        } else if (!skipSightCheck) {
            inSight = GameState.hasLineOfSight((short) selected.sprite.x, (short) selected.sprite.y, (short) markerUnit.sprite.x, (short) markerUnit.sprite.y);
        }
        updateCursorFrame(inSight, target);
    }

    /**
     * index is a target's id used directly as a slot in GameState.units, so a unit's id must equal its
     * array index. A type 0 target at full health tries nothing and returns false.
     */
    private static final boolean tryActionAsHealer(int index) {
        if (GameState.units[index].type == 0) {
            if (GameState.units[index].health != GameState.units[index].maxHealth) {
                if (tryAction(11881, (short) 7, index, Unit.healCharges)) {
                    return true;
                }
                return false;
            }
        } else if (GameState.units[index].type == 2 && GameState.units[index].side == 3) {
            if (tryAction(21316, (short) 6, index, (short) 1)) {
                return true;
            }
        } else {
            if (GameState.units[index].type == 2 && GameState.units[index].side != 3 && tryAction(1225, (short) 2, index, (short) 1)) {
                return true;
            }
            if ((GameState.units[index].type != 3 || GameState.units[index].type == 3 && GameState.units[index].side != 0)
                    && tryAction(15376, (short) 5, index, Unit.charges)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The side-independent action is tried first. Only a successful side-specific action also
     * calls nudgeCursor, and a side other than 0 or 1 gets just the first attempt.
     */
    private static final boolean tryAttackAsHero(int index) {
        if (tryAction(1225, (short) 2, index, (short) 1)) {
            return true;
        }
        if (GameState.units[selectedUnit].side == 0 && tryAction(10404, (short) 3, index, Unit.primaryStock[Unit.selectedItem[0]])) {
            nudgeCursor(index);
            return true;
        }
        if (GameState.units[selectedUnit].side == 1 && tryAction(23716, (short) 4, index, Unit.secondaryStock[Unit.selectedItem[1]])) {
            nudgeCursor(index);
            return true;
        }
        return false;
    }


    private static final void drawHatch(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x8e8da0);
        for (int yy = y - (y % 4); yy < y + h; yy += 4) {
            g.drawLine(x, yy, x + w, yy);
        }
    }

    private static final void drawScope(Graphics g) {
        if (flags[19]) {
            int w = scopeWidth - 32;
            int h = scopeHeight - 32;
            int mx = markerUnit.sprite.x - (w >> 1) - drawOffsetX;
            int my = markerUnit.sprite.y - (h >> 1) - drawOffsetY;
            drawHatch(g, 0, 0, 176, my);
            drawHatch(g, 0, my, mx, h);
            drawHatch(g, mx + w, my, 176 - (mx + w), h);
            drawHatch(g, 0, my + h, 176, 171 - h - my);
            g.setClip(0, 0, 176, 171);
            drawClippedImage(g, (byte) 31, 0, 0, w + 32, h + 32,
                    mx + shakeX[shakeStep] - 16,
                    my + shakeY[shakeStep] - 16, 0, false);
            // shakeStep cycles 0..7, so shakeX and shakeY need at least eight entries.
            shakeStep = (shakeStep + 1) % 8;
            if (markerUnit.sprite.animation == 14 || markerUnit.sprite.animation == 15) {
                // The shake offset is added only for drawing and then taken back, so the cursor's
                // stored position is unchanged.
                markerUnit.sprite.x += shakeX[shakeStep];
                markerUnit.sprite.y += shakeY[shakeStep];
                markerUnit.paint(g);
                markerUnit.sprite.x -= shakeX[shakeStep];
                markerUnit.sprite.y -= shakeY[shakeStep];
            }
        }
    }

    private static final void clearFlag() {
        flags[13] = false;
    }

    private static final void nudgeCursor(int targetIndex) {
        if (GameState.units[targetIndex].type == 2) {
            if (GameState.units[targetIndex].hasFlag(1)) {
                // Moves the cursor one pixel up for a negative facing and one pixel down otherwise.
                if (GameState.units[targetIndex].direction < 0) {
                    markerUnit.sprite.y--;
                } else {
                    markerUnit.sprite.y++;
                }
            }
        }
    }

    private static final boolean canReach(int targetIndex, boolean walk) {
        int x0 = GameState.units[selectedUnit].sprite.x;
        int y0 = GameState.units[selectedUnit].sprite.y;
        int x1 = markerUnit.sprite.x;
        int y1 = markerUnit.sprite.y;
        // A unit of type 2 is its own target; any other target falls back to the cursor's position.
        if (GameState.units[targetIndex].type == 2) {
            x1 = GameState.units[targetIndex].sprite.x;
            y1 = GameState.units[targetIndex].sprite.y;
        }
        // Reachable only if the path from the selected unit ends exactly on the target and findBlocker
        // then returns -1.
        int[] end = GameState.traceLine(x0, y0, x1, y1, walk ? (byte) 0 : (byte) 1, false);
        if (end[0] == x1 && end[1] == y1) {
            if (GameState.findBlocker(x0, y0, x1, y1, (byte) 2, (short) -1) != -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static final boolean tryAction(int rangeSquared, short action, int targetIndex, short charges) {
        Unit target = GameState.units[targetIndex];
        if (!(target.type == 2 && target.kind == 6 && target.subtype == 6)) {
            if (target.type != 5 || target.kind != 2 || action != 2 || flags[19]) {
                if (flags[19]) {
                    // In this mode a refusal plays animation 15 and an acceptance plays 14. Game
                    // mode 4 accepts without the charges and reach checks.
                    if (mode != 4 && !(charges > 0 && (flags[13] || canReach(targetIndex, (action == 0))))) {
                        markerUnit.sprite.setFrame(15, 0);
                        return false;
                    }
                    markerUnit.sprite.setFrame(14, 0);
                    return true;
                }
                if (charges > 0 && target.canAct(rangeSquared, action)) {
                    // Actions 5 and 6 skip the path check. The animation restarts only on a change,
                    // so a running one is not reset.
                    if (action == 5 || action == 6 || canReach(targetIndex, action == 2)) {
                        if (markerUnit.sprite.animation != action) {
                            markerUnit.sprite.setFrame(action, 0);
                        }
                        return true;
                    }
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    private static final void updateCursorFrame(boolean reachable, Unit unit) {
        if (flags[19] && !flags[13]) {
            if (unit == null || unit.type == 14) {
                if (markerUnit.sprite.animation == 14 || markerUnit.sprite.animation == 15) {
                    markerUnit.sprite.setFrame(1, 0);
                }
            }
            return;
        }
        if (reachable) {
            if (markerUnit.sprite.animation != 0) {
                markerUnit.sprite.setFrame(0, 0);
            }
        } else {
            markerUnit.sprite.setFrame(1, 0);
        }
    }

    private static final void recordRemoval(Unit unit) {
        if (unit.flags != 0 || unit.type == 0) {
            // No hits are recorded while stageOutcome is 2 or 8.
            if (!(stageOutcome == 2 || stageOutcome == 8)) {
                // Bit 0 of the flags marks units that count; countGoalUnit adds them to hitGoal, and
                // hitCount catches up here.
                if ((unit.flags & 1) != 0) {
                    hitCount++;
                }
                // Type 0 sets stageOutcome 4 and returns before the hitCount check. endCountdown and
                // storyStep change only when endCountdown was 0.
                if (unit.type == 0) {
                    if (endCountdown == 0) {
                        endCountdown = 2;
                        storyStep++;
                    }
                    stageOutcome = 4;
                    return;
                }
                if (hitGoal > 0 && hitGoal == hitCount) {
                    stageOutcome = 2;
                    endCountdown = 2;
                }
            }
        }
    }

    private static final void countGoalUnit(Unit unit) {
        if (unit == null) {
            return;
        }
        if ((unit.flags & 1) != 0) {
            hitGoal++;
        }
    }

    private static final void addHighScore(String name) {
        int pos;
        if ((pos = findHighScoreSlot()) == gameData[10]) {
            if (gameData[10] < 10) {
                recordNames[gameData[10]] = new String(name);
                recordScores[gameData[10]] = totalScore;
                recordLevels[gameData[10]] = gameData[9];
                gameData[10]++;
            }
        } else {
            if (gameData[10] < 10) {
                gameData[10]++;
            }
            for (int p = gameData[10] - 1; p > pos; p--) {
                recordNames[p] = recordNames[p - 1];
                recordScores[p] = recordScores[p - 1];
                recordLevels[p] = recordLevels[p - 1];
            }
            recordNames[pos] = name;
            recordScores[pos] = totalScore;
            recordLevels[pos] = gameData[9];
        }
    }

    private static final int findHighScoreSlot() {
        int pos;
        // Stops at the first score lower than totalScore, so a tie goes after the existing equal
        // scores. It returns the entry count when no stored score is lower.
        for (pos = 0; pos < gameData[10] && totalScore <= recordScores[pos]; pos++);
        return pos;
    }
    // reads the big-endian int stored at entry i of the table
    private static final int tableEntry(int i) {
        // Each entry takes four bytes, so entry i starts at byte 4*i; sine and cosine read entries
        // 0 to 90, which needs at least 364 bytes in sineTable.
        i <<= 2;
        return ((sineTable[i]   & 0xff) << 24) |
               ((sineTable[i+1] & 0xff) << 16) |
               ((sineTable[i+2] & 0xff) << 8) |
                (sineTable[i+3] & 0xff);
    }
    private static final int snapAngle(int angle) {
        if (angle < 40) {
            return 0;
        }
        if (angle < 55) {
            return 45;
        }
        if (angle < 72) {
            return 65;
        }
        if (angle < 85) {
            return 80;
        }
        return 90;
    }
    public static final int sine(int v) {
        if (v <  0) {
            return sine(v + 360);
        }
        if (v <= 90) {
            return tableEntry(v);
        }
        if (v > 90 && v <= 180) {
            return tableEntry(180 - v);
        }
        if (v > 180 && v <= 270) {
            return -tableEntry(v - 180);
        }
        if (v > 270 && v <= 360) {
            return -tableEntry(360 - v);
        }
        return sine(v - 360);
    }
    public static final int cosine(int v) {
        if (v <  0) {
            return cosine(v + 360);
        }
        if (v <= 90) {
            return tableEntry(90 - v);
        }
        if (v > 90 && v <= 180) {
            return -tableEntry(v - 90);
        }
        if (v > 180 && v <= 270) {
            return -tableEntry(270 - v);
        }
        if (v > 270 && v <= 360) {
            return tableEntry(v - 270);
        }
        return cosine(v - 360);
    }

    private static final void initWavePuzzle() {
        loadImage(4);
        mode = 5;
        gameData[7] = 5;
        loadImage(20);
        levelRandom = new Random(System.currentTimeMillis());
        puzzleTime = System.currentTimeMillis();
        puzzleState = 0;
        // With a non-negative draw, targetPeriod lies in 15..29, targetAmplitude in 15..23,
        // playerPeriod in 10..40 and playerAmplitude in 10..27.
        targetPeriod = Math.abs(levelRandom.nextInt()) % 15 + 15;
        targetAmplitude = Math.abs(levelRandom.nextInt()) % 9 + 15;
        playerPeriod = Math.abs(Math.abs(levelRandom.nextInt()) % 31 + 10);
        playerAmplitude = Math.abs(Math.abs(levelRandom.nextInt()) % 18 + 10);
        while (Math.abs(targetAmplitude - playerAmplitude) < 2 && Math.abs(targetPeriod - playerPeriod) < 2) {
            playerPeriod = Math.abs(Math.abs(levelRandom.nextInt()) % 31 + 10);
            playerAmplitude = Math.abs(Math.abs(levelRandom.nextInt()) % 18 + 10);
        }
        if (stageIndex == 5) {
            messageType = 1;
        } else {
            messageType = 0;
        }
        message = getText(191 + messageType);
        regenerateMessage();
    }
    private static final void drawHud(Graphics graphics, int amplitude, int gridSteps) {
        graphics.drawImage(images[20], 0, 0, 20);
        // flashPhase flips every call, so the box flashes on every other frame while puzzleState is 1.
        if (flashPhase == 1 && puzzleState == 1) {
            graphics.setColor(0x000000);
            graphics.fillRect(26, 129, 125, 22);
        }
        flashPhase = 1 - flashPhase;
        // The scroll advances 4 pixels per frame; from 125 it is pulled back in steps of 2*playerPeriod
        // until below 31, at most 20 steps.
        waveScroll += 4;
        if (waveScroll >= 125) {
            for (int step = 0; step < 20; step++) {
                waveScroll -= 2 * playerPeriod;
                if (waveScroll < 31) {
                    break;
                }
            }
        }
        int top = 129 + (22 - 8 * textLineCount) / 2;
        for (int i = 0; i < textLineCount; i++) {
            drawText(graphics, textLines[i], 0, 8 * i + top, (byte) 4, 1, 176);
        }
    }

    private static final void drawWave(Graphics graphics, int gridSteps, int amplitude, int color) {
        graphics.setColor(color == 0 ? 0xff46cb6c : 0xffff0000);
        graphics.setClip(26, 37, 125, 167);
        int newy = 0, oldy = 0;
        int limit = 125 / (2 * gridSteps) + 1;
        // Extra periods to the left cover the rightward scroll by waveScroll.
        int cycle = limit + (waveScroll / (2 * gridSteps));
        for (int period = -cycle; period < limit; period++) {
            for (int step = 0; step < 2 * gridSteps; step++) {
                int newx = 26 + 2 * gridSteps * period + step + waveScroll;
                if (newx >= 0) {
                    if (newx - 1 >= 0) {
                        newy = sine(90 * step * 2 / gridSteps) * (amplitude) / 10000000;
                        graphics.drawLine(newx - 1, 74 - oldy, newx, 74 - newy);
                        oldy = newy;
                    }
                }
            }
        }
    }

    private static final void updateWavePuzzle(Graphics graphics) {
        if (puzzleState == 0) {
            if (!handlePauseKey()) {
                if (Math.abs(targetAmplitude - playerAmplitude) == 0 && Math.abs(targetPeriod - playerPeriod) == 0) {
                    puzzleTime = System.currentTimeMillis();
                    playTrack(9, false);
                    puzzleState = 1;
                    textScroll = 0;
                    textLineCount = 0;
                    wrapText(getText(178), 134);
                    return;
                }
                boolean move = false;
                // else-if lets only one direction move per frame. playerAmplitude is clamped to 10..38 and
                // playerPeriod to 15..60.
                if ((keyState & 514) != 0) {
                    playerAmplitude++;
                    if (playerAmplitude > 38) {
                        playerAmplitude = 38;
                    }
                    move = true;
                } else if ((keyState & 32772) != 0) {
                    playerAmplitude--;
                    if (playerAmplitude < 10) {
                        playerAmplitude = 10;
                    }
                    move = true;
                } else if ((keyState & 8208) != 0) {
                    playerPeriod++;
                    if (playerPeriod > 60) {
                        playerPeriod = 60;
                    }
                    move = true;
                } else if ((keyState & 2056) != 0) {
                    playerPeriod--;
                    if (playerPeriod < 15) {
                        playerPeriod = 15;
                    }
                    move = true;
                }
                if (move) {
                    regenerateMessage();
                }
            }
        } else if (puzzleState == 1 && System.currentTimeMillis() - puzzleTime > 3000) {
            puzzleTime = System.currentTimeMillis();
            puzzleState = 2;
            textScroll = 0;
            textLineCount = 0;
            wrapText(getText(191 + messageType), 134);
        } else if (System.currentTimeMillis() - puzzleTime > 3000) {
            eventIndex = -1;
            endCountdown = 1;
            stageOutcome = 2;
            updateTransition(graphics);
            clock = 0;
            flags[11] = true;
            flags[10] = true;
            markAllDirty();
        }
    }

    // hides more characters of the message the further the values are from their targets
    private static final void regenerateMessage() {
        // Within one step on both axes counts as solved and snaps to the exact targets.
        if (Math.abs(targetAmplitude - playerAmplitude) < 2 && Math.abs(targetPeriod - playerPeriod) < 2) {
            playerAmplitude = targetAmplitude;
            playerPeriod = targetPeriod;
        }
        byte[] chars = message.getBytes();
        int p = Math.abs(targetAmplitude - playerAmplitude);
        int q = Math.abs(targetPeriod - playerPeriod);
        int hidden = p * q;
        if (p == 0) {
            hidden = q;
        } else if (q == 0) {
            hidden = p;
        }
        // An empty message always lands here when hidden is above zero, so the modulo by
        // chars.length below never sees zero.
        if (hidden > chars.length) {
            for (int u = 0; u < chars.length; u++) {
                if (chars[u] != 32) {
                    chars[u] = 46;
                }
            }
        } else if (hidden > 0) {
            int[] positions;
            if (hidden > chars.length / 2) {
                positions = new int[chars.length - hidden];
            } else {
                positions = new int[hidden];
            }
            int picked = 0;
            while (picked < positions.length) {
                boolean duplicate = false;
                while (true) {
                    duplicate = false;
                    int pick = Math.abs(levelRandom.nextInt()) % chars.length;
                    for (int j = 0; j < picked; j++) {
                        if (positions[j] == pick) {
                            duplicate = true;
                            break;
                        }
                        duplicate = false;
                    }
                    if (!duplicate) {
                        positions[picked] = pick;
                        picked++;
                        break;
                    }
                }
            }
            if (hidden > chars.length / 2) {
                for (int o = 0; o < chars.length; o++) {
                    boolean safePos = false;
                    for (int l = 0; l < positions.length; l++) {
                        if (positions[l] == o) {
                            safePos = true;
                            break;
                        }
                    }
                    if (!safePos && chars[o] != 32) {
                        chars[o] = 46;
                    }
                }
            } else {
                for (int y = 0; y < hidden; y++) {
                    if (chars[positions[y]] != 32) {
                        chars[positions[y]] = 46;
                    }
                }
            }
        }
        textScroll = 0;
        textLineCount = 0;
        wrapText(new String(chars), 134);
    }

    private static final void loadLinkUrl() {
        byte[] bytes = new byte[1000];

        int read = 0;
        InputStream linkFile = null;
        
        try {
            if ((linkFile = GameCanvas.class.getResourceAsStream("/gmg")) != null) {
                read = linkFile.read(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception = ").append(e).toString());
        }
        if (read == 0) {
            return;
        }
        int offset = 0;
        inputText = new String(bytes, offset, 1);
        if (inputText.compareTo("t") != 0) {
            return;
        }
        offset++;
        if (bytes[offset] != 13 || bytes[offset + 1] != 10) {
            return;
        }
        offset += 2;
        inputText = new String(bytes, offset, read - offset);
        if (inputText.toUpperCase().compareTo("NULL") == 0) {
            return;
        }
        menuItems[2][5] &= ~0x80;
    }

    private static final void loadTracks(int phase) {
        if (phase == 0) {
            soundData = loadResource("/m");
            dataOffset = 0;

            short count = readShort(soundData);
            trackOffsets = new int[count];
            for (int index = 0; index < count; index++) {
                trackOffsets[index] = readInt(soundData);
            }
            trackCount = count - 1;
            soundStreams = new ByteArrayInputStream[trackCount];
        } else if (phase == 1) {
            for (int index = 0; index < trackCount; index++) {
                try {
                    byte[] tmp = new byte[trackOffsets[index + 1] - trackOffsets[index]];
                    // Each track is the byte range between consecutive offsets, shifted by
                    // dataOffset as it stands after the header reads. A slice that fails is left
                    // null.
                    System.arraycopy(soundData, trackOffsets[index] + dataOffset, tmp, 0, tmp.length);
                    soundStreams[index] = new ByteArrayInputStream(tmp);
                } catch (Exception ex) {
                }
            }
         
        } else if (phase == 2) {
            soundData = null;
            trackOffsets = null;
        }
    }

    public static final void playTrack(int track, boolean stopCurrent) {
        // Requests are ignored with restoringSave set, for tracks above 5, while gameData[0] is 1, out
        // of range, or when this track is already playing.
        if (restoringSave || track > 5) {
            return;
        }
        if (gameData[0] == 1 || track < 0 || track >= trackCount || (player != null && currentTrack == track && player.getState() == Player.STARTED)) {
        } else {
            if (stopCurrent) {
                stopPlayback();
            }
            preparePlayer(track);
            try {
                if (player.getState() != Player.STARTED) {
                    try {
                        player.start();
                        currentTrack = track;
                        trackAge = 0;
                    } catch (Exception dd) {
                    }
                }
            } catch (Exception excep) {
            }
        }
    }

    private static final void preparePlayer(int track) {
        try {
            boolean canReplace = false;
            if (player != null) {
                // An existing player is left alone until trackAge passes 6; both playTrack and
                // this method reset it to 0.
                if (trackAge > 6) {
                    canReplace = true;
                }
                if (!canReplace) {
                    return;
                }
                if (currentTrack != track) {
                    player.stop();
                    player.deallocate();
                    player.close();
                    player = null;
                }
            }
            currentTrack = track;
            if (player == null) {
                soundStreams[track].reset();
                player = Manager.createPlayer(soundStreams[track], mimeTypes[2]);
            }
            trackAge = 0;
        } catch (Exception ddd) {
        }
    }

    private static final void stopPlayback() {
        stopPlayer();
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (Exception ex) {
            }
        }
    }

    private static final void stopPlayer() {
        try {
            player.stop();
        } catch (Exception ff) {
        }
    }
    public static final void paintScene(Graphics gc) {
        int y = 0;
        // Bands are stacked top-down, so gradientColors needs at least as many entries as gradientHeights.
        for (int band = 0; band < gradientHeights.length; band++) {
            gc.setColor(gradientColors[band]);
            gc.fillRect(0, y, 176, gradientHeights[band]);
            y += gradientHeights[band];
        }
        // Places the sprite so that the width held in Sprite.frameWidth[27][0] ends 9 pixels short of the
        // 176-pixel right edge.
        primarySprite.x = drawOffsetX +176 - Sprite.frameWidth[27][0] - 9;
        primarySprite.y = drawOffsetY;
        primarySprite.setFrame(0, 0);
        primarySprite.draw(gc, 0);
    }
    // cuts the frames of a sprite sheet into separate images, one slice of the frames per call
    public static final void buildImages(int idx, int slice) {
        int regionSet = 0;
        int slot = 0;
        if (idx == 6) {
            regionSet = 0;
            slot = 0;
        } else {
            regionSet = 3;
            slot = 1;
        }
        if (slice == 0) {
            if (imageSets[slot] != null) {
                return;
            } else {
                Sprite.load(regionSet);
                loadImage(idx);
                imageSets[slot] = new Image[Sprite.regionX[regionSet].length];
            }
        } else {
            if (Sprite.regionX[regionSet] == null) {
                return;
            }
        }

        int start = Sprite.regionX[regionSet].length;
        int end = Sprite.regionX[regionSet].length;
        switch (slice) {
        case 0:
            start = 0;
            end >>= 4;
            break;
        case 1:
            start >>= 4;
            end >>= 3;
            break;
        case 2:
            start >>= 3;
            end >>= 2;
            break;
        case 3:
            start >>= 2;
            end = 3 * end >> 3;
            break;
        case 4:
            start = 3 * start >> 3;
            end >>= 1;
            break;
        case 5:
            start >>= 1;
            end = 5 * end >> 3;
            break;
        case 6:
            start = 5 * start >> 3;
            end = 3 * end >> 2;
            break;
        case 7:
            start = 3 * start >> 2;
            end = 7 * end >> 3;
            break;
        case 8:
            start = 7 * start >> 3;
            break;
        default:
            break;
        }
        if (slice != 0 && images[idx] == null) {
            return;
        }
         // Slice 0 allocates the icon array and cuts the first sixteenth; slices 1 to 8 each cut the
         // next slice. With 32 regions: 0-2, 2-4, 4-8, 8-12, 12-16, 16-20, 20-24, 24-28 and 28-32.
         // Slices outside 0..8 give the empty range n..n.
         for (int index = start; index < end; index++) {
            imageSets[slot][index] = Image.createImage(images[idx],
                    Sprite.regionX[regionSet][index], Sprite.regionY[regionSet][index],
                    Sprite.regionW[regionSet][index], Sprite.regionH[regionSet][index],
                    0);
        }
        // The sheet is dropped only after the last slice, so slices 1 to 7 still need it.
        if (slice == 8) {
            images[idx] = null;
        }
    }

    // Command 28: the focus marker is set on the selected unit again after a menu.
    private static final void refreshFocus() {
        if (cursorUnit != null && selectedUnit >= 0) {
            updateFocus();
        }
    }

    // The play screen under the dialog that command 28 opens again in mode 6.
    private static final void drawGame(Graphics g) {
        paintScene(g);
        drawStatus(g);
    }
}
