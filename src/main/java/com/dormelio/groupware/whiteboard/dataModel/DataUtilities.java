/*
 * Reads a count-prefixed list of object ids from a conference stream, and turns such a list of
 * Long ids into comma-separated object names.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Reading lists of object ids from a stream, and naming them.
 */
public class DataUtilities
{
    /** A count, then that many object ids. */
    public static LinkedList readObjectUIDs(WBInputStream istr) throws IOException
    {
        LinkedList list = new LinkedList();
        // A zero or negative count gives an empty list, as the loop never runs.
        int count = WBUtils.readInt(istr, "DataUtilities object count");
        for (int i = 0; i < count; i++)
            list.add(ObjectUID.longObjectUIDFromStream(istr));
        return list;
    }

    public static String objectIDsToString(WhiteboardContext context, LinkedList ids)
    {
        StringBuffer buf = new StringBuffer();
        // A separator is appended only while more ids follow, so ids a, b, c give a, b, c with no
        // trailing comma.
        for (Iterator i = ids.iterator(); i.hasNext(); )
            buf.append(WBUtils.objectName((Long)i.next(), context)).append(i.hasNext() ? ", " : "");
        return buf.toString();
    }
}
