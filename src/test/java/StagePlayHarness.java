import static org.junit.Assert.assertTrue;

/**
 * Play-test helpers: a new game up to stage 1 in play, keys held until the game shows a
 * condition, the cursor moved with the arrow keys, and attacks ordered with select.
 */
public abstract class StagePlayHarness extends GameHarness
{
    /** Language, sound off, main menu "new game", briefing, select: stage 1 in play. */
    protected static void startStage() throws Exception
    {
        awaitMenu(0);
        press(SELECT);
        awaitMenu(1);
        press(DOWN);
        press(SELECT);
        awaitMenu(2);
        choose(1);
        awaitMenu(5);
        press(SELECT);
        awaitPlay();
    }

    /** Stage 1 won: the fighter, placed in shot range of the flagged leader, brings it down; report, select, menu 18. */
    protected static void winFirstStage() throws Exception
    {
        startStage();
        assertTrue(unit(8).hasFlag(1));
        between(() -> unit(0).setPos(300, 100));
        attack(8, -1);
        waitFor("the report", () -> GameCanvas.gamePhase == 4, 5000);
        press(SELECT);
        awaitMenu(18);
    }

    /** Play in mode 0 with the move cursor up (the first frames swap the start cursor for it). */
    protected static void awaitPlay() throws Exception
    {
        waitFor("play", () -> GameCanvas.gamePhase == 2 && GameCanvas.mode == 0
                && GameCanvas.markerUnit.sprite.animation == 0, 40000);
    }

    /** Moves the menu selection to entry with the down key and selects it. */
    protected static void choose(int entry) throws Exception
    {
        for (int i = 0; i < 12 && GameCanvas.menuSelection != entry; i++)
        {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Holds a key until the condition holds (pressing it again if a frame drops it). */
    protected static void hold(int key, Condition until) throws Exception
    {
        try
        {
            waitFor("key " + key + " to take effect", () -> {
                if (GameCanvas.keysDown == 0)
                {
                    canvas.keyPressed(key);
                }
                return until.holds();
            }, 10000);
        }
        finally
        {
            canvas.keyReleased(key);
        }
        waitFor("key " + key + " released", () -> GameCanvas.keyState == 0, 2000);
    }

    protected static void frames(int n) throws Exception
    {
        long end = GameCanvas.clock + n;
        waitFor(n + " frames", () -> GameCanvas.clock >= end, 5000);
    }

    /** Moves the cursor with the arrow keys to within 2 pixels of (x, y), as far as it goes. */
    protected static void cursorTo(int x, int y) throws Exception
    {
        Unit c = GameCanvas.markerUnit;
        for (int axis = 0; axis < 2; axis++)
        {
            boolean h = axis == 0;
            int to = h ? x : y;
            for (int n = 0, last = -1; n < 30; n++)
            {
                int at = h ? c.sprite.x : c.sprite.y;
                int d = to - at;
                if (Math.abs(d) <= 2 || at == last)
                {
                    break;
                }
                last = at;
                int key = h ? (d > 0 ? RIGHT : LEFT) : (d > 0 ? DOWN : UP);
                if (Math.abs(d) > 30)
                {
                    hold(key, () -> Math.abs(to - (h ? c.sprite.x : c.sprite.y)) <= 30);
                }
                else
                {
                    press(key);
                }
            }
        }
        frames(1);
    }

    /** Keeps the cursor on unit i until it shows animation anim for it (-1: an attack, 2 or 3). */
    protected static void aimAt(int i, int anim) throws Exception
    {
        Unit c = GameCanvas.markerUnit;
        Condition on = () -> c.target == i && (c.sprite.animation == anim || anim < 0 && (c.sprite.animation == 2 || c.sprite.animation == 3));
        for (int n = 0; n < 20 && !on.holds(); n++)
        {
            cursorTo(unit(i).getCenter(true), unit(i).getCenter(false));
        }
        assertTrue("cursor " + anim + " on unit " + i, on.holds());
    }

    /**
     * Attacks unit i with the selected hero, the cursor showing anim (as for aimAt), until it
     * dies; each shot or blow must hurt it.
     */
    protected static void attack(int i, int anim) throws Exception
    {
        Unit e = unit(i);
        for (int n = 0; n < 10 && !e.dead; n++)
        {
            int health = e.health;
            waitFor("the weapon", () -> unit(GameCanvas.selectedUnit).cooldown == 0 && Unit.attackDelay < 1, 2000);
            aimAt(i, anim);
            press(SELECT);
            waitFor("the attack to hurt unit " + i, () -> e.health < health, 3000);
        }
        assertTrue("unit " + i + " dead", e.dead);
    }

    /** Selects party unit i with key 0 (next unit). */
    protected static void select(int i) throws Exception
    {
        for (int n = 0; n < 3 && GameCanvas.selectedUnit != i; n++)
        {
            press(48);
            waitFor("the view to settle", () -> !GameCanvas.flags[8], 5000);
        }
    }

    /** Runs r on the display's event thread between two frames (to place a unit as a walk would). */
    protected static void between(Runnable r) throws Exception
    {
        onGameThread(() -> {
            r.run();
            return null;
        });
    }

    protected static Unit unit(int i)
    {
        return GameState.units[i];
    }
}
