package com.dormelio.jinx.client;

import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.NetworkConnector;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.Debug;
import com.dormelio.util.URLString;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.TooManyListenersException;

/**
 * Object which implements a Jinx client connection to a live server.
 *
 ***********************************************************************************************************************
 */

public class OnlineClient extends Client
{
/*========================================= Class and Instance Data =================================================*/

  /** The bandwidth capacity of the client connection. */
  private ConnectionClass cls = ConnectionClass.LAN;

  /** Network transciever used for the client connection. */
  private NetworkTransceiver tx = null;

  /** Is a connection established? */
  private boolean active = false;

  /** The client redial dialer.  This is used to reconnect this client */
  private Dialer redialer = null;

/*========================================= Public Methods ==========================================================*/

  /**
   * Set the connection class override to be used during this call.
   *
   * @param cls a connection class, probably retrieved from the GUI.
   */
  public void setConnectionClass(ConnectionClass cls)
  {
    // An existing transceiver takes the new bandwidths at once. The redialer is updated too, so a
    // later redial uses the same class.
    if (tx != null) {
      tx.setConnectionSpeed(cls.getXmitBandwidth(), cls.getRecvBandwidth());
      }
    if (redialer != null) {
      redialer.setConnectionClass(cls);
      }
    this.cls = cls;
  }

  /**
   * Return the connection class override associated with this connection.
   *
   * @return the current connection class override.
   */
  public ConnectionClass getConnectionClass()
  {
    return cls;
  }

  /**
   * Return the last message interval reported by the transceiver.
   *
   * @return the last message interval, or -1 if there is no transceiver.
   */
  public long getLastMessageInterval()
  {
    // -1 both before the first connect and after hangup, because hangup clears tx.
    if (tx == null) {
      return -1;
      }
    return tx.getLastMessageInterval();
  }

  /**
   * Call a URL using the default callers and timeouts.
   *
   * @param url the URL to be called.
   * @param auth caller supplied authenticator used to verify a data key.
   * @throws JinxConnectionException if an error occurs during the makeCall.
   * @throws IOException if an input/output problem occurs during the makeCall.
   * @throws MalformedURLException if the URL string cannot be decoded.
   */
  public void call(URLString url, ClientAuthenticator auth)
      throws JinxConnectionException, IOException, MalformedURLException
  {
    // Null callers, -1 timeouts and a null query leave the Dialer on its own defaults.
    call(url, null, -1, -1, null, auth, null);
  }

  /**
   * Call a Jinx server using a new dialer. This method returns after
   * the connection attempt completes.
   *
   * @param url the URL to be called.
   * @param callers array of callers to be used in making the connection;
   *  may be <code>null</code>.
   * @param bestTimeout millisecond time to wait before connecting with a
   *  less than best host, negative for no wait.
   * @param anyTimeout millisecond time to wait before connecting with any
   *  host available, negative for no wait.
   * @param listener a CallStatusListener to be notified when events in the
   *  connection progress occur, <code>null</code> for no listener.
   * @param auth caller supplied authenticator used to verify a data key.
   * @param query described the destination to which we expect to be
   *  connecting; may be <code>null</code>.
   * @return the caller of the dialer used for the connection.
   * @throws JinxConnectionException if an error occurs during the makeCall.
   * @throws IOException if an input/output problem occurs during the makeCall.
   * @throws MalformedURLException if the URL string cannot be decoded.
   */
  public Caller call(URLString url, Caller[] callers, long bestTimeout, long anyTimeout, CallStatusListener listener,
                      ClientAuthenticator auth, SSLTargetQuery query)
      throws JinxConnectionException, IOException, MalformedURLException
  {
    // Try to make our connection
    Dialer dialer = new Dialer();

    dialer.setURL(url);
    dialer.setAuthenticator(auth);
    dialer.setConnectionClass(cls);
    dialer.setTargetQuery(query);

    if (listener != null) {
      // A refused listener is only logged; the call goes ahead without progress notifications.
      try { dialer.addCallStatusListener(listener); }
      catch (TooManyListenersException ex) {
        Debug.exception(this, "call", ex, true);
        }
      }
    // Timeouts apply only when both are positive and anyTimeout is the larger. For example,
    // 5000/10000 is applied, while 10000/5000 or -1/-1 keeps the dialer defaults.
    if (bestTimeout > 0 && anyTimeout > bestTimeout)
      dialer.setTimeouts(bestTimeout, anyTimeout);

    if (callers != null)
      dialer.setCallers(callers);

    // Connect, and save the dialer for redialing, if connect is successful.
    try {
      // The redialer is replaced only if connect returns without throwing, so a failed call keeps
      // the previous redial target.
      connect(dialer);
      redialer = dialer;
      }
    finally {
      // Always detached, even on failure, so this listener gets no events from a later redial on
      // the same dialer.
      if (listener != null) {
        dialer.removeCallStatusListener(listener);
        }
      }

    // Get the caller that was used for connecting
    return dialer.getCaller();
  }

  /**
   * Return <code>true</code> if there is a previous call/connection that
   * can be re-made.
   *
   * @return <code>true</code> if this client can be reconnected by redial.
   */
  public boolean canRedial()
  {
    return redialer != null;
  }

  /**
   * Redial a new connection using the previous call/connection information.
   *
   * @param listener a CallStatusListener to be notified when events in the
   *  connection progress occur, <code>null</code> for no listener.
   * @throws JinxConnectionException if an error occurs during the makeCall.
   * @throws IOException if an input/output problem occurs during the makeCall.
   * @throws MalformedURLException if the URL string cannot be decoded.
   */
  public void redial(CallStatusListener listener)
      throws JinxConnectionException, IOException, MalformedURLException
  {
    // redialer is set only by a successful call(), and hangup does not clear it.
    if (redialer == null) {
      throw new JinxConnectionException("No previous connection to reconnect.");
      }

    if (listener != null) {
      try { redialer.addCallStatusListener(listener); }
      catch (TooManyListenersException ex) {
        // As in call(), a refused listener does not stop the reconnect.
        Debug.exception(this, "call", ex, true);
        }
      }

    try {
      connect(redialer);
      }
    finally {
      if (listener != null)
        redialer.removeCallStatusListener(listener);
      }
  }

  /**
   * Connects giving the identified dialer so we can use it to reconnect as well.
   *
   * @param dialer the dialer used to connect; can be used later to redial.
   * @throws JinxConnectionException if an error occurs during the connection
   *  attempt.
   * @throws IOException if an input/output problem occurs.
   */
  private void connect(Dialer dialer) throws JinxConnectionException, IOException
  {
    // Try to connect; this may take time...
    tx = dialer.connect();

    // If that worked, set up our connection.
    NetworkConnector nc = new NetworkConnector();

    nc.setTransceiver(tx);
    connector = nc;

    // A failure registering the message listener returns before tx.enable(). connector is then
    // null and active stays false.
    connector.addConnectionListener(this);
    try {
      connector.addMessageListener(JinxAddress.CONTROL_CHANNEL, this);
      }
    catch (Exception ex) {
      Debug.exception(this, "call", ex, true);
      connector = null;
      return;
      }

    // Once the listeners are registered, enable output in the transceiver.
    tx.enable();

    active = true;
  }

  /**
   * Disconnect from a session.
   */
  public void hangup()
  {
    // With no connector only the local state is cleared, so hangup may be called more than once.
    if (connector != null) {
      resetProperties();
      connector.disconnect();
      }

    // After leaving, the client is no longer active
    active = false;
    // redialer is deliberately kept, so canRedial() stays true after hangup.
    tx = null;
  }

}
