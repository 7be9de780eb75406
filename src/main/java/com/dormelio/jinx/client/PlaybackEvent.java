package com.dormelio.jinx.client;

import java.util.EventObject;

/**
 * The event sent by objects which are tracking the playback of a Jinx
 * message stream.
 *
 * <p>Description: This object is sent by an object which reports the
 * status of a message playback. It includes the total length of available
 * playback and a millisecond counter value which indicates where in the
 * playback the event occurred. All times are reported in milliseconds
 * relative to an arbitrary reference point. Usually that is the time
 * of the beginning of the message stream.</p>
 *
 ***********************************************************************************************************************
 */

public class PlaybackEvent extends EventObject
{
  /**
   * Values are fixed at construction. As PlaybackConnector builds them, total and buffer are -1
   * until the first buffer status report, and play is -1 until playback starts.
   */
  private long totalMsec;
  private long bufferMsec;
  private long playingMsec;

  /**
   * Create a new event object for a connector.
   *
   * @param src the connector which generates this event.
   * @param total the number of milliseconds available for playback.
   * @param buffer the millisecond time to which the message stream is buffered.
   * @param play the millisecond time of the message being played back.
   */
  public PlaybackEvent(Object src, long total, long buffer, long play)
  {
    // The source is the connector that reports the status.
    super(src);
    totalMsec = total;
    bufferMsec = buffer;
    playingMsec = play;
   }

  /**
   * Returns the millisecond time value of the maximum end of a playback stream.
   *
   * @return the millisecond end time of the message stream or -1 if that is
   *  not known.
   */
  public long getPlaybackLength()
  {
    return totalMsec;
  }

  /**
   * Returns the millisecond time value of the end of a buffered portion of a
   * playback stream.
   *
   * @return the millisecond end time of the currently buffered part of the
   *  message stream or -1 if that is not known.
   */
  public long getBufferedTo()
  {
    return bufferMsec;
  }

  /**
   * Returns the millisecond time value of the message currently being processed.
   *
   * @return the millisecond time of the message of the message stream which
   *  is being played.
   */
  public long getPlayingAt()
  {
    return playingMsec;
  }

  /**
   * Return a formatted representation of the PlaybackEvent values.
   */
  public String toString()
  {
    // All three values are printed as given, so an unknown value shows as -1.
    return getClass().getName()+" [buffered "+bufferMsec+"mSec, playing "+
           playingMsec+"mSec of "+totalMsec+"mSec]";
  }
}
