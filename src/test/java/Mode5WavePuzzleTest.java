/*
 * Starts stage 5 in play mode 5 and waits until the target wave has a period of at least 15. It
 * solves the puzzle, then checks that the player's amplitude and period equal the target's. The
 * stage must end on the won menu with outcome 2, and SELECT leads back to the stage menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Mode5WavePuzzleTest extends PlayHarness
{
    @Test
    public void stageFivesEventStartsThePuzzleWhichIsWonByMatchingTheWaves() throws Exception
    {
        toMainMenu();
        GameCanvas.gameData[6] = 7;
        selectStage(5);
        walkToEvent();
        press(SOFT_LEFT);
        awaitPlay(5);
        waitFor("the target wave drawn", () -> get("targetPeriod") >= 15, 5000);
        solveWavePuzzle();
        // Exact equality is required; a wave that is only close does not pass.
        assertEquals(get("targetAmplitude"), get("playerAmplitude"));
        assertEquals(get("targetPeriod"), get("playerPeriod"));
        waitFor("the won menu", () -> GameCanvas.gamePhase == 3 && GameCanvas.currentMenu == 18, 15000);
        assertEquals(2, GameCanvas.stageOutcome);
        press(SELECT);
        awaitMenu(7);
    }
}
