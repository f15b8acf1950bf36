import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static boolean[] flags = new boolean[28];
	public static int level;
	public static Player player = null;
	public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
	public static final short[] limits = {0, 0, 440, 0, 440, 0, 272};
	public static final short[] countsB = {0, 0, 129, 0, 129, 0, 73};
	public static final short[] countsC = {0, 0, 0, 52, 0, 52, 52};
	public static int cameraX;
	public static int keyDown;
	public static int keyState;
	public static int cancelQueued;
	public static boolean soundOn;
	public static short cameraShift;
	public static boolean[] flagSet;
	public static short[] columnTops;
	public static byte pendingIndex;
	public static final byte[] gameFlags;
	public static InputStream dataStream;
	public static byte[] dataBytes;
	public static boolean exitRequested;
	public static boolean paused;
	public static byte gameMode;
	public static long startTime;
	public static byte counter;
	public static short health;
	public static byte ammo;
	public static int errorAccum;
	public static int stepX;
	public static int stepY;
	public static int timer;
	public static int pauseTimer;
	public static int deltaX;
	public static int animFrame2;
	public static short cursor;
	public static int lastCursorX;
	public static int lastCursorY;
	public static byte lastOrderType;
	private static int pushDirX;
	private static int pushDirY;
	public static int[] actionInfo;
	public static final byte[][] directionOffsets;
	public static int previousAction;
	public static int demoIndex;
	public static final short[] fixedValues;
	public static boolean[] eventFlags;
	public static boolean[] actionFlags;
	public static byte[] byteData;
	public static short[] shortData;
	public static int stateCode;
	public static byte selectedUnit;
	public static int unitCount;
	private static int[] intData;
	public static short[] formationOffsets;
	public static byte[][] formationX;
	public static byte[][] formationY;
	public static byte formationCount;
	public static byte formationIndex;
	public static Unit playerUnit;
	public static Unit secondaryUnit;
	public static int tickCount;
	public static int delayTicks;
	public static int optionIndex;
	public static short pendingValue;
	public static byte inputDelay;
	public static short[] valueList;
	public static byte modeFlag;
	public static int offsetBase;
	public static int introIndex;

	public static final void playSoundIfReady(byte soundId, int maxAge, short value, boolean needSound)
	{
		// Fires only if the pending sound matches, soundReady holds when needSound is set, and the
		// sound is younger than maxAge. Clearing pendingSound afterwards makes it fire at most
		// once.
		if (GameState.pendingSound == soundId && (needSound && GameState.soundReady || !needSound) && startTime - GameState.soundTime < maxAge)
		{
			addHit(value, (short) 4);
			GameState.pendingSound = 0;
		}
	}

	public static final void clampCursorToBounds()
	{
		// Frame offsets are masked to 0..255. The cursor is kept so its frame stays inside 176
		// plus maxScrollX horizontally and the shown vertical span. Example: maxScrollX=80,
		// width=16, minX=8 allows x up to 247.
		short minX = (short) (Animation.frameOffsetX[playerUnit.type][Animation.animFrames[playerUnit.type][playerUnit.sprite.anim][0]] & 255);
		short minY = (short) (Animation.frameOffsetY[playerUnit.type][Animation.animFrames[playerUnit.type][playerUnit.sprite.anim][0]] & 255);
		short width = Animation.frameWidth[playerUnit.type][Animation.animFrames[playerUnit.type][playerUnit.sprite.anim][0]];
		short height = Animation.frameHeight[playerUnit.type][Animation.animFrames[playerUnit.type][playerUnit.sprite.anim][0]];
		if (playerUnit.sprite.x < minX)
		{
			playerUnit.sprite.x = minX;
		}

		if (playerUnit.sprite.y < minY)
		{
			playerUnit.sprite.y = minY;
		}

		if (playerUnit.sprite.x >= 176 + GameState.maxScrollX - width + minX)
		{
			playerUnit.sprite.x = 176 + GameState.maxScrollX - width + minX - 1;
		}

		if (playerUnit.sprite.y >= 204 + GameState.mapExtraHeight - 33 - height + minY)
		{
			playerUnit.sprite.y = 204 + GameState.mapExtraHeight - 33 - height + minY - 1;
		}

	}

	private static final void dispatchNav()
	{
		Unit selected = GameState.units[selectedUnit];
		boolean holding = selected != null && selected.state == 12 && selected.type != 11;
		if (playerUnit.sprite.anim == 7 && !actionFlags[1])
		{
			boolean found = false;

			for (int i = 0; i < 3; ++i)
			{
				if (GameState.units[i] != null && GameState.units[i].health < GameState.units[i].maxHealth && i == playerUnit.targetIndex)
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
		else if (unitCount == 3 && !actionFlags[1] && GameState.units[2] != null && GameState.units[2].healTarget >= 0)
		{
			GameState.units[2].healTarget = -1;
		}

		if (playerUnit.sprite.anim != 6)
		{
			actionFlags[0] = false;
			if (Unit.pushTimer > 0)
				Unit.pushTimer = -1;
		}

		// 4097 tests two key bits for fire. A fire press cancels heal, attack or attach modes
		// whose cursor animation is no longer active.
		if ((keyDown & 4097) != 0)
		{
			if (actionFlags[1] && playerUnit.sprite.anim != 7)
			{
				actionFlags[1] = false;
			}

			if (actionFlags[2] && playerUnit.sprite.anim != 2)
			{
				actionFlags[2] = false;
			}

			if (selected.attached && playerUnit.sprite.anim != 9)
			{
				selected.attached = false;
			}

			if (selectedUnit == 2 && playerUnit.sprite.anim != 6)
			{
				actionFlags[0] = false;
			}
		}

		if (actionFlags[1] && GameState.units[2].state == 0)
		{
			eventFlags[5] = true;
			actionFlags[1] = false;
		}

		if (actionFlags[2] && selected.state == 0)
		{
			if (GameState.units[Unit.attackTargetIndex] != null)
			{
				eventFlags[3] = true;
				inputDelay = 15;
				// The attack animation is 68 plus the direction. Rank 1 moves it 8 further and
				// rank 2 moves it 16 further. Example: direction 2 at rank 1 gives 78.
				selected.sprite.setAnim(Unit.directionOf(GameState.units[Unit.attackTargetIndex].sprite.x - selected.sprite.x, GameState.units[Unit.attackTargetIndex].sprite.y - selected.sprite.y, false) + 68, 0);
				if (selected.rank == 1)
				{
					selected.sprite.anim += 8;
				}
				else if (selected.rank == 2)
				{
					selected.sprite.anim += 16;
				}

				selected.sprite.loop = false;
				Unit.attackDelay = 20;
			}

			actionFlags[2] = false;
		}

		if (actionFlags[0] && Unit.pushTimer < 0 && selected.state == 0 && playerUnit.sprite.anim == 6)
		{
			// pushTimer is set to 24 here. Leaving the push animation sets it to -1, and a new
			// push is tried only while it is negative.
			Unit.pushTimer = 24;
			// Since one push component is always zero, 0 means up, 1 right, 2 down and 3 left.
			// Each direction selects animation 64 plus that value.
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

			if (selected.sprite.anim != 64 + pushAnim && selectedUnit == 2)
			{
				selected.sprite.setAnim(64 + pushAnim, 0);
				playTrack(15, false);
			}
		}

		if (selected != null && gameMode != 3)
		{
			playerUnit.state = 0;
			// While a stepped scroll runs, cursor input is ignored. playerUnit.state has already
			// been reset by this point.
			if (flags[8])
			{
				return;
			}

			// The animation is saved before scrollCamera so transitions caused this tick can be
			// detected below.
			previousAction = playerUnit.sprite.anim;
			if (cursor == 1 && flags[14])
			{
				scrollCamera(false);
			}
			else
			{
				scrollCamera(true);
			}

			// While inputDelay is non-negative it counts down and swallows fire keys. A queued
			// cancel ends the delay at once.
			if (inputDelay >= 0)
			{
				--inputDelay;
				if ((keyDown & 4097) != 0)
				{
					clearKeys();
				}
				else if (cancelQueued != 0)
				{
					inputDelay = -1;
				}
			}

			if (previousAction == 9 && playerUnit.sprite.anim != 9 && !selected.attached)
			{
				selected.targetIndex = -1;
			}

			if ((previousAction == 3 || previousAction == 4) && playerUnit.sprite.anim == 0)
			{
				inputDelay = 15;
			}

			if (previousAction != playerUnit.sprite.anim)
			{
				if (cursor <= 1 && (previousAction == 4 || previousAction == 3 || previousAction == 5 || previousAction == 2 || previousAction == 6) && playerUnit.sprite.anim == 0)
				{
					clearKeys();
				}

				if (previousAction == 2 || playerUnit.sprite.anim == 2)
				{
					flags[10] = true;
				}
			}

			flags[14] = false;
			// Only one direction is taken per tick, in the order right, left, up, down. Fire is
			// handled only when no direction is held.
			if ((keyDown & 8208) != 0)
			{
				accelerate();
				moveCursor(1, 0);
			}
			else if ((keyDown & 2056) != 0)
			{
				accelerate();
				moveCursor(-1, 0);
			}
			else if ((keyDown & 514) != 0)
			{
				accelerate();
				moveCursor(0, -1);
			}
			else if ((keyDown & 32772) != 0)
			{
				accelerate();
				moveCursor(0, 1);
			}
			else if ((keyDown & 4097) != 0 && !holding)
			{
				if (gameMode != 3 && playerUnit.sprite.anim != 2)
				{
					flags[9] = true;
				}

				switch (playerUnit.sprite.anim)
				{
					case 0:
						if (keyDown == keyState && !flags[19] && (lastCursorX != playerUnit.sprite.x || lastCursorY != playerUnit.sprite.y))
						{
							// The target is set 2 offset steps behind the unit's facing. The order
							// is skipped if the cursor has not moved since the last move order.
							if (GameState.units[selectedUnit].moveTo(playerUnit.sprite.x - (directionOffsets[selected.direction][0] << 1), playerUnit.sprite.y - (directionOffsets[selected.direction][1] << 1)))
							{
								lastCursorX = playerUnit.sprite.x;
								lastCursorY = playerUnit.sprite.y;
								lastOrderType = 0;
								playSoundIfReady((byte) 1, 80, (short) 193, false);
							}

							keyState = 0;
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
						if (keyDown == keyState && Unit.attackDelay < 1 && Unit.attackTargetIndex >= 0 && GameState.units[Unit.attackTargetIndex] != null && selected != null)
						{
							byte dir = Unit.directionOf(selected.sprite.x - GameState.units[playerUnit.targetIndex].sprite.x, selected.sprite.y - GameState.units[playerUnit.targetIndex].sprite.y, false);
							// Folds the direction from the target. 0 and 7 become 0, 3 to 5 become
							// 4, and 1, 2 and 6 are kept. The unit then moves 4 offset steps from
							// the target on that side.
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

							if (selected.moveTo(GameState.units[playerUnit.targetIndex].sprite.x + (directionOffsets[dir][0] << 2), GameState.units[playerUnit.targetIndex].sprite.y + (directionOffsets[dir][1] << 2)))
							{
								actionFlags[2] = true;
							}
						}
						break;
					case 3:
						if (selected.cooldown == 0 && Unit.primaryStock[Unit.selectedItem[selectedUnit]] > 0)
						{
							selected.direction = Unit.directionOf(playerUnit.sprite.x - selected.sprite.x, playerUnit.sprite.y - selected.sprite.y, false);
							if (selected.state == 1)
							{
								lastCursorX = 0;
								lastCursorY = 0;
							}

							selected.setState((byte) 2);
							--Unit.primaryStock[Unit.selectedItem[selectedUnit]];
							Unit.lastItemUsed = (short) Unit.selectedItem[selectedUnit];
							eventFlags[1] = true;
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
						// In gameMode 4 secondary use needs no stock and is not recorded.
						if (selected.cooldown == 0 && (gameMode == 4 || Unit.secondaryStock[Unit.selectedItem[selectedUnit]] > 0))
						{
							selected.direction = Unit.directionOf(playerUnit.sprite.x - selected.sprite.x, playerUnit.sprite.y - selected.sprite.y, false);
							if (selected.state == 1)
							{
								lastCursorX = 0;
								lastCursorY = 0;
							}

							selected.setState((byte) 2);
							--Unit.secondaryStock[Unit.selectedItem[selectedUnit]];
							Unit.lastItemUsed = (short) Unit.selectedItem[selectedUnit];
							eventFlags[2] = true;
							if (playerUnit.sprite.anim == 14)
							{
								flagSignal((byte) 8);
							}

							if (Unit.selectedItem[selectedUnit] == 0)
							{
								playTrack(5, false);
							}

							selected.cooldown = 25;
							if (gameMode != 4)
							{
								recordAction(selectedUnit, 0, 0, 0);
							}
						}
						break;
					case 5:
						// -10 marks the special as idle. Using it costs a charge and starts a
						// 32-tick timer.
						if (Unit.specialTimer == -10 && Unit.specialCharges > 0)
						{
							--Unit.specialCharges;
							Unit.specialTimer = 32;
							useSpecial(selected);
						}
						break;
					case 6:
						if (keyDown == keyState && Unit.pushTimer < 0)
						{
							tryPush(selected);
						}
						break;
					case 7:
						if (keyDown == keyState)
						{
							tryHeal(selected);
							clearKeys();
						}
						break;
					case 9:
						if (lastCursorX != playerUnit.sprite.x || lastCursorY != playerUnit.sprite.y)
						{
							Unit target = GameState.units[selected.targetIndex];
							if (GameState.units[selectedUnit].moveTo(target.getCenter(true) - (directionOffsets[selected.direction][0] << 1),
							target.sprite.y - (Animation.frameOffsetY[target.type][Animation.animFrames[target.type]
							[target.sprite.anim][target.sprite.frame]] & 255) + Animation.frameHeight[target.type][Animation.animFrames
							[target.type][target.sprite.anim][target.sprite.frame]] + (directionOffsets[GameState.units[selectedUnit].direction][1] << 1)))
							{
								selected.attached = true;
								Unit.linkState = -1;
								clearKeys();
							}
						}
				}
			}
			else if ((keyState & 0x80) != 0)
			{
				if (gameMode != 4 && flags[25])
				{
					cancelQueued = 0;
					if (selected.rank == 1 && flags[20])
					{
						flags[19] = false;
						flags[20] = false;
					}

					setSelection((short) -1);
					enterMenu();
				}
			}
			else if ((keyState & 0x40000) != 0 && !flags[20])
			{
				switch (playerUnit.sprite.anim)
				{
					case 0:
						// A group order repeats only if the cursor moved or the last order was not
						// a group order. Units of type 11 are never counted or moved.
						if (lastCursorX != playerUnit.sprite.x || lastCursorY != playerUnit.sprite.y || lastOrderType != 1)
						{
							int aliveUnits = 0;

							for (int i = 0; i < unitCount; ++i)
							{
								if (GameState.units[i] != null && GameState.units[i].type != 11)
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
											formationOffsets[i] = (short) formationX[formationIndex][i >> 1];
											formationOffsets[i + 1] = (short) formationY[formationIndex][i >> 1];
										}

										++formationIndex;
										if (formationIndex == formationCount)
										{
											formationIndex = 0;
										}
										break;
									default:
								}

								placed = 0;
								++attempts;

								for (int i = 0; i < unitCount; ++i)
								{
									// placed counts only the units whose move succeeded. A unit
									// that fails to move does not use up a slot, so the next unit
									// takes the same offset pair.
									if (GameState.units[i] != null && GameState.units[i].type != 11 && GameState.units[i]
											.moveTo(playerUnit.sprite.x - (directionOffsets[GameState.units[i].direction][0] << 1) + formationOffsets[placed << 1],
											playerUnit.sprite.y - (directionOffsets[GameState.units[i].direction][1] << 1) + formationOffsets[(placed << 1) + 1]))
									{
										++placed;
									}
								}
							} while (placed != aliveUnits && attempts < formationCount);

							if (placed > 0)
							{
								lastCursorX = playerUnit.sprite.x;
								lastCursorY = playerUnit.sprite.y;
								lastOrderType = 1;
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
			else if ((keyState & 32) != 0 && selectedUnit != 2)
			{
				cycleUnit();
			}

			// A held unit (state 12) is released by fire in keyState. Otherwise the cursor keeps
			// picking a target near it.
			if (holding)
			{
				if ((keyState & 4097) != 0)
				{
					releaseSelection();
					clearKeys();
				}
				else
				{
					playerUnit.pickTarget((byte) 0, (byte) 5, (byte) 4);
					if (playerUnit.targetIndex >= 0 && GameState.units[playerUnit.targetIndex].category == 2)
					{
						eventFlags[6] = true;
					}
				}
			}

			// During the heal animation with cooldown running, the cursor animation is held at
			// frame 0 instead of advancing.
			if (playerUnit.sprite.anim == 7 && selected.cooldown > 0)
			{
				playerUnit.sprite.setAnim(playerUnit.sprite.anim, 0);
			}
			else
			{
				playerUnit.sprite.update();
			}

		}
	}

	private static final void tryHeal(Unit healer)
	{
		Unit target = GameState.units[playerUnit.targetIndex];
		if (healer != null && target != null && healer.cooldown == 0 && Unit.healCharges > 0)
		{
			byte dir = Unit.directionOf(healer.sprite.x - target.sprite.x, healer.sprite.y - target.sprite.y, false);
			// An adjacent healer heals in place. Otherwise it walks to 4 offset steps from the
			// target on the healer's side.
			if (healer.isAdjacent() || healer.moveTo(target.sprite.x +
																			 (directionOffsets[dir][0] << 2), target.sprite.y +
																																(directionOffsets[dir][1] << 2)))
					{
				actionFlags[1] = true;
			}
		}

	}

	private static final void tryPush(Unit unit)
	{
		pushDirX = playerUnit.sprite.x - unit.sprite.x;
		pushDirY = playerUnit.sprite.y - unit.sprite.y;
		// Keeps only the dominant axis. A horizontal push steps 2 and a vertical push steps 1; a
		// tie counts as vertical. Example: dx=10, dy=-3 gives pushDirX=2, pushDirY=0.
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

		if (unit.moveTo(playerUnit.getCenter(true) - pushDirX, playerUnit.getCenter(false) - pushDirY))
		{
			actionFlags[0] = true;
		}

	}

	private static final void useSpecial(Unit unit)
	{
		unit.direction = Unit.directionOf(playerUnit.sprite.x - unit.sprite.x, playerUnit.sprite.y - unit.sprite.y, false);
		unit.setState((byte) 0);
		Unit.targetX = playerUnit.sprite.x;
		Unit.targetY = playerUnit.sprite.y;
		recordAction(selectedUnit, 0, 0, 0);
		playTrack(9, false);
	}

	private static final void releaseSelection()
	{
		Unit unit;
		if ((unit = GameState.units[selectedUnit]) != null)
		{
			unit.targetIndex = -1;
			unit.attached = false;
			// Leaving state 12 puts the cursor back on the unit.
			if (GameState.units[selectedUnit].state == 12)
			{
				unit.setState((byte) 0);
				playerUnit.sprite.x = unit.sprite.x;
				playerUnit.sprite.y = unit.sprite.y;
			}
		}

	}

	public static final void cycleUnit()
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

		// After 4 tries the selection falls back to item 0.
		if (tries >= 4)
		{
			Unit.selectedItem[selectedUnit] = 0;
			if (selectedUnit == 1 && flags[20] && Unit.secondaryStock[Unit.selectedItem[selectedUnit]] == 0)
			{
				flags[19] = false;
				flags[20] = false;
				// The cursor jumps 16 offset steps ahead of the unit, and the view starts a
				// stepped scroll there.
				playerUnit.setPosition(GameState.units[selectedUnit].sprite.x +
									 (directionOffsets[GameState.units[selectedUnit].direction][0] << 4),
							GameState.units[selectedUnit].sprite.y +
									 (directionOffsets[GameState.units[selectedUnit].direction][1] << 4));
				startLineMove(playerUnit.sprite.x, playerUnit.sprite.y);
				playerUnit.sprite.setAnim(0, 0);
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
		actionInfo[0] = unitIndex;
		actionInfo[1] = action;
		// Only a positive x counts as an explicit position. Otherwise the unit's own position is
		// recorded, so x=0 cannot be stored explicitly.
		if (x > 0)
		{
			actionInfo[2] = x;
			actionInfo[3] = y;
		}
		else
		{
			actionInfo[2] = GameState.units[unitIndex].sprite.x;
			actionInfo[3] = GameState.units[unitIndex].sprite.y;
		}

	}

	// prepares a stepped scroll from the current view position towards the target point
	private static final void startLineMove(int x, int y)
	{
		// Centres the point in a 176-wide view, then clamps to the scroll range. Example: with a
		// maxScrollX of at least 100, a point at x=188 gives a view x of 100.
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

		timer = x;
		pauseTimer = y;

		deltaX = pauseTimer - scrollY;
		animFrame2 = timer - scrollX;
		if (deltaX < 0)
		{
			deltaX = -deltaX;
			stepY = -1;
		}
		else
		{
			stepY = 1;
		}

		if (animFrame2 < 0)
		{
			animFrame2 = -animFrame2;
			stepX = -1;
		}
		else
		{
			stepX = 1;
		}

		// With nothing to travel, flags[8] is cleared and the step and error fields are left as
		// they were. flags[8] being true is what makes dispatchNav skip cursor input until the
		// scroll finishes.
		if (animFrame2 == 0 && deltaX == 0)
		{
			flags[8] = false;
			return;
		}

		// Bresenham-style setup. Both distances are doubled so the starting error stays an
		// integer. Example: from scroll (0,0) to target view (100,40), animFrame2 becomes 200 and
		// deltaX becomes 80, so errorAccum starts at 80 - 100 = -20. Note that deltaX holds the
		// vertical distance and animFrame2 the horizontal one.
		deltaX <<= 1;
		animFrame2 <<= 1;
		if (animFrame2 > deltaX)
		{
			errorAccum = deltaX - (animFrame2 >> 1);
		}
		else
		{
			errorAccum = animFrame2 - (deltaX >> 1);
		}

		flags[8] = true;
	}

	/**
	 * These readers and writers share the offsetBase cursor. Each call advances it by the bytes
	 * consumed, so calls must be made in the same order the data was laid out.
	 */
	public static final short readUnsignedByte(byte[] bytes)
	{
		return (short) (bytes[offsetBase++] & 255);
	}

	public static final short readShort(byte[] bytes)
	{
		// Little-endian. The cast to short sign-extends, so bytes FF FF read as -1, not 65535.
		int value = (bytes[offsetBase] & 255) +
										 ((bytes[offsetBase + 1] & 255) << 8);
		offsetBase += 2;
		return (short) value;
	}

	public static final int readInt(byte[] bytes)
	{
		int value = (bytes[offsetBase] & 255) |
							 ((bytes[offsetBase + 1] & 255) << 8) |
							 ((bytes[offsetBase + 2] & 255) << 16) |
							 ((bytes[offsetBase + 3] & 255) << 24);
		offsetBase += 4;
		return value;
	}

	private static final void writeLong(long value)
	{
		writeShort((int) (value & 65535L));
		// Only the low 32 bits are written, as two little-endian shorts. Example: 0x12345678 is
		// stored as 78 56 34 12. Any higher bits are dropped.
		writeShort((int) (value >> 16 & 65535L));
	}

	private static final void writeShort(int value)
	{
		gameFlags[offsetBase++] = (byte) (value & 255);
		gameFlags[offsetBase++] = (byte) (value >> 8 & 255);
	}

	private static final void writeBytes(byte[] bytes)
	{
		// The length prefix is one byte, and readString reads it back as a signed byte. Strings
		// therefore round-trip only when they hold at most 127 bytes.
		gameFlags[offsetBase++] = (byte) bytes.length;
		System.arraycopy(bytes, 0, gameFlags, offsetBase, bytes.length);
		offsetBase += bytes.length;
	}

	private static final String readString()
	{
		// Reads the one-byte length, then that many bytes in the platform default charset, and
		// leaves offsetBase just past the text.
		String text = new String(gameFlags, offsetBase + 1,
														 gameFlags[offsetBase]);
		offsetBase += gameFlags[offsetBase] + 1;
		return text;
	}

}
