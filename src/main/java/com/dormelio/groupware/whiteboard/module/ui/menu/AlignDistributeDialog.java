/*
 * Non-modal dialog, owned by the application frame, that hosts one AlignDistributePanel built for
 * the controller's current screen. The constructor builds the content, packs, and then centres the
 * dialog over the frame. setScreen passes a new screen on to the panel so its buttons follow the
 * selection.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.compatibility.CDialog;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class AlignDistributeDialog
        extends CDialog
        implements AlignDistributeInterface
{
    static I18n i18n = new I18n(new Object()
                                {
                                });
    JPanel panel1 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    AlignDistributePanel alignPanel;
    WhiteboardContext context;

    public AlignDistributeDialog(WhiteboardContext context)
    {
        super(context.getBean().getAppFrame(),
                i18n.getString("AlignDistributeDialog.title"), false);
        this.setResizable(false);
        this.context = context;
        try
        {
            // Build errors are logged through Debug rather than thrown, so construction still
            // finishes and the dialog is still centred.
            jbInit();
            pack();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "constructor", ex,true);
        }
        // Centre the dialog over the application frame
        Rectangle frameBounds = context.getBean().getAppFrame().getBounds();
        // pack() has already run, so the dialog's own bounds are its packed size; e.g. a frame at
        // x 100 and width 800 with a dialog 200 wide gives x 100 + (800 - 200) / 2 = 400.
        Point pt = new Point(
                frameBounds.x + (frameBounds.width - this.getBounds().width) / 2,
                frameBounds.y + (frameBounds.height - this.getBounds().height) / 2);
        this.setLocation(pt);
    }

    private void jbInit() throws Exception
    {
        panel1.setLayout(borderLayout1);
        this.getContentPane().add(panel1);
        alignPanel = new AlignDistributePanel(context, context.getController().getScreen());
        panel1.add(alignPanel, BorderLayout.NORTH);
    }

    public void setScreen(ScreenModel screen)
    {
        alignPanel.setScreen(screen);
    }
}
