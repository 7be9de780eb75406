package com.dormelio.groupware.imps;

/**
 * Notified when ImageAcceptAPI accessibility changes; call isAccessible() for the state.
 */
public interface ImageAcceptAccessibleListener
{
  /**
   * Invoked when the accessibility state of the {@link ImageAcceptAPI} instance changes.
   * Accessibility correlates to the available status.
   */
  void onAccessChange();
}
