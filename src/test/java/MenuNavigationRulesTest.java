/*
 * Checks how the menus move the selection: entries whose value has bit 0x80 set are hidden and
 * skipped. UP from the first visible entry wraps to the last, and DOWN from the last wraps to the
 * first. On the stage menu the hidden entries sit at the end of the list, and wrapping passes over
 * them too.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuNavigationRulesTest extends MenuHarness
{
    @Test
    public void selectionWrapsAroundAndSkipsHiddenEntries() throws Exception
    {
        toMainMenu();
        // Main menu: 1 New game, [2 Continue], 3 Stages, [4 Load game], 5 Website, 6..10; [] hidden (0x80).
        assertEquals(0x80, GameCanvas.menuValues[2] & 0x80);
        assertEquals(0x80, GameCanvas.menuValues[4] & 0x80);
        // Ten entries, of which 2 and 4 are hidden, leaves 8 visible.
        assertEquals("visible entries", 8, GameCanvas.visibleEntryCount);
        assertEquals(1, GameCanvas.menuSelection);
        press(DOWN);
        assertEquals("hidden 2 skipped", 3, GameCanvas.menuSelection);
        press(DOWN);
        assertEquals("hidden 4 skipped", 5, GameCanvas.menuSelection);
        press(UP);
        press(UP);
        assertEquals(1, GameCanvas.menuSelection);
        press(UP);
        assertEquals("up from the first goes to the last", 10, GameCanvas.menuSelection);
        press(DOWN);
        assertEquals("down from the last goes to the first", 1, GameCanvas.menuSelection);

        // Stage select with three stages open: entries 4..7 hidden, at the end of the list.
        GameCanvas.gameData[6] = 3;
        // gameData[6] is set before the stage menu opens, so the menu is built with three stages
        // open and entries 4 to 7 hidden.
        choose(18); // Stages
        awaitMenu(7);
        assertEquals(3, GameCanvas.visibleEntryCount);
        assertEquals("starts on the last open stage", 3, GameCanvas.menuSelection);
        press(DOWN);
        // From entry 3, DOWN passes hidden entries 4 to 7 and wraps to entry 1.
        assertEquals("past the hidden tail to the first", 1, GameCanvas.menuSelection);
        press(UP);
        assertEquals("up wraps over the hidden tail", 3, GameCanvas.menuSelection);
    }
}
