package com.dormelio.net.direct;

import com.dormelio.net.Endpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * <P>An <TT>Endpoint</TT> made by connecting a plain socket straight to the
 * target server.  A SOCKS proxy named in the standard system properties
 * (<TT>socksProxyHost</TT>, <TT>socksProxyPort</TT>) is used by the socket
 * itself.</P>
 *
 */
public class DirectEndpoint extends Endpoint
{
  /**
   * Connects to the given host and port.
   *
   *	@param host The target server hostname.
   *	@param port The target server port.
   */
  public DirectEndpoint(String host, int port) throws IOException
  {
    super(new Socket(host, port));
  }


  /**
   * Connects to the given address and port.
   *
   *	@param addr The target server IP address.
   *	@param port The target server port.
   */
  public DirectEndpoint(InetAddress addr, int port) throws IOException
  {
    super(new Socket(addr, port));
  }
}
