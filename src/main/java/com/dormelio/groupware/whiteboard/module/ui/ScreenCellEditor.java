package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;

/**
 * Edits a screen's name in the screen tree: the name typed renames the screen, and the tree node
 * keeps the screen itself.
 */
public class ScreenCellEditor
    extends DefaultTreeCellEditor
{
    public ScreenCellEditor(JTree tree, ScreenCellRenderer renderer, WhiteboardContext context)
    {
        super(tree, renderer);
    }

    public Object getCellEditorValue()
    {
        Object name = super.getCellEditorValue();
        Object node = lastPath == null ? null : lastPath.getLastPathComponent();
        if (!(node instanceof DisplayNode) || !(((DisplayNode)node).whiteboardPeer() instanceof ScreenModel))
            return name;
        ScreenModel screen = (ScreenModel)((DisplayNode)node).whiteboardPeer();
        if (name instanceof String && ((String)name).trim().length() > 0)
            screen.setScreenName(((String)name).trim());
        return screen;
    }
}
