/*
 * Hands the MIDlet lifecycle to one GameCanvas: the first startApp creates it, later starts show
 * it again, and pauseApp pauses it; instance gives other code the running MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
    public static CMIDlet instance;

    private GameCanvas canvas;

    public CMIDlet()
    {
        instance = this;
    }

    public void startApp()
    {
        // startApp runs again after a pause, so the canvas is built only once and kept across
        // pauses.
        if (canvas == null)
        {
            canvas = new GameCanvas();
        }
        else
        {
            canvas.showDisplay();
        }
    }

    public void pauseApp()
    {
        if (canvas != null)
        {
            canvas.pause();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
}
