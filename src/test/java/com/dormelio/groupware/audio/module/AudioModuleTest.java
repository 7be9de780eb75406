package com.dormelio.groupware.audio.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.module.ecelp.ECELPCodec;
import com.dormelio.jinx.ChannelDataEvent;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Alice (the chair, first to join) and Bob work the Audio module in a session on the stand-in
 * server, with the stand-in sound device: the microphone plays a tone file, the speaker writes a
 * WAV file. The audio engine is one per program, so one of the two (the first loaded) has the
 * microphone. Runs under Xvfb.
 */
public class AudioModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveSession session;
    private final JFrame frame = new JFrame();
    private final LiveSession.Member alice = new LiveSession.Member();
    private final LiveSession.Member bob = new LiveSession.Member();
    private final List<AudioBean> beans = new ArrayList<AudioBean>();
    private File spkr;

    /** The module as the window loads it: its bean, the talk hot key's action and its column. */
    static class Loaded extends AudioModule
    {
        volatile Runnable hotKey;
        volatile AudioInfoColumn column;

        AudioBean bean()
        {
            return (AudioBean) getBean();
        }
    }

    @Before
    public void setUp() throws Exception
    {
        mike(500, 3000);
        spkr = new File(tmp.getRoot(), "spkr.wav");
        System.setProperty("audio.standin.speaker", spkr.getPath());
        session = new LiveSession(null);
    }

    @After
    public void tearDown()
    {
        session.end();
        AudioEngine engine = AudioEngine.getInstance(null);
        engine.stopInput();
        engine.setMikeBoost(0);
        engine.setSpkrVolume(50);
        for (AudioBean b : beans) {
            engine.removeInputListener(b);
        }
        frame.dispose();
        System.clearProperty("audio.standin.mike");
        System.clearProperty("audio.standin.speaker");
        // the next test's speaker file is taken when the speaker opens again, a second after it
        // played its last
        try {
            await(() -> engine.getSpkrBacklogMillis() == 0);
            Thread.sleep(1200);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** The microphone plays a 2 s tone (8000 Hz) from now on. */
    private void mike(int hz, int amplitude) throws Exception
    {
        byte[] b = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            int v = (int) (amplitude * Math.sin(2 * Math.PI * hz * i / 8000));
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        File f = tmp.newFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b),
            new AudioFormat(8000, 16, 1, true, false), 16000), AudioFileFormat.Type.WAVE, f);
        System.setProperty("audio.standin.mike", f.getPath());
    }

    /** Loads the module for a member; the first loaded has the microphone. */
    private Loaded load(LiveSession.Member m) throws Exception
    {
        Loaded mod = new Loaded();
        LiveSession.App base = new LiveSession.App();
        ModularApp app = (ModularApp) Proxy.newProxyInstance(ModularApp.class.getClassLoader(),
            new Class[] { ModularApp.class }, (proxy, method, args) -> {
                if (method.getName().equals("registerHotKey")) {
                    mod.hotKey = (Runnable) args[3];
                } else if (method.getName().equals("setColumnVisible")) {
                    mod.column = (AudioInfoColumn) args[1];
                }
                return method.invoke(base.app, args);
            });
        mod.configure(m, frame);
        mod.install(app);
        mod.start();
        mod.setColumnVisible(true);
        mod.column.addListeners(m.getClientList(), e -> { });
        beans.add(mod.bean());
        return mod;
    }

    /** Joins, and the chair (Alice) lets the member talk through her audio column. */
    private void join(Loaded mod, LiveSession.Member m, String name, Loaded chair) throws Exception
    {
        session.join(m, name);
        await(() -> "Talk".equals(talk(mod).getText()));
        await(() -> alice.getClientList().get(m.getClientList().getMyAddress()) != null);
        chair.column.handleClick(alice.getClientList().get(m.getClientList().getMyAddress()), true);
        await(() -> talk(mod).isEnabled());
    }

    private static JToggleButton talk(Loaded mod)
    {
        return part(mod.bean(), JToggleButton.class, null);
    }

    /** The first component of the class (exactly) in the container, with the tool tip if given. */
    private static <T extends Component> T part(Container c, Class<T> type, String tip)
    {
        for (T k : all(c, type)) {
            if (tip == null || tip.equals(((JComponent) k).getToolTipText())) {
                return k;
            }
        }
        return null;
    }

    /** The components of the class (exactly) in the container, in order. */
    private static <T extends Component> List<T> all(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component k : c.getComponents()) {
            if (k.getClass() == type) {
                found.add(type.cast(k));
            }
            if (k instanceof Container) {
                found.addAll(all((Container) k, type));
            }
        }
        return found;
    }

    /** The first component of the class in the windows showing, once there is one. */
    private static <T extends Component> T showing(Class<T> type) throws Exception
    {
        Object[] found = new Object[1];
        await(() -> (found[0] = LiveSession.find(type)) != null);
        return type.cast(found[0]);
    }

    private static void swing(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * What the speaker played: level (RMS) and frequency (by zero crossings) of its last half
     * second, and its length in seconds; zeros before it played.
     */
    private double[] heard() throws Exception
    {
        if (!spkr.exists() || spkr.length() < 44 + 8000) {
            return new double[3];
        }
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(spkr.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int rate = b.getInt(24);
        int n = (b.capacity() - 44) / 2;
        int from = Math.max(0, n - rate / 2);
        double sum = 0;
        int crossings = 0;
        for (int i = from; i < n; i++) {
            short v = b.getShort(44 + 2 * i);
            sum += (double) v * v;
            if (i > from && (v < 0) != (b.getShort(42 + 2 * i) < 0)) {
                crossings++;
            }
        }
        return new double[] { Math.sqrt(sum / (n - from)), crossings * rate / 2.0 / (n - from), (double) n / rate };
    }

    /** Waits until the speaker has played more than it had, and for the sound of then on. */
    private double[] heardAfter(double secs) throws Exception
    {
        double start = heard()[2];
        await(() -> heard()[2] > start + secs);
        return heard();
    }

    /** Waits until the speaker plays nothing more. */
    private void silent() throws Exception
    {
        await(() -> {
            double len = heard()[2];
            Thread.sleep(1200);
            return heard()[2] == len;
        });
    }

    @Test
    public void aliceTalksByButtonHotKeyAndAuxButtonAndBobHearsHer() throws Exception
    {
        Loaded a = load(alice);
        Loaded b = load(bob);
        join(a, alice, "Alice", a);
        join(b, bob, "Bob", a);

        // the mike at 40% (0.4, and 2.44 in software) and the speaker at 50%: Bob hears the tone at 0.49
        swing(() -> a.bean().mikeLevel.setValue(40));
        swing(() -> talk(a).doClick());
        await(() -> talk(a).isSelected() && !talk(b).isEnabled());
        double[] h = heardAfter(1.5);
        assertEquals(500, h[1], 30);
        assertEquals(0.49 * 3000 / Math.sqrt(2), h[0], 150);
        // the meters move
        await(() -> part(a.bean(), VUMeter.class, null).getValue() > 0
            && part(b.bean(), SpkrVUMeter.class, null).getValue() > 0);
        // with the floor full Bob may not talk: his button says who talks, his hot key asks nothing
        assertEquals("Alice is talking", talk(b).getToolTipText());
        b.hotKey.run();
        Thread.sleep(500);
        assertFalse(talk(b).isSelected());

        // Ctrl+F2 stops, the auxiliary button starts and stops
        a.hotKey.run();
        await(() -> !talk(a).isSelected() && talk(b).isEnabled());
        silent();
        swing(() -> a.getAuxTalkButton().doClick());
        await(() -> talk(a).isSelected());
        assertEquals(500, heardAfter(1)[1], 30);
        swing(() -> a.getAuxTalkButton().doClick());
        await(() -> !talk(a).isSelected() && !a.getAuxTalkButton().isSelected());
        silent();
    }

    @Test
    public void speakerVolumeMikeLevelBoostAndMuteChangeWhatBobHears() throws Exception
    {
        Loaded a = load(alice);
        Loaded b = load(bob);
        join(a, alice, "Alice", a);
        join(b, bob, "Bob", a);
        swing(() -> talk(a).doClick());
        double level = heardAfter(1.5)[0];

        swing(() -> b.bean().spkrLevel.setValue(25));
        assertEquals(level / 2, heardAfter(1)[0], level / 8);
        swing(() -> b.bean().spkrLevel.setValue(50));

        // the boost doubles the mike; the dialog shows it off at first
        SwingUtilities.invokeLater(() -> a.bean().showBoostMikeGainDialog());
        JCheckBox boost = showing(JCheckBox.class);
        assertFalse(boost.isSelected());
        swing(boost::doClick);
        click("OK");
        await(() -> a.bean().engine.getMikeBoost() == 100);
        assertTrue(heardAfter(2)[0] > 1.4 * level);

        // the mike slider at 70% adds its software gain
        swing(() -> a.bean().mikeLevel.setValue(70));
        assertTrue(heardAfter(2)[0] > 4 * level);

        // muted (as when a recording is searched), Bob hears nothing until unmuted
        b.setNonLinear(true);
        silent();
        b.setNonLinear(false);
        heardAfter(1);
    }

    @Test
    public void chairTurnsUpTheTalkerAndSetsMaxTalkersAndTakesTheFloorAway() throws Exception
    {
        Loaded b = load(bob);
        Loaded a = load(alice);
        join(a, alice, "Alice", a);
        join(b, bob, "Bob", a);
        swing(() -> talk(b).doClick());
        await(() -> talk(b).isSelected() && !talk(a).isEnabled());

        // Alice's + raises Bob's mike level; it is enabled again once Bob acknowledges
        int before = b.bean().mikeLevel.getValue();
        JButton inc = part(a.bean(), JButton.class, "Raise the talker's microphone level");
        await(inc::isEnabled);
        swing(inc::doClick);
        await(() -> b.bean().mikeLevel.getValue() > before);
        await(inc::isEnabled);

        // two talkers: Alice may talk beside Bob
        SwingUtilities.invokeLater(() -> a.bean().showMaxTalkersDialog());
        JSlider max = showing(JSlider.class);
        swing(() -> max.setValue(2));
        click("OK");
        await(() -> talk(a).isEnabled() && talk(b).isSelected());

        // Alice takes Bob's right to talk: he stops and she sees him stop
        a.column.handleClick(alice.getClientList().get(bob.getClientList().getMyAddress()), true);
        await(() -> !talk(b).isSelected() && !talk(b).isEnabled());
        await(() -> talk(a).getToolTipText().equals("Talk to the class"));
    }

    /** A member without the module that counts the audio data it gets. */
    static class Listener extends LiveSession.Member
    {
        final AtomicInteger blocks = new AtomicInteger();

        public void onChannelData(ChannelDataEvent e)
        {
            if (e.getCommand() == AudioProtocol.ECELP_DATA) {
                blocks.incrementAndGet();
            }
        }
    }

    @Test
    public void silenceIsLeftOutWhileTwoTalkUnlessTurnedOffAndTheSpeakerTakesItsRate() throws Exception
    {
        Loaded a = load(alice);
        join(a, alice, "Alice", a);
        Listener carol = new Listener();
        session.join(carol, "Carol");
        carol.on(AudioProtocol.CHANNEL);
        alice.getClientList().get(carol.getClientList().getMyAddress()).setProperty(AudioProtocol.FLOOR_PROPERTY, true);
        alice.getClientList().setProperty(AudioProtocol.MAX_TALKERS_PROPERTY, Integer.valueOf(2));

        // the speaker at 16000 Hz: Carol takes the floor and her block plays at that rate
        SwingUtilities.invokeLater(() -> a.bean().showSampRateDialog());
        java.awt.Window dialog = SwingUtilities.getWindowAncestor(showing(JComboBox.class));
        swing(() -> all(dialog, JComboBox.class).get(1).setSelectedItem("16000 Hz"));
        click("OK");
        await(() -> carol.getClientList().get(carol.getClientList().getMyAddress())
            .getProperty(AudioProtocol.FLOOR_PROPERTY, false));
        carol.chnl.onChannelData(ChannelDataEvent.getInstance(carol, (short) 0, AudioProtocol.FLOOR_REQUEST));
        await(() -> "Carol is talking".equals(talk(a).getToolTipText()));
        carol.chnl.onChannelData(ChannelDataEvent.getInstance(carol, (short) -4, AudioProtocol.ECELP_DATA,
            new ECELPCodec().encode(new short[16000])));
        await(() -> spkr.length() > 44);
        assertEquals(16000, ByteBuffer.wrap(Files.readAllBytes(spkr.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(24));

        // Alice's silence: after four blocks no more are sent
        mike(500, 0);
        swing(() -> talk(a).doClick());
        await(() -> carol.blocks.get() >= 4);
        Thread.sleep(1500);
        int sent = carol.blocks.get();
        Thread.sleep(1000);
        assertEquals(sent, carol.blocks.get());

        // turned off, the silence is sent
        SwingUtilities.invokeLater(() -> a.bean().showSilenceSuppressionDialog());
        JCheckBox suppress = showing(JCheckBox.class);
        assertTrue(suppress.isSelected());
        swing(suppress::doClick);
        click("OK");
        await(() -> carol.blocks.get() > sent + 3);
    }

    @Test
    public void setupWizardPlaysRecordsAndReplays() throws Exception
    {
        Loaded a = load(alice);
        join(a, alice, "Alice", a);
        SwingUtilities.invokeLater(() -> a.bean().setUpAudio());

        // the test sound plays (2.4 s)
        click("Play");
        click("Yes");
        assertEquals(2.4, heard()[2], 0.3);

        // record a second of the mike, then hear it back
        click("Record");
        Thread.sleep(1500);
        click("Stop");
        silent();
        double played = heard()[2];
        click("Play");
        await(() -> heard()[2] > played + 0.8);
        assertEquals(500, heard()[1], 30);
        click("Yes");
        click("OK");
        click("OK");
        await(() -> LiveSession.find(AudioSetupWizard.class) == null);
    }

    /** Clicks the button of that text in the windows showing, once it shows and is enabled. */
    private static void click(String text) throws Exception
    {
        AbstractButton[] found = new AbstractButton[1];
        await(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w.isShowing() && (found[0] = button(w, text)) != null) {
                    return true;
                }
            }
            return false;
        });
        swing(found[0]::doClick);
    }

    private static AbstractButton button(Container c, String text)
    {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && k.isShowing() && k.isEnabled()
                    && text.equals(((AbstractButton) k).getText())) {
                return (AbstractButton) k;
            }
            AbstractButton b = (k instanceof Container) ? button((Container) k, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
