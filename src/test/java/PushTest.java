import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PushTest extends StagePlayHarness
{
    @Test
    public void theHealerPushesTheCrateAwayFromHer() throws Exception
    {
        startStage();
        // Stage 1's event first (the fighter walks onto its trigger, the dialog is skipped): it
        // lets key 0 switch heroes, and it cannot start again under the pushing healer.
        hold(RIGHT, () -> GameCanvas.markerUnit.sprite.x >= 100);
        press(SELECT);
        waitFor("the event's dialog", () -> GameCanvas.mode == 6, 10000);
        press(SOFT_LEFT);
        waitFor("the event's end", () -> GameCanvas.eventIndex < 0 && GameCanvas.mode == 0, 10000);
        int i = GameState.units.length - 1;
        while (unit(i) == null || unit(i).type != 2 || unit(i).side != 3)
        {
            i--;
        }
        Unit crate = unit(i);
        int x = crate.sprite.x;
        int y = crate.sprite.y;
        select(2);
        aimAt(i, 6);
        int dx = Integer.signum(x - unit(2).sprite.x);
        int dy = Integer.signum(y - unit(2).sprite.y);
        press(SELECT);
        waitFor("the push", () -> Unit.pushTimer > 0, 5000);
        waitFor("the push to end", () -> Unit.pushTimer < 0, 5000);
        int moved = (crate.sprite.x - x) * dx + (crate.sprite.y - y) * dy;
        assertTrue("crate moved " + moved, moved >= 16);
    }
}
