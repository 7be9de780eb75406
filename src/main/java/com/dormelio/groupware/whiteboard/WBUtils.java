/*
 * Wraps DataInputStream reads so that a failure names the field being read, formats templates and
 * object ids for messages, stamps log lines with the current time, and checks that Swing work is
 * on the event dispatch thread. The helpers are static and share no state.
 */
package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.Debug;
import java.io.DataInputStream;
import java.io.IOException;
import javax.swing.SwingUtilities;

/**
 * Helpers of the whiteboard: stream reads that name what they read when they fail, names of
 * objects for messages, a timed log line, a check that Swing work runs on the event thread.
 */
public class WBUtils
{
    public static short readShort(DataInputStream istr, String what) throws IOException
    {
        // A failed read becomes a plain IOException whose message is the label, a colon and the
        // original message, so readInt(istr, "count") at end of stream gives "count: null" when
        // the cause has no message. The original subtype, such as EOFException, is not kept.
        try { return istr.readShort(); }
        catch (IOException e) { throw new IOException(what + ": " + e.getMessage()); }
    }

    public static int readInt(DataInputStream istr, String what) throws IOException
    {
        try { return istr.readInt(); }
        catch (IOException e) { throw new IOException(what + ": " + e.getMessage()); }
    }

    public static long readLong(DataInputStream istr, String what) throws IOException
    {
        try { return istr.readLong(); }
        catch (IOException e) { throw new IOException(what + ": " + e.getMessage()); }
    }

    public static String readUTF(DataInputStream istr, String what) throws IOException
    {
        try { return istr.readUTF(); }
        catch (IOException e) { throw new IOException(what + ": " + e.getMessage()); }
    }

    /** Logs an error where Swing work runs off the event thread. */
    public static void validateSwing()
    {
        // Only logs and carries on; the caller is not stopped.
        if (!SwingUtilities.isEventDispatchThread())
            Debug.error("Whiteboard Swing work off the event thread: " + Thread.currentThread().getName());
    }

    public static String objectName(RegisteredTemplate template)
    {
        if (template == null)
            return "null";
        // A screen adds its quoted screen name, as in Screen "Intro" when getName gives Screen.
        if (template instanceof ScreenModel)
            return template.getName() + " \"" + ((ScreenModel)template).getScreenName() + "\"";
        return template.getName();
    }

    public static String objectName(Long id, WhiteboardContext context)
    {
        Object object = context.getObjectManager().getObjectFromMap(id);
        // Anything that is not a registered template, including an id with no entry, is shown by
        // its hex id.
        return object instanceof RegisteredTemplate ? objectName((RegisteredTemplate)object)
            : "unknown object " + (id == null ? "null" : uniqueIDAsHex(id.longValue()));
    }

    public static void timedLog(String where, String message)
    {
        Debug.message(where + " [" + System.currentTimeMillis() + "] " + message);
    }

    public static String uniqueIDAsHex(long id)
    {
        // Long.toHexString treats the value as unsigned, so 255 gives 0xff and -1 gives
        // 0xffffffffffffffff.
        return "0x" + Long.toHexString(id);
    }
}
