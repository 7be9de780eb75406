/*
 * Builds the screen explorer's popup and keeps its actions aimed at one array of selected tree
 * paths. The new and paste submenus are added here directly. The other actions take this popup as
 * an argument. setPaths hands the same array to the six members that take paths. The no-argument
 * setPaths rereads the tree's selection, so calling it refreshes every one of them at once.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavCopyAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavCutAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavEmptyScreenClipboardAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavGoToAction;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavNewMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.NavPasteMenu;
import com.dormelio.groupware.whiteboard.module.ui.menu.ScreenPropertiesAction;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * The screen explorer's popup menu, acting on the selected screens: go to, new, cut, copy,
 * paste, empty the screen clipboard, screen properties.
 */
public class MainNavPopup
    extends JPopupMenu
{
    private JTree tree;
    private TreePath[] paths;
    private NavGoToAction goTo;
    private NavNewMenu newMenu;
    private NavCutAction cut;
    private NavCopyAction copy;
    private NavPasteMenu paste;
    private ScreenPropertiesAction properties;

    public MainNavPopup(JTree tree, WhiteboardContext context, String name, TreePath[] paths)
    {
        super(name);
        this.tree = tree;
        goTo = new NavGoToAction(context, this, paths);
        // newMenu and paste get null rather than this popup, and are added explicitly on the
        // following lines.
        newMenu = new NavNewMenu(context, null, paths);
        add(newMenu);
        addSeparator();
        cut = new NavCutAction(context, this);
        copy = new NavCopyAction(context, this);
        paste = new NavPasteMenu(context, null);
        add(paste);
        // Not kept in a field: it takes no paths, so setPaths never reaches it.
        new NavEmptyScreenClipboardAction(context, this);
        addSeparator();
        properties = new ScreenPropertiesAction(context, this, paths);
        // goTo, newMenu and properties already got paths in their constructors; this call sets
        // them on cut, copy and paste as well.
        setPaths(paths);
    }

    private void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        goTo.setPaths(paths);
        newMenu.setPaths(paths);
        cut.setPaths(paths);
        copy.setPaths(paths);
        paste.setPaths(paths);
        properties.setPaths(paths);
    }

    /** Takes the tree's selection as the paths. */
    public void setPaths()
    {
        // JTree.getSelectionPaths returns null when nothing is selected, and that null is passed
        // on to every action.
        setPaths(tree.getSelectionPaths());
    }
}
