package com.dormelio.groupware.video;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * Defines the video channel, its commands and its properties.
 */
public class VideoProtocol extends JinxProtocolAdapter {
    /**
     * Sent to request the floor.
     */
    public static final byte FLOOR_REQUEST = 1;

    /**
     * Sent to release the floor.
     */
    public static final byte FLOOR_RELEASE = 2;

    /**
     * Sent to grant access to the floor.
     */
    public static final byte FLOOR_GRANT = 3;

    /**
     * Sent to revoke access to the floor.
     */
    public static final byte FLOOR_REVOKE = 4;

    /**
     * Sets the frame quality to coarse color.
     */
    public static final byte QUALITY_CC = 5;

    /**
     * Sets the frame quality to coarse grays.
     */
    public static final byte QUALITY_CG = 6;

    /**
     * Sets the frame quality to fine color.
     */
    public static final byte QUALITY_FC = 7;

    /**
     * Sets the frame quality to fine grays.
     */
    public static final byte QUALITY_FG = 8;

    /**
     * Queries the video state.
     */
    public static final byte QUERY_STATE = 9;

    public static final byte RESUME = 10;

    public static final byte SUSPEND = 11;

    /**
     * Sent by client to indicate that the network is okay.
     */
    public static final byte USER_OKAY = 12;

    /**
     * Sent by client to indicate that the network is slow.
     */
    public static final byte USER_SLOW = 13;

    /**
     * Sent by client to indicate that the network is very slow.
     */
    public static final byte USER_VERY_SLOW = 14;

    /**
     * Sent by client to indicate that the user wants video suspended.
     */
    public static final byte USER_SUSPENDED = 15;

    /**
     * Sent by client to acknowledge receipt of some video data.
     */
    public static final byte VIDEO_DATA_ACK = 16;

    /**
     * Mask to reveal data flags in the command byte.
     */
    public static final byte DATA_FLAG = 64;

    /**
     * Video data flag indicating that the current message is the last
     * message/part in a frame.
     */
    public static final byte FRAME_END_FLAG = 1;

    /**
     * Video data flag indicating that the current message is the first
     * message/part in a frame.
     */
    public static final byte FRAME_START_FLAG = 2;

    /**
     * Video data flag indicating that the current message requests a video
     * data acknowledgement.
     */
    public static final byte NEED_ACK_FLAG = 4;

    /**
     * Video data commands: DATA_FLAG combined with the frame start/end and
     * need-ack flags.
     */
    public static final byte VIDEO_FRAME = (byte) 67;

    /**
     * Each data command is DATA_FLAG (64) plus flag bits. For example, 71 = 64 + NEED_ACK 4 +
     * START 2 + END 1 is a whole frame in one message that needs an ack, while 64 alone is a
     * middle part with no ack. All eight combinations from 64 to 71 are defined. Control commands
     * 1 to 16 stay below 64, so bit 6 alone separates data from control.
     */
    public static final byte VIDEO_FRAME_NEED_ACK = (byte) 71;
    public static final byte VIDEO_FRAME_END = (byte) 65;
    public static final byte VIDEO_FRAME_END_NEED_ACK = (byte) 69;
    public static final byte VIDEO_FRAME_MIDDLE = (byte) 64;
    public static final byte VIDEO_FRAME_MIDDLE_NEED_ACK = (byte) 68;
    public static final byte VIDEO_FRAME_START = (byte) 66;
    public static final byte VIDEO_FRAME_START_NEED_ACK = (byte) 70;

    // Video channel name, property names and property values

    /**
     * Externalized channel name.
     */
    public static final String CHANNEL = "video";

    /**
     * Default channel priority.
     */
    public static final byte PRIORITY = (byte) 2;

    /**
     * Boolean property, default false.
     */
    public static final String ACTIVE_PROPERTY = "videoActive";

    /**
     * Boolean debug property.
     */
    public static final String DEBUG_STATE_MACHINE_PROPERTY =
            "videoStateMachine";

    /** {@link #DEBUG_STATE_MACHINE_PROPERTY} default */
    private static final Boolean DEBUG_STATE_MACHINE = Boolean.FALSE;

    /**
     * Boolean property enabling video.
     */
    public static final String ENABLE_PROPERTY = "videoEnable";

    /**
     * Externalized name for the floor property.
     */
    public static final String FLOOR_PROPERTY = "videoFloor";

    /**
     * Externalized name for the integer status property.
     */
    public static final String STATUS_PROPERTY = "videoStatus";

    /**
     * The sender is quite sure that it is not sending video data to a
     * lagging receiver.
     */
    public static final int STATUS_CLEAR = 0;

    /**
     * The sender is quite sure that it is sending video data to a lagging
     * receiver.
     */
    public static final int STATUS_RED = 1;

    /**
     * The sender is not sure whether it is sending video data to a lagging
     * receiver or not.
     */
    public static final int STATUS_YELLOW = 2;

    /**
     * Numerically equal to STATUS_RED | STATUS_YELLOW (1 | 2).
     */
    public static final int STATUS_YELLOW_RED = 3;

    /**
     * Integer property.
     */
    public static final String WATCH_DOG_DELAY_PROPERTY = "videoWatchdogDelay";

    /**
     * {@link #WATCH_DOG_DELAY_PROPERTY} default
     */
    public static final Integer WATCH_DOG_DELAY = new Integer(5000);

    /**
     * Constructs a VideoProtocol with video disabled by default.
     */
    public VideoProtocol() {
        this(false);
    }

    /**
     * Constructs a VideoProtocol with default channel priority, and the
     * given default for the enable and floor properties.
     *
     * @param videoEnable default value of the enable and floor properties
     */
    public VideoProtocol(boolean videoEnable) {
        defineChannel(CHANNEL, PRIORITY);
        defineProperty(ACTIVE_PROPERTY, (byte) 0, Boolean.FALSE);
        defineProperty(DEBUG_STATE_MACHINE_PROPERTY, (byte) 1,
                       DEBUG_STATE_MACHINE);
        // The enable and floor properties both default to videoEnable, while active always starts
        // false.
        defineProperty(ENABLE_PROPERTY, (byte) 1,
                       new Boolean(videoEnable));
        defineProperty(FLOOR_PROPERTY, (byte) 0, new Boolean(videoEnable));
        defineProperty(WATCH_DOG_DELAY_PROPERTY, (byte) 1, WATCH_DOG_DELAY);
    }

    /**
     * Gets the string representation of a video command.
     *
     * @param command byte that identifies the command
     */
    public static String commandName(byte command) {
        // Each case compares the raw command byte against a byte constant. Any other value, such
        // as 72, falls to the default and is printed as a signed decimal.
        switch (command) {
            case FLOOR_REQUEST:
                return "Floor Requested";

            case FLOOR_RELEASE:
                return "Floor Released";

            case FLOOR_GRANT:
                return "Floor Granted";

            case FLOOR_REVOKE:
                return "Floor Revoked";

            case QUALITY_CC:
                return "Quality Coarse Color";

            case QUALITY_CG:
                return "Quality Coarse Grays";

            case QUALITY_FC:
                return "Quality Fine Color";

            case QUALITY_FG:
                return "Quality Fine Grays";

            case QUERY_STATE:
                return "Query State";

            case RESUME:
                return "Resume";

            case SUSPEND:
                return "Suspend";

            case USER_OKAY:
                return "User Okay";

            case USER_SLOW:
                return "User Slow";

            case USER_VERY_SLOW:
                return "User Very Slow";

            case USER_SUSPENDED:
                return "User Suspended";

            case VIDEO_DATA_ACK:
                return "Video Data Ack";

            case VIDEO_FRAME:
                return "Video Frame";

            case VIDEO_FRAME_NEED_ACK:
                return "Video Frame Need Ack";

            case VIDEO_FRAME_END:
                return "Video Frame End";

            case VIDEO_FRAME_END_NEED_ACK:
                return "Video Frame End Need Ack";

            case VIDEO_FRAME_MIDDLE:
                return "Video Frame Middle";

            case VIDEO_FRAME_MIDDLE_NEED_ACK:
                return "Video Frame Middle Need Ack";

            case VIDEO_FRAME_START:
                return "Video Frame Start";

            case VIDEO_FRAME_START_NEED_ACK:
                return "Video Frame Start Need Ack";

            default:
                return "[Unknown video command: " + command + "]";
        }
    }

    /**
     * Returns the same names as commandName.
     */
    public String commandToString(byte command) {
        return commandName(command);
    }

    public ProtocolResponder getResponder() {
        // A new responder is created on every call; none is cached.
        return new VideoResponder();
    }

    /**
     * Gets the string representation of a video message.
     *
     * @param command identifies the command
     * @param in      input stream containing the message itself
     */
    public String messageToString(byte command, DataInputStream in) {
        String result = commandToString(command);

        try {
            // Only grant and revoke carry a payload decoded here, one 16-bit source id that
            // advances the stream by two bytes. Other commands leave the stream unread.
            switch (command) {
                case FLOOR_GRANT:
                case FLOOR_REVOKE:
                    short sourceId = in.readShort();

                    result += " - " + sourceId;

                    break;
            }
        } catch (Exception x) {
            // Any failure, such as a message shorter than two bytes, is folded into the returned
            // text, so describing a malformed message never throws.
            result += " - [Exception while decoding message - " + x + "]";
        }

        return result;
    }
}
