/*
 * Checks the layout of the single save record. It fills the settings bytes, player name, total
 * score and ten-row score table on the game thread, has syncRecords (true) write them, and
 * compares the record byte by byte. It then clears every field and calls syncRecords (false) to
 * read them back from store "DF", expecting the original values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordLayoutRulesTest extends MenuHarness
{
    static final byte[] HEADER = { 1, 3, 2, 0, 1, 1, 4, 0, 3, 2, 10, 100 };

    @Test
    public void savedRecordHoldsSettingsNameTotalAndTableAndReadsBack() throws Exception
    {
        toMainMenu();
        String[] names = new String[10];
        long[] scores = new long[10];
        byte[] icons = new byte[10];
        for (int i = 0; i < 10; i++)
        {
            // Names run "N0", "Nx1", "Nxy2", "Nxyz3", then "N4" as i % 4 wraps, so the rows hold
            // names of different lengths.
            names[i] = "N" + "xyz".substring(0, i % 4) + i;
            // Scores fall by 70001 a row, from 900000 at i = 0 to 269991 at i = 9, and each fits
            // in three bytes.
            scores[i] = 900000 - 70001 * i;
            icons[i] = (byte) (i % 3);
        }
        byte[] r = onGameThread(() -> {
            System.arraycopy(HEADER, 0, GameCanvas.gameData, 0, 12);
            field("playerName").set(null, "Kim");
            GameCanvas.totalScore = 1234;
            System.arraycopy(names, 0, GameCanvas.recordNames, 0, 10);
            System.arraycopy(scores, 0, GameCanvas.recordScores, 0, 10);
            System.arraycopy(icons, 0, GameCanvas.recordLevels, 0, 10);
            call("syncRecords", true, false);
            return record();
        });
        assertEquals(1138, r.length);
        assertArrayEquals(HEADER, Arrays.copyOf(r, 12));
        // After the header come the name's length 3 and its letters, then the total 1234 = 0x04d2
        // as 0xd2, 0x04. The first row follows: its name length 2, "N0", and a three-byte score.
        assertArrayEquals(new byte[] { 3, 'K', 'i', 'm', (byte) 1234, 1234 >> 8, 2, 'N', '0', (byte) 0xa0, (byte) 0xbb, 0x0d, 0 },
                Arrays.copyOfRange(r, 12, 25)); // 900000 = 0x0dbba0 stored low byte first
        assertEquals("icon after the score", 0, r[25]);

        // Zeroing every field first means the values checked below can only come from reading the
        // record back.
        onGameThread(() -> {
            Arrays.fill(GameCanvas.gameData, (byte) 0);
            field("playerName").set(null, "");
            GameCanvas.totalScore = 0;
            Arrays.fill(GameCanvas.recordNames, null);
            Arrays.fill(GameCanvas.recordScores, 0);
            Arrays.fill(GameCanvas.recordLevels, (byte) 0);
            call("syncRecords", false, false);
            return null;
        });
        assertArrayEquals(HEADER, Arrays.copyOf(GameCanvas.gameData, 12));
        assertEquals("Kim", get("playerName"));
        assertEquals(1234, GameCanvas.totalScore);
        assertArrayEquals(names, GameCanvas.recordNames);
        assertArrayEquals(scores, GameCanvas.recordScores);
        assertArrayEquals(icons, GameCanvas.recordLevels);
        RecordStore store = RecordStore.openRecordStore("DF", false);
        // Both syncRecords calls leave the store with a single record rather than one per write.
        assertEquals("one record, overwritten in place", 1, store.getNumRecords());
        store.closeRecordStore();
    }
}
