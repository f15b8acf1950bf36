import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventDialogTest extends PlayHarness
{
    @Test
    public void theTriggerOpensTheEventsDialogItsScriptMovesUnitsSkipReturnsAndItIsNotReplayed() throws Exception
    {
        toMainMenu();
        GameCanvas.gameData[6] = 2;
        selectStage(1);
        Unit hero = GameState.units[0];
        Unit scout = GameState.units[3];
        int scoutX = scout.sprite.x;
        walkToEvent();
        assertEquals(0, GameCanvas.eventIndex);
        assertEquals(195, GameCanvas.dialogTextId);
        assertTrue(GameState.claimed[0]);
        assertNotEquals("the scout sets off", scoutX, scout.sprite.x);

        long skipped = GameCanvas.clock;
        press(SOFT_LEFT);
        waitFor("play after the event", () -> GameCanvas.mode == 0 && GameCanvas.eventIndex < 0, 5000);
        assertTrue("skip ends the script at once, not at its step 60", GameCanvas.clock - skipped < 30);
        // Skipping jumps to the script's end: the hero at point 4, the scout at point 2 (from
        // where, free again, it may have taken a step).
        assertTrue(Math.abs(scout.sprite.x - GameState.slotX[0][2]) + Math.abs(scout.sprite.y - GameState.slotY[0][2]) <= 4);
        assertEquals(GameState.slotX[0][4], hero.sprite.x);
        assertEquals(GameState.slotY[0][4], hero.sprite.y);

        hold(RIGHT, () -> GameCanvas.markerUnit.sprite.x >= 120);
        press(SELECT);
        waitFor("the hero on the trigger", () -> Math.abs(hero.sprite.x - GameState.targetX[0]) < 20 && !hero.moving, 10000);
        long now = GameCanvas.clock;
        waitFor("10 frames", () -> GameCanvas.clock > now + 10, 5000);
        assertEquals("a claimed event does not start again", -1, GameCanvas.eventIndex);
        assertEquals(0, GameCanvas.mode);
    }
}
