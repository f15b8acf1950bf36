/*
 * Opens all seven stages, starts stage 3 and walks up until a talk starts. It skips the talk and
 * checks that play mode 1 begins with 31 units. The pointer is then moved to the top row and fired
 * once. The run must end on the lost menu, with outcome 4 and fewer than 30 kills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Mode1GalleryTest extends PlayHarness
{
    @Test
    public void stageThreesEventStartsTheGalleryWhereCrossersWearTheHeroDown() throws Exception
    {
        toMainMenu();
        GameCanvas.gameData[6] = 7;
        selectStage(3);
        // UP is held until the mode turns 6, a talk.
        hold(UP, () -> GameCanvas.mode == 6);
        press(SOFT_LEFT);
        awaitPlay(1);
        assertEquals(31, GameCanvas.unitCount);
        // The pointer on the top row shoots what walks under it.
        hold(UP, () -> GameCanvas.markerUnit.sprite.y <= 76);
        press(SELECT);
        waitFor("a hit", () -> GameCanvas.killCount > 0, 30000);
        waitFor("the lost menu", () -> GameCanvas.gamePhase == 3 && GameCanvas.currentMenu == 17, 90000);
        // The run is lost before 30 kills are made.
        assertTrue(GameCanvas.killCount < 30);
        assertEquals(4, GameCanvas.stageOutcome);
    }
}
