package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * Told when the controller goes to another screen.
 */
public interface ScreenGotoListener
{
    public void onScreenGoto(ScreenModel oldScreen, ScreenModel newScreen);
}
