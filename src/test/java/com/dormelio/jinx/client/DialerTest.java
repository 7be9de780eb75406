/*
 * Runs Dialer against responders on loopback, each a daemon thread that accepts one connection and
 * runs an Answer on it. serverHello plays the server side of the hello: it expects the string jinx
 * and a user name, records the name, waits a given delay and replies with id, address and name.
 * proxyHello first takes an HTTP request header and answers 200, then does the same hello and
 * notes whether the client closes afterwards. The tests cover a good hello, a wrong id, the choice
 * among callers, waiting for a preferred caller and a timeout.
 */
package com.dormelio.jinx.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.NetworkTransceiver;
import com.dormelio.util.URLString;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The caller hello and the dialer race, against in-test responders on loopback.
 */
public class DialerTest
{
    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    /**
     * Closed in tearDown; accepted is filled from responder threads, hence the lock around it.
     */
    private final List<Socket> accepted = new ArrayList<Socket>();
    /** The user names the responders were asked for. */
    private final List<String> asked = new ArrayList<String>();
    /** Counted down when the client closes a tunnel after its hello. */
    private final CountDownLatch proxyClosed = new CountDownLatch(1);

    @After
    public void tearDown() throws Exception
    {
        for (ServerSocket s : servers) s.close();
        synchronized (accepted) {
            for (Socket s : accepted) s.close();
        }
    }

    /** What a responder does on its accepted connection. */
    private interface Answer
    {
        void answer(Socket s) throws Exception;
    }

    /** Starts a loopback responder for one connection and returns its port. */
    private int respond(final Answer answer) throws Exception
    {
        // Port 0 picks a free port, bound to loopback only.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        servers.add(server);
        Thread t = new Thread() {
            public void run()
            {
                try {
                    Socket s = server.accept();
                    synchronized (accepted) { accepted.add(s); }
                    answer.answer(s);
                } catch (Exception ex) {
                }
            }
        };
        // Daemon, so a responder still blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /** A server side of the hello that assigns the given address and name. */
    private Answer hello(final String id, final int addr, final String name, final long delay)
    {
        return new Answer() {
            public void answer(Socket s) throws Exception
            {
                serverHello(s, id, addr, name, delay);
            }
        };
    }

    private void serverHello(Socket s, String id, int addr, String name, long delay) throws Exception
    {
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Any greeting other than jinx ends the answer without a reply.
        if (!"jinx".equals(in.readUTF())) return;
        String user = in.readUTF();
        synchronized (asked) { asked.add(user); }
        // The delay lets a test make this responder slower than another caller or than the
        // dialer's timeouts.
        Thread.sleep(delay);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeUTF(id);
        out.writeShort(addr);
        out.writeUTF(name);
        out.flush();
    }

    /** An HTTP proxy that accepts CONNECT and then answers the hello itself. */
    private Answer proxyHello(final int addr, final String name)
    {
        return new Answer() {
            public void answer(Socket s) throws Exception
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"), 1);
                String line;
                // Reads and drops the request header up to the blank line that ends it.
                while ((line = in.readLine()).length() > 0) { }
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                serverHello(s, "jinx", addr, name, 0);
                // read returns -1 once the client has closed its end after the hello.
                if (s.getInputStream().read() == -1) proxyClosed.countDown();
            }
        };
    }

    private Dialer dialer(int port, Caller... callers) throws Exception
    {
        Dialer d = new Dialer();
        // The URL's path supplies the user name the hello sends, checked as Alice below.
        d.setURL(new URLString("jinx://127.0.0.1:" + port + "/Alice"));
        d.setCallers(callers);
        return d;
    }

    @Test
    public void helloGivesAddressAndName() throws Exception
    {
        // Address 7 and name Alice (2) must come back through the transceiver, and with the ISDN
        // class the negotiated transmit speed equals that class's bandwidth.
        int port = respond(hello("jinx", 7, "Alice (2)", 0));
        Dialer d = dialer(port, new DirectCaller());
        d.setConnectionClass(ConnectionClass.ISDN);

        NetworkTransceiver tx = d.connect();

        assertEquals(7, tx.getAddress());
        assertEquals("Alice (2)", tx.getName());
        assertEquals(ConnectionClass.ISDN.getXmitBandwidth(), tx.getNegotiatedXmitSpeed());
        assertEquals("Alice", asked.get(0));
        assertTrue(d.getCaller().isDone());
    }

    @Test
    public void wrongReplyFailsTheCall() throws Exception
    {
        // The reply id nope is not jinx, so the call fails: the caller keeps no endpoint but a
        // reason, and the dialer ends with no caller.
        int port = respond(hello("nope", 7, "Alice", 0));
        DirectCaller c = new DirectCaller();
        Dialer d = dialer(port, c);
        try {
            d.connect();
            fail("connected on a reply that is not a jinx hello");
        } catch (JinxConnectionException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().indexOf("did not answer") >= 0);
        }
        assertNull(c.getEndpoint());
        assertTrue(c.getReason().indexOf("did not answer") >= 0);
        assertNull(d.getCaller());
    }

    @Test
    public void dialerPicksTheCallerThatAnswers() throws Exception
    {
        // The direct responder gives a wrong id and the proxy a correct hello with address 9, so
        // only the proxied caller can succeed.
        int port = respond(hello("nope", 7, "Alice", 0));
        int proxyPort = respond(proxyHello(9, "Alice"));
        ProxyCaller proxied = new ProxyCaller("http", "127.0.0.1", proxyPort, null);
        Dialer d = dialer(port, new DirectCaller(), proxied);

        NetworkTransceiver tx = d.connect();

        assertSame(proxied, d.getCaller());
        assertEquals(9, tx.getAddress());
    }

    @Test
    public void betterCallerIsAwaitedUntilBestTimeout() throws Exception
    {
        // The direct server answers after 500 ms and the proxy at once; with timeouts of 5000 and
        // 10000 ms the dialer is expected to wait for the direct caller, listed first, over the
        // proxy that answered first.
        int port = respond(hello("jinx", 5, "Alice", 500));
        int proxyPort = respond(proxyHello(9, "Alice"));
        DirectCaller direct = new DirectCaller();
        ProxyCaller proxied = new ProxyCaller("http", "127.0.0.1", proxyPort, null);
        Dialer d = dialer(port, direct, proxied);
        d.setTimeouts(5000, 10000);

        NetworkTransceiver tx = d.connect();

        assertSame(direct, d.getCaller());
        assertEquals(5, tx.getAddress());
        // The tunnel that got through first is not used, and closed.
        assertTrue(proxyClosed.await(3, TimeUnit.SECONDS));
    }

    @Test
    public void silentServerTimesOut() throws Exception
    {
        // The server waits 5000 ms, longer than both timeouts of 200 and 800 ms, so connect must
        // throw JinxTimeoutException well before 4000 ms have passed.
        int port = respond(hello("jinx", 5, "Alice", 5000));
        Dialer d = dialer(port, new DirectCaller());
        d.setTimeouts(200, 800);
        long start = System.currentTimeMillis();
        try {
            d.connect();
            fail("connected to a server that never answered");
        } catch (JinxTimeoutException ex) {
            assertTrue(System.currentTimeMillis() - start < 4000);
        }
    }
}
