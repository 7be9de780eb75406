package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.platform.Platform;
import java.awt.event.ActionEvent;

/**
 * Opens the align/distribute window for the selected tools of the screen (an internal frame
 * where the tool properties use one, else a dialog), made on first use.
 */
public class AlignDistributeAction
    extends WBAbstractAction
{
    public AlignDistributeAction(WhiteboardContext context, Object parent, ScreenModel screen)
    {
        super(context, parent, "AlignDistributeAction");
        setScreen(screen);
    }

    protected ScreenModel screen;
    private AlignDistributeInterface window = null;

    public void setScreen(ScreenModel screen)
    {
        this.screen = screen;
        setEnabled(screen != null && screen.getSelectedToolCount() > 1);
        if (window != null)
            window.setScreen(screen);
    }

    public void actionPerformed(ActionEvent e)
    {
        if (window == null)
            window = Platform.getOS() != 209 || !Platform.checkJavaVersion("1.3+")
                ? (AlignDistributeInterface)new AlignDistributeDialog(context)
                : new AlignDistributeInternalFrame(context);
        window.setScreen(screen);
        window.setVisible(true);
    }
}
