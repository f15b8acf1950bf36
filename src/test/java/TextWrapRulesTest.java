/*
 * Checks text layout against the glyph widths in the game's tables. measureText folds letters to
 * one case, counts a space as 2 pixels, skips newline and carriage return, and uses bold widths
 * for font 5. wrapText with two arguments fills textLines for menus, while its five-argument form
 * returns dialog text with line and page markers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TextWrapRulesTest extends MenuHarness
{
    static int w(char c)
    {
        // A glyph's width is found through charMap, which turns the character into the index into
        // the width table.
        return GameCanvas.glyphWidths[GameCanvas.charMap[c]];
    }

    @Test
    public void measureFoldsCaseCountsSpacesAsTwoAndSkipsControlCodes() throws Exception
    {
        awaitMenu(0);
        // For "Ab c.", 'A' is measured as 'a' and the space adds 2, with nothing added between
        // glyphs.
        assertEquals(w('a') + w('b') + 2 + w('c') + w('.'), call("measureText", "Ab c.", (byte) 4));
        assertEquals(call("measureText", "mixed", (byte) 4), call("measureText", "MiXeD", (byte) 4));
        assertEquals(w('a') + w('b'), call("measureText", "a\nb\r", (byte) 4));
        int bold = GameCanvas.boldGlyphWidths[GameCanvas.charMap['a']];
        assertEquals("font 5 has its own widths", 2 * bold, call("measureText", "aa", (byte) 5));
    }

    /** Menu text: a line takes words while their width, its trailing space aside, stays <= max. */
    @Test
    public void menuLinesBreakBeforeTheWordThatWouldPassTheWidth() throws Exception
    {
        awaitMenu(0);
        String text = "aaaa bbbb cccc dddd"; // each word 4 glyphs, spaces 2 px
        // Two words and the space between them come exactly to the limit, so two words share a
        // line; one pixel less leaves one word a line.
        int two = 2 * 4 * w('a') + 2;
        assertArrayEquals(new String[] { "aaaa bbbb ", "cccc dddd" }, menuLines(text, two));
        assertArrayEquals(new String[] { "aaaa ", "bbbb ", "cccc ", "dddd" }, menuLines(text, two - 1));
    }

    static String[] menuLines(String text, int max) throws Exception
    {
        return onGameThread(() -> {
            // Clearing the count before the call makes textLines start at index 0, so only this
            // call's lines are copied.
            GameCanvas.textLineCount = 0;
            call("wrapText", text, max);
            String[] lines = Arrays.copyOf((String[]) get("textLines"), GameCanvas.textLineCount);
            GameCanvas.textLineCount = 0;
            return lines;
        });
    }

    /** Dialog text: "\n" between lines, "\n\r" after every pageHeight / 8 lines and at the end. */
    @Test
    public void dialogTextBreaksLinesBelowMaxLenAndPagesEveryFewLines() throws Exception
    {
        awaitMenu(0);
        String text = "aaaa bbbb cccc dddd eeee ffff gggg hhhh iiii";
        // Two words with a space after each measure 8w + 4. One pixel more lets two words share a
        // line; at exactly that width only the last line, "hhhh iiii" (8w + 2, no trailing space),
        // still holds two.
        int two = 2 * (4 * w('a') + 2);
        // pageHeight 16 gives 16 / 8 = 2 lines a page, so the five lines here make three pages.
        assertEquals("aaaa bbbb \ncccc dddd \n\reeee ffff \ngggg hhhh \n\riiii\n\r", dialog(text, 16, two + 1));
        assertEquals("two pages counted past the first", 2, GameCanvas.pagesLeft);
        assertEquals("aaaa \nbbbb \n\rcccc \ndddd \n\reeee \nffff \n\rgggg \nhhhh iiii\n\r", dialog(text, 16, two));
        // Empty text still ends with a page marker.
        assertEquals("\n\r", dialog("", 16, two));
    }

    static String dialog(String text, int pageHeight, int maxLen) throws Exception
    {
        return onGameThread(() -> {
            // pagesLeft is reset first so the assertion reads only this call's count.
            GameCanvas.pagesLeft = 0;
            return (String) call("wrapText", GameCanvas.screenGraphics, text, pageHeight, (byte) 4, maxLen);
        });
    }
}
