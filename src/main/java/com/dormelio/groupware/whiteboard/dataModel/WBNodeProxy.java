package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;

/**
 * Holds the place of a node whose data has not arrived yet (it streams its id only).
 */
public class WBNodeProxy
    extends WBNode
{
    public WBNodeProxy(WhiteboardContext context, Long objectID)
    {
        super(context, "WBNodeProxy");
        setObjectID(objectID);
    }

    /** Writes the id of a node in its place. */
    public static void nodeToStream(WBOutputStream ostr, WBNode node) throws Exception
    {
        ObjectUID.longObjectUIDToStream(node.getObjectID(), ostr);
    }
}
