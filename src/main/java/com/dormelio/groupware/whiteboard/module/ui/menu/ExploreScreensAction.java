/*
 * Asks the whiteboard controller to post its screen navigator; the action keeps no state and sets
 * no enabled rule of its own.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import java.awt.event.ActionEvent;

/**
 * Opens the explorer of all screens.
 */
public class ExploreScreensAction
    extends WBAbstractAction
{
    public ExploreScreensAction(WhiteboardContext context, Object parent)
    {
        super(context, parent, "ExploreScreensAction");
    }

    public void actionPerformed(ActionEvent e)
    {
        context.getController().postScreenNavigator(true);
    }
}
