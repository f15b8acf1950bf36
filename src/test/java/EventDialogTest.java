import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventDialogTest extends PlayHarness
{
    @Test
    public void theTriggerOpensTheEventsDialogItsScriptPlacesUnitsItIsNotReplayedAndSkipPlacesThemToo() throws Exception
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

        // Paged through, the script reaches its step 60, which places the scout at point 2
        // facing 6 (left); it stands there for the frames the event has left.
        waitFor("the script's last step", () -> {
            if (GameCanvas.mode == 6 && !GameCanvas.flags[18])
            {
                press(SELECT);
            }
            return GameCanvas.eventStep == 60;
        }, 20000);
        for (int n = 0; n < 2; n++)
        {
            assertTrue("the scout placed and at rest", onGameThread(() -> scout.sprite.x == GameState.slotX[0][2]
                    && scout.sprite.y == GameState.slotY[0][2] && scout.direction == 6 && !scout.moving));
            long now = GameCanvas.clock;
            waitFor("4 frames", () -> GameCanvas.clock > now + 4, 5000);
        }
        waitFor("play after the event", () -> GameCanvas.mode == 0 && GameCanvas.eventIndex < 0, 5000);

        hold(RIGHT, () -> GameCanvas.markerUnit.sprite.x >= 120);
        press(SELECT);
        waitFor("the hero on the trigger", () -> Math.abs(hero.sprite.x - GameState.targetX[0]) < 20 && !hero.moving, 10000);
        long now = GameCanvas.clock;
        waitFor("10 frames", () -> GameCanvas.clock > now + 10, 5000);
        assertEquals("a claimed event does not start again", -1, GameCanvas.eventIndex);
        assertEquals(0, GameCanvas.mode);

        // Again from a new start of the stage, skipped with the left soft key.
        quitToMainMenu();
        selectStage(1);
        Unit hero2 = GameState.units[0];
        Unit scout2 = GameState.units[3];
        walkToEvent();
        long skipped = GameCanvas.clock;
        press(SOFT_LEFT);
        int[] at = new int[4];
        waitFor("play after the event", () -> onGameThread(() -> {
            at[0] = scout2.sprite.x;
            at[1] = scout2.sprite.y;
            at[2] = hero2.sprite.x;
            at[3] = hero2.sprite.y;
            return GameCanvas.mode == 0 && GameCanvas.eventIndex < 0;
        }), 5000);
        assertTrue("skip ends the script at once, not at its step 60", GameCanvas.clock - skipped < 30);
        // Skipping places each unit at its script's end: the hero, still on its way to point 3,
        // at point 4, and the scout at point 2.
        assertEquals(GameState.slotX[0][2], at[0]);
        assertEquals(GameState.slotY[0][2], at[1]);
        assertEquals(GameState.slotX[0][4], at[2]);
        assertEquals(GameState.slotY[0][4], at[3]);

        // A page with a line feed after a word: the word is drawn, the next word starts one
        // line down, and the page ends at the page break after the last word.
        onGameThread(() -> {
            GameCanvas.openDialog(195, (short) 255);
            GameCanvas.dialogText = "Ab\ncd ef\n\r";
            return null;
        });
        waitFor("the page's end", () -> !GameCanvas.flags[18], 5000);
        assertEquals("ef\n", GameCanvas.currentWord);
        assertEquals(174, GameCanvas.textY);
    }
}
