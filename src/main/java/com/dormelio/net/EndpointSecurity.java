package com.dormelio.net;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Collection;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * <P>SSL for <TT>Endpoint</TT> connections, handed on to
 * <TT>javax.net.ssl</TT>: an established connection is secured in place,
 * and the certificate of the far end is checked against the host that was
 * called.  Certificates are trusted as the default JSSE trust store
 * says.</P>
 *
 */
public class EndpointSecurity
{
  /**
   * Only static routines are offered; no instances are made.
   */
  private EndpointSecurity() {}


  /**
   * Secures an established connection as the client side of an SSL
   * session.  The handshake is done before this returns.
   *
   *	@param ep The established connection.
   *	@param host The host that was called.
   *	@param port The port that was called.
   *	@return The secured connection.
   *	@throws IOException If the handshake fails.
   */
  public static Endpoint secureClient(Endpoint ep, String host, int port)
    throws IOException
  {
    SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
    SSLSocket s = (SSLSocket)factory.createSocket(ep.socket, host, port, true);

    s.setUseClientMode(true);
    s.startHandshake();

    return new SecureEndpoint(s, ep.isFullDuplex());
  }


  /**
   * Checks that the certificate of a secured connection names the host
   * that was called.  If it does not, the query (if any) decides.
   *
   *	@param ep The secured connection.
   *	@param host The host that was called.
   *	@param query Decides on a certificate that does not name the host;
   *	may be <TT>null</TT>.
   *	@throws EndpointException If the connection is not secured or the
   *	destination is not accepted.
   */
  public static void verifyDestination(Endpoint ep, String host,
    SSLTargetQuery query) throws IOException
  {
    if (!(ep instanceof SecureEndpoint))
      throw new EndpointException("Connection to '" + host +
                                  "' is not secured.");

    SSLSession session = ((SSLSocket)ep.socket).getSession();
    Certificate[] chain = session.getPeerCertificates();
    X509Certificate cert = (X509Certificate)chain[0];

    boolean named = false;

    try { named = names(cert, host); }
    catch (CertificateParsingException ex) {}

    if (named) return;
    if (query != null && query.acceptTarget(host, cert)) return;

    throw new EndpointException("The certificate of the server does not " +
                                "name '" + host + "'.");
  }


  /**
   * Returns the cipher suite of a secured connection.
   *
   *	@param ep The connection.
   *	@return The name of the cipher suite, or <TT>null</TT> if the
   *	connection is not secured.
   */
  public static String getCipher(Endpoint ep)
  {
    if (!(ep instanceof SecureEndpoint)) return null;

    return ((SSLSocket)ep.socket).getSession().getCipherSuite();
  }


  /**
   * Returns whether a certificate names a host: by its DNS or IP subject
   * alternative names, or by its common name if it has no DNS names.
   */
  private static boolean names(X509Certificate cert, String host)
    throws CertificateParsingException
  {
    Collection alts = cert.getSubjectAlternativeNames();
    boolean hasDns = false;

    if (alts != null)
    {
      Iterator i = alts.iterator();

      while (i.hasNext())
      {
        List entry = (List)i.next();
        int type = ((Integer)entry.get(0)).intValue();

        if (type == 2)
        {
          hasDns = true;
          if (matches((String)entry.get(1), host)) return true;
        }
        else if (type == 7 && host.equalsIgnoreCase((String)entry.get(1)))
          return true;
      }
    }

    if (hasDns) return false;

    try
    {
      LdapName dn = new LdapName(cert.getSubjectX500Principal().getName());
      Iterator i = dn.getRdns().iterator();

      while (i.hasNext())
      {
        Rdn rdn = (Rdn)i.next();

        if (rdn.getType().equalsIgnoreCase("CN") &&
            matches(rdn.getValue().toString(), host))
          return true;
      }
    }
    catch (InvalidNameException ex) {}

    return false;
  }


  /**
   * Matches a certificate name against a host; a leading "*." stands for
   * exactly one name label.
   */
  private static boolean matches(String name, String host)
  {
    if (name.startsWith("*."))
    {
      int dot = host.indexOf('.');

      return dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1));
    }

    return name.equalsIgnoreCase(host);
  }


  /**
   * A connection secured by <TT>secureClient()</TT>.
   */
  private static class SecureEndpoint extends Endpoint
  {
    SecureEndpoint(Socket socket, boolean fullDuplex)
    {
      super(socket);
      this.fullDuplex = fullDuplex;
    }

    public boolean isFullDuplex()
    {
      return fullDuplex;
    }

    /** Whether the connection under the SSL session is full duplex. */
    private boolean fullDuplex;
  }
}
