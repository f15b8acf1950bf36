/*
 * Walks from the splash through the language and sound menus with select alone and checks that the
 * main menu, menu 2, is reached.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness
{
    @Test
    public void splashThenLanguageAndSoundMenusLeadToTheMainMenu() throws Exception
    {
        awaitMenu(0);
        press(SELECT);
        awaitMenu(1);
        press(SELECT);
        awaitMenu(2);
        assertEquals(2, GameCanvas.currentMenu);
    }
}
