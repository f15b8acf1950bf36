import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class HelpAndAboutPagesTest extends MenuHarness
{
    @Test
    public void helpPagesInstructionsAndAboutShowTheirTexts() throws Exception
    {
        toMainMenu();
        choose(24); // Help
        awaitMenu(9);
        choose(31); // How to play: one page per word of text 119 ("a b c d e "), texts 105..109
        awaitMenu(10);
        for (int page = 0; page < 5; page++)
        {
            assertEquals("page " + page, text(105 + page), shown());
            assertEquals("Next, none on the last page", page < 4 ? 54 : 0, GameCanvas.menuValues[1]);
            assertEquals("Back on the first page, else Previous", page == 0 ? 2 : 55, GameCanvas.menuValues[2]);
            press(SOFT_LEFT); // Next; nothing on the last page
        }
        assertEquals("stays on the last page", text(109), shown());
        press(SOFT_RIGHT); // Previous
        assertEquals(text(108), shown());
        for (int page = 3; page >= 0; page--)
        {
            press(SOFT_RIGHT); // Previous, and Back from page 0
        }
        awaitMenu(9);

        choose(30); // Controls: texts 67..95, one line each, 11 lines at a time
        awaitMenu(11);
        String all = "";
        for (int i = 67; i <= 95; i++)
        {
            all += text(i);
        }
        assertEquals(all, shown());
        assertEquals(29, GameCanvas.textLineCount);
        for (int i = 0; i < 19; i++)
        {
            press(DOWN);
        }
        assertEquals("scrolled to the last 11 lines", 18, GameCanvas.textScroll);
        press(SOFT_RIGHT);
        awaitMenu(9);
        press(SOFT_RIGHT);
        awaitMenu(2);

        choose(25); // About: texts 98..104, the version from game.jad after text 102
        awaitMenu(12);
        String version = null;
        for (String line : Files.readAllLines(Paths.get("game.jad")))
        {
            if (line.startsWith("MIDlet-Version:"))
            {
                version = line.substring(15).trim();
            }
        }
        assertEquals(text(98) + text(99) + text(100) + text(101) + text(102) + version + text(103) + text(104), shown());
        assertEquals(text(102) + version, ((String[]) get("textLines"))[4]);
    }

    static String text(int id) throws Exception
    {
        return (String) call("getText", id);
    }

    /** The wrapped lines the menu shows, joined (a line keeps its trailing space). */
    static String shown() throws Exception
    {
        String[] lines = (String[]) get("textLines");
        String joined = "";
        for (int i = 0; i < GameCanvas.textLineCount; i++)
        {
            joined += lines[i];
        }
        return joined;
    }
}
