package com.dormelio.net;

import java.util.HashMap;

/**
 * <P>Keeps the proxy authentication data given for each realm, so that a
 * tunnel asks the installed <TT>ProxyAuthDataProvider</TT> only when a realm
 * is new or its stored credentials were refused.</P>
 *
 */
public class ProxyAuthDataStore
{
  /**
   * Only static routines are offered; no instances are made.
   */
  private ProxyAuthDataStore() {}


  /**
   * Installs the provider that is asked for new credentials.
   *
   *	@param src The provider, or <TT>null</TT> for none.
   */
  public static void setProvider(ProxyAuthDataProvider src)
  {
    synchronized (store)
    {
      provider = src;
    }
  }


  /**
   * Returns the credentials for a realm.  Stored credentials are returned
   * unless <TT>refused</TT> is set; otherwise the provider is asked and its
   * answer stored.
   *
   *	@param realm The realm named by the proxy.
   *	@param refused <TT>true</TT> if the proxy refused the credentials
   *	given last for this realm.
   *	@return The credentials, or <TT>null</TT> if there is no provider or it
   *	gave none.
   */
  public static ProxyAuthData getAuthData(String realm, boolean refused)
  {
    ProxyAuthDataProvider src;

    synchronized (store)
    {
      ProxyAuthData data = (ProxyAuthData)store.get(realm);

      if (data != null && !refused) return data;

      store.remove(realm);
      src = provider;
    }

    if (src == null) return null;

    // The provider may block on a dialog, so it is asked outside the lock.
    ProxyAuthData data = new ProxyAuthData(realm);

    if (!src.getProxyAuthData(data)) return null;

    synchronized (store)
    {
      store.put(realm, data);
    }

    return data;
  }


  /** The installed provider. */
  private static ProxyAuthDataProvider provider = null;

  /** The credentials given so far, keyed by realm; also the lock. */
  private static HashMap store = new HashMap();
}
