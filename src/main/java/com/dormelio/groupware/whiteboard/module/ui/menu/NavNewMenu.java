package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import javax.swing.tree.TreePath;

/**
 * The whiteboard's "New" menu: a screen (below or beside the screens of the paths) or a screen group.
 */
public class NavNewMenu
    extends WBAbstractJMenu
{
    private NewScreenAction newScreenAction;
    private NewScreenGroupAction newScreenGroupAction;

    public NavNewMenu(WhiteboardContext context, Object parent, TreePath[] paths)
    {
        super(context, parent, "NavNewMenu");
        newScreenAction = new NewScreenAction(context, this, paths);
        newScreenGroupAction = new NewScreenGroupAction(context, this);
        evaluateEnable();
    }

    public void setPaths(TreePath[] paths)
    {
        newScreenAction.setPaths(paths);
        evaluateEnable();
    }

    /** A screen needs a screen that may create below it; a group, the chair. */
    public void evaluateEnable()
    {
        newScreenAction.setEnabled(newScreenAction.paths != null && newScreenAction.screenCount(newScreenAction.paths) > 0);
        newScreenGroupAction.setEnabled(context.isChair());
    }
}
