package com.dormelio.groupware.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The codec as a sending and a receiving frame use it: pixels put into the sender's tiles,
 * encoded (compact or fast) and decoded by the receiver come out as the sender shows them, at
 * each quality; only changes travel; a receiver reduces what it gets to its own quality.
 */
public class VideoFrameTest
{
    private static final int W = 176, H = 144;

    /** A picture: color bars with a dark square at the given left edge. */
    private static int[] picture(int left)
    {
        int[] p = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean square = x >= left && x < left + 36 && y >= 50 && y < 86;
                p[y * W + x] = square ? 0xff101010 : 0xff000000 | (x * 255 / W) << 16 | (y * 255 / H) << 8 | 0x80;
            }
        }
        return p;
    }

    private static int[] shown(VideoFrame f)
    {
        int[] p = new int[W * H];
        f.getPixels(p, 0);
        return p;
    }

    @Test
    public void whatIsSentIsWhatIsReceivedAtEachQuality()
    {
        byte[] buf = new byte[VideoFrame.getMaxEncodingLength(W, H)];

        for (int q = VideoFrame.COARSE_GRAYS; q <= VideoFrame.FINE_COLOR; q++) {
            VideoFrame sender = new VideoFrame(W, H);
            VideoFrame receiver = new VideoFrame(W, H);
            sender.setQuality(q);
            sender.clear();
            int full = 0;

            for (int left = 0; left < 60; left += 20) {
                sender.putPixels(picture(left));
                int len = (left == 20) ? sender.getFastEncoding(buf) : sender.getCompactEncoding(buf);
                receiver.putEncoding(buf, len);
                assertArrayEquals("quality " + q + ", square at " + left, shown(sender), shown(receiver));
                if (left == 0) {
                    full = len;
                } else {
                    // only the tiles the square moved over go out
                    assertTrue(len > 0 && len < full / 4);
                }
            }
            sender.putPixels(picture(40));
            assertEquals(0, sender.getCompactEncoding(buf));
        }
    }

    @Test
    public void aReceiverReducesColorToItsGrays()
    {
        byte[] buf = new byte[VideoFrame.getMaxEncodingLength(W, H)];
        VideoFrame sender = new VideoFrame(W, H);
        VideoFrame receiver = new VideoFrame(W, H);
        receiver.setQuality(VideoFrame.FINE_GRAYS);

        sender.putPixels(picture(0));
        receiver.putEncoding(buf, sender.getCompactEncoding(buf));
        for (int p : shown(receiver)) {
            assertTrue((p & 0xff) == (p >> 8 & 0xff) && (p & 0xff) == (p >> 16 & 0xff));
        }
        assertTrue(shown(sender)[0] != shown(receiver)[0]);
    }

    @Test
    public void coarseColorTakenAtFineGraysIsGray()
    {
        byte[] buf = new byte[VideoFrame.getMaxEncodingLength(W, H)];
        VideoFrame sender = new VideoFrame(W, H);
        VideoFrame receiver = new VideoFrame(W, H);
        VideoFrame relay = new VideoFrame(W, H);
        sender.setQuality(VideoFrame.COARSE_COLOR);
        receiver.setQuality(VideoFrame.FINE_GRAYS);
        relay.setQuality(VideoFrame.FINE_GRAYS);

        sender.putPixels(picture(0));
        receiver.putEncoding(buf, sender.getCompactEncoding(buf));
        relay.importPixels(sender, false);
        for (VideoFrame f : new VideoFrame[] { receiver, relay }) {
            for (int p : shown(f)) {
                assertTrue((p & 0xff) == (p >> 8 & 0xff) && (p & 0xff) == (p >> 16 & 0xff));
            }
        }
    }
}
