/*
 * Cuts the screens of the tree paths by copying them through NavCopyAction.copyScreens and then
 * deleting them with DisplayUtilities.deleteScreens. The enabled state and the early return both
 * use NavCopyAction.screens, so paths without screens do nothing. The menu action always asks for
 * confirmation.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;
import java.awt.event.ActionEvent;
import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * Cuts screens to the screen clipboard: copies them there, then deletes them.
 */
public class NavCutAction
    extends WBAbstractAction
{
    TreePath[] paths;

    public NavCutAction(WhiteboardContext context, Object parent)
    {
        super(context, parent, "NavCutAction");
    }

    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        setEnabled(paths != null && NavCopyAction.screens(paths).length > 0);
    }

    /** With confirm, the user is asked first. */
    public static void cutScreens(TreePath[] paths, WhiteboardContext context, boolean confirm)
    {
        if (NavCopyAction.screens(paths).length == 0)
            return;
        // Any answer but OK, closing the dialog included, cancels before anything is copied or
        // deleted.
        if (confirm && JOptionPane.showConfirmDialog(context.getBean(), i18n.getString("NavCutAction.confirm"),
                i18n.getString("NavCutAction.confirmTitle"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            return;
        // Copying runs first, while the screens are still in the tree.
        NavCopyAction.copyScreens(paths, context);
        DisplayUtilities.deleteScreens(paths, context);
    }

    public void actionPerformed(ActionEvent e)
    {
        cutScreens(paths, context, true);
    }
}
