import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameState gameState = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean[] flags = new boolean[28];
    public static int level;
    public static ByteArrayInputStream[] soundStreams = null;
    public static final short[] cornerX = {0, 0, 127, 0, 127, 0, 127};
    public static final short[] limits = {0, 0, 440, 0, 440, 0, 272};
    public static final short[] cornerY = {0, 0, 0, 209, 0, 209, 209};
    public static final short[] countsC = {0, 0, 0, 52, 0, 52, 52};
    public static int cameraX;
    public static Unit hero;
    public static Unit badge;
    public static boolean[] pressed;
    public static short[] columnX;
    public static short[] columnTops;
    private static byte columnIndex;
    private static byte columnRemainder;
    public static byte activeCount2;
    public static byte deadCount;
    public static final byte[] gameFlags;
    public static InputStream dataStream;
    public static byte[] dataBytes;
    public static int dataCount;
    public static int[] dataValues;
    public static boolean paused;
    public static int phase;
    public static byte gameMode;
    public static long startTime;
    public static long elapsedTime2;
    public static byte counter;
    public static short health;
    public static byte ammo;
    public static int timer;
    public static int pauseTimer;
    public static int lastEvent;
    public static int cameraMode;
    public static boolean[] disabled;
    public static Image[] images;
    public static byte[] animFrames;
    public static byte[] fontData;
    public static byte[] glyphOffsets;
    public static byte[] charIndex;
    public static short[] glyphSrcX;
    public static short[] angles;
    public static short[] frameDelays;
    public static int unitCount;
    public static byte activeUnit;
    public static int[] activeIds;
    public static short[] activeValues;
    private static int activeUnits;
    private static int activeTotal;
    public static Unit cursorSprite2;
    public static Animation currentAnim;
    public static Animation cursorSprite;
    public static Unit[] sprites;
    public static byte[][] levelData;
    public static Unit playerUnit;
    public static Unit hintSprite;
    public static byte difficulty2;
    public static Unit exitSprite;
    public static Unit bossSprite;
    public static int flashTimer;
    public static int height;
    public static int textX;
    public static String messageText;
    public static String lastText;
    public static int displayCount;
    public static int textY;
    public static int gridSize;
    public static int lineCount;
    public static byte lineCount3;
    public static short ammoArrows;
    public static long elapsedTime;
    public static long frameStart;
    public static short[] ammoBolts;
    public static short[] backupCells;
    public static short bonusScore;
    public static short backupAction;
    public static byte musicTrack;
    public static byte savedHMode;
    public static byte[] buffer;
    public static boolean dirty;
    private static int cachedCount;
    private static String lastMessage;
    public static byte hitCount;
    public static byte dashState;
    public static byte actionState;
    public static Image[][] icons;

    private static final void openMessage(Graphics graphics, boolean silent) {
        if (!silent) {
            // Picks the text index from difficulty2 and actionState. For example, difficulty2 0
            // with actionState 4 gives 180, and difficulty2 3 with actionState 2 gives 184. A
            // silent call reuses the previous lineCount.
            lineCount = 179 + 2 * difficulty2 + (actionState != 4 ? 0 : 1) - (difficulty2 == 0 ? 0 : 1);
        }
        flashTimer = 0;
        height = 0;
        lineCount3 = 0;
        flags[18] = true;
        // Indices of 219 and up yield an empty message.
        if (lineCount >= 219) {
            messageText = "";
        } else {
            messageText = wrapText(graphics, getText(lineCount), 158, (byte) 4, 172);
        }
        lastText = "";
        gridSize = displayCount = 2;
        textY = 87;

        scrollX = scrollY = 0;
        stopPlayer();
        // A silent call skips advancing the stage and reloading the core images.
        if (!silent) {
            nextStage(true);
            loadCoreImages();
        }
    }

    public static final void handleMenuChoice(int choice) {
        // Resetting health restarts the step sequence of the chosen phase from 0.
        health = 0;
        flags[11] = true;
        // Each choice sets the next phase and the mode that step 0 of runGameStep reads into
        // gameMode.
        if (choice == 2) {
            phase = 5;
            gameFlags[7] = 3;
            return;
        }
        if (choice == 4) {
            // If ammoArrows is already nonzero, this choice only resets the step counter and sets
            // flags[11].
            if (ammoArrows == 0) {
                if (difficulty2 == 0) {
                    ammoArrows = 2;
                    actionState = 2;
                } else {
                    phase = 5;
                    gameFlags[7] = 0;
                    return;
                }
            }
        } else {
            if (choice == 0) {
                phase = 7;
                gameFlags[7] = 1;
                return;
            }
            if (choice == 1) {
                phase = 7;
                gameFlags[7] = 2;
                flags[4] = true;
                return;
            }
            if (choice == 6) {
                phase = 5;
                gameFlags[7] = 4;
                return;
            } else if (choice == 3) {
                clearImageCache();
                pauseFor(300);
                initGame();
                return;
            }
        }
    }

    private static final void drawGameFrame(Graphics graphics) {
        if (!isDialogOpen() && !isMenuOpen()) {
            disabled[1] = false;
            handleInput2();
            // Requiring ammoArrows to be 0 means the end-of-round state is set only once. It
            // triggers when unit 0 is gone or all but one unit has died.
            if ((deadCount == unitCount - 1 || GameState.levelData[0] == null) && ammoArrows == 0) {
                if (GameState.levelData[0] == null) {
                    actionState = 4;
                } else {
                    actionState = 2;
                }
                ammoArrows = 2;
            }
            drawLabels(graphics);
            int i;
            if (activeCount2 < 3 && GameState.levelData != null) {
                // At most one waiting unit is brought in per frame, since setting i to unitCount
                // ends the loop. No more than three are active at a time.
                for (i = 1; i < unitCount; i++) {
                    if (GameState.levelData[i] != null && pressed[GameState.levelData[i].id]) {
                        pressed[GameState.levelData[i].id] = false;
                        GameState.levelData[i].wait = 80;
                        GameState.levelData[i].delay = 8;
                        GameState.levelData[i].visible = true;
                        activeCount2++;
                        i = unitCount;
                    }
                }
            }
            if (phase >= 4) {
                return;
            }
            if (GameState.levelData == null) {
                GameState.updateUnits();
                GameState.drawUnits(graphics, true);
                GameState.drawUnits(graphics, false);
                return;
            }
            boolean flag;
            for (i = 0; i < unitCount; i++) {
                if (GameState.levelData[i] != null) {
                    flag = true;
                    // While a delay counts down, unit 0 keeps updating but the other units are
                    // frozen.
                    if (GameState.levelData[i].delay > 0) {
                        GameState.levelData[i].delay--;
                        if (i != 0) {
                            flag = false;
                        }
                    }
                    if (flag) {
                        if (GameState.levelData[i].dying && GameState.levelData[i].delay == 0) {
                            // Only kinds 2 and 5 hold an active slot, so only they free one.
                            // Marking their id pressed lets a later frame bring a unit back in for
                            // that id.
                            if (GameState.levelData[i].kind == 2 || GameState.levelData[i].kind == 5) {
                                activeCount2--;
                                deadCount++;
                                pressed[GameState.levelData[i].id] = true;
                            }
                            GameState.levelData[i].remove(false);
                            GameState.levelData[i] = null;
                        } else {
                            GameState.levelData[i].update();
                        }
                    }
                }
            }
            GameState.updateUnits();

            GameState.drawUnits(graphics, true);
            for (i = 1; i < unitCount; i++) {
                if (GameState.levelData[i] != null && GameState.levelData[i].visible) {
                    // split the unit id into row and column of a three-wide grid
                    columnIndex = 0;
                    // For example, id 7 gives row 2, column 1. clipToColumn reads these two
                    // fields, so they must be set before each call.
                    columnRemainder = (byte) GameState.levelData[i].id;
                    while (columnRemainder >= 3) {
                        columnRemainder -= 3;
                        columnIndex++;
                    }
                    // Units at frame 83 or later, and kind 5 units still in delay, are drawn in
                    // the narrow clip. Other dying units are not drawn.
                    if (GameState.levelData[i].animation.frameIndex >= 83 || (GameState.levelData[i].delay > 0 && GameState.levelData[i].kind == 5)) {
                        clipToColumn(graphics, (byte) GameState.levelData[i].id, true);
                        GameState.levelData[i].draw(graphics);
                    } else if (!GameState.levelData[i].dying) {
                        clipToColumn(graphics, (byte) GameState.levelData[i].id, false);
                        GameState.levelData[i].draw(graphics);
                    }
                }
            }
            GameState.drawUnits(graphics, false);
            // The clip is reset to the play area so the player unit is not cut to the last column
            // box.
            graphics.setClip(0, 0, 176, 171);
            playerUnit.draw(graphics);
            drawPanel(graphics);
            return;
        }
    }

    /**
     * Clears a black box above the column top of the unit held in columnIndex and columnRemainder,
     * then clips drawing to that box. The box is 24 high, or 36 for column 1 on row 2, and is cut
     * off at the bottom edge 171. If that row's top were 100, column 1 of row 2 gives 118, so y is
     * 94 and the box spans 94 to 130.
     */
    private static final void clipToColumn(Graphics graphics, byte id, boolean narrow) {
        graphics.setClip(0, 0, 176, 171);
        graphics.setColor(0);
        int h = 24;
        int y = 0;
        if (columnRemainder == 1 && columnIndex == 2) {
            h += 12;
        }
        y = getColumnTop((short) columnRemainder, (short) columnIndex) - 24;
        if (y + h > 171) {
            h = 171 - y;
        }

        if (narrow) {
            // The narrow box is 12 wide and the normal one 24, both centred on the column x.
            graphics.fillRect(columnX[columnRemainder] - 6, y, 12, h);
            graphics.setClip(columnX[columnRemainder] - 6, y, 12, h);
        } else {
            graphics.fillRect(columnX[columnRemainder] - 12, y, 24, h);
            graphics.setClip(columnX[columnRemainder] - 12, y, 24, h);
        }
    }

    /**
     * Column 1 of row 2 sits 18 below the row's top.
     */
    private static final short getColumnTop(short col, short row) {
        if (col == 1 && row == 2) {
            return (short) (columnTops[row] + 12 + 6);
        }
        return columnTops[row];
    }

    private static final void drawScrollBackground(Graphics graphics) {
        // hero and badge are created on first use and then kept.
        if (hero == null) {
            hero = new Unit(10, 201, 15, 0, (byte) 42, 0, 0);
        }
        if (badge == null) {
            badge = new Unit(10, 202, 16, 0, (byte) 43, 0, 0);
        }
        graphics.setClip(0, 0, 176, 204);
        // One unit is redrawn with four frames, two at y 0 and two at y 136. Each draw uses the
        // position and frame set just before it.
        hero.setPos(scrollX, 0);
        hero.animation.setFrame(0, 0);
        hero.draw(graphics);
        hero.setPos(scrollX, 136);
        hero.animation.setFrame(0, 1);
        hero.draw(graphics);
        graphics.setClip(0, 0, 176, 204);
        hero.setPos(scrollX, 0);
        hero.animation.setFrame(0, 2);
        hero.draw(graphics);
        hero.setPos(scrollX, 136);
        hero.animation.setFrame(0, 3);
        hero.draw(graphics);
        // flags[23] is true only while scrollX is within 30 of either map edge.
        flags[23] = false;
        if (scrollX < 30) {
            hero.setPos(0, 0);
            hero.animation.setFrame(1, 0);
            hero.draw(graphics);
            flags[23] = true;
        } else if (scrollX > GameState.mapWidth - 30) {
            hero.setPos(GameState.mapWidth, 0);
            hero.animation.setFrame(2, 0);
            hero.draw(graphics);
            flags[23] = true;
        }
        badge.setPos(scrollX + 44 + 88, 136);
        badge.draw(graphics);
        // Advancing after the draw means the next call shows the next frame.
        badge.animation.play();
    }

    private static final void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 176, 204);
        graphics.fillRect(0, 0, 176, 204);
        // Leaves the colour black for the drawing that follows.
        graphics.setColor(0, 0, 0);
    }

    private static final void runLoadStep(Graphics graphics) {
        // health doubles as the load step counter and is incremented once at the end of every
        // call. Each call does exactly one step, and counts past 15 do nothing.
        switch (health) {
            case 0:
                loadSettings();
                lastMessage = "AAAA";
                gameFlags[2] = -1;
                gameFlags[8] = 1;
                gameFlags[11] = 100;
                gameFlags[6] = 1;
                syncRecords(false, false);
                break;

            case 1:
                loadImage(4);
                break;

            case 2:
                loadImage(5);
                break;

            case 3:
                if (bossSprite == null) {
                    loadData();
                }
                if (currentAnim == null) {
                    currentAnim = new Animation(0);
                    currentAnim.playSequence(27);
                    currentAnim.frameCount = 2;
                    currentAnim.looping = true;
                    cursorSprite = new Animation(0);
                    cursorSprite.playSequence(32);
                    cursorSprite.frameCount = 50;
                    cursorSprite.looping = true;
                }
                break;

            case 4:
                if (bossSprite == null) {
                    bossSprite = new Unit(11, 0, 14, 0, (byte) 40, 0, 0);
                }
                clearData();
                break;

            case 5:
                animFrames = loadResource("/fs");
                glyphOffsets = loadResource("/fss");
                loadImage(25);
                break;

            case 6:
                fontData = loadResource("/fb");
                break;

            case 7:
                // Running totals of the sizes loaded in step 5: each entry starts where the
                // previous one started plus that one's size, e.g. sizes {3, 4, 5} give {0, 3, 7}.
                // Step 5 must run first.
                glyphSrcX = new short[animFrames.length];
                for (int i = 1; i < animFrames.length; i++) {
                    glyphSrcX[i] = (short) (glyphSrcX[i - 1] + animFrames[i - 1]);
                }
                frameDelays = new short[glyphOffsets.length];
                for (int i = 1; i < glyphOffsets.length; i++) {
                    frameDelays[i] = (short) (frameDelays[i - 1] + glyphOffsets[i - 1]);
                }
                break;

            case 8:
            case 9:
            case 10:
                // Steps 8, 9 and 10 load tracks 0, 1 and 2.
                loadTracks(health - 8);
                break;

            case 11:
                // Same running total over the data from step 6. Sizes come from signed bytes, so a
                // size above 127 reads as negative.
                angles = new short[fontData.length];
                for (int i = 1; i < fontData.length; i++) {
                    angles[i] = (short) (angles[i - 1] + fontData[i - 1]);
                }
                break;

            case 12:
                // maps character codes to glyph indices, -1 for unsupported characters
                charIndex = new byte[256];
                for (int i = 0; i < charIndex.length; i++) {
                    charIndex[i] = -1;
                }
                // Codes 48 to 57 map to 0 to 9, and codes 97 to 122 map to 10 to 35, e.g. 97
                // becomes 10. The single entries below take indices 36 onward.
                for (int i = 48; i < 58; i++) {
                    charIndex[i] = (byte) (i - 48);
                }
                for (int i = 97; i <= 122; i++) {
                    charIndex[i] = (byte) (10 + (i - 97));
                }
                charIndex[47] = 36;
                charIndex[33] = 37;
                charIndex[58] = 38;
                charIndex[63] = 39;
                charIndex[46] = 40;
                charIndex[45] = 41;
                charIndex[39] = 42;
                charIndex[234] = 43;
                charIndex[233] = 44;
                charIndex[232] = 45;
                charIndex[231] = 46;
                charIndex[246] = 47;
                charIndex[34] = 48;
                charIndex[224] = 49;
                charIndex[44] = 50;
                charIndex[250] = 51;
                charIndex[241] = 52;
                charIndex[226] = 53;
                charIndex[243] = 54;
                charIndex[170] = 55;
                charIndex[161] = 56;
                charIndex[237] = 57;
                charIndex[242] = 58;
                charIndex[228] = 59;
                charIndex[252] = 60;
                charIndex[236] = 61;
                charIndex[249] = 62;
                charIndex[191] = 63;
                charIndex[244] = 64;
                charIndex[223] = 65;
                charIndex[156] = 66;
                charIndex[225] = 67;
                charIndex[35] = 68;
                charIndex[42] = 69;
                charIndex[43] = 70;
                charIndex[238] = 71;
                charIndex[169] = 72;
                charIndex[251] = 73;
                break;

            case 13:
                loadTexts(true);
                break;

            case 14:
                if (gameFlags[10] == 0) {
                    initHighScores();
                }
                break;

            case 15:
                loadImage(2);
                break;

            default:
                break;
        }
        health++;
    }

    private static final void runPhase(int step) {
        switch (step) {
            case 0:
                buffer = new byte[8];
                buffer[0] = -3;
                buffer[1] = 5;
                buffer[2] = -3;
                buffer[3] = 5;
                buffer[4] = -3;
                buffer[5] = 0;
                buffer[6] = 3;
                buffer[7] = 0;
                break;

            case 1:
                unloadLevel(true);
                gameState = new GameState();
                break;

            case 2:
                // The current difficulty2 and gameMode are kept in musicTrack and savedHMode so
                // that step 5 can restore them.
                musicTrack = difficulty2;
                savedHMode = gameMode;
                difficulty2 = 0;
                gameMode = 0;
                // Sets difficulty2 to the index of the first unlocked entry, e.g. 2 when entries 0
                // and 1 are locked. At least one entry must be unlocked, or the index runs past
                // the array.
                for (int i = 0; !GameState.unlocked[i]; i++) {
                    difficulty2++;
                }
                break;

            case 3:
                gameState.start();
                break;

            case 4:
                break;

            case 5:
                difficulty2 = musicTrack;
                gameMode = savedHMode;
                GameState.ready = false;
                scrollY = 0;
                scrollX = 0;
                savedHMode = 0;
                break;

            default:
                // Steps 6 and up map to advance stages 0, 1, 2 and so on.
                gameState.advance(gameState.elapsedTime, step - 6);
                break;
        }
    }

    public static final void pauseFor(int i) {
        // Garbage is collected before the sleep. An interrupted sleep simply ends early.
        System.gc();
        try {
            Thread.sleep((long) i);
        } catch (Exception e) {
        }
    }

    private static final void drawProgressBar(Graphics graphics) {
        // The full scene is repainted at most once after dirty is set. After that only the bar
        // area is redrawn.
        if (dirty) {
            paintScene(graphics);
        }
        dirty = false;
        int x = 0;
        int y = 0;
        graphics.setColor(0);
        graphics.setColor(16711680);
        graphics.setClip(4, 183, 169, 9);
        graphics.drawRect(4, 183, 168, 8);
        // Width scales the step count to 168 pixels, e.g. health 21 with ammo 42 gives 84. ammo
        // must be nonzero before this runs.
        graphics.fillRect(4, 183, health * 168 / ammo, 8);
        health++;
    }

    /**
     * Each step fills its own slot range: 13 to 20, 9 to 12, 5 to 8 and 0 to 4, 22 to 24, and 21.
     * No step overwrites another's sprites.
     */
    private static final void spawnSprites(int step) {
        int i;
        switch (step) {
            case 0:
                playerUnit = new Unit(10, 127, 2, 3, (byte) 48, 100, 285);
                if (gameMode == 0 || gameMode == 4) {
                    hintSprite = new Unit(10, 200, 12, 0, (byte) 24, 0, 0);
                } else if (gameMode == 3) {
                    hintSprite = new Unit(10, 200, 24, 0, (byte) 9, 0, 0);
                    hintSprite.frameOffset = GameState.unlocked[difficulty2] ? 2 : 0;
                }
                break;

            case 1:
                for (i = 13; i < 21; i++) {
                    sprites[i] = new Unit(6, 1, 7, 0, (byte) 23, 0, 0);
                }
                break;

            case 2:
                for (i = 9; i < 13; i++) {
                    sprites[i] = new Unit(6, 3, 7, 3, (byte) 23, 0, 0);
                }
                break;

            case 3:
                for (i = 5; i < 9; i++) {
                    sprites[i] = new Unit(6, 2, 7, 1, (byte) 23, 0, 0);
                }
                for (i = 0; i < 5; i++) {
                    sprites[i] = new Unit(6, 0, 7, 4, (byte) 23, 0, 0);
                }
                break;

            case 4:
                if (gameMode == 3) {
                    for (i = 22; i < 25; i++) {
                        sprites[i] = new Unit(6, 8, 7, 7, (byte) 23, 0, 0);
                    }
                    break;
                }
                Animation.clearImage(11);
                loadImage(36);
                break;

            case 5:
                break;

            case 6:
                if (gameMode == 0) {
                    sprites[21] = new Unit(6, 7, 8, 0, (byte) 26, 0, 0);
                }
                exitSprite = new Unit(11, 0, 13, 0, (byte) 39, 0, 0);
                break;
        }
    }

    private static final void releaseSprites() {
        // Indices 0 to 24 cover every slot that spawnSprites fills.
        for (int i = 0; i < 25; i++) {
            if (sprites[i] != null) {
                sprites[i].remove(true);
                sprites[i] = null;
            }
        }
        if (playerUnit != null) {
            playerUnit.remove(true);
            playerUnit = null;
        }
        if (hintSprite != null) {
            hintSprite.remove(true);
            hintSprite = null;
        }
        if (exitSprite != null) {
            exitSprite.remove(true);
            exitSprite = null;
        }
    }

    private static final void loadLevelImages() {
        if (gameMode == 3) {
            loadImage(48);
            if (GameState.unlocked[difficulty2]) {
                loadImage(32);
                loadImage(33);
                return;
            }
            loadImage(8);
            loadImage(13);
            return;
        }
        if (gameMode == 0 || gameMode == 4) {
            loadImage(24);
            loadImage(31);
            // The size of image 31 is kept in lastEvent and cameraMode. unloadLevel drops the
            // image itself.
            lastEvent = images[31].getWidth();
            cameraMode = images[31].getHeight();
        }
    }

    private static final void clearImageCache() {
        int i;
        icons[1] = null;
        for (i = 0; i < images.length; i++) {
            // Images 25 and 2, loaded in startup steps 5 and 15, survive the clear.
            if (!(i == 25 || i == 2)) {
                images[i] = null;
            }
        }
    }

    private static final void unloadLevel(boolean silent) {
        int i;
        // Records are written only for a non-silent unload while a level is running.
        if (!silent && gameState != null && playerUnit != null && playerUnit.animation != null) {
            syncRecords(true, false);
        }
        stopPlayback();
        for (i = 0; i < dataCount; i++) {
            // These image indices stay loaded across unloads.
            if (!(i == 27 || i == 32 || i == 4 || i == 14 || i == 16 || i == 15 || i == 7)) {
                Animation.releaseImage(i);
            }
        }
        if (gameState != null) {
            gameState.stop();
            // With flags[7] set, the level state, sprites and active tables are kept.
            if (!flags[7]) {
                GameState.clearLevel();
                images[gameState.spriteIndex] = null;
                gameState = null;
            }
        }
        if (!flags[7]) {
            releaseSprites();
            clearData();
            activeIds = null;
            activeValues = null;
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

    private static final void runGameStep(Graphics graphics) {
        // health serves as the step counter here. Steps run in order from 0 to 42 across
        // successive calls, and step 42 hands control to phase 2.
        switch (health) {
            case 0:
                if (!flags[7]) {
                    clearImageCache();
                }
                gameMode = gameFlags[7];
                if (gameMode == 3 || gameMode == 0 || gameMode == 4) {
                    loadCoreImages();
                }
                // Coming from choice 1 or phase 7, the previous level is unloaded first.
                if (flags[4] || phase == 7) {
                    unloadLevel(true);
                    flags[4] = false;
                }
                pauseFor(300);
                ammo = 42;
                loadCoreImages();
                fillBackground(graphics, 9856150);
                paintScene(graphics);
                break;

            case 1:
                if (!flags[6]) {
                    clearUnusedImages();
                }
                if (!flags[7] || phase == 7) {
                    if (!(flags[7] || phase != 5)) {
                        if (GameState.unlocked[difficulty2]) {
                            images[3] = null;
                        } else {
                            images[29] = null;
                        }
                    }
                    if (dataBytes == null) {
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
                drawMenu(6, health - 2);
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
                // Mode 5 skips this group of steps, but the counter still advances.
                if (gameMode != 5) {
                    drawMenu(7, health - 11);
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
                spawnSprites(health - 21);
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
                if (phase == 7) {
                    gameState.resume();
                    begin();
                    break;
                }
                gameState.freeze();
                break;

            case 30:
                if (phase == 5) {
                    gameState.resume();
                }
                pauseFor(300);
                if (!flags[7]) {
                    activeUnits = 0;
                    activeTotal = 0;
                    activeIds = null;
                    activeValues = null;
                    for (int i = 0; i < unitCount; i++) {
                        if (GameState.levelData[i] != null && GameState.levelData[i].animation.kind == 1) {
                            activeUnits++;
                        }
                    }
                    // The arrays are sized to the number of units whose animation kind is 1 at
                    // this point.
                    activeIds = new int[activeUnits];
                    activeValues = new short[activeUnits];
                }
                if (phase == 5) {
                    resetState();
                    if (GameState.levelData[activeUnit].type == 0 || gameMode == 4) {
                        scrollX = timer;
                        scrollY = pauseTimer;
                    }
                    break;
                }
                break;

            case 31:
                if (!flags[7] && phase == 5) {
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
                    gameState.advance(gameState.elapsedTime, health - 32);
                    break;
                }
                break;

            case 41:
                pauseFor(300);
                break;

            case 42:
                int i;
                if (flags[7]) {
                    bonusScore = backupAction;
                    // With flags[7] set, the saved bonus score and cells are restored. Otherwise
                    // the current values are saved. backupCells must be at least as long as
                    // ammoBolts.
                    for (i = 0; i < ammoBolts.length; i++) {
                        ammoBolts[i] = backupCells[i];
                    }
                } else {
                    backupAction = bonusScore;
                    for (i = 0; i < ammoBolts.length; i++) {
                        backupCells[i] = ammoBolts[i];
                    }
                }
                flags[7] = false;
                health = (short) 0;
                actionState = (byte) 0;
                dashState = (byte) 0;
                hitCount = (byte) 0;
                for (i = 0; i < GameState.levelData.length; i++) {
                    countHit(GameState.levelData[i]);
                }
                resetRound();
                if (phase == 5) {
                    if (!flags[7]) {
                        clearData();
                    }
                    loadLevelImages();
                    if (flags[5]) {
                        syncRecords(false, true);
                        flags[5] = false;
                        timer = scrollX;
                        pauseTimer = scrollY;
                    }
                }
                flags[24] = false;
                pauseFor(300);
                phase = 2;
                startTime = elapsedTime2 = 0;
                stopPlayer();
                initLevel(5);
                // frameStart is taken last, so the setup above is not counted in the first frame.
                frameStart = System.currentTimeMillis();
                return;
        }
        // Each call runs one step only, because drawing the bar also increments health. Step 0
        // sets ammo to 42, so the bar fills its full 168 pixels just as step 42 resets health to 0
        // and returns before drawing.
        drawProgressBar(graphics);
    }

}
