package com.dormelio.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * A list cell renderer for lists and combo boxes whose items are themselves
 * components (for instance labels with an icon). The item is drawn as it is,
 * coloured for the selection; any other value is drawn as text.
 */
public class SwingComponentCellRenderer implements ListCellRenderer
{
    /**
     * Draws the items that are not components.
     */
    private ListCellRenderer textRenderer = new DefaultListCellRenderer();

    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus)
    {
        if (!(value instanceof Component))
            return textRenderer.getListCellRendererComponent(list, value, index, isSelected,
                cellHasFocus);

        Component comp = (Component) value;

        if (comp instanceof JComponent)
            ((JComponent) comp).setOpaque(true);

        if (isSelected)
        {
            comp.setBackground(list.getSelectionBackground());
            comp.setForeground(list.getSelectionForeground());
        }
        else
        {
            comp.setBackground(list.getBackground());
            comp.setForeground(list.getForeground());
        }
        comp.setFont(list.getFont());

        return comp;
    }
}
