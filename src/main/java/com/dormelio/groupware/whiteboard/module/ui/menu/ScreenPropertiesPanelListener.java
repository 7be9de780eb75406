package com.dormelio.groupware.whiteboard.module.ui.menu;


/**
 * Told when the values of a ScreenPropertiesPanel change.
 */
public interface ScreenPropertiesPanelListener
{
    public void onScreenPropertiesPanel();
}
