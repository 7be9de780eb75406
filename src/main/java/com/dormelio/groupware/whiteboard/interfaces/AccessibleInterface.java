/*
 * Declares a single getter exposing an object's Accessibility data.
 */
package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.dataModel.Accessibility;

public interface AccessibleInterface
{
   public Accessibility getAccessibility();
}
