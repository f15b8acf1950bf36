/*
 * Saves stage 1 after a walk and two health changes, then checks that store "DF" holds the
 * 1138-byte record. It quits to the main menu, loads the save, and expects the fighter's position
 * and the units' health back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveLoadTest extends StagePlayHarness
{
    @Test
    public void aSavedStageComesBackFromTheRecordStore() throws Exception
    {
        startStage();
        Unit hero = unit(0);
        cursorTo(40, 152);
        press(SELECT);
        // Requiring y below 180 together with !moving means the walk has happened and stopped, so
        // x and y are final.
        waitFor("the walk", () -> hero.sprite.y < 180 && !hero.moving, 5000);
        int x = hero.sprite.x;
        int y = hero.sprite.y;
        between(() -> {
            // Values away from full health must come from the record, while unit 2, left
            // untouched, is expected at 100.
            unit(1).health = 61;
            unit(5).health = 7;
        });
        press(SOFT_RIGHT);
        awaitMenu(14);
        choose(4);
        awaitMenu(21);
        press(SELECT);
        waitFor("play", () -> GameCanvas.gamePhase == 2, 5000);
        RecordStore store = RecordStore.openRecordStore("DF", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        assertEquals(1138, record.length);
        assertEquals(0, record[11]); // the saved story position: stage 1

        quitToMainMenu();
        // Quitting drops the unit table, so the units checked after loading are rebuilt from the
        // save.
        assertNull(GameState.units);
        choose(4);
        awaitMenu(22);
        press(SELECT);
        awaitPlay();
        assertEquals(x, unit(0).sprite.x);
        assertEquals(y, unit(0).sprite.y);
        assertEquals(61, unit(1).health);
        assertEquals(7, unit(5).health);
        assertEquals(100, unit(2).health);
    }
}
