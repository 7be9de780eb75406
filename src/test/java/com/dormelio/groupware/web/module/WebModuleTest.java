package com.dormelio.groupware.web.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Members with the Web module in a session on the stand-in server. Tour pages (served here) show
 * in each member's embedded web pane (its stand-in); pushed URLs open in the system browser, whose
 * stand-in logs each URL; the members of a test share one log. Runs under Xvfb.
 */
public class WebModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveSession session;
    private HttpServer web;
    private final JFrame frame = new JFrame();
    private File log;

    @Before
    public void setUp() throws Exception
    {
        log = tmp.newFile("browser.log");
        System.setProperty("browser.standin.log", log.getPath());
        session = new LiveSession(null);
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", x -> {
            byte[] page = ("<html><head><title>Tour page " + x.getRequestURI().getPath().replaceAll("\\D", "")
                + "</title></head><body>A page of the tour</body></html>").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, page.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
    }

    @After
    public void tearDown()
    {
        session.end();
        web.stop(0);
        frame.dispose();
    }

    /** The address of the tour's page n, served here. */
    private String page(int n)
    {
        return "http://127.0.0.1:" + web.getAddress().getPort() + "/" + n + ".html";
    }

    /** The title of the page a member's web pane shows. */
    private static String title(WebModule m)
    {
        return (String) find(m.getComponent(), JEditorPane.class, 0).getDocument().getProperty(Document.TitleProperty);
    }

    /** The n-th component of the type in the tree (shown or not), or null. */
    private static <T> T find(Component c, Class<T> type, int n)
    {
        List<Component> all = new ArrayList<Component>();
        collect(c, all);
        all.removeIf(k -> !type.isInstance(k));
        return n < all.size() ? type.cast(all.get(n)) : null;
    }

    private static void collect(Component c, List<Component> all)
    {
        all.add(c);
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                collect(k, all);
            }
        }
    }

    /** A member with the module joins (the first is the chair); returns the module. */
    private WebModule join(String name) throws Exception
    {
        LiveSession.Member m = new LiveSession.Member();
        WebModule module = new WebModule();
        module.configure(m, frame);
        module.install(new LiveSession.App().app);
        session.join(m, name);
        await(() -> module.webBean.getChannel().isUp());
        return module;
    }

    /** The URLs the browser stand-in has been handed. */
    private List<String> opened() throws Exception
    {
        return Files.readAllLines(log.toPath());
    }

    /** Chooses a menu item and types the address into the dialog it shows. */
    private void enter(JMenuItem item, String url) throws Exception
    {
        SwingUtilities.invokeLater(() -> item.doClick());
        LiveSession.type(url);
    }

    @Test
    public void urlSentToAllOpensForEveryoneAndForALateJoiner() throws Exception
    {
        WebModule alice = join("Alice");
        join("Bob");

        // an address of another kind is refused, and nothing is sent
        enter(alice.pushBtn, "ftp://x");
        assertTrue(LiveSession.answer(JOptionPane.OK_OPTION).endsWith("not ftp."));

        enter(alice.pushBtn, "example.org/lesson1.html");
        String url = "http://example.org/lesson1.html";
        await(() -> opened().size() == 2);
        assertEquals(Arrays.asList(url, url), opened());

        join("Carol");
        await(() -> opened().size() == 3);
        assertEquals(url, opened().get(2));
    }

    @Test
    public void aPushedUrlOpensOnceThoughTheModulesGoNonLinearAndBack() throws Exception
    {
        WebModule alice = join("Alice");
        WebModule bob = join("Bob");
        enter(alice.pushBtn, page(1));
        await(() -> opened().size() == 2);

        // as when Bob pauses a recording or comes back from a seek: page 1 is not opened again
        bob.setNonLinear(true);
        bob.setNonLinear(false);
        enter(alice.pushBtn, page(2));
        await(() -> opened().size() >= 4);
        assertEquals(Arrays.asList(page(1), page(1), page(2), page(2)), opened());
    }

    @Test
    public void othersFollowTheChairsTourInTheirWebPanesUntilItEnds() throws Exception
    {
        WebModule alice = join("Alice");
        WebModule bob = join("Bob");

        // the chair starts the tour on page 1: Bob's pane follows
        enter(alice.startTourBtn, page(1));
        await(() -> "Tour page 1".equals(title(bob)));
        assertEquals(WebBean.STATE_OPEN, bob.webBean.getState());

        // she goes to page 2 in her URL field, then back and forward: Bob goes along
        JTextField field = find(alice.getComponent(), JTextField.class, 0);
        SwingUtilities.invokeAndWait(() -> {
            field.setText(page(2));
            field.postActionEvent();
        });
        await(() -> "Tour page 2".equals(title(bob)));
        SwingUtilities.invokeAndWait(() -> find(field.getParent(), JButton.class, 0).doClick());
        await(() -> "Tour page 1".equals(title(bob)));
        SwingUtilities.invokeAndWait(() -> find(field.getParent(), JButton.class, 1).doClick());
        await(() -> "Tour page 2".equals(title(bob)));

        // a late joiner gets the page the tour is on
        WebModule carol = join("Carol");
        await(() -> "Tour page 2".equals(title(carol)));

        SwingUtilities.invokeAndWait(() -> alice.endTourBtn.doClick());
        await(() -> bob.webBean.getState() == WebBean.STATE_CLOSED && carol.webBean.getState() == WebBean.STATE_CLOSED
            && alice.startTourBtn.isEnabled());
        assertEquals(0, opened().size());
    }
}
