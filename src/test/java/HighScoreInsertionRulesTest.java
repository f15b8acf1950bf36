/*
 * Checks the rules by which addHighScore places a score, calling it directly on GameCanvas's
 * static table with no menus involved. The table starts from the ten defaults. Equal scores keep
 * the older entry first, and a full table drops its last entry. A score below the last entry of a
 * full table is left out, while a table that is not yet full gains an entry even for a low score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreInsertionRulesTest
{
    static void add(String name, int score) throws Exception
    {
        // The field is a short; every score used here fits within its range.
        GameCanvas.totalScore = (short) score;
        MenuHarness.call("addHighScore", name);
    }

    static void assertTable(String... expected)
    {
        String[] shown = new String[GameCanvas.gameData[10]];
        for (int i = 0; i < shown.length; i++)
        {
            shown[i] = GameCanvas.recordNames[i] + " " + GameCanvas.recordScores[i];
        }
        assertArrayEquals(expected, shown);
    }

    @Test
    public void scoreLandsInOrderAfterEqualOnesAndAFullTableDropsItsLast() throws Exception
    {
        // The table is reset to the ten defaults, 10000 down to 1000 in steps of 1000. gameData[9]
        // becomes the icon of each entry added after this.
        MenuHarness.call("resetHighScores");
        GameCanvas.gameData[9] = 2;
        add("New", 5500);
        add("Tie", 7000);
        // At this point the table is full and ends at Mark 3000, so 999 is not added.
        add("Low", 999);
        assertTable("Uli 10000", "Tova 9000", "Sami 8000", "Rene 7000", "Tie 7000", "Pia 6000", "New 5500", "Otto 5000",
                "Nora 4000", "Mark 3000");
        assertEquals("icon from gameData[9]", 2, GameCanvas.recordLevels[6]);
        assertEquals(0, GameCanvas.recordLevels[7]);

        // Setting the count to 3 leaves Uli, Tova and Sami. Mid lands between Tova and Sami, and
        // End 100 is appended because the table still has room.
        GameCanvas.gameData[10] = 3; // a table not yet full grows
        add("Mid", 8500);
        add("End", 100);
        assertTable("Uli 10000", "Tova 9000", "Mid 8500", "Sami 8000", "End 100");
    }
}
