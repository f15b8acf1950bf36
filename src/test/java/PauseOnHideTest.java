/*
 * Starts stage 1 and lets the play clock run, then calls hideNotify on the game thread. The game
 * must switch at once to the pause menu. The test then calls showNotify and moves through the
 * menu, checking that the play clock stays still. Choosing Continue resumes play, and the clock
 * must move again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseOnHideTest extends MenuHarness
{
    @Test
    public void hidingDuringPlayOpensThePauseMenuAndResumeReturnsToPlay() throws Exception
    {
        toMainMenu();
        choose(16); // New game
        awaitMenu(5); // briefing
        press(SELECT);
        waitFor("stage 1 in play", () -> GameCanvas.gamePhase == 2, 60000);
        long before = GameCanvas.clock;
        // The clock must be seen moving first, so that a stopped clock later means something.
        waitFor("the play clock", () -> GameCanvas.clock > before + 2, 5000);

        onGameThread(() -> {
            canvas.hideNotify(); // the host hides the app
            return null;
        });
        // This is checked just as the call returns, so hideNotify must change the phase and menu
        // before it returns, not in a later frame.
        assertEquals(3, GameCanvas.gamePhase);
        assertEquals("pause menu", 14, GameCanvas.currentMenu);
        onGameThread(() -> {
            canvas.showNotify(); // and shows it again
            return null;
        });
        long paused = GameCanvas.clock;
        assertEquals(17, GameCanvas.menuValues[GameCanvas.menuSelection]); // Continue
        press(DOWN);
        // Each press waits for frames to see the key, so the menu frames do run while the clock is
        // checked below.
        press(UP);
        assertEquals("no play frames under the menu", paused, GameCanvas.clock);
        // Continue clears the keys in its own frame, so the key is held until play resumes rather
        // than passed through press.
        pressUntil(SELECT, "play resumed", () -> GameCanvas.gamePhase == 2);
        waitFor("the play clock again", () -> GameCanvas.clock > paused + 2, 5000);
    }
}
