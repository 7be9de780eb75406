/*
 * ProtocolBuffer is checked as a list of bytes with several uses. Payload bytes are written
 * through the DataOutputStream from addPayload. Headers are put in front through addHeader, so the
 * header added last is read first. readHeader consumes bytes from the front, while readPayload
 * leaves the payload readable again. The buffer also splits into segments of at most 500 bytes,
 * takes another buffer's bytes, clones, and goes to and from streams.
 */
package com.dormelio.jinx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The pooled byte lists behind {@link ProtocolBuffer}: payloads appended,
 * headers prepended and consumed, segmentation, copies and stream I/O.
 */
public class ProtocolBufferTest
{
    /** @return len bytes counting up from seed. */
    private static byte[] bytes(int len, int seed)
    {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // The seed offsets the values, so different arrays can be told apart; values wrap past
            // 127 through the byte cast.
            b[i] = (byte) (seed + i);
        }
        return b;
    }

    @Test
    public void headerPrependedAndConsumedBeforePayload() throws Exception
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream out = buf.addPayload();
        out.writeUTF("payload text");
        out.writeInt(0x01020304);
        out.close();

        DataOutputStream hdr = buf.addHeader();
        hdr.writeByte(7);
        hdr.writeShort(-2);
        hdr.close();
        buf.addHeader(new byte[] { 42 });

        // 1 header byte, plus 3 for byte and short, plus 2 for the UTF length prefix and 12 for
        // the characters, plus 4 for the int: 22.
        assertEquals(1 + 3 + 2 + 12 + 4, buf.getSize());

        // The byte 42 was added last, so it sits at the front.
        DataInputStream in = buf.readHeader(1);
        assertEquals(42, in.readByte());
        in.close();
        in = buf.readHeader(3);
        assertEquals(7, in.readByte());
        assertEquals(-2, in.readShort());
        in.close();

        // the headers read are gone; reading the payload leaves it in place
        for (int pass = 0; pass < 2; pass++) {
            in = buf.readPayload();
            assertEquals("payload text", in.readUTF());
            assertEquals(0x01020304, in.readInt());
            // The payload ends exactly after the int.
            assertEquals(-1, in.read());
            in.close();
        }
        buf.dispose();
    }

    @Test
    public void pooledStreamsStillDeliverTheirCloseOnReuse() throws Exception
    {
        // the pooled DataOutputStream is handed out again after each close
        for (int i = 0; i < 5; i++) {
            ProtocolBuffer buf = ProtocolBuffer.getInstance();
            DataOutputStream out = buf.addPayload();
            out.writeShort(i);
            out.close();
            // The header is written after the payload but lands in front of it.
            DataOutputStream hdr = buf.addHeader();
            hdr.writeByte(i);
            hdr.close();

            assertEquals(3, buf.getSize());
            // getPayload returns the header byte i followed by the big-endian short i, written as
            // 0 and i for values below 256.
            assertArrayEquals(new byte[] { (byte) i, 0, (byte) i },
                buf.getPayload());
            buf.dispose();
        }
    }

    @Test
    public void segmentsOfFiveHundredBytesInOrder()
    {
        byte[] data = bytes(1200, 3);
        ProtocolBuffer buf = ProtocolBuffer.getInstance(data);

        // 1200 bytes make 500 + 500 + 200, three segments.
        assertEquals(3, buf.getSegmentCount());

        int[] sizes = { 500, 500, 200 };
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            ProtocolBuffer seg = buf.getNextSegment();
            assertEquals(sizes[i], seg.getSize());
            byte[] p = seg.getPayload();
            all.write(p, 0, p.length);
            seg.dispose();
        }
        // Joined in order, the segments rebuild the original bytes.
        assertArrayEquals(data, all.toByteArray());

        ProtocolBuffer exact = ProtocolBuffer.getInstance(bytes(500, 0));
        // Exactly 500 bytes give one segment and no empty trailing one.
        assertEquals(1, exact.getSegmentCount());
        assertEquals(500, exact.getNextSegment().getSize());
    }

    @Test
    public void appendedBufferAndCloneStandAlone() throws Exception
    {
        byte[] a = bytes(450, 1);
        byte[] b = bytes(700, 99);
        ProtocolBuffer first = ProtocolBuffer.getInstance(a);
        ProtocolBuffer second = ProtocolBuffer.getInstance(b, 0, b.length);

        // second's 700 bytes follow first's 450, 1150 in all.
        first.addPayload(second);
        ProtocolBuffer copy = (ProtocolBuffer) first.clone();
        // first is disposed before the copy is read, showing the copy's bytes do not depend on
        // first's storage.
        first.dispose();

        byte[] expect = new byte[a.length + b.length];
        System.arraycopy(a, 0, expect, 0, a.length);
        System.arraycopy(b, 0, expect, a.length, b.length);
        assertArrayEquals(expect, copy.getPayload());

        byte[] part = new byte[10];
        // Copies the first 10 bytes into part at offset 0; with seed 1 these are 1 to 10.
        copy.writeTo(part, 0, 10);
        assertArrayEquals(bytes(10, 1), part);
        copy.dispose();
    }

    @Test
    public void writtenAndReadBackThroughStreams() throws Exception
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance(bytes(900, 5));
        buf.addHeader(new byte[] { 1, 2, 3, 4 });

        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        buf.writeTo(new DataOutputStream(wire));
        // The 4-byte header plus the 900-byte payload give 904 bytes.
        assertEquals(904, wire.size());

        ProtocolBuffer got = ProtocolBuffer.getInstance();
        // The 4 and 900 tell readFrom how many bytes are header and how many payload, so
        // readHeader(4) below gets the four header bytes as one big-endian int.
        got.readFrom(new DataInputStream(
            new ByteArrayInputStream(wire.toByteArray())), 4, 900);

        DataInputStream hdr = got.readHeader(4);
        assertEquals(0x01020304, hdr.readInt());
        hdr.close();
        assertArrayEquals(bytes(900, 5), got.getPayload());
    }
}
