/*
 * Callback handed the VisibleObject whose visible attributes changed, through
 * onVisibleAttributeChange.
 */
package com.dormelio.groupware.whiteboard.listeners;

import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;

public interface VisibleAttributeChangeListener
{
   public void onVisibleAttributeChange(VisibleObject visibleData);
}
