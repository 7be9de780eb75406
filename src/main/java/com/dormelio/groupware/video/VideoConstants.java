/*
 * Groups shared video limits: frame size, send burst limits and a maximum message length.
 */
package com.dormelio.groupware.video;

public class VideoConstants {
    // ----------------- Public Constants -------------------
    public static final int FRAME_WIDTH = 176;
    /**
     * Width 176 and height 144 are both multiples of 16, so VideoFrame accepts them as 11 by 9
     * tiles.
     */
    public static final int FRAME_HEIGHT = 144;
    public static final int SEND_BURST_FRAME_LIM = 4;
    public static final int SEND_BURST_MILLIS = 750;
    public static final int MAX_MSG_LEN = 500;
}
