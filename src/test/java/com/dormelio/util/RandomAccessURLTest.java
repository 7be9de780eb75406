/*
 * Writes a 20000-byte file, opens it through RandomAccessURL with a fill listener, and checks both
 * reading and fill events. A readInt at offset 100 is issued at once, so it may run before the
 * content has arrived. The test then waits for the event with a null buffer. It checks that the
 * buffers of the earlier events, joined in order, equal the file, and that every event reports the
 * total length. Finally it reads the last four bytes and expects EOFException one byte past the
 * end.
 */
package com.dormelio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The URL reader under recorded-session playback: the player stays "buffering" until the fill
 * events report the whole content, the last one with a null buffer.
 */
public class RandomAccessURLTest
{
    @Test
    public void firesFillEventsInOrderEndingWithNullBuffer() throws Exception
    {
        byte[] content = new byte[20000];
        for (int i = 0; i < content.length; i++) {
            // Each byte is the low 8 bits of i * 7, so buffers delivered out of order or twice
            // would fail assertArrayEquals.
            content[i] = (byte) (i * 7);
        }
        // readInt is big-endian, so these bytes at offsets 100 to 103 read back as 0x12345678.
        content[100] = 0x12; content[101] = 0x34; content[102] = 0x56; content[103] = 0x78;

        File f = File.createTempFile("rau", ".bin");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();

        // Synchronized because the listener runs on the reader's thread; seen is read only after
        // the last event has been counted down.
        final List events = Collections.synchronizedList(new ArrayList());
        final CountDownLatch last = new CountDownLatch(1);
        final ByteArrayOutputStream seen = new ByteArrayOutputStream();
        RandomAccessURL in = new RandomAccessURL(f.toURI().toURL(), new BufferFillListener() {
            public void onBufferWrite(BufferFillEvent e)
            {
                events.add(e);
                // A null buffer marks the end of the content; earlier events carry the bytes just
                // added and their length.
                if (e.getLastBuffer() == null) {
                    last.countDown();
                } else {
                    seen.write(e.getLastBuffer(), 0, e.getLastLength());
                }
            }
        });

        // Reads may start before the content has arrived.
        in.seek(100);
        assertEquals(0x12345678, in.readInt());
        assertTrue(last.await(10, TimeUnit.SECONDS));

        BufferFillEvent end = (BufferFillEvent) events.get(events.size() - 1);
        assertNull(end.getLastBuffer());
        // At the end, the current length has reached the full 20000 bytes.
        assertEquals(content.length, end.getCurrentLength());
        assertEquals(content.length, end.getTotalLength());
        assertArrayEquals(content, seen.toByteArray());
        for (int i = 0; i < events.size() - 1; i++) {
            BufferFillEvent e = (BufferFillEvent) events.get(i);
            assertTrue(e.getLastBuffer() != null);
            assertEquals(content.length, e.getTotalLength());
        }

        // length() reports the full size once the content is complete.
        assertEquals(content.length, in.length());
        byte[] tail = new byte[4];
        in.seek(content.length - 4);
        in.readFully(tail);
        // Compares byte 19999, that is (byte) (19999 * 7), with the last byte read.
        assertEquals(content[content.length - 1], tail[3]);
        try {
            in.readByte();
            fail("read past the end");
        } catch (EOFException expected) {
            // the content has ended
        }
        in.close();
    }
}
