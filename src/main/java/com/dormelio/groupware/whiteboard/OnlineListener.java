package com.dormelio.groupware.whiteboard;


/**
 * Told when the whiteboard goes on- or offline.
 */
public interface OnlineListener
{
    public void onOnline(boolean online);
}
