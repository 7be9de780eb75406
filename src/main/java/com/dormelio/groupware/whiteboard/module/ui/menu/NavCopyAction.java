/*
 * Turns tree paths into screens and puts clones of them on the context's screen clipboard through
 * fireScreenClipboard. The static screens helper is shared with NavCutAction and NavPasteMenu, and
 * setPaths enables the action only while that helper yields at least one screen. copyScreens
 * clones every screen before firing, so one failed clone logs the exception and leaves the
 * clipboard as it was.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import javax.swing.tree.TreePath;

/**
 * Copies screens to the screen clipboard: copies (with their tools) of the screens as they are now.
 */
public class NavCopyAction
    extends WBAbstractAction
{
    /**
     * Set by setPaths and read when the action runs; it is null until then, which copies nothing.
     */
    TreePath[] paths;

    public NavCopyAction(WhiteboardContext context, Object parent)
    {
        super(context, parent, "NavCopyAction");
    }

    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        setEnabled(paths != null && screens(paths).length > 0);
    }

    /** The screens of the paths, none below another of them. */
    static ScreenModel[] screens(TreePath[] paths)
    {
        ArrayList screens = new ArrayList();
        // Null paths give an empty array, and any node that is not a DisplayNode wrapping a
        // ScreenModel is skipped.
        for (int i = 0; paths != null && i < paths.length; i++)
        {
            Object node = paths[i].getLastPathComponent();
            if (node instanceof DisplayNode && ((DisplayNode)node).whiteboardPeer() instanceof ScreenModel)
                screens.add(((DisplayNode)node).whiteboardPeer());
        }
        return ActionUtilities.pruneRootChildren((ScreenModel[])screens.toArray(new ScreenModel[screens.size()]));
    }

    public static void copyScreens(TreePath[] paths, WhiteboardContext context)
    {
        ScreenModel[] screens = screens(paths);
        if (screens.length == 0)
            return;
        Object[] copies = new Object[screens.length];
        try
        {
            for (int i = 0; i < screens.length; i++)
                copies[i] = screens[i].clone();
        }
        catch (CloneNotSupportedException e)
        {
            com.dormelio.util.Debug.exception(NavCopyAction.class, "copyScreens", e, true);
            return;
        }
        context.fireScreenClipboard(copies);
    }

    public void actionPerformed(ActionEvent e)
    {
        copyScreens(paths, context);
    }
}
