package com.dormelio.groupware.whiteboard.module.ui.menu;


/**
 * A window holding the tool properties panel.
 */
public interface ToolPropertiesPanelInterface
{
    public ToolPropertiesPanel getPanel();
    public void setVisible(boolean visible);
}
