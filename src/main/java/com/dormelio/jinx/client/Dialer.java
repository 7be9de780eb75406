package com.dormelio.jinx.client;

import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.net.Endpoint;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TooManyListenersException;

/**
 * Makes the connection to a Jinx server.
 *
 * <p>Description: Starts all its {@link Caller Callers} at once and races
 * them. The callers are ranked by their order: until the best timeout a
 * caller that got through is taken only once every better caller has
 * failed; after it the best caller that got through is taken; after the any
 * timeout the attempt fails. The connection taken is handed to a new
 * {@link NetworkTransceiver NetworkTransceiver} with the address and name
 * the server gave in its hello and the bandwidths of the connection
 * class. The same dialer can connect again to redial.</p>
 *
 ***********************************************************************************************************************
 */

public class Dialer
{
/*========================================= Class and Instance Data =================================================*/

  /** Default millisecond time to wait before connecting with a less than best host. */
  public static final long DEFAULT_BEST_TIMEOUT = 5000;

  /** Default millisecond time to wait for any host. */
  public static final long DEFAULT_ANY_TIMEOUT = 30000;

  /** Text resources. */
  private I18n i18n = new I18n(this);

  /** The URL to be called. */
  private URLString url = null;

  /** The caller supplied authenticator. */
  private ClientAuthenticator auth = null;

  /** The connection class whose bandwidths are used. */
  private ConnectionClass cls = ConnectionClass.LAN;

  /** Describes the destination expected by a secured call. */
  private SSLTargetQuery targetQuery = null;

  /** The one listener to call progress, or <code>null</code>. */
  private CallStatusListener listener = null;

  /** Millisecond time to wait before connecting with a less than best host. */
  private long bestTimeout = DEFAULT_BEST_TIMEOUT;

  /** Millisecond time to wait for any host. */
  private long anyTimeout = DEFAULT_ANY_TIMEOUT;

  /** The callers, best first, or <code>null</code> for the default ones. */
  private Caller[] callers = null;

  /** The caller whose connection was taken. */
  private Caller caller = null;

  /** Is an attempt under way? Guarded by this dialer. */
  private boolean dialing = false;

/*========================================= Public Methods ==========================================================*/

  /**
   * Set the URL to be called.
   *
   * @param url the URL, e.g. <code>jinx://host:port/name</code>.
   */
  public void setURL(URLString url)
  {
    this.url = url;
  }

  /**
   * Set the caller supplied authenticator.
   *
   * @param auth the authenticator; may be <code>null</code>.
   */
  public void setAuthenticator(ClientAuthenticator auth)
  {
    this.auth = auth;
  }

  /**
   * Set the connection class whose bandwidths the transceiver gets.
   *
   * @param cls the connection class.
   */
  public void setConnectionClass(ConnectionClass cls)
  {
    this.cls = cls;
  }

  /**
   * Set the description of the destination expected by a secured call.
   *
   * @param query the description; may be <code>null</code>.
   */
  public void setTargetQuery(SSLTargetQuery query)
  {
    this.targetQuery = query;
  }

  /**
   * Add the listener to call progress. Only one is allowed.
   *
   * @param l the listener.
   * @throws TooManyListenersException if a listener is already added.
   */
  public synchronized void addCallStatusListener(CallStatusListener l)
      throws TooManyListenersException
  {
    if (listener != null) {
      throw new TooManyListenersException();
      }
    listener = l;
  }

  /**
   * Remove the listener to call progress.
   *
   * @param l the listener.
   */
  public synchronized void removeCallStatusListener(CallStatusListener l)
  {
    if (listener == l) {
      listener = null;
      }
  }

  /**
   * Set the timeouts of the race.
   *
   * @param bestTimeout millisecond time to wait before connecting with a
   *  less than best host.
   * @param anyTimeout millisecond time to wait for any host.
   */
  public void setTimeouts(long bestTimeout, long anyTimeout)
  {
    this.bestTimeout = bestTimeout;
    this.anyTimeout = anyTimeout;
  }

  /**
   * Set the callers, best first.
   *
   * @param callers the callers.
   */
  public void setCallers(Caller[] callers)
  {
    this.callers = callers;
  }

  /**
   * Return the caller whose connection was taken by the last connect.
   *
   * @return the caller, or <code>null</code>.
   */
  public Caller getCaller()
  {
    return caller;
  }

  /**
   * Call the server and return a transceiver connected to it.
   *
   * @return the connected (not yet enabled) transceiver.
   * @throws JinxTimeoutException if no caller got through in time.
   * @throws JinxConnectionException if every caller failed.
   * @throws IOException if an input/output problem occurs.
   */
  public NetworkTransceiver connect() throws JinxConnectionException, IOException
  {
    Caller[] list = (callers != null) ? callers : getDefaultCallers();
    Caller best;

    synchronized (this) {
      caller = null;
      dialing = true;
      }

    try {
      for (int i = 0; i < list.length; i++) {
        list[i].call(this, url, targetQuery);
        }
      best = race(list);
      }
    finally {
      synchronized (this) {
        dialing = false;
        }
      }

    // Connections that got through but were not taken are closed; those
    // still under way are closed as they finish.
    for (int i = 0; i < list.length; i++) {
      Endpoint ep = list[i].getEndpoint();

      if (list[i] != best && ep != null) {
        ep.closeForce();
        }
      }

    NetworkTransceiver tx = new NetworkTransceiver();

    try {
      tx.connect(best.getEndpoint(), best.getAddress(), best.getName(),
                 cls.getRecvBandwidth(), cls.getXmitBandwidth());
      }
    catch (JinxConnectionException ex) {
      best.getEndpoint().closeForce();
      throw ex;
      }

    caller = best;
    return tx;
  }

/*========================================= Package Methods =========================================================*/

  /**
   * Called by a caller when its call finishes.
   *
   * @param c the caller.
   */
  void callerFinished(Caller c)
  {
    CallStatusListener l;

    synchronized (this) {
      l = listener;
      if (!dialing) {
        // Too late: the attempt is over, so the connection is not used.
        Endpoint ep = c.getEndpoint();

        if (ep != null && c != caller) {
          ep.closeForce();
          }
        return;
        }
      notifyAll();
      }

    if (l != null) {
      l.callStatusChanged(c);
      }
  }

/*========================================= Private Methods =========================================================*/

  /**
   * Wait for the caller to be taken.
   *
   * @param list the callers, best first.
   * @return the caller taken.
   */
  private synchronized Caller race(Caller[] list) throws JinxConnectionException
  {
    long start = System.currentTimeMillis();

    while (true) {
      long elapsed = System.currentTimeMillis() - start;
      boolean allDone = true;

      for (int i = 0; i < list.length; i++) {
        if (list[i].isDone()) {
          if (list[i].getEndpoint() != null) {
            return list[i];
            }
          }
        else {
          allDone = false;
          // Before the best timeout a worse caller must wait for this one.
          if (elapsed < bestTimeout) {
            break;
            }
          }
        }

      if (allDone) {
        throw new JinxConnectionException(i18n.getString("Dialer.failed", url.toString(), getReasons(list)));
        }
      if (elapsed >= anyTimeout) {
        throw new JinxTimeoutException(i18n.getString("Dialer.timeout", url.toString()));
        }

      long wait = ((elapsed < bestTimeout) ? bestTimeout : anyTimeout) - elapsed;

      try { wait(wait); }
      catch (InterruptedException ex) {
        throw new JinxConnectionException(i18n.getString("Dialer.interrupted", url.toString()));
        }
      }
  }

  /**
   * Return the failure reasons of the callers as one text.
   *
   * @param list the callers.
   * @return the reasons, one line each.
   */
  private String getReasons(Caller[] list)
  {
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < list.length; i++) {
      if (i > 0) {
        buf.append('\n');
        }
      buf.append(list[i].getTarget()).append(": ").append(list[i].getReason());
      }
    return buf.toString();
  }

  /**
   * Return the default callers: a direct caller, then a tunnelling caller
   * for each HTTPS or HTTP proxy named in the system properties.
   *
   * @return the callers, best first.
   */
  private Caller[] getDefaultCallers()
  {
    ArrayList list = new ArrayList();

    list.add(new DirectCaller());
    if (System.getProperty("https.proxyHost") != null) {
      list.add(new ProxyCaller("https"));
      }
    if (System.getProperty("http.proxyHost") != null || System.getProperty("http.proxyOptions") != null) {
      list.add(new ProxyCaller("http"));
      }
    return (Caller[]) list.toArray(new Caller[list.size()]);
  }
}
