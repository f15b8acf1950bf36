/*
 * Starts a new game from the menus and follows the loading bar until play begins. It records the
 * highest load step seen during the loading phase. It then checks that stage 1 starts with three
 * heroes of type 0, variants 0 to 2, all visible inside the view, and that unit 3 is on side 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameToPlayTest extends StagePlayHarness
{
    @Test
    public void newGameLoadsStageOneToTheEndOfTheBarAndPlayStartsWithTheParty() throws Exception
    {
        awaitMenu(0);
        press(SELECT);
        awaitMenu(1);
        press(SELECT);
        awaitMenu(2);
        choose(1);
        awaitMenu(5);
        press(SELECT);
        // The bar fills progressStep * 168 / progressTotal pixels: 42 load steps.
        int[] last = { 0 };
        waitFor("play", () -> {
            if (GameCanvas.gamePhase == 5)
            {
                last[0] = Math.max(last[0], GameCanvas.progressStep);
            }
            return GameCanvas.gamePhase == 2;
        }, 40000);
        // The last step may pass between 5 ms polls, so 41 of 42 steps is accepted: 41 * 168 / 42
        // = 164 of 168 pixels.
        assertTrue("bar at step " + last[0], last[0] >= 41 && GameCanvas.progressTotal == 42);
        awaitPlay();
        assertEquals(0, GameCanvas.stageIndex);
        assertEquals(3, GameCanvas.heroCount);
        for (int i = 0; i < 3; i++)
        {
            Unit hero = unit(i);
            assertEquals(0, hero.type);
            assertEquals(i, hero.variant);
            // Screen position is world position minus the view offset; the hero must lie within
            // 176 by 171 pixels.
            int x = hero.sprite.x - GameCanvas.drawOffsetX;
            int y = hero.sprite.y - GameCanvas.drawOffsetY;
            assertTrue("hero " + i + " in view", x >= 0 && x < 176 && y >= 0 && y < 171 && hero.visible);
        }
        assertTrue(GameState.units.length > 3 && unit(3).side == 2);
    }
}
