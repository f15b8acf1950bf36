/*
 * Checks the high-score screen against the record. First it reads the ten default entries from the
 * stored table. It then opens the table and paints one frame into an offscreen 176x208 image. Each
 * drawn row is checked by measuring its run of white pixels and comparing that with measureText's
 * width for the expected name and score. Six rows show at a time, and scrolling to the end shows
 * entries 4 to 9.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HighScoresScreenTest extends MenuHarness
{
    static final String[] NAMES = { "Uli", "Tova", "Sami", "Rene", "Pia", "Otto", "Nora", "Mark", "Lena", "Ivo" };

    @Test
    public void tableShowsTheTenStoredDefaultEntriesSixAtATime() throws Exception
    {
        toMainMenu();
        String[] names = new String[10];
        long[] scores = storedTable(record(), names);
        for (int i = 0; i < 10; i++)
        {
            assertEquals(10000 - 1000 * i, scores[i]);
        }
        assertArrayEquals(NAMES, names);

        choose(22); // High scores
        awaitMenu(20);
        assertRowsShown(names, scores, 0);
        // Each DOWN press scrolls one row, and scrolling stops at 4, the last start that still
        // fills six rows (4 + 6 = 10).
        for (int i = 0; i < 5; i++)
        {
            press(DOWN);
        }
        assertEquals("scrolled to the last six", 4, GameCanvas.recordScroll);
        assertRowsShown(names, scores, 4);
    }

    /** Paints a frame; each text row shows the entry's name and score (glyphs are white blocks). */
    static void assertRowsShown(String[] names, long[] scores, int first) throws Exception
    {
        // paint is called on the game thread so that the frame is not drawn while a game frame is
        // changing the same state.
        Image image = Image.createImage(176, 208);
        onGameThread(() -> {
            canvas.paint(image.getGraphics());
            return null;
        });
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        // Names are measured in columns 40 to 119 and scores in columns 120 to 175.
        List<Integer> nameWidths = widths(rgb, 40, 120);
        List<Integer> scoreWidths = widths(rgb, 120, 176);
        assertEquals("rows", 6, nameWidths.size());
        for (int i = 0; i < 6; i++)
        {
            assertEquals(names[first + i], width(names[first + i]), (int) nameWidths.get(i));
            // Scores are compared by the width of their decimal text.
            assertEquals(width("" + scores[first + i]), (int) scoreWidths.get(i));
        }
    }

    static int width(String text) throws Exception
    {
        // The font argument is a Byte because reflective invoke unboxes it into a byte parameter;
        // an Integer would be rejected.
        return (Integer) call("measureText", text, (byte) 4);
    }

    /** Widths of the white runs in columns [x0, x1), one per text band above the soft keys. */
    static List<Integer> widths(int[] rgb, int x0, int x1)
    {
        List<Integer> bands = new ArrayList<Integer>();
        boolean inBand = false;
        // Rows from 185 down are left out, so the soft-key labels are not counted as a band.
        for (int y = 0; y < 185; y++)
        {
            int white = 0;
            for (int x = x0; x < x1; x++)
            {
                // The alpha byte is masked off, so only fully white RGB counts.
                white += (rgb[y * 176 + x] & 0xffffff) == 0xffffff ? 1 : 0;
            }
            // Only the first pixel row of each band is recorded. This works because glyphs are
            // solid blocks, so every pixel row of a text line has the same white count.
            if (white > 0 && !inBand)
            {
                bands.add(white);
            }
            inBand = white > 0;
        }
        return bands;
    }
}
