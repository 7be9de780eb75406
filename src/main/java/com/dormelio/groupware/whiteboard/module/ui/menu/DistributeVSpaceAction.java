package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * Spreads the selected tools evenly by their gaps from top to bottom.
 */
public class DistributeVSpaceAction
    extends DistributeHSpaceAction
{
    public DistributeVSpaceAction(WhiteboardContext context, Object parent, ScreenModel screen)
    {
        super(context, parent, screen, "DistributeVSpaceAction", true);
    }
}
