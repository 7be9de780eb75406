package com.dormelio.jinx.client;

import java.util.EventListener;

/**
 * Receives notification of playback status changes.
 *
 * <p>Description: This is the listener interface used to observe the
 * progress of a recorded message stream playback.</p>
 *
 ***********************************************************************************************************************
 */

public interface PlaybackListener extends EventListener
{
  /**
   * Notification that the playback status has changed.
   *
   * @param e PlaybackEvent containing the status of a recorded stream.
   */
  public void playbackStatus(PlaybackEvent e);
}
