package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DisplayModel;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.tree.TreePath;

/**
 * Tree models of the screens and of a screen's tools for the navigators, and screen deletion
 * from their selections.
 */
public class DisplayUtilities
{
    /** A tree of root and the screens below it; the nodes keep their peers in it. */
    public static DisplayModel createScreenTreeModel(WBNode root, WhiteboardContext context)
    {
        DisplayNode rootPeer = new DisplayNode(root);
        DisplayModel model = new DisplayModel(rootPeer);
        root.setDisplayPeer(rootPeer);
        for (Iterator i = root.iterateScreens(); i.hasNext(); )
            ((WBNode)i.next()).createPeer();
        return model;
    }

    /** A tree of the screen's tools (a group's tools below it); the tools keep their peers in it. */
    public static DisplayModel createToolTreeModel(ScreenModel screen, WhiteboardContext context)
    {
        DisplayModel model = new DisplayModel(new DisplayNode(screen));
        screen.setToolTreeModel(model);
        for (Iterator i = screen.iterateTools(); i.hasNext(); )
            ((WBNode)i.next()).createPeer();
        return model;
    }

    /** The screens of the paths are deleted (a group that may be deleted goes as a whole). */
    public static void deleteScreens(TreePath[] paths, WhiteboardContext context)
    {
        ArrayList screens = new ArrayList();
        for (int i = 0; i < paths.length; i++)
        {
            Object last = paths[i].getLastPathComponent();
            if (last instanceof DisplayNode && ((DisplayNode)last).whiteboardPeer() instanceof ScreenModel)
                screens.add(((DisplayNode)last).whiteboardPeer());
        }
        deleteScreens((ScreenModel[])screens.toArray(new ScreenModel[screens.size()]), context);
    }

    public static void deleteScreens(ScreenModel[] screens, WhiteboardContext context)
    {
        screens = ActionUtilities.pruneRootChildren(screens);
        for (int i = 0; i < screens.length; i++)
        {
            if (screens[i] instanceof ScreenRoot)
            {
                ActionUtilities.deleteScreens(new ScreenRoot[] {(ScreenRoot)screens[i]}, context);
                if (screens[i].canDelete())
                    context.getDataModel().removeScreenGroup((ScreenRoot)screens[i]);
            }
            else if (screens[i].canDelete())
                screens[i].delete();
        }
    }

    /** Selects in the tree the peers of the screens of the paths. */
    public static void selectPeerScreens(TreePath[] paths, WhiteboardContext context, DndTree tree)
    {
        ArrayList selection = new ArrayList();
        for (int i = 0; i < paths.length; i++)
        {
            Object last = paths[i].getLastPathComponent();
            if (last instanceof DisplayNode && ((DisplayNode)last).whiteboardPeer() != null
                && ((DisplayNode)last).whiteboardPeer().getDisplayPeer() != null)
                selection.add(new TreePath(((DisplayNode)last).whiteboardPeer().getDisplayPeer().getPath()));
        }
        tree.setSelectionPaths((TreePath[])selection.toArray(new TreePath[selection.size()]));
    }
}
