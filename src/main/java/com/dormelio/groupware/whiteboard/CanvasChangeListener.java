package com.dormelio.groupware.whiteboard;


/**
 * Told when the canvas changes screen or access.
 */
public interface CanvasChangeListener
{
    public void onCanvasChange();
}
