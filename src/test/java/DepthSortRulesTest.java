/*
 * Checks GameCanvas's quickSort, called by reflection through MenuHarness.call, for every length 0
 * to 40 and five key patterns. Each array has two trailing slots outside the range [0, n-1]. The
 * first n indexes must be a permutation, each key must match its original slot and keys must
 * ascend. Both trailing keys and indexes must stay unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class DepthSortRulesTest
{
    /** sortUnits' quickSort: keys ascending in [low, high], indexes moved in step, the rest untouched. */
    @Test
    public void quickSortOrdersKeysAndCarriesTheirIndexes() throws Exception
    {
        // A fixed seed keeps every run on the same keys.
        Random random = new Random(11);
        for (int n = 0; n <= 40; n++)
        {
            for (int kind = 0; kind < 5; kind++)
            {
                int[] keys = new int[n + 2];
                for (int i = 0; i < keys.length; i++)
                {
                    // Kind 0 gives many duplicates, 1 ascending, 2 descending, 3 all equal and 4 a
                    // wide spread that includes negatives.
                    keys[i] = kind == 0 ? random.nextInt(5) : kind == 1 ? i : kind == 2 ? -i : kind == 3 ? 7
                            : random.nextInt(400) - 200;
                }
                GameCanvas.sortKeys = keys.clone();
                GameCanvas.sortIndexes = new short[n + 2];
                for (short i = 0; i < n + 2; i++)
                {
                    GameCanvas.sortIndexes[i] = i;
                }
                // With n of 0 the range is 0 to -1, so nothing may move.
                MenuHarness.call("quickSort", 0, n - 1);
                boolean[] seen = new boolean[n];
                for (int i = 0; i < n; i++)
                {
                    int from = GameCanvas.sortIndexes[i];
                    // Catches an index that is repeated or taken from a trailing slot.
                    assertTrue(from < n && !seen[from]);
                    seen[from] = true;
                    assertEquals("key travels with its index", keys[from], GameCanvas.sortKeys[i]);
                    assertTrue("ascending, n " + n, i == 0 || GameCanvas.sortKeys[i - 1] <= GameCanvas.sortKeys[i]);
                }
                for (int i = n; i < n + 2; i++)
                {
                    assertEquals("outside the range", keys[i], GameCanvas.sortKeys[i]);
                    assertEquals(i, GameCanvas.sortIndexes[i]);
                }
            }
        }
    }
}
