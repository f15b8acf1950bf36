import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageWonTest extends StagePlayHarness
{
    @Test
    public void destroyingTheFlaggedLeaderShowsTheReportThenTheResultMenu() throws Exception
    {
        winFirstStage();
        // The report of stage 1 won, then the rows: kills (10 points each) and the total with
        // 500 for the win and 100 a survivor; the story goes on to stage 2.
        assertEquals(179, GameCanvas.endTextId);
        assertTrue(GameCanvas.dialogText.length() > 0);
        assertTrue(GameCanvas.statTotals[0] >= 1);
        assertTrue(GameCanvas.statTotals[5] >= 800 + 10);
        assertEquals(GameCanvas.statTotals[5], GameCanvas.totalScore);
        assertEquals(1, GameCanvas.gameData[2]);
    }
}
