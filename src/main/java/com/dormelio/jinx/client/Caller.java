package com.dormelio.jinx.client;

import com.dormelio.net.Endpoint;
import com.dormelio.net.SSLTargetQuery;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One way of calling a Jinx server.
 *
 * <p>Description: A {@link Dialer Dialer} starts all its callers at once
 * and uses the best one that gets through. A subclass makes the connection
 * in {@link #startCall startCall()}, says hello on it with
 * {@link #sayHello sayHello()} and reports the result with one of the
 * <code>finish</code> methods.</p>
 *
 * <p>The hello, on the raw endpoint streams before any framing: the caller
 * writes the UTF strings <code>"jinx"</code> and the requested user name
 * (the name of the URL, or <code>""</code>); the server answers with the
 * UTF string <code>"jinx"</code>, the short address it assigned to the
 * client and the UTF unique name it assigned.</p>
 *
 ***********************************************************************************************************************
 */

public abstract class Caller
{
  /** The protocol ID string that starts the hello of both sides. */
  public static final String PROTOCOL_ID = "jinx";

  /** The host of the server being called. */
  protected String host;

  /** The port of the server being called. */
  protected int port;

  /** The URL being called. */
  protected URLString url;

  /** Describes the destination expected by a secured call; may be <code>null</code>. */
  protected SSLTargetQuery targetQuery;

  /** Text resources. */
  protected I18n i18n = new I18n(this);

  /** Guards the result fields below. */
  private final Object lock = new Object();

  /** Has the current call finished? */
  private boolean done = false;

  /** The connected endpoint, or <code>null</code>. */
  private Endpoint endpoint = null;

  /** Why the call failed, or <code>null</code>. */
  private String reason = null;

  /** The client address assigned by the server in its hello. */
  private short address;

  /** The unique client name assigned by the server in its hello. */
  private String name;

  /** The dialer of the current call. */
  private Dialer dialer = null;

/*========================================= Public Methods ==========================================================*/

  /**
   * Return a displayable description of the current connection target.
   *
   * @return the current target description.
   */
  public abstract String getTarget();

  /**
   * Return the object that guards the call result.
   *
   * @return the lock object.
   */
  public Object getLock()
  {
    return lock;
  }

  /**
   * Return <code>true</code> once the current call has finished.
   *
   * @return whether the call has finished.
   */
  public boolean isDone()
  {
    synchronized (lock) {
      return done;
      }
  }

  /**
   * Return the endpoint of a successful call.
   *
   * @return the connected endpoint, or <code>null</code>.
   */
  public Endpoint getEndpoint()
  {
    synchronized (lock) {
      return endpoint;
      }
  }

  /**
   * Return the reason a call failed.
   *
   * @return the reason, or <code>null</code>.
   */
  public String getReason()
  {
    synchronized (lock) {
      return reason;
      }
  }

/*========================================= Protected Methods =======================================================*/

  /**
   * Start making the connection, without waiting for it.
   */
  protected abstract void startCall();

  /**
   * Finish the current call.
   *
   * @param ep the connected endpoint on which hello was said, or
   *  <code>null</code> if the call failed.
   * @param why the reason of a failure, or <code>null</code>.
   */
  protected void finish(Endpoint ep, String why)
  {
    Dialer d;

    synchronized (lock) {
      done = true;
      endpoint = ep;
      reason = why;
      d = dialer;
      }

    if (d != null) {
      d.callerFinished(this);
      }
  }

  /**
   * Finish the current call with a failure.
   *
   * @param ex the exception that made the call fail.
   */
  protected void finish(IOException ex)
  {
    finish(null, (ex.getMessage() != null) ? ex.getMessage() : ex.toString());
  }

  /**
   * Say hello to the server on a new connection and read its answer, which
   * must arrive within {@link ProxyCaller#RESPONSE_TIMEOUT}.
   *
   * @param ep the new connection.
   * @throws IOException if the answer does not come or is not a Jinx answer.
   */
  protected void sayHello(Endpoint ep) throws IOException
  {
    String user = url.getName();

    ep.setSoTimeout(ProxyCaller.RESPONSE_TIMEOUT);

    DataOutputStream out = new DataOutputStream(ep.getOutputStream());

    out.writeUTF(PROTOCOL_ID);
    out.writeUTF((user != null) ? user : "");
    out.flush();

    DataInputStream in = new DataInputStream(ep.getInputStream());

    if (!PROTOCOL_ID.equals(in.readUTF())) {
      throw new IOException(i18n.getString("Caller.notJinx", getTarget()));
      }
    short addr = in.readShort();
    String unique = in.readUTF();

    ep.setSoTimeout(0);

    synchronized (lock) {
      address = addr;
      name = unique;
      }
  }

/*========================================= Package Methods =========================================================*/

  /**
   * Start a new call of a dialer.
   *
   * @param dialer the dialer to be told when the call finishes.
   * @param url the URL to be called.
   * @param query describes the destination expected by a secured call.
   */
  void call(Dialer dialer, URLString url, SSLTargetQuery query)
  {
    synchronized (lock) {
      this.dialer = dialer;
      this.url = url;
      this.host = url.getHost();
      this.port = url.getPort();
      this.targetQuery = query;
      done = false;
      endpoint = null;
      reason = null;
      }

    startCall();
  }

  /**
   * Return the client address assigned by the server.
   *
   * @return the address of a successful call.
   */
  short getAddress()
  {
    synchronized (lock) {
      return address;
      }
  }

  /**
   * Return the unique client name assigned by the server.
   *
   * @return the name of a successful call.
   */
  String getName()
  {
    synchronized (lock) {
      return name;
      }
  }
}
