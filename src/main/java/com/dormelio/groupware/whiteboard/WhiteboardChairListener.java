package com.dormelio.groupware.whiteboard;


/**
 * Told when the chair of the whiteboard changes.
 */
public interface WhiteboardChairListener
{
    public void onWhiteboardChairChange(Short clientID, Short originatingJinxGroupID, boolean delegate, boolean force);
}
