package com.dormelio.net;

import java.security.cert.X509Certificate;

/**
 * <P>Decides, for a secured connection whose certificate does not name the
 * host that was called, whether that certificate nonetheless identifies the
 * destination the caller expects (see
 * <TT>EndpointSecurity.verifyDestination()</TT>).</P>
 *
 */
public interface SSLTargetQuery
{
  /**
   * Returns whether the connection may be used.
   *
   *  @param host The host that was called.
   *  @param cert The certificate the server presented.
   *  @return <TT>true</TT> to accept the destination.
   */
  public abstract boolean acceptTarget(String host, X509Certificate cert);
}
