/*
 * Shows an undecorated startup window, centered on the screen, with a branding image, a progress
 * bar and a status line. Callers report progress through setProgress from any thread, and
 * setProgressImpl applies the values on the Swing event thread.
 */
package com.dormelio.vclass.client;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.border.Border;

public class VClassSplash extends JWindow
{
    I18n i18n = new I18n(this);
    I18n branding = null;
    JLabel label = new JLabel();
    JProgressBar progress = new JProgressBar();
    JLabel message = new JLabel();
    JPanel panel = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    Border border1;

    public VClassSplash(I18n branding)
    {
        this.branding = branding;
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            Debug.exception(this, "VClassSplash", e, true);
        }
    }

    private void jbInit() throws Exception
    {
        // The location centers the image itself rather than the whole window. With a 1920-pixel
        // screen and a 600-pixel image, x = (1920 - 600) / 2 = 660, and any extra packed size
        // extends right and below.
        ImageIcon image = branding.getIcon("VClassSplash.image");
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (screen.width - image.getIconWidth()) / 2;
        int y = (screen.height - image.getIconHeight()) / 2;

        label.setIcon(image);
        message.setText(i18n.getString("VClassSplash.initializing"));

        panel.setLayout(borderLayout2);
        // The gray line border is skipped only when Platform.getOS() returns 202.
        if (Platform.getOS() != 202)
        {
            border1 = BorderFactory.createLineBorder(Color.gray,1);
            panel.setBorder(border1);
        }
        getContentPane().add(panel, BorderLayout.CENTER);
        JPanel lowerPanel = new JPanel(new BorderLayout(6, 6));
        lowerPanel.setBorder(BorderFactory
                .createEmptyBorder(14, 14, 14, 14));
        lowerPanel.add(progress, BorderLayout.CENTER);
        lowerPanel.add(message, BorderLayout.SOUTH);
        panel.add(lowerPanel, BorderLayout.SOUTH);
        panel.add(label, BorderLayout.CENTER);
        pack();
        // pack must run first so getBounds holds the packed size; only the location is replaced.
        setBounds(x, y, getBounds().width, getBounds().height);
    }

    public void setProgress(final int at, final int max, final String msg)
    {
        // The caller is on the event thread, so a normal repaint would wait until it returns.
        // Painting through getGraphics shows the update at once, and g is null while the window is
        // not displayable.
        if (Swing.isEventThread())
        {
            setProgressImpl(at, max, msg);
            Graphics g = getGraphics();
            if (g != null)
            {
                paint(g);
                g.dispose();
            }
        }
        else
        {
            // From other threads the update is queued and repainted in the usual way.
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    setProgressImpl(at, max, msg);
                }
            });
        }
    }

    final void setProgressImpl(int at, int max, String msg)
    {
        // Each property is set only when it differs, so repeated identical calls fire no change
        // events. The maximum is set before the value so a new value above the old maximum is not
        // clamped: with old max 5, at 8 and max 10, the value stays 8.
        if (progress.getMinimum() != 0)
        {
            progress.setMinimum(0);
        }

        if (progress.getMaximum() != max)
        {
            progress.setMaximum(max);
        }

        if (progress.getValue() != at)
        {
            progress.setValue(at);
        }

        // A null msg keeps the current status text.
        if (msg != null && !msg.equals(message.getText()))
        {
            message.setText(msg);
        }
    }
}
