/*
 * Reuses DistributeHCenterAction with vertical set to true, so start, size and moveTo read y and
 * height and the centres are spaced from top to bottom.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * Spreads the selected tools evenly by their vertical centres.
 */
public class DistributeVCenterAction
    extends DistributeHCenterAction
{
    public DistributeVCenterAction(WhiteboardContext context, Object parent, ScreenModel screen)
    {
        super(context, parent, screen, "DistributeVCenterAction", true);
    }
}
