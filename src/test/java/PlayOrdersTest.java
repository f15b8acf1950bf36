import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Orders in stage 1, each through the cursor and select. A hero placed by a test stands where a walk would leave it. */
public class PlayOrdersTest extends StagePlayHarness
{
    @BeforeClass
    public static void play() throws Exception
    {
        startStage();
        // Key 0 switches heroes once the stage's first event has shown its text; grant that.
        between(() -> GameCanvas.flags[25] = true);
    }

    @Test
    public void moveWalksTheSelectedHeroToTheCursor() throws Exception
    {
        select(0);
        Unit hero = unit(0);
        between(() -> hero.setPos(40, 196));
        int x = 40;
        int y = 152;
        cursorTo(x, y);
        assertEquals(0, GameCanvas.markerUnit.sprite.animation);
        press(SELECT);
        waitFor("the walk", () -> hero.moving, 2000);
        waitFor("the arrival", () -> !hero.moving, 5000);
        assertTrue(Math.abs(hero.sprite.x - x) <= 4 && Math.abs(hero.sprite.y - y) <= 4);
    }

    @Test
    public void attacksHurtAnEnemyUntilItDies() throws Exception
    {
        select(0);
        between(() -> unit(0).setPos(150, 140));
        attack(4, -1);
    }

    @Test
    public void healerHealsAWoundedFriend() throws Exception
    {
        select(2);
        between(() -> {
            unit(2).setPos(56, 222);
            unit(1).health = 40;
        });
        aimAt(1, 7);
        press(SELECT);
        waitFor("the heal", () -> unit(1).health > 40, 3000);
    }

    @Test
    public void specialCostsAChargeAndStrikesTheEnemy() throws Exception
    {
        // West of the river from enemy 5, which can come no nearer than the far bank: out of
        // reach of a blow, so the cursor offers the special.
        select(2);
        between(() -> unit(2).setPos(150, 160));
        int charges = Unit.charges;
        aimAt(5, 5);
        press(SELECT);
        waitFor("the charge to go", () -> Unit.charges == charges - 1, 2000);
        waitFor("the strike", () -> unit(5) == null || unit(5).dead, 3000);
    }

    @Test
    public void key9SpeedsPlayUpAndASecondPressBringsBackTheNormalSpeed() throws Exception
    {
        long normal = framesInASecond();
        press(57);
        long fast = framesInASecond();
        press(57);
        long again = framesInASecond();
        assertTrue("frames a second: " + normal + ", " + fast + ", " + again,
                fast > 2 * normal && again * 2 < fast && Math.abs(again - normal) <= normal / 4);
    }

    private static long framesInASecond() throws Exception
    {
        long start = GameCanvas.clock;
        Thread.sleep(1000);
        return GameCanvas.clock - start;
    }
}
