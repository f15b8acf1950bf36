import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Menu commands, the high-score and result tables, and target selection for the selected unit.
public final class GameCanvas extends Canvas implements Runnable {
    public static int originX = 0;
    public static int originY = 0;
    public static boolean[] flags = new boolean[28];
    public static ByteArrayInputStream[] soundStreams = null;
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    public static final short[] cornerX = {0, 0, 127, 0, 127, 0, 127};
    public static final short[] limits = {0, 0, 440, 0, 440, 0, 272};
    public static final short[] countsB = {0, 0, 129, 0, 129, 0, 73};
    public static final short[] cornerY = {0, 0, 0, 209, 0, 209, 209};
    public static final byte[] startModes;
    public static int lastPage;
    public static int page;
    public static int frameCounter;
    public static int keyState;
    public static boolean paused;
    public static short cameraShift;
    public static Unit focusUnit;
    public static boolean[] disabled;
    public static short[] columnTops;
    public static final byte[] settings;
    public static byte[] levelBytes;
    public static boolean exitRequested;
    public static boolean musicOn;
    public static int gameState;
    public static byte gameMode;
    public static byte savedMode;
    public static short idleTicks;
    public static Random random;
    public static int timer;
    public static int frameTicks;
    public static final short[] baseValues;
    public static final short[] stepValues;
    public static int lastEvent;
    public static int cameraMode;
    public static boolean[] enabledFlags;
    public static boolean[] visibleFlags;
    public static Image[] images;
    public static byte[] glyphOffsets;
    public static short[] frameDelays;
    public static short credit;
    public static byte selectedIndex;
    public static AnimSprite hudSprite;
    public static AnimSprite menuSprite;
    public static short[] bonusList;
    public static byte[][] levelData;
    public static Unit cursor;
    public static byte storyIndex;
    public static short messageArg;
    public static int messageId;
    public static int scrollPosition;
    public static long elapsedTime;
    public static long frameStart;
    public static short[] levelCounters;
    public static short[] resultValues;
    public static short levelScore;
    public static byte pauseCounter;
    public static String redirectUrl;
    public static Graphics currentGraphics;
    public static int[][] menuItems;
    public static byte[][] menuActions;
    public static int menuPosition;
    public static int currentMenu;
    public static int returnMenu;
    private static char[] nameChars;
    private static int nameCursor;
    private static String lastName;
    public static int scoreScroll;
    public static String[] highScoreNames;
    public static long[] highScores;
    public static byte[] highScoreIcons;
    private static boolean inSight;
    private static boolean pathBlocked;
    private static String messageText;
    private static byte messageOffset;

    // Draws the up/down scroll arrows at the bottom of the screen.
    private static final void drawScrollArrows(Graphics graphics, boolean up, boolean down) {
        loadImage(21);
        // The clip spans two heights of image 21 above y 204, room for both arrows. Anchor 33 is
        // HCENTER | BOTTOM.
        graphics.setClip(0, 204 - (images[21].getHeight() << 1) - 1, 176, 204);
        if (down) {
            loadImage(21);
            graphics.drawImage(images[21], 88, 204, 33);
        }
        if (up) {
            loadImage(22);
            // The up arrow sits one image-21 height above the bottom, so both arrow images are
            // taken to be the same height.
            graphics.drawImage(images[22], 88, 203 - images[21].getHeight(), 33);
        }
    }

    // Runs a menu command; the low 7 bits select the command. Returns true when the game is resumed.
    private static final boolean handleCommand(int command) {
        // Menu entries may carry bit 0x80 (see case 5); masking it off lets a marked entry still
        // run its command.
        switch (command & 0x7f) {
            case 1:
                // Menu rows start at 1, so row n stores n - 1. Texts are reloaded only when the
                // choice differs.
                if (settings[1] != menuPosition - 1) {
                    settings[1] = (byte) (menuPosition - 1);
                    loadTexts(false);
                    syncRecords(true, false);
                }
                flags[2] = true;
                if (returnMenu == 8) {
                    enterMenu(8, 1);
                    if (gameMode == 5) {
                        messageText = getText(191 + messageOffset);
                    }
                    returnMenu = flags[1] ? 14 : 2;
                    break;
                }
                enterMenu(1, settings[0]);
                break;
            case 3:
                if (settings[4] == 0) {
                    settings[4] = 1;
                    settings[5] = 1;
                    levelScore = 0;
                    settings[9] = 0;
                    settings[3] = 0;
                    settings[7] = 0;
                    settings[2] = storyIndex = 0;
                    syncRecords(true, false);
                    // Command 32 shows the story intro for storyIndex, now 0.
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
                storyIndex = settings[2];
                if (settings[4] == 1 && settings[3] == 1) {
                    // With settings[4] and settings[3] both 1, the text set for index 6 (texts
                    // 138..140) is shown.
                    storyIndex = 6;
                }
                settings[4] = 1;
                enterMenu(6, 0);
                for (int i = 0; i < 3; i++) {
                    // Each story step has three texts: storyIndex 2 shows texts 126, 127 and 128.
                    addTextLines(getText(120 + storyIndex * 3 + i), 162);
                }
                playTrack(1, true);
                break;
            case 5:
                // Items 1 to length-3 follow settings[6]: with settings[6] = 3, items 1..3 are
                // cleared and 4 onward get bit 0x80. The cursor starts on item settings[6] - 1.
                for (int i = 1; i <= menuItems[7].length - 3; i++) {
                    if (i > settings[6]) {
                        menuItems[7][i] |= 0x80;
                    } else {
                        menuItems[7][i] &= ~0x80;
                    }
                }
                enterMenu(7, settings[6] - 1);
                break;
            case 6:
                try {
                    ((MIDlet) CMIDlet.instance).platformRequest(redirectUrl);
                    System.out.println(new StringBuffer().append("redirect successfuly to ").append(redirectUrl).toString());
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("error redirect to").append(redirectUrl).toString());
                }
                // The exit is requested whether or not the platform request succeeded.
                exitRequested = true;
                break;
            case 7:
                enterMenu(20, 0);
                scoreScroll = 0;
                break;
            case 8:
                menuItems[8][1] = settings[0] == 0 ? 10 : 11;
                enterMenu(8, 0);
                break;
            case 9:
                enterMenu(9, 0);
                break;
            case 10:
                enterMenu(12, 0);
                for (int i = 0; i < 7; i++) {
                    if (i == 4) {
                        addTextLines(new StringBuffer().append(getText(98 + i))
                                .append(((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version")).toString(), 162);
                    } else {
                        addTextLines(getText(98 + i), 162);
                    }
                }
                break;
            case 11:
                enterMenu(13, 0);
                break;
            case 12:
                // Runs the action bound to the highlighted row of the current menu and passes its
                // result back.
                return handleCommand(menuActions[currentMenu][menuPosition]);
            case 13:
                enterMenu(21, 0);
                break;
            case 14:
                enterMenu(22, 0);
                break;
            case 15:
                buildName();
                // A zero score is not entered. levelScore is cleared after saving so it cannot be
                // entered twice.
                if (levelScore != 0) {
                    addHighScore(lastName);
                }
                syncRecords(true, false);
                levelScore = 0;
                enterMenu(2, 1);
                break;
            case 16:
                idleTicks = 0;
                flags[7] = false;
                if (settings[7] != 0 && settings[7] != 3 && settings[7] != 4) {
                    if (settings[7] != 1 && settings[7] != 2) {
                        if (settings[7] == 5) {
                            gameState = 5;
                            settings[7] = 0;
                        }
                    } else {
                        gameState = 7;
                    }
                } else {
                    gameState = 5;
                }
                flags[4] = true;
                flags[6] = false;
                elapsedTime = 0L;
                pauseCounter = 0;
                break;
            case 17:
            case 19:
                {
                    // Returning from any of these menus goes to the in-game menu 14 while flags[1]
                    // is set, else to menu 2.
                    if (returnMenu == 0 || returnMenu == 10 || returnMenu == 11 || returnMenu == 6 || returnMenu == 5
                            || returnMenu == 17 || returnMenu == 18 || returnMenu == 19 || returnMenu == 3) {
                        if (flags[1]) {
                            returnMenu = 14;
                        } else {
                            returnMenu = 2;
                        }
                    }
                    if (gameMode == 5 && returnMenu == 24) {
                        updateTutorial();
                    }
                    // Menu 14 and a return target of 24 resume play through command 28 instead of
                    // opening a menu.
                    if (currentMenu != 14 && returnMenu != 24) {
                        enterMenu(returnMenu, returnMenu == 2 ? 1 : 0);
                        break;
                    }
                    handleCommand(28);
                    return true;
                }
            case 18:
                {
                    settings[4] = 0;
                    storyIndex = (byte) (menuPosition - 1);
                    handleCommand(32);
                    // savedMode keeps the previous settings[7] while startModes overrides it. It
                    // is restored in case 29 and when leaving menu 16 with settings[4] == 0.
                    savedMode = settings[7];
                    settings[7] = startModes[storyIndex];
                    break;
                }
            case 20:
                page++;
                // On the last page the "next" item and its action are cleared; going back restores
                // them (case 21).
                if (page >= lastPage) {
                    page = lastPage;
                    menuItems[10][1] = 0;
                    menuActions[10][1] = 0;
                }
                showPage(page, false);
                menuItems[10][2] = 55;
                menuActions[10][2] = 21;
                break;
            case 21:
                page--;
                if (page == 0) {
                    // Back on page 0, slot 2 becomes item 2 with action 19, the return command,
                    // instead of "previous".
                    menuItems[10][2] = 2;
                    menuActions[10][2] = 19;
                } else {
                    menuItems[10][1] = 54;
                    menuActions[10][1] = 20;
                }
                showPage(page, false);
                break;
            case 22:
                if (currentMenu == 1) {
                    settings[0] = (byte) (menuPosition - 1);
                    syncRecords(true, false);
                    enterMenu(2, 1);
                } else {
                    // settings[0] == 0 means sound on: it picks label 10 and starts track 0 unless
                    // flags[1] is set. Any other value stops sound.
                    settings[0] = (byte) (1 - settings[0]);
                }
                menuItems[8][1] = settings[0] == 0 ? 10 : 11;
                if (settings[0] == 0) {
                    if (!flags[1]) {
                        playTrack(0, true);
                    }
                    break;
                }
                stopSound();
                break;
            case 23:
                menuItems[0][menuItems[0].length - 1] = 2;
                menuActions[0][menuItems[0].length - 1] = 19;
                enterMenu(0, settings[1]);
                break;
            case 24:
                {
                    enterMenu(10, 0);
                    String text = getText(119);
                    // Starting at -1 makes lastPage the index of the last page: text with 3 spaces
                    // gives lastPage 2, pages 0..2.
                    lastPage = -1;
                    page = 0;
                    // one page per space in the text
                    for (int i = 0; i < text.length(); i++) {
                        if (text.charAt(i) == ' ') {
                            lastPage++;
                        }
                    }
                    showPage(0, true);
                    menuItems[10][1] = 54;
                    menuActions[10][1] = 20;
                    break;
                }
            case 25:
                enterMenu(11, 0);
                for (int i = 0; i < 29; i++) {
                    addTextLines(getText(67 + i), 162);
                }
                break;
            case 26:
                switch (currentMenu) {
                    case 3:
                        {
                            settings[4] = 1;
                            settings[5] = 1;
                            levelScore = 0;
                            settings[9] = 0;
                            settings[3] = 0;
                            settings[7] = 0;
                            settings[2] = storyIndex = 0;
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
                        if (gameMode == 5) {
                            skipTutorial();
                            gameState = 2;
                            return true;
                        }
                        idleTicks = 0;
                        flags[7] = true;
                        // Game modes 6 and 4 always go to state 5, whatever settings[7] holds.
                        if (settings[7] != 0 && settings[7] != 3 && gameMode != 6 && gameMode != 4) {
                            if (settings[7] == 1 || settings[7] == 2 || settings[7] == 5) {
                                gameState = 7;
                            }
                        } else {
                            gameState = 5;
                        }
                        flags[6] = false;
                        elapsedTime = 0L;
                        break;
                    case 16:
                        if (settings[4] == 0) {
                            settings[7] = savedMode;
                        }
                        if (returnMenu == 19) {
                            images[2] = null;
                        }
                        flags[1] = false;
                        flags[17] = false;
                        pauseFor(300);
                        enterMenu(2, 1);
                        // A level is unloaded and its counters cleared unless menu 16 was reached
                        // with returnMenu 4.
                        if (returnMenu != 4) {
                            unloadLevel(false);
                            for (int i = 0; i < levelCounters.length; i++) {
                                levelCounters[i] = 0;
                            }
                        }
                        break;
                    case 21:
                        {
                            // The story position is stored in settings[11] before saving; case 22
                            // reads it back.
                            settings[11] = storyIndex;
                            syncRecords(true, true);
                            handleCommand(28);
                            return true;
                        }
                    case 22:
                        {
                            flags[5] = true;
                            settings[4] = 1;
                            settings[7] = 0;
                            syncRecords(true, false);
                            gameState = 5;
                            storyIndex = settings[11];
                            handleCommand(16);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 27:
                if (flags[17]) {
                    closeOverlay();
                    flags[17] = false;
                    break;
                }
                enterMenu(returnMenu, returnMenu == 2 ? 1 : 0);
                break;
            case 28:
                frameTicks = 0;
                if (credit < 0) {
                    flags[11] = true;
                }
                flags[10] = true;
                prepareLevel();
                gameState = 2;
                applyOption(flags[22]);
                if (gameMode == 5) {
                    updateTutorial();
                }
                // Timing restarts here so time spent in menus is not counted.
                frameStart = System.currentTimeMillis();
                flags[6] = false;
                initLevelState();
                resetCamera();
                clearKeys();
                if (gameMode == 6) {
                    drawGame(currentGraphics);
                    showMessage(messageId, messageArg);
                }
                return true;
            case 29:
                idleTicks = 0;
                if (settings[4] == 1) {
                    // settings[2] == -1 ends the run: progress flags are reset and menu 19 opens
                    // with image 2, which is dropped again when menu 16 is left with returnMenu
                    // 19.
                    if (settings[2] == -1) {
                        settings[3] = 1;
                        settings[4] = 0;
                        settings[5] = 0;
                        syncRecords(true, false);
                        enterMenu(19, 0);
                        loadImage(2);
                        playTrack(4, true);
                        settings[9] = 0;
                        break;
                    }
                    handleCommand(32);
                    returnMenu = 2;
                    break;
                }
                settings[7] = savedMode;
                enterMenu(7, 0);
                break;
            case 30:
                if (currentMenu == 17) {
                    idleTicks = 0;
                    if (settings[7] != 1) {
                        flags[7] = true;
                    }
                    if (settings[7] != 0 && settings[7] != 3 && settings[7] != 4) {
                        if (settings[7] == 1 || settings[7] == 2) {
                            gameState = 7;
                        }
                    } else {
                        gameState = 5;
                    }
                    flags[6] = false;
                    flags[24] = true;
                    elapsedTime = 0L;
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
                    addTextLines(getText(120 + storyIndex * 3 + i), 162);
                }
                break;
            default:
                break;
        }
        return false;
    }

    // Fills the high-score table with its default entries.
    private static final void resetHighScores() {
        // settings[10] is the entry count. Scores fall from 10000 at index 0 to 1000 at index 9.
        settings[10] = 10;
        highScoreNames[9] = "Ivo";
        highScoreNames[8] = "Lena";
        highScoreNames[7] = "Mark";
        highScoreNames[6] = "Nora";
        highScoreNames[5] = "Otto";
        highScoreNames[4] = "Pia";
        highScoreNames[3] = "Rene";
        highScoreNames[2] = "Sami";
        highScoreNames[1] = "Tova";
        highScoreNames[0] = "Uli";
        highScores[9] = 1000L;
        highScores[8] = 2000L;
        highScores[7] = 3000L;
        highScores[6] = 4000L;
        highScores[5] = 5000L;
        highScores[4] = 6000L;
        highScores[3] = 7000L;
        highScores[2] = 8000L;
        highScores[1] = 9000L;
        highScores[0] = 10000L;
        for (int i = 0; i < 10; i++) {
            highScoreIcons[i] = 0;
        }
    }

    // Draws the level result table (menu 18) or the scrollable high-score table.
    private static final void drawScoreTable(Graphics graphics) {
        loadImage(50);
        // Scrolling is only offered when more than six entries exist. scoreScroll stays in 0..4,
        // showing rows scroll..scroll+5 of 10.
        if (6 < settings[10]) {
            if (scoreScroll < 4 && (keyState & 0x8004) != 0) {
                scoreScroll++;
                flags[2] = true;
            }
            if (scoreScroll > 0 && (keyState & 0x202) != 0) {
                scoreScroll--;
                flags[2] = true;
            }
        }
        // Forced on, so the table is redrawn on every call.
        flags[2] = true;
        if (flags[2]) {
            int y = 72 + images[5].getHeight();
            if (currentMenu == 18) {
                y -= 9;
            } else if (currentMenu == 16) {
                y += 50;
            }
            if (currentMenu == 18 && settings[4] == 1) {
                if (flags[15]) {
                    drawString(graphics, getText(163), 7, y, (byte) 4, 1, 162);
                }
                y += 11;
                menuSprite.setAnimation(7 + settings[9], 0);
                int top = y + 5;
                // The shift binds after the subtraction, giving (176 - width) >> 1, the centred x:
                // a 40-pixel frame starts at 68.
                int left = 176 - (AnimSprite.frameWidths[32][AnimSprite.animFrames[32][7][menuSprite.frame]] & 0xff) >> 1;
                int spriteY = top - (AnimSprite.frameOffsetsY[32][AnimSprite.animFrames[32][7][menuSprite.frame]] & 0xff);
                int spriteX = left - (AnimSprite.frameOffsetsX[32][AnimSprite.animFrames[32][7][menuSprite.frame]] & 0xff);
                menuSprite.x = spriteX + originX;
                menuSprite.y = spriteY + originY;
                menuSprite.paint(graphics, 0);
                y = top + (5 + (AnimSprite.frameHeights[32][AnimSprite.animFrames[32][7][menuSprite.frame]] & 0xff));
            } else if (currentMenu == 20) {
                y += 2;
            }
            int panelY = y - 3;
            int panelHeight = 102;
            // The result table uses a shorter panel than the high-score table.
            if (currentMenu == 18) {
                panelHeight = 72;
            }
            drawPanel(graphics, 4, panelY, 168, panelHeight, 13462801, 5580324, 0, false);
            if (currentMenu == 18) {
                for (int i = 0; i <= 5; i++) {
                    if (i == 4) {
                        // Row 4 is shown as a deduction, with a minus sign when non-zero.
                        y = drawStatLine(graphics, y, getText(i + 142), resultValues[i], false);
                    } else {
                        y = drawStatLine(graphics, y, getText(i + 142), resultValues[i], true);
                    }
                }
                if (settings[4] == 1) {
                    y += 8;
                    drawStatLine(graphics, y, getText(148), levelScore, true);
                }
            } else {
                menuSprite.setAnimation(0, 0);
                int iconX = 7 - (AnimSprite.frameOffsetsX[32][AnimSprite.animFrames[32][0 + menuSprite.animation][menuSprite.frame]] & 0xff);
                int end;
                // Clamped so the last page never reads past entry 9.
                if ((end = scoreScroll + 6) > 10) {
                    end = 10;
                }
                for (int row = scoreScroll; row < end; row++) {
                    menuSprite.setAnimation(0 + highScoreIcons[row], 0);
                    int iconY = y - (AnimSprite.frameOffsetsY[32][AnimSprite.animFrames[32][0 + menuSprite.animation][menuSprite.frame]] & 0xff);
                    menuSprite.x = iconX + originX;
                    menuSprite.y = iconY + originY;
                    // Reset each row because the drawing calls may leave a narrower clip.
                    graphics.setClip(0, 0, 176, 204);
                    menuSprite.paint(graphics, 0);
                    // Centres an 8-pixel text line on the icon: a 16-pixel frame puts text 4
                    // pixels below its top.
                    int textY = iconY + ((AnimSprite.frameHeights[32][AnimSprite.animFrames[32][0 + menuSprite.animation][menuSprite.frame]] & 0xff) - 8 >> 1);
                    drawString(graphics, String.valueOf(row + 1), 0, textY, (byte) 4, 8, 29);
                    drawString(graphics, highScoreNames[row], 40, textY, (byte) 4, 4, 176);
                    drawString(graphics, new StringBuffer().append("").append(highScores[row]).toString(), 0, textY, (byte) 4, 8, 169);
                    y += 16;
                }
                // Up shows when scrolled down; down shows while rows below the six visible remain.
                drawScrollArrows(graphics, scoreScroll > 0, scoreScroll + 6 < 10);
            }
            flags[2] = false;
        }
    }

    // Draws a label with its value; a non-zero value that counts against the player gets a minus sign.
    private static final int drawStatLine(Graphics graphics, int y, String label, int value, boolean positive) {
        drawString(graphics, label, 7, y, (byte) 4, 4, 162);
        if (!positive && value != 0) {
            drawString(graphics, new StringBuffer().append("-").append(value).toString(), 7, y, (byte) 4, 8, 162);
        } else {
            drawString(graphics, new StringBuffer().append("").append(value).toString(), 7, y, (byte) 4, 8, 162);
        }
        y += 11;
        return y;
    }

    // Picks the unit under the cursor and decides what the selected unit does with it.
    private static final void updatePlayerTarget(boolean skipSightCheck) {
        Unit selected = Level.units[selectedIndex];
        Unit target = null;
        int targetIndex = -1;
        // Among eligible units, the one with the largest sprite.y wins. Once the selected unit
        // holds the slot, the next eligible unit replaces it whatever its y, so the selected unit
        // is picked only when it comes after every other candidate or is the sole candidate.
        for (int i = 0; i < Level.units.length; i++) {
            if (Level.units[i] != null && !Level.units[i].dead && Level.units[i].visible
                    && (Level.units[i].type != 2 || Level.units[i].sprite.animation < 83 || Level.units[i].sprite.animation > 88) && Level.units[i].isTargetable()
                    && (targetIndex == -1 || Level.units[targetIndex] != null && Level.units[i].sprite.y > Level.units[targetIndex].sprite.y || targetIndex == selectedIndex)) {
                targetIndex = i;
            }
        }
        // The first time the cursor loses a target it had, the sight check is forced, and
        // flags[14] keeps this from repeating.
        if (cursor.target != -1 && targetIndex == -1 && !flags[14]) {
            skipSightCheck = false;
            flags[14] = true;
        }
        cursor.target = targetIndex;
        // cursor.target is still updated above, but while the selected unit is in state 12 with an
        // action other than 11, nothing else changes.
        if (selected != null && selected.state == 12 && selected.action != 11) {
            return;
        }
        if (targetIndex != -1) {
            if ((target = Level.units[targetIndex]).type == 16) {
                if (flags[20]) {
                    cursor.sprite.setAnimation(0, 0);
                    return;
                }
                int ownerIndex = findUnitIndex(target.id);
                // The cursor switches to animation 9 only if the owner is missing or is the
                // selected unit. The selected unit's target is set only at that switch.
                if (cursor.sprite.animation != 9 && (ownerIndex == -1 || ownerIndex == selectedIndex)) {
                    cursor.sprite.setAnimation(9, 0);
                    selected.target = target.id;
                }
                return;
            }
            if (target.type == 7 || target.type == 15) {
                setAttackState(true, target);
                return;
            }
            if (target.type == 5 && target.side != 2 || selected.side != 2 && target.type == 3
                    || selected.side == 2 && target.type == 3 && target.sprite.animation == 3) {
                setAttackState(false, target);
                return;
            }
            if (selected.side == 2) {
                if (target.type != 14 && tryAttackAsMonster(target.id)) {
                    return;
                }
                if (target.type == 3) {
                    setAttackState(false, target);
                    return;
                }
            } else if ((selected.side == 0 || selected.side == 1) && (target.type != 2 || target.side != 3) && target.type != 0 && target.type != 14
                    && tryAttackAsHero(target.id)) {
                return;
            }
        }
        // pathBlocked is only recomputed while flags[14] is set; otherwise the previous value is
        // kept. When skipSightCheck is true, inSight likewise keeps its last value, so both act as
        // a cache between calls.
        if (pathBlocked = flags[14] ? cursor.isBlocked() : pathBlocked) {
            inSight = false;
            // target is null when targetIndex is -1; the order of the checks keeps target.type
            // from being read then.
            if (flags[19] && !flags[13] && cursor.sprite.animation == 15 && (targetIndex == -1 || target.type != 2)) {
                cursor.sprite.animation = 0;
            }
        } else if (!skipSightCheck) {
            inSight = Level.hasLineOfSight((short) selected.sprite.x, (short) selected.sprite.y, (short) cursor.sprite.x, (short) cursor.sprite.y);
        }
        // target may be null here when nothing is under the cursor.
        setAttackState(inSight, target);
    }

    /**
     * index is a target's id used directly as a slot in Level.units, so a unit's id must equal its
     * array index. A type 0 target at full health tries nothing and returns false.
     */
    private static final boolean tryAttackAsMonster(int index) {
        if (Level.units[index].type == 0) {
            if (Level.units[index].health != Level.units[index].maxHealth) {
                if (tryAction(11881, (short) 7, index, Unit.healPower)) {
                    return true;
                }
                return false;
            }
        } else if (Level.units[index].type == 2 && Level.units[index].side == 3) {
            if (tryAction(21316, (short) 6, index, (short) 1)) {
                return true;
            }
        } else {
            if (Level.units[index].type == 2 && Level.units[index].side != 3 && tryAction(1225, (short) 2, index, (short) 1)) {
                return true;
            }
            // For type 3 this only lets units with side other than 0 through; every other type
            // reaches this attempt.
            if ((Level.units[index].type != 3 || Level.units[index].type == 3 && Level.units[index].side != 0)
                    && tryAction(15376, (short) 5, index, Unit.attackPower)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The side-independent action is tried first. Only a successful side-specific action also
     * marks the target, and a side other than 0 or 1 gets just the first attempt.
     */
    private static final boolean tryAttackAsHero(int index) {
        if (tryAction(1225, (short) 2, index, (short) 1)) {
            return true;
        }
        if (Level.units[selectedIndex].side == 0 && tryAction(10404, (short) 3, index, Unit.heroPowers[Unit.powerLevels[0]])) {
            markTarget(index);
            return true;
        }
        if (Level.units[selectedIndex].side == 1 && tryAction(23716, (short) 4, index, Unit.magePowers[Unit.powerLevels[1]])) {
            markTarget(index);
            return true;
        }
        return false;
    }
}
