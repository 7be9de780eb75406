package com.dormelio.groupware.whiteboard;


/**
 * Told when the whiteboard floor is granted or taken.
 */
public interface AccessibleChangeListener
{
    public void onAccessibleChange(boolean accessible);
}
