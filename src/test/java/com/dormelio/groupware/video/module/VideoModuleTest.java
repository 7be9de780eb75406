package com.dormelio.groupware.video.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.dormelio.gui.CList;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.vclass.client.MultimediaFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Alice (the chair, first to join) and Bob work the Video module in a session on the stand-in
 * server, with the stand-in camera: Alice enables video, lets herself film, picks a camera,
 * previews and transmits; Bob's video shows her frames at the quality, sharpness and zoom he
 * picks; the floor is released. Runs under Xvfb.
 */
public class VideoModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveSession session;
    private final JFrame frame = new JFrame();
    private final LiveSession.Member alice = new LiveSession.Member();
    private final LiveSession.Member bob = new LiveSession.Member();
    private VideoModule aliceModule;
    private VideoBean aliceVideo;
    private VideoBean bobVideo;
    /** Alice's video column and menu items, as her window takes them. */
    private volatile VideoInfoColumn column;
    private final java.util.List<Object> items = new java.util.concurrent.CopyOnWriteArrayList<Object>();

    /** What a video display shows, taken as an image consumer takes it. */
    static class Shown implements ImageConsumer
    {
        volatile int width;
        volatile int[] pixels = new int[0];
        final AtomicInteger frames = new AtomicInteger();

        public void setPixels(int x, int y, int w, int h, ColorModel m, int[] pix, int off, int scan)
        {
            width = w;
            pixels = Arrays.copyOf(pix, w * h);
            frames.incrementAndGet();
        }

        public void setDimensions(int w, int h) { }
        public void setProperties(Hashtable<?, ?> props) { }
        public void setColorModel(ColorModel model) { }
        public void setHints(int flags) { }
        public void setPixels(int x, int y, int w, int h, ColorModel m, byte[] pix, int off, int scan) { }
        public void imageComplete(int status) { }
    }

    @Before
    public void setUp() throws Exception
    {
        // MouseEvent's class is set up before any window shows: done on the event thread while
        // the toolkit thread handles a mouse crossing, the two would wait for each other
        new MouseEvent(frame, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 2, false);
        session = new LiveSession(null);
    }

    @After
    public void tearDown()
    {
        session.end();
        frame.dispose();
        System.clearProperty("video.standin.image");
    }

    /** Loads the Video module with the default settings in its window and joins the session. */
    private VideoModule join(LiveSession.Member m, String name) throws Exception
    {
        LiveSession.App base = new LiveSession.App();
        ModularApp app = (ModularApp) Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
            new Class[] { ModularApp.class }, (proxy, method, args) -> {
                if (m == alice && method.getName().equals("addInterfaceItem")) {
                    items.add(args[3]);
                }
                if (m == alice && method.getName().equals("setColumnVisible") && column == null) {
                    VideoInfoColumn c = (VideoInfoColumn) args[1];
                    c.addListeners(alice.getClientList(), e -> { });
                    column = c;
                }
                return method.invoke(base.app, args);
            });
        VideoModule module = new VideoModule();
        module.configure(m, frame);
        new MultimediaFrame(frame, name).getContentPane().add(module.getComponent()); // its window
        module.loadPersistentProperties(new Properties(), "1");
        module.install(app);
        module.start();
        session.join(m, name);
        return module;
    }

    /** Alice and Bob join; Alice enables video and lets herself film. */
    private void start(boolean withBob) throws Exception
    {
        aliceModule = join(alice, "Alice");
        aliceVideo = (VideoBean) aliceModule.getComponent();
        if (withBob) {
            bobVideo = (VideoBean) join(bob, "Bob").getComponent();
            await(() -> info(bob) != null);
        }
        await(() -> item("Enable Video") != null);
        swing(() -> item("Enable Video").doClick());
        await(() -> column != null && alice.getClientList().getProperty("videoEnable", false));
        column.handleClick(info(alice), true);
        await(() -> button(aliceVideo, "Transmit").isEnabled());
    }

    private ClientInfo info(LiveSession.Member who)
    {
        return alice.getClientList().get(who.getClientList().getMyAddress());
    }

    private JMenuItem item(String text)
    {
        for (Object o : items) {
            if (o instanceof JMenuItem && text.equals(((JMenuItem) o).getText())) {
                return (JMenuItem) o;
            }
        }
        return null;
    }

    private static AbstractButton button(Container c, String text)
    {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && p.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A component of a showing window (a dialog). */
    private static <T extends Component> T showing(Class<T> type, Predicate<T> p)
    {
        for (Window w : Window.getWindows()) {
            T found = w.isShowing() ? find(w, type, p) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Shown shown(VideoBean bean)
    {
        Shown s = new Shown();
        find(bean, VideoDisplayPanel.class, x -> true).addConsumer(s);
        return s;
    }

    private static void swing(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    /** Whether most of the picture is lit. */
    private static boolean lit(int[] pix)
    {
        return Arrays.stream(pix).filter(p -> (p & 0xffffff) != 0).count() > pix.length / 2;
    }

    private static boolean gray(int[] pix)
    {
        return lit(pix) && Arrays.stream(pix).allMatch(p -> (p & 0xff) == (p >> 8 & 0xff) && (p & 0xff) == (p >> 16 & 0xff));
    }

    private static int[] row(int[] pix, int y, int width)
    {
        return Arrays.copyOfRange(pix, y * width, (y + 1) * width);
    }

    @Test
    public void bobSeesWhatAliceTransmitsUntilSheReleasesTheFloor() throws Exception
    {
        start(true);
        Shown seen = shown(bobVideo);

        swing(() -> button(aliceVideo, "Transmit").doClick());
        await(() -> bobVideo.isExternVideoAvailable() && info(alice).getProperty("videoActive", false));
        // her test pattern, in Bob's (default) coarse grays
        await(() -> gray(seen.pixels));

        swing(() -> button(aliceVideo, "Transmit").doClick());
        await(() -> !bobVideo.isVideoAvailable() && !info(alice).getProperty("videoActive", true));
        await(() -> !lit(seen.pixels) && button(aliceVideo, "Transmit").isEnabled());
    }

    @Test
    public void qualitySharpnessAndZoomChangeWhatBobSees() throws Exception
    {
        start(true);
        Shown seen = shown(bobVideo);
        swing(() -> button(aliceVideo, "Transmit").doClick());
        await(() -> gray(seen.pixels));

        // color only once both sender and viewer take it; grays again when she sends grays
        swing(() -> button(bobVideo, "Fine color").doClick());
        swing(() -> button(aliceVideo, "Fine color").doClick());
        await(() -> lit(seen.pixels) && !gray(seen.pixels));
        swing(() -> button(aliceVideo, "Coarse grays").doClick());
        await(() -> gray(seen.pixels));

        int[] soft = row(seen.pixels, 10, 176);
        swing(() -> find(bobVideo, JSlider.class, s -> true).setValue(8));
        await(() -> !Arrays.equals(row(seen.pixels, 10, 176), soft));

        JSlider sharpness = find(bobVideo, JSlider.class, s -> true);
        swing(() -> ((JButton) find(sharpness.getParent(), JButton.class, b -> true)).doClick());
        await(() -> seen.width == 351 && lit(seen.pixels));
    }

    /** Alice starts alone with a camera filming a still image of one colour, and picks it. */
    private void startWithStillImage(Color color) throws Exception
    {
        File image = tmp.newFile("still.png");
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 40, 30);
        ImageIO.write(img, "png", image);
        System.setProperty("video.standin.image", image.getPath());
        start(false);

        // a double click on the second camera chooses it
        SwingUtilities.invokeLater(() -> button(aliceVideo, "Camera...").doClick());
        await(() -> showing(CList.class, l -> true) != null);
        CList list = showing(CList.class, l -> true);
        // the dialog resets its answer on the event of its showing, which it posts holding the
        // tree lock: the double click goes after that event, not before
        swing(() -> { synchronized (list.getTreeLock()) { } });
        swing(() -> {
            list.setSelectedIndex(1);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 20, 2, false, MouseEvent.BUTTON1));
        });
        await(() -> showing(JOptionPane.class, p -> true) == null && button(aliceVideo, "Preview").isEnabled());
    }

    @Test
    public void alicePicksTheImageCameraPreviewsItAndAZeroFrameRateBecomesOne() throws Exception
    {
        startWithStillImage(Color.WHITE);
        Shown seen = shown(aliceVideo);

        swing(() -> button(aliceVideo, "Preview").doClick());
        await(() -> lit(seen.pixels) && Arrays.stream(seen.pixels).distinct().count() == 1);

        SwingUtilities.invokeLater(() -> item("Video Frame Rate...").doClick());
        await(() -> showing(JSlider.class, s -> true) != null);
        swing(() -> {
            showing(JSlider.class, s -> true).setValue(0);
            showing(JButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        Properties saved = new Properties();
        await(() -> {
            aliceVideo.savePersistentProperties(saved, "v");
            return "1".equals(saved.getProperty("v.defaultMaxFrameRate"));
        });
        // the open camera now gives one frame a second
        Thread.sleep(1000);
        int before = seen.frames.get();
        Thread.sleep(3000);
        assertTrue(seen.frames.get() - before <= 4);
        assertEquals("still.png", saved.getProperty("v.defaultCamera"));
    }

    @Test
    public void aStillPictureReachesALateJoinerAndAChangedQualityAtOnce() throws Exception
    {
        startWithStillImage(Color.RED);
        swing(() -> button(aliceVideo, "Fine color").doClick());
        swing(() -> button(aliceVideo, "Transmit").doClick());
        await(() -> info(alice).getProperty("videoActive", false));

        bobVideo = (VideoBean) join(bob, "Bob").getComponent();
        Shown seen = shown(bobVideo);
        await(() -> gray(seen.pixels));
        swing(() -> button(bobVideo, "Fine color").doClick());
        await(() -> lit(seen.pixels) && !gray(seen.pixels));
    }
}
