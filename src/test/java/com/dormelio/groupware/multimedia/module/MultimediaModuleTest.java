/*
 * Tests the Multimedia module by joining members to a live session, driving the chair's menu and
 * toolbar items on the Swing event thread, and checking the URL each member's media pane shows.
 * Each join keeps its module and frame, and a dynamic proxy wraps a default ModularApp so the
 * chair's interface items are captured while every call still passes through. A loopback
 * HttpServer serves one seeded random byte array as an MP3, so loaded media can be compared byte
 * for byte. Dialogs are answered through LiveSession helpers, and waits poll with await instead of
 * sleeping.
 */
package com.dormelio.groupware.multimedia.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Members with the Multimedia module in a session on the stand-in server; the first, Alice, is
 * the chair. Played media shows in each member's embedded web pane (its stand-in names the URL);
 * a URL is served here to be loaded. Runs under Xvfb.
 */
public class MultimediaModuleTest
{
    /**
     * Gives each test a fresh folder for the clip file, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveSession session;
    /**
     * Bound to an ephemeral loopback port in setUp; url() reads the chosen port back.
     */
    private HttpServer web;
    private final List<JFrame> frames = new ArrayList<JFrame>();
    /**
     * Filled from a seed-1 Random in setUp, so the served bytes are the same on every run and can
     * be compared after fetching.
     */
    private final byte[] song = new byte[30000];
    /**
     * Kept in join order, so shown() lists the chair's pane first.
     */
    private final List<MultimediaModule> modules = new ArrayList<MultimediaModule>();

    /** The chair's module: the menu items and the toolbar button it added. */
    private final List<Component> items = new ArrayList<Component>();

    @Before
    public void setUp() throws Exception
    {
        session = new LiveSession(null);
        new Random(1).nextBytes(song);
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path has a handler, so a request for any other path, such as /missing.mp3,
        // gets a 404 from the server.
        web.createContext("/song.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is sent up front and must match the bytes written below.
            x.sendResponseHeaders(200, song.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = x.getResponseBody()) {
                out.write(song);
            }
        });
        web.start();
    }

    @After
    public void tearDown()
    {
        // The session ends before the server stops and the frames are disposed.
        session.end();
        web.stop(0);
        for (JFrame f : frames) {
            f.dispose();
        }
    }

    /** A member with the module joins (the first is the chair, whose items are kept). */
    private void join(String name) throws Exception
    {
        LiveSession.Member m = new LiveSession.Member();
        MultimediaModule module = new MultimediaModule();
        modules.add(module);
        // Each member gets its own default app, which the proxy below delegates to.
        ModularApp dflt = new LiveSession.App().app;
        JFrame frame = new JFrame();
        frames.add(frame);
        // The module is configured before it is installed and before the member joins.
        module.configure(m, frame);
        // Computed after the frame is added, so it is true only for the first join of a test.
        boolean first = frames.size() == 1;
        module.install((ModularApp) java.lang.reflect.Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
            new Class[] { ModularApp.class }, (p, method, a) -> {
                // The fourth argument is taken as the item's Component; only the chair's items are
                // kept.
                if (method.getName().equals("addInterfaceItem") && first) {
                    items.add((Component) a[3]);
                }
                // Every call, addInterfaceItem included, still reaches the default app.
                return method.invoke(dflt, a);
            }));
        session.join(m, name);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    /** The chair's "Load Media" item of the given label. */
    private AbstractButton load(String label) throws Exception
    {
        // The items arrive asynchronously, so this waits for all three before searching for the
        // menu.
        await(() -> items.size() == 3);
        JMenu menu = (JMenu) items.stream().filter(c -> c instanceof JMenu).findFirst().get();
        // Assumes every component of the menu is a button.
        for (Component c : menu.getMenuComponents()) {
            if (((AbstractButton) c).getText().equals(label)) {
                return (AbstractButton) c;
            }
        }
        // The label in the error tells which item was missing.
        throw new AssertionError(label);
    }

    private void loadURL(String url) throws Exception
    {
        AbstractButton item = load("From URL...");
        // Queued with invokeLater so this thread is free to type into the prompt the click opens.
        SwingUtilities.invokeLater(() -> item.doClick());
        LiveSession.type(url);
    }

    /** Clicks the button of the given text in the window, on the event thread. */
    private static void click(Container c, String text)
    {
        // Depth-first over the children; a matching button's click is queued on the event thread.
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                SwingUtilities.invokeLater(() -> ((AbstractButton) k).doClick());
                return;
            } else if (k instanceof Container) {
                click((Container) k, text);
            }
        }
    }

    /** The URL each member's media pane shows (the first word of its text). */
    private List<String> shown() throws Exception
    {
        List<String> urls = new ArrayList<String>();
        for (MultimediaModule m : modules) {
            // Assumes the module's component is a scroll pane whose view is an editor pane.
            Document doc = ((JEditorPane) ((JScrollPane) m.getComponent()).getViewport().getView()).getDocument();
            urls.add(doc.getText(0, doc.getLength()).split(" ")[0]);
        }
        return urls;
    }

    private static int status(String url) throws Exception
    {
        // getResponseCode returns an error status such as 404 as a number, so this can check that
        // media is no longer served.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    private static byte[] fetch(String url) throws Exception
    {
        // Reads the whole body; an error status makes openStream throw.
        return new URL(url).openStream().readAllBytes();
    }

    @Test(timeout = 60000)
    public void mediaLoadedFromAFileAndAURLPlaysForEveryoneUntilStoppedAndIsRemoved() throws Exception
    {
        // Alice joins first, so she is the chair whose items are captured.
        join("Alice");
        join("Bob");
        File clip = tmp.newFile("clip.mpg");
        // A seed-2 array, different from the song, so the two items can be told apart by their
        // bytes.
        byte[] bytes = new byte[70000];
        new Random(2).nextBytes(bytes);
        Files.write(clip.toPath(), bytes);

        AbstractButton fromFile = load("From File...");
        SwingUtilities.invokeLater(() -> fromFile.doClick());
        JFileChooser[] chooser = new JFileChooser[1];
        // The one-element array lets the lambda hand the chooser back to the test thread.
        await(() -> (chooser[0] = (JFileChooser) LiveSession.find(JFileChooser.class)) != null);
        // The selection is set and approved on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setSelectedFile(clip);
            chooser[0].approveSelection();
        });

        // the library shows after the warning, which the chair asks not to see again
        JToggleButton mediaBtn = (JToggleButton) items.stream().filter(c -> c instanceof JToggleButton).findFirst().get();
        // Queued with invokeLater because the click opens the warning, which this thread must
        // answer.
        SwingUtilities.invokeLater(() -> mediaBtn.doClick());
        await(() -> LiveSession.find(JCheckBox.class) != null);
        SwingUtilities.invokeAndWait(() -> ((JCheckBox) LiveSession.find(JCheckBox.class)).setSelected(false));
        LiveSession.answer(JOptionPane.OK_OPTION);
        LibraryDialog[] lib = new LibraryDialog[1];
        await(() -> (lib[0] = (LibraryDialog) LiveSession.find(LibraryDialog.class)) != null);
        JTable table = (JTable) LiveSession.find(JTable.class);
        // The item is loaded once column 2 of its row reads "100%".
        await(() -> table.getRowCount() == 1 && "100%".equals(table.getValueAt(0, 2)));
        loadURL(url("/song.mp3"));
        await(() -> table.getRowCount() == 2 && "100%".equals(table.getValueAt(1, 2)));
        assertEquals("song.mp3", table.getValueAt(1, 0));

        // Alice's and Bob's panes show the item at their own media servers, which serve its bytes
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        click(lib[0], "Play");
        await(() -> lib[0].isPlaying() && shown().stream().allMatch(u -> u.matches("http://localhost:\\d+/id\\d+\\.mpg")));
        List<String> first = shown();
        for (String u : first) {
            // Each member's own server must serve the clip's exact bytes.
            assertArrayEquals(bytes, fetch(u));
        }

        // Play with the other item selected stops the first (once confirmed), then plays it
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(1, 1));
        click(lib[0], "Play");
        LiveSession.answer(JOptionPane.YES_OPTION);
        await(() -> lib[0].isPlaying() && shown().stream().allMatch(u -> u.endsWith(".mp3")));
        List<String> now = shown();
        for (String u : now) {
            assertArrayEquals(song, fetch(u));
        }
        // Once the second item plays, the first item's URL at Alice's server answers 404.
        assertEquals(404, status(first.get(0)));

        click(lib[0], "Stop");
        LiveSession.answer(JOptionPane.YES_OPTION);
        // Both members' URLs for the stopped item must answer 404.
        await(() -> !lib[0].isPlaying() && status(now.get(0)) == 404 && status(now.get(1)) == 404);

        // Row 1, the song, is still selected, so the clip is left as the only row.
        click(lib[0], "Remove");
        LiveSession.answer(JOptionPane.YES_OPTION);
        await(() -> table.getRowCount() == 1);
        assertEquals("clip.mpg", table.getValueAt(0, 0));

        // shown again, without the warning
        SwingUtilities.invokeAndWait(() -> mediaBtn.doClick());
        await(() -> !lib[0].isShowing());
        // Queued with invokeLater, since the library's reappearance is awaited from this thread.
        SwingUtilities.invokeLater(() -> mediaBtn.doClick());
        await(() -> lib[0].isShowing());
        assertNull(LiveSession.find(JOptionPane.class));
    }

    @Test(timeout = 60000)
    public void aURLThatIsNotThereGetsTheReadError() throws Exception
    {
        join("Alice");
        loadURL(url("/missing.mp3"));
        // answer returns the dialog's message, which names the file and the HTTP status and
        // reason.
        assertEquals("missing.mp3 could not be read: 404: Not Found",
            LiveSession.answer(JOptionPane.OK_OPTION));
    }
}
