/*
 * Tests EndpointCaller.tunnel against a proxy running on a thread in the test. startProxy accepts
 * one connection per given status line and records the request line and any Proxy-Authorization
 * header. It replies with the status, adding a Basic challenge for 407, and on 200 echoes one
 * tunneled line. The tests check the CONNECT request and the stream through it, lookup of tunnel
 * methods by name, proxy authentication with stored per-realm data, and the error on a refusal.
 * tearDown resets the static auth data source so it does not carry over to other tests.
 */
package com.dormelio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * HTTP CONNECT tunnels made by EndpointCaller.tunnel through an in-test proxy on loopback.
 */
public class HttpTunnelTest
{
    private ServerSocket proxy;
    private Thread thread;
    /** Request lines (first line and Proxy-Authorization) seen by the proxy, one list per request. */
    private final List<List<String>> requests = new ArrayList<List<String>>();
    /**
     * Written by the proxy thread and read by the test thread, hence volatile.
     */
    private volatile String relayed;

    @After
    public void tearDown() throws Exception
    {
        EndpointCaller.setProxyAuthDataSource(null);
        if (proxy != null) proxy.close();
        // Closing the server socket makes a pending accept throw, which ends the proxy thread;
        // join waits up to 5 s for it.
        if (thread != null) thread.join(5000);
    }

    /**
     * Starts a proxy that answers successive requests with the given status lines; after a
     * 200 it reads one line from the tunnel and echoes it back.
     */
    private void startProxy(final String... answers) throws Exception
    {
        proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        thread = new Thread() {
            public void run()
            {
                try {
                    // One connection per answer, in order, so request i in requests got answer i.
                    for (String answer : answers) {
                        Socket s = proxy.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                        List<String> seen = new ArrayList<String>();
                        String line = in.readLine();
                        seen.add(line);
                        // Reads header lines up to the blank line, keeping only
                        // Proxy-Authorization ones.
                        while ((line = in.readLine()).length() > 0) {
                            if (line.startsWith("Proxy-Authorization:")) seen.add(line);
                        }
                        synchronized (requests) { requests.add(seen); }
                        OutputStream out = s.getOutputStream();
                        out.write((answer + "\r\n").getBytes("ISO-8859-1"));
                        // The 407 reply carries a Basic challenge for realm lab, which the auth
                        // source receives.
                        if (answer.indexOf(" 407 ") > 0)
                            out.write("Proxy-Authenticate: Basic realm=\"lab\"\r\n".getBytes("ISO-8859-1"));
                        out.write("\r\n".getBytes("ISO-8859-1"));
                        out.flush();
                        if (answer.indexOf(" 200 ") > 0) {
                            // After a 200, one line read from the tunnel is stored and echoed
                            // back.
                            relayed = in.readLine();
                            out.write((relayed + "\n").getBytes("ISO-8859-1"));
                            out.flush();
                        }
                        s.close();
                    }
                } catch (Exception ex) {
                }
            }
        };
        thread.start();
    }

    @Test
    public void connectTunnelCarriesTheStream() throws Exception
    {
        startProxy("HTTP/1.0 200 Connection established");
        Endpoint ep = EndpointCaller.tunnel("127.0.0.1", 5150, "127.0.0.1", proxy.getLocalPort(), "http");
        try {
            ep.getOutputStream().write("hello\n".getBytes("ISO-8859-1"));
            BufferedReader in = new BufferedReader(new InputStreamReader(ep.getInputStream(), "ISO-8859-1"));
            assertEquals("hello", in.readLine());
            assertEquals("hello", relayed);
            assertEquals("CONNECT 127.0.0.1:5150 HTTP/1.0", requests.get(0).get(0));
            // Without options the tunnel is full duplex, unlike the duplex=half tunnels below.
            assertTrue(ep.isFullDuplex());
        } finally {
            ep.closeForce();
        }
    }

    @Test
    public void methodsAreFoundByName()
    {
        assertTrue(EndpointCaller.isTunnelMethodAvailable("HTTP"));
        assertTrue(EndpointCaller.isTunnelMethodAvailable("https"));
        assertFalse(EndpointCaller.isTunnelMethodAvailable("gopher"));
    }

    @Test
    public void proxyAuthenticationStoresDataAndAsksAgainWhenRefused() throws Exception
    {
        final List<String> realms = new ArrayList<String>();
        EndpointCaller.setProxyAuthDataSource(new ProxyAuthDataProvider() {
            public boolean getProxyAuthData(ProxyAuthData data)
            {
                realms.add(data.getRealm());
                // The first call answers with a wrong password, later calls with the right one.
                data.setAuthData("ann", realms.size() == 1 ? "wrong" : "secret");
                return true;
            }
        });
        String refused = "HTTP/1.0 407 Proxy Authentication Required";
        // The first tunnel is refused, retried with ann:wrong and refused, then retried with
        // ann:secret and accepted; the second tunnel meets one more 407 and is accepted on its
        // next request, which carries ann:secret without a third call to the provider.
        startProxy(refused, refused, "HTTP/1.0 200 OK", refused, "HTTP/1.0 200 OK");

        for (int i = 0; i < 2; i++) {
            Endpoint ep = EndpointCaller.tunnel("127.0.0.1", 5150, "127.0.0.1", proxy.getLocalPort(), "http", "duplex=half");
            ep.getOutputStream().write("x\n".getBytes("ISO-8859-1"));
            new BufferedReader(new InputStreamReader(ep.getInputStream(), "ISO-8859-1")).readLine();
            assertFalse(ep.isFullDuplex());
            ep.closeForce();
        }
        // The first request carries no credentials: only its request line was recorded.
        assertEquals(1, requests.get(0).size());
        assertEquals(auth("ann:wrong"), requests.get(1).get(1));
        assertEquals(auth("ann:secret"), requests.get(2).get(1));
        // The second tunnel gets the stored data of the realm without asking again.
        assertEquals(auth("ann:secret"), requests.get(4).get(1));
        assertEquals(2, realms.size());
        assertEquals("lab", realms.get(0));
    }

    private static String auth(String cred) throws Exception
    {
        // Basic credentials are user:password in UTF-8, Base64-encoded.
        return "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(cred.getBytes("UTF-8"));
    }

    @Test
    public void refusalIsReported() throws Exception
    {
        startProxy("HTTP/1.0 403 Forbidden");
        try {
            EndpointCaller.tunnel("127.0.0.1", 5150, "127.0.0.1", proxy.getLocalPort(), "http");
            fail("tunnel made through a refusing proxy");
        } catch (EndpointException ex) {
            // The exception message must contain the refusing status code 403.
            assertTrue(ex.getMessage(), ex.getMessage().indexOf("403") >= 0);
        }
    }
}
