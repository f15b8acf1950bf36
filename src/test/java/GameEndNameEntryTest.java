/*
 * Plays a full run's last stage and checks the game's end, then the name entry and the stored
 * high-score table. Progress is written straight into GameCanvas on the game thread, so stage 7
 * comes next. The stage is won by killing its flag-1 units, skipping any talks along the way. From
 * the end screen the test enters a name and rebuilds the expected table from the ten default
 * entries. It then compares that table with the stored record and with the in-memory arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameEndNameEntryTest extends MenuHarness
{
    @Test
    public void winningTheLastStageEndsTheRunAndTheEnteredNameJoinsTheTable() throws Exception
    {
        awaitMenu(0);
        press(SELECT);
        awaitMenu(1);
        // Written between two frames on the game thread, so no frame sees some of these values
        // changed and others not; the sound choice that follows saves them in the record.
        onGameThread(() -> { // the story as the game keeps it once six stages are cleared: the last one next
            GameCanvas.gameData[2] = 6;
            GameCanvas.gameData[4] = 1;
            GameCanvas.gameData[5] = 1;
            GameCanvas.gameData[6] = 7;
            GameCanvas.gameData[7] = 3;
            GameCanvas.gameData[8] = 7;
            GameCanvas.gameData[9] = 4;
            GameCanvas.totalScore = 5500;
            return null;
        });
        press(SELECT); // sound on; saves the record
        awaitMenu(2);
        choose(17); // Continue
        awaitMenu(6); // briefing of stage 7
        press(SELECT);
        waitFor("stage 7 in play", () -> GameCanvas.gamePhase == 2 && GameCanvas.stageIndex == 6, 60000);
        onGameThread(() -> { // the two targets fall
            for (Unit u : GameState.units)
            {
                if (u != null && (u.flags & 1) != 0)
                {
                    u.die();
                }
            }
            return null;
        });
        // Up to five talks may come before the results; each one is skipped by holding the left
        // soft key until the mode leaves 6, and the loop stops as soon as menu 18 shows.
        for (int i = 0; i < 5 && GameCanvas.currentMenu != 18; i++)
        {
            waitFor("a talk or the results", () -> GameCanvas.mode == 6 || GameCanvas.currentMenu == 18, 20000);
            if (GameCanvas.mode == 6)
            {
                pressUntil(SOFT_LEFT, "the talk skipped", () -> GameCanvas.mode != 6);
            }
        }
        awaitMenu(18); // Stage complete
        // Read while the results show, as the value the new entry's icon is checked against at the
        // end.
        int clean = GameCanvas.gameData[9];
        press(SELECT);
        awaitMenu(19); // The end
        assertEquals("run over", -1, GameCanvas.gameData[2]);
        assertEquals("run completed, stored", 1, record()[3]);
        assertNotNull("end picture", GameCanvas.images[2]);
        // Captured before the name is entered, because entering it sets totalScore to 0, as the
        // last assert checks.
        int score = GameCanvas.totalScore;
        press(SELECT);
        awaitMenu(4); // name entry, AAAA
        // Each letter starts at A; UP steps the first one to B, RIGHT moves to the second letter,
        // and DOWN from A wraps to Z, giving BZAA.
        press(UP); // B
        press(RIGHT);
        press(DOWN); // Z
        press(SELECT);
        awaitMenu(2);

        String[] names = { "Uli", "Tova", "Sami", "Rene", "Pia", "Otto", "Nora", "Mark", "Lena", "Ivo" };
        long[] scores = { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000 };
        // The new entry goes after every default with an equal or higher score; a run score of
        // 5500, for example, passes 10000 to 6000 and stops at index 5, Otto.
        int at = 0;
        while (scores[at] >= score)
        {
            at++;
        }
        // The entries from at onward shift down one place, and the tenth entry, Ivo, falls off the
        // table.
        System.arraycopy(names, at, names, at + 1, 9 - at);
        System.arraycopy(scores, at, scores, at + 1, 9 - at);
        names[at] = "BZAA";
        scores[at] = score;
        String[] stored = new String[10];
        // storedTable fills stored with the record's names while it returns the scores, so the
        // names can only be compared after this line.
        assertArrayEquals("stored scores", scores, storedTable(record(), stored));
        assertArrayEquals("stored names, Ivo dropped", names, stored);
        assertArrayEquals(names, GameCanvas.recordNames);
        assertEquals("icon: the clean stages", clean, GameCanvas.recordLevels[at]);
        assertEquals("not entered twice", 0, GameCanvas.totalScore);
    }
}
