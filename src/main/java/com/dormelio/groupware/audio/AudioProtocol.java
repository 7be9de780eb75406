package com.dormelio.groupware.audio;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * Command codes, property names and status codes for the audio channel, plus text decoding of its
 * messages for logs.
 */
public class AudioProtocol extends JinxProtocolAdapter
{
    public static final String CHANNEL = "audio";

    /** The audio channel's priority ranking. */
    public static final byte PRIORITY = 0;

    /** Audio floor request command number. */
    public static final byte FLOOR_REQUEST = 1;

    /** Audio floor release command number. */
    public static final byte FLOOR_RELEASE = 2;

    /** Audio floor grant command number. */
    public static final byte FLOOR_GRANT = 3;

    /** Audio floor revocation command number. */
    public static final byte FLOOR_REVOKE = 4;

    /** Audio status change indication. */
    public static final byte STATUS_CHANGED = 5;

    /** Acknowledgment of an audio status change. */
    public static final byte STATUS_ACK = 6;

    /** Request for an unsolicited audio status update. */
    public static final byte STATUS_REQ = 7;

    /** Speaker volume acknowledgement event. */
    public static final byte VOL_ACK = 16;

    /** Speaker volume increase event. */
    public static final byte VOL_INC = 17;

    /** Speaker volume decrease event. */
    public static final byte VOL_DEC = 18;

    /** The base command code offset for sending audio data. */
    public static final byte AUDIO_DATA = 64;

    /** The base command code offset for sending ECELP audio data. */
    public static final byte ECELP_DATA = 65;

    /** JinX property that indicates client has audio floor. */
    public static final String ACTIVE_PROPERTY = "audioActive";

    /** JinX property indicating the maximum number of simultaneous talkers allowed. */
    public static final String MAX_TALKERS_PROPERTY = "audioMaxTalkers";

    /** JinX property indicating the limit on the number of simultaneous talkers. */
    public static final String MAX_TALKERS_LIMIT_PROPERTY =
        "audioMaxTalkersLimit";

    /** JinX property for the red status indication. */
    public static final String STATUS_RED_PROPERTY = "audioRedStatus";

    /** JinX property for the yellow status indication. */
    public static final String STATUS_YELLOW_PROPERTY = "audioYellowStatus";

    /** JinX property that indicates client has floor permission. */
    public static final String FLOOR_PROPERTY = "audioFloor";

    /** Red and Yellow status codes. */
    public static final byte LARGE_BACKLOG = 1 << 2;
    public static final byte MEDIUM_BACKLOG = 1 << 1;
    public static final byte NO_BACKLOG = 0;
    /**
     * NOT_RESPONDING is 3, the same bits as SMALL_BACKLOG and MEDIUM_BACKLOG together. These codes
     * are whole values, not independent flags.
     */
    public static final byte NOT_RESPONDING = (1 << 1) | 1;
    public static final byte SMALL_BACKLOG = 1 << 0;

    private AudioResponder responder = null;


    public AudioProtocol()
    {
        this(false);
    }


    /**
     * defaultAccess sets only the initial floor permission, and the active flag always starts
     * false. The two talker properties use priority 1 instead of PRIORITY.
     */
    public AudioProtocol(boolean defaultAccess)
    {
        defineChannel(CHANNEL, PRIORITY);
        defineProperty(FLOOR_PROPERTY, PRIORITY, defaultAccess ? Boolean.TRUE : Boolean.FALSE);
        defineProperty(ACTIVE_PROPERTY, PRIORITY, Boolean.FALSE);
        defineProperty(MAX_TALKERS_PROPERTY, (byte) 1,
            new Integer(AudioConstants.DEFAULT_MAX_TALKERS));
        defineProperty(MAX_TALKERS_LIMIT_PROPERTY, (byte) 1,
            new Integer(AudioConstants.DEFAULT_MAX_TALKERS_LIMIT));
    }


    public String commandToString(byte command)
    {
        return (commandName(command));
    }


    public static String commandName(byte command)
    {
        switch (command) {
            case FLOOR_REQUEST:
                return "Floor Request";
            case FLOOR_RELEASE:
                return "Floor Release";
            case FLOOR_GRANT:
                return "Floor Grant";
            case FLOOR_REVOKE:
                return "Floor Revoke";
            case STATUS_CHANGED:
                return "Audio Status Changed";
            case STATUS_ACK:
                return "Audio Status Acknowledgement";
            case STATUS_REQ:
                return "Audio Status Request";
            case VOL_ACK:
                return "Volumn Ack";
            case VOL_INC:
                return "Volume Increment";
            case VOL_DEC:
                return "Volume Decrement";
        }

        // Only codes above AUDIO_DATA are data, so 65 (ECELP_DATA) prints as id 1. The value 64
        // itself, and any code above 127 (negative as a byte), print as unknown.
        if (command <= AUDIO_DATA) {
            return ("[ Unknown audio command - " + command + " ]");
        } else {

            byte id = (byte) (command - AUDIO_DATA);

            return ("Sampled Audio Data (" + id + ")");
        }
    }


    public static String decodeStatus(int code)
    {
        String status = null;

        switch (code) {

            case NO_BACKLOG:
                status = "NO_BACKLOG";
                break;

            case SMALL_BACKLOG:
                status = "SMALL_BACKLOG";
                break;

            case MEDIUM_BACKLOG:
                status = "MEDIUM_BACKLOG";
                break;

            case NOT_RESPONDING:
                status = "NOT_RESPONDING";
                break;

            case LARGE_BACKLOG:
                status = "LARGE_BACKLOG";
                break;

            default:
                status = "Invalid#" + code;
                break;

        }
            
        return (status);
    }


    /**
     * Created on the first call, and the same responder is returned afterwards.
     */
    public ProtocolResponder getResponder()
    {
        if (responder == null) {
            responder = new AudioResponder();
        }

        return (responder);
    }


    /**
     * Read failures, such as a body shorter than expected, are appended to the text instead of
     * thrown.
     */
    public String messageToString(byte command, DataInputStream is)
    {
        String msg = commandToString(command);

        try {

            //commands that have no body need no special decoding
            switch (command) {

                case FLOOR_REQUEST:
                case FLOOR_RELEASE:
                case VOL_ACK:
                case VOL_INC:
                case VOL_DEC:
                    break;

                case FLOOR_GRANT:
                case FLOOR_REVOKE:
                    // Grant and revoke carry a single short, shown after the command name.
                    short who = is.readShort();
                    msg += " - " + who;
                    break;

                case STATUS_CHANGED:
                    // The body is a short count, then that many pairs of a short id and a status
                    // byte. A count of zero or less prints no pairs.
                    short count = is.readShort();
                    StringBuffer buf = new StringBuffer();

                    buf.append(msg + ": ");

                    for (short i = 0; i < count; i++) {
                        buf.append("(" + is.readShort() + "="
                            + decodeStatus(is.readByte()) + ")");
                        if (i < (count - 1)) {
                            buf.append(", ");
                        }
                    }
                    msg = buf.toString();
                    break;

                default:
                    // Data bodies are not parsed; only the bytes left in the stream are counted.
                    if (command > AUDIO_DATA) {
                        msg += " - " + is.available() + " bytes of compressed audio.";
                    }
                    break;

            }

        } catch (Exception ex) {
            msg += " - [ Exception while decoding message - " + ex + " ]";
        }

        return (msg);
    }
}
