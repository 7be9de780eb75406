/*
 * Empties the screen clipboard by firing an empty array through the context, so clipboard
 * listeners such as NavPasteMenu, which disables itself on an empty array, hear the change.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import java.awt.event.ActionEvent;
import javax.swing.tree.TreePath;

/**
 * Empties the screen clipboard.
 */
public class NavEmptyScreenClipboardAction
    extends WBAbstractAction
{
    public NavEmptyScreenClipboardAction(WhiteboardContext context, Object parent)
    {
        super(context, parent, "NavEmptyScreenClipboardAction");
    }

    /**
     * Static, so it can run without an action instance.
     */
    public static void emptyScreenClipboard(WhiteboardContext context)
    {
        context.fireScreenClipboard(new Object[0]);
    }

    public void actionPerformed(ActionEvent e)
    {
        emptyScreenClipboard(context);
    }
}
