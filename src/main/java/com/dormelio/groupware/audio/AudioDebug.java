/*
 * Holds the audio package's debug flags as static constants. Each one is obtained once from
 * Debug.getDebugFlag when the class is first initialized, under a name made of the prefix "audio"
 * and, for most, a dot-separated suffix. Other code reads these shared constants; the class has no
 * other state and no methods.
 */
package com.dormelio.groupware.audio;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

public class AudioDebug
{
    /**
     * Private so the class is never instantiated; only its static fields are used.
     */
    private AudioDebug()
    {
    }

    /**
     * The bare "audio" name; every other flag here extends it with a dot and a further name.
     */
    public static final DebugFlag GENERAL = Debug.getDebugFlag("audio");
    public static final DebugFlag ECHO = Debug.getDebugFlag("audio.echo");
    public static final DebugFlag BACKLOG = Debug.getDebugFlag("audio.backlog");
    public static final DebugFlag HISTOGRAM = Debug.getDebugFlag("audio.histogram");
    public static final DebugFlag STATE = Debug.getDebugFlag("audio.state");
    public static final DebugFlag FLOOR = Debug.getDebugFlag("audio.floor");
    public static final DebugFlag LOG_SAMPLE_RATE = Debug.getDebugFlag("audio.logSampleRate");
    public static final DebugFlag NATIVE = Debug.getDebugFlag("audio.native");
    public static final DebugFlag SAVE_OUTGOING = Debug.getDebugFlag("audio.saveOutgoing");
    public static final DebugFlag SILENCE_SUPPRESSION = Debug.getDebugFlag("audio.silenceSuppression");
    public static final DebugFlag STATS = Debug.getDebugFlag("audio.stats");
    public static final DebugFlag STATUS = Debug.getDebugFlag("audio.status");
    /**
     * From here to DELAY_MIKE_REQUEST the flags come in sets of three (suppress, stall and delay)
     * for each of floor release, floor request, mike release and mike request, twelve flags in
     * all.
     */
    public static final DebugFlag SUPPRESS_FLOOR_RELEASE = Debug.getDebugFlag("audio.suppressFloorRelease");
    public static final DebugFlag STALL_FLOOR_RELEASE = Debug.getDebugFlag("audio.stallFloorRelease");
    public static final DebugFlag DELAY_FLOOR_RELEASE = Debug.getDebugFlag("audio.delayFloorRelease");
    public static final DebugFlag SUPPRESS_FLOOR_REQUEST = Debug.getDebugFlag("audio.suppressFloorRequest");
    public static final DebugFlag STALL_FLOOR_REQUEST = Debug.getDebugFlag("audio.stallFloorRequest");
    public static final DebugFlag DELAY_FLOOR_REQUEST = Debug.getDebugFlag("audio.delayFloorRequest");
    public static final DebugFlag SUPPRESS_MIKE_RELEASE = Debug.getDebugFlag("audio.suppressMikeRelease");
    public static final DebugFlag STALL_MIKE_RELEASE = Debug.getDebugFlag("audio.stallMikeRelease");
    public static final DebugFlag DELAY_MIKE_RELEASE = Debug.getDebugFlag("audio.delayMikeRelease");
    public static final DebugFlag SUPPRESS_MIKE_REQUEST = Debug.getDebugFlag("audio.suppressMikeRequest");
    public static final DebugFlag STALL_MIKE_REQUEST = Debug.getDebugFlag("audio.stallMikeRequest");
    public static final DebugFlag DELAY_MIKE_REQUEST = Debug.getDebugFlag("audio.delayMikeRequest");
    /**
     * Four ignore flags pair grant and revoke with floor and mike, and a fifth covers status
     * requests; the floor and status ones share their names with the FLOOR_GRANT, FLOOR_REVOKE and
     * STATUS_REQ commands in AudioProtocol.
     */
    public static final DebugFlag IGNORE_FLOOR_GRANT = Debug.getDebugFlag("audio.ignoreFloorGrant");
    public static final DebugFlag IGNORE_FLOOR_REVOKE = Debug.getDebugFlag("audio.ignoreFloorRevoke");
    public static final DebugFlag IGNORE_MIKE_GRANT = Debug.getDebugFlag("audio.ignoreMikeGrant");
    public static final DebugFlag IGNORE_MIKE_REVOKE = Debug.getDebugFlag("audio.ignoreMikeRevoke");
    public static final DebugFlag IGNORE_STATUS_REQ = Debug.getDebugFlag("audio.ignoreStatusReq");
    /**
     * One deny flag for floor requests and one for mike requests.
     */
    public static final DebugFlag DENY_FLOOR_REQUEST = Debug.getDebugFlag("audio.denyFloorRequest");
    public static final DebugFlag DENY_MIKE_REQUEST = Debug.getDebugFlag("audio.denyMikeRequest");
    public static final DebugFlag GAIN = Debug.getDebugFlag("audio.gain");
    /**
     * The set is fixed when the class loads, so a new flag needs another constant here with its
     * own "audio." name.
     */
    public static final DebugFlag SUPPRESS_SPKR_OUTPUT = Debug.getDebugFlag("audio.suppressSpkrOutput");
}
