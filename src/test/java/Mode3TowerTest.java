/*
 * Starts stage 6 in play mode 3 and holds UP until the hero takes damage. It checks that the
 * view's vertical offset has moved up with the hero, then waits for the lost menu. Selecting the
 * default entry retries the stage. The retry must rebuild the stage: full health, the starting
 * height, the same number of units and the greeting again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Mode3TowerTest extends PlayHarness
{
    @Test
    public void theHeroClimbsTheTowerIsBeatenAndARetryRebuildsTheStage() throws Exception
    {
        toMainMenu();
        GameCanvas.gameData[6] = 7;
        selectStage(6);
        waitFor("the greeting", () -> GameCanvas.mode == 6, 10000);
        press(SOFT_LEFT);
        awaitPlay(3);
        // The units are counted before play changes anything, for the rebuild check after the
        // retry.
        int units = count();
        // The view's vertical offset is taken at the start of play, before the climb.
        int viewY = GameCanvas.drawOffsetY;
        hold(UP, () -> GameState.units[0].health < 100);
        assertTrue("the view climbs with the hero", GameCanvas.drawOffsetY < viewY);
        waitFor("the lost menu", () -> GameCanvas.gamePhase == 3 && GameCanvas.currentMenu == 17, 60000);

        // The lost menu's default entry restarts the same stage.
        press(SELECT);
        awaitPlay(3);
        Unit hero = GameState.units[0];
        assertEquals(100, hero.health);
        assertEquals(352, hero.sprite.y);
        assertEquals(units, count());
        waitFor("the greeting again", () -> GameCanvas.mode == 6, 10000);
    }

    private static int count()
    {
        int n = 0;
        for (Unit u : GameState.units)
        {
            n += u != null ? 1 : 0;
        }
        return n;
    }
}
