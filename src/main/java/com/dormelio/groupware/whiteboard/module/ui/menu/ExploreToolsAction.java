/*
 * Asks the whiteboard controller to post its navigator, the counterpart of ExploreScreensAction;
 * the action keeps no state and sets no enabled rule of its own.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import java.awt.event.ActionEvent;

/**
 * Opens the explorer of the shown screen's tools.
 */
public class ExploreToolsAction
    extends WBAbstractAction
{
    public ExploreToolsAction(WhiteboardContext context, Object parent)
    {
        super(context, parent, "ExploreToolsAction");
    }

    public void actionPerformed(ActionEvent e)
    {
        context.getController().postNavigator(true);
    }
}
