/*
 * Records each unit's start position in stage 1 and drops the fighter to 1 health beside an enemy.
 * It waits for the lost report (text 180) and picks retry in menu 17, then expects the same units
 * back at full health and at their start positions.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageLostRetryTest extends StagePlayHarness
{
    @Test
    public void aFallenHeroLosesTheStageAndRetryRebuildsIt() throws Exception
    {
        startStage();
        int n = GameState.units.length;
        // Positions are kept as pairs: unit i's x at 2i, its y at 2i + 1.
        int[] start = new int[n * 2];
        for (int i = 0; i < n; i++)
        {
            start[2 * i] = unit(i).sprite.x;
            start[2 * i + 1] = unit(i).sprite.y;
        }
        // The fighter, worn down to 1, stands next to an enemy.
        between(() -> {
            unit(0).health = 1;
            unit(0).setPos(250, 200);
        });
        waitFor("the lost report", () -> GameCanvas.gamePhase == 4, 20000);
        assertEquals(180, GameCanvas.endTextId);
        press(SELECT);
        awaitMenu(17);
        choose(1);
        awaitPlay();
        assertEquals(n, GameState.units.length);
        for (int i = 0; i < n; i++)
        {
            Unit u = unit(i);
            assertEquals(u.maxHealth, u.health);
            assertEquals(start[2 * i], u.sprite.x);
            assertEquals(start[2 * i + 1], u.sprite.y);
        }
    }
}
