package com.dormelio.groupware.video;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Class provides a static {@link DebugFlag} objects for logging debug
 * messages.
 */
public class VideoDebug {
    // -------------------- Public Data ---------------------

    /**
     * Log high level information about video
     */
    public static final DebugFlag GENERAL = Debug.getDebugFlag("video");

    /**
     * Log statistics about video encoding
     */
    public static final DebugFlag LOG_STATS =
            Debug.getDebugFlag("video.logStats");

    /**
     * Log native library operations
     */
    public static final DebugFlag NATIVE = Debug.getDebugFlag("video.native");

    /**
     * Log application operations related to video
     */
    public static final DebugFlag STATE = Debug.getDebugFlag("video.state");

    /**
     * Each key is "video." followed by the field name in lower camel case, so DENY_FLOOR_REQUEST
     * is looked up as video.denyFloorRequest. All flags are fetched once when this class loads,
     * and isEnabled is asked at each use, as VideoFrame does for NO_INPUT_FILTER.
     */
    public static final DebugFlag DENY_FLOOR_REQUEST =
            Debug.getDebugFlag("video.denyFloorRequest");

    public static final DebugFlag DELAY_FLOOR_REQUEST =
            Debug.getDebugFlag("video.delayFloorRequest");

    public static final DebugFlag STALL_FLOOR_REQUEST =
            Debug.getDebugFlag("video.stallFloorRequest");

    public static final DebugFlag SUPPRESS_FLOOR_REQUEST =
            Debug.getDebugFlag("video.suppressFloorRequest");

    public static final DebugFlag DELAY_FLOOR_RELEASE =
            Debug.getDebugFlag("video.delayFloorRelease");

    public static final DebugFlag STALL_FLOOR_RELEASE =
            Debug.getDebugFlag("video.stallFloorRelease");

    public static final DebugFlag SUPPRESS_FLOOR_RELEASE =
            Debug.getDebugFlag("video.suppressFloorRelease");

    /**
     * The status, grant and revoke flags below follow the same key pattern as the floor flags
     * above.
     */
    public static final DebugFlag IGNORE_STATUS_MSGS =
            Debug.getDebugFlag("video.ignoreStatusMsgs");

    public static final DebugFlag IGNORE_FLOOR_GRANT =
            Debug.getDebugFlag("video.ignoreFloorGrant");

    public static final DebugFlag IGNORE_FLOOR_REVOKE =
            Debug.getDebugFlag("video.ignoreFloorRevoke");

    /**
     * Disable the video input filter
     */
    public static final DebugFlag NO_INPUT_FILTER =
            Debug.getDebugFlag("video.noInputFilter");

    /**
     * Causes the client to yield its floor
     */
    public static final DebugFlag YIELD = Debug.getDebugFlag("video.yield");

    /**
     * Prevent instantiation of this class.
     */
    private VideoDebug() {
    }
}
