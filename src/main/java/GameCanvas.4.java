import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
        implements Runnable {
	
	public int animSpeed = 1;
	
	public static InputStream dataStream;
	public static byte[] dataBytes     ;

	public static boolean exitRequested,
	           paused;
	
	public static int phase;
	public static int height;
	public static byte gameMode;
	
	public static long startTime;
	public static short health;
	
	
	public static Random random;
	public static int timer;
	public static int pauseTimer;

	public static short moveKind;
	public static int currentAction;

	public static boolean[] dirtyFlags;
	public static boolean markDirty;
	public static int frameCounter;

	public static short initialCamera;
		
	public static byte[] animFrames;
	public static byte[] glyphOffsets;
	public static short[] glyphSrcX;

	public static short[] columnX;
	public static short[] columnTops;

	public static byte selection;

	public static int coinCount;
	
	public static short cursor;
	public static boolean[] flags = new boolean[28];
	public static int level;
	
	public static ByteArrayInputStream[] soundStreams = null;

	public static int actionCounter;
	public static byte cutsceneStep;
		
	public final static short [] xBounds = { 0, 0, 127, 0, 127, 0, 127      };
	public final static short [] yBounds = { 0, 0, 0, 209, 0, 209, 209      };
	
	public static int scrollX = 0;
	public static int scrollY = 0;
	
	private static int frameDelay = 0;
	
	public static int[] pageIndexes = null;

	public static int cameraX,
		keyDown,
		keyState,
		cancelQueued,
		keyHeld,
		busyFrames;
	
	public static short cameraShift;
	
	/** Player */
	public static Unit hero;
	public static Unit badge;
	
	public static boolean[] pressed;
	
	private static byte lastRow, lastColumn;
	
	public static byte selection2;
	
	public static int cameraY;
	public static byte spawnBudget;

	public static byte deadCount;
	public static final byte[] gameFlags;
	
	public static int unitCount;
	public static int activeCount;
		
	public static Unit cursorSprite;
	public static Unit[] sprites;
	public static short[] bonusList;

	public static byte[][] levelData;
	public static Unit playerUnit;

	public static Unit hintSprite;

	public static boolean[] disabled;
	public static boolean[] enabledFlags;
	public static byte difficulty2;

	public static long lastTime;
	public static long nextTime;
	
	public static final short[] maxScore;
	
	public static int lastPick;
	public static int lastTarget;
	
	public static int blinkTimer;
	public static int scoreBase;

	public static byte difficulty;

	public static Random random2;
	
	public static Graphics currentGraphics;
	
	private static int lastIndex,
		cursorPos;
	
	public static int menuId;
	public static int nextScreen;
	public static int screenIndex;
	
	public static int lineCount2;
	public static byte lineCount3;
		
	public static int currentTrack;
	public static Image[] images;
	public static byte[] fontData;
	
	public static byte[] charIndex;
	public static short[] angles;
	public static short[] frameDelays;
	public static Image[][] icons;
	
	public static short ammoArrows;
	public static short[] ammoBolts;
	public static short[] scoreTable;
	
	public static String statusText;
	public static int menuOffset;
	
	private static byte[] sceneData;
	
	private static int animX, animY, animOffY, animOffX;
	private static long animTime;
	
	private static final void drawScreen(Graphics graphics)
	{
		int i;
		// Keys are cleared every frame outside phases 2, 3 and 4, so only those phases see input.
		if (phase != 3 && phase != 2 && phase != 4)
		{
			clearKeys();
		}
		frameDelay++;
		
		switch (phase)
		{
			case 2:

				if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 3 || GameCanvas.gameMode == 4)
				{
					tickFrame(graphics);
				}
				else if (GameCanvas.gameMode == 6)
				{
					runGameStep(graphics);
				}
				else if (GameCanvas.gameMode == 5)
				{
					drawWaveBackground(graphics, GameCanvas.animX, GameCanvas.animY);
					drawWave(graphics, GameCanvas.animX, GameCanvas.animY, 0);
					drawWave(graphics, GameCanvas.animOffX, GameCanvas.animOffY, 1);
					graphics.setClip(0, 0, 176, 204);
					
						GameCanvas.updateTitle(graphics);
						
						// Every 20 s the second wave gets a new offset, 30 to 44 on x and 20 to 28
						// on y.
						if ((System.currentTimeMillis() - GameCanvas.animTime) > 20000)
						{
							GameCanvas.animTime = System.currentTimeMillis();
								
							GameCanvas.animOffX = (Math.abs(GameCanvas.random2.nextInt()) % 15) + 30;
							GameCanvas.animOffY = (Math.abs(GameCanvas.random2.nextInt()) % 9) + 20;
						}
						
						// 0x100 is key '1', per keyToFlag.
						if ((GameCanvas.keyState & 0x100) != 0)
						{
							enterMenu(10, 0);
							
							GameCanvas.flags[1] = true;
							GameCanvas.flags[11] = true;
							GameCanvas.nextScreen = 24;
							GameCanvas.loadMenuText(3, true);
						}

				}
				else if (GameCanvas.gameMode == 2)
				{
					drawGameFrame(graphics);
				}
				
				// Counts a frame only if the step above left the game in phase 2.
				if (phase == 2)
					GameCanvas.startTime += 1L;
				break;
				
			case 3:
				GameCanvas.drawMenu(graphics, 57);
				if (GameCanvas.menuId == 4)
				{
					GameCanvas.drawNameEntry(graphics);
				}
				else if (phase != 6 && (GameCanvas.menuId == 20 || GameCanvas.menuId == 18))
				{
					GameCanvas.drawHighScores(graphics);
				}
				break;
				
				
			case 4:
				/** pauseScreen */
				drawDialog(graphics);
				break;
				
			case 5:
			case 7:
				GameCanvas.drawCutscene(graphics);
				return;

			case 6:
				runPhase(health);
				drawProgressBar(graphics);
				
				if (health > 14)
					phase = 3;
				
				if (GameCanvas.menuId == 18)
					GameCanvas.playTrack(2, true);
				break;
				
			case 0:
			case 1:
				i = 0 + phase;

				if (i == 0 && images[0] == null)
				{
					GameCanvas.lastTime = System.currentTimeMillis();
					GameCanvas.loadImage(i);
					GameCanvas.nextTime = 0;
				}
				GameCanvas.fillScreen(graphics, 0xffffff);
				// Centres the image. For example, a 100 px wide image gives x = (176 - 100) >> 1 =
				// 38.
				drawClippedImage(graphics, (byte) i, 0, 0, GameCanvas.images[i].getWidth(), GameCanvas.images[i].getHeight(), (176 - GameCanvas.images[i].getWidth()) >> 1, (204 - GameCanvas.images[i].getHeight()) >> 1, 0, false);
				
				if (health - 17 <= 14)
					runLoadStep(graphics);
				
				// hideNotify stores the hide time in nextTime, and showNotify turns it into the
				// hidden duration. Subtracting it means time spent hidden does not count toward
				// the 2000 ms splash delay.
				if (System.currentTimeMillis() - GameCanvas.lastTime - GameCanvas.nextTime >= 2000)
				{
					if (phase == 0)
					{
						try
						{
							GameCanvas.images[1] = Image.createImage("/d.png");
						}
						catch (Exception exception)
						{
						}
						phase++;
					}
					else if (phase == 1 && health > 31)
					{
						GameCanvas.loadImage(i + 1);
						if (i + 1 == 2)
							GameCanvas.loadCoreImages();
						
						phase++;
						GameCanvas.sceneData = loadResource("/sin");
						// Splash images are dropped once loading moves on to the menus.
						GameCanvas.images[0] = null;
						GameCanvas.images[1] = null;
						phase = 3;
						
						if (GameCanvas.flags[0])
							GameCanvas.enterMenu(0, 0);
						else
							GameCanvas.enterMenu(1, GameCanvas.gameFlags[0]);
					}
					GameCanvas.lastTime = System.currentTimeMillis();
					GameCanvas.nextTime = 0;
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
		
		// charIndex is indexed by lowercase codes, so capitals are folded to lowercase before the
		// lookup.
		if (index >= 65 && index <= 90) // capitals
			index += 32;
		
		byte thisChar = charIndex[index];
		
		if (font == 4)
		{
			if (draw)
				graphics.drawRegion(images[4], glyphSrcX[thisChar], 0, offset = animFrames[thisChar], 8, 0, x, y, 20);
			else
			{
				return animFrames[thisChar];
			}
		}
		else if (font == 25)
		{
			// digits
			if (draw)
			{
				// Every code past the ten digits uses slot 10 for both its drawn glyph and its
				// width.
				if (thisChar > 9)
				{
					thisChar = 10;
				}
				graphics.drawRegion(images[25], frameDelays[thisChar], 0, offset = glyphOffsets[thisChar], 6, 0, x, y, 20);
			}
			else
			{
				if (thisChar > 9)
					thisChar = 10;
				return glyphOffsets[thisChar];
			}
		}
		else
		{
			// letters
			if (draw)
				graphics.drawRegion(images[5], angles[thisChar], 0, offset = fontData[thisChar], 10, 0, x, y, 20);
			else
				return fontData[thisChar];
		}
		
		return offset;
	}

	private static final int measureText(String text, byte font)
	{
		int offset = 0;
		
		for (int i = 0; i < text.length(); i++)
		{
			int index = text.charAt(i);
			
			// Together with the next step, this folds both cases of a letter to the lowercase
			// code, matching drawGlyph.
			if (index >= 97 && index <= 122) // lowercase
				index -= 32;
			
			if (index >= 65 && index <= 90) // capitals
				index += 32;
			
			// Control codes below 32 add no width.
			if (index >= 32) // printable
			{
				if (index == 32) // space
				{
					offset += 2;
				}
				else if (font == 4)
				{
					offset += animFrames[charIndex[index]];
				}
				else if (font == 25)
				{
					if (charIndex[index] != 36)
						offset += glyphOffsets[charIndex[index]];
					else
						offset += glyphOffsets[10];
				}
				else
				{
					offset += fontData[charIndex[index]];
				}
			}
		}
		return offset;
	}

	private static final String wrapText(Graphics graphics, String text, int containerWidth, byte font, int maxLen)
	{
		String result = "";
		int lineH = 0; // lines on the current page
		int newLine = 0; // pixels
		
		// Lines per page, not pixels. For example, a width of 80 gives 10 lines for 8 px fonts and
		// 8 lines for font 5.
		int lineBreak = containerWidth / 8; // lines limit
		
		if (font == 5)
		{
			lineBreak = containerWidth / 10;
		}
		
		for (int i = 0; i < text.length(); i++)
		{
			int k = i;
			int index = text.charAt(k);
			
			int len = 0;
			int startWord = k;
			
			// A word is taken together with its one trailing space, which counts as 2 px, so the
			// space stays with the preceding word.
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
			
			newLine += len;
			// word still fits on the line
			if (newLine < maxLen)
			{
				result += text.substring(i, k);
			}
			else // new line
			{
				
				lineH++;
				if (lineH >= lineBreak) // page limit
				{
					// "\n\r" marks a page end, and lineCount3 counts the pages produced.
					result += "\n\r"; // reset
					lineH = 0;
					lineCount3++;
				}
				else
				{
					result += "\n"; // add new line
				}
				newLine = 0;
				// Rewinds to the word that did not fit. With i = k - 1 and the loop's i++, that
				// word is measured again at the start of the new line.
				k = startWord;
			}
			
			i = k - 1;
		}
		
		// The result always ends with a page terminator, even when the input text is empty.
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
		
		int lineH = 8;
		
		if (font == 5)
			lineH = 10;
		
		for (int i = 0; i < text.length(); i++)
		{
			int index = text.charAt(i);
			
			if (index < 32)
			{
				// Only '\n' moves to the next line, and the next line restarts at x with no
				// centring offset. '\r' and other control codes are skipped while drawing.
				if (index == '\n')
				{
					y += lineH;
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
		// Input is ignored while busyFrames is above zero. run lowers it by one per frame.
		if (busyFrames > 0)
		{
			return;
		}

		// Only one key is tracked at a time, so the previous key is released before the new one
		// replaces cancelQueued outright.
		if (lastIndex != -999)
		{
			keyReleased(lastIndex);
		}
		cancelQueued = keyToFlag(key);
		lastIndex = key;
	}

	public final void keyRepeated(int key)
	{
		if (busyFrames > 0)
		{
			return;
		}
		
		cancelQueued = keyToFlag(key);
	}

	public final void keyReleased(int key)
	{
		// If the key's bit is still queued it is cleared. Otherwise a newer key has replaced it,
		// and the bit is latched into keyHeld instead.
		if ((cancelQueued & keyToFlag(key)) != 0)
		{
			cancelQueued &= ~(keyToFlag(key));
		}
		else
		{
			keyHeld |= keyToFlag(key); // keep the key held
		}
		lastIndex = -999;
		cursor = 1;
	}

	/** DETECT KEY PRESSED */
	private static final int keyToFlag(int key)
	{
		int keyFlag;
		// Math.abs makes negative device codes map like their positive values. Codes 48 to 57 are
		// the MIDP digit keys '0' to '9', 42 is '*' and 35 is '#'. For example, key '1' gives
		// 0x100, and key '9' gives 0x10000, which run tests.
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
		// Edge detection: keyState keeps only the bits that are set now but were not set on the
		// previous paint, so each press shows up for exactly one frame. keyDown then stores the
		// current mask for the next comparison.
		this.keyState = ( ~ this.keyDown) & this.cancelQueued;
		this.keyDown = this.cancelQueued;
		GameCanvas.currentGraphics = graphics;
		drawScreen(graphics);
	}

	/** DISPLAY */
	public final void showDisplay() {
		if (!this.paused)
			Display.getDisplay(CMIDlet.instance).setCurrent(this);
	}

	public final void pause() {
		this.paused = true;
	}

	public final void showNotify()
	{
		markDirty = true;
		GameCanvas.flags[11] = true;
		
		GameCanvas.nextTime = System.currentTimeMillis() - GameCanvas.nextTime;
		
		// Menu 14 is entered by hideNotify during play. The check keeps music from restarting
		// while that screen is showing or queued.
		if (GameCanvas.menuId != 14 && GameCanvas.nextScreen != 14 && !GameCanvas.flags[1]
				&& ((GameCanvas.currentTrack == 0 && this.phase == 3 && GameCanvas.menuId == 2)
						|| (GameCanvas.currentTrack == 1 && this.phase == 3))) {
			GameCanvas.playTrack(GameCanvas.currentTrack, true);
		}
		if (GameCanvas.currentTrack == 5) {
			GameCanvas.currentTrack = -1;
			frameDelay = 7;
			preparePlayer(5);
		}
		flags[2] = true;
		height = -1;
		frameCounter = 0;
		if (this.phase == 4)
			initStatusText(currentGraphics, true);
		// -999 means no key is waiting for a release.
		this.lastIndex = -999;
		clearKeys();
		this.paused = false;
	}

	public final void hideNotify() {
		this.paused = true;
		clearKeys();
		// Leaving the screen during play opens menu 14.
		if (this.phase == 2)
		{
			updateFrame();
			GameCanvas.enterMenu(14, 0);
		}

		GameCanvas.nextTime = System.currentTimeMillis();
		GameCanvas.flags[2] = true;
		this.lastIndex = -999;
	}

	private static final void clearDataTables()
	{
		Unit.slotTypes = null;
		Unit.slotValues = null;
		Unit.slotTimers = null;
	}

	private static final void disposeButtons()
	{
		
		// Each field is nulled after release, so a second call does nothing.
		if (GameCanvas.badge != null)
		{
			GameCanvas.badge.release(true);
			GameCanvas.badge = null;
		}
		
		if (GameCanvas.hero != null)
		{
			GameCanvas.hero.release(true);
			GameCanvas.hero = null;
		}
	}

	private static final void initLevel()
	{
		if (GameCanvas.gameMode == 1)
		{
			GameCanvas.flags[21] = false;
			GameCanvas.hintSprite = new Unit(10, 200, 18, 0, (byte) 46, 0, 0);
			GameCanvas.hero = new Unit(10, 201, 15, 0, (byte) 42, 0, 0);
			GameCanvas.badge = new Unit(10, 202, 16, 0, (byte) 43, 0, 0);
			GameCanvas.flags[23] = true;
			
			GameCanvas.playerUnit.setPosition((176 + World.extraWidth) >> 1, 85);
			GameCanvas.playerUnit.sprite.setAnimation(11, 0);
			
			
			short cameraShift = (short) unitCount;
			unitCount += 30;
			
			GameCanvas.selection = 0;
			GameCanvas.spawnBudget = 30;
			World.units[0] = new Unit(0, 0, 0, 0, (byte) 6, 0, 171);
			
			GameCanvas.cameraShift = cameraShift;
			int[] columnY = { 76, 103, 126 };
			
			// Units alternate sides: even slots start 15 px off the left edge and odd slots 15 px
			// off the right. Rows cycle through columnY by i % 3. cameraShift ends equal to
			// unitCount.
			for (int i = cameraShift; i < unitCount; i++)
			{
				World.units[i] = new Unit(2, 0, 3, 0, (byte) 7, (i & 1) == 0 ? -15 : (176 + World.extraWidth + 15), columnY[i % 3]);
				World.units[i].mode = 0;
				GameCanvas.cameraShift++;
			}
		}
		
		if (GameCanvas.gameMode == 2)
		{
			GameCanvas.columnX = new short[3];
			GameCanvas.columnX[0] = 36;
			GameCanvas.columnX[1] = 84;
			GameCanvas.columnX[2] = 132;
			
			GameCanvas.columnTops = new short[3];
			GameCanvas.columnTops[0] = 35;
			GameCanvas.columnTops[1] = 95;
			GameCanvas.columnTops[2] = 155;
					
			
			GameCanvas.hintSprite = new Unit(10, 200, 18, 0, (byte) 46, 0, 0);
			
			GameCanvas.playerUnit.setPosition(88, 85);
			GameCanvas.playerUnit.sprite.setAnimation(11, 0);
				
			World.units = null;
			World.units = new Unit[41];
			GameCanvas.unitCount = 41;
			
			GameCanvas.selection = 0;
			
			// Slot 0 is inactive and placed at screen centre, 88 px past scrollX.
			World.units[0] = new Unit(0, 0, 0, 0, (byte) 6, 0, 171);
			World.units[0].active = false;
			World.units[0].setPosition(scrollX + 88, World.units[0].sprite.y);
			
			GameCanvas.cameraShift = 1;
			int meleeCount = 0;
			int rangedCount = 0;
			
			for (int i = 1; i < GameCanvas.unitCount; i++)
			{
				int type;
				
				// Exactly 30 melee units and 10 ranged units fill slots 1 to 40. Choices are
				// random until one count reaches its cap, and the remaining slots then get the
				// other kind.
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
				
				// wave 0 to 8 selects column wave % 3 and row wave / 3.
				int wave = Math.abs(GameCanvas.random.nextInt()) % 9;
				
				if (type <= 30)
				{
					byte activity = 0;
					World.units[i] = new Unit(2, 0, 3, 0, (byte) 7, GameCanvas.columnX[wave % 3], getColumnTop((short) (wave % 3), (short) (wave / 3))+ 5);
					
					World.units[i].mode = activity;
					meleeCount++;
				}
				else
				{
					World.units[i] = new Unit(5, 3, 10, 0, (byte) 11, GameCanvas.columnX[wave % 3], getColumnTop((short) (wave % 3), (short) (wave / 3))+ 5);
					World.units[i].sprite.mirrored = true;
					
					rangedCount++;
				}
				World.units[i].slot = (short) wave; // spawn
				World.units[i].active = false;
				World.units[i].moveSpeed = 4;
				World.units[i].setState((byte) 0);
				GameCanvas.cameraShift++;
				
				GameCanvas.playerUnit.id = 0;
				
				GameCanvas.pauseTimer = 0;
				GameCanvas.timer = 0;
				
			}
			
			World.offsetX = 0;
			World.offsetY = 0;
			GameCanvas.scrollY = 0;
			GameCanvas.scrollX = 0;
			GameCanvas.selection = 0;
			
			ammoBolts[4] = 0;
			
			pressed = new boolean[9];
			for (int i = 0; i < 9; i++)
			{
				pressed[i] = true;
			}
		}
		
		GameCanvas.deadCount = 0;
		GameCanvas.ammoArrows = 0;
		GameCanvas.flags[10] = dirtyFlags[0] = true;
		GameCanvas.flags[20] = GameCanvas.flags[19] = GameCanvas.flags[13] = false;
	}

	private static final void clearUnitFlags()
	{
		// Only the first activeCount slots are scanned, and null slots are skipped.
		for (int i = 0; i < GameCanvas.activeCount; i++) {
			if (World.units[i] != null) {
				World.units[i].processed = false;
			}
		}
	}

	private static final int findUnitById(int id)
	{
		for (int i = 0; i < GameCanvas.activeCount; i++)
		{
			if (World.units[i] != null)
				if (World.units[i].id == id)
				return i;
		}
		// -1 means no unit in the first activeCount slots has this id.
		return -1;
	}

	private static final void resetState()
	{
		GameCanvas.playerUnit.target = -1;

		if (GameCanvas.gameMode == 3)
		{
			Unit.levelCap = 15;
		}
		
		GameCanvas.flags[25] = GameCanvas.difficulty2 != 0;
		GameCanvas.cutsceneStep = -1;
		Unit.boundLeft = -10;
		Unit.boundTop = -28;
		Unit.boundOffset = -21;
		Unit.boundRight = 146;
		Unit.boundBottom = 110;
		Unit.targetIndex = -1;
		for (int i = 0; i < 3; i++) {
			Unit.stats[i] = Unit.baseStats[i];
			Unit.bonuses[i] = Unit.baseBonuses[i];
		}
		Unit.charges = 4;
		Unit.maxCharges = 4;
		for (int i = 0; i < 3; i++) {
			Unit.powerUps[i] = false;
		}
		GameCanvas.currentAction = 0;
		GameCanvas.flags[9] = GameCanvas.gameMode != 3;
		GameCanvas.dirtyFlags = new boolean[3];
		GameCanvas.markAllDirty();
		Unit.resetPending = true;
		GameCanvas.clearUnitFlags();
		GameCanvas.disabled = new boolean[7];
		GameCanvas.enabledFlags = new boolean[3];
		if (GameCanvas.gameMode == 3)
			GameCanvas.disabled[0] = true;
		else
			GameCanvas.disabled[0] = false;
		Unit.slotTypes = new byte[9];
		Unit.slotValues = new short[9];
		Unit.slotTimers = new short[9];
		for (int i = 0; i < 9; i++)
		{
			Unit.slotTypes[i] = 0;
			Unit.slotTimers[i] = 0;
			Unit.slotValues[i] = 0;
		}
		Unit.counters[2] = (byte) 0;
		Unit.counters[1] = (byte) 0;
		Unit.counters[0] = (byte) 0;
				
		// Order matters here: flag 20 is cleared, then set again only in mode 4.
		GameCanvas.flags[20] = GameCanvas.flags[19] = GameCanvas.flags[13] = false;
		GameCanvas.flags[20] = GameCanvas.gameMode == 4;
		GameCanvas.ammoArrows = 0;
		GameCanvas.flags[11] = GameCanvas.flags[14] = true;
		moveKind = -1;
		lastTarget = -1;
		lastPick = -1;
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
            // frame. There is no sleep, so frame rate depends on paint cost.
            this.repaint();
         	this.serviceRepaints();
         	
         	// key 9 toggles the animation speed
         	if ((GameCanvas.keyState & 0x10000) != 0)
         	{
         		// Toggles between 1 and 20.
         		animSpeed = animSpeed == 20 ? 1 : 20;
         	}
        }
      
        // The loop ends only when exitRequested is set, and the MIDlet is then destroyed.
        CMIDlet.instance.destroyApp(true);
}

	/** LOADER */
	public static final byte[] loadResource(final String path)
	{
		byte[] data = null;
		try
		{
			dataStream = path.getClass().getResourceAsStream(path);
			// the resource starts with its length as a little-endian 32-bit value
			int length = (dataStream.read() & 0xFF) + ((dataStream.read() & 0xFF) << 8) + (((dataStream.read() & 0xFF) + ((dataStream.read() & 0xFF) << 8)) << 16);
			data = new byte[length];
			dataStream.read(data);
			dataStream.close();
			dataStream = null;
		}
		catch (Exception exception)
		{
		}
		return data;
	}

	public static final void drawTile(Graphics graphics, int row, int col, int x, int y)
	{
		graphics.drawImage(icons[row][col], x, y, 20);
	}
	
	public static final void drawImageRegion(Graphics graphics, byte imageIndex, int srcX, int srcY, int w, int h, int dstX, int dstY)
	{
		graphics.drawRegion(images[imageIndex], srcX, srcY, w, h, 0, dstX, dstY, 20);
	}
	
	public static final void drawClippedImage(Graphics graphics, byte imageIndex, int srcX, int srcY, int w, int h, int dstX, int dstY, int flip, boolean transform_sprites)
	{
		// && binds tighter than ||, so transform_sprites exempts only the bottom-edge test. The
		// left, top and right tests always apply.
		if (dstX + w < 0 || dstY + h < 0 || dstX >= 176 || dstY >= 204 && !transform_sprites)
		{
			return;
		}
		if (flip != 0)
		{
			// Mirrors the source column within the image. For example, width 64, srcX 10 and w 16
			// give srcX 38.
			srcX = GameCanvas.images[imageIndex].getWidth() - srcX - w;
		}
		// clipRect intersects with the current clip, so every path below resets the clip for the
		// active phase or mode before returning.
		graphics.clipRect(dstX, dstY, w, h);
		graphics.drawImage(GameCanvas.images[imageIndex], dstX - srcX, dstY - srcY, 20);
		if (!transform_sprites)
		{
			if (phase == 3 || phase == 5 || phase == 7)
			{
				graphics.setClip(0, 0, 176, 204);
				return;
			}
			if (GameCanvas.gameMode == 1)
			{
				graphics.setClip(0, 42, 176, 94);
			}
			else if (GameCanvas.gameMode == 2)
			{
				if (lastColumn == 1 && lastRow == 2)
					graphics.setClip(0, 0, 176, 171);
				else
					graphics.setClip(0, getColumnTop((short) lastColumn, (short) lastRow) - 24, 176, 24);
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

		GameCanvas.lineCount2 = 0;
		String txt = getText(resId);
		if (txt != null) {
			countLines(txt, 172);
			// Spreads the 33 px left over after the 8 px lines evenly across lineCount2 + 1 gaps.
			// For example, 2 lines gives (33 - 16) / 3 = 5.
			GameCanvas.scoreBase = (33 - GameCanvas.lineCount2 * 8) / (GameCanvas.lineCount2 + 1);
			GameCanvas.blinkTimer = 4;
			// The shift binds looser than +, so this is (3 + extra lines) << 1. For example, 3
			// lines gives (3 + 2) << 1 = 10, and 0 or 1 line gives 6.
			GameCanvas.frameCounter = 3 + (GameCanvas.lineCount2 > 1 ? GameCanvas.lineCount2 - 1 : 0) << 1;
			return;
		}
		GameCanvas.blinkTimer = 0;
		GameCanvas.frameCounter = 0;
	}

}
