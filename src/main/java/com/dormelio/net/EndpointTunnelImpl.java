package com.dormelio.net;

import java.io.IOException;
import java.util.HashMap;

/**
 * <P>A tunnelling method for <TT>EndpointCaller.tunnel()</TT>.  An
 * implementation for the method <I>m</I> is the class
 * <TT>com.dormelio.net.</TT><I>m</I><TT>.</TT><I>M</I><TT>TunnelImpl</TT>
 * (<I>M</I> with its first letter in upper case), with a public no-argument
 * constructor.</P>
 *
 */
public interface EndpointTunnelImpl
{
  /**
   * Makes a connection to a server through a proxy.
   *
   *	@param host The target server hostname.
   *	@param port The target server port.
   *	@param proxyHost The proxy server hostname.
   *	@param proxyPort The proxy server port.
   *	@param options Options for the tunnelling method; may be
   *	<TT>null</TT>.
   *	@return The connected <TT>Endpoint</TT>.
   *	@throws IOException If the connection cannot be made.
   */
  public abstract Endpoint getInstance(String host, int port, String proxyHost,
                                       int proxyPort, HashMap options)
    throws IOException;
}
