package com.dormelio.groupware.audio;

/**
 * Shared audio sizing values. At 240 ms per packet and 8000 samples per second, each packet holds
 * 1920 codec samples.
 */
public class AudioConstants
{
    /** Number of milliseconds of audio data contained in each packet. */
    public static final int AUDIO_PACKET_MILLIS = 240;

    /** Number of samples per second used internally by the audio codec. */
    public static final int CODEC_SAMP_RATE = 8000;

    /** The default maximum number of users allowed to talk at one time. */
    public static final int DEFAULT_MAX_TALKERS = 1;

    /** The default maximum number of simultaneous talkers allowed. */
    public static final int DEFAULT_MAX_TALKERS_LIMIT = 4;

    /** The largest value for the maximum number of simultaneous talkers. */
    public static final int MAX_TALKERS_LIMIT = 32;
}
