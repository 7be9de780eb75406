package com.dormelio.jinx.client;

import com.dormelio.jinx.Client;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Object which implements a Jinx client connection to a recording.
 *
 * <p>Description: Implements a {@link com.dormelio.jinx.Client Client}
 * which plays back a stream of events read from a recorded VCR file.</p>
 *
 ***********************************************************************************************************************
 */

public class PlaybackClient extends Client
{
/*========================================= Class and Instance Data =================================================*/
  /** Does this client have an open Jinx connection? */
  private boolean active = false;

  /** The playback connector associated with this client. */
  private PlaybackConnector pc = null;

/*========================================= Public Methods ==========================================================*/

  /**
   * Remove our reference as an exception listener.
   */
  protected void finalize() throws Throwable
  {
    // Debug holds pc as an exception listener; dispose() removes that registration.
    try {
      dispose();
      }
    finally {
      super.finalize();
      }
  }

  /**
   * Disposes of the client verifying any external references are removed.
   */
  public void dispose()
  {
    // Can be called repeatedly. Afterwards pc is null, and the playback control methods below
    // throw NullPointerException.
    if (pc != null) {
      Debug.removeExceptionListener(pc);
      pc = null;
      }
  }

  /**
   * Play back a URL which references a Jinx recording.
   *
   * @param source the URL of a readable resource.
   * @throws PlaybackException if a playback error occurs during the process.
   * @throws MalformedURLException if the URL string cannot be decoded.
   */
  public void play(URL source) throws PlaybackException, MalformedURLException
  {
    // A second play(URL) is ignored while active, even if the source differs.
    if (active) // Already playing--nothing to do
      return;

    // Set up our connector
    pc = new PlaybackConnector();
    // A PlaybackException from opening the source propagates before connector or active change.
    pc.setSource(source);
    connector = pc;

	Debug.addExceptionListener(pc);

    try {
      connector.addMessageListener(JinxAddress.CONTROL_CHANNEL, this);
      }
    catch (Exception ex) {
      Debug.exception(this, "play", ex, true);
      Debug.removeExceptionListener(pc);
      // active stays false so a later play(URL) tries again.
      connector = null;
      return;
      }

    // Now start listening for Jinx Events and messages...
    connector.addConnectionListener(this);

    // Finally set our active state true so the receiver will start processing data
    active = true;
  }

  /**
   * Begin playback of recorded data.
   */
  public void play()
  {
    // play(URL) must have run first; otherwise pc is null. The same holds for every method below.
    pc.play();
  }

  /**
   * Pause a current playback, capable of resuming again.
   */
  public void pause()
  {
    pc.pause();
  }

  /**
   * Stop a current playback.
   */
  public void stop()
  {
    pc.stop();
  }

  /**
   * Reset a current playback so events are once again resent.
   */
  public void reset()
  {
    pc.reset();
  }

  /**
   * Set the rate of playback relative to the normal speed.
   *
   * @param rate the relative speed as a float value, 0=stop, 2.0=double,
   *  2.37=237% etc.
   */
  public void setRate(float rate)
  {
    pc.setRate(rate);
  }

  /**
   * Set whether buffered data is compressed for speed.
   *
   * @param enabled if <code>true</code> compression is enabled.
   */
  public void setCompressionEnabled(boolean enabled)
  {
    pc.setCompression(enabled);
  }

  /**
   * Method which tells whether buffered data is compressed for speed.
   *
   * @return <code>true</code> if stored messages are compressed when delayed.
   */
  public boolean isCompressionEnabled()
  {
    return pc.isCompressing();
  }

  /**
   * Method which adds an observer of playback status.
   *
   * @param lst a PlaybackListener to be notified as playback status changes.
   */
  public void addPlaybackListener(PlaybackListener lst)
  {
    pc.addPlaybackListener(lst);
  }

  /**
   * Method which removes an observer of playback status.
   *
   * @param lst the PlaybackListener to be removed as a listener.
   */
  public void removePlaybackListener(PlaybackListener lst)
  {
    pc.removePlaybackListener(lst);
  }

}
