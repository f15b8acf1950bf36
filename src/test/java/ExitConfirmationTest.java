/*
 * Checks that Exit first opens a confirmation menu. No returns to the main menu with nothing ended
 * or destroyed. Yes ends the game loop, saves the settings and destroys the MIDlet. The destroyed
 * helper reads MIDlet's destroyed field by reflection on CMIDlet.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitConfirmationTest extends MenuHarness
{
    @Test
    public void exitAsksFirstThenEndsTheLoopAndDestroysTheMidlet() throws Exception
    {
        toMainMenu();
        choose(26); // Exit
        awaitMenu(13);
        press(SOFT_RIGHT); // No
        awaitMenu(2);
        assertFalse(GameCanvas.exitRequested);
        assertFalse(destroyed());

        choose(23); // Options: sound off, which only the exit saves
        awaitMenu(8);
        press(SELECT);
        press(SOFT_RIGHT);
        awaitMenu(2);
        // Before the exit the saved settings still hold 0 in their first byte.
        assertEquals(0, record()[0]);
        choose(26);
        awaitMenu(13);
        canvas.keyPressed(SELECT); // Yes; no frame follows once the loop has ended
        waitFor("the MIDlet destroyed after the loop", ExitConfirmationTest::destroyed, 5000);
        assertTrue(GameCanvas.exitRequested);
        // After the exit the first byte holds 1.
        assertEquals("settings saved", 1, record()[0]);
    }

    static boolean destroyed() throws Exception
    {
        // setAccessible lets reflection read the field whatever its declared access.
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(CMIDlet.instance);
    }
}
