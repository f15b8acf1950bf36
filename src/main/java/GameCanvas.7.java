import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	public static int scrollX = 0;
	public static int scrollY = 0;
	
	public static boolean[] flags = new boolean[28];
	
	public static Player player = null;	
	public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

	public static final short[] countsC = new short[] { 0, 0, 0, 52, 0, 52, 52 };
	public static final byte[] lookupTable;
	
	public static int keyState;
	public static boolean soundOn;
	public static short cameraShift;
	public static boolean[] pressed;
	public static short[] columnTops;
	public static final byte[] gameFlags;
	public static InputStream dataStream;
	public static byte[] dataBytes;
	public static int dataCount;
	public static int[] dataValues;
	public static boolean exitRequested;
	public static boolean paused;
	public static int phase;
	public static byte gameMode;
	public static long startTime;
	public static byte counter;
	public static short health;
	public static byte ammo;
	public static Random random;
	public static int timer;
	
	public static short cursor;
	public static int frameCounter;
	public static final short[] kickX;
	public static final short[] cosTable;
	public static boolean[] disabled;
	public static boolean[] enabledFlags;
	public static Image[] images;
	public static short[] frameDelays;
	public static short partyCount;
	public static short dragDirection;
	public static int dragTimeLeft2;
	public static int blinkTimer2;
	public static int animSpeedOverride2;
	public static byte activeUnit;
	public static short[] bonusList;
	public static byte[][] levelData;
	public static Unit playerUnit;
	public static Unit exitSprite;
	public static int flashTimer;
	public static int height;
	public static int displayCount;
	public static short ammoArrows;
	public static long elapsedTime;
	public static long frameStart;
	public static short[] ammoBolts;
	public static short[] backupCells;
	public static short bonusScore;
	public static short checksum;
	public static byte difficulty;
	public static int offsetBase;
	public static int[][] menuLayout;
	public static byte[][] menuLayoutFlags;
	public static int[] currentMenu;
	public static int enemyCount;
	public static int bossIndex;
	public static int menuId;
	public static int nextScreen;
	public static int animFrame;
	public static int lineCount2;
	public static int lineIndex;
	private static String[] lines;
	private static byte[][][] extraTexts;
	private static byte[][] mapRows;
	private static char[] charBuffer;
	private static int cursorPos;
	private static String lastMessage;
	public static String[] highScoreNames;
	public static long[] highScores;
	public static byte[] recordFlags;
	public static byte actionState;
    public static boolean hasSave;
    
    private static final void syncRecords(boolean save, boolean direction)
	{
		// Offset 12 is where the message, checksum and score table begin. gameFlags[10] gives the
		// number of score entries, and each entry is a name, a number and a flag byte.
		offsetBase = 12;
		RecordEnumeration enumeration = null;
		RecordStore recordStore = null;
		
		try
		{
			recordStore = RecordStore.openRecordStore("DF", true);
			enumeration = recordStore.enumerateRecords(null, null, false);
			if (save)
			{
				writeBytes(lastMessage.getBytes());
				writeShort(checksum);
				
				for (int i = 0; i < gameFlags[10]; i++)
				{
					writeBytes(highScoreNames[i].getBytes());
					writeLong(highScores[i]);
					gameFlags[offsetBase++] = recordFlags[i];
				}
				
				// The game state section is included only when the caller asks for it and
				// gameFlags[11] is not 100.
				if (direction && gameFlags[11] != 100)
				{
					transferState(save);
				}
				
				if (enumeration.hasNextElement())
				{
					// Only one record of 1138 bytes is kept: the first existing record is
					// overwritten, and a new one is added only when the store is empty.
					recordStore.setRecord(enumeration.nextRecordId(), gameFlags, 0, 1138);
				}
				else
				{
					recordStore.addRecord(gameFlags, 0, 1138);
				}
			}
			else if (enumeration.hasNextElement())
			{
				recordStore.getRecord(enumeration.nextRecordId(), gameFlags, 0);
				
				// The game state always starts at byte 138, so the header, message, checksum and
				// score entries written from offset 12 must end at or before byte 137.
				lastMessage = readString();
				checksum = readShort(gameFlags);

				for (int i = 0; i < gameFlags[10]; i++)
				{
					highScoreNames[i] = readString();
					highScores[i] = readInt(gameFlags);
					recordFlags[i] = gameFlags[offsetBase++];
				}
				
				if (direction && gameFlags[11] != 100)
				{
					transferState(save);
				}
			}
			else
			{
				// No saved record exists yet.
				flags[0] = true;
			}
			
			enumeration.destroy();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		
		// The store is closed in its own try, so this also runs after a failure above.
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
		// While gameFlags[7] is nonzero, no game state is saved or loaded.
		if (gameFlags[7] != 0)
		{
			return;
		}
		
		// the game state is stored after the high score table
		offsetBase = 138;

		if (save)
		{
			// saving
			gameFlags[offsetBase++] = gameFlags[9];
			gameFlags[offsetBase++] = difficulty;
			writeShort(checksum);
			
			for (int i = 0; i < partyCount; i++)
			{
				gameFlags[offsetBase++] = (byte) (World.slotFlags[i] ? 1 : 0);
			}
			// Slot flags take a fixed 20 bytes. With partyCount 6, six flag bytes are written and
			// 14 are skipped, so partyCount must not exceed 20.
			offsetBase += 20 - partyCount;
			
			for (int i = 0; i < World.units.length; i++)
			{
				// An extra unit with the same index replaces the world unit. Each unit writes a
				// presence byte, hitPoints, and then either its position (type 0) or its charge
				// byte (type 2, subtype 4).
				Unit unit = World.units[i];
				
				for (int j = 0; j < World.extraCount; j++)
				{
					if (World.extraUnits[j] != null && World.extraUnits[j].index == i)
					{
						unit = World.extraUnits[j];
						break;
					}
				}
				
				if (unit != null && (unit == null || (unit.hitPoints > 0 || unit.charge > 0)))
				{
					gameFlags[offsetBase++] = 1;
					writeShort(unit.hitPoints);
					
					if (unit.type == 0)
					{
						writeShort(unit.position.x);
						writeShort(unit.position.y);
					}
					else if (unit.type == 2 && unit.subtype == 4)
					{
						gameFlags[offsetBase++] = unit.charge;
					}
				}
				else
				{
					gameFlags[offsetBase++] = 0;
				}
			}
			
			for (int i = 0; i < ammoBolts.length; i++)
			{
				writeShort(ammoBolts[i]);
			}
			
			writeShort(scrollX);
			writeShort(scrollY);
			writeShort(playerUnit.position.x);
			writeShort(playerUnit.position.y);
			writeShort(bonusScore);
			gameFlags[offsetBase++] = activeUnit;
			writeLong(elapsedTime);
			gameFlags[offsetBase++] = (byte) (enabledFlags[0] ? 1 : 0);
			gameFlags[offsetBase++] = (byte) (enabledFlags[2] ? 1 : 0);
			gameFlags[offsetBase++] = (byte) (flags[20] ? 1 : 0);
			gameFlags[offsetBase++] = (byte) (flags[19] ? 1 : 0);
			gameFlags[offsetBase++] = (byte) (flags[5] ? 1 : 0);
			gameFlags[offsetBase++] = (byte) playerUnit.position.direction;
			gameFlags[offsetBase++] = (byte) playerUnit.target;
			gameFlags[offsetBase++] = (byte) (enabledFlags[1] ? 1 : 0);
			gameFlags[offsetBase++] = Unit.command;
			gameFlags[offsetBase++] = Unit.commandParam;
			gameFlags[offsetBase++] = Unit.orderTarget;
			gameFlags[offsetBase++] = World.units[activeUnit].action;
			gameFlags[offsetBase++] = (byte) World.units[activeUnit].target;
			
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
			gameFlags[9] = gameFlags[offsetBase++];
			difficulty = gameFlags[offsetBase++];
			checksum = readShort(gameFlags);

			for (int i = 0; i < partyCount; i++)
			{
				World.slotFlags[i] = gameFlags[offsetBase++] == 1;	
			}
			offsetBase += 20 - partyCount;
			
			if (flags[26])
	        {
				flags[25] = true;
	        }
			
			for (short s = 0; s < World.slotFlags.length; s++)
			{
				if (World.slotFlags[s])
				{
					dragDirection = s;
					dragTimeLeft2 = World.slotValues[dragDirection];
					blinkTimer2 = -2;
					animSpeedOverride2 = 16;
					
					updateSlot();
				}
			}
			
			for (int i = 0; i < World.units.length; i++)
			{
				Unit unit = World.units[i];
				
				// A zero presence byte means the unit was gone at save time, so it is recorded as
				// hit and removed.
				if (gameFlags[offsetBase++] == 0)
				{
					if (World.units[i] != null)
					{
						recordHit(World.units[i]);
						World.units[i] = null;
					}					
				}
				else
				{
					// Like the save side, a slot with no world unit falls back to the extra unit
					// carrying that index.
					if (unit == null)
					{
						for (int j = 0; j < World.extraUnits.length; j++)
						{
							if (World.extraUnits[j] != null && World.extraUnits[j].index == i)
							{
								unit = World.extraUnits[j];
								break;
							}
						}
					}
					
					unit.hitPoints = readShort(gameFlags);
					
					if (unit.type == 0)
					{
						unit.position.x = readShort(gameFlags);
						unit.position.y = readShort(gameFlags);
						unit.updatePosition();
					}
					else if (unit.type == 2 && unit.subtype == 4)
					{
						unit.charge = gameFlags[offsetBase++];
						if (unit.hitPoints <= 0)
						{
							unit.active = false;
							unit.destroyed = true;
							unit.destroyedAt = System.currentTimeMillis();
						}
					}
				}
			}

			for (int i = 0; i < ammoBolts.length; i++)
			{
				ammoBolts[i] = readShort(gameFlags);
				backupCells[i] = ammoBolts[i];
			}
			
			scrollX = readShort(gameFlags);
			scrollY = readShort(gameFlags);
			short playerX = readShort(gameFlags);
			short playerY = readShort(gameFlags);
			bonusScore = readShort(gameFlags);
			activeUnit = gameFlags[offsetBase++];
			elapsedTime = readInt(gameFlags);
			
			for (int i = 0; i < World.units.length; i++)
			{
				if (World.units[i] != null)
				{
					World.units[i].reset();
				}
			}
			
			// The saved player coordinates are assigned after centerOnUnit, so they are what
			// remain.
			centerOnUnit();
			playerUnit.position.x = playerX;
			playerUnit.position.y = playerY;
			enabledFlags[0] = gameFlags[offsetBase++] == 1;
			enabledFlags[2] = gameFlags[offsetBase++] == 1;
			flags[20] = gameFlags[offsetBase++] == 1;
			flags[19] = gameFlags[offsetBase++] == 1;
			flags[5] = gameFlags[offsetBase++] == 1;
			playerUnit.position.direction = gameFlags[offsetBase++];
			playerUnit.target = gameFlags[offsetBase++];

			// The saved target index is dropped to -1 if that unit no longer exists.
			if (playerUnit.target != -1 && World.units[playerUnit.target] == null)
			{
				playerUnit.target = -1;	
			}
			
			// hasSave is true only for the duration of this updateGameplay call.
			hasSave = true;
			updateGameplay();
			hasSave = false;
			
			enabledFlags[1] = gameFlags[offsetBase++] == 1;
			Unit.command = gameFlags[offsetBase++];
			Unit.commandParam = gameFlags[offsetBase++];
			Unit.orderTarget = gameFlags[offsetBase++];
			// The value -10 means no pending order, so no move command is reissued.
			if (Unit.orderTarget != -10)
			{
				issueMoveCommand(World.units[activeUnit]);
			}
			
			if (Unit.command < 0 && enabledFlags[0] && playerUnit.target != -1 && World.units[playerUnit.target].isReady())
			{
				setPursuitStep(World.units[activeUnit]);
			}
			
			byte state = gameFlags[offsetBase++];
			World.units[activeUnit].target = gameFlags[offsetBase++];
			
			if (state == 12)
			{
				World.units[activeUnit].resumeAction = true;
			}
			
			if (enabledFlags[1] && !disabled[5] && state != 0)
			{
				markTargetInRange(World.units[activeUnit]);
			}
			
			for (int i = 0; i <= 2; i++)
			{
				Unit.markerX[i] = readShort(gameFlags);
				Unit.markerY[i] = readShort(gameFlags);
			}
			
			Unit.focusX = readShort(gameFlags);
			Unit.focusY = readShort(gameFlags);
		}
	}
    
	private static final void updateFrame()
	{
		// elapsedTime adds up only the time between frameStart and now.
		elapsedTime += System.currentTimeMillis() - frameStart;
		loadCoreImages();
		
		if (gameFlags[4] == 1 && actionState == 1)
		{
			// Bit 0x80 hides this entry unless gameFlags[4] is 1 and actionState is 1.
			menuLayout[14][2] &= ~0x80;
		}
		else
		{
			menuLayout[14][2] |= 0x80;
		}
		
		if (phase == 2)
		{
			flags[1] = true;
		}
		
		flags[22] = flags[21];
		setPointerActive(false);
		flags[6] = true;
	}
	
	private static final void loadData()
	{
		dataBytes = loadResource("/a.bin");
		
		offsetBase = 0;
		// Layout of the file: a short count followed by that many ints.
		dataCount = readShort(dataBytes);
		dataValues = new int[dataCount];
		
		for (int i = 0; i < dataCount; i++)
		{
			dataValues[i] = readInt(dataBytes);
		}
	}

	private static final void clearData()
	{
		dataBytes = null;
		dataValues = null;
	}

	private static final void loadTexts(boolean loadExtra)
	{
		offsetBase = 0;
		byte[] bytes = null;
		
		pauseFor(50);
		byte bank = gameFlags[1];
		
		try
		{
			bytes = loadResource(new StringBuffer().append("/texts").append(bank).append(".bin").toString());
			// The file starts with a short count, and the stored count is 15 more than the number
			// of entries. Each entry is a short length followed by that many bytes.
			int textCount = readShort(bytes) - 15;
			mapRows = new byte[textCount][];
			readInt(bytes);  // skip an unused int value
			
			for (int i = 0; i < textCount; i++)
			{
				int len = (int) readShort(bytes);
				mapRows[i] = new byte[len];
				System.arraycopy(bytes, offsetBase, mapRows[i], 0, len);
				offsetBase += len;
			}
			
			if (loadExtra)
			{
				extraTexts = new byte[5][3][];
				
				// The file holds the five variants of group 0 first, then group 1, then group 2.
				for (int j = 0; j < 3; j++)
				{
					for (int i = 0; i < 5; i++)
					{
						int len = (int) readShort(bytes);
						extraTexts[i][j] = new byte[len];
						System.arraycopy(bytes, offsetBase, extraTexts[i][j], 0, len);
						offsetBase += len;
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
		return bytesToString(mapRows[i]);
	}
	
	private static final String bytesToString(byte[] bytes)
	{
		char[] chars = new char[bytes.length];
		
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking with 255 maps each byte to 0..255 instead of a negative char. For example,
			// byte -23 becomes char 233.
			chars[i] = (char) (bytes[i] & 255);
		}
		
		return String.valueOf(chars);
	}
	
	private static final String getTextVariant(int group)
	{
		getText(group);
		
		// In menu 0, groups 1 to 3 come from the variant table selected by the current entry.
		if (group > 0 && group <= 3 && menuId == 0)
		{
			return bytesToString(extraTexts[bossIndex - 1][group - 1]);
		}
		
		return getText(group);
	}

	private static final void enterMenu(int menuID, int defaultSelection)
	{
		// The previous menu id is kept in nextScreen.
		nextScreen = GameCanvas.menuId;
		menuId = menuID;
		// A menu row holds the title text at index 0 and entries at 1..length-3. The last two
		// slots are the soft key labels, and menuLayoutFlags holds the matching commands at the
		// same indices.
		currentMenu = menuLayout[menuId];
		enemyCount = 0;
		bossIndex = defaultSelection;
		lineIndex = 0;
		lineCount2 = 0;
		phase = 3;
		
		// bit 0x80 marks a hidden menu entry
		if (gameFlags[7] == 0 && gameFlags[4] == 1 && dragDirection < 0)
		{
			menuLayout[14][4] &= ~0x80;
		}
		else
		{
			menuLayout[14][4] |= 0x80;
		}
		
		if (menuID == 2)
		{
			playTrack(0, true);
		}
		
		if (menuID == 18)
		{
			playTrack(2, true);
		}
		
		// The hidden bit is cleared here and never set again by this method.
		if (gameFlags[11] != 100)
		{
			menuLayout[2][4] &= ~0x80;
		}
		
		if (gameFlags[3] != 1 && gameFlags[5] != 0 && gameFlags[2] != -1)
		{
			menuLayout[2][2] &= ~0x80;
		}
		else
		{
			menuLayout[2][2] |= 0x80;
		}
		
		// The selection is 1-based, and a titled menu shifts the given default up by one.
		if (currentMenu[0] != 0 && currentMenu.length - 3 > 0)
		{
			bossIndex++;
		}
		
		for (int i = 1; i <= currentMenu.length - 3; i++)
		{
			if ((currentMenu[i] & 0x80) == 0)
			{
				enemyCount++;
			}
		}
		
		// flags[3] is set when more than 10 entries are visible, which is also the most drawMenu
		// shows.
		flags[3] = enemyCount > 10;
	}

	private static final boolean handleInput()
	{
		// The wraparound loops below end only because at least one entry is visible.
		if (enemyCount > 0)
		{
			if ((keyState & 514) != 0)
			{
				do
				{
					bossIndex--;
					if (bossIndex <= 0)
					{
						bossIndex = currentMenu.length - 3;
					}
				} 
				while ((currentMenu[bossIndex] & 0x80) != 0);
			}
			else if ((keyState & 32772) != 0)
			{
				do
				{
					bossIndex++;
					if (bossIndex > currentMenu.length - 3)
					{
						bossIndex = 1;
					}
				} 
				while ((currentMenu[bossIndex] & 0x80) != 0);
			}
		}
		else if (lineCount2 > 11)
		{
			// With more than 11 lines, lineIndex stays within 0..lineCount2-11.
			if (lineIndex < lineCount2 - 11 && (keyState & 32772) != 0)
			{
				lineIndex++;
				flags[2] = true;
			}
			else if (lineIndex > 0 && (keyState & 514) != 0)
			{
				lineIndex--;
				flags[2] = true;
			}
		}
		
		if ((keyState & 0x20) != 0)
		{
			// The soft key commands live in the last two flag slots.
			return handleCommand(menuLayoutFlags[menuId][currentMenu.length - 2]);
		}
		else if ((keyState & 0x40) != 0)
		{
			return handleCommand(menuLayoutFlags[menuId][currentMenu.length - 1]);
		}
		else if ((keyState & 0x1001) != 0)
		{
			return handleCommand(menuLayoutFlags[menuId][bossIndex]);
		}
		
		return false;
	}
	
	private static final int drawLines(Graphics graphics, int y, int lineCount)
	{
		// Lines are 9 pixels apart, or 8 when flags[1] is set.
		byte offset = flags[1] ? (byte) 0 : (byte) 1;
		
		for (int i = 0; i < lineCount && lineIndex + i < lineCount2; i++)
		{
			drawText(graphics, lines[lineIndex + i], 7, y, (byte) 4, 4, 162);
			y += 8 + offset;
		}
		
		return y;
	}
	
	private static final void drawMenu(Graphics graphics, int y)
	{
		loadCoreImages();
		
		if (handleInput() || phase == 6)
		{
			return;
		}
		
		if (menuId == 18)
		{
			y -= 9;
		}
		else if (menuId == 16)
		{
			y += 50;
		}
		
		fillBackground(graphics, 9856150);
		paintScene(graphics);
		
		if (phase >= 5)
		{
			return;
		}
		
		if (currentMenu[0] != 0)
		{
			String title = getText(currentMenu[0] & 127);
			
			if (menuId == 0)
			{
				title = bytesToString(extraTexts[bossIndex - 1][2]);
			}
			
			drawText(graphics, title, 0, y, (byte) 5, 1, 166);
			y += 23;
		}
		else if (menuId == 2)
		{
			y += 23;
		}
		
		int j = 0;
		int k = 0;
		int selectionIndex = 1;
		
		for (int i = 1; i < currentMenu.length - 2 && selectionIndex <= 10; i++)
		{
			j = 0;
			
			if ((currentMenu[i] & 0x80) != 0)
			{
				// A hidden entry pulls y up by 12 while selectionIndex still advances, so the
				// visible rows close up with no gap.
				y -= 12;
				selectionIndex++;
			}
			else
			{
				j = y + (selectionIndex - 1) * 12;
				
				if (bossIndex == selectionIndex)
				{
					drawText(graphics, getText(currentMenu[i]), 5, j, (byte) 4, 1, 166);
					
					if ((menuId == 19 || menuId == 3) && i == 1)
					{
						continue;
					}
					
					k = 0;
					graphics.setClip(0, 0, 176, 204);
					graphics.drawImage(images[22], 5 + (animFrame >> 1), j, 20);
					graphics.drawImage(images[21], 171 - (animFrame >> 1), j, 24);
					// animFrame cycles 0..7, which moves the arrows inward by 0 to 3 pixels.
					animFrame = (animFrame + 1) % 8;
				}
				else
				{
					drawText(graphics, getText(currentMenu[i]), 5, j, (byte) 4, 1, 166);
				}
				
				selectionIndex++;
			}
		}
		
		k = drawLines(graphics, y, flags[1] ? 9 : 11);
		drawArrows(graphics, lineIndex > 0, lineIndex + 11 < lineCount2);
		
		k = currentMenu.length - 2;
		
		if (currentMenu[k] != 0)
		{
			drawText(graphics, getTextVariant(currentMenu[k]), 0, 196, (byte) 4, 4, 176);
		}
		
		if (currentMenu[k + 1] != 0)
		{
			drawText(graphics, getTextVariant(currentMenu[k + 1]), 0, 196, (byte) 4, 8, 176);
		}
	}

	private static final void wrapText(String text, int maxWidth)
	{
		int i = 0;
		int j = 0;
		int k = 0;
		int wordStart = 0;
		int lineStart = 0;
		
		// wordStart holds the width of the current line so far, not a position. A word that would
		// push the line past maxWidth starts a new line.
		for (i = j; i <= text.length() - 1; i = j + 1)
		{
			j = text.indexOf(32, i);
			if (j == -1)
			{
				j = text.length();
			}
			
			if (wordStart + measureText(text.substring(i, j), (byte) 4) > maxWidth)
			{
				lines[lineCount2++] = text.substring(lineStart, i);
				wordStart = 0;
				lineStart = i;
			}
			
			wordStart += measureText(text.substring(i, j == text.length() ? j : j + 1), (byte) 4);
		}
		
		// After the loop, i is one past the end of the text, so i - 1 equals the text length.
		lines[lineCount2++] = text.substring(lineStart, i - 1);
	}

	private static final void loadMenuText(int i, boolean flag)
	{
		int j = 0;
		String text = getText(119);
		
		if (i != 0)
		{
			// The i-th space marks the start of word i, and word 0 starts at index 0.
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
		lineIndex = 0;
		lineCount2 = 0;
		
		// each letter of the selected word picks a text starting at index 105
		int k = i;
		for (; k < j; k++)
		{
			// For example, the letter 'c' selects text 107.
			wrapText(getText(105 + (text.charAt(k) - 97)), 162);
		}
		
		if (flag)
		{
			// Menu 10 is rewritten so its entry, title and commands fit this text.
			menuLayout[10][1] = 0;
			menuLayoutFlags[10][1] = 0;
			menuLayoutFlags[10][0] = 0;
			menuLayout[10][2] = 2;
			menuLayoutFlags[10][2] = 19;
		}
	}

	private static final void buildName()
	{
		lastMessage = "";
		
		for (int i = 0; i < 4; i++)
		{
			lastMessage = new StringBuffer().append(lastMessage).append(String.valueOf(charBuffer[i])).toString();
		}
	}
	
	private static final void drawNameEntry(Graphics graphics)
	{
		if ((keyState & 32772) != 0)
		{
			// Letters cycle through A to Z, wrapping at both ends.
			if (charBuffer[cursorPos] > 'A')
			{
				charBuffer[cursorPos]--;
			}
			else
			{
				charBuffer[cursorPos] = 'Z';
			}
			flags[2] = true;
		}
		else if ((keyState & 514) != 0)
		{
			if (charBuffer[cursorPos] < 'Z')
			{
				charBuffer[cursorPos]++;
			}
			else
			{
				charBuffer[cursorPos] = 'A';
			}
			flags[2] = true;
		}
		
		if ((keyState & 8208) != 0)
		{
			// The cursor stays within the four characters, 0..3.
			if (cursorPos < 3)
			{
				cursorPos++;
			}
			flags[2] = true;
		}
		else if ((keyState & 2056) != 0)
		{
			if (cursorPos > 0)
			{
				cursorPos--;
			}
			flags[2] = true;
		}
		
		int i = 68;
		
		// The four character cells are 10 pixels apart, starting at x 68. The selected cell gets a
		// red box.
		for (int j = 0; j < 4; j++)
		{
			drawText(graphics, String.valueOf(charBuffer[j]), i, 95, (byte) 4, 0, 176);
			if (cursorPos == j)
			{
				graphics.setColor(16711680);
				graphics.drawRect(i - 1, 94, 10, 10);
			}
			i += 10;
		}
		
		drawArrows(graphics, true, true);
	}

	private static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int outlineColor, int fillColor, int borderColor, boolean hasFill)
	{
		graphics.setClip(0, 0, 176, 204);
		
		// The height is rounded up to even so the every-other-line fill lines up with the bottom
		// line, e.g. 15 becomes 16.
		if (height % 2 != 0)
		{
			height++;
		}
		
		if (hasFill)
		{
			graphics.setColor(borderColor);
			graphics.fillRoundRect(x, y, width, height, 8, 8);
		}
		
		graphics.setColor(outlineColor);
		graphics.drawRoundRect(x, y, width, height, 8, 8);
		graphics.setColor(fillColor);
		graphics.drawLine(x + 1 + 2, y + 2, x + width - 1 - 2, y + 2);
		
		for (int i = y + 4; i < y + height - 2; i += 2)
		{
			graphics.drawLine(x + 1, i, x + width - 1, i);
		}
		
		graphics.drawLine(x + 1 + 2, y + height - 2, x + width - 1 - 2, y + height - 2);
	}
}
