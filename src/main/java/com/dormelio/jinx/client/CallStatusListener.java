package com.dormelio.jinx.client;

/**
 * A listener for the progress of a connection attempt.
 *
 * <p>Description: Notified by a {@link Dialer Dialer} each time one of its
 * {@link Caller Callers} finishes, successfully or not.</p>
 *
 ***********************************************************************************************************************
 */

public interface CallStatusListener
{
  /**
   * A caller of the current attempt has finished.
   *
   * @param caller the caller; its {@link Caller#getEndpoint getEndpoint()}
   *  is <code>null</code> if it failed, and {@link Caller#getReason
   *  getReason()} then says why.
   */
  public void callStatusChanged(Caller caller);
}
