package com.dormelio.net.direct;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.Endpoint;

import java.util.LinkedList;

/**
 * <P>The <TT>ConnectionHandler</TT> of the "direct" connection method: the
 * incoming stream carries the application protocol itself, with nothing
 * wrapped around it.  Since any byte sequence may start such a stream, this
 * handler is universal and takes every connection that no specialized
 * handler of the same listener claims.</P>
 *
 */
public class DirectConnectionHandler
  implements ConnectionHandler
{
  /**
   * Returns <TT>true</TT>: a direct stream can begin with anything.
   */
  public boolean isUniversal()
  {
    return true;
  }


  /**
   * Returns <TT>true</TT>: every connection fits the direct method.
   */
  public boolean check(Endpoint conn)
  {
    return true;
  }


  /**
   * Deposits the connection unchanged into the listener queue.
   */
  public void accept(Endpoint conn, LinkedList conQueue)
  {
    synchronized (conQueue)
    {
      conQueue.addLast(conn);
      conQueue.notifyAll();
    }
  }
}
