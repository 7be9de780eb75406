/*
 * Writes a small recording with VCRFile and checks it two ways: playing it back through
 * PlaybackClient, and reading the stored time after the file is reopened for append. The first
 * test records group and member setup, a channel definition and three data messages 10 ms apart,
 * between session and disconnect markers. Listeners then collect the channel payloads and wait for
 * the end-of-file connection event before checking order and length.
 */
package com.dormelio.jinx;

import static com.dormelio.jinx.ControlMessages.*;
import static org.junit.Assert.*;

import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.client.PlaybackEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A session written to a VCR file as the recorder member receives it, and
 * played back through {@link PlaybackClient}.
 */
public class VCRPlaybackTest
{
    /**
     * The recorder's own address is both the destination of the control messages and a member of
     * the group.
     */
    private static final short RECORDER = JinxAddress.RECORDER_ADDRESS;

    @Test
    public void recordedSessionPlaysBackInOrder() throws Exception
    {
        File f = File.createTempFile("session", ".vcr");
        f.deleteOnExit();

        // Absolute times in milliseconds; the asserted lengths depend only on offsets from t.
        long t = 1000000L;
        VCRFile vcr = new VCRFile(f);
        vcr.open('w');
        vcr.writeMarkerAt(VCRFile.VCR_NEW_SESSION, t);
        vcr.writeMessageAt(createGroup(RECORDER, (short) 0, "main", false), t);
        vcr.writeMessageAt(addMember(RECORDER, VCRFile.USERNAME, RECORDER, (short) 0), t + 1);
        vcr.writeMessageAt(addMember(RECORDER, "alice", (short) 2, (short) 0), t + 2);
        vcr.writeMessageAt(defineChannel(RECORDER, "chat", (byte) 7), t + 3);
        String[] said = { "one", "two", "three" };
        for (int i = 0; i < said.length; i++) {
            // Data from member 2 on channel 7, which the definition above names chat, written at
            // t+10, t+20 and t+30.
            vcr.writeMessageAt(data((short) 2, (short) -1, (byte) 7, (byte) 1,
                said[i].getBytes(StandardCharsets.UTF_8)), t + 10 + 10 * i);
        }
        vcr.writeMarkerAt(VCRFile.VCR_DISCONNECT, t + 50);
        vcr.close();

        final List got = Collections.synchronizedList(new ArrayList());
        final CountDownLatch end = new CountDownLatch(1);
        PlaybackClient client = new PlaybackClient();
        // The EOF connection event ends playback; the latch lets the test thread wait for it.
        client.addConnectionListener(e -> {
            if (e.getAction() == ConnectionEvent.EOF) {
                end.countDown();
            }
        });
        // Acquired by the name the recording defines, not by its number; each payload is kept as
        // source:text.
        client.acquireChannel("chat", (byte) 2, null,
            e -> got.add(e.getSourceAddress() + ":" +
                new String(e.getContents(), StandardCharsets.UTF_8)));

        // The recording is loaded first; the playback listener is added before the no-argument
        // play starts it.
        client.play(f.toURI().toURL());
        final List status = Collections.synchronizedList(new ArrayList());
        client.addPlaybackListener(e -> status.add(e));
        client.play();
        try {
            assertTrue("playback did not end", end.await(20, TimeUnit.SECONDS));
        }
        finally {
            // Runs even when the wait fails, so playback is shut down in every case.
            client.stop();
            client.dispose();
        }

        assertEquals("[2:one, 2:two, 2:three]", got.toString());

        // the whole recording was scanned while buffering: 51 ms long
        PlaybackEvent last = (PlaybackEvent) status.get(status.size() - 1);
        // The session marker is at t and the disconnect at t+50; the length asserted is 51, and
        // buffering reached the same point.
        assertEquals(51, last.getPlaybackLength());
        assertEquals(51, last.getBufferedTo());
    }

    @Test
    public void appendingWithoutWritingKeepsRecording() throws Exception
    {
        File f = File.createTempFile("session", ".vcr");
        f.deleteOnExit();

        VCRFile vcr = new VCRFile(f);
        vcr.open('w');
        vcr.writeMarkerAt(VCRFile.VCR_NEW_SESSION, 1000000L);
        vcr.writeMarkerAt(VCRFile.VCR_DISCONNECT, 1000050L);
        vcr.close();

        vcr = new VCRFile(f);
        // Reopening for append and closing without writing must leave the file and its stored time
        // as the first writer left them: markers 50 ms apart, read back as 51.
        vcr.open('a');
        vcr.close();

        assertTrue("recording deleted", f.exists());
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r")) {
            raf.seek(VCRFile.VCR_TIME_OFFSET);
            assertEquals(51, raf.readLong());
        }
    }
}
