package com.dormelio.groupware.whiteboard.module.ui;


/**
 * Told when the navigator goes to a screen.
 */
public interface NavigationListener
{
    public void onGotoScreen(Long screenUID);
}
