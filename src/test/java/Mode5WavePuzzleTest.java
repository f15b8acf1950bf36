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
        waitFor("the target wave drawn", () -> get("blinkState") >= 15, 5000);
        solveWavePuzzle();
        assertEquals(get("blinkTimer"), get("boxTop"));
        assertEquals(get("blinkState"), get("boxHeight"));
        waitFor("the won menu", () -> GameCanvas.volume == 3 && GameCanvas.menuFirst == 18, 15000);
        assertEquals(2, GameCanvas.dialogContext);
        press(SELECT);
        awaitMenu(7);
    }
}
