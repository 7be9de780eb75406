package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavCopyAction;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * The file explorer's popup menu: copies the selected screens of the file to the screen
 * clipboard, to be pasted into the whiteboard.
 */
public class JDOMNavPopup
    extends JPopupMenu
{
    private JTree tree;
    private NavCopyAction copy;

    public JDOMNavPopup(JTree tree, WhiteboardContext context, String name, TreePath[] paths)
    {
        super(name);
        this.tree = tree;
        copy = new NavCopyAction(context, this);
        copy.setPaths(paths);
    }

    /** Takes the tree's selection as the paths. */
    public void setPaths()
    {
        copy.setPaths(tree.getSelectionPaths());
    }
}
