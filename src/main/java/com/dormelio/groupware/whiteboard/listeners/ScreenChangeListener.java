/*
 * Callback interface, tagged as a java.util.EventListener, that receives a ScreenChangeEvent
 * through onScreenChange.
 */
package com.dormelio.groupware.whiteboard.listeners;

import com.dormelio.groupware.whiteboard.dataModel.ScreenChangeEvent;

import java.util.EventListener;

public interface ScreenChangeListener extends EventListener
{
   public void onScreenChange(ScreenChangeEvent event);
}
