/*
 * Opens an EndpointListener on a free loopback port, connects to it with EndpointCaller.direct and
 * accepts, giving each test a client and a server Endpoint; tearDown force-closes both and the
 * listener. The tests check bytes in both directions, end of stream after a close, that mark and
 * reset on the server's input stream let a reader peek without consuming, and that an unknown
 * protocol name is refused when the listener is made.
 */
package com.dormelio.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;

/**
 * Accepting direct connections through EndpointListener over loopback.
 */
public class EndpointListenerTest
{
    private EndpointListener listener;
    private Endpoint client;
    private Endpoint server;

    @After
    public void tearDown()
    {
        if (client != null) client.closeForce();
        if (server != null) server.closeForce();
        if (listener != null) listener.close();
    }

    private void connect() throws Exception
    {
        // The caller connects on this thread before accept is called, so its connection is already
        // pending when accept runs.
        listener = new EndpointListener("direct", 0, 50, InetAddress.getLoopbackAddress());
        client = EndpointCaller.direct("127.0.0.1", listener.getLocalPort());
        server = listener.accept();
    }

    @Test
    public void directListenerPassesBytesBothWays() throws Exception
    {
        connect();
        // The client endpoint reports the listener's port as its remote port.
        assertEquals(listener.getLocalPort(), client.getPort());

        OutputStream out = client.getOutputStream();
        out.write(new byte[] {1, 2, 3});
        out.flush();
        byte[] got = new byte[3];
        new DataInputStream(server.getInputStream()).readFully(got);
        assertArrayEquals(new byte[] {1, 2, 3}, got);

        server.getOutputStream().write(42);
        server.getOutputStream().flush();
        assertEquals(42, client.getInputStream().read());

        server.close();
        // After the server end closes, the client reads end of stream, -1.
        assertEquals(-1, client.getInputStream().read());
    }

    @Test
    public void peekDoesNotConsume() throws Exception
    {
        connect();
        client.getOutputStream().write("GET /".getBytes("US-ASCII"));
        client.getOutputStream().flush();

        InputStream in = server.getInputStream();
        // mark(16) allows up to 16 bytes before reset; only 3 are read here.
        in.mark(16);
        byte[] peek = new byte[3];
        new DataInputStream(in).readFully(peek);
        in.reset();

        // A later reader of the endpoint gets the same stream, from the start.
        InputStream again = server.getInputStream();
        // getInputStream returns the same stream object, so the reset position is seen by any
        // later reader.
        assertSame(in, again);
        byte[] all = new byte[5];
        new DataInputStream(again).readFully(all);
        assertEquals("GET", new String(peek, "US-ASCII"));
        assertEquals("GET /", new String(all, "US-ASCII"));
    }

    @Test
    public void unknownProtocolIsRefused() throws Exception
    {
        try {
            listener = new EndpointListener("nosuch", 0, 50, InetAddress.getLoopbackAddress());
            fail("listener made for an unknown protocol");
        } catch (EndpointException ex) {
            assertTrue(ex.getMessage().indexOf("nosuch") >= 0);
        }
    }
}
