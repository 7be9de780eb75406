package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a tool in the tool tree by its name.
 */
public class ToolCellRenderer
    extends DefaultTreeCellRenderer
{
    public ToolCellRenderer(WhiteboardContext context)
    {
    }
}
