/*
 * With gameData[6] set to 4, opens the stage menu and checks that the selection starts on entry 4
 * and cannot reach a locked entry. Picking it must set stage index 3, keep gameData[4] at 0, and
 * play in mode 3 with one hero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageSelectTest extends PlayHarness
{
    @Test
    public void theStageMenuOffersTheUnlockedStagesAndLoadsThePickedOneInItsMode() throws Exception
    {
        toMainMenu();
        GameCanvas.gameData[6] = 4;
        openStageMenu();
        assertEquals("on the last unlocked stage", 4, GameCanvas.menuSelection);
        press(DOWN);
        // Down from the last unlocked entry wraps to entry 1 instead of moving onto a locked one.
        assertEquals("stages 4..6 are locked", 1, GameCanvas.menuSelection);
        press(UP);
        assertEquals(4, GameCanvas.menuSelection);
        press(SELECT);
        awaitMenu(5);
        assertEquals(3, GameCanvas.stageIndex);
        assertEquals("not the story", 0, GameCanvas.gameData[4]);
        press(SELECT);
        awaitPlay(3);
        assertEquals(1, GameCanvas.heroCount);
        assertEquals(352, GameState.units[0].sprite.y);
    }
}
