package com.dormelio.gui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A pane that shows a content component and, floating over one edge of it, a
 * translucent {@link StatusBar}. The bar can be hidden for good, or shown only
 * while the mouse is at that edge or over the bar itself.
 */
public class StatusBarPane extends JLayeredPane
{
    private Component content;
    private StatusBar bar;
    private int align;
    private int showMode = 0;

    /**
     * Watches every mouse move and exit inside this pane, including those
     * over the content's own children, to show and hide the bar.
     */
    private AWTEventListener mouseWatcher = new AWTEventListener()
    {
        public void eventDispatched(AWTEvent event)
        {
            MouseEvent e = (MouseEvent) event;
            Component src = e.getComponent();

            if (showMode != 2 || src == null || !SwingUtilities.isDescendingFrom(src, StatusBarPane.this))
                return;

            Point p = SwingUtilities.convertPoint(src, e.getPoint(), StatusBarPane.this);
            boolean inside = p.x >= 0 && p.x < getWidth() && p.y >= 0 && p.y < getHeight();
            int depth = (align == 0) ? p.y : getHeight() - 1 - p.y;
            boolean over = inside && (depth < bar.reveal
                || (bar.isVisible() && bar.getBounds().contains(p)));

            if (over != bar.isVisible())
                bar.setVisible(over);
        }
    };

    /**
     * Create a status bar pane.
     *
     * @param content the component that fills the pane.
     * @param bar the status bar floating over the content.
     * @param align the edge the bar hangs from: 0 the top, else the bottom.
     */
    public StatusBarPane(Component content, StatusBar bar, int align)
    {
        this.content = content;
        this.bar = bar;
        this.align = align;
        add(content, DEFAULT_LAYER);
        add(bar, PALETTE_LAYER);
    }

    /**
     * Set when the bar is shown.
     *
     * @param mode 1 never; 2 while the mouse is at the bar's edge of the pane or
     *            over the bar; any other value always.
     */
    public void setShowMode(int mode)
    {
        showMode = mode;
        bar.setVisible(mode != 1 && mode != 2);
    }

    public void doLayout()
    {
        int w = getWidth();
        int h = getHeight();

        content.setBounds(0, 0, w, h);

        // The bar keeps its preferred size, centred on its edge.
        Dimension size = bar.getPreferredSize();
        int bw = Math.min(size.width, w);
        bar.setBounds((w - bw) / 2, (align == 0) ? 0 : h - size.height, bw, size.height);
    }

    public Dimension getPreferredSize()
    {
        return content.getPreferredSize();
    }

    public void addNotify()
    {
        super.addNotify();
        Toolkit.getDefaultToolkit().addAWTEventListener(mouseWatcher,
            AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public void removeNotify()
    {
        Toolkit.getDefaultToolkit().removeAWTEventListener(mouseWatcher);
        super.removeNotify();
    }

    /**
     * The bar shown by a {@link StatusBarPane}. Its background is painted with
     * the alpha set by {@link #setAlpha}, so the content shows through.
     */
    public static class StatusBar extends JPanel
    {
        private int alpha = 255;

        /**
         * The depth in pixels of the strip along the pane's edge that reveals the bar.
         */
        int reveal;

        /**
         * Create a status bar.
         *
         * @param align the edge the bar hangs from: 0 the top, else the bottom.
         * @param reveal the depth in pixels of the strip along that edge in which the
         *            mouse reveals the bar.
         */
        public StatusBar(int align, int reveal)
        {
            this.reveal = reveal;
            setOpaque(false);
        }

        /**
         * Set the opacity of the background.
         *
         * @param alpha from 0 (clear) to 255 (opaque).
         */
        public void setAlpha(int alpha)
        {
            this.alpha = alpha;
            repaint();
        }

        protected void paintComponent(Graphics g)
        {
            Color bg = getBackground();
            g.setColor(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), alpha));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
