package com.dormelio.jinx.client;

import java.net.URL;

/**
 * The exception resulting from problems in playing back a recording.
 *
 * <p>Description: Provides an exception subclass that references the URL
 * of the recording which was the cause of the problem.</p>
 *
 ***********************************************************************************************************************
 */

public class PlaybackException extends Exception
{
  URL url;

  /**
   * Create a new PlaybackException.
   *
   * @param vcr the resource who's playback is in error.
   */
  public PlaybackException(URL vcr)
  {
    // getMessage() is null with this constructor.
    url = vcr;
  }

  /**
   * Create a new PlaybackException with an explanation message.
   *
   * @param vcr the resource who's playback is in error.
   * @param msg the explanation.
   */
  public PlaybackException(URL vcr, String msg)
  {
    super(msg);
    url = vcr;
  }

  /**
   * Return the URL associated with this exception.
   *
   * @return the playback VCR source.
   */
  public URL getURL()
  {
    return url;
  }

  /**
   * Return the exception message including the URL information.
   */
  public String toString()
  {
    // The message is followed by the URL on an indented second line. Without a message the text
    // begins with "null", and a null URL prints as "null".
    return getMessage()+"\n  "+url;
  }
}
