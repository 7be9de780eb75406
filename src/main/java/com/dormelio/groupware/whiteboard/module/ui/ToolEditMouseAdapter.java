/*
 * Mirrors the tool tree's selection onto a screen. After each mouse release, the screen's tool
 * selection is cleared and rebuilt from the selected rows whose peers are tool models. Releases do
 * nothing until setScreen has supplied both a screen and a tree, or while the inherited enabled
 * flag is off.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.awt.event.MouseEvent;
import javax.swing.tree.TreePath;

/**
 * The tool explorer's mouse handling: the tools selected in the tree are the tools selected on
 * the screen.
 */
public class ToolEditMouseAdapter
    extends AbstractNavMouseAdapter
{
    private ScreenModel screen;
    private DndTree tree;

    public ToolEditMouseAdapter(WhiteboardContext context, AbstractNavigator navigator)
    {
        super(context, navigator);
    }

    public void setScreen(ScreenModel screen, DndTree tree)
    {
        this.screen = screen;
        this.tree = tree;
    }

    public void mouseReleased(MouseEvent e)
    {
        if (!enabled || screen == null || tree == null)
            return;
        TreePath[] paths = tree.getSelectionPaths();
        // Clearing first makes tools dropped from the tree selection lose their selection; with
        // nothing selected in the tree, none stay selected.
        screen.deSelectAllTools();
        // getSelectionPaths gives null with no selection, which the loop condition covers.
        for (int i = 0; paths != null && i < paths.length; i++)
        {
            Object node = paths[i].getLastPathComponent();
            // Rows whose peer isn't a tool, such as a screen row, are skipped.
            if (node instanceof DisplayNode && ((DisplayNode)node).whiteboardPeer() instanceof AbstractToolModel)
                screen.selectTool((AbstractToolModel)((DisplayNode)node).whiteboardPeer());
        }
    }
}
