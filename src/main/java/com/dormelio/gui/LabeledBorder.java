package com.dormelio.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * A border with a label (an icon and a title) along its top edge, above an
 * inner border that frames the content.
 */
public class LabeledBorder extends AbstractBorder
{
    /**
     * Space between the label and the edges, and between the label and the inner border.
     */
    private static final int GAP = 2;

    /**
     * Paints the icon and the title; it is never added to a container.
     */
    private JLabel label;

    /**
     * The border drawn below the label around the content; may be null.
     */
    private Border border;

    /**
     * Create a labeled border.
     *
     * @param icon the icon shown before the title; may be null.
     * @param title the title text.
     */
    public LabeledBorder(Icon icon, String title)
    {
        label = new JLabel(title, icon, SwingConstants.LEADING);
        label.setFont(UIManager.getFont("TitledBorder.font"));
        Color color = UIManager.getColor("TitledBorder.titleColor");
        if (color != null)
            label.setForeground(color);
        border = UIManager.getBorder("TitledBorder.border");
    }

    /**
     * Set the title text. The component using the border must be repainted.
     *
     * @param title the new title.
     */
    public void setTitle(String title)
    {
        label.setText(title);
    }

    /**
     * Set the colour of the title text.
     *
     * @param color the title colour.
     */
    public void setTitleColor(Color color)
    {
        label.setForeground(color);
    }

    /**
     * Set the border drawn around the content below the label.
     *
     * @param border the inner border; null for none.
     */
    public void setBorder(Border border)
    {
        this.border = border;
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        Insets inner = (border == null) ? new Insets(0, 0, 0, 0) : border.getBorderInsets(c);

        insets.top = label.getPreferredSize().height + GAP + inner.top;
        insets.left = inner.left;
        insets.bottom = inner.bottom;
        insets.right = inner.right;
        return insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Dimension size = label.getPreferredSize();

        label.setSize(Math.max(0, Math.min(size.width, width - 2 * GAP)), size.height);
        Graphics lg = g.create(x + GAP, y, label.getWidth(), label.getHeight());
        try
        {
            label.paint(lg);
        }
        finally
        {
            lg.dispose();
        }

        if (border != null)
        {
            int top = size.height + GAP;
            border.paintBorder(c, g, x, y + top, width, height - top);
        }
    }
}
