import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the README's start does, with the
 * device's key codes and an in-memory record store. Each test class runs in its own JVM
 * (surefire reuseForks=false), so each starts the game anew.
 */
public abstract class GameHarness
{
    public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, SELECT = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;

    protected static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Headless.main(new String[] { "--appclassloader", "system", "--device", "device/device.xml", "CMIDlet",
                "--propertiesjad", "game.jad" });
        waitFor("the canvas", () -> CMIDlet.instance != null
                && Display.getDisplay(CMIDlet.instance).getCurrent() instanceof GameCanvas, 10000);
        canvas = (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    protected static void waitFor(String what, Condition condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Presses and releases a key, each held until a frame has seen it. */
    protected static void press(int keyCode) throws Exception
    {
        waitFor("input to be open", () -> GameCanvas.busyFrames <= 0, 5000);
        canvas.keyPressed(keyCode);
        // A frame that takes the key and clears the keys at once shows it only by the clearing.
        waitFor("a frame to see key " + keyCode, () -> GameCanvas.keyState != 0 || GameCanvas.keysDown == 0, 2000);
        canvas.keyReleased(keyCode);
        waitFor("a frame to see key " + keyCode + " released", () -> GameCanvas.keyState == 0, 2000);
    }

    /** Waits until menu id is showing. */
    protected static void awaitMenu(int id) throws Exception
    {
        waitFor("menu " + id, () -> GameCanvas.gamePhase == 3 && GameCanvas.currentMenu == id, 20000);
    }

    /** Start: language menu, sound menu (entry 1, sound on), main menu. */
    protected static void toMainMenu() throws Exception
    {
        awaitMenu(0);
        press(SELECT);
        awaitMenu(1);
        press(SELECT);
        awaitMenu(2);
    }

    /** From play: the pause menu's "main menu" entry, confirmed. */
    protected static void quitToMainMenu() throws Exception
    {
        press(SOFT_RIGHT);
        awaitMenu(14);
        while (GameCanvas.menuSelection != 7)
        {
            press(DOWN);
        }
        press(SELECT);
        awaitMenu(16);
        press(SELECT);
        awaitMenu(2);
    }

    /** Runs the task on the display's event thread, between two frames, and returns its result. */
    protected static <T> T onGameThread(Callable<T> task) throws Exception
    {
        FutureTask<T> future = new FutureTask<T>(task);
        Display.getDisplay(CMIDlet.instance).callSerially(future);
        return future.get(10, TimeUnit.SECONDS);
    }

    /** A field of GameCanvas, private ones too. */
    protected static Field field(String name) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
