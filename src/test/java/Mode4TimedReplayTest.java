/*
 * Starts stage 2, walks to its event and checks that play mode 4 starts with the hero at x 40 and
 * event 0 marked as claimed. The test pushes the private limitTime close to the limit to lose on
 * time. It then retries and wins by bringing down units 11 and 12 with unit 14.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class Mode4TimedReplayTest extends PlayHarness
{
    @Test
    public void stageTwosEventReplaysTheStageAgainstTheClockTimeUpLosesItAndTheScopeWinsIt() throws Exception
    {
        toMainMenu();
        GameCanvas.gameData[6] = 7;
        selectStage(2);
        walkToEvent();
        press(SOFT_LEFT);
        awaitPlay(4);
        assertEquals(40, GameState.units[0].sprite.x);
        assertTrue("the event that started the replay is spent", GameState.claimed[0]);
        long start = GameCanvas.limitClock;
        // A rise of 10 in limitClock shows the clock is running before its time is pushed forward.
        waitFor("the limit clock", () -> GameCanvas.limitClock >= start + 10, 5000);
        // Skips to 1 s before the 88 s limit.
        Field limit = GameState.class.getDeclaredField("limitTime");
        limit.setAccessible(true);
        // 87000 is set on the GameState instance held in GameCanvas.gameState.
        limit.setLong(GameCanvas.gameState, 87000);
        waitFor("the lost menu", () -> GameCanvas.gamePhase == 3 && GameCanvas.currentMenu == 17, 15000);
        assertEquals(4, GameCanvas.stageOutcome);

        // Retried: unit 1's scope, steered with the arrow keys, brings both flagged targets down.
        choose(1);
        awaitPlay(4);
        for (int i = 11; i <= 12; i++)
        {
            assertTrue(unit(i).hasFlag(1));
            attack(i, 14); // the scope cursor
        }
        waitFor("the won menu", () -> GameCanvas.gamePhase == 3 && GameCanvas.currentMenu == 18, 15000);
    }
}
