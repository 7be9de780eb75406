package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;

/**
 * Edits a tool's entry in the tool tree.
 */
public class ToolCellEditor
    extends DefaultTreeCellEditor
{
    public ToolCellEditor(JTree tree, ToolCellRenderer renderer, WhiteboardContext context)
    {
        super(tree, renderer);
    }
}
