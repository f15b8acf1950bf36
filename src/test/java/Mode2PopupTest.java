/*
 * Covers play mode 2 on stage 4. The first pop-up is left alone until it strikes the hero, and the
 * test checks that the strike is counted. After that it loops, finding any unit that has popped up
 * and steering the grid cursor to that unit's cell. It waits for the gun to be ready and fires,
 * repeating until play ends. The stage must end on the won menu with 40 kills and at least one
 * strike in the results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Mode2PopupTest extends PlayHarness
{
    @Test
    public void stageFoursEventStartsThePopupGridWhoseStrikesAreDeductedAndWhichIsWonByShootingAllForty() throws Exception
    {
        toMainMenu();
        GameCanvas.gameData[6] = 7;
        selectStage(4);
        walkToEvent();
        press(SOFT_LEFT);
        awaitPlay(2);
        assertEquals(41, GameCanvas.unitCount);
        // The first pop-up is let be: it strikes the hidden hero, a deduction in the HUD's second counter.
        int health = GameState.units[0].health;
        waitFor("a strike", () -> GameState.units[0].health < health, 20000);
        // Read on the game thread so the counter is taken between frames.
        assertEquals(1, (int) onGameThread(() -> (int) GameCanvas.statCounts[4]));
        long end = System.currentTimeMillis() + 120000;
        // The loop ends when play stops or after 120 s, whichever comes first.
        while (GameCanvas.gamePhase == 2 && System.currentTimeMillis() < end)
        {
            Unit up = popped();
            if (up == null)
            {
                Thread.sleep(5);
                continue;
            }
            // The grid cursor: column scrollTargetX, row scrollTargetY, cell markerUnit.frame.
            int cell = up.frame;
            // Cells are numbered row by row in three columns; cell 7, for example, is column 1,
            // row 2. The column is matched first, then the row.
            while (GameCanvas.scrollTargetX != cell % 3)
            {
                press(GameCanvas.scrollTargetX < cell % 3 ? RIGHT : LEFT);
            }
            while (GameCanvas.scrollTargetY != cell / 3)
            {
                press(GameCanvas.scrollTargetY < cell / 3 ? DOWN : UP);
            }
            assertEquals(cell, GameCanvas.markerUnit.frame);
            // Waiting for cooldown 0 makes sure the SELECT press fires a shot.
            waitFor("the gun ready", () -> GameState.units[0].cooldown == 0, 3000);
            press(SELECT);
            // A raised cooldown shows the shot went off; leaving play covers the final kill, after
            // which the cooldown may not be seen.
            waitFor("the shot", () -> GameState.units[0].cooldown > 0 || GameCanvas.gamePhase != 2, 3000);
        }
        waitFor("the won menu", () -> GameCanvas.gamePhase == 3 && GameCanvas.currentMenu == 18, 15000);
        assertEquals(40, GameCanvas.killCount);
        assertTrue("result row 4 counts the strikes", GameCanvas.statTotals[4] >= 1);
    }

    private static Unit popped()
    {
        // The loop starts at 1, so the hero in slot 0 is never returned; the first unit that is
        // visible, alive and has no delay left counts as popped up.
        for (int i = 1; GameState.units != null && i < GameState.units.length; i++)
        {
            Unit u = GameState.units[i];
            if (u != null && u.visible && !u.dead && u.delay == 0)
            {
                return u;
            }
        }
        return null;
    }
}
