package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * <P>One end of an established stream connection.  An <TT>Endpoint</TT>
 * hides how the connection was made (direct, tunnelled through a proxy,
 * accepted by an <TT>EndpointListener</TT>, secured by
 * <TT>EndpointSecurity</TT>) behind the socket-like calls used to move
 * data over it.</P>
 *
 */
public abstract class Endpoint
{
  /*-------------------------------------------------------------------------*\
  ** Protected Constructor
  \*-------------------------------------------------------------------------*/

  /**
   * Constructs an <TT>Endpoint</TT> over a connected socket.
   *
   *	@param socket The connected socket that carries the data.
   */
  protected Endpoint(Socket socket)
  {
    this.socket = socket;
  }


  /*-------------------------------------------------------------------------*\
  ** Public Routines
  \*-------------------------------------------------------------------------*/

  /**
   * Returns the stream that reads data from the remote end.
   */
  public InputStream getInputStream() throws IOException
  {
    return socket.getInputStream();
  }


  /**
   * Returns the stream that writes data to the remote end.
   */
  public OutputStream getOutputStream() throws IOException
  {
    return socket.getOutputStream();
  }


  /**
   * Enables or disables lingering on close, with the linger time in
   * seconds.
   */
  public void setSoLinger(boolean on, int linger) throws SocketException
  {
    socket.setSoLinger(on, linger);
  }


  /**
   * Enables or disables the sending of small packets without delay.
   */
  public void setTcpNoDelay(boolean on) throws SocketException
  {
    socket.setTcpNoDelay(on);
  }


  /**
   * Sets the time in milliseconds that a read may block; zero blocks
   * without limit.
   */
  public void setSoTimeout(int timeout) throws SocketException
  {
    socket.setSoTimeout(timeout);
  }


  /**
   * Returns whether data can flow both ways at once.  A half duplex
   * connection shares its bandwidth between the two directions.
   */
  public boolean isFullDuplex()
  {
    return true;
  }


  /**
   * Returns the address of the remote end of the connection.
   */
  public InetAddress getInetAddress()
  {
    return socket.getInetAddress();
  }


  /**
   * Returns the port of the remote end of the connection.
   */
  public int getPort()
  {
    return socket.getPort();
  }


  /**
   * Closes the connection.
   */
  public void close() throws IOException
  {
    socket.close();
  }


  /**
   * Closes the connection, ignoring any error raised while closing.
   */
  public void closeForce()
  {
    try
    {
      close();
    }
    catch (Throwable t)
    {
    }
  }


  /*-------------------------------------------------------------------------*\
  ** Protected Variables
  \*-------------------------------------------------------------------------*/

  /** The socket that carries the connection. */
  protected Socket socket;
}
