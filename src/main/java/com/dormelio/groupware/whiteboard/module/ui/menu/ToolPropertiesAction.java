/*
 * Asks the whiteboard controller to post its tool properties dialog. Unlike the align and
 * distribute actions, setScreen here only stores the screen and leaves the enabled state as it is.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import java.awt.event.ActionEvent;

/**
 * Opens the properties of the selected tools (the controller's tool properties window).
 */
public class ToolPropertiesAction
    extends WBAbstractAction
{
    public ToolPropertiesAction(WhiteboardContext context, Object parent, ScreenModel screen)
    {
        super(context, parent, "ToolPropertiesAction");
        this.screen = screen;
    }

    protected ScreenModel screen;

    public void setScreen(ScreenModel screen)
    {
        this.screen = screen;
    }

    public void actionPerformed(ActionEvent e)
    {
        context.getController().postToolPropertiesDialog();
    }
}
