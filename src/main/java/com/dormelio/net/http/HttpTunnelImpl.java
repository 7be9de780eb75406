package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointException;
import com.dormelio.net.EndpointTunnelImpl;
import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;

/**
 * <P>The "http" tunnelling method: the connection to the server is asked of
 * an HTTP proxy with a <TT>CONNECT</TT> request, after which the proxy
 * relays the stream unchanged.  A proxy that asks for Basic authentication
 * (status 407) gets the credentials of its realm from
 * <TT>ProxyAuthDataStore</TT>.</P>
 *
 * <P>Options: <TT>route=direct</TT> sends the <TT>CONNECT</TT> request to
 * the server itself instead of a proxy; <TT>duplex=half</TT> marks the
 * connection half duplex.</P>
 *
 */
public class HttpTunnelImpl
  implements EndpointTunnelImpl
{
  /**
   * Makes a connection to a server through the proxy.
   */
  public Endpoint getInstance(String host, int port, String proxyHost,
                              int proxyPort, HashMap options)
    throws IOException
  {
    boolean direct = false;
    boolean fullDuplex = true;

    if (options != null)
    {
      direct = "direct".equalsIgnoreCase((String)options.get("route"));
      fullDuplex = !"half".equalsIgnoreCase((String)options.get("duplex"));
    }

    String toHost = direct ? host : proxyHost;
    int toPort = direct ? port : proxyPort;

    if (toHost == null || toPort <= 0)
      throw new EndpointException("No proxy given for the tunnel to '" +
                                  host + ":" + port + "'.");

    String target = host + ":" + port;
    ProxyAuthData auth = null;

    // Each pass makes one request; a 407 with a realm is answered by a new
    // request carrying the credentials of that realm.
    while (true)
    {
      Socket s = new Socket(toHost, toPort);

      try
      {
        StringBuffer req = new StringBuffer();

        req.append("CONNECT ").append(target).append(" HTTP/1.0\r\n");
        req.append("Host: ").append(target).append("\r\n");
        if (auth != null)
        {
          String cred = auth.getUser() + ":" + auth.getPassword();

          req.append("Proxy-Authorization: Basic ");
          req.append(Base64.getEncoder().encodeToString(cred.getBytes("UTF-8")));
          req.append("\r\n");
        }
        req.append("\r\n");

        OutputStream out = s.getOutputStream();

        out.write(req.toString().getBytes("ISO-8859-1"));
        out.flush();

        // The reply is read a byte at a time, so that nothing past its end
        // is taken from the tunnelled stream.
        InputStream in = s.getInputStream();
        String status = readLine(in);
        String realm = null;
        String line;

        while ((line = readLine(in)).length() > 0)
        {
          if (line.toLowerCase().startsWith("proxy-authenticate:"))
            realm = getRealm(line);
        }

        int code = getStatusCode(status);

        if (code >= 200 && code < 300) return new TunnelEndpoint(s, fullDuplex);

        s.close();

        if (code == HttpURLConnection.HTTP_PROXY_AUTH && realm != null)
        {
          auth = ProxyAuthDataStore.getAuthData(realm, auth != null);

          if (auth != null) continue;
        }

        throw new EndpointException("Proxy " + toHost + ":" + toPort +
                                    " refused the tunnel to '" + target +
                                    "': " + status);
      }
      catch (IOException ex)
      {
        try { s.close(); } catch (IOException ex2) {}

        throw ex;
      }
    }
  }


  /**
   * Reads one header line, without its line end.
   */
  private static String readLine(InputStream in) throws IOException
  {
    StringBuffer buf = new StringBuffer();
    int c;

    while ((c = in.read()) != '\n')
    {
      if (c < 0) throw new EOFException("Proxy closed the connection.");
      if (c != '\r') buf.append((char)c);
    }

    return buf.toString();
  }


  /**
   * Returns the status code of an HTTP status line, or -1.
   */
  private static int getStatusCode(String status)
  {
    int sp = status.indexOf(' ');

    if (!status.startsWith("HTTP/") || sp < 0) return -1;

    try
    {
      return Integer.parseInt(status.substring(sp + 1).trim().substring(0, 3));
    }
    catch (RuntimeException ex)
    {
      return -1;
    }
  }


  /**
   * Returns the realm of a Basic <TT>Proxy-Authenticate</TT> header, or
   * <TT>null</TT>.
   */
  private static String getRealm(String header)
  {
    String value = header.substring(header.indexOf(':') + 1).trim();
    int at = value.toLowerCase().indexOf("realm=\"");

    if (!value.toLowerCase().startsWith("basic") || at < 0) return null;

    int end = value.indexOf('"', at + 7);

    return end < 0 ? null : value.substring(at + 7, end);
  }


  /**
   * A connection relayed by the proxy.
   */
  private static class TunnelEndpoint extends Endpoint
  {
    TunnelEndpoint(Socket socket, boolean fullDuplex)
    {
      super(socket);
      this.fullDuplex = fullDuplex;
    }

    public boolean isFullDuplex()
    {
      return fullDuplex;
    }

    /** False when the options asked for a half duplex connection. */
    private boolean fullDuplex;
  }
}
