import javax.microedition.lcdui.Graphics;

/**
 * A unit of the play screen: hero, enemy, object, effect, HUD piece or cursor. Positions are
 * world positions kept in the sprite (the feet of an actor); depth follows y.
 *
 * Animations of the hero sprite set: bank (0, 24, 48 by variant) + direction is the idle pose,
 * bank + 8 + direction the walk, bank + 16 + direction the shot or spell (hero 2: 64 + direction / 2).
 * 64..67 are hero 2's push (up, right, down, left) and 68 + 8 * variant + direction the melee
 * swing. Other actors use direction, 8 + direction, 16 + direction and 83 for dying.
 */
public class Unit
{
    // A stage's stocks of the three items, for the primary and the secondary weapon.
    private static final short[] PRIMARY_STOCK = { 99, 12, 6 };
    private static final short[] SECONDARY_STOCK = { 99, 8, 4 };

    public static int[] baseStats = { 12, 8, 10 };
    public static int[] baseArmour = { 2, 1, 3 };
    public static int[] stats = new int[3];
    public static int[] armour = new int[3];
    public static boolean[] powerUps = new boolean[3];
    public static byte[] killCounts = new byte[3];
    public static boolean resetPending = true;

    public static short charges = 4;
    public static int maxCharges = 4;
    public static short healCharges = 5;
    public static int itemCount = 3;
    public static short[] primaryStock = new short[3];
    public static short[] secondaryStock = new short[3];
    public static byte[] selectedItem = new byte[3];
    public static short lastItemUsed;

    public static short[] cooldowns;
    public static byte[] slotTypes;
    public static short[] slotValues;

    public static byte pushTimer = -1;
    public static int attackDelay;
    public static byte specialTimer = -10;
    public static int targetIndex = -1;
    public static int targetX;
    public static int targetY;
    public static int linkedUnit;
    public static int enemyStrikeDelay;
    public static int barFlashTimer;
    public static int panelFlashTimer;

    public static int levelCap;
    public static int boundLeft;
    public static int boundTop;
    public static int boundOffset;
    public static int boundRight;
    public static int boundBottom;

    public static byte commandParam;
    public static short[] markerX = new short[3];
    public static short[] markerY = new short[3];
    public static short focusX;
    public static short focusY;

    private static long ticked = -1L;

    public Sprite sprite;
    public int type;
    public int variant;
    public int subtype;
    public int kind;
    public int id;
    public int flags;
    public int category;
    public int side;
    public byte state;
    public int mode;
    public int frame;
    public int frameOffset;
    public int facingOffset;
    public byte direction;
    public int health;
    public int maxHealth;
    public int cooldown;
    public int flashTimer;
    public int target;
    public int healTarget;
    public boolean attached;
    public boolean resumeAction;
    public boolean visible;
    public boolean hidden;
    public boolean scripted;
    public boolean dead;
    public boolean done;
    public boolean selected;
    public boolean moving;
    public boolean processed;
    public boolean destroyed;
    public long destroyedAt;
    public long spawnTime;
    public int moveSpeed;
    public int delay;
    public int wait;
    public byte count;
    public int bonus;
    public int enemyIndex;
    public short[] params;
    public short[] pathX;
    public short[] pathY;
    public short pathLength;
    public int pathIndex;
    public int angle;
    public int[] ranges;
    public int screenX;
    public int screenY;

    private int firstAnimation;
    private int shown;
    private long stepped = -1L;
    private int destX;
    private int destY;
    // Where setPosition last put the sprite; a sprite found elsewhere was placed by a script.
    private int placedX;
    private int placedY;
    private int actTime;
    private int victim = -1;
    private int swing = -1;
    private int deathTimer;

    public Unit(int type, int variant, int kind, int animation, byte image, int x, int y)
    {
        this.type = type;
        this.variant = variant;
        this.kind = kind;
        sprite = new Sprite(kind);
        sprite.image = image;
        sprite.layer = (type == 10 || type == 11) ? 2 : 1;
        sprite.visible = true;
        sprite.looping = type != 6;
        // Sides: a hero its variant (the healer, variant 2, shares side 2 with the enemies), enemies
        // 2, pushable objects (type 2 variant 3) and everything else 3.
        if (type == 0)
        {
            facingOffset = variant == 1 ? 24 : (variant == 2 ? 48 : 0);
            side = variant <= 2 ? variant : 0;
            category = 1;
            health = 100;
            moveSpeed = 2;
        }
        else if (type == 2 || type == 5)
        {
            // Type 2 variant 3 is a pushable object; variant 4 an object that comes back count times.
            side = (type == 2 && variant == 3) ? 3 : 2;
            category = 2;
            health = side == 3 ? 1 : (type == 5 ? 20 : (variant == 4 ? 40 : 20 + 10 * variant));
            count = (byte) ((type == 2 && variant == 4) ? 3 : 0);
            moveSpeed = 1;
        }
        else
        {
            side = 3;
            health = 1;
            moveSpeed = 1;
        }
        maxHealth = health;
        if (type == 0 || type == 2 || type == 5)
        {
            direction = (byte) (animation & 7);
        }
        firstAnimation = type == 0 ? facingOffset + (animation & 7) : animation;
        frame = type == 6 ? -1 : 0;
        target = -1;
        healTarget = -1;
        enemyIndex = -1;
        visible = true;
        angle = 90;
        ranges = new int[] { 70 };
        setPosition(x, y);
        sprite.setFrame(firstAnimation, 0);
        shown = firstAnimation;
    }

    // ---------------------------------------------------------------- position and drawing

    public void setPosition(int x, int y)
    {
        sprite.x = placedX = x;
        sprite.y = placedY = y;
        sprite.depth = y;
        sprite.changed = true;
    }

    /**
     * Stops any walk and makes (x, y) the unit's resting point, which is also kept as the focus.
     */
    public void setPos(int x, int y)
    {
        setPosition(x, y);
        destX = x;
        destY = y;
        pathLength = 0;
        if (moving || state == 1)
        {
            moving = false;
            state = 0;
        }
        focusX = (short) x;
        focusY = (short) y;
    }

    public void updatePosition()
    {
        setPosition(sprite.x, sprite.y);
        destX = sprite.x;
        destY = sprite.y;
        moving = false;
        pathLength = 0;
        if (state == 1)
        {
            state = 0;
        }
    }

    public void paint(Graphics g)
    {
        if (sprite != null && visible && sprite.visible)
        {
            sprite.draw(g, sprite.drawFlags);
        }
    }

    public void drawShadow(Graphics g)
    {
        if (sprite == null || !visible || hidden || !sprite.visible)
        {
            return;
        }
        int w = 12;
        int f = frameIndex();
        if (f >= 0)
        {
            w = (Sprite.frameWidth[kind][f] & 255) * 3 >> 2;
        }
        g.setClip(0, 0, 176, 171);
        g.setColor(0x202020);
        g.drawArc(sprite.x - GameCanvas.drawOffsetX - (w >> 1), sprite.y - GameCanvas.drawOffsetY - 2, w, 4, 0, 360);
    }

    public void remove(boolean released)
    {
        visible = false;
        hidden = true;
        moving = false;
        done = true;
        forget(indexOf());
        if (enemyIndex >= 0 && GameState.enemies != null && enemyIndex < GameState.enemies.length && GameState.enemies[enemyIndex] == this)
        {
            GameState.enemies[enemyIndex] = null;
        }
        enemyIndex = -1;
        if (sprite != null)
        {
            sprite.visible = false;
        }
        if (released)
        {
            pathX = null;
            pathY = null;
            pathLength = 0;
        }
    }

    // ---------------------------------------------------------------- geometry

    // Frame number shown now in the unit's sprite set, -1 when the tables do not have it.
    private int frameIndex()
    {
        if (Sprite.animFrames == null || kind < 0 || kind >= Sprite.animFrames.length || Sprite.animFrames[kind] == null)
        {
            return -1;
        }
        int a = sprite.animation;
        if (a < 0 || a >= Sprite.animFrames[kind].length || Sprite.animFrames[kind][a] == null || Sprite.animFrames[kind][a].length == 0)
        {
            return -1;
        }
        int f = sprite.frame;
        if (f < 0 || f >= Sprite.animFrames[kind][a].length)
        {
            f = 0;
        }
        f = Sprite.animFrames[kind][a][f];
        if (f < 0 || Sprite.frameWidth == null || Sprite.frameWidth[kind] == null || f >= Sprite.frameWidth[kind].length)
        {
            return -1;
        }
        return f;
    }

    private int left()
    {
        int f = frameIndex();
        return f < 0 ? sprite.x - 6 : sprite.x - (Sprite.frameOffsetX[kind][f] & 255);
    }

    private int top()
    {
        int f = frameIndex();
        return f < 0 ? sprite.y - 12 : sprite.y - (Sprite.frameOffsetY[kind][f] & 255);
    }

    private int width()
    {
        int f = frameIndex();
        return f < 0 ? 12 : Sprite.frameWidth[kind][f] & 255;
    }

    private int height()
    {
        int f = frameIndex();
        return f < 0 ? 12 : Sprite.frameHeight[kind][f] & 255;
    }

    public int getCenter(boolean horizontal)
    {
        return horizontal ? left() + (width() >> 1) : top() + (height() >> 1);
    }

    // True when (x, y) lies in the current frame grown by mx and my.
    private boolean covers(int x, int y, int mx, int my)
    {
        int l = left();
        int t = top();
        return x >= l - mx && x < l + width() + mx && y >= t - my && y < t + height() + my;
    }

    private static int distance2(Unit a, Unit b)
    {
        int dx = a.sprite.x - b.sprite.x;
        int dy = a.sprite.y - b.sprite.y;
        return dx * dx + dy * dy;
    }

    /**
     * One of 8 directions, an index into GameCanvas.directions (0 up, 2 right, 4 down, 6 left).
     * With four set only 0, 2, 4 and 6 come out. (0, 0) faces down.
     */
    public static byte directionTo(int dx, int dy, boolean four)
    {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0)
        {
            return 4;
        }
        if (four ? ax <= ay : ax * 5 < ay * 2)
        {
            return (byte) (dy < 0 ? 0 : 4);
        }
        if (four || ay * 5 < ax * 2)
        {
            return (byte) (dx > 0 ? 2 : 6);
        }
        if (dx > 0)
        {
            return (byte) (dy < 0 ? 1 : 3);
        }
        return (byte) (dy < 0 ? 7 : 5);
    }

    // ---------------------------------------------------------------- queries

    public boolean hasFlag(int flag)
    {
        return (flags & flag) != 0;
    }

    private boolean isHero()
    {
        return type == 0;
    }

    private boolean isEnemy()
    {
        return (type == 2 || type == 5) && side == 2 && !(type == 2 && variant == 4);
    }

    private boolean isAlive()
    {
        return !dead && !destroyed && health > 0 && visible && kind != 11;
    }

    private int indexOf()
    {
        if (GameState.units != null)
        {
            for (int i = 0; i < GameState.units.length; i++)
            {
                if (GameState.units[i] == this)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    private static Unit unitAt(int i)
    {
        return (GameState.units != null && i >= 0 && i < GameState.units.length) ? GameState.units[i] : null;
    }

    private static Unit selectedOne()
    {
        return unitAt(GameCanvas.selectedUnit);
    }

    // May the cursor pick this unit: the cursor point is on its frame.
    public boolean isTargetable()
    {
        Unit c = GameCanvas.markerUnit;
        if (c == null || c == this || type == 6 || type == 10 || type == 11 || kind == 11 || hidden || !sprite.visible)
        {
            return false;
        }
        return covers(c.sprite.x, c.sprite.y, 2, 2);
    }

    // Target test of the aiming modes: a live unit outside the party under the cursor.
    public boolean isAimedAt()
    {
        Unit c = GameCanvas.markerUnit;
        return c != null && isAlive() && sprite.visible && !isHero() && type != 6 && type != 10 && type != 11
                && covers(c.sprite.x, c.sprite.y, 2, 2);
    }

    /**
     * The cursor spot cannot be walked to: it is off the map, a unit stands on it, or no walk of 16
     * pixels from beside it (above, right, below, left) reaches it.
     */
    public boolean isBlocked()
    {
        int x = sprite.x;
        int y = sprite.y;
        if (x < 0 || y < 0 || x >= 176 + GameState.maxScrollX || y >= 171 + GameState.maxScrollY)
        {
            return true;
        }
        for (int i = 0; GameState.units != null && i < GameState.units.length; i++)
        {
            Unit u = GameState.units[i];
            if (u != null && u != this && !u.dead && u.visible && Math.abs(u.sprite.x - x) < 8 && Math.abs(u.sprite.y - y) < 6)
            {
                return true;
            }
        }
        for (int d = 0; d < 8; d += 2)
        {
            int[] end = GameState.traceLine(x - (GameCanvas.directions[d][0] << 4), y - (GameCanvas.directions[d][1] << 4), x, y, (byte) 0, false);
            if (end != null && end[0] == x && end[1] == y)
            {
                return false;
            }
        }
        return true;
    }

    // An object that can be pushed now.
    public boolean isPushable()
    {
        return type == 2 && side == 3 && !moving && !dead && !destroyed && visible;
    }

    // The healer stands next to the unit it heals.
    public boolean isAdjacent()
    {
        Unit t = unitAt(healTarget >= 0 ? healTarget : GameCanvas.markerUnit.target);
        return t != null && t != this && distance2(this, t) <= 32 * 32;
    }

    /**
     * Whether the selected unit can do the action (2 melee, 3 shot, 4 spell, 5 special, 6 push,
     * 7 heal) on this unit, which must lie within sqrt(range2). Attacks keep the unit in
     * targetIndex.
     */
    public boolean canAct(int range2, short action)
    {
        Unit actor = selectedOne();
        int me = indexOf();
        if (actor == null || actor == this || actor.dead || actor.state == 12 || me < 0 || dead || destroyed || health <= 0)
        {
            return false;
        }
        if (distance2(actor, this) > range2)
        {
            return false;
        }
        boolean party = me < GameCanvas.heroCount;
        switch (action)
        {
        case 2:
        case 3:
        case 4:
            if (party || side == 3)
            {
                return false;
            }
            targetIndex = me;
            return true;
        case 5:
            return !party && side != 3;
        case 6:
            return isPushable();
        case 7:
            return party && isHero() && health < maxHealth && healCharges > 0;
        default:
            return true;
        }
    }

    /**
     * On the cursor: target becomes the front-most live unit, from index first on, whose frame
     * grown by mx and my holds the cursor; -1 when there is none.
     */
    public void pickTarget(byte first, byte mx, byte my)
    {
        target = -1;
        if (GameState.units == null)
        {
            return;
        }
        for (int i = first; i < GameState.units.length; i++)
        {
            Unit u = GameState.units[i];
            if (u != null && u != this && u.isAlive() && u.sprite.visible && !u.isHero() && u.type != 6 && u.type != 10 && u.type != 11
                    && u.covers(sprite.x, sprite.y, mx, my) && (target < 0 || u.sprite.y > GameState.units[target].sprite.y))
            {
                target = i;
            }
        }
    }

    // ---------------------------------------------------------------- orders

    public void setState(byte s)
    {
        byte old = state;
        state = s;
        actTime = 0;
        if (s == 0)
        {
            // Put to rest: a walk in progress ends where the unit stands.
            updatePosition();
        }
        if (s == 2)
        {
            // Ordered by the player with the shot or spell cursor, the action fires at once.
            startAct(-1);
            int me = indexOf();
            Unit c = GameCanvas.markerUnit;
            if (!scripted && GameCanvas.eventIndex < 0 && me >= 0 && me == GameCanvas.selectedUnit && c != null)
            {
                int a = c.sprite.animation;
                if (a == 3 || a == 4 || a == 14)
                {
                    shoot(me, a == 3, c.sprite.x, c.sprite.y);
                }
            }
        }
        else if (s == 0 && old == 12)
        {
            // Letting go of a linked unit fires it at the cursor.
            mode = 0;
            if (unitAt(frame) != null && GameCanvas.markerUnit != null)
            {
                blast(GameCanvas.markerUnit.sprite.x, GameCanvas.markerUnit.sprite.y, 24, 30, indexOf());
            }
            frame = 0;
        }
        if (s == 0 || s == 12)
        {
            play(idleAnim());
        }
    }

    // Action of state 2 for victim v (-1: a gesture, no hit).
    private void startAct(int v)
    {
        state = 2;
        actTime = 0;
        moving = false;
        pathLength = 0;
        victim = v;
        play(actAnim());
    }

    /**
     * Orders a walk to (x, y), or as far toward it as the map lets the unit go; a scripted unit goes
     * straight there. An order to the spot the unit stands on is accepted, one that cannot move
     * the unit any nearer is refused.
     */
    public boolean moveTo(int x, int y)
    {
        if (sprite == null || dead || destroyed || kind == 11 || state == 12)
        {
            return false;
        }
        if (!scripted)
        {
            int[] end = GameState.traceLine(sprite.x, sprite.y, x, y, (byte) 0, false);
            if (end == null || Math.abs(end[0] - sprite.x) + Math.abs(end[1] - sprite.y) < 2 && Math.abs(x - sprite.x) + Math.abs(y - sprite.y) > 4)
            {
                return false;
            }
            x = end[0];
            y = end[1];
            pathLength = 0;
        }
        walkTo(x, y);
        int me = indexOf();
        if (me >= 0 && me < 3 && isHero())
        {
            markerX[me] = (short) x;
            markerY[me] = (short) y;
        }
        return true;
    }

    private void walkTo(int x, int y)
    {
        destX = x;
        destY = y;
        moving = true;
        processed = false;
        state = 1;
        swing = -1;
        direction = directionTo(x - sprite.x, y - sprite.y, false);
        play(walkAnim());
    }

    // ---------------------------------------------------------------- per frame

    public void update()
    {
        step();
    }

    public void think()
    {
        step();
    }

    public void updateAlt()
    {
        step();
    }

    public void stepHunt()
    {
        step();
    }

    // The unit's frame: GameCanvas and GameState may call in more than once, it runs once.
    private void step()
    {
        if (stepped == GameCanvas.clock || sprite == null)
        {
            return;
        }
        stepped = GameCanvas.clock;
        tick();
        if (cooldown > 0)
        {
            cooldown--;
        }
        if (flashTimer > 0)
        {
            flashTimer--;
        }
        actTime++;
        int me = indexOf();
        if (dead || destroyed)
        {
            stepDeath();
        }
        else if (type == 6 || type == 10 || type == 11)
        {
            return;
        }
        else if (GameCanvas.mode == 2)
        {
            stepPopup(me);
        }
        else if (GameCanvas.mode == 1)
        {
            stepGallery(me);
        }
        else
        {
            stepStage(me);
        }
        sprite.depth = sprite.y;
        sprite.update();
    }

    // Once per frame for all units: the shared timers, and a new stage's stocks.
    private static void tick()
    {
        if (ticked == GameCanvas.clock)
        {
            return;
        }
        ticked = GameCanvas.clock;
        resetStage();
        if (attackDelay > 0)
        {
            attackDelay--;
        }
        // GameCanvas runs enemyStrikeDelay down in mode 0 only.
        if (enemyStrikeDelay > 0 && GameCanvas.mode != 0 && GameCanvas.eventIndex < 0)
        {
            enemyStrikeDelay--;
        }
        if (barFlashTimer > 0)
        {
            barFlashTimer--;
        }
        if (panelFlashTimer > 0)
        {
            panelFlashTimer--;
        }
        if (pushTimer > 0 && --pushTimer == 0)
        {
            // One order pushes once.
            pushTimer = -1;
            GameCanvas.pendingOrders[0] = false;
        }
        if (specialTimer > -10)
        {
            specialTimer--;
            if (specialTimer == 31)
            {
                effect(21, 21, targetX, targetY);
            }
            else if (specialTimer == 24)
            {
                blast(targetX, targetY, 40, 40, 2);
                panelFlashTimer = 8;
            }
        }
    }

    private static void resetStage()
    {
        if (!resetPending)
        {
            return;
        }
        resetPending = false;
        for (int i = 0; i < 3; i++)
        {
            primaryStock[i] = PRIMARY_STOCK[i];
            secondaryStock[i] = SECONDARY_STOCK[i];
            selectedItem[i] = 0;
            markerX[i] = 0;
            markerY[i] = 0;
        }
        itemCount = 3;
        healCharges = 5;
        pushTimer = -1;
        attackDelay = 0;
        specialTimer = -10;
        lastItemUsed = 0;
        linkedUnit = 0;
        barFlashTimer = 0;
        panelFlashTimer = 0;
        commandParam = 0;
        // Enemies strike only once enemyStrikeDelay has run out; a new stage gives three seconds.
        enemyStrikeDelay = 75;
    }

    private void stepDeath()
    {
        if (dead && deathTimer > 0 && --deathTimer == 0)
        {
            done = true;
        }
        // A rechargeable object comes back after five seconds.
        if (destroyed || (dead && moving))
        {
            long since = System.currentTimeMillis() - (destroyed ? destroyedAt : spawnTime);
            if (since >= 5000L && count > 0)
            {
                count--;
                health = maxHealth;
                dead = false;
                destroyed = false;
                moving = false;
                done = false;
                visible = true;
                sprite.visible = true;
                state = 0;
                play(idleAnim());
            }
        }
    }

    // Modes 0, 3 and 4.
    private void stepStage(int me)
    {
        boolean free = !scripted && GameCanvas.eventIndex < 0 && GameCanvas.endCountdown == 0;
        if (moving && (sprite.x != placedX || sprite.y != placedY))
        {
            // Placed by a script mid-walk: it stands there, facing the frame it was given.
            direction = (byte) (sprite.animation & 7);
            updatePosition();
        }
        if (type == 14 && !sprite.looping && sprite.isFinished())
        {
            done = true;
        }
        if (moving)
        {
            walk();
        }
        else if (state == 2)
        {
            if (sprite.isFinished() || actTime >= 12)
            {
                endAct();
            }
        }
        else if (isHero() && me >= 0 && me < GameCanvas.heroCount)
        {
            if (free)
            {
                stepHero(me);
            }
        }
        else if (isEnemy() && free)
        {
            hunt(me);
        }
        if (!moving && state != 2 && swing < 0 && (isHero() || isEnemy()) && sprite.animation == shown && shown != idleAnim() && !(shown >= 64 && shown < 68))
        {
            play(idleAnim());
        }
    }

    private void stepHero(int me)
    {
        if (state != 12)
        {
            mode = (variant == 1 && GameCanvas.flags[20]) ? 1 : 0;
        }
        if (GameCanvas.mode == 3 && me == GameCanvas.selectedUnit)
        {
            stepFlight(me);
            return;
        }
        if (resumeAction)
        {
            resumeAction = false;
            if (unitAt(target) != null)
            {
                attached = true;
                hold();
            }
        }
        int a = sprite.animation;
        if (a != shown)
        {
            // GameCanvas started a melee swing or a push.
            if (a >= 68 && a < 92)
            {
                if (swing != a)
                {
                    swing = a;
                    actTime = 0;
                    Unit v = unitAt(targetIndex);
                    if (v != null && v.isAlive() && distance2(this, v) <= 40 * 40 && me < 3)
                    {
                        v.hurt(stats[me] + (powerUps[me] ? 6 : 0), me);
                        effect(0, 4, v.getCenter(true), v.getCenter(false));
                    }
                }
                if (sprite.isFinished() || actTime >= 16)
                {
                    swing = -1;
                    play(idleAnim());
                }
                return;
            }
            if (a >= 64 && a < 68)
            {
                if (pushTimer > 0)
                {
                    push(a - 64);
                }
                else
                {
                    play(idleAnim());
                }
                return;
            }
            shown = a;
        }
        if (state == 12)
        {
            return;
        }
        if (attached && unitAt(target) != null)
        {
            hold();
            return;
        }
        if (healTarget >= 0 && GameCanvas.pendingOrders[1] && cooldown == 0 && healCharges > 0)
        {
            Unit t = unitAt(healTarget);
            if (t != null && t.isAlive() && t.health < t.maxHealth && isAdjacent())
            {
                t.health += 35;
                if (t.health > t.maxHealth)
                {
                    t.health = t.maxHealth;
                }
                healCharges--;
                cooldown = 20;
                panelFlashTimer = 8;
                dirty(healTarget);
                direction = directionTo(t.sprite.x - sprite.x, t.sprite.y - sprite.y, false);
                effect(5, 8, t.getCenter(true), t.getCenter(false));
                startAct(-1);
                return;
            }
        }
        if (!moving && shown != idleAnim() && !(shown >= 64 && shown < 68))
        {
            play(idleAnim());
        }
    }

    // Take the linked unit (a type-16 machine): the hero holds it until fire lets go.
    private void hold()
    {
        Unit m = unitAt(target);
        if (m == null || moving)
        {
            return;
        }
        direction = directionTo(m.sprite.x - sprite.x, m.sprite.y - sprite.y, false);
        frame = target;
        linkedUnit = target;
        mode = 3;
        setState((byte) 12);
    }

    private void push(int side4)
    {
        Unit o = unitAt(GameCanvas.markerUnit.target);
        if (o == null || !o.isPushable() || distance2(this, o) > 40 * 40)
        {
            pushTimer = -1;
            GameCanvas.pendingOrders[0] = false;
            play(idleAnim());
            return;
        }
        int dx = GameCanvas.directions[side4 << 1][0];
        int dy = GameCanvas.directions[side4 << 1][1];
        int[] end = GameState.traceLine(o.sprite.x, o.sprite.y, o.sprite.x + dx, o.sprite.y + dy, (byte) 0, false);
        if (end == null || end[0] != o.sprite.x + dx || end[1] != o.sprite.y + dy)
        {
            pushTimer = -1;
            GameCanvas.pendingOrders[0] = false;
            play(idleAnim());
            return;
        }
        o.setPosition(o.sprite.x + dx, o.sprite.y + dy);
        setPosition(sprite.x + dx, sprite.y + dy);
        // The cursor stays on the object while it moves.
        GameCanvas.markerUnit.sprite.x += dx;
        GameCanvas.markerUnit.sprite.y += dy;
    }

    // Mode 3: the selected hero steers the cursor, follows it and fires at what it covers.
    private void stepFlight(int me)
    {
        Unit c = GameCanvas.markerUnit;
        if (c.screenX == 0 && c.screenY == 0)
        {
            c.screenX = sprite.x - GameCanvas.drawOffsetX;
            c.screenY = sprite.y - GameCanvas.drawOffsetY - 50;
        }
        int k = GameCanvas.keyState;
        int dx = (k & 0x2010) != 0 ? 3 : ((k & 0x808) != 0 ? -3 : 0);
        int dy = (k & 0x8004) != 0 ? 3 : ((k & 0x202) != 0 ? -3 : 0);
        if (dx != 0 || dy != 0)
        {
            GameCanvas.moveCursor(dx, dy);
        }
        c.setPosition(GameCanvas.drawOffsetX + c.screenX, GameCanvas.drawOffsetY + c.screenY);
        int ex = c.sprite.x - sprite.x;
        int ey = c.sprite.y - sprite.y;
        direction = directionTo(ex, ey, false);
        if (ex * ex + ey * ey > 48 * 48)
        {
            int sx = ex > 0 ? moveSpeed : (ex < 0 ? -moveSpeed : 0);
            int sy = ey > 0 ? moveSpeed : (ey < 0 ? -moveSpeed : 0);
            setPosition(sprite.x + sx, sprite.y + sy);
            play(walkAnim());
        }
        else if (state != 2)
        {
            play(idleAnim());
        }
        if ((GameCanvas.keyPressed & 0x1001) != 0 && cooldown == 0)
        {
            Unit v = unitAt(c.target);
            if (v != null && v.isAlive())
            {
                v.hurt(stats[0], me);
                effect(0, 4, v.getCenter(true), v.getCenter(false));
            }
            cooldown = 6;
            GameCanvas.statDirty[0] = true;
        }
    }

    // Modes 0, 3, 4: an enemy goes after the nearest member of the party.
    private void hunt(int me)
    {
        Unit prey = null;
        int best = 120 * 120;
        int preyIndex = -1;
        for (int i = 0; i < GameCanvas.heroCount && GameState.units != null && i < GameState.units.length; i++)
        {
            Unit u = GameState.units[i];
            if (u != null && u != this && u.isHero() && u.isAlive())
            {
                int d = distance2(this, u);
                if (d < best)
                {
                    best = d;
                    prey = u;
                    preyIndex = i;
                }
            }
        }
        target = preyIndex;
        if (prey == null || cooldown > 0)
        {
            return;
        }
        boolean ranged = type == 5;
        int reach = ranged ? 90 * 90 : 24 * 24;
        if (best <= reach && (!ranged || GameState.hasLineOfSight((short) sprite.x, (short) sprite.y, (short) prey.sprite.x, (short) prey.sprite.y)))
        {
            if (enemyStrikeDelay > 0)
            {
                return;
            }
            direction = directionTo(prey.sprite.x - sprite.x, prey.sprite.y - sprite.y, false);
            startAct(preyIndex);
            cooldown = ranged ? 60 : 40;
            enemyStrikeDelay = 6;
            return;
        }
        // A short leg toward a spot next to the prey, then think again.
        byte d = directionTo(sprite.x - prey.sprite.x, sprite.y - prey.sprite.y, false);
        int gx = prey.sprite.x + GameCanvas.directions[d][0] * (ranged ? 60 : 14);
        int gy = prey.sprite.y + GameCanvas.directions[d][1] * (ranged ? 60 : 14);
        int lx = gx - sprite.x;
        int ly = gy - sprite.y;
        int len = Math.abs(lx) > Math.abs(ly) ? Math.abs(lx) : Math.abs(ly);
        if (len > 32)
        {
            gx = sprite.x + lx * 32 / len;
            gy = sprite.y + ly * 32 / len;
        }
        if (len < 3 || !moveTo(gx, gy))
        {
            cooldown = 20;
        }
    }

    private void walk()
    {
        int dx = destX - sprite.x;
        int dy = destY - sprite.y;
        int sp = moveSpeed > 0 ? moveSpeed : 1;
        if (Math.abs(dx) <= sp && Math.abs(dy) <= sp)
        {
            setPosition(destX, destY);
            arrive();
            return;
        }
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int sx;
        int sy;
        if (ax >= ay)
        {
            sx = dx > 0 ? sp : -sp;
            sy = dy * sp / ax;
        }
        else
        {
            sy = dy > 0 ? sp : -sp;
            sx = dx * sp / ay;
        }
        setPosition(sprite.x + sx, sprite.y + sy);
        byte d = directionTo(dx, dy, false);
        if (d != direction || sprite.animation != walkAnim())
        {
            direction = d;
            play(walkAnim());
        }
    }

    private void arrive()
    {
        if (pathLength > 0 && pathX != null && pathIndex + 1 < pathLength)
        {
            pathIndex++;
            walkTo(pathX[pathIndex], pathY[pathIndex]);
            return;
        }
        pathLength = 0;
        moving = false;
        processed = true;
        state = 0;
        play(idleAnim());
        int me = indexOf();
        if (isHero() && me >= 0 && me < GameCanvas.heroCount && !scripted && GameCanvas.eventIndex < 0 && (GameCanvas.mode == 0 || GameCanvas.mode == 4))
        {
            // A heal or a link ordered from afar starts on arrival.
            stepHero(me);
        }
    }

    // The end of an action: an enemy's blow lands if its victim is still in reach.
    private void endAct()
    {
        Unit v = unitAt(victim);
        int reach = type == 5 ? 100 * 100 : 32 * 32;
        if (v != null && v.isAlive() && distance2(this, v) <= reach)
        {
            v.hurt(type == 5 ? 5 : 6 + 2 * variant, indexOf());
            effect(0, 4, v.getCenter(true), v.getCenter(false));
        }
        victim = -1;
        state = 0;
        play(idleAnim());
    }

    // A shot of the selected hero: the primary hits the target, the spell the spot around the aim.
    private void shoot(int me, boolean primary, int x, int y)
    {
        int item = selectedItem[me < 3 ? me : 0];
        if (primary)
        {
            Unit v = unitAt(targetIndex);
            if (v != null && v.isAlive())
            {
                v.hurt(stats[0] + 6 * item, me);
                effect(0, 4, v.getCenter(true), v.getCenter(false));
            }
        }
        else
        {
            blast(x, y, 24, stats[1] + 6 * item, me);
        }
    }

    // Damage to every live unit outside the party within r of (x, y).
    private static void blast(int x, int y, int r, int damage, int from)
    {
        effect(0, 4, x, y);
        if (GameState.units == null)
        {
            return;
        }
        for (int i = GameCanvas.heroCount; i < GameState.units.length; i++)
        {
            Unit u = GameState.units[i];
            if (u != null && u.isAlive() && u.side != 3 && !u.isHero())
            {
                int dx = u.sprite.x - x;
                int dy = u.sprite.y - y;
                if (dx * dx + dy * dy <= r * r)
                {
                    u.hurt(damage, from);
                }
            }
        }
    }

    // Mode 1: unit 0 fires while it aims (mode 3, set by GameCanvas while the pointer is on);
    // the others cross the field and hurt unit 0.
    private void stepGallery(int me)
    {
        if (me == 0)
        {
            if (mode == 3)
            {
                if (cooldown == 0)
                {
                    Unit v = unitAt(GameCanvas.markerUnit.target);
                    if (v != null && v.isAlive())
                    {
                        v.hurt(v.health, 0);
                        effect(0, 4, v.getCenter(true), v.getCenter(false));
                    }
                    cooldown = 12;
                }
                else if (cooldown == 1)
                {
                    // Aim again: GameCanvas re-picks the target under the pointer.
                    mode = 0;
                }
            }
            return;
        }
        if (!isEnemy() || !isAlive())
        {
            return;
        }
        GameCanvas.activeEnemies++;
        if (moving)
        {
            walk();
            return;
        }
        if (!processed)
        {
            // The first frame: wait for its turn, then enter from the side it stands on.
            processed = true;
            wait = me * 24 + Math.abs(GameCanvas.random.nextInt()) % 24;
            return;
        }
        if (wait > 0)
        {
            wait--;
            return;
        }
        int right = 176 + GameState.maxScrollX + 15;
        if (sprite.x >= right || sprite.x <= -15)
        {
            if (spawnTime != 0L)
            {
                // It got across: the player pays.
                Unit p = unitAt(0);
                if (p != null && p.isAlive())
                {
                    p.hurt(10, me);
                }
            }
            spawnTime = System.currentTimeMillis();
            walkTo(sprite.x <= -15 ? right : -15, sprite.y);
            processed = true;
        }
    }

    // Mode 2: unit 0 shoots the cell of the cursor; the others pop up, strike unit 0 and go down.
    private void stepPopup(int me)
    {
        if (me == 0)
        {
            if (GameCanvas.actionFlags[1] && cooldown == 0)
            {
                for (int i = 1; i < GameState.units.length; i++)
                {
                    Unit u = GameState.units[i];
                    if (u != null && u.visible && u.isAlive() && u.frame == GameCanvas.markerUnit.frame)
                    {
                        u.hurt(u.health, 0);
                        break;
                    }
                }
                cooldown = 8;
            }
            return;
        }
        if (!visible || !isAlive())
        {
            return;
        }
        if (wait > 0)
        {
            wait--;
            // Unit 0 is hidden in mode 2, so it is hit whether it shows or not.
            Unit p = unitAt(0);
            if ((wait == 40 && type == 5 || wait == 0 && type != 5) && p != null && !p.dead && p.health > 0)
            {
                p.hurt(type == 5 ? 5 : 8, me);
                // A strike is counted as stat 4, the result table's deduction, and costs 10 points.
                GameCanvas.addStat((short) 4, (short) -10);
            }
            if (wait == 0)
            {
                visible = false;
                if (GameCanvas.activeEnemies > 0)
                {
                    GameCanvas.activeEnemies--;
                }
                if (GameCanvas.gridCellFree != null && frame >= 0 && frame < GameCanvas.gridCellFree.length)
                {
                    GameCanvas.gridCellFree[frame] = true;
                }
            }
        }
    }

    // ---------------------------------------------------------------- health

    private void hurt(int amount, int from)
    {
        if (dead || destroyed || health <= 0)
        {
            return;
        }
        int me = indexOf();
        boolean party = isHero() && me >= 0 && me < 3;
        if (party && me < armour.length)
        {
            amount -= armour[me];
        }
        if (amount < 1)
        {
            amount = 1;
        }
        health -= amount;
        flashTimer = 6;
        if (party)
        {
            dirty(me);
            if (me == GameCanvas.selectedUnit)
            {
                barFlashTimer = 8;
            }
        }
        if (GameCanvas.markerUnit != null && GameCanvas.markerUnit.target == me)
        {
            GameCanvas.flags[9] = true;
        }
        if (health > 0)
        {
            return;
        }
        health = 0;
        die();
        if (!isHero())
        {
            GameCanvas.addStat((short) 0, (short) 10);
            if (GameCanvas.mode == 1)
            {
                GameCanvas.killCount++;
            }
            Unit k = unitAt(from);
            if (k != null && k.isHero() && from < 3)
            {
                k.bonus += 10;
                if (killCounts[from] < 127)
                {
                    killCounts[from]++;
                }
            }
        }
    }

    private static void dirty(int i)
    {
        if (i >= 0 && GameCanvas.statDirty != null && i < GameCanvas.statDirty.length)
        {
            GameCanvas.statDirty[i] = true;
        }
    }

    public void die()
    {
        done = false;
        if (dead)
        {
            return;
        }
        dead = true;
        health = 0;
        moving = false;
        pathLength = 0;
        state = 0;
        attached = false;
        deathTimer = 20;
        if (GameCanvas.mode == 2)
        {
            delay = 8;
        }
        play(isHero() ? facingOffset + direction : 83);
    }

    // Retire hook: the unit leaves play.
    public void finish()
    {
        if (dead && visible)
        {
            effect(9, 12, getCenter(true), getCenter(false));
        }
        visible = false;
        sprite.visible = false;
        forget(indexOf());
    }

    // Nobody aims at slot i any more.
    private static void forget(int i)
    {
        if (i < 0)
        {
            return;
        }
        if (targetIndex == i)
        {
            targetIndex = -1;
        }
        if (GameCanvas.markerUnit != null && GameCanvas.markerUnit.target == i)
        {
            GameCanvas.markerUnit.target = -1;
        }
        if (GameState.units != null)
        {
            for (int j = 0; j < GameState.units.length; j++)
            {
                Unit u = GameState.units[j];
                if (u != null)
                {
                    if (u.victim == i)
                    {
                        u.victim = -1;
                    }
                    if (u.healTarget == i)
                    {
                        u.healTarget = -1;
                    }
                }
            }
        }
    }

    /**
     * After a saved game is read back: the unit stands, and a new stage's stocks are set before
     * the saved timers are restored.
     */
    public void reset()
    {
        resetStage();
        moving = false;
        pathLength = 0;
        state = 0;
        cooldown = 0;
        flashTimer = 0;
        attached = false;
        healTarget = -1;
        victim = -1;
        swing = -1;
        delay = 0;
        dead = false;
        done = false;
        if (health > maxHealth)
        {
            maxHealth = health;
        }
        if (health <= 0 && !destroyed)
        {
            destroyed = true;
            destroyedAt = System.currentTimeMillis();
            visible = false;
        }
        mode = 0;
        sprite.visible = visible;
        updatePosition();
        play(idleAnim());
    }

    // ---------------------------------------------------------------- animation

    // Only heroes and enemies (types 0, 2, 5) get their poses from Unit; -1 leaves others alone.
    private int idleAnim()
    {
        return isHero() ? facingOffset + direction : (type == 2 || type == 5 ? direction : -1);
    }

    private int walkAnim()
    {
        return isHero() ? facingOffset + 8 + direction : (type == 2 || type == 5 ? 8 + direction : -1);
    }

    private int actAnim()
    {
        if (isHero())
        {
            return variant == 2 ? 64 + (direction >> 1) : facingOffset + 16 + direction;
        }
        return type == 2 || type == 5 ? 16 + direction : -1;
    }

    // Shows animation a from its first frame; one the sprite set lacks falls back to a pose it has.
    private void play(int a)
    {
        if (a < 0 || !(isHero() || type == 2 || type == 5))
        {
            return;
        }
        if (Sprite.animFrames != null && kind < Sprite.animFrames.length && Sprite.animFrames[kind] != null)
        {
            int n = Sprite.animFrames[kind].length;
            if (a >= n || a < 0)
            {
                a = (a & 7) < n ? (a & 7) : 0;
            }
        }
        shown = a;
        if (sprite.animation != a)
        {
            sprite.setFrame(a, 0);
            sprite.changed = true;
        }
        sprite.looping = !dead && state != 2;
    }

    // Starts a free effect of overlay slots first..last at (x, y).
    private static void effect(int first, int last, int x, int y)
    {
        Unit[] o = GameCanvas.overlayUnits;
        if (o == null || GameCanvas.mode == 2)
        {
            return;
        }
        for (int i = first; i <= last && i < o.length; i++)
        {
            Unit e = o[i];
            if (e != null && e.frame < 0)
            {
                e.frame = 0;
                e.setPosition(x, y);
                e.sprite.setFrame(e.firstAnimation, 0);
                e.sprite.looping = false;
                e.sprite.visible = true;
                return;
            }
        }
    }

    // ---------------------------------------------------------------- HUD (strip y 171..204)

    private static final int STRIP = 171;

    private static void clipStrip(Graphics g)
    {
        g.setClip(0, STRIP, 176, 33);
    }

    // The panel sheet behind the strip, as drawStatus places it.
    private static void drawBackground(Graphics g)
    {
        clipStrip(g);
        g.setColor(0);
        g.fillRect(0, STRIP, 176, 33);
        Unit s = GameCanvas.panelUnit;
        if (s != null && s.sprite != null)
        {
            s.setPosition(GameCanvas.drawOffsetX, GameCanvas.drawOffsetY + STRIP);
            s.sprite.setFrame(s.kind == 12 ? 11 : 4, 0);
            s.sprite.draw(g, 0);
        }
    }

    private static void drawNumber(Graphics g, int n, int x, int y)
    {
        GameCanvas.drawText(g, Integer.toString(n), x, y, (byte) 25, 0, 176);
        clipStrip(g);
    }

    // Modes 0 and 4: the party row and the selected unit's row.
    public static void drawUnitPanel(Graphics g)
    {
        drawBackground(g);
        for (byte b = 0; b < 3; b++)
        {
            drawPartySlot(g, b);
        }
        drawPanelUpdate(g);
    }

    // Mode 3: kills on the left, the selected unit's bar in the middle (drawPanel), the target right.
    public static void drawTargetPanel(Graphics g)
    {
        drawBackground(g);
        g.setColor(0xFFE040);
        g.fillRect(4, 184, 4, 4);
        drawNumber(g, GameCanvas.statCounts[0] - GameCanvas.statTotals[0], 12, 183);
        drawBar(g, (byte) 0, (short) 66, (short) 185, (short) 66, (short) 4);
        drawBar(g, (byte) 1, (short) 138, (short) 185, (short) 34, (short) 4);
    }

    // The lower row: the selected unit's stock and the cursor target.
    public static void drawPanelUpdate(Graphics g)
    {
        if (GameCanvas.mode == 3)
        {
            drawTargetPanel(g);
            return;
        }
        clipStrip(g);
        g.setColor(0);
        g.fillRect(0, 186, 176, 18);
        Unit u = selectedOne();
        int sel = GameCanvas.selectedUnit;
        if (u != null && sel >= 0 && sel < 3)
        {
            if (u.side == 2)
            {
                // Heals left and special charges.
                g.setColor(panelFlashTimer > 0 ? 0xFFFFFF : 0xFF60A0);
                g.fillRect(6, 189, 2, 8);
                g.fillRect(3, 192, 8, 2);
                drawNumber(g, healCharges, 14, 190);
                for (int i = 0; i < maxCharges; i++)
                {
                    g.setColor(i < charges ? 0x40A0FF : 0x303040);
                    g.fillRect(34 + i * 8, 190, 6, 6);
                }
            }
            else
            {
                short[] stock = u.side == 0 ? primaryStock : secondaryStock;
                for (int i = 0; i < itemCount && i < stock.length; i++)
                {
                    g.setColor(stock[i] == 0 ? 0x303030 : (i == 0 ? 0xC0C0C0 : (i == 1 ? 0x40C0FF : 0xFF8040)));
                    g.fillRect(4 + i * 9, 190, 7, 7);
                    if (i == selectedItem[sel])
                    {
                        g.setColor(0xFFE040);
                        g.drawRect(3 + i * 9, 189, 8, 8);
                    }
                }
                drawNumber(g, stock[selectedItem[sel]], 34, 190);
            }
        }
        Unit t = GameCanvas.markerUnit == null ? null : unitAt(GameCanvas.markerUnit.target);
        if (t != null && t != u && t.maxHealth > 1 && !t.dead)
        {
            g.setColor(t.isHero() ? 0x4080FF : (t.side == 2 ? 0xE03020 : 0x909090));
            g.fillRect(92, 190, 6, 6);
            drawBar(g, (byte) 1, (short) 102, (short) 191, (short) 70, (short) 4);
        }
    }

    /**
     * Bar id 0 the selected unit's health (unit 0 when none is selected), 1 the cursor target's,
     * 2 the special charges, 3..5 party unit 0..2's health.
     */
    public static void drawBar(Graphics g, byte id, short x, short y, short w, short h)
    {
        int v = 0;
        int m = 0;
        Unit u = null;
        if (id == 0)
        {
            u = selectedOne();
            if (u == null)
            {
                u = unitAt(0);
            }
        }
        else if (id == 1)
        {
            u = GameCanvas.markerUnit == null ? null : unitAt(GameCanvas.markerUnit.target);
        }
        else if (id == 2)
        {
            v = charges;
            m = maxCharges;
        }
        else
        {
            u = unitAt(id - 3);
        }
        if (u != null)
        {
            v = u.health;
            m = u.maxHealth;
        }
        clipStrip(g);
        g.setColor(0x402020);
        g.fillRect(x, y, w, h);
        int fill = m > 0 && v > 0 ? (v >= m ? w : w * v / m) : 0;
        int color = id == 2 ? 0x40A0FF : (v * 3 < m ? 0xE03020 : (id == 1 ? 0xE0A020 : 0x30C030));
        if (id == 0 && (barFlashTimer & 2) != 0)
        {
            color = 0xFFFFFF;
        }
        g.setColor(color);
        g.fillRect(x, y, fill, h);
    }

    // Party slot b of the upper row: its number, its health bar, a frame when it is selected.
    public static void drawPartySlot(Graphics g, byte b)
    {
        int x = 2 + b * 58;
        clipStrip(g);
        g.setColor(0x101828);
        g.fillRect(x, 173, 56, 11);
        Unit u = unitAt(b);
        if (u == null || b >= GameCanvas.heroCount)
        {
            return;
        }
        drawNumber(g, b + 1, x + 2, 175);
        drawBar(g, (byte) (3 + b), (short) (x + 10), (short) 177, (short) 42, (short) 4);
        if (b == GameCanvas.selectedUnit)
        {
            g.setColor(0xFFE040);
            g.drawRect(x, 173, 55, 10);
        }
    }
}
