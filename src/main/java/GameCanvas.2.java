import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean[] flags = new boolean[28];
    public static Player player = null;
    public static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    public static final short[] limits = new short[]{0, 0, 440, 0, 440, 0, 272};
    public static final short[] countsB = new short[]{0, 0, 129, 0, 129, 0, 73};
    public static final short[] countsC = new short[]{0, 0, 0, 52, 0, 52, 52};
    public static final byte[] lookupTable;
    public static int cameraX;
    public static int keyDown;
    public static int keyState;
    public static boolean soundOn;
    public static Unit hero;
    public static short[] columnX;
    public static short[] columnTops;
    public static byte activeCount2;
    public static byte lastAction;
    public static byte deadCount;
    public static final byte[] gameFlags;
    public static InputStream dataStream;
    public static byte[] dataBytes;
    public static int[] dataValues;
    public static boolean exitRequested;
    public static boolean paused;
    public static int phase;
    public static byte gameMode;
    public static long startTime;
    public static long elapsedTime2;
    public static byte counter;
    public static byte ammo;
    public static Random random;
    public static int stepY;
    public static int timer;
    public static short cursor;
    public static int[] drawIndices;
    public static final byte[][] directionOffsets;
    public static int frameCounter;
    public static final short[] kickX;
    public static final short[] cosTable;
    public static int cameraOffset;
    public static int cameraMode;
    public static boolean[] disabled;
    public static byte[] glyphOffsets;
    public static byte[] charIndex;
    public static short[] glyphSrcX;
    public static short[] frameDelays;
    public static short partyCount;
    public static short dragDirection;
    public static int blinkTimer2;
    public static int angle;
    public static int animPhase;
    public static int unitCount;
    public static byte activeUnit;
    public static int activeCount;
    public static short[] activeValues;
    private static int activeTotal;
    private static byte dirty2;
    public static Unit cursorSprite2;
    public static Animation currentAnim;
    public static Unit[] sprites;
    public static short[] bonusList;
    public static byte[][] levelData;
    public static byte formationIndex;
    public static Unit playerUnit;
    public static byte difficulty2;
    public static Unit exitSprite;
    public static int flashTimer;
    public static String lastText;
    public static int displayCount;
    public static int anim;
    public static short ammoArrows;
    public static long elapsedTime;
    public static long frameStart;
    public static short[] ammoBolts;
    public static short[] backupCells;
    public static short bonusScore;
    public static short checksum;
    public static byte difficulty;
    public static byte alertTimer;
    public static byte blinkState;
    public static byte[] buffer;
    public static int enemyCount;
    public static int nextScreen;
    public static int animFrame;
    public static byte actionState;
    public static int currentTrack;

    private static final void updateSlot() {
        if (dragDirection >= 0) {
            if (activeUnit == 1 && flags[19]) {
                flags[19] = false;
            }

            // The skip key jumps straight to the last step. The missed entries are caught up later
            // by the angle check.
            if ((keyState & 0x20) != 0 && blinkTimer2 < GameState.stepLimits[dragDirection]) {
                blinkTimer2 = GameState.stepLimits[dragDirection];
                clearKeys();
            }

            // The sequence runs in three stages. animPhase first counts down from 16 to 6 while
            // blinkTimer2 stays at -1. Then blinkTimer2 advances one step per frame up to
            // stepLimits. Finally animPhase counts back up to 16 and the slot ends.
            if (blinkTimer2 == -1 && animPhase > 6) {
                if (animPhase == 16) {
                    // Entries tagged 1111 in params[1] run once, on the first frame of the opening
                    // stage, before any numbered step.
                    for (short slotIndex = 0; slotIndex < GameState.slotUnits[dragDirection].length; ++slotIndex) {
                        Unit unit;
                        if ((unit = GameState.slotUnits[dragDirection][slotIndex]).params[1] == 1111) {
                            applyScript(unit, false);
                        }
                    }
                }

                --animPhase;
            } else if (blinkTimer2 == GameState.stepLimits[dragDirection]) {
                if (animPhase < 16) {
                    ++animPhase;
                } else {
                    // angle holds the last step that actually ran, so it differs from blinkTimer2
                    // only when the skip key jumped ahead; then every entry of the slot is applied
                    // instantly to reach its final state before the sprites are released.
                    if (angle != blinkTimer2) {
                        for (short slotIndex = 0; slotIndex < GameState.slotUnits[dragDirection].length; ++slotIndex) {
                            Unit unit;
                            applyScript(unit = GameState.slotUnits[dragDirection][slotIndex], true);
                        }
                    }

                    releaseSprites2();
                }
            } else {
                // Each frame runs only the entries whose params[1] equals the new step, so entries
                // are keyed by step number and any order in the array works.
                ++blinkTimer2;
                angle = blinkTimer2;

                for (short slotIndex = 0; slotIndex < GameState.slotUnits[dragDirection].length; ++slotIndex) {
                    Unit unit;
                    if ((unit = GameState.slotUnits[dragDirection][slotIndex]).params[1] == blinkTimer2) {
                        applyScript(unit, false);
                    }
                }
            }
        } else if (partyCount > 0 && startTime > 0L) {
            for (short slotIndex = 0; slotIndex < partyCount; ++slotIndex) {
                // The dragDirection test stops the scan once one slot has been claimed this frame,
                // and a claimed slot never triggers again.
                if (!GameState.claimed[slotIndex] && dragDirection < 0) {
                    for (short s = 0; s < activeCount; ++s) {
                        Unit u;
                        // a unit within 44 pixels of the trigger point starts the script
                        if ((u = GameState.units[s]) != null && (u.anim.posX - GameState.targetX[slotIndex]) * (u.anim.posX - GameState.targetX[slotIndex]) + (u.anim.posY - GameState.targetY[slotIndex]) * (u.anim.posY - GameState.targetY[slotIndex]) < 1936) {
                            dragDirection = slotIndex;
                            blinkTimer2 = -1;
                            animPhase = 16;
                            if (gameMode == 4) {
                                flags[19] = false;
                            }

                            GameState.claimed[slotIndex] = true;
                            // This records which unit triggered the slot; script indices of 255
                            // resolve to it.
                            GameState.lastUnit = s;
                            break;
                        }
                    }
                }
            }
        }

    }

    private static final void drawSlotPanel(Graphics g) {
        if (dragDirection >= 0) {
            g.setColor(0);
            g.setClip(0, 0, 176, 204);
            int v = 0;
            // The bars are 7 pixels tall per animPhase step. At 16 each bar is 112 pixels, so the
            // two overlap and cover all 204 rows. At 6 each is 42, which leaves a 120-pixel band
            // between them.
            if (animPhase > 16) {
                v = 7 * (32 - animPhase);
            } else {
                v = 7 * animPhase;
            }

            g.fillRect(0, 0, 176, v);
            g.fillRect(0, 204 - v, 176, v);
            drawStatus(g);
            drawText(g, getText(60), 0, 196, (byte) 4, 4, 176);
            // Later drawing is clipped to the band between the two bars.
            g.setClip(0, v, 176, 204 - (v << 1));
        } else {
            g.setClip(0, 0, 176, 171);
        }

    }

    /**
     * 255 means the unit that triggered the active slot. Any other value is a direct index into
     * GameState.units.
     */
    private static final int resolveIndex(int i) {
        return i == 255 ? GameState.lastUnit : i;
    }

    /**
     * This applies one script entry to the active slot. When instant is true it jumps to the end
     * result without animating. That is used when a slot is skipped.
     */
    private static final void applyScript(Unit unit, boolean instant) {
        switch (unit.params[0]) {
            case 0:
                Unit u;
                if ((u = GameState.units[resolveIndex(unit.params[2])]) != null) {
                    if (instant) {
                        u.anim.posX = GameState.slotX[dragDirection][unit.params[9]];
                        u.anim.posY = GameState.slotY[dragDirection][unit.params[9]];
                        // Type-0 units use a frame bank chosen by variant: 0, 24 or 48.
                        int off = u.type == 0 ? (u.variant == 0 ? 0 : (u.variant == 1 ? 24 : (u.variant == 2 ? 48 : 0))) : 0;
                        u.anim.setFrame(0 + off, 0);
                    } else {
                        u.dirty = true;
                        u.pathLength = (short) (unit.params[9] - unit.params[8] + 1);
                        // The path arrays are reused when they are large enough. pathLength, not
                        // the array length, marks how many points are valid. For example,
                        // params[8]=3 and params[9]=5 copy slot points 3, 4 and 5, giving a length
                        // of 3.
                        if (u.pathX == null || u.pathX.length < unit.params[9] - unit.params[8] + 1) {
                            u.pathX = new short[unit.params[9] - unit.params[8] + 1];
                            u.pathY = new short[unit.params[9] - unit.params[8] + 1];
                        }

                        for (short j = unit.params[8]; j <= unit.params[9]; ++j) {
                            u.pathX[j - unit.params[8]] = GameState.slotX[dragDirection][j];
                            u.pathY[j - unit.params[8]] = GameState.slotY[dragDirection][j];
                        }

                        u.pathIndex = 0;
                        u.moveTo(u.pathX[0], u.pathY[0]);
                    }
                }
                break;
            case 1:
                Unit u1 = GameState.units[unit.params[2]];
                Unit u2 = GameState.units[unit.params[3]];
                if (u1 != null && u2 != null && !instant) {
                    u1.dirty = true;
                    u1.dirty = true;
                    byte f2 = Unit.directionTo(u2.anim.posX - u1.anim.posX, u2.anim.posY - u1.anim.posY, false);
                    if (u1.facing != f2) {
                        u1.facing = f2;
                        u1.anim.setFrame(u1.facing + u1.facingOffset, 0);
                    }

                    u1.setState((byte) 2);
                }
                break;
            case 2:
                if (!instant) {
                    moveCursor((int) unit.params[4], unit.params[2]);
                    // Once an entry with code 83 has run, flags[25] stays set and flags[26]
                    // follows it. Both the instant and animated paths update the flags the same
                    // way; only the animated path moves the cursor.
                    if (unit.params[4] == 83) {
                        flags[25] = true;
                        flags[26] = true;
                    } else if (flags[25]) {
                        flags[26] = true;
                    } else {
                        flags[26] = false;
                    }
                } else if (unit.params[4] == 83) {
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
                startLineMove(GameState.slotX[dragDirection][unit.params[9]], GameState.slotY[dragDirection][unit.params[9]]);
                break;
            case 5:
                Unit u6;
                if ((u6 = GameState.units[unit.params[2]]) != null && u6.type == 14 && u6.variant == 0) {
                    if (instant) {
                        u6.done = true;
                    } else {
                        u6.dirty = true;
                        u6.anim.setFrame(3, 0);
                        u6.anim.looping = false;
                    }
                }
                break;
            case 6:
                int ui = resolveIndex(unit.params[2]);
                Unit u4;
                if ((u4 = GameState.units[ui]) != null) {
                    // This parks the unit in the reserve list and empties its slot. Case 7 brings
                    // it back by unitId.
                    GameState.reserve[GameState.reserveCount++] = u4;
                    GameState.units[ui] = null;
                    dirty2 = 0;
                }
                break;
            case 7:
                for (int k = 0; k < GameState.reserveCount; ++k) {
                    Unit u3;
                    // Only the first reserved unit with a matching id is restored, into the index
                    // given by params[2].
                    if ((u3 = GameState.reserve[k]) != null && u3.unitId == unit.params[2]) {
                        u3.dirty = true;
                        GameState.units[unit.params[2]] = u3;
                        GameState.reserve[k] = null;
                        break;
                    }
                }
                break;
            case 8:
                Unit u5;
                if ((u5 = GameState.units[resolveIndex(unit.params[2])]) != null) {
                    u5.anim.posX = GameState.slotX[dragDirection][unit.params[9]];
                    u5.anim.posY = GameState.slotY[dragDirection][unit.params[9]];
                    int offX = u5.type == 0 ? (u5.variant == 0 ? 0 : (u5.variant == 1 ? 24 : (u5.variant == 2 ? 48 : 0))) : 0;
                    // Only the low three bits are kept, so facing is always 0 to 7.
                    u5.facing = (byte) (unit.params[10] & 7);
                    u5.anim.setFrame(offX + u5.facing, 0);
                    u5.setState((byte) 0);
                }
                break;
            case 9:
                if (!instant) {
                    byte k;
                    // Sprites 13 to 20 form a pool in which a negative slot means free. If none is
                    // free, the entry does nothing.
                    for (k = 13; k < 21 && sprites[k].slot >= 0; ++k) {
                    }

                    if (k < 21) {
                        sprites[k].slot = 255;
                        sprites[k].placeAt(GameState.slotX[dragDirection][unit.params[9]], GameState.slotY[dragDirection][unit.params[9]]);
                        sprites[k].anim.tile = (short) Animation.data[7][0][0];
                    }
                }
                break;
            case 10:
                // 255 here deselects by passing -1.
                selectUnit(unit.params[2] == 255 ? -1 : (short) unit.params[2]);
                centerOnUnit();
        }

    }

    /**
     * If difficulty2 is non-zero, the first type-7 unit decides the menu choice. Otherwise a
     * normal ending is started with a two-frame countdown.
     */
    private static final void handleTimeout() {
        if (difficulty2 != 0) {
            for (int i = 0; i < GameState.units.length; i++) {
                Unit u;
                if ((u = GameState.units[i]) != null && u.type == 7) {
                    handleMenuChoice(u.variant);
                    return;
                }
            }
        }
        ammoArrows = 2;
        actionState = 2;
    }

    private static final boolean handleBreak() {
        if ((keyState & 0x40) != 0) {
            updateFrame();
            enterMenu(14, 0);
            nextScreen = 24;
            return true;
        }
        return false;
    }

    private static final boolean handleReset() {
        if ((keyState & 0x100) != 0) {
            clearKeys();
            enterMenu(10, 0);
            // This saves flags[21] into flags[22] before the menu opens.
            flags[22] = flags[21];
            setPointerActive(false);
            flags[1] = true;
            flags[11] = true;
            nextScreen = 24;
            // A set flags[19] makes mode 0 use menu text 1, the same as modes 2 and 4.
            if (gameMode == 0 && !flags[19]) {
                loadMenuText(0, true);
            } else if (gameMode == 4 || flags[19] || gameMode == 2) {
                loadMenuText(1, true);
            } else if (gameMode == 3) {
                loadMenuText(2, true);
            } else if (gameMode == 1) {
                loadMenuText(4, true);
            }


            return true;
        } else {
            return false;
        }
    }

    private static final void tickFrame(Graphics g) {
        // alertTimer cycles 0, 1, 2 and blinkState alternates 0 and 1 every frame.
        alertTimer = (byte) (alertTimer + 1);
        if (alertTimer == 3) {
            alertTimer = 0;
        }

        blinkState = (byte) (1 - blinkState);
        Unit u = GameState.units[activeUnit];
        // Key bit 0x20000 toggles flags[20]. This applies only in mode 0, for a variant-1 active
        // unit that is not subtype 12, and never during a script slot.
        if ((keyState & 131072) != 0 && gameMode == 0 && u.variant == 1 && u.subtype != 12 && dragDirection < 0) {
            if (u.selected) {
                u.selected = false;
            }

            flags[20] = !flags[20];
            if (flags[20]) {
                cameraOffset = 0;
                u.setPos(u.anim.posX, u.anim.posY);
            } else {
                flags[19] = false;
                // The player unit is placed 16 pixels per direction component in front of the
                // unit's facing.
                playerUnit.placeAt(u.anim.posX + (directionOffsets[u.facing][0] << 4), u.anim.posY + (directionOffsets[u.facing][1] << 4));
                startLineMove(playerUnit.anim.posX, playerUnit.anim.posY);
                flags[14] = true;
                playerUnit.anim.setFrame(0, 0);
            }

            clearKeys();
        }

        // While the end-of-level countdown runs, input is discarded every frame.
        if (ammoArrows > 0) {
            clearKeys();
        }

        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            updateSlot();
        }

        if (handleBreak()) {
            return;
        }
        if (handleReset()) {
            return;
        }
        if (gameMode == 1) {
            disabled[1] = false;
            handleInput2();
            if (flags[21] && GameState.units[0] != null && GameState.units[0].state == 0) {
                GameState.units[0].state = 3;
                playerUnit.command((byte) 0, (byte) 5, (byte) 4);
                disabled[1] = true;
            }

            lastAction = activeCount2;
            activeCount2 = 0;
        }
        if (updateTransition(g)) {
            return;
        }
        if (phase >= 4) {
            return;
        }
        int boundY = scrollY + 204 + 20;

        if (GameState.units != null) {
            for (int l = 0; l < unitCount; ++l) {
                if (GameState.units[l] != null) {
                    // In mode 3, type-2 units more than 20 pixels below the view are dropped. The
                    // break ends the unit pass for this frame, so at most one is dropped per
                    // frame.
                    if (gameMode == 3 && GameState.units[l].type == 2 && GameState.units[l].anim.posY > boundY) {
                        GameState.units[l].remove(false);
                        GameState.units[l] = null;
                        dirty2 = 0;
                        break;
                    }

                    // Units in motion use updateAlt. Idle units think, or hunt in mode 1.
                    if (!GameState.units[l].moving) {
                        if (gameMode == 1) {
                            GameState.units[l].stepHunt();
                        } else {
                            GameState.units[l].think();
                        }
                    } else {
                        GameState.units[l].updateAlt();
                    }

                    // A unit is retired when it is done or has kind 11. The exception is mode 3's
                    // type-0 variant-3 unit once flags[16] is set; the first time it finishes, it
                    // sets that flag instead.
                    if (GameState.units[l].done && (gameMode != 3 || !flags[16] || GameState.units[l].type != 0 || GameState.units[l].variant != 3) || GameState.units[l].kind == 11) {
                        if (gameMode == 3 && GameState.units[l].type == 0 && GameState.units[l].variant == 3) {
                            flags[16] = true;
                        }

                        if (gameMode != 1) {
                            GameState.units[l].finish();
                        }

                        if (gameMode == 0 && GameState.units[l].gridIndex >= 0) {
                            GameState.cellUnits[GameState.units[l].gridIndex] = null;
                        }

                        recordHit(GameState.units[l]);
                        if (gameMode == 3 && GameState.units[l].type == 13) {
                            GameState.units[l].die();
                        } else {
                            // Type-2 variant-4 units with a count left are restarted in place
                            // instead of being removed.
                            if (GameState.units[l].type == 2 && GameState.units[l].variant == 4 && GameState.units[l].count > 0) {
                                GameState.units[l].done = false;
                                GameState.units[l].moving = true;
                                GameState.units[l].spawnTime = System.currentTimeMillis();
                                continue;
                            }

                            if (GameState.units[l].type != 0 || GameState.units[l].variant != 3 || gameMode != 3) {
                                // Type-0 units of kind 11 keep their slot until they are also
                                // done.
                                if (GameState.units[l].type != 0 || GameState.units[l].kind != 11 || GameState.units[l].done) {
                                    GameState.units[l].remove(false);
                                    GameState.units[l] = null;
                                    dirty2 = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (gameMode == 5) {
            return;
        }
        // Mode 4 forces the timed ending once elapsedTime2 reaches 880, unless an ending is
        // already under way.
        if (gameMode == 4 && elapsedTime2 >= 880L && actionState != 2 && actionState != 4) {
            actionState = 4;
            ammoArrows = 2;
        }

        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            for (int l = 0; l < 9; ++l) {
                if (Unit.cooldowns[l] > 0) {
                    --Unit.cooldowns[l];
                }
            }
        }

        if (gameMode == 0) {
            for (int l = 0; l < GameState.enemyCount; ++l) {
                if (GameState.cellUnits[l] != null) {
                    GameState.cellUnits[l].think();
                }
            }

            for (int l = 0; l < unitCount; ++l) {
                if (drawIndices[0] == l) {
                    drawIndices[0] = -1;
                }
            }

            for (int l = 1; l < 7; ++l) {
                disabled[l] = false;
            }

            // Unit.pool counts down only outside script slots and stops at 0.
            if (dragDirection < 0 && Unit.pool > 0) {
                --Unit.pool;
            }
        }

        if (gameMode == 4) {
            disabled[2] = false;
        }

        if (gameMode != 0 && gameMode != 4) {
            if (gameMode == 1) {
                // Mode 1 ends the level when deadCount reaches exactly 30 and no countdown is
                // running.
                if (deadCount == 30 && ammoArrows == 0) {
                    actionState = 2;
                    ammoArrows = 2;
                }
            }
        } else if (dragDirection < 0) {
            updateGameplay();
        }

        moveParticles();
        updateCamera();
        GameState.scrollX = scrollX;
        GameState.scrollY = scrollY;
        drawScene(g, gameMode == 0);
    }

    private static final void moveParticles() {
        for (int l = 0; l < 25; ++l) {
            if (sprites[l] != null) {
                if (sprites[l].anim.isFinished()) {
                    sprites[l].anim.frame = 0;
                    sprites[l].slot = -1;
                }

                if (sprites[l].slot >= 0) {
                    Unit u;
                    if ((u = sprites[l]).variant == 7) {
                        if (u.anim.frame == 0) {
                            u.anim.posX -= 88;
                            u.anim.posY -= 102;
                        } else {
                            u.anim.posX += 22;
                            u.anim.posY += 25;
                        }
                    }

                    u.anim.update();
                }
            }
        }

    }

    private static final void drawScene(Graphics g, boolean topDown) {
        collectSprites(g);
        if (gameMode == 3 && activeCount == 1 || gameMode == 1) {
            playerUnit.targetId = -1;

            // The scan runs backwards, so the last visible entry in activeValues becomes the
            // target. The target stays -1 when none is visible.
            for (int v = activeTotal - 1; v >= 0; --v) {
                if (GameState.units[activeValues[v]].isVisible()) {
                    playerUnit.targetId = activeValues[v];
                    break;
                }
            }
        }

        GameState.refresh();
        GameState.drawUnits(g, true);
        drawSpritesOfType(g, (byte) 0);

        for (int v = 0; v < activeTotal; ++v) {
            GameState.units[activeValues[v]].paint(g);
        }

        GameState.drawUnits(g, false);
        if (gameMode == 0 && (keyState & 131072) != 0) {
            clearFlag();
        }

        drawSpritesOfType(g, (byte) 2);
        drawSprites(g, topDown);
        if (gameMode == 0) {
            for (int v = 0; v < GameState.formationCount; ++v) {
                // Units whose tileId is from 83 to 88 get no shadow.
                if (GameState.units[GameState.formationIndex[v]] != null && (GameState.units[GameState.formationIndex[v]].anim.tileId < 83 || GameState.units[GameState.formationIndex[v]].anim.tileId > 88)) {
                    GameState.units[GameState.formationIndex[v]].drawShadow(g);
                }
            }
        }

        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            drawSlotPanel(g);
        }

        if (gameMode != 0 && gameMode != 4) {
            if (gameMode == 1) {
                playerUnit.paint(g);
                drawScrollBackground(g);
            } else if (gameMode == 3) {
                playerUnit.paint(g);
            } else if (gameMode == 6 && dragDirection >= 0) {
                g.setColor(0);
                g.fillRect(0, 0, 176, 7 * animPhase);
            }
        } else {
            if (flags[19]) {
                clearFlag();
            }
            if (dragDirection < 0 && !flags[19]) {
                playerUnit.paint(g);
            }

            drawRadar(g);
        }

        drawPanel(g);
    }


    private static final void nextStage(boolean restart) {
        // actionState 4 skips saving this stage's results and advancing difficulty2.
        if (actionState != 4) {
            backupCells[5] = bonusScore;

            int i;
            for (i = 0; i < 5; i++) {
                backupCells[i] = ammoBolts[i];
            }
            bonusScore = 0;
            for (i = 0; i < ammoBolts.length; i++) {
                ammoBolts[i] = 0;
            }
            if (gameFlags[4] == 1) {
                difficulty2++;
                // gameFlags[6] holds the highest difficulty2 reached plus one. Reaching 7 resets
                // difficulty2 to -1, caps gameFlags[6] at 7 and returns to mode 0.
                if (difficulty2 > gameFlags[6] - 1) {
                    gameFlags[6] = (byte) (difficulty2 + 1);
                }
                if (difficulty2 == 7) {
                    difficulty2 = -1;
                    gameFlags[6] = 7;
                    gameMode = 0;
                } else {
                    gameFlags[7] = lookupTable[difficulty2];
                }
                // gameFlags[8] rises by at most one per stage.
                if (difficulty2 > gameFlags[8] - 1) {
                    gameFlags[8]++;
                }
                gameFlags[2] = difficulty2;
            }
            if (gameFlags[4] == 1) {
                // checksum accumulates the bonus just copied into backupCells[5].
                checksum += backupCells[5];
            }
            if ((actionState == 2) && (difficulty == 0) && (gameFlags[4] == 1)) {
                if (difficulty2 != 1) {
                    gameFlags[9]++;
                }
                // flags[15] is true unless the stage just entered is difficulty 1.
                flags[15] = (difficulty2 != 1);
            }

            syncRecords(true, false);
        }

        if (restart) {
            // phase 4 makes tickFrame return early from then on.
            gameMode = 7;
            phase = 4;
            return;
        }
        handleSoftKeys();
    }

    /**
     * This returns true only on the frame the countdown in ammoArrows reaches zero, after the
     * stage has been closed. Every other frame it returns false.
     */
    private static final boolean updateTransition(Graphics g) {
        switch (actionState) {
            case 2:
            case 4:
            case 8:
                --ammoArrows;
                if (ammoArrows == 0) {
                    int u;
                    int j;
                    if (actionState != 4) {
                        elapsedTime += System.currentTimeMillis() - frameStart;
                        // One point is awarded per second left out of 600. For example, 450
                        // seconds elapsed gives 150.
                        if ((u = 600 - (int) (elapsedTime / 1000L)) > 0) {
                            bonusScore = (short) (bonusScore + u * 1);
                        }

                        for (j = 0; j < activeCount; ++j) {
                            if (GameState.units[j] != null) {
                                // Each surviving unit in the first activeCount slots adds its
                                // bonus plus 100.
                                bonusScore = (short) (bonusScore + GameState.units[j].bonus * 1 + 100);
                            }
                        }

                        if (actionState == 2) {
                            bonusScore = (short) (bonusScore + 500);
                        }

                        clearImageCache();
                        unloadLevel(true);
                        flags[4] = false;
                        pauseFor(300);
                    } else {
                        clearImageCache();

                        pauseFor(300);
                    }

                    // Before difficulty 6, and only when gameFlags[4] is 1, the status screen is
                    // shown; otherwise the next stage starts directly.
                    if (difficulty2 < 6 && gameFlags[4] == 1) {
                        initStatusText(g, false);
                    } else {
                        nextStage(false);
                    }

                    return true;
                }
            default:
                return false;
        }
    }
}
