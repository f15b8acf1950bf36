/** Menus to a stage, walking to its event, and the game's private counters (story and mini-game tests). */
public abstract class PlayHarness extends StagePlayHarness
{
    /** Main menu "stages" (entry 3). */
    protected static void openStageMenu() throws Exception
    {
        while (GameCanvas.menuSelection != 3)
        {
            press(DOWN);
        }
        press(SELECT);
        awaitMenu(7);
    }

    /** The stage menu, stage p, its intro, until it plays. */
    protected static void selectStage(int p) throws Exception
    {
        openStageMenu();
        while (GameCanvas.menuSelection != p + 1)
        {
            press(DOWN);
        }
        press(SELECT);
        awaitMenu(5);
        press(SELECT);
        awaitPlay(GameCanvas.stageModes[p]);
    }

    protected static void awaitPlay(int mode) throws Exception
    {
        waitFor("mode " + mode + " in play", () -> GameCanvas.gamePhase == 2 && GameCanvas.mode == mode, 60000);
    }

    /** Mode 5: steers the player's wave (up/down its amplitude, right/left its period) onto the target. */
    protected static void solveWavePuzzle() throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (get("puzzleState") == 0 && System.currentTimeMillis() < end)
        {
            int da = get("targetAmplitude") - get("playerAmplitude");
            int dp = get("targetPeriod") - get("playerPeriod");
            if (da == 0 && dp == 0)
            {
                waitFor("the puzzle solved", () -> get("puzzleState") != 0, 2000);
                break;
            }
            press(da > 0 ? UP : (da < 0 ? DOWN : (dp > 0 ? RIGHT : LEFT)));
        }
    }

    /** Holds key (pressing it again when the game drops it) until the condition holds. */
    protected static void hold(int key, Condition until) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!until.holds())
        {
            if (GameCanvas.keysDown == 0 && GameCanvas.busyFrames <= 0)
            {
                canvas.keyPressed(key);
            }
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out holding key " + key);
            }
            Thread.sleep(5);
        }
        canvas.keyReleased(key);
        waitFor("key " + key + " released", () -> GameCanvas.keyState == 0, 2000);
    }

    /** In a field stage, sends hero 0 along the road onto the event's trigger; returns when the dialog shows. */
    protected static void walkToEvent() throws Exception
    {
        hold(RIGHT, () -> GameCanvas.markerUnit.sprite.x >= 100);
        press(SELECT);
        waitFor("the event's dialog", () -> GameCanvas.mode == 6, 20000);
    }

    protected static int get(String name) throws Exception
    {
        return ((Number) field(name).get(null)).intValue();
    }
}
