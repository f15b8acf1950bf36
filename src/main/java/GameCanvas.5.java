import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas 
extends Canvas
implements Runnable {
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean[] flags = new boolean[28];
    public static int level;
    public static ByteArrayInputStream[] soundStreams = null;
    public static Player player = null;
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    public static final short[] limits = {0, 0, 440, 0, 440, 0, 272};
    public static final short[] countsC = {0, 0, 0, 52, 0, 52, 52};
    public static int keyDown;
    public static int keyState;
    public static int cancelQueued;
    public static boolean soundOn;
    public static short cameraShift;
    public static Entity badge;
    public static boolean[] eventFlags;
    public static short[] columnX;
    public static short[] columnTops;
    private static byte pendingState;
    public static byte stateIndex;
    public static final byte[] byteTable;
    public static InputStream inputStream;
    public static byte[] buffer;
    public static int[] values;
    public static boolean loaded;
    public static boolean ready;
    public static byte gameMode;
    public static byte secondaryMode;
    public static byte subMode;
    public static int errorAccum;
    public static int stepX;
    public static int stepY;
    public static int timer;
    public static int pauseTimer;
    public static int deltaX;
    public static int animFrame2;
    public static short cursor;
    public static final byte[][] directionOffsets;
    public static int currentAction;
    public static boolean[] dirtyFlags;
    public static int blinkTimer;
    public static int frameCounter;
    public static int coinCount;
    public static final short[] shortTable;
    public static boolean[] disabled;
    public static byte[] byteData;
    public static short[] primaryShorts;
    public static short[] secondaryShorts;
    public static short dragDirection;
    public static int unitCount;
    public static byte activeUnit;
    public static int activeCount;
    public static Entity cursorSprite2;
    public static Sprite spriteInfo;
    public static short[] extraShorts;
    public static byte[][] byteGrid;
    public static Entity cursorSprite;
    public static Entity hintSprite;
    public static int counter;
    public static byte phase;
    public static short[] ammoBolts;
    public static short[] backupCells;
    public static int moveSpeed;
    public static byte cutsceneStep;
    public static int auxValue;
    public static int lineCount2;
    private static String[] lines;
    private static int offset;

    /**
     * Shows the message box over rows 171..204. It returns true while frameCounter is positive so
     * that drawPanel skips the regular panel. Lines are drawn only on even frameCounter values,
     * which makes the text blink.
     */
    private static final boolean drawTextBox(Graphics graphics) {
        if (frameCounter > 0) {
            graphics.setClip(0, 171, 176, 33);
            graphics.setColor(0);
            graphics.fillRect(0, 171, 176, 33);
            GameCanvas.drawStatus(graphics);
            if ((frameCounter & 1) == 0) {
                int y = 171 + coinCount;
                for (int i = 0; i < lineCount2; ++i) {
                    GameCanvas.drawText(graphics, lines[i], 0, y, (byte)4, 1, 176);
                    y += 8 + coinCount;
                }
            }
            GameCanvas.blinkTimer -= 1;
            if (GameCanvas.blinkTimer < 0) {
                GameCanvas.frameCounter -= 1;
                // An even count lasts 5 calls and an odd count 3, because blinkTimer runs down
                // past 0. The text is therefore shown longer than it is hidden.
                GameCanvas.blinkTimer = (frameCounter & 1) == 0 ? 4 : 2;
            }
            // When the box ends, flags[11] forces a full panel redraw to replace it.
            if (GameCanvas.frameCounter <= 0) {
                flags[11] = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Makes the next drawPanel redraw every stat.
     */
    public static final void markAllDirty() {
        for (int b = 0; b < dirtyFlags.length; ++b) {
            dirtyFlags[b] = true;
        }
    }

    private static final void drawStatus(Graphics graphics) {
        // 204 - 33 is 171, the top edge of the panel strip.
        hintSprite.setPosition(GameCanvas.scrollX, GameCanvas.scrollY + 204 - 33);
        hintSprite.sprite.setAnimation(hintSprite.kind == 12 ? 11 : 4, 0);
        hintSprite.sprite.draw(graphics, 0);
    }

    private static final void drawPanel(Graphics graphics) {
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            if (drawTextBox(graphics)) {
                return;
            }
            if (dragDirection < 0) {
                Entity unit = World.units[activeUnit];
                // During effects or events, in action 7, or with no living active unit, both flags
                // are set so the panel is redrawn in full every frame.
                if (Entity.effectTimer > 0 || Entity.eventTimer > 0 || currentAction == 7 || unit == null || unit.hitPoints <= 0) {
                    flags[12] = true;
                    flags[11] = true;
                }
                graphics.setClip(0, 171, 176, 33);
                if (flags[19]) {
                    flags[11] = true;
                }
                // flags[11] or flags[10] redraws the whole panel; otherwise flags[9] asks only for
                // the update. Mode 4 always redraws in full.
                if (flags[11] || flags[10] || gameMode == 4) {
                    graphics.setColor(0);
                    if (unit != null) {
                        if (gameMode == 3) {
                            Entity.drawTargetPanel(graphics);
                        } else {
                            Entity.drawUnitPanel(graphics);
                        }
                    }
                    flags[10] = false;
                    flags[11] = false;
                } else if (flags[9] && gameMode != 4) {
                    Entity.drawPanelUpdate(graphics);
                    flags[9] = false;
                }
                if (unit != null) {
                    if (unit.flashTimer > 0) {
                        GameCanvas.drawBorder(graphics);
                    }
                    if (gameMode == 3) {
                        if (dirtyFlags[0]) {
                            Entity.drawBar(graphics, (byte)0, (short)66, (short)185, (short)66, (short)4);
                            unit.update();
                            return;
                        }
                    } else if ((gameMode == 0 || gameMode == 4 || flags[19]) && gameMode != 4) {
                        for (byte b = 0; b < 3; ++b) {
                            if (!dirtyFlags[b]) continue;
                            Entity.drawStat(graphics, b);
                            dirtyFlags[b] = false;
                        }
                    }
                }
            }
            return;
        }
        if (gameMode != 1 && gameMode != 2) return;
        if (flags[10]) {
            hintSprite.sprite.animation = gameMode == 2 ? 1 : 0;
            graphics.setClip(0, 171, 176, 33);
            graphics.setColor(0);
            graphics.fillRect(0, 171, 176, 33);
            hintSprite.setPosition(GameCanvas.scrollX, 171);
            hintSprite.sprite.draw(graphics, hintSprite.sprite.drawFlags);
            flags[10] = false;
        }
        if (dirtyFlags[0]) {
            hintSprite.sprite.animation = 2;
            hintSprite.setPosition(GameCanvas.scrollX, 171);
            hintSprite.sprite.draw(graphics, hintSprite.sprite.drawFlags);
            Entity.drawBar(graphics, (byte)0, (short)13, (short)182, (short)64, (short)5);
            dirtyFlags[0] = false;
        }
        graphics.setClip(0, 171, 176, 33);
        hintSprite.sprite.animation = 3;
        hintSprite.setPosition(GameCanvas.scrollX, 171);
        hintSprite.sprite.draw(graphics, hintSprite.sprite.drawFlags);
        // The text x sits a quarter of the part image's width into the part; the second counter
        // below uses half.
        int textX = (Sprite.partX[18][2][0] & 0xFF) + (Sprite.imageWidth[18][Sprite.partImage[18][2][0]] >> 2);
        int textY = 171 + Sprite.partY[18][2][0];
        // Shows ammoBolts[0] minus backupCells[0].
        GameCanvas.drawText(graphics, Integer.toString(GameCanvas.ammoBolts[0] - GameCanvas.backupCells[0]), textX, textY, (byte)4, 4, 20);
        if (gameMode == 2) {
            GameCanvas.drawText(graphics, Integer.toString(GameCanvas.ammoBolts[4]), (Sprite.partX[18][2][1] & 0xFF) + (Sprite.imageWidth[18][Sprite.partImage[18][2][1]] >> 1), 171 + Sprite.partY[18][2][1], (byte)4, 4, 20);
        }
        if (World.units[0] == null || gameMode != 2 || World.units[0].flashTimer <= 0) return;
        GameCanvas.drawBorder(graphics);
    }

    private static final void drawBorder(Graphics graphics) {
        // Widens the clip to the whole 176 by 204 screen, since the panel code leaves it on the
        // bottom strip. Then draws a 4-pixel red frame around the 171-row play area.
        graphics.setClip(0, 0, 176, 204);
        int x = 0;
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, 176, 4);
        graphics.fillRect(0, 0, 4, 171);
        graphics.fillRect(0, 167, 176, 4);
        graphics.fillRect(172, 0, 4, 171);
    }

    private static final void keepInView() {
        int oldX = cursorSprite.sprite.x;
        int oldY = cursorSprite.sprite.y;
        short ox = (short)(Sprite.anchorX[cursorSprite.kind][Sprite.animFrames[cursorSprite.kind][cursorSprite.sprite.animation][0]] & 0xFF);
        short oy = (short)(Sprite.anchorY[cursorSprite.kind][Sprite.animFrames[cursorSprite.kind][cursorSprite.sprite.animation][0]] & 0xFF);
        short w = Sprite.frameWidth[cursorSprite.kind][Sprite.animFrames[cursorSprite.kind][cursorSprite.sprite.animation][0]];
        short h = Sprite.frameHeight[cursorSprite.kind][Sprite.animFrames[cursorSprite.kind][cursorSprite.sprite.animation][0]];
        short gx = (short)(World.units[GameCanvas.activeUnit].sprite.x - (Sprite.anchorX[World.units[GameCanvas.activeUnit].kind][Sprite.animFrames[World.units[GameCanvas.activeUnit].kind][World.units[GameCanvas.activeUnit].sprite.animation][0]] & 0xFF));
        short gy = (short)(World.units[GameCanvas.activeUnit].sprite.y - (Sprite.anchorY[World.units[GameCanvas.activeUnit].kind][Sprite.animFrames[World.units[GameCanvas.activeUnit].kind][World.units[GameCanvas.activeUnit].sprite.animation][0]] & 0xFF));
        short gRight = (short)(gx + Sprite.frameWidth[World.units[GameCanvas.activeUnit].kind][Sprite.animFrames[World.units[GameCanvas.activeUnit].kind][World.units[GameCanvas.activeUnit].sprite.animation][0]]);
        short gBottom = (short)(gy + Sprite.frameHeight[World.units[GameCanvas.activeUnit].kind][Sprite.animFrames[World.units[GameCanvas.activeUnit].kind][World.units[GameCanvas.activeUnit].sprite.animation][0]]);
        // Keeps the unit's bounding box and the cursor within one 176-pixel view by pulling the
        // cursor back. Example: gRight 300, w 16, ox 8 and cursor x 100 give 208, so the cursor
        // moves to 300 + 16 - 8 - 176 = 132.
        if (gRight - cursorSprite.sprite.x + w - ox > 176) {
            cursorSprite.sprite.x = gRight + w - ox - 176;
        } else if (cursorSprite.sprite.x - gx + w - ox > 176) {
            cursorSprite.sprite.x = gx - w + ox + 176;
        }
        // The same rule applies vertically against the 171-row play area, since 204 - 33 is 171.
        if (gBottom - cursorSprite.sprite.y + h - oy > 171) {
            cursorSprite.sprite.y = gBottom + h - oy - 204 + 33;
        } else if (cursorSprite.sprite.y - gy + h - oy > 171) {
            cursorSprite.sprite.y = gy - h + oy + 204 - 33;
        }
        // soundOn is set only when the cursor actually moved.
        if (oldX == cursorSprite.sprite.x && oldY == cursorSprite.sprite.y) return;
        soundOn = true;
    }

    private static final void updateCamera() {
        int xx = 0;
        int yy = 0;
        Entity unit = World.units[activeUnit];
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            if (unit == null) {
                return;
            }
            xx = unit.sprite.x;
            yy = unit.sprite.y;
            if (unit.state == 3) {
                xx -= 88;
                if (xx < 0) {
                    xx = 0;
                }
                if (xx > World.maxScrollX) {
                    xx = World.maxScrollX;
                }
                if ((yy -= 85) <= 0) {
                    yy = 0;
                } else if (yy >= World.maxScrollY) {
                    yy = World.maxScrollY;
                }
            } else if (GameCanvas.flags[8]) {
                // The target is timer for x and pauseTimer for y; xPosDiff holds the y distance
                // and yPosDiff the x distance. The glide runs while either distance is at least
                // 15. Once both are under 15, flags[8] is cleared and the scroll is left unchanged
                // this frame.
                int xPosDiff = Math.abs(scrollY - pauseTimer);
                int yPosDiff = Math.abs(scrollX - timer);
                if (xPosDiff >= 15 || yPosDiff >= 15) {
                    yy = scrollY;
                    xx = scrollX;
                    int lp = 15;
                    // step toward the target along a line, at most 15 steps per frame
                    if (animFrame2 > deltaX) {
                        while (xx != GameCanvas.timer && lp > 0) {
                            if (GameCanvas.errorAccum >= 0) {
                                yy += GameCanvas.stepY;
                                GameCanvas.errorAccum -= GameCanvas.animFrame2;
                            }
                            xx += GameCanvas.stepX;
                            GameCanvas.errorAccum += GameCanvas.deltaX;
                            --lp;
                        }
                    } else {
                        while (yy != GameCanvas.pauseTimer && lp > 0) {
                            if (GameCanvas.errorAccum >= 0) {
                                xx += GameCanvas.stepX;
                                GameCanvas.errorAccum -= GameCanvas.deltaX;
                            }
                            yy += GameCanvas.stepY;
                            GameCanvas.errorAccum += GameCanvas.animFrame2;
                            --lp;
                        }
                    }
                } else {
                    flags[8] = false;
                    return;
                }
            } else {
                if (dragDirection >= 0) {
                    return;
                }
                int tstX = cursorSprite.sprite.x;
                int tstY = cursorSprite.sprite.y;
                // Takes the midpoint between unit and cursor, rounding toward the cursor. Example:
                // unit x 100 and cursor x 141 give 141 - (41 >> 1) = 121.
                xx = tstX > xx ? tstX - (tstX - xx >> 1) : xx - (xx - tstX >> 1);
                yy = tstY > yy ? tstY - (tstY - yy >> 1) : yy - (yy - tstY >> 1);
                if (unit.state == 1 && flags[19]) {
                    xx = cursorSprite.sprite.x;
                    yy = cursorSprite.sprite.y;
                }
                // 88 and 85 are half of the 176 by 171 play area, so this point ends up in the
                // centre of the view.
                xx -= 88;
                yy -= 85;
                // keepInView moves only the cursor; it does not change the scroll computed here.
                if (unit.state != 1 || !flags[20]) {
                    GameCanvas.keepInView();
                }
                if (flags[20]) {
                    flags[19] = true;
                }
                // Clamping comes last, so the view never leaves 0..maxScrollX and 0..maxScrollY.
                if (xx < 0) {
                    xx = 0;
                } else if (xx > World.maxScrollX) {
                    xx = World.maxScrollX;
                }
                if (yy <= 0) {
                    yy = 0;
                } else if (yy >= World.maxScrollY) {
                    yy = World.maxScrollY;
                }
            }
        } else {
            // Mode 1 scrolls horizontally only and forces scrollY to 0. Any other mode leaves the
            // scroll untouched.
            if (gameMode != 1) return;
            xx = cursorSprite.sprite.x;
            xx -= 88;
            if (xx < 0) {
                xx = 0;
            }
            if (xx > World.maxScrollX) {
                xx = World.maxScrollX;
            }
        }
        GameCanvas.scrollX = xx;
        GameCanvas.scrollY = yy;
    }

    private static final void accelerate() {
        // Raises the cursor speed by 5 on each call. It is never raised past 65.
        if (cursor < 61) {
            cursor += (short)5;
        }
    }

    public static final boolean steerCursor(boolean usePlayerUnit, int xx, int yy) {
        int targetX = World.units[activeUnit].sprite.x - GameCanvas.scrollX;
        int targetY = World.units[activeUnit].sprite.y - GameCanvas.scrollY;
        int arbitraryRadius = 0;
        int arbitraryAcceleration = 0;
        int targetAlpha = 0;
        int sensitivity = 0;
        if (usePlayerUnit) {
            // A screen position outside 0..176 by 0..171 returns false, and moveCursor then undoes
            // the move.
            if (cursorSprite.screenX < 0 || cursorSprite.screenY < 0 || cursorSprite.screenX > 176 || cursorSprite.screenY > 171) {
                return false;
            }
            // Squared distance to the unit's screen position. Below 1499, about 38 pixels, the
            // cursor is pushed away from the unit across the move: horizontal input pushes it
            // vertically, vertical input horizontally.
            arbitraryRadius = targetX - cursorSprite.screenX;
            arbitraryAcceleration = targetY - cursorSprite.screenY;
            arbitraryRadius = arbitraryRadius * arbitraryRadius + arbitraryAcceleration * arbitraryAcceleration;
            if (arbitraryRadius < 1499) {
                if (xx != 0) {
                    if (cursorSprite.screenY < targetY) {
                        cursorSprite.screenY = cursorSprite.screenY - 7;
                    } else {
                        cursorSprite.screenY = cursorSprite.screenY + 7;
                    }
                } else {
                    int direction = World.units[activeUnit].sprite.animation;
                    if (direction != 6 && direction != 0) {
                        // The push is 7 pixels when the unit's animation is 0 or 6, otherwise 10.
                        moveSpeed = 10;
                    } else {
                        moveSpeed = 7;
                    }
                    if (cursorSprite.screenX < targetX) {
                        cursorSprite.screenX = cursorSprite.screenX - moveSpeed;
                    } else {
                        cursorSprite.screenX = cursorSprite.screenX + moveSpeed;
                    }
                }
            }
        } else {
            // Without the unit check the cursor is only clamped to 0..175 and 0..170, and the call
            // always succeeds.
            if (cursorSprite.screenX < 0) {
                cursorSprite.screenX = 0;
            }
            if (cursorSprite.screenY < 0) {
                cursorSprite.screenY = 0;
            }
            if (cursorSprite.screenX >= 176) {
                cursorSprite.screenX = 175;
            }
            if (cursorSprite.screenY >= 171) {
                cursorSprite.screenY = 170;
            }
        }
        return true;
    }

    /**
     * Maps a snapped aim angle between 45 and 135 degrees to an animation index. Any other value
     * yields 0.
     */
    private static final int keyToDirection(int dir) {
        int value = 0;
        switch (dir) {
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
        Entity unit = World.units[activeUnit];
        if (gameMode == 3) {
            cursorSprite.screenX += dx;
            cursorSprite.screenY += dy;
            if (!GameCanvas.steerCursor(true, dx, dy)) {
                cursorSprite.screenX -= dx;
                cursorSprite.screenY -= dy;
            }
            return;
        }
        int i = 0;
        Entity unit2 = null;
        boolean bMoveCam = unit != null && unit.action == 12 && unit.kind != 11;
        flags[14] = true;
        // Step size grows with cursor: 0 gives 1 pixel and 65 gives 17. The sign follows dx and
        // dy, and a zero input gives a zero step.
        int xx = dx > 0 ? (cursor >> 2) + 1 : (dx == 0 ? 0 : -(cursor >> 2) - 1);
        int yy = dy > 0 ? (cursor >> 2) + 1 : (dy == 0 ? 0 : -(cursor >> 2) - 1);
        // While aiming (action 12, kind not 11), input changes unit2's range and angle instead of
        // the cursor. Vertical input changes ranges[0] by the step size. Horizontal input turns by
        // 5 degrees, with +x lowering the angle.
        if (bMoveCam) {
            unit2 = World.units[unit.slot];
            unit2.ranges[0] -= yy;
            xx = dx == 0 ? 0 : (dx > 0 ? -5 : 5);
            unit2.angle += xx;
        } else {
            cursorSprite.sprite.x += xx;
            cursorSprite.sprite.y += yy;
        }
        if (gameMode == 4 || gameMode == 0) {
            if (bMoveCam) {
                // An adjustment that leaves range 44..109 or angle 40..140 is undone, but only in
                // modes 0 and 4.
                if (unit2.ranges[0] < 44 || unit2.ranges[0] > 109) {
                    unit2.ranges[0] += yy;
                }
                if (unit2.angle < 40 || unit2.angle > 140) {
                    unit2.angle -= xx;
                }
                cursorSprite.sprite.x = unit2.sprite.x + cosine(unit2.angle) * unit2.ranges[0] / 10000000;
                cursorSprite.sprite.y = unit2.sprite.y - sine(unit2.angle) * unit2.ranges[0] / 10000000;
                // Angles above 90 are mirrored through 90 before snapping, so the snapping is
                // symmetric on both sides of straight up.
                int angle = unit2.angle <= 90 ? GameCanvas.difficultyStep(unit2.angle) : 180 - GameCanvas.difficultyStep(180 - unit2.angle);
                unit2.sprite.setAnimation(GameCanvas.keyToDirection(angle), unit2.sprite.frameIndex);
                unit2.sprite.changed = true;
            }
            GameCanvas.clampCursorToBounds();
            if (!flags[19]) {
                GameCanvas.keepInView();
            }
            // Unless the unit is in action 1, it turns to face the cursor after every move.
            if (unit.action != 1) {
                cursorSprite.action = 1;
                unit.direction = Entity.directionTo(cursorSprite.sprite.x - unit.sprite.x, cursorSprite.sprite.y - unit.sprite.y, false);
                return;
            }
            return;
        }
        if (gameMode == 1) {
            // Mode 1 keeps the cursor 15 pixels inside the scrollable width and within rows
            // 42..128. Each limit resets the cursor to one pixel inside it.
            if (cursorSprite.sprite.x >= 176 + World.maxScrollX - 15) {
                cursorSprite.sprite.x = 176 + World.maxScrollX - 15 - 1;
            }
            if (cursorSprite.sprite.y >= 129) {
                cursorSprite.sprite.y = 128;
            }
            if (cursorSprite.sprite.x < 15) {
                cursorSprite.sprite.x = 16;
            }
            if (cursorSprite.sprite.y < 42) {
                cursorSprite.sprite.y = 43;
            }
        } else if (gameMode == 2) {
            if (cursorSprite.sprite.x >= 176) {
                cursorSprite.sprite.x = 175;
            }
            if (cursorSprite.sprite.y >= 171) {
                cursorSprite.sprite.y = 170;
            }
            if (cursorSprite.sprite.x < 0) {
                cursorSprite.sprite.x = 1;
            }
            if (cursorSprite.sprite.y < 0) {
                cursorSprite.sprite.y = 1;
            }
        }
    }

    public static final void updateFocus() {
        // With flags[16] set, cursorSprite2 plays cutsceneStep instead of following the unit.
        if (flags[16]) {
            cursorSprite2.sprite.setAnimation(cutsceneStep, 0);
        } else {
            byte typeIndex = (byte)World.units[activeUnit].kind;
            short offset = Sprite.animFrames[typeIndex][World.units[activeUnit].sprite.animation][0];
            int halfW = (Sprite.imageWidth[typeIndex][Sprite.partImage[typeIndex][offset][0]] & 0xFF) >> 1;
            int halfH = (Sprite.imageHeight[typeIndex][Sprite.partImage[typeIndex][offset][0]] & 0xFF) >> 1;
            // Centres cursorSprite2 on the first part of the active unit's current frame: unit
            // position minus anchor, plus part offset, plus half the part image.
            int newX = World.units[activeUnit].sprite.x + -(Sprite.anchorX[typeIndex][offset] & 0xFF) + (Sprite.partX[typeIndex][offset][0] & 0xFF) + halfW;
            int newY = World.units[activeUnit].sprite.y + -(Sprite.anchorY[typeIndex][offset] & 0xFF) + (Sprite.partY[typeIndex][offset][0] & 0xFF) + halfH;
            cursorSprite2.setPosition(newX, newY);
            byte dir = Entity.directionTo(cursorSprite.sprite.x - newX, cursorSprite.sprite.y - newY, false);
            // The animation is reset only when the direction changes, so a running animation is
            // not restarted every frame.
            if (cursorSprite2.sprite.animation != dir + 1) {
                cursorSprite2.sprite.setAnimation(dir + 1, 0);
            }
        }
    }

    public static final void selectUnit(short unitNum) {
        int lp = 0;
        GameCanvas.releaseSelection();
        if (unitNum < 0) {
            do {
                // Cycles forward, wrapping at activeCount and skipping empty slots and kind 11. lp
                // ends the search after activeCount + 1 tries, so if no slot qualifies, activeUnit
                // can end on an empty or kind 11 slot.
                if (activeUnit == activeCount - 1) {
                    activeUnit = (byte)0;
                } else {
                    activeUnit = (byte)(activeUnit + 1);
                }
                ++lp;
            } while ((World.units[activeUnit] == null || World.units[activeUnit].kind == 11) && lp <= activeCount);
        } else {
            activeUnit = (byte)unitNum;
        }
        flags[11] = true;
        Entity.effectTimer = 0;
        // flags[19] and flags[20] are kept only when unit 1 is selected.
        if (activeUnit != 1) {
            flags[19] = false;
            flags[20] = false;
        }
    }

    public static final void centerOnUnit() {
        if (World.units[activeUnit] == null) {
            return;
        }
        if (World.units[activeUnit].state != 3) {
            // Places the cursor 16 pixels (the offset shifted left by 4) from the unit in its
            // facing direction. For units in state 3 the cursor stays where it is.
            cursorSprite.setPosition(World.units[activeUnit].sprite.x + (directionOffsets[World.units[activeUnit].direction][0] << 4), World.units[activeUnit].sprite.y + (directionOffsets[World.units[activeUnit].direction][1] << 4));
        }
        GameCanvas.clampCursorToBounds();
        // Team 2 units in state 3 are hidden while the active unit is in state 2, and shown
        // otherwise.
        if (World.units[activeUnit].state == 2) {
            for (int i = 0; i < unitCount; ++i) {
                if (World.units[i] == null || World.units[i].team != 2 || World.units[i].state != 3) continue;
                World.units[i].sprite.visible = false;
            }
        } else {
            for (int i = 0; i < unitCount; ++i) {
                if (World.units[i] == null || World.units[i].team != 2 || World.units[i].state != 3) continue;
                World.units[i].sprite.visible = true;
            }
        }
        if (World.units[activeUnit].state != 3) {
            flags[14] = true;
            cursorSprite.sprite.setAnimation(0, 0);
        } else {
            cursorSprite.sprite.setAnimation(11, 0);
        }
        GameCanvas.startLineMove(cursorSprite.sprite.x, cursorSprite.sprite.y);
    }

    private static final void handleInput2() {
        GameCanvas.flags[14] = false;
        if (GameCanvas.gameMode == 1) {
            // In mode 1 only one direction is handled per call, checked in the order +x, -x, -y,
            // +y.
            if ((GameCanvas.keyDown & 0x2010) != 0) {
                GameCanvas.accelerate();
                GameCanvas.moveCursor(1, 0);
            } else if ((GameCanvas.keyDown & 0x808) != 0) {
                GameCanvas.accelerate();
                GameCanvas.moveCursor(-1, 0);
            } else if ((GameCanvas.keyDown & 0x202) != 0) {
                GameCanvas.accelerate();
                GameCanvas.moveCursor(0, -1);
            } else if ((GameCanvas.keyDown & 0x8004) != 0) {
                GameCanvas.accelerate();
                GameCanvas.moveCursor(0, 1);
            }
        } else if ((GameCanvas.keyState & 0x2010) != 0) {
            // Outside mode 1 the keys move a selection on a 3 by 3 grid. timer is the column and
            // pauseTimer the row, both kept in 0..2. cursorSprite.slot changes by 1 per column and
            // 3 per row alongside them.
            if (GameCanvas.timer < 2) {
                GameCanvas.timer++;
                GameCanvas.cursorSprite.slot++;
            }
        } else if ((GameCanvas.keyState & 0x808) != 0) {
            if (GameCanvas.timer > 0) {
                GameCanvas.timer--;
                GameCanvas.cursorSprite.slot--;
            }
        } else if ((GameCanvas.keyState & 0x202) != 0) {
            if (GameCanvas.pauseTimer > 0) {
                GameCanvas.pauseTimer--;
                GameCanvas.cursorSprite.slot -= 3;
            }
        } else if ((GameCanvas.keyState & 0x8004) != 0 && GameCanvas.pauseTimer < 2) {
            GameCanvas.pauseTimer++;
            GameCanvas.cursorSprite.slot += 3;
        }
        if ((GameCanvas.keyState & 0x1001) != 0) {
            if (GameCanvas.gameMode == 1) {
                GameCanvas.setPointerActive(!flags[21]);
            } else if (World.units[0] != null && World.units[0].cooldown == 0) {
                GameCanvas.disabled[1] = true;
                GameCanvas.playTrack(5, false);
            }
        }
        if (GameCanvas.gameMode == 2) {
            // Mode 2 puts the cursor 12 pixels above the selected cell; column 1, row 2 is lowered
            // by a further 24.
            GameCanvas.cursorSprite.setPosition(GameCanvas.columnX[GameCanvas.timer], GameCanvas.columnTops[GameCanvas.pauseTimer] - 12);
            if (GameCanvas.timer == 1 && GameCanvas.pauseTimer == 2) {
                GameCanvas.cursorSprite.sprite.y += 24;
            }
        }
    }

    private static final void setPointerActive(boolean active) {
        // Without a badge the call does nothing, and flags[21] stays unchanged.
        if (GameCanvas.badge == null) {
            return;
        }
        flags[21] = active;
        if (flags[21]) {
            GameCanvas.badge.sprite.setAnimation(1, 0);
        } else {
            GameCanvas.badge.sprite.setAnimation(0, 0);
        }
    }

    public static final void flagSignal(byte signal) {
        // Only a matching signal sets signalReceived; nothing here clears it.
        if (World.awaitedSignal == signal) {
            World.signalReceived = true;
        }
    }
}
