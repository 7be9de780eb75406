package com.dormelio.gui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

public class VariableRendererTest
{
    /**
     * A participant-list column of declared class Object draws each cell by its own value:
     * a Boolean as a check box, an icon as an icon, anything else as text.
     */
    @Test
    public void eachCellIsDrawnByTheRendererForItsValueClass()
    {
        JTable table = new JTable(3, 1);
        VariableRenderer renderer = new VariableRenderer();
        ImageIcon icon = new ImageIcon(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB));

        Component flag = renderer.getTableCellRendererComponent(table, Boolean.TRUE, false, false, 0, 0);
        assertTrue(flag instanceof JCheckBox && ((JCheckBox) flag).isSelected());

        JLabel pic = (JLabel) renderer.getTableCellRendererComponent(table, icon, false, false, 1, 0);
        assertSame(icon, pic.getIcon());

        JLabel text = (JLabel) renderer.getTableCellRendererComponent(table, "Ann", false, false, 2, 0);
        assertTrue("Ann".equals(text.getText()) && text.getIcon() == null);
    }
}
