package com.dormelio.net.https;

import com.dormelio.net.http.HttpTunnelImpl;

/**
 * <P>The "https" tunnelling method: the proxy configured for HTTPS
 * (<TT>https.proxyHost</TT>, <TT>https.proxyPort</TT>) is asked for the
 * connection with the same <TT>CONNECT</TT> request as the "http"
 * method.</P>
 *
 */
public class HttpsTunnelImpl extends HttpTunnelImpl
{
}
