package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * A window holding the align/distribute panel (dialog or internal frame).
 */
public interface AlignDistributeInterface
{
    public void setScreen(ScreenModel screen);
    public void setVisible(boolean visible);
}
