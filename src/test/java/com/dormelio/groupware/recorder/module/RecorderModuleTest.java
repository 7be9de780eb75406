package com.dormelio.groupware.recorder.module;

import static com.dormelio.groupware.LiveSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.LiveSession;
import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.VCREntry;
import com.dormelio.jinx.VCRFile;

import java.io.EOFException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The chair works the Recorder module in a session on the stand-in server, through the module's
 * own menu items and confirm dialogs; the server records, pauses and clears accordingly. Runs
 * under Xvfb.
 */
public class RecorderModuleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveSession session;
    private final JFrame frame = new JFrame();
    private final LiveSession.App app = new LiveSession.App();
    private RecorderBean bean;
    private LiveSession.Member chair;

    /** Starts a session; the chair (the first to join) has the Recorder module. */
    private void start(File record) throws Exception
    {
        session = new LiveSession(record);
        chair = new LiveSession.Member();
        RecorderModule module = new RecorderModule();
        module.configure(chair, frame);
        module.install(app.app);
        bean = (RecorderBean) module.getComponent();
        session.join(chair, "Alice");
        chair.on("test");
    }

    @After
    public void tearDown()
    {
        if (session != null) {
            session.end();
        }
        frame.dispose();
    }

    /** Clicks a menu item of the module and says OK to the dialog it asks; returns the question. */
    private String click(JMenuItem item) throws Exception
    {
        SwingUtilities.invokeLater(() -> item.doClick());
        return LiveSession.answer(JOptionPane.OK_OPTION);
    }

    /** The texts said on data channels in a recording, in order. */
    private static List<String> said(File vcr) throws Exception
    {
        List<String> texts = new ArrayList<String>();
        VCRFile f = new VCRFile(vcr);
        f.open('r');
        try {
            while (true) {
                VCREntry e = f.read();
                MessageEvent msg = e.getMessage();
                // what the members said; the server's own (whiteboard) traffic is left out
                if (msg != null && msg.getChannel() != 0 && msg.getSourceAddress() != 0) {
                    texts.add(new String(msg.getContent().getPayload(), StandardCharsets.UTF_8));
                }
            }
        }
        catch (EOFException end) {
            return texts;
        }
        finally {
            f.close();
        }
    }

    @Test
    public void recordingFollowsTheChairsRecordingItem() throws Exception
    {
        File vcr = new File(tmp.getRoot(), "class.vcr");
        start(vcr);

        // recording from the start: the recorder member is there, the item checked
        await(() -> bean.isRecording() && bean.getRecordMenuItem().isSelected());
        chair.say("one");

        // pause: the recorder leaves, and what is said now is not recorded
        String asked = click(bean.getRecordMenuItem());
        assertTrue(asked, asked.startsWith("Pause the recording"));
        await(() -> chair.getClientList().get((short) 1) == null);
        assertFalse(bean.isRecording());
        assertFalse(chair.getClientList().getProperty(RecorderProtocol.ENABLED_PROPERTY, true));
        chair.say("unheard");

        // record again: the recorder comes back and adds to the file
        asked = click(bean.getRecordMenuItem());
        assertTrue(asked, asked.startsWith("Start recording"));
        await(() -> bean.isRecording());
        chair.say("two");
        await(() -> chair.got.size() == 3);

        session.end();
        assertEquals(Arrays.asList("one", "two"), said(vcr));
    }

    @Test
    public void cancellingThePauseLeavesTheItemChecked() throws Exception
    {
        start(new File(tmp.getRoot(), "class.vcr"));
        await(() -> bean.isRecording() && bean.getRecordMenuItem().isSelected());
        SwingUtilities.invokeLater(() -> bean.getRecordMenuItem().doClick());
        LiveSession.answer(JOptionPane.CANCEL_OPTION);
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(bean.isRecording());
        assertTrue(bean.getRecordMenuItem().isSelected());
    }

    @Test
    public void clearingEmptiesTheRecording() throws Exception
    {
        File vcr = new File(tmp.getRoot(), "class.vcr");
        start(vcr);
        await(() -> bean.isRecording());
        chair.say("before");

        List<String> seen = new ArrayList<String>();
        chair.getClientList().addClientListener(new com.dormelio.jinx.ClientListener() {
            public void onAddClient(com.dormelio.jinx.ClientEvent e)
            {
                seen.add("add " + e.getAddress());
            }

            public void onRemoveClient(com.dormelio.jinx.ClientEvent e)
            {
                seen.add("remove " + e.getAddress());
            }
        });
        String asked = click(bean.getClearMenuItem());
        assertTrue(asked, asked.startsWith("Clear everything recorded"));

        // the recording starts afresh: the recorder left and came back
        await(() -> seen.equals(Arrays.asList("remove 1", "add 1")));
        chair.say("after");
        await(() -> chair.got.size() == 2);

        assertEquals(null, LiveSession.find(JOptionPane.class));
        session.end();
        assertEquals(Arrays.asList("after"), said(vcr));
    }

    @Test
    public void clearingWhereNothingIsRecordedShowsTheError() throws Exception
    {
        start(null);
        assertFalse(bean.isRecording());

        click(bean.getClearMenuItem());
        assertEquals("The recording could not be cleared.", LiveSession.answer(JOptionPane.OK_OPTION));
    }
}
