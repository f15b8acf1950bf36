/*
 * Checks that the language chosen at the first menu is saved in the record and loads a new text
 * bank. It then simulates a restart on the game thread by clearing the start state. The game
 * should then read the bank back from the record and load the texts again, reaching menu 1 with no
 * key pressed on the language menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Arrays;

import org.junit.Test;

public class LanguageChangeTest extends MenuHarness
{
    @Test
    public void chosenBankIsStoredAndReadAgainAtTheNextStart() throws Exception
    {
        awaitMenu(0);
        assertEquals("bank 0 preselected", 1, GameCanvas.menuSelection);
        Object bank0 = get("textChunks");
        // Entry 1 is bank 0, so two DOWN presses reach entry 3, which stores 2 in gameData[1].
        press(DOWN);
        press(DOWN);
        press(SELECT);
        awaitMenu(1);
        assertEquals(2, GameCanvas.gameData[1]);
        assertEquals("stored in the record", 2, record()[1]);
        // Only the reference is compared: any new textChunks object counts as reloaded.
        assertNotSame("texts reloaded from /texts2.bin", bank0, get("textChunks"));

        // The next start, as a new JVM would run it: blank state, splash, loader, menus.
        Object bank2 = get("textChunks");
        // Runs between two frames, so the next frame starts from phase 0 with progressStep 0 and
        // goes through the start again.
        onGameThread(() -> {
            Arrays.fill(GameCanvas.gameData, (byte) 0);
            GameCanvas.flags[0] = false;
            GameCanvas.progressStep = 0;
            GameCanvas.gamePhase = 0;
            return null;
        });
        // No key is pressed before this wait, so the game must pass the language menu by itself,
        // using the bank in the record.
        awaitMenu(1);
        assertEquals("bank read from the record", 2, GameCanvas.gameData[1]);
        assertNotSame("texts loaded again", bank2, get("textChunks"));
        press(SELECT);
        awaitMenu(2);
    }
}
