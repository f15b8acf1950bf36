import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameState's walking and sight lines on stage 1's map (16-pixel tiles). */
public class PathAndSightRulesTest extends StagePlayHarness
{
    @Test
    public void tilesStopWalkersAndSightByKind() throws Exception
    {
        startStage();
        // Open ground: the target point itself.
        assertArrayEquals(new int[] { 40, 150 }, GameState.traceLine(40, 196, 40, 150, (byte) 0, false));
        assertTrue(GameState.hasLineOfSight((short) 40, (short) 196, (short) 40, (short) 150));
        // A rock (tile 14,7: x 224..239) stops both: the walk ends before it.
        int[] end = GameState.traceLine(200, 120, 260, 120, (byte) 0, false);
        assertTrue(end[0] >= 220 && end[0] < 224 && end[1] == 120);
        assertFalse(GameState.hasLineOfSight((short) 200, (short) 120, (short) 260, (short) 120));
        // Water (tile 11,9) stops walkers only, a bush (tile 9,7) sight only.
        assertTrue(GameState.traceLine(160, 150, 210, 150, (byte) 0, false)[0] < 176);
        assertTrue(GameState.hasLineOfSight((short) 160, (short) 150, (short) 210, (short) 150));
        assertArrayEquals(new int[] { 170, 120 }, GameState.traceLine(130, 120, 170, 120, (byte) 0, false));
        assertFalse(GameState.hasLineOfSight((short) 130, (short) 120, (short) 170, (short) 120));
    }
}
