import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The running stage: its map, its units and its events. The stage of GameCanvas.stageIndex is
 * read from the resource /s0 … /s6, big-endian:
 *
 * <pre>
 * u8 cols, u8 rows                  map size in 16-pixel tiles
 * u8 tileCount, tileCount x { u8 sheet, u8 region, u8 red, u8 green, u8 blue }
 * u8 defaultPortrait, u8 awaitedSignal, u8 partyCount, u8 unitCount
 * unitCount x { u8 type, u8 variant, u8 kind, u8 image, u8 facing, u8 flags, s16 x, s16 y }
 * u8[cols*rows] ground              0 = the stage picture shows; else a tile
 * u8[cols*rows] overlay             0 = none; else a tile drawn over the units
 * u8 eventCount
 * eventCount x { s16 targetX, s16 targetY, u8 hasAction, u8 result, s16 lastStep,
 *                u8 pointCount, pointCount x { s16 x, s16 y },
 *                u8 entryCount, entryCount x 11 x s16 params }
 * </pre>
 *
 * The party comes first (units 0..partyCount-1). A tile byte holds the tile number (bits 0-5)
 * and whether it stops walkers (bit 6) and sight and shots (bit 7). Tile t is drawn with
 * GameCanvas.drawTile as region `region` of imageSets[sheet] (the cut sheets 6 and 7) when that
 * region is a 16 x 16 image, else as a square of its colour.
 */
public class GameState
{
    public static final int TILE = 16;

    public static final int TILE_WALK = 0x40;

    public static final int TILE_SIGHT = 0x80;

    /** Stages drawn with the second art set (images 29, 32, 33 and the HUD frames 2). */
    public static final boolean[] unlocked = { false, false, false, false, true, true, true };

    public static Unit[] units = new Unit[0];

    public static Unit[] eventMarkers;

    public static int markerCount;

    public static int maxScrollX;

    public static int maxScrollY;

    public static int mapExtraHeight;

    public static int scrollX;

    public static int scrollY;

    /** True while the stage is in play and its clock runs (from resume to freeze or stop). */
    public static boolean ready;

    public static boolean[] claimed;

    public static short[] targetX;

    public static short[] targetY;

    public static short[] eventTargets;

    public static byte[] eventResults;

    public static boolean[] eventHasAction;

    public static Unit[][] slotUnits;

    public static short[][] slotX;

    public static short[][] slotY;

    public static byte eventResult;

    public static boolean eventRunning;

    public static long eventEndClock;

    public static int triggerIndex;

    public static Unit[] reserve;

    public static int reserveCount;

    public static short defaultPortrait;

    public static byte awaitedSignal;

    public static boolean signalReceived;

    public static boolean signalReady;

    public static Unit[] enemies;

    public static int enemyCount;

    public static int actorCount;

    public static int[] actorIndexes;

    private static int cols;

    private static int rows;

    private static byte[] ground;

    private static byte[] overlay;

    // Per tile number: the cut sheet (imageSets row), the region in it, and the colour drawn
    // when that region is not a tile image.
    private static byte[] tileSheets;

    private static byte[] tileRegions;

    private static int[] tileColors;

    // The trigger markers, one per event; eventMarkers shows those of unclaimed events.
    private static Unit[] markers;

    public long elapsedTime;

    /** The stage picture (image 3, or 29 for the second art set), dropped by unloadLevel. */
    public int pictureIndex;

    private byte[] data;

    private int pos;

    private int eventCount;

    private int partyCount;

    private byte[] unitSpec;

    private long lastTick;

    private long limitTime;

    /**
     * Reads the stage file and sets the map size and the counts GameCanvas plays with. Modes 1,
     * 2 and 5 set up their own units (initLevel, initWavePuzzle): they keep only the map, and mode 1
     * gets room for its hero and 30 enemies.
     */
    public void start()
    {
        int stage = GameCanvas.stageIndex < 0 ? 0 : (GameCanvas.stageIndex > 6 ? 6 : GameCanvas.stageIndex);
        data = new byte[0];
        try
        {
            InputStream in = GameState.class.getResourceAsStream("/s" + stage);
            byte[] buf = new byte[4096];
            int n = 0;
            int r;
            while ((r = in.read(buf, n, buf.length - n)) > 0)
            {
                n += r;
                if (n == buf.length)
                {
                    byte[] bigger = new byte[n << 1];
                    System.arraycopy(buf, 0, bigger, 0, n);
                    buf = bigger;
                }
            }
            in.close();
            data = buf;
        }
        catch (Exception e)
        {
        }
        pos = 0;
        cols = u8();
        rows = u8();
        int tiles = u8();
        tileSheets = new byte[tiles];
        tileRegions = new byte[tiles];
        tileColors = new int[tiles];
        for (int t = 0; t < tiles; t++)
        {
            tileSheets[t] = (byte) u8();
            tileRegions[t] = (byte) u8();
            tileColors[t] = u8() << 16 | u8() << 8 | u8();
        }
        defaultPortrait = (short) u8();
        awaitedSignal = (byte) u8();
        partyCount = u8();
        int count = u8();
        unitSpec = new byte[count * 10];
        System.arraycopy(data, pos, unitSpec, 0, unitSpec.length);
        pos += unitSpec.length;

        maxScrollX = Math.max(0, cols * TILE - 176);
        maxScrollY = Math.max(0, rows * TILE - 171);
        mapExtraHeight = maxScrollY;
        scrollX = scrollY = 0;
        ground = new byte[cols * rows];
        overlay = new byte[cols * rows];
        eventMarkers = null;
        markerCount = 0;
        markers = null;
        eventCount = 0;
        claimed = new boolean[0];
        GameCanvas.triggerCount = 0;
        reserveCount = 0;

        switch (GameCanvas.mode)
        {
        case 1:
            units = new Unit[31];
            GameCanvas.unitCount = 1;
            GameCanvas.heroCount = 1;
            maxScrollY = mapExtraHeight = 0;
            break;
        case 2:
        case 5:
            units = new Unit[0];
            GameCanvas.unitCount = 0;
            GameCanvas.heroCount = GameCanvas.mode == 2 ? 1 : 0;
            break;
        default:
            units = new Unit[count];
            GameCanvas.unitCount = count;
            GameCanvas.heroCount = partyCount;
            break;
        }
        reserve = new Unit[units.length];
        GameCanvas.selectedUnit = 0;

        pictureIndex = unlocked[stage] ? 29 : 3;
        GameCanvas.loadImage(pictureIndex);
        elapsedTime = 0;
        ready = false;
    }

    /** Stops the stage clock and takes the current units off the stage (load step 29). */
    public void freeze()
    {
        ready = false;
        for (int i = 0; i < units.length; i++)
        {
            if (units[i] != null)
            {
                units[i].remove(true);
                units[i] = null;
            }
        }
        for (int i = 0; i < reserveCount; i++)
        {
            if (reserve[i] != null)
            {
                reserve[i].remove(true);
                reserve[i] = null;
            }
        }
        reserveCount = 0;
    }

    /**
     * Puts the stage in its starting state and starts the clock: the units at their places,
     * no event claimed (but mode 4's spent ones), the party's first unit (in mode 4 unit 1)
     * selected and the view on it. A retry (flags[7]) calls only freeze and resume, so
     * everything a stage changes while played is reset here.
     */
    public void resume()
    {
        freeze();
        // A lost stage has dropped the images; a retry comes here without start.
        GameCanvas.loadImage(pictureIndex);
        eventResult = 0;
        eventRunning = false;
        eventEndClock = 0;
        signalReceived = false;
        signalReady = awaitedSignal == 0;
        GameCanvas.limitClock = 0;
        limitTime = 0;
        // Mode 4 plays through the scope, which is unit 1's (the variant-1 hero).
        GameCanvas.selectedUnit = (byte) (GameCanvas.mode == 4 ? 1 : 0);
        for (int i = 0; i < claimed.length; i++)
        {
            claimed[i] = spent(i);
        }
        if (markers != null)
        {
            System.arraycopy(markers, 0, eventMarkers, 0, markers.length);
        }
        int mode = GameCanvas.mode;
        if (mode == 0 || mode == 3 || mode == 4)
        {
            enemies = new Unit[units.length];
            actorIndexes = new int[units.length];
            enemyCount = actorCount = 0;
            for (int i = 0, p = 0; i < units.length; i++, p += 10)
            {
                int type = unitSpec[p];
                int facing = unitSpec[p + 4] & 7;
                Unit u = new Unit(type, unitSpec[p + 1], unitSpec[p + 2], 0, unitSpec[p + 3], short16(unitSpec, p + 6),
                        short16(unitSpec, p + 8));
                u.id = i;
                u.flags = unitSpec[p + 5];
                u.direction = (byte) facing;
                u.enemyIndex = -1;
                if (type == 0)
                {
                    // The hero's frame bank as the event scripts pick it: 0, 24 or 48 by variant.
                    u.sprite.setFrame((u.variant == 1 ? 24 : (u.variant == 2 ? 48 : 0)) + facing, 0);
                }
                if (type == 2 || type == 5)
                {
                    u.enemyIndex = enemyCount;
                    enemies[enemyCount++] = u;
                }
                if (type == 0 || type == 2 || type == 5)
                {
                    actorIndexes[actorCount++] = i;
                }
                units[i] = u;
            }
            startView();
        }
        lastTick = System.currentTimeMillis();
        ready = true;
    }

    // The cursor 16 pixels in front of the selected unit and the start scroll that updateCamera
    // would pick for them (load step 30 moves the view there).
    private static void startView()
    {
        Unit u = units.length > 0 ? units[0] : null;
        Unit cursor = GameCanvas.markerUnit;
        if (u == null)
        {
            return;
        }
        int cx = u.sprite.x + (GameCanvas.directions[u.direction][0] << 4);
        int cy = u.sprite.y + (GameCanvas.directions[u.direction][1] << 4);
        if (GameCanvas.mode == 3)
        {
            cx = u.sprite.x;
            cy = u.sprite.y - 60;
        }
        int x = (cx > u.sprite.x ? cx - (cx - u.sprite.x >> 1) : u.sprite.x - (u.sprite.x - cx >> 1)) - 88;
        int y = (cy > u.sprite.y ? cy - (cy - u.sprite.y >> 1) : u.sprite.y - (u.sprite.y - cy >> 1)) - 85;
        GameCanvas.scrollTargetX = x < 0 ? 0 : (x > maxScrollX ? maxScrollX : x);
        GameCanvas.scrollTargetY = y < 0 ? 0 : (y > maxScrollY ? maxScrollY : y);
        if (cursor != null)
        {
            cursor.setPosition(cx, cy);
            cursor.screenX = cx - GameCanvas.scrollTargetX;
            cursor.screenY = cy - GameCanvas.scrollTargetY;
            cursor.target = -1;
        }
    }

    /**
     * Builds the given part (0..8) of the stage, one per load frame: the map layers, then the events,
     * their path points, their script entries and the trigger markers. A retry skips this: the
     * parts stay as built. time is the stage clock the build starts from.
     */
    public void advance(long time, int part)
    {
        switch (part)
        {
        case 0:
            elapsedTime = time;
            readBytes(ground);
            break;
        case 1:
            readBytes(overlay);
            break;
        case 2:
            eventCount = u8();
            if (eventCount > 20)
            {
                eventCount = 20;
            }
            claimed = new boolean[eventCount];
            targetX = new short[eventCount];
            targetY = new short[eventCount];
            eventTargets = new short[eventCount];
            eventResults = new byte[eventCount];
            eventHasAction = new boolean[eventCount];
            slotX = new short[eventCount][];
            slotY = new short[eventCount][];
            slotUnits = new Unit[eventCount][];
            break;
        case 3:
        case 4:
        case 5:
            // Three frames share the events, in file order: a third of them each.
            for (int e = eventCount * (part - 3) / 3; e < eventCount * (part - 2) / 3; e++)
            {
                readEvent(e);
            }
            break;
        case 6:
            // Modes 1, 2 and 5 play without the events, so without their markers.
            int mode = GameCanvas.mode;
            int marked = mode == 0 || mode == 3 || mode == 4 ? eventCount : 0;
            markers = new Unit[marked];
            eventMarkers = new Unit[marked];
            for (int e = 0; e < marked; e++)
            {
                Unit m = new Unit(6, 1, 7, 0, (byte) 23, targetX[e], targetY[e]);
                m.frame = 255;
                m.sprite.tile = Sprite.animFrames[7][0][0];
                m.sprite.looping = true;
                markers[e] = m;
                eventMarkers[e] = claimed[e] ? null : m;
            }
            markerCount = marked;
            break;
        case 7:
            GameCanvas.triggerCount = (short) markers.length;
            break;
        case 8:
            data = null;
            break;
        }
    }

    private void readEvent(int e)
    {
        targetX[e] = s16();
        targetY[e] = s16();
        eventHasAction[e] = u8() != 0;
        eventResults[e] = (byte) u8();
        eventTargets[e] = s16();
        claimed[e] = spent(e);
        int points = u8();
        slotX[e] = new short[points];
        slotY[e] = new short[points];
        for (int i = 0; i < points; i++)
        {
            slotX[e][i] = s16();
            slotY[e][i] = s16();
        }
        int entries = u8();
        slotUnits[e] = new Unit[entries];
        for (int i = 0; i < entries; i++)
        {
            // A script entry is a bare unit: only its params are read.
            Unit s = new Unit(6, 0, 7, 0, (byte) 23, 0, 0);
            s.params = new short[11];
            for (int j = 0; j < 11; j++)
            {
                s.params[j] = s16();
            }
            slotUnits[e][i] = s;
        }
    }

    // Mode 4 replays the stage whose event action (switchGameMode 6) started it: an event with
    // an action is spent there, so the replay does not start itself again.
    private static boolean spent(int e)
    {
        return GameCanvas.mode == 4 && eventHasAction != null && e < eventHasAction.length && eventHasAction[e];
    }

    /** Stops the clock and takes the units off the stage; the map and events stay for a retry. */
    public void stop()
    {
        freeze();
    }

    /** Drops everything the stage holds (unloadLevel, unless the level is kept for a retry). */
    public static void clearLevel()
    {
        if (markers != null)
        {
            for (int i = 0; i < markers.length; i++)
            {
                markers[i].remove(true);
            }
        }
        units = null;
        eventMarkers = markers = null;
        markerCount = 0;
        reserve = null;
        reserveCount = 0;
        enemies = null;
        enemyCount = actorCount = 0;
        actorIndexes = null;
        ground = overlay = null;
        cols = rows = 0;
        tileSheets = tileRegions = null;
        tileColors = null;
        maxScrollX = maxScrollY = mapExtraHeight = 0;
        claimed = new boolean[0];
        targetX = targetY = eventTargets = null;
        eventResults = null;
        eventHasAction = null;
        slotUnits = null;
        slotX = slotY = null;
        eventRunning = false;
        ready = false;
        GameCanvas.triggerCount = 0;
    }

    /**
     * Once per play frame before drawing: takes note of an event that has begun (its trigger
     * marker goes) and of the awaited signal, and advances the stage clock and mode 4's time
     * limit (GameCanvas.limitClock).
     */
    public static void refresh()
    {
        if (GameCanvas.eventIndex >= 0 && !eventRunning)
        {
            eventRunning = true;
        }
        if (eventMarkers != null)
        {
            for (int e = 0; e < eventMarkers.length && e < claimed.length; e++)
            {
                if (claimed[e])
                {
                    eventMarkers[e] = null;
                }
            }
        }
        signalReady = awaitedSignal == 0 || signalReceived;
        tick();
    }

    /** Once per mode-2 frame (where refresh is not called): the clock and the markers. */
    public static void updateUnits()
    {
        tick();
    }

    private static void tick()
    {
        if (eventMarkers != null)
        {
            for (int i = 0; i < markerCount; i++)
            {
                if (eventMarkers[i] != null)
                {
                    eventMarkers[i].sprite.update();
                }
            }
        }
        GameState s = GameCanvas.gameState;
        if (s != null && ready)
        {
            // Time away from play (menus, dialogs) counts as one frame of at most 100 ms.
            long now = System.currentTimeMillis();
            long d = now - s.lastTick;
            d = d < 0 ? 0 : (d > 100 ? 100 : d);
            s.lastTick = now;
            s.elapsedTime += d;
            if (GameCanvas.mode == 4 && GameCanvas.eventIndex < 0)
            {
                // Mode 4's limit: GameCanvas ends the stage once limitClock reaches 880 (88 s).
                s.limitTime += d;
                GameCanvas.limitClock = s.limitTime / 100;
            }
        }
    }

    /**
     * The map under (background) or over (foreground) the units, in the play area. The
     * background is the stage picture, tiled and scrolled, with the ground tiles on it.
     */
    public static void drawMap(Graphics g, boolean background)
    {
        g.setClip(0, 0, 176, 171);
        if (ground == null)
        {
            if (background)
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 171);
            }
            return;
        }
        if (background)
        {
            GameState s = GameCanvas.gameState;
            javax.microedition.lcdui.Image pic = s == null ? null : GameCanvas.images[s.pictureIndex];
            if (pic == null)
            {
                g.setColor(tileColors.length > 0 ? tileColors[0] : 0);
                g.fillRect(0, 0, 176, 171);
            }
            else
            {
                int w = pic.getWidth();
                int h = pic.getHeight();
                for (int y = -(scrollY % h); y < 171; y += h)
                {
                    for (int x = -(scrollX % w); x < 176; x += w)
                    {
                        g.drawImage(pic, x, y, 20);
                    }
                }
            }
        }
        if (!background && GameCanvas.mode == 2)
        {
            // Mode 2's units show in their boxes: nothing is drawn over them.
            return;
        }
        byte[] layer = background ? ground : overlay;
        int c0 = scrollX / TILE;
        int r0 = scrollY / TILE;
        int c1 = Math.min(cols, (scrollX + 176 + TILE - 1) / TILE);
        int r1 = Math.min(rows, (scrollY + 171 + TILE - 1) / TILE);
        for (int r = r0 < 0 ? 0 : r0; r < r1; r++)
        {
            for (int c = c0 < 0 ? 0 : c0; c < c1; c++)
            {
                int v = layer[r * cols + c] & 0xff;
                if (v != 0)
                {
                    int x = c * TILE - scrollX;
                    int y = r * TILE - scrollY;
                    int t = (v & 0x3f) % tileColors.length;
                    int sheet = tileSheets[t];
                    int region = tileRegions[t] & 0xff;
                    javax.microedition.lcdui.Image[] set = sheet == 0 || sheet == 1 ? GameCanvas.imageSets[sheet] : null;
                    if (set != null && region < set.length && set[region] != null && set[region].getWidth() == TILE
                            && set[region].getHeight() == TILE)
                    {
                        GameCanvas.drawTile(g, sheet, region, x, y);
                    }
                    else
                    {
                        g.setColor(tileColors[t]);
                        g.fillRect(x, y, TILE, TILE);
                    }
                }
            }
        }
    }

    // The tile bits at a map point; outside the map everything is blocked.
    private static int tileAt(int x, int y)
    {
        if (ground == null || x < 0 || y < 0 || x >= cols * TILE || y >= rows * TILE)
        {
            return TILE_WALK | TILE_SIGHT;
        }
        return ground[(y / TILE) * cols + x / TILE] & 0xff;
    }

    /** True when no tile that stops sight lies between the two points. */
    public static boolean hasLineOfSight(short x0, short y0, short x1, short y1)
    {
        int[] end = traceLine(x0, y0, x1, y1, (byte) 1, false);
        return end[0] == x1 && end[1] == y1;
    }

    /**
     * Follows the straight line from (x0, y0) toward (x1, y1) and returns {x, y}: the target
     * itself when the way is free, else the last free point before the first blocking tile.
     * mode 0 is a walker (stopped by TILE_WALK), mode 1 a shot or a look (TILE_SIGHT). With
     * beyond, a free line goes on past the target to the edge of the map.
     */
    public static int[] traceLine(int x0, int y0, int x1, int y1, byte mode, boolean beyond)
    {
        int mask = mode == 0 ? TILE_WALK : TILE_SIGHT;
        int dx = x1 - x0;
        int dy = y1 - y0;
        int n = Math.max(Math.abs(dx), Math.abs(dy)) >> 1;
        int lx = x0;
        int ly = y0;
        int startTile = tileAt(x0, y0) & mask;
        for (int i = 1; i <= n; i++)
        {
            int x = x0 + dx * i / n;
            int y = y0 + dy * i / n;
            // A unit standing on the edge of a blocked tile may still step off it.
            if ((tileAt(x, y) & mask) != 0 && !(startTile != 0 && x / TILE == x0 / TILE && y / TILE == y0 / TILE))
            {
                return new int[] { lx, ly };
            }
            lx = x;
            ly = y;
        }
        if (beyond && n > 0)
        {
            // Outside the map everything blocks, so this ends at the edge.
            for (int i = n + 1;; i++)
            {
                int x = x0 + dx * i / n;
                int y = y0 + dy * i / n;
                if ((tileAt(x, y) & mask) != 0)
                {
                    return new int[] { lx, ly };
                }
                lx = x;
                ly = y;
            }
        }
        return new int[] { x1, y1 };
    }

    /**
     * The first unit of the given side that stands in the way between the two points (within 12
     * pixels of the line, not at either end), or -1 when nothing blocks. skip is a unit index to
     * pass over, -1 for none.
     */
    public static int findBlocker(int x0, int y0, int x1, int y1, byte side, short skip)
    {
        if (units == null)
        {
            return -1;
        }
        long dx = x1 - x0;
        long dy = y1 - y0;
        long len = dx * dx + dy * dy;
        int best = -1;
        long bestT = Long.MAX_VALUE;
        for (int i = 0; i < units.length; i++)
        {
            Unit u = units[i];
            if (u == null || i == skip || u.side != side || u.dead || !u.visible)
            {
                continue;
            }
            long px = u.sprite.x - x0;
            long py = u.sprite.y - y0;
            long qx = u.sprite.x - x1;
            long qy = u.sprite.y - y1;
            if (px * px + py * py < 144 || qx * qx + qy * qy < 144)
            {
                continue;
            }
            long t = len == 0 ? 0 : px * dx + py * dy;
            if (t < 0 || t > len)
            {
                continue;
            }
            // The squared distance to the line, times len, against 12 pixels squared.
            long cross = px * dy - py * dx;
            if (cross * cross < 144 * len && t < bestT)
            {
                bestT = t;
                best = i;
            }
        }
        return best;
    }

    private int u8()
    {
        return data != null && pos < data.length ? data[pos++] & 0xff : 0;
    }

    private short s16()
    {
        return (short) (u8() << 8 | u8());
    }

    private void readBytes(byte[] to)
    {
        int n = Math.min(to.length, data == null ? 0 : data.length - pos);
        if (n > 0)
        {
            System.arraycopy(data, pos, to, 0, n);
            pos += n;
        }
    }

    private static short short16(byte[] b, int p)
    {
        return (short) ((b[p] & 0xff) << 8 | (b[p + 1] & 0xff));
    }
}
