package com.dormelio.jinx.client;

import com.dormelio.jinx.JinxConnectionException;

/**
 * An exception used to indicate that a Jinx connection attempt has timed out.
 *
 * <p>Description: Thrown from a {@link Caller Caller} object to indicate
 * that a connection attempt has timed out.</p>
 *
 ***********************************************************************************************************************
 */

public class JinxTimeoutException extends JinxConnectionException
{
  /**
   * Create a new JinxTimeoutException.
   */
  public JinxTimeoutException()
  {
  }

  /**
   * Create a new JinxTimeoutException with an explanation message.
   *
   * @param msg the explanation.
   */
  public JinxTimeoutException(String msg)
  {
    // The message becomes the explanation text of the JinxConnectionException.
    super(msg);
  }
}
