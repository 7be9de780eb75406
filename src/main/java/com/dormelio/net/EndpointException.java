package com.dormelio.net;

import java.io.IOException;

/**
 * <P>Signals that an <TT>Endpoint</TT> connection cannot be made or
 * accepted for a reason other than a plain socket error, such as an unknown
 * tunnelling method or a refusal by a proxy.</P>
 *
 */
public class EndpointException extends IOException
{
  /**
   * Constructs an <TT>EndpointException</TT> with an explanation.
   *
   *	@param msg The explanation.
   */
  public EndpointException(String msg)
  {
    super(msg);
  }
}
