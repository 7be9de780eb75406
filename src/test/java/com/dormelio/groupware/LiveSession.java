package com.dormelio.groupware;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.stubs.server.SessionServer;
import com.dormelio.util.URLString;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test fixture for the module tests: a session on the stand-in server over loopback, joined by
 * the project's own OnlineClient, and the window-side helpers the modules need (an application
 * that notes what the modules ask of it, and answering the dialogs they show).
 */
public class LiveSession
{
    public static final long WAIT = 15000;

    public SessionServer server;
    private final List<Member> members = new ArrayList<Member>();

    /** A member on one data channel that keeps the texts it receives. */
    public static class Member extends OnlineClient implements ChannelDataListener
    {
        public final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        public Channel chnl;

        /** Gets the channel and waits for it to come up. */
        public void on(String name) throws Exception
        {
            chnl = acquireChannel(name, (byte) 2, null, this);
            await(() -> chnl.isUp());
        }

        public void say(String text)
        {
            chnl.onChannelData(ChannelDataEvent.getInstance(this, (short) -1, (byte) 1,
                text.getBytes(StandardCharsets.UTF_8)));
        }

        public void onChannelData(ChannelDataEvent e)
        {
            got.add(new String(e.getContents(), StandardCharsets.UTF_8));
        }
    }

    /** Starts the server; it records into the file if one is given. */
    public LiveSession(File record) throws Exception
    {
        server = new SessionServer(0, InetAddress.getLoopbackAddress(), record);
        server.start();
    }

    public Member join(String name) throws Exception
    {
        return join(new Member(), name);
    }

    /** Calls the server with the given member and waits until it has joined. */
    public Member join(Member m, String name) throws Exception
    {
        members.add(m);
        m.call(new URLString("jinx://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + server.getPort() + "/" + name), null);
        await(() -> m.getClientList().getMyClient() != null);
        return m;
    }

    /** Hangs everyone up and stops the server (which closes the recording). */
    public void end()
    {
        for (Member m : members) {
            m.hangup();
        }
        members.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
        // a dialog left open would hold back the next tests' dialogs, which ModalDialog queues
        try {
            Thread.sleep(200);
            for (JOptionPane left; (left = (JOptionPane) find(JOptionPane.class)) != null; ) {
                JOptionPane pane = left;
                SwingUtilities.invokeAndWait(() -> {
                    pane.setValue(Integer.valueOf(JOptionPane.CLOSED_OPTION));
                    SwingUtilities.getWindowAncestor(pane).dispose();
                });
            }
        }
        catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    public static void await(Callable<Boolean> cond) throws Exception
    {
        long end = System.currentTimeMillis() + WAIT;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * An application window that does nothing but count the calls of each of its methods
     * (e.g. "reset").
     */
    public static class App
    {
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        public final ModularApp app = (ModularApp) Proxy.newProxyInstance(
            ModularApp.class.getClassLoader(), new Class[] { ModularApp.class },
            (proxy, method, args) -> {
                calls.add(method.getName());
                Class<?> r = method.getReturnType();
                if (r == void.class || !r.isPrimitive()) return null;
                if (r == boolean.class) return Boolean.FALSE;
                if (r == char.class) return Character.valueOf((char) 0);
                return zero(r);
            });

        public int count(String name)
        {
            synchronized (calls) {
                return Collections.frequency(calls, name);
            }
        }

        private static Object zero(Class<?> r)
        {
            if (r == int.class) return Integer.valueOf(0);
            if (r == long.class) return Long.valueOf(0);
            if (r == short.class) return Short.valueOf((short) 0);
            if (r == byte.class) return Byte.valueOf((byte) 0);
            if (r == float.class) return Float.valueOf(0);
            return Double.valueOf(0);
        }
    }

    /**
     * Waits for an option pane to show, answers it with the given option and returns its
     * message.
     */
    public static String answer(int option) throws Exception
    {
        JOptionPane[] pane = new JOptionPane[1];
        await(() -> (pane[0] = (JOptionPane) find(JOptionPane.class)) != null);
        String msg = String.valueOf(pane[0].getMessage());
        awaitModalLoop();
        SwingUtilities.invokeAndWait(() -> pane[0].setValue(Integer.valueOf(option)));
        await(() -> !pane[0].isShowing());
        return msg;
    }

    /** Waits for an input dialog to show and answers it with the text. */
    public static void type(String text) throws Exception
    {
        JOptionPane[] pane = new JOptionPane[1];
        await(() -> (pane[0] = (JOptionPane) find(JOptionPane.class)) != null);
        awaitModalLoop();
        SwingUtilities.invokeAndWait(() -> {
            pane[0].setInputValue(text);
            pane[0].setValue(Integer.valueOf(JOptionPane.OK_OPTION));
        });
        await(() -> !pane[0].isShowing());
    }

    /**
     * Waits until the event thread runs inside a modal dialog's loop. A modal dialog shown off
     * the event thread (as ModalDialog shows them) and hidden before it enters that loop leaves
     * the showing thread waiting for ever, so no answer goes before. By then the event of its
     * showing, which resets the pane's value, is queued too, so the answer comes after it.
     */
    private static void awaitModalLoop() throws Exception
    {
        boolean[] in = new boolean[1];
        await(() -> {
            SwingUtilities.invokeAndWait(() -> in[0] = Arrays.stream(new Throwable().getStackTrace())
                .anyMatch(e -> e.getClassName().startsWith("java.awt.WaitDispatchSupport")));
            return in[0];
        });
    }

    public static Component find(Class<?> type)
    {
        for (Window w : Window.getWindows()) {
            Component c = find(w, type);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    private static Component find(Component c, Class<?> type)
    {
        if (!c.isShowing()) {
            return null;
        }
        if (type.isInstance(c)) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
