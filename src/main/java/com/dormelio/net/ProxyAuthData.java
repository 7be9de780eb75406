package com.dormelio.net;

/**
 * <P>The credentials for one authentication realm of an HTTP proxy.  A
 * tunnel that is asked to authenticate makes one with the realm the proxy
 * names and has a <TT>ProxyAuthDataProvider</TT> fill in the user name and
 * password.</P>
 *
 */
public class ProxyAuthData
{
  /**
   * Constructs an empty <TT>ProxyAuthData</TT> for a realm.
   *
   *	@param realm The realm named by the proxy.
   */
  public ProxyAuthData(String realm)
  {
    this.realm = realm;
  }


  /**
   * Returns the realm named by the proxy.
   */
  public String getRealm()
  {
    return realm;
  }


  /**
   * Sets the user name and password for the realm.
   */
  public void setAuthData(String user, String password)
  {
    this.user = user;
    this.password = password;
  }


  /**
   * Returns the user name, or <TT>null</TT> if none was set.
   */
  public String getUser()
  {
    return user;
  }


  /**
   * Returns the password, or <TT>null</TT> if none was set.
   */
  public String getPassword()
  {
    return password;
  }


  private String realm = null;
  private String user = null;
  private String password = null;
}
