/*
 * Menu entry that opens the align and distribute dialog, enabled only when more than one tool is
 * selected.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AlignDistributeMenu
        extends WBAbstractJMenu
        implements ActionListener

{
    AlignDistributeDialog dialog = null;

    public AlignDistributeMenu(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context,housing, "AlignDistributeMenu");
        setScreen(screen);
    }

    public void actionPerformed(ActionEvent e)
    {
        // The dialog is created on first use and then reused, so later screen changes reach it
        // through setScreen.
        if (dialog == null)
        {
            dialog = new AlignDistributeDialog(context);
        }
        dialog.setVisible(true);
    }

    public void setScreen(ScreenModel screen)
    {
        this.screen = screen;;
        boolean severalSelected = (screen != null && screen.getSelectedToolCount() > 1);

        this.setEnabled(severalSelected);
        // Until the first open there is no dialog; when it is built it reads the controller's
        // screen itself.
        if (dialog != null)
        {
            dialog.setScreen(screen);
        }
    }

}
