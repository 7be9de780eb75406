package com.dormelio.groupware.player.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.client.PlaybackClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A session recorded through the stand-in server is played back by the Player module through its
 * own session client, as {@code -session Player -play file.vcr} does. Runs under Xvfb.
 */
public class PlayerModuleTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** Alice says "one", "two" and "three", 1.2 s apart. */
    private static File recording;

    private PlayerModule player;
    private JFrame frame;
    private final LiveSession.App app = new LiveSession.App();
    private final List<String> got = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> labels = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void record() throws Exception
    {
        recording = new File(tmp.getRoot(), "class.vcr");
        LiveSession session = new LiveSession(recording);
        try {
            LiveSession.Member alice = session.join("Alice");
            LiveSession.Member bob = session.join("Bob");
            alice.on("test");
            bob.on("test");
            for (String text : new String[] { "one", "two", "three" }) {
                alice.say(text);
                Thread.sleep(1200);
            }
            await(() -> bob.got.size() == 3);
        }
        finally {
            session.end();
        }
    }

    /** Loads the module as the window does for a session and gives it the recording. */
    private void load(String... args) throws Exception
    {
        player = new PlayerModule();
        PlaybackClient client = (PlaybackClient) player.getSessionClient();
        client.acquireChannel("test", (byte) 2, null, new ChannelDataListener() {
            public void onChannelData(ChannelDataEvent e)
            {
                got.add(new String(e.getContents(), StandardCharsets.UTF_8));
            }
        });
        frame = new JFrame();
        frame.setBounds(100, 100, 600, 400);
        player.configure(client, frame);
        player.install(app.app);
        player.label.addPropertyChangeListener("text",
            e -> labels.add(((String) e.getNewValue()).trim()));

        Iterator<String> i = Arrays.asList(args).iterator();
        while (i.hasNext()) {
            assertTrue(player.checkArgument(i.next(), i));
        }
    }

    @After
    public void tearDown()
    {
        if (player != null && player.client != null) {
            player.stop();
            player.client.dispose();
            player.unconfigure();
        }
        if (frame != null) {
            frame.dispose();
        }
    }

    @Test
    public void playsTheRecordingToItsEndAndStops() throws Exception
    {
        // a path relative to the working folder, as typed on the command line
        load("-play", Paths.get("").toAbsolutePath().relativize(recording.toPath()).toString());
        player.start();
        assertTrue(player.playBtn.isSelected());
        assertTrue(player.pauseBtn.isEnabled());

        // while it plays, the participant list is that of the recorded session, the recorder and
        // the server included
        await(() -> got.contains("one"));
        TreeSet<String> names = new TreeSet<String>();
        for (Iterator i = player.client.getClientList().iterator(); i.hasNext();) {
            names.add(((ClientInfo) i.next()).getName());
        }
        assertEquals("[ recorder,  server, Alice, Bob]", names.toString());

        // the end of the recording stops the playback
        await(() -> player.stopBtn.isSelected() && player.state == PlayerModule.ST_STOPPED);
        assertEquals(Arrays.asList("one", "two", "three"), got);
        assertFalse(player.pauseBtn.isEnabled());
        assertTrue(player.stopMenu.isSelected());

        // the time label followed the playback through its seconds, and went back to the start
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("0:01", "0:02")));
        assertEquals(labels.toString(), "0:00", labels.get(labels.size() - 1));
        assertTrue(player.model.getDuration() >= 3600);
    }

    @Test
    public void seekingBackResetsAndReplays() throws Exception
    {
        load("-play", recording.toURI().toURL().toString());
        player.start();
        await(() -> got.contains("two"));
        long before = player.model.getPlayingTime();
        int resets = app.count("reset");

        // the thumb dragged back behind "two" and let go, as the slider's drag handler does
        PlaybackSliderModel m = player.slider.getModel();
        m.setAdjusting(true);
        m.setDesiredTime(before - 1000);
        m.setAdjusting(false);

        assertEquals(resets + 1, app.count("reset"));
        await(() -> player.state == PlayerModule.ST_STOPPED);

        // "one" came again, and playback went on from there to the end
        assertEquals(got.toString(), 2, Collections.frequency(got, "one"));
        assertEquals(Arrays.asList("one", "two", "three"), got.subList(got.size() - 3, got.size()));
        // the seek ran non-linear and went back to linear play
        assertTrue(app.calls.contains("setNonLinear"));
    }

    @Test
    public void aFileThatIsNoRecordingCannotBeOpened() throws Exception
    {
        File text = tmp.newFile("notes.vcr");
        java.nio.file.Files.write(text.toPath(), "just some notes".getBytes(StandardCharsets.UTF_8));
        load("-play", text.getPath());

        final Throwable[] thrown = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                player.start();
            }
            catch (Throwable ex) {
                thrown[0] = ex;
            }
        });
        t.start();
        String msg = LiveSession.answer(JOptionPane.OK_OPTION);
        t.join(LiveSession.WAIT);
        assertTrue(thrown[0] instanceof IllegalStateException);
        assertTrue(msg, msg.contains(text.getName()));
    }
}
