import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

/** Helpers for the menu, record and rule tests: private members, the record. */
public abstract class MenuHarness extends GameHarness
{
    /** Calls GameCanvas's static method of that name and argument count (private ones too). */
    static Object call(String name, Object... args) throws Exception
    {
        for (Method m : GameCanvas.class.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(String name) throws Exception
    {
        return field(name).get(null);
    }

    /** The one record of store "DF" as the game last wrote it. */
    static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("DF", false);
        try
        {
            if (store.getNumRecords() != 1)
            {
                throw new AssertionError("records in DF: " + store.getNumRecords());
            }
            return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** The stored score table: from byte 12 the player's name and total, then n x {name, score, icon}. */
    static long[] storedTable(byte[] r, String[] names)
    {
        int at = 12 + 1 + r[12] + 2;
        long[] scores = new long[r[10]];
        for (int i = 0; i < scores.length; i++)
        {
            names[i] = new String(r, at + 1, r[at]);
            at += 1 + r[at];
            scores[i] = (r[at] & 255) | (r[at + 1] & 255) << 8 | (r[at + 2] & 255) << 16 | r[at + 3] << 24;
            at += 5;
        }
        return scores;
    }

    /** Holds a key until the condition holds (for commands that clear the keys in their frame). */
    static void pressUntil(int keyCode, String what, Condition condition) throws Exception
    {
        waitFor("input to be open", () -> GameCanvas.busyFrames <= 0, 5000);
        canvas.keyPressed(keyCode);
        waitFor(what, condition, 5000);
        canvas.keyReleased(keyCode);
    }

    /** Moves down to the entry showing text id textId and selects it. */
    static void choose(int textId) throws Exception
    {
        for (int n = 0; (GameCanvas.menuValues[GameCanvas.menuSelection] & 127) != textId; n++)
        {
            if (n > 12)
            {
                throw new AssertionError("no entry " + textId + " in menu " + GameCanvas.currentMenu);
            }
            press(DOWN);
        }
        press(SELECT);
    }
}
