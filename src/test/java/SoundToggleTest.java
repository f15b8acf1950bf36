/*
 * Sets sound through the start menu, then through the options menu, checking gameData[0] and the
 * record's first byte (1 off, 0 on). It also checks that a player exists only while sound is on
 * and that a track asked for while sound is off stays silent. Last, it turns sound on, plays stage
 * 1, quits, and expects the main menu's track playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundToggleTest extends MenuHarness
{
    @Test
    public void soundOffIsStoredAndSilencesTracksUntilSwitchedOnInOptions() throws Exception
    {
        awaitMenu(0);
        press(SELECT);
        awaitMenu(1);
        choose(11); // "Sound off"
        awaitMenu(2);
        assertEquals(1, GameCanvas.gameData[0]);
        assertEquals("stored in the record", 1, record()[0]);
        assertNull("the main menu's track 0 did not start", GameCanvas.player);

        choose(23); // Options
        awaitMenu(8);
        // menuValues[1] holds the entry's text id: 11 while sound is off, 10 while on.
        assertEquals("entry shows Sound off", 11, GameCanvas.menuValues[1]);
        press(SELECT);
        assertEquals(0, GameCanvas.gameData[0]);
        assertEquals("entry shows Sound on", 10, GameCanvas.menuValues[1]);
        assertNotNull("track 0 started", GameCanvas.player);
        assertEquals(0, GameCanvas.currentTrack);

        // Selecting the same entry again toggles sound off, which stops and drops the player at
        // once.
        press(SELECT);
        assertEquals(1, GameCanvas.gameData[0]);
        assertNull("player stopped and closed", GameCanvas.player);
        press(SOFT_RIGHT); // Back: the main menu asks for track 0 again
        awaitMenu(2);
        assertNull("playTrack does nothing while sound is off", GameCanvas.player);

        choose(23); // Options: sound on again, then a stage quit to the main menu
        awaitMenu(8);
        press(SELECT);
        press(SOFT_RIGHT);
        awaitMenu(2);
        choose(16); // New game
        awaitMenu(5);
        press(SELECT);
        // Waiting for the clock to pass 2 makes sure the stage has run some frames, not just
        // switched to play.
        waitFor("stage 1 in play", () -> GameCanvas.gamePhase == 2 && GameCanvas.clock > 2, 60000);
        quitToMainMenu();
        assertNotNull("the main menu's track 0 plays after the stage is unloaded", GameCanvas.player);
    }
}
