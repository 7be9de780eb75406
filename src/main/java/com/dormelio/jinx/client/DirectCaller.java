package com.dormelio.jinx.client;

import com.dormelio.gui.ProxyDialog;
import com.dormelio.jinx.DebugFlags;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A single-threaded call connection object.
 *
 * <p>Description: Provides a thread used by a {@link Dialer Dialer} to
 * establish a connection to a remote Jinx server.</p>
 *
 *
 ***********************************************************************************************************************
 */

public class DirectCaller extends Caller implements Runnable
{
  private Thread thread;

  /** The text description of the method used to make the call. */
  protected String method = i18n.getString("DirectCaller.method");

  @Override
  protected void startCall()
  {
    thread = new WorkerThread(this, "Caller");
    thread.start();
  }

  public void run()
  {
    Endpoint ep = null;
    String why = null;

    try {
      // The address is resolved from host here and compared below against the endpoint's address
      // and port to detect DNS interception.
      InetAddress addr = InetAddress.getByName(host);

      ep = EndpointCaller.direct(url.getHost(), url.getPort());
      if (DebugFlags.CALLER.show()) {
        Debug.message(this, "run", "call to "+getTarget()+" connected...");
        }

      // Handle possible IP intercepting DNS servers. If we actually
      // connect to the name, then we should connect to the same ip address
      // and port that I just probed. Otherwise we have been intercepted.

      if (!ep.getInetAddress().equals(addr) || ep.getPort() != port) {
        // A mismatch counts as a redirect. The endpoint is closed and finish receives a null
        // endpoint together with this reason.
        why =
            i18n.getString("Caller.redirected", ep.getInetAddress().toString(), Integer.toString(ep.getPort()));
        ep.close();
        ep = null;
        }
      else {
        // See if our protocol is SSL
        if (url.getProtocol().equals("ssljinx")) {
          ep = EndpointSecurity.secureClient(ep, url.getHost(), url.getPort());
          // When connecting to an ssljinx:// address, verify the
          // destination matches the host we think we're connecting to
          EndpointSecurity.verifyDestination(ep, url.getHost(), targetQuery);
          }
        sayHello(ep);
        }
      }
    catch (IOException ex) {
      // ep may already be the secured endpoint if the failure came from the SSL setup, hello or
      // destination check.
      if (ep != null) {
        ep.closeForce();
        }
      ep = null;
      finish(ex);
      return;
      }

    // Reached both on success and on redirect; in the redirect case ep is null and why holds the
    // explanation.
    finish(ep, why);
  }

  /**
   * Return a displayable description of the current connection target.
   *
   * @return the current target description.
   */
  public String getTarget()
  {
    if (host == null) {
      return "none";
      }

    Integer iPort = new Integer(port);

    // With a SOCKS proxy the description also shows the proxy host and port, taken from the
    // standard system properties.
    if (ProxyDialog.getCurrentProxyType().equals("socks")) {
      return i18n.getString("DirectCaller.socksTarget", method, host, iPort, System.getProperty("socksProxyHost"), System.getProperty("socksProxyPort"));
      }

    return i18n.getString("DirectCaller.target", method, host, iPort);
  }

  /**
   * Return a short description of the connection status which is
   * suitable for inclusion in a debug message or stack trace.
   */
  public String toString()
  {
    String desc;

    // Held so that the done state, endpoint and reason are read as one consistent snapshot.
    synchronized (getLock()) {
      if (isDone()) {
        if (getEndpoint() != null)
          desc = i18n.getString("DirectCaller.successDesc", getTarget());
        else
          desc =
              i18n.getString("DirectCaller.failedDesc", getTarget(), getReason());
        }
      else
        desc = i18n.getString("DirectCaller.workingDesc", getTarget());
      }

    return desc;
  }
}
