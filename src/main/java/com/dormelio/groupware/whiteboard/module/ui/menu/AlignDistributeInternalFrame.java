/*
 * Internal-frame counterpart of the dialog: a closable, iconifiable frame that cannot be resized
 * or maximized, holding an AlignDistributePanel for the controller's current screen. It opens at
 * the canvas's top-left corner on the desktop pane's palette layer, and setScreen forwards screen
 * changes to the panel.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Point;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class AlignDistributeInternalFrame
        extends JInternalFrame
        implements AlignDistributeInterface
{
    private static I18n i18n = new I18n(new Object()
                                        {
                                        });

    private AlignDistributePanel alignPanel;

    public AlignDistributeInternalFrame(WhiteboardContext context)
    {
        super(i18n.getString("AlignDistributeDialog.title"), false, true, false, true);

        alignPanel = new AlignDistributePanel(context, context.getController().getScreen());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(alignPanel, BorderLayout.NORTH);

        JDesktopPane jdp = Utils.getDesktopPane(context.getBean());
        // The canvas origin is converted into the desktop pane's coordinates so the frame opens
        // over the canvas.
        Point pt = SwingUtilities.convertPoint(
                context.getController().getCanvas(),
                0, 0, jdp);
        setLocation(pt);
        jdp.add(this,JLayeredPane.PALETTE_LAYER);
        // Closing only hides the frame, so the same instance and its panel can be shown again.
        setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
        pack();
    }

    public void setScreen(ScreenModel screen)
    {
        alignPanel.setScreen(screen);
    }
}
