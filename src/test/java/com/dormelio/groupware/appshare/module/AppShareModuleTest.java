/*
 * Two AppShareModule instances, joined to a loopback LiveSession as Alice and Bob, are driven
 * through their beans, and what Alice's screen shows is checked through Bob's viewer. setUp
 * installs a proxy LayoutAPI, joins both modules, waits for each bean's channel, gives both
 * members sharing access and waits until Alice can host, then shows a red probe panel above a text
 * field. Tests change the probe and sample Bob's view at screen point (400, 240), which falls in
 * that panel. tearDown stops both beans, waits for Alice to go idle, ends the session and disposes
 * every window.
 */
package com.dormelio.groupware.appshare.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ClientInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Alice and Bob load the AppShare module in a session on the stand-in server, on one X display
 * (Xvfb): Alice shares her screen through the stand-in Robot host, Bob views it, controls it and
 * asks her to share. A frame of Alice's (a coloured probe and a text field) is what changes on
 * her screen.
 */
public class AppShareModuleTest
{
    private LiveSession session;
    /**
     * Passed to configure for every module as its owner frame; never shown here.
     */
    private final JFrame top = new JFrame();
    private final LiveSession.Member alice = new LiveSession.Member();
    private final LiveSession.Member bob = new LiveSession.Member();
    /**
     * Kept so the options test can read back the quality Alice chose.
     */
    private AppShareModule aliceModule;
    private AppShareBean aliceBean;
    private AppShareBean bobBean;
    /**
     * The probe, its panel and its field are assigned on the event thread in setUp.
     */
    private JFrame probe;
    private JPanel colour;
    private JTextField field;

    /** The program's window layouts, which the host options offer (one here). */
    private final LayoutAPI layouts = (LayoutAPI) Proxy.newProxyInstance(LayoutAPI.class.getClassLoader(),
        new Class[] { LayoutAPI.class }, (proxy, method, args) -> {
            // Answers by return type: r is looked up in types and the answer at that index is
            // returned.
            Class<?> r = method.getReturnType();
            // The boolean answer is true only for isLayoutValid, so that layout check passes while
            // any other boolean method answers false.
            Object[] answers = { new String[] { "Normal" }, "Normal", Boolean.valueOf(method.getName().equals(
                "isLayoutValid")), Integer.valueOf(0), Byte.valueOf((byte) 0), null };
            // r is the last entry, so indexOf never gives -1: any type not listed earlier (void,
            // say) lands on index 5, whose answer is null.
            Class<?>[] types = { String[].class, String.class, boolean.class, int.class, byte.class, r };
            return answers[java.util.Arrays.asList(types).indexOf(r)];
        });

    @Before
    public void setUp() throws Exception
    {
        // Provided before any module is built and revoked with the same instance in tearDown.
        Imps.provideAPI(LayoutAPI.class, layouts);
        // Null: the server records nothing.
        session = new LiveSession(null);
        aliceModule = new AppShareModule();
        aliceBean = join(aliceModule, alice, "Alice");
        bobBean = join(new AppShareModule(), bob, "Bob");
        // Alice must have Bob in her client list before access(bob) can set a property on him.
        await(() -> info(alice, bob) != null);
        // Each call waits until the member sees the property on itself, so both grants have gone
        // round by the next line.
        access(bob);
        access(alice);
        await(() -> aliceBean.canHost());
        aliceBean.hostActions.setNotify(false);
        swing(() -> {
            probe = new JFrame("probe");
            probe.setUndecorated(true);
            colour = new JPanel();
            colour.setBackground(Color.red);
            field = new JTextField();
            probe.getContentPane().add(colour, "Center");
            probe.getContentPane().add(field, "South");
            // The frame covers x 300 to 500 and y 200 to 320; (400, 240) falls in the centre
            // panel, while (400, 310) near the bottom edge is where the field sits.
            probe.setBounds(300, 200, 200, 120);
            probe.setVisible(true);
        });
    }

    @After
    public void tearDown() throws Exception
    {
        // Both beans are stopped before the wait, and Alice must be idle before the session ends.
        aliceBean.stop();
        bobBean.stop();
        await(() -> aliceBean.getState() == AppShareBean.STATE_IDLE);
        session.end();
        Imps.revokeAPI(LayoutAPI.class, layouts);
        swing(() -> probe.dispose());
        // Also closes any dialog a test left open.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    private AppShareBean join(AppShareModule module, LiveSession.Member m, String name) throws Exception
    {
        // Configured, installed and started before the member joins the session.
        module.configure(m, top);
        module.install(new LiveSession.App().app);
        module.start();
        session.join(m, name);
        AppShareBean bean = (AppShareBean) module.getComponent();
        // what the bean sends before its channel is up is dropped (Bob's ask never reached Alice)
        await(() -> bean.getChannel() != null && bean.getChannel().isUp());
        return bean;
    }

    /** Who as the other sees them. */
    private static ClientInfo info(LiveSession.Member seer, LiveSession.Member who)
    {
        // The seer's client list is indexed by the address the other member holds for itself.
        return seer.getClientList().get(who.getClientList().getMyAddress());
    }

    private static short address(LiveSession.Member m)
    {
        return m.getClientList().getMyAddress();
    }

    /** Alice, the chair, gives sharing access as her column does. */
    private void access(LiveSession.Member who) throws Exception
    {
        // Set on Alice's copy of the member; the wait below passes only once the member sees it on
        // its own entry.
        info(alice, who).setProperty(AppShareProtocol.ACCESS_PROPERTY, Boolean.TRUE);
        await(() -> info(who, who).getProperty(AppShareProtocol.ACCESS_PROPERTY, false));
    }

    private static void swing(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    /** Alice shares her desktop; Bob views it. */
    private void shareDesktop() throws Exception
    {
        swing(() -> ((AbstractButton) aliceBean.getShareDesktopMenuItem()).doClick());
        // Sharing counts as started only when Alice hosts and Bob has received a non-empty area of
        // interest.
        await(() -> aliceBean.isHosting() && !bobBean.getAOI().isEmpty());
    }

    /** The colour a viewer shows at the screen point of Alice's (null: outside the view). */
    private static Color seen(AppShareBean viewer, int x, int y) throws Exception
    {
        // The view's area is the rectangle of Alice's screen it shows; the image covers just that
        // area.
        Rectangle area = viewer.appView.getArea();
        BufferedImage img = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
        swing(() -> viewer.appView.paintComponent(img.getGraphics()));
        // Screen coordinates become image coordinates by subtracting the area's origin: with area
        // (320, 208, 160, 64), point (400, 240) reads pixel (80, 32).
        return area.contains(x, y) ? new Color(img.getRGB(x - area.x, y - area.y)) : null;
    }

    /** Whether Bob's view shows about the colour (colour reduction drops low bits) in the probe. */
    private boolean sees(Color c) throws Exception
    {
        return sees(bobBean, c);
    }

    private static boolean sees(AppShareBean viewer, Color c) throws Exception
    {
        Color s = seen(viewer, 400, 240);
        // Summed channel distance under 64: red seen as (248, 0, 0) is 7 away and passes, while
        // blue against red is 510 away.
        return s != null && Math.abs(s.getRed() - c.getRed()) + Math.abs(s.getGreen() - c.getGreen())
            + Math.abs(s.getBlue() - c.getBlue()) < 64;
    }

    private void paintProbe(Color c) throws Exception
    {
        swing(() -> colour.setBackground(c));
    }

    /** Bob's pointer and keys go through his view as his mouse and keyboard would. */
    private void bobClicks(int x, int y) throws Exception
    {
        Rectangle area = bobBean.appView.getArea();
        AppSharingObserverPanel v = bobBean.appView;
        // Coordinates are made relative to the view's area, as seen() does.
        swing(() -> v.mouseMoved(mouse(v, MouseEvent.MOUSE_MOVED, x - area.x, y - area.y)));
        // Waits until the real pointer has moved to that screen point before pressing, so the
        // press lands where the move went.
        await(() -> new Point(x, y).equals(MouseInfo.getPointerInfo().getLocation()));
        swing(() -> {
            v.mousePressed(mouse(v, MouseEvent.MOUSE_PRESSED, x - area.x, y - area.y));
            v.mouseReleased(mouse(v, MouseEvent.MOUSE_RELEASED, x - area.x, y - area.y));
        });
    }

    private static MouseEvent mouse(Component c, int id, int x, int y)
    {
        // A move carries no modifiers; a press or release carries the left button down with a
        // click count of one.
        return new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0
            : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1);
    }

    private void bobTypes(String text) throws Exception
    {
        AppSharingObserverPanel v = bobBean.appView;
        for (char ch : text.toCharArray()) {
            // Each character gets its own pressed and released pair, sent in one event-thread call
            // per character.
            int code = KeyEvent.getExtendedKeyCodeForChar(ch);
            swing(() -> {
                v.keyPressed(new KeyEvent(v, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
                v.keyReleased(new KeyEvent(v, KeyEvent.KEY_RELEASED, 0, 0, code, ch));
            });
        }
    }

    @Test
    public void bobSeesAliceShareHerDesktopPauseResumeAndStop() throws Exception
    {
        shareDesktop();
        assertTrue(info(bob, alice).getProperty(AppShareProtocol.HOST_PROPERTY, false));
        // Red is the probe's first colour, so this waits for the first frame to reach Bob.
        await(() -> sees(Color.red));
        // the server tells her how far behind Bob is
        await(() -> info(alice, bob).getProperty(AppShareProtocol.UP_TO_DATE_PROP, (byte) 0)
            == AppShareProtocol.UP_TO_DATE_OK);
        paintProbe(Color.blue);
        await(() -> sees(Color.blue));

        // paused, her changes wait until she resumes
        aliceBean.setPaused(true);
        paintProbe(Color.green);
        // A second with no change on Bob's side shows the pause held the green back.
        Thread.sleep(1000);
        assertTrue(sees(Color.blue));
        aliceBean.setPaused(false);
        await(() -> sees(Color.green));

        // her preview shows what she sends; Bob's view scales to fit
        swing(() -> aliceBean.showPreviewDialog());
        await(() -> aliceBean.monitor.isShowing());
        // The preview image is compared exactly at the screen point, so it is taken to map one to
        // one onto Alice's screen.
        await(() -> new Color(((BufferedImage) aliceBean.monitor.getImage()).getRGB(400, 240))
            .equals(Color.green));
        swing(() -> bobBean.appViewScroller.setSize(320, 256));
        bobBean.setScaling(true);
        Rectangle area = bobBean.appView.getArea();
        // Fit percent, rounded: for a 1280 by 1024 area, min(320/1280, 256/1024) = 0.25 gives 25.
        int percent = (int) (Math.min(320.0 / area.width, 256.0 / area.height) * 100 + 0.5);
        await(() -> bobBean.getScalePercent() == percent);

        aliceBean.stop();
        await(() -> bobBean.getState() == AppShareBean.STATE_IDLE);
        await(() -> !info(bob, alice).getProperty(AppShareProtocol.HOST_PROPERTY, true));
    }

    @Test
    public void aliceCursorStaysOnHerScreenPointWhenTheViewedAreaMoves() throws Exception
    {
        AppSharingObserverPanel v = new AppSharingObserverPanel();
        // A bare panel with no session: a canvas at (100, 100), 320 by 240.
        v.canvasDefined(new CanvasDefinitionEvent(this, 100, 100, 320, 240, (short) 0, 16));
        v.cursorMoved(new CursorMoveEvent(this, 200, 150));
        v.areaChanged(new Rectangle(150, 120, 320, 240));
        // Expected is the cursor minus the new area origin: (200 - 150, 150 - 120) = (50, 30).
        assertEquals(new Point(50, 30), v.hostCursorPos);
    }

    @Test
    public void aliceSharesARegionChosenInTheShareDialogWithHerOptions() throws Exception
    {
        swing(() -> aliceBean.requestToHost());
        ShareSelectDialog dlg = (ShareSelectDialog) LiveSession.find(ShareSelectDialog.class);

        // the host options: the fastest screen quality
        SwingUtilities.invokeLater(() -> dlg.optionsBtn.doClick());
        // The quality box is the only showing combo with five items; index 4 is its last.
        JComboBox quality = showing(JComboBox.class, c -> c.getItemCount() == 5);
        swing(() -> quality.setSelectedIndex(4));
        JButton ok = showing(JButton.class, b -> "OK".equals(b.getText()));
        swing(() -> ok.doClick());
        await(() -> aliceModule.getQuality() == 4);

        // the region, once the browser knows the screen it lies on
        Rectangle want = new Rectangle(320, 208, 160, 64);
        // The region is set again on every poll until it reads back as given.
        await(() -> {
            swing(() -> dlg.region.setRegion(want));
            return want.equals(dlg.region.getRegion());
        });
        swing(() -> dlg.okBtn.doClick());
        await(() -> want.equals(bobBean.getAOI()));
        // The region spans x 320 to 480 and y 208 to 272, so (400, 240) is inside it, at image
        // pixel (80, 32).
        await(() -> sees(Color.red));
    }

    @Test
    public void bobControlsAliceScreenUntilSheRevokesAndAsksForItBack() throws Exception
    {
        shareDesktop();
        await(() -> sees(Color.red));
        assertTrue(aliceBean.giveControl(address(bob), null, false));
        await(() -> bobBean.isRemoteController());
        await(() -> info(alice, bob).getProperty(AppShareProtocol.CONTROL_PROPERTY, false));

        // Screen point (400, 310) lies in the lower part of the probe, where the field sits, so
        // the click should give the field focus.
        bobClicks(400, 310);
        await(() -> field.hasFocus());
        bobTypes("hi Bob");
        await(() -> "hi Bob".equals(field.getText()));

        // a key Bob sends from his menu
        SimulatedKeyStroke x = new SimulatedKeyStroke(KeyEvent.VK_X, 0);
        // The keystroke must be in the list before the live keystrokes are updated and the menu
        // built from them; the menu item with the keystroke's text is then clicked.
        bobBean.keystrokes.add(x);
        swing(() -> {
            bobBean.updateLiveKeystrokes();
            bobBean.populateKeystrokeMenu();
            for (Component item : bobBean.keySendMenu.getMenuComponents()) {
                if (item instanceof AbstractButton && x.getKeystroke().equals(((AbstractButton) item).getText())) {
                    ((AbstractButton) item).doClick();
                }
            }
        });
        await(() -> "hi Bobx".equals(field.getText()));

        // After Alice takes control back, Bob's typing must no longer reach the field.
        aliceBean.takeControl();
        await(() -> bobBean.getState() == AppShareBean.STATE_ONLINE);
        bobTypes("z");
        Thread.sleep(500);
        assertEquals("hi Bobx", field.getText());

        // Bob asks for control; Alice agrees
        bobBean.sendRemoteStart(address(alice), AppShareProtocol.REMOTE_START_CONTROL, 0);
        // Option 0 answers the question Alice is shown with its first button.
        LiveSession.answer(0);
        await(() -> bobBean.isRemoteController());
    }

    @Test
    public void carolWhoComesWhileAliceSharesSeesHerScreen() throws Exception
    {
        shareDesktop();
        await(() -> sees(Color.red));
        AppShareBean carol = join(new AppShareModule(), new LiveSession.Member(), "Carol");
        await(() -> !carol.getAOI().isEmpty() && sees(carol, Color.red));
    }

    @Test
    public void bobAsksAliceToShareWithHerPasswordAndAWrongOneIsRefused() throws Exception
    {
        aliceBean.setRemoteStartPassword("secret".toCharArray());

        bobBean.sendRemoteStart(address(alice), AppShareProtocol.REMOTE_START_DESKTOP, 0);
        // The password dialog is answered with a wrong password; the pane shown next holds the
        // refusal, and its message is returned.
        password("wrong");
        String refusal = LiveSession.answer(0);
        assertTrue(refusal, refusal.contains("Alice refused"));
        assertFalse(aliceBean.isHosting());

        bobBean.sendRemoteStart(address(alice), AppShareProtocol.REMOTE_START_DESKTOP, 0);
        password("secret");
        await(() -> aliceBean.isHosting() && bobBean.isRemoteController());
        // After the correct password Alice hosts because of Bob's request.
        assertTrue(aliceBean.isHostingForRemoteStart());
    }

    private static void password(String pw) throws Exception
    {
        JPasswordField[] f = new JPasswordField[1];
        // The password field is found first, so the pane answered next is the one that holds it.
        await(() -> (f[0] = (JPasswordField) LiveSession.find(JPasswordField.class)) != null);
        swing(() -> f[0].setText(pw));
        LiveSession.answer(0);
    }

    @Test
    public void aliceAlwaysAllowsSoBobsAskStartsTheShareWithoutAQuestion() throws Exception
    {
        // With always allow set, no dialog appears, so none is answered.
        aliceBean.setRemoteStartAlwaysAllow();
        bobBean.sendRemoteStart(address(alice), AppShareProtocol.REMOTE_START_DESKTOP, 0);
        await(() -> aliceBean.isHosting() && bobBean.isRemoteController());
        await(() -> sees(Color.red));
    }

    @Test
    public void filterKeysAreSwitchedOffInTheirDialog() throws Exception
    {
        swing(() -> aliceBean.filterKeysItem.doClick());
        // The check box is identified by its label; clicking it clears the host's key filtering
        // once OK is pressed.
        JCheckBox filtering = showing(JCheckBox.class, b -> "Filter these keys".equals(b.getText()));
        swing(() -> filtering.doClick());
        JButton ok = showing(JButton.class, b -> "OK".equals(b.getText()));
        swing(() -> ok.doClick());
        await(() -> !aliceBean.hostFilterEnabled);
    }

    /** Waits for a showing component of the type that passes the test. */
    private static <T extends Component> T showing(Class<T> type, Predicate<T> test) throws Exception
    {
        // found fills during one poll over every window, and await stops at the first poll that
        // finds any, so the first match in window order, depth first, is returned.
        List<T> found = new ArrayList<T>();
        await(() -> {
            for (Window w : Window.getWindows()) {
                collect(w, type, test, found);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test,
                                                      List<T> found)
    {
        // Children of a hidden container are still visited but cannot match, because isShowing
        // needs every ancestor showing.
        if (c.isShowing() && type.isInstance(c) && test.test(type.cast(c))) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                collect(k, type, test, found);
            }
        }
    }
}
