package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.AccessInfoColumn;
import java.awt.Component;
import javax.swing.ImageIcon;

/**
 * The whiteboard's column in the participant list: who has the whiteboard floor, who is active on it.
 */
public class WhiteboardInfoColumn
    extends AccessInfoColumn
{
    public static final String ACCESS_PROPERTY = "whiteboardFloor";
    public static final String ACTIVE_PROPERTY = "whiteboardActive";

    public WhiteboardInfoColumn(String desc, ImageIcon hdr, Component owner)
    {
        super(desc, hdr, ACCESS_PROPERTY, ACTIVE_PROPERTY);
    }
}
