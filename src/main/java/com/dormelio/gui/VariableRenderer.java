package com.dormelio.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A table cell renderer for columns whose values have no fixed class. Each
 * cell is drawn by the table's default renderer for the class of its own
 * value, so icons show as icons, booleans as check boxes and numbers right
 * aligned, whatever the column's declared class.
 */
public class VariableRenderer implements TableCellRenderer
{
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column)
    {
        // JTable looks up the nearest superclass with a default renderer; Object always has one.
        Class cls = (value == null) ? Object.class : value.getClass();

        return table.getDefaultRenderer(cls).getTableCellRendererComponent(table, value,
            isSelected, hasFocus, row, column);
    }
}
