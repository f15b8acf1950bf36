import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean[] flags = new boolean[28];
    public static int level;
    public static ByteArrayInputStream[] soundStreams = null;
    public static int[] pageIndexes = null;
    public static Player jme = null;
    public static String[] mimeTypes = {
        "audio/x-tone-seq", "audio/x-wav", "audio/midi"
    };
    private static int frameDelay = 0;
    public static final short[] offsetsA = {
        0, 0, 434, 0, 434, 0, 434
    };
    public static final short[] cornerX = {
        0, 0, 127, 0, 127, 0, 127
    };
    public static int keyDown; // bitmask of pressed keys
    public static int keyState;
    public static boolean active;
    public static short cameraShift;
    public static Unit focusUnit;
    public static short[] columnTops;
    public static final byte[] gameFlags;
    public static byte[] dataBytes;
    public static boolean paused;
    public static byte gameMode;
    public static long startTime;
    public static int timer;
    public static int counter;
    public static final short[] kickX;
    public static final short[] cosTable;
    public static int kickIndex;
    public static int lastEvent;
    public static int cameraMode;
    public static boolean[] enabledFlags;
    public static Image[] images;
    public static byte[] rooms;
    public static short[] values;
    public static short dragDirection;
    public static byte leaderIndex;
    public static Animation page;
    public static Animation overlay;
    public static Unit[] unitList;
    public static byte[][] byteTables;
    public static Unit hero;
    public static byte difficulty2;
    public static int stage;
    public static int limit;
    public static short ammoArrows;
    public static short checksum;
    public static byte difficulty;
    public static Random random2;
    public static String fileLine;
    public static int offsetBase;
    public static int[][] menuLayout;
    public static int lineCount2;
    public static int lineIndex;
    private static String[] lines;
    public static String[] highScoreNames;
    public static long[] highScores;
    public static byte[] recordFlags;
    public static byte hitCount;
    public static byte dashState;
    public static byte actionState;
    private static byte[] sceneData;
    private static int animX;
    private static int animY;
    private static int animOffY;
    private static int animOffX;
    private static long animTime;
    private static String message_p;
    private static byte alertState;
    private static byte alertLevel;
    private static int pendingTick;
    private static int blink;
    public static int currentTrack;
    public static byte[] resourceData;
    public static boolean hasSave;
    public static int[] colors;
    public static int[] bandHeights;
    public static Image[][] icons;


    private static final void drawHatch(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x8e8da0);
        // Starts on the 4-pixel row at or above y, so hatch lines keep a fixed grid wherever the
        // rectangle begins; a height of zero or less draws nothing.
        for (int yy = y - (y % 4); yy < y + h; yy += 4) {
            g.drawLine(x, yy, x + w, yy);
        }
    }

    private static final void drawRadar(Graphics g) {
        if (flags[19]) {
            int w = lastEvent - 32;
            int h = cameraMode - 32;
            int mx = hero.anim.x - (w >> 1) - offsetX;
            int my = hero.anim.y - (h >> 1) - offsetY;
            drawHatch(g, 0, 0, 176, my);
            drawHatch(g, 0, my, mx, h);
            drawHatch(g, mx + w, my, 176 - (mx + w), h);
            drawHatch(g, 0, my + h, 176, 171 - h - my);
            g.setClip(0, 0, 176, 171);
            drawClippedImage(g, (byte) 31, 0, 0, w + 32, h + 32,
                    mx + kickX[kickIndex] - 16,
                    my + cosTable[kickIndex] - 16, 0, false);
            // kickIndex cycles 0..7, so kickX and cosTable need at least eight entries.
            kickIndex = (kickIndex + 1) % 8;
            if (hero.anim.state == 14 || hero.anim.state == 15) {
                // The shake offset is added only for drawing and then taken back, so the hero's
                // stored position is unchanged.
                hero.anim.x += kickX[kickIndex];
                hero.anim.y += cosTable[kickIndex];
                hero.drawUnit(g);
                hero.anim.x -= kickX[kickIndex];
                hero.anim.y -= cosTable[kickIndex];
            }
        }
    }

    private static final void clearFlag() {
        flags[13] = false;
    }

    private static final void nudgeHero(int obj) {
        if (GameState.units[obj].type == 2) {
            if (GameState.units[obj].hasFlag(1)) {
                // Moves the hero one pixel up for a negative facing and one pixel down otherwise.
                if (GameState.units[obj].facing < 0) {
                    hero.anim.y--;
                } else {
                    hero.anim.y++;
                }
            }
        }
    }

    private static final boolean canReach(int obj, boolean d) {
        int x0 = GameState.units[leaderIndex].anim.x;
        int y0 = GameState.units[leaderIndex].anim.y;
        int x1 = hero.anim.x;
        int y1 = hero.anim.y;
        // A unit of type 2 is its own target; any other target falls back to the hero's position.
        if (GameState.units[obj].type == 2) {
            x1 = GameState.units[obj].anim.x;
            y1 = GameState.units[obj].anim.y;
        }
        // Reachable only if the path from the leader ends exactly on the target and findBlocker
        // then returns -1.
        int[] a = GameState.findPath(x0, y0, x1, y1, d ? (byte) 0 : (byte) 1, false);
        if (a[0] == x1 && a[1] == y1) {
            if (GameState.findBlocker(x0, y0, x1, y1, (byte) 2, (short) -1) != -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    private static final boolean tryMove(int target, short type, int unit, short cost) {
        Unit o = GameState.units[unit];
        if (!(o.type == 2 && o.kind == 6 && o.subtype == 6)) {
            if (o.type != 5 || o.kind != 2 || type != 2 || flags[19]) {
                if (flags[19]) {
                    // In this mode a refusal plays animation 15 and an acceptance plays 14. Game
                    // mode 4 accepts without the cost and reach checks.
                    if (gameMode != 4 && !(cost > 0 && (flags[13] || canReach(unit, (type == 0))))) {
                        hero.anim.play(15, 0);
                        return false;
                    }
                    hero.anim.play(14, 0);
                    return true;
                }
                if (cost > 0 && o.canAct(target, type)) {
                    // Types 5 and 6 skip the path check. The animation restarts only on a change,
                    // so a running one is not reset.
                    if (type == 5 || type == 6 || canReach(unit, type == 2)) {
                        if (hero.anim.state != type) {
                            hero.anim.play(type, 0);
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

    private static final void updateHeroState(boolean alive, Unit unit) {
        // In this mode only animations 14 and 15 are reset, and only when no unit or a type 14
        // unit is given.
        if (flags[19] && !flags[13]) {
            if (unit == null || unit.type == 14) {
                if (hero.anim.state == 14 || hero.anim.state == 15) {
                    hero.anim.play(1, 0);
                }
            }
            return;
        }
        if (alive) {
            if (hero.anim.state != 0) {
                hero.anim.play(0, 0);
            }
        } else {
            hero.anim.play(1, 0);
        }
    }

    private static final void recordHit(Unit unit) {
        if (unit.flags != 0 || unit.type == 0) {
            // No hits are recorded while actionState is 2 or 8.
            if (!(actionState == 2 || actionState == 8)) {
                // Bit 0 of the flags marks units that count; countHit adds them to hitCount, and
                // dashState catches up here.
                byte o = (byte) (unit.flags & 1);
                if (o >= 1 && o <= 1) {
                    dashState++;
                }
                // Type 0 sets action state 4 and returns before the hitCount check. Ammo and
                // difficulty change only when ammoArrows was 0.
                if (unit.type == 0) {
                    if (ammoArrows == 0) {
                        ammoArrows = 2;
                        difficulty++;
                    }
                    actionState = 4;
                    return;
                }
                if (hitCount > 0 && hitCount == dashState) {
                    actionState = 2;
                    ammoArrows = 2;
                }
            }
        }
    }

    private static final void countHit(Unit unit) {
        if (unit == null) {
            return;
        }
        byte o = (byte) (unit.flags & 1);
        if (o >= 1 && o <= 1) {
            hitCount++;
        }
    }

    private static final void addLabel(String title) {
        int pos;
        // Appending at the end works only while fewer than 10 entries are stored; a score below
        // all ten is dropped.
        if ((pos = findLabelSlot()) == gameFlags[10]) {
            if (gameFlags[10] < 10) {
                highScoreNames[gameFlags[10]] = new String(title);
                highScores[gameFlags[10]] = checksum;
                recordFlags[gameFlags[10]] = gameFlags[9];
                gameFlags[10]++;
            }
        } else {
            // Inserting into a full table shifts everything down one place, and the tenth entry
            // falls off.
            if (gameFlags[10] < 10) {
                gameFlags[10]++;
            }
            for (int p = gameFlags[10] - 1; p > pos; p--) {
                highScoreNames[p] = highScoreNames[p - 1];
                highScores[p] = highScores[p - 1];
                recordFlags[p] = recordFlags[p - 1];
            }
            highScoreNames[pos] = title;
            highScores[pos] = checksum;
            recordFlags[pos] = gameFlags[9];
        }
    }

    private static final int findLabelSlot() {
        int pos;
        // Stops at the first score lower than checksum, so a tie goes after the existing equal
        // scores. It returns the entry count when no stored score is lower.
        for (pos = 0; pos < gameFlags[10] && checksum <= highScores[pos]; pos++);
        return pos;
    }
    // reads the big-endian int stored at entry i of the table
    private static final int tableEntry(int i) {
        // Each entry takes four bytes, so entry i starts at byte 4*i; sine and cosine read entries
        // 0 to 90, which needs at least 364 bytes in sceneData.
        i <<= 2;
        return ((sceneData[i]   & 0xff) << 24) |
               ((sceneData[i+1] & 0xff) << 16) |
               ((sceneData[i+2] & 0xff) << 8) |
                (sceneData[i+3] & 0xff);
    }
    private static final int difficultyStep(int v) {
        // Maps a value to steps: below 40 gives 0, 40-54 gives 45, 55-71 gives 65, 72-84 gives 80,
        // and from 85 up gives 90.
        if (v < 40) {
            return 0;
        }
        if (v < 55) {
            return 45;
        }
        if (v < 72) {
            return 65;
        }
        if (v < 85) {
            return 80;
        }
        return 90;
    }
    /**
     * Folds any angle in whole degrees onto the 0..90 quarter table using the sine symmetries,
     * e.g. sine(150) reads entry 30 and sine(-30) becomes sine(330), which is minus entry 30.
     */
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
    /**
     * Uses cos(v) = sin(90 - v) on the same table, e.g. cosine(120) is minus entry 30 and
     * cosine(0) reads entry 90.
     */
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

    private static final void initGame() {
        loadImage(4);
        gameMode = 5;
        gameFlags[7] = 5;
        loadImage(20);
        random2 = new Random(System.currentTimeMillis());
        animTime = System.currentTimeMillis();
        alertState = 0;
        // With a non-negative draw, animOffX lies in 15..29, animOffY in 15..23, animY in 10..40
        // and animX in 10..27.
        animOffX = Math.abs(random2.nextInt()) % 15 + 15;
        animOffY = Math.abs(random2.nextInt()) % 9 + 15;
        animY = Math.abs(Math.abs(random2.nextInt()) % 31 + 10);
        animX = Math.abs(Math.abs(random2.nextInt()) % 18 + 10);
        // Rerolls the start until it is not within one step of the targets on both axes, since
        // regenerateMessage would snap such a start straight to solved.
        while (Math.abs(animOffY - animX) < 2 && Math.abs(animOffX - animY) < 2) {
            animY = Math.abs(Math.abs(random2.nextInt()) % 31 + 10);
            animX = Math.abs(Math.abs(random2.nextInt()) % 18 + 10);
        }
        if (difficulty2 == 5) {
            alertLevel = 1;
        } else {
            alertLevel = 0;
        }
        message_p = getText(191 + alertLevel);
        regenerateMessage();
    }
    private static final void drawHud(Graphics dbg, int arael, int morphea) {
        dbg.drawImage(images[20], 0, 0, 20);
        // blink flips every call, so the box flashes on every other frame while alertState is 1.
        if (blink == 1 && alertState == 1) {
            dbg.setColor(0x000000);
            dbg.fillRect(26, 129, 125, 22);
        }
        blink = 1 - blink;
        // The scroll advances 4 pixels per frame; from 125 it is pulled back in steps of 2*animY
        // until below 31, at most 20 steps.
        pendingTick += 4;
        if (pendingTick >= 125) {
            for (int jjj = 0; jjj < 20; jjj++) {
                pendingTick -= 2 * animY;
                if (pendingTick < 31) {
                    break;
                }
            }
        }
        // Centres the text lines in the 22-pixel box, e.g. two lines give 129 + 3 = 132.
        int yofs = 129 + (22 - 8 * lineCount2) / 2;
        for (int i = 0; i < lineCount2; i++) {
            drawText(dbg, lines[i], 0, 8 * i + yofs, (byte) 4, 1, 176);
        }
    }

    private static final void drawWave(Graphics dbg, int gridSteps, int ampl, int color) {
        dbg.setColor(color == 0 ? 0xff46cb6c : 0xffff0000);
        dbg.setClip(26, 37, 125, 167);
        int newy = 0, oldy = 0;
        // One wave period spans 2*gridSteps pixels, and the angle runs 0..360 across it; gridSteps
        // must not be zero.
        int limit = 125 / (2 * gridSteps) + 1;
        // Extra periods to the left cover the rightward scroll by pendingTick.
        int cycle = limit + (pendingTick / (2 * gridSteps));
        for (int cc = -cycle; cc < limit; cc++) {
            for (int index2 = 0; index2 < 2 * gridSteps; index2++) {
                int newx = 26 + 2 * gridSteps * cc + index2 + pendingTick;
                if (newx >= 0) {
                    if (newx - 1 >= 0) {
                        newy = sine(90 * index2 * 2 / gridSteps) * (ampl) / 10000000;
                        dbg.drawLine(newx - 1, 74 - oldy, newx, 74 - newy);
                        oldy = newy;
                    }
                }
            }
        }
    }

    private static final void updateTitle(Graphics dbg) {
        if (alertState == 0) {
            if (!handleBreak()) {
                if (Math.abs(animOffY - animX) == 0 && Math.abs(animOffX - animY) == 0) {
                    animTime = System.currentTimeMillis();
                    playTrack(9, false);
                    alertState = 1;
                    lineIndex = 0;
                    lineCount2 = 0;
                    wrapText(getText(178), 134);
                }
                boolean move = false;
                // else-if lets only one direction move per frame. animX is clamped to 10..38 and
                // animY to 15..60.
                if ((keyDown & 514) != 0) {
                    animX++;
                    if (animX > 38) {
                        animX = 38;
                    }
                    move = true;
                } else if ((keyDown & 32772) != 0) {
                    animX--;
                    if (animX < 10) {
                        animX = 10;
                    }
                    move = true;
                } else if ((keyDown & 8208) != 0) {
                    animY++;
                    if (animY > 60) {
                        animY = 60;
                    }
                    move = true;
                } else if ((keyDown & 2056) != 0) {
                    animY--;
                    if (animY < 15) {
                        animY = 15;
                    }
                    move = true;
                }
                if (move) {
                    regenerateMessage();
                }
            }
        } else if (alertState == 1 && System.currentTimeMillis() - animTime > 3000) {
            animTime = System.currentTimeMillis();
            alertState = 2;
            lineIndex = 0;
            lineCount2 = 0;
            wrapText(getText(191 + alertLevel), 134);
        } else if (System.currentTimeMillis() - animTime > 3000) {
            dragDirection = -1;
            ammoArrows = 1;
            actionState = 2;
            updateTransition(dbg);
            startTime = 0;
            boolean[] console = flags;
            flags[11] = true;
            console[10] = true;
            markAllDirty();
        }
    }

    // hides more characters of the message the further the values are from their targets
    private static final void regenerateMessage() {
        // Within one step on both axes counts as solved and snaps to the exact targets. Note the
        // crossed pairing: animX is matched to animOffY and animY to animOffX.
        if (Math.abs(animOffY - animX) < 2 && Math.abs(animOffX - animY) < 2) {
            animX = animOffY;
            animY = animOffX;
        }
        byte[] buff = message_p.getBytes();
        int p = Math.abs(animOffY - animX);
        int q = Math.abs(animOffX - animY);
        // Hidden count is the product of both distances, or the single distance when the other is
        // zero; e.g. distances 3 and 4 hide 12 characters, 0 and 4 hide 4, and 0 and 0 hide none.
        int hidden = p * q;
        if (p == 0) {
            hidden = q;
        } else if (q == 0) {
            hidden = p;
        }
        // An empty message always lands here when hidden is above zero, so the modulo by
        // buff.length below never sees zero.
        if (hidden > buff.length) {
            for (int u = 0; u < buff.length; u++) {
                if (buff[u] != 32) {
                    buff[u] = 46;
                }
            }
        } else if (hidden > 0) {
            // When more than half the characters must go, it picks the characters to keep instead,
            // so the rejection loop below never has to find more than half the length in distinct
            // positions.
            int[] positions;
            if (hidden > buff.length / 2) {
                positions = new int[buff.length - hidden];
            } else {
                positions = new int[hidden];
            }
            int advance = 0;
            while (advance < positions.length) {
                boolean uniqueCrit = false;
                while (true) {
                    uniqueCrit = false;
                    // Rejection sampling: redraws until the position is not already taken. This
                    // ends because the list is never longer than the message.
                    int pick = Math.abs(random2.nextInt()) % buff.length;
                    for (int hjk = 0; hjk < advance; hjk++) {
                        if (positions[hjk] == pick) {
                            uniqueCrit = true;
                            break;
                        }
                        uniqueCrit = false;
                    }
                    if (!uniqueCrit) {
                        positions[advance] = pick;
                        advance++;
                        break;
                    }
                }
            }
            if (hidden > buff.length / 2) {
                for (int o = 0; o < buff.length; o++) {
                    boolean safePos = false;
                    for (int l = 0; l < positions.length; l++) {
                        if (positions[l] == o) {
                            safePos = true;
                            break;
                        }
                    }
                    if (!safePos && buff[o] != 32) {
                        buff[o] = 46;
                    }
                }
            } else {
                for (int y = 0; y < hidden; y++) {
                    if (buff[positions[y]] != 32) {
                        buff[positions[y]] = 46;
                    }
                }
            }
        }
        lineIndex = 0;
        lineCount2 = 0;
        wrapText(new String(buff), 134);
    }

    private static final void loadSettings() {
        byte[] p = new byte[1000];

        int read = 0;
        InputStream settingsFile = null;
        
        try {
            if ((settingsFile = "a".getClass().getResourceAsStream("/gmg")) != null) {
                read = settingsFile.read(p, 0, p.length);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception = ").append(e).toString());
        }
        if (read == 0) {
            return;
        }
        int offset = 0;
        fileLine = new String(p, offset, 1);
        if (fileLine.compareTo("t") != 0) {
            return;
        }
        offset++;
        // The file must be "t" followed by CR LF. The rest equal to "NULL" in any case leaves the
        // layout unchanged; any other rest clears bit 0x80.
        if (p[offset] != 13 || p[offset + 1] != 10) {
            return;
        }
        offset += 2;
        fileLine = new String(p, offset, read - offset);
        if (fileLine.toUpperCase().compareTo("NULL") == 0) {
            return;
        }
        menuLayout[2][5] &= ~0x80;
    }

    private static final void loadTracks(int howMuch) {
        if (howMuch == 0) {
            resourceData = loadResource("/m");
            offsetBase = 0;

            // Header: a count of n offsets followed by those offsets; n offsets bound n - 1
            // tracks.
            short jj = readShort(resourceData);
            pageIndexes = new int[jj];
            for (int index = 0; index < jj; index++) {
                pageIndexes[index] = readInt(resourceData);
            }
            level = jj - 1;
            soundStreams = new ByteArrayInputStream[level];
        } else if (howMuch == 1) {
            for (int index = 0; index < level; index++) {
                try {
                    byte[] tmp = new byte[pageIndexes[index + 1] - pageIndexes[index]];
                    // Each track is the byte range between consecutive offsets, shifted by
                    // offsetBase as it stands after the header reads. A slice that fails is left
                    // null.
                    System.arraycopy(resourceData, pageIndexes[index] + offsetBase, tmp, 0, tmp.length);
                    soundStreams[index] = new ByteArrayInputStream(tmp);
                } catch (Exception ex) {
                }
            }
         
        } else if (howMuch == 2) {
            resourceData = null;
            pageIndexes = null;
        }
    }

    public static final void playTrack(int track, boolean isOK) {
        // Requests are ignored with hasSave set, for tracks above 5, while gameFlags[0] is 1, out
        // of range, or when this track is already playing.
        if (hasSave || track > 5) {
            return;
        }
        if (gameFlags[0] == 1 || track < 0 || track >= level || (jme != null && currentTrack == track && jme.getState() == Player.STARTED)) {
        } else {
            if (isOK) {
                stopPlayback();
            }
            preparePlayer(track);
            try {
                if (jme.getState() != Player.STARTED) {
                    try {
                        jme.start();
                        currentTrack = track;
                        frameDelay = 0;
                    } catch (Exception dd) {
                    }
                }
            } catch (Exception excep) {
            }
        }
    }

    private static final void preparePlayer(int track) {
        try {
            boolean oke = false;
            if (jme != null) {
                // An existing player is left alone until frameDelay passes 6; both playTrack and
                // this method reset it to 0.
                if (frameDelay > 6) {
                    oke = true;
                }
                if (!oke) {
                    return;
                }
                if (currentTrack != track) {
                    jme.stop();
                    jme.deallocate();
                    jme.close();
                    jme = null;
                }
            }
            currentTrack = track;
            if (jme == null) {
                // The stream is rewound so a track can be played again from its start.
                soundStreams[track].reset();
                jme = Manager.createPlayer(soundStreams[track], mimeTypes[2]);
            }
            frameDelay = 0;
        } catch (Exception ddd) {
        }
    }

    private static final void stopPlayback() {
        stopPlayer();
        if (jme != null) {
            try {
                jme.stop();
                jme.close();
                jme = null;
            } catch (Exception ex) {
            }
        }
    }

    private static final void stopPlayer() {
        try {
            jme.stop();
        } catch (Exception ff) {
        }
    }
    public static final void paintScene(Graphics gc) {
        int y = 0;
        // Bands are stacked top-down, so colors needs at least as many entries as bandHeights.
        for (int band = 0; band < bandHeights.length; band++) {
            gc.setColor(colors[band]);
            gc.fillRect(0, y, 176, bandHeights[band]);
            y += bandHeights[band];
        }
        // Places page so that the width held in frameData[27][0] ends 9 pixels short of the
        // 176-pixel right edge.
        page.x = offsetX +176 - Animation.frameData[27][0] - 9;
        page.y = offsetY;
        page.play(0, 0);
        page.draw(gc, 0);
    }
    // cuts the frames of a sprite sheet into separate images, one slice of the frames per mode
    public static final void buildImages(int idx, int mode) {
        int dq = 0;
        int which = 0;
        // Sheet 6 uses region set 0 and icon slot 0; every other sheet shares region set 3 and
        // slot 1.
        if (idx == 6) {
            dq = 0;
            which = 0;
        } else {
            dq = 3;
            which = 1;
        }
        if (mode == 0) {
            if (icons[which] != null) {
                return;
            } else {
                Animation.load(dq);
                loadImage(idx);
                icons[which] = new Image[Animation.regionX[dq].length];
            }
        } else {
            if (Animation.regionX[dq] == null) {
                return;
            }
        }

        int srt = Animation.regionX[dq].length;
        int fnl = Animation.regionX[dq].length;
        switch (mode) {
        case 0:
            srt = 0;
            fnl >>= 4;
            break;
        case 1:
            srt >>= 4;
            fnl >>= 3;
            break;
        case 2:
            srt >>= 3;
            fnl >>= 2;
            break;
        case 3:
            srt >>= 2;
            fnl = 3 * fnl >> 3;
            break;
        case 4:
            srt = 3 * srt >> 3;
            fnl >>= 1;
            break;
        case 5:
            srt >>= 1;
            fnl = 5 * fnl >> 3;
            break;
        case 6:
            srt = 5 * srt >> 3;
            fnl = 3 * fnl >> 2;
            break;
        case 7:
            srt = 3 * srt >> 2;
            fnl = 7 * fnl >> 3;
            break;
        case 8:
            srt = 7 * srt >> 3;
            break;
        default:
            break;
        }
        if (mode != 0 && images[idx] == null) {
            return;
        }
         // Mode 0 allocates the icon array and cuts the first sixteenth; modes 1 to 8 each cut the
         // next slice. With 32 regions: 0-2, 2-4, 4-8, 8-12, 12-16, 16-20, 20-24, 24-28 and 28-32.
         // Modes outside 0..8 give the empty range n..n.
         for (int index = srt; index < fnl; index++) {
            icons[which][index] = Image.createImage(images[idx],
                    Animation.regionX[dq][index], Animation.regionY[dq][index],
                    Animation.regionW[dq][index], Animation.regionH[dq][index],
                    0);
        }
        // The sheet is dropped only after the last slice, so modes 1 to 7 still need it.
        if (mode == 8) {
            images[idx] = null;
        }
    }
}
