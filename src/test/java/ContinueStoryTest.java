/*
 * Drives the game by key presses to check that Continue opens the stage held in a story record
 * written straight into GameCanvas.gameData, and that winning that stage moves the record on. The
 * record is written while menu 1 is shown, before SELECT leads to the main menu. PlayHarness
 * helpers then trigger the event and solve the wave puzzle.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueStoryTest extends PlayHarness
{
    @Test
    public void continueLoadsTheStoryStageAndAWonStageMovesTheStoryOn() throws Exception
    {
        awaitMenu(0);
        press(SELECT);
        awaitMenu(1);
        // The record of a story under way at stage 5.
        byte[] d = GameCanvas.gameData;
        d[4] = 1;
        d[5] = 1;
        d[3] = 0;
        d[2] = 5;
        d[7] = 0;
        d[6] = 6;
        press(SELECT);
        awaitMenu(2);
        // One DOWN from the top entry must land on the continue entry, index 2.
        press(DOWN);
        assertEquals("continue", 2, GameCanvas.menuSelection);
        press(SELECT);
        awaitMenu(6);
        assertEquals(5, GameCanvas.stageIndex);
        press(SELECT);
        awaitPlay(0);

        walkToEvent();
        press(SOFT_LEFT);
        awaitPlay(5);
        solveWavePuzzle();
        waitFor("the stage's status text", () -> GameCanvas.gamePhase == 4, 15000);
        // The win moves story position 5 to 6, sets its mode to 3 and raises unlocked from 6 to 7.
        assertEquals("story position", 6, d[2]);
        assertEquals("its mode", 3, d[7]);
        assertEquals("unlocked", 7, d[6]);
        // SELECT is pressed until the status text is gone.
        while (GameCanvas.gamePhase == 4)
        {
            press(SELECT);
        }
        awaitMenu(18);
        press(SELECT);
        awaitMenu(5);
        press(SELECT);
        awaitPlay(3);
        assertEquals(6, GameCanvas.stageIndex);
    }
}
