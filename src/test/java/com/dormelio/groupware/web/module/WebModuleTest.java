package com.dormelio.groupware.web.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.browser.NavigationEvent;
import com.dormelio.groupware.LiveSession;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Members with the Web module in a session on the stand-in server. No embedded browser can be
 * had, so pages open in the system browser, whose stand-in logs each URL; the members of a test
 * share one log. Runs under Xvfb.
 */
public class WebModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveSession session;
    private final JFrame frame = new JFrame();
    private File log;

    @Before
    public void setUp() throws Exception
    {
        log = tmp.newFile("browser.log");
        System.setProperty("browser.standin.log", log.getPath());
        session = new LiveSession(null);
    }

    @After
    public void tearDown()
    {
        session.end();
        frame.dispose();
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
    public void othersFollowTheTourGuideUntilTheTourEnds() throws Exception
    {
        WebModule alice = join("Alice");
        WebModule bob = join("Bob");

        // Without an embedded browser its controls are not wired: the events they would give come
        // straight to the bean. The chair takes the guide role; the server passes it back to her.
        alice.webBean.actionPerformed(new ActionEvent(alice.webBean.guide, ActionEvent.ACTION_PERFORMED, ""));
        await(() -> alice.webBean.amTourGuide);

        // her browser moves: the others follow in theirs
        String page = "http://example.org/tour/1.html";
        alice.webBean.onNavigate(new NavigationEvent(this, page));
        alice.webBean.onNavigate(new NavigationEvent(this, "nav", "http://example.org/tour/nav.html"));
        await(() -> opened().size() == 1);
        await(() -> bob.endTourBtn.isEnabled());

        WebModule carol = join("Carol");
        await(() -> opened().size() == 2);
        assertEquals(Arrays.asList(page, page), opened());

        alice.webBean.tourClose();
        await(() -> bob.webBean.getState() == WebBean.STATE_CLOSED && carol.webBean.getState() == WebBean.STATE_CLOSED);
    }
}
