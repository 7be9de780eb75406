/*
 * Reuses FlowLayout only for its alignment and its 2-pixel gaps; both size and placement are
 * computed here, so components form a single column and never wrap.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Lays components out top to bottom, each at its preferred size, aligned left (0), centre (1) or right (2).
 */
public class VerticalFlowLayout
    extends FlowLayout
{
    public VerticalFlowLayout(int align)
    {
        super(align, 2, 2);
    }

    public Dimension preferredLayoutSize(Container target)
    {
        Insets in = target.getInsets();
        int w = 0, h = 0;
        for (int i = 0; i < target.getComponentCount(); i++)
        {
            Dimension d = target.getComponent(i).getPreferredSize();
            w = Math.max(w, d.width);
            h += d.height + getVgap();
        }
        // Two children of 40x20 and 60x30 with no insets: width 60 + 4 = 64, height (20 + 2) + (30
        // + 2) + 2 = 56.
        return new Dimension(w + in.left + in.right + 2 * getHgap(), h + in.top + in.bottom + getVgap());
    }

    public Dimension minimumLayoutSize(Container target)
    {
        // The minimum is the same as the preferred size, so the column never reports itself
        // smaller than its content.
        return preferredLayoutSize(target);
    }

    public void layoutContainer(Container target)
    {
        Insets in = target.getInsets();
        // The width between the side gaps is used for alignment. Centred, a 60-wide child in a
        // 100-wide container gets x = 2 + (96 - 60) / 2 = 20.
        int width = target.getWidth() - in.left - in.right - 2 * getHgap();
        int y = in.top + getVgap();
        for (int i = 0; i < target.getComponentCount(); i++)
        {
            Component c = target.getComponent(i);
            Dimension d = c.getPreferredSize();
            int x = in.left + getHgap();
            // Any alignment other than CENTER or RIGHT, LEADING and TRAILING included, places the
            // child at the left.
            if (getAlignment() == CENTER)
                x += (width - d.width) / 2;
            else if (getAlignment() == RIGHT)
                x += width - d.width;
            c.setBounds(x, y, d.width, d.height);
            y += d.height + getVgap();
        }
    }
}
