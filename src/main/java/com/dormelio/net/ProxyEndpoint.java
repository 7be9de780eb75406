package com.dormelio.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * <P>The server side <TT>Endpoint</TT> of a socket accepted by an
 * <TT>EndpointListener</TT>.  Its input stream supports <TT>mark</TT> and
 * <TT>reset</TT>, so that a <TT>ConnectionHandler</TT> can peek at the first
 * bytes of a connection in <TT>check()</TT> without consuming them:</P>
 * <PRE>
 *   InputStream in = ep.getInputStream();
 *   in.mark(n);
 *   ... read up to n bytes ...
 *   in.reset();
 * </PRE>
 * <P>The same stream is returned on every call, so data peeked at stays
 * available to whoever reads the connection afterwards.</P>
 *
 */
public class ProxyEndpoint extends Endpoint
{
  /**
   * Constructs a <TT>ProxyEndpoint</TT> over an accepted socket.
   *
   *	@param socket The accepted socket.
   */
  public ProxyEndpoint(Socket socket)
  {
    super(socket);
  }


  /**
   * Returns the buffered, peekable stream that reads from the remote end.
   */
  public synchronized InputStream getInputStream() throws IOException
  {
    if (in == null)
      in = new BufferedInputStream(socket.getInputStream());

    return in;
  }


  /** The buffered input stream, made on first use. */
  private InputStream in = null;
}
