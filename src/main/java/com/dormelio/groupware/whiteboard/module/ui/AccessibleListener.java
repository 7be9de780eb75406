package com.dormelio.groupware.whiteboard.module.ui;


/**
 * Told when a screen becomes accessible or not.
 */
public interface AccessibleListener
{
    public void onAccessible(boolean accessible);
}
