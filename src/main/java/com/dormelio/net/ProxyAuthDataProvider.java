package com.dormelio.net;

/**
 * <P>A source of HTTP proxy authentication data, for example a dialog that
 * asks the user (see <TT>DlgProxyAuthDataProvider</TT>).  It is installed
 * through <TT>EndpointCaller.setProxyAuthDataSource()</TT>.</P>
 *
 */
public interface ProxyAuthDataProvider
{
  /**
   * Obtains proxy authentication data for the realm of <TT>data</TT>.
   *
   *  @param data The object to populate through
   *  <TT>ProxyAuthData.setAuthData()</TT>.
   *  @return <CODE>true</CODE> if data was placed into <CODE>data</CODE>,
   *  <CODE>false</CODE> otherwise.
   */
  public abstract boolean getProxyAuthData(ProxyAuthData data);
}
