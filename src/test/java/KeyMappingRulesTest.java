/*
 * Checks that each device key code maps to one bit in keysDown, whether the code is positive or
 * negative. Codes outside the map must give 0. The test runs on the high-score table, where only
 * code 22, the right soft key, leaves. Listing 22 last means the menu is left only once every
 * other code has been checked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyMappingRulesTest extends MenuHarness
{
    @Test
    public void deviceCodesMapToTheirBitsWithEitherSignAndOthersToNone() throws Exception
    {
        toMainMenu();
        choose(22); // the high-score table, where only the right soft key (last here) leaves
        awaitMenu(20);
        int[][] map = { { 1, 0x2 }, { 6, 0x4 }, { 2, 0x8 }, { 5, 0x10 }, { 20, 0x1 }, { 21, 0x20 }, { 42, 0x20000 },
                { 35, 0x40000 }, { 48, 0x80 }, { 49, 0x100 }, { 50, 0x200 }, { 51, 0x400 }, { 52, 0x800 },
                { 53, 0x1000 }, { 54, 0x2000 }, { 55, 0x4000 }, { 56, 0x8000 }, { 57, 0x10000 }, { 0, 0 }, { 3, 0 },
                { 7, 0 }, { 19, 0 }, { 23, 0 }, { 34, 0 }, { 47, 0 }, { 58, 0 }, { 99, 0 }, { 22, 0x40 } };
        for (int[] pair : map)
        {
            // keysDown is checked right after the call with no frame wait, so the press and the
            // release must update it at once.
            canvas.keyPressed(-pair[0]);
            assertEquals("code " + -pair[0], pair[1], GameCanvas.keysDown);
            canvas.keyReleased(-pair[0]);
            assertEquals(0, GameCanvas.keysDown);

            canvas.keyPressed(pair[0]);
            assertEquals("code " + pair[0], pair[1], GameCanvas.keysDown);
            // An unmapped code never reaches keyState, so the test waits for a frame to hold the
            // key only when the code is mapped.
            if (pair[1] != 0)
            {
                waitFor("a frame to hold " + pair[0], () -> GameCanvas.keyState == pair[1], 2000);
            }
            canvas.keyReleased(pair[0]);
            // The test waits for the release to reach a frame, so the next code starts with
            // keyState at 0.
            waitFor("a frame to see " + pair[0] + " released", () -> GameCanvas.keyState == 0, 2000);
        }
        awaitMenu(2);
    }
}
