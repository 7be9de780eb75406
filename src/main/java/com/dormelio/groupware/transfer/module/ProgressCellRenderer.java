/*
 * Paints a segmented progress bar in a table cell from a short array of counts, each count drawn
 * in the color at the same index. setValue stores the array and its sum. paintComponent uses both
 * to lay segments from the last index to the first, then overlays tick marks scaled to the sum,
 * and then a gray border.
 */
package com.dormelio.groupware.transfer.module;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.table.DefaultTableCellRenderer;

class ProgressCellRenderer
    extends DefaultTableCellRenderer
{
    Color[] colors;
    short[] values;
    short total;

    public ProgressCellRenderer (Color[] colors)
    {
        this.colors = colors;
    }

    @Override
    public void setValue (Object value)
    {
        try
        {
            // A null or non-short[] value is caught here and sets values to null, so only the
            // background is painted.
            values = (short[]) value;

            total = 0;

            for (int i = 0; i < values.length; i++)
                total += values[i];
        }
        catch (Throwable ex)
        { values = null; }
    }

    public void paintComponent (Graphics g)
    {
        g.setColor (getBackground());
        g.fillRect (0, 0, getWidth(), getHeight());

        if (values != null)
        {
            int w = getWidth() - 4;
            int h = getHeight() - 4;
            int x = 2;

            // A zero total would divide by zero below, so the whole bar is filled black instead.
            if (total == 0)
            {
                g.setColor (Color.black);
                g.fillRect (x, 2, w, h);
            }
            else
            {
                int n = 0;

                // Each segment ends at its running fraction of the width. With w=100, values
                // {30,20} and total 50, index 1 fills 2 to 42 and index 0 fills 42 to 102.
                for (int i = values.length - 1; i >= 0; i--)
                {
                    n += values[i];

                    int nx = 2 + (n * w) / total;

                    // Zero-width segments are skipped, so their color is never set.
                    if (nx != x)
                    {
                        g.setColor (colors[i]);
                        g.fillRect (x, 2, nx - x, h);
                        x = nx;
                    }
                }
            }

            paintTicks (g);

            g.setColor (Color.gray);
            g.drawRect (2, 2, w, h);
        }
    }

    private void paintTicks (Graphics g)
    {
        int w = getWidth() - 4;
        int h = getHeight() - 4;

        int y1 = 2 + (6 * h) / 8;
        int y5 = 2 + (4 * h) / 8;
        int y25 = 2 + (3 * h) / 8;
        int y100 = 2 + (2 * h) / 8;
        int inc = 1;
        int n = total;
        int i, x, y;

        // Tick spacing grows until ticks are at least about 4 pixels apart. With total 60 and w
        // 100, 240 is not under 100 but 48 is, so every 5th tick is drawn.
        if (n * 4 < w)          inc = 1;
        else if (n * 4 / 5 < w) inc = 5;
        else if (n * 4 / 25 < w) inc = 25;
        else                     inc = 100;

        for (i = inc; i < n; i += inc)
        {
            // Multiples of 100, 25 and 5 get progressively taller ticks, since a smaller y lies
            // nearer the top.
            if (i % 100 == 0)
                y = y100;
            else if (i % 25 == 0)
                y = y25;
            else if (i % 5 == 0)
                y = y5;
            else
                y = y1;

            x = 1 + ((w * i) / n);

            // A white line one pixel to the right of each black tick makes it stand out on dark
            // segments.
            g.setColor (Color.white);
            g.drawLine (x + 1, y, x + 1, 1 + h);

            g.setColor (Color.black);
            g.drawLine (x, y, x, 1 + h);
        }
    }
}
