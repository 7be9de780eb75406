package com.dormelio.groupware.appshare;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * Protocol definition for the application sharing channel.
 */
public final class AppShareProtocol
    extends         JinxProtocolAdapter
{
    public static final int DFT_WINDOW_SIZE_MSEC = 750;
    public static final int MAX_WINDOW_SIZE      = 32768;
    public static final int MIN_WINDOW_SIZE      = 2048;

    // commands we implement.
    public static final int MULTI_CMD     =  1;
    public static final int START_CMD     =  2;
    public static final int START_ACK_CMD =  3;
    public static final int STOP_CMD      =  4;
    public static final int FRONT_CMD     =  5;
    public static final int FLUSH_CMD     =  6;
    public static final int FLUSH_ACK_CMD =  7;
    public static final int AOI_MOVE_CMD  =  8;
    public static final int AOI_REMOVE_CMD=  9;
    public static final int AOI_ADD_CMD   = 10;
    public static final int SCREEN_DATA_CMD        = 11;
    public static final int DATA_ACK_CMD  = 12;
    public static final int CURSOR_CMD    = 13;
    public static final int CONTROL_GRANT_CMD   = 14;
    public static final int CONTROL_RELEASE_CMD = 15;
    public static final int CONTROL_REVOKE_CMD  = 16;
    public static final int MOUSE_MOVE_CMD      = 17;
    public static final int MOUSE_DOWN_CMD      = 18;
    public static final int MOUSE_UP_CMD        = 19;
    public static final int MOUSE_CLICK_CMD     = 20;
    public static final int MOUSE_DRAG_CMD      = 21;
    public static final int KEY_CMD       = 22;
    public static final int SUBSCRIBE_CMD = 23;
    public static final int STATUS_CMD    = 24;
    public static final int WINDOW_CHANGE_CMD= 25;
    public static final int CACHE_CHANGE_CMD = 26;
    public static final int CHANGE_ACK_CMD = 27;
    public static final int REMOTE_QUERY_CMD  = 28;
    public static final int REMOTE_START_CMD  = 29;
    public static final int REMOTE_REPLY_CMD   = 30;
    public static final int REMOTE_AUTH = 31;
    public static final int SCROLL_WHEEL_CMD       = 32;
    public static final int REFRESH_CMD = 33;
    public static final int RESOLUTION_CHANGE_CMD = 34;

    /**
     * Indexed by command value minus one, so entry n-1 must describe the *_CMD constant with value
     * n. A new command needs its name appended here in the same position.
     */
    private static final String[] COMMANDS =
    {
        "Multi-command",
        "Start",
        "Start Acknowlege",
        "Stop",
        "Front",
        "Flush",
        "FlushAck",
        "Move AOI",
        "Remove AOI",
        "Add AOI",
        "Screen Data",
        "Data Acknowlege",
        "Cursor",
        "Grant Control",
        "Release Control",
        "Revoke Control",
        "Mouse Move",
        "Mouse Button Down",
        "Mouse Button Up",
        "Mouse Click",
        "Mouse Drag",
        "Keyboard I/O",
        "Subscribe",
        "Status",
        "Window Change",
        "Cache Change",
        "Change Acknowlege",
        "Remote Query",
        "Remote Start",
        "Remote Reply",
        "Remote Authorization",
        "Scroll Wheel",
        "Refresh",
        "Resolution Change",
    };

    /**
     * Largest value an unsigned 16-bit field can hold.
     */
    public static final int MAX_ACK_LENGTH = 65535;  // unsigned short int.

    // REMOTE_START_CMD
    public static final int REMOTE_START_DESKTOP = 1;
    public static final int REMOTE_START_REGION  = 2;
    public static final int REMOTE_START_APP     = 3;
    public static final int REMOTE_START_CONTROL = 4;
    public static final int REMOTE_START_STOP    = 5;
    /**
     * Listed in the order of the REMOTE_START_* mode values 1 to 5.
     */
    public static final String[] REMOTE_START_MODES =
         { "Desktop", "Region", "Application", "Control", "Stop" };

    public static final int REMOTE_START_FIT_AREA_FLAG  = 0x00000001;
    public static final int REMOTE_START_HIDE_MENU_FLAG = 0x00000002;
    /**
     * This bit has the same value as REMOTE_START_ADMIN_MASK (0x8000).
     */
    public static final int REMOTE_START_PASSWORD_FLAG  = 0x00008000;
    public static final int REMOTE_START_ADMIN_MASK     =        0x8000;
    /**
     * Covers exactly the FIT_AREA (0x1) and HIDE_MENU (0x2) flag bits.
     */
    public static final int REMOTE_START_OPS_MASK       =        0x0003;

    /**
     * Evaluates to 0x8003: the two option bits plus the password bit.
     */
    public static final int REMOTE_START_VALID_MASK =
                REMOTE_START_OPS_MASK | REMOTE_START_PASSWORD_FLAG;

    // REMOTE_REPLY_CMD
    public static final int REMOTE_REPLY_OK               = 1;
    public static final int REMOTE_REPLY_START_FAILED     = 101;
    public static final int REMOTE_REPLY_START_REFUSED    = 102;
    public static final int REMOTE_REPLY_CONTROL_FAILED   = 103;
    public static final int REMOTE_REPLY_CONTROL_REFUSED  = 104;
    public static final int REMOTE_REPLY_PASSWORD_REQUIRED= 105;

    public static final int REMOTE_REPLY_DATA_PASSWORD_SEED_KEY = 1;
    public static final int REMOTE_REPLY_DATA_START_MODE_KEY    = 2;

    // Data types for status values
    public static final int VAL_TYPE_BOOL    = 1;
    public static final int VAL_TYPE_BYTE    = 2;
    public static final int VAL_TYPE_SHORT   = 3;
    public static final int VAL_TYPE_INT     = 4;
    public static final int VAL_TYPE_LONG    = 5;
    public static final int VAL_TYPE_FLOAT   = 6;
    public static final int VAL_TYPE_DOUBLE  = 7;
    public static final int VAL_TYPE_STRING  = 8;
    public static final int VAL_TYPE_UNKNOWN = -1;

    // Codes for status values
    public static final int UP_TO_DATE_STATUS   = 1;
    public static final int TILES_BEHIND_STATUS = 2;

    /**
     * Boxed forms of the status codes, for use where an object key or value is needed.
     */
    public static final Integer UP_TO_DATE_CODE  = new Integer(UP_TO_DATE_STATUS);
    public static final Integer TILES_BEHIND_CODE= new Integer(TILES_BEHIND_STATUS);

    // Property names for status codes
    public static final String UP_TO_DATE_PROP  = "AppSharing.upToDate";
    public static final String TILES_BEHIND_PROP= "AppSharing.tilesBehind";
    public static final String HOST_UP_TO_DATE_PROP = "AppSharing.hostUpToDate";

    // Definitions for slave UPTODATE status values
    public static final byte UP_TO_DATE_OK    = 1;
    public static final byte UP_TO_DATE_CLOSE = 2;
    public static final byte UP_TO_DATE_NOT   = 3;

    public static final Byte UP_TO_DATE_OK_BYTE   =new Byte(UP_TO_DATE_OK);
    public static final Byte UP_TO_DATE_CLOSE_BYTE=new Byte(UP_TO_DATE_CLOSE);
    public static final Byte UP_TO_DATE_NOT_BYTE  =new Byte(UP_TO_DATE_NOT);


    // Define the status information
    private static final String[] STATUS_NAMES      =
    {
        "Up-To-Date",
        "Tiles-Behind",
    };
    /**
     * STATUS_NAMES, STATUS_TYPES, STATUS_PROPS and STATUS_ASSOCIATIVE are parallel arrays indexed
     * by status code minus one. isValidStatus checks only STATUS_NAMES.length, so all four must
     * stay the same length and order.
     */
    private static final int[] STATUS_TYPES =
    {
        VAL_TYPE_BYTE,
        VAL_TYPE_INT,
    };
    private static final String[] STATUS_PROPS =
    {
        UP_TO_DATE_PROP,
        TILES_BEHIND_PROP,
    };
    private static final boolean[] STATUS_ASSOCIATIVE =
    {
        true,
        true,
    };

    /**
     * The subscription request to use when subscribing to the UpToDate status
     */
    public static final class UpToDateRequest
        extends AppShareMessage.Subscribe.Request
    {
        public UpToDateRequest(short levelOK, short levelClose)
        {
            // Arguments follow the status code in this order: the OK level first, then the close
            // level.
            super(UP_TO_DATE_STATUS);
            addArg(new Short(levelOK));
            addArg(new Short(levelClose));
        }
    }

    /** status: channel access */
    public static final String ACCESS_PROPERTY = "AppShare.access";

    /** status: is this client hosting the screen share */
    public static final String HOST_PROPERTY   = "AppShare.host";

    /** status: is this client in control of the screen share at the moment */
    public static final String CONTROL_PROPERTY= "AppShare.control";

    /** config: is this channel enabled */
    public static final String ENABLED_PROPERTY= "AppShare.enabled";

    public static final String CHANNEL  = "AppSharing";
    public static final byte   PRIORITY = 3;

    /**
     * Construct with default access off.
     */
    public AppShareProtocol()
    {
        // Access off. The second argument is not used by the constructor.
        this(false, true);
    }

    /**
     * Construct with the given defaults.
     *
     * @param defaultAccess default access setting to use
     * @param supervised not used
     */
    public AppShareProtocol( boolean defaultAccess, boolean supervised )
    {
        super();

        // Each property's initial value is boxed to match how it is read elsewhere.
        defineProperty(ACCESS_PROPERTY, ControlProtocol.CLIENT_SCOPE, (defaultAccess ? Boolean.TRUE :
                                                                   Boolean.FALSE));

        defineProperty(HOST_PROPERTY,    ControlProtocol.CLIENT_SCOPE, Boolean.FALSE);
        defineProperty(CONTROL_PROPERTY, ControlProtocol.CLIENT_SCOPE, Boolean.FALSE);

        // enabled by default.

        defineProperty(ENABLED_PROPERTY, ControlProtocol.GLOBAL_SCOPE, Boolean.TRUE);

        defineChannel(CHANNEL, PRIORITY);
    }

    /**
     * Return the String representation of the given command.
     *
     * @param  cmd The command to return a String for
     * @return The String describing the command
     */
    public String commandToString(byte cmd)
    {
        return getCommandString(cmd);
    }

    /**
     * Return the String representation of the given command.
     *
     * @param  cmd The command to return a String for
     * @return The String describing the command
     */
    public static String getCommandString(byte cmd)
    {
        // The bounds check comes before indexing, so zero, negative or unknown bytes yield a
        // message string instead of throwing.
        if (cmd >= 1 && cmd <= COMMANDS.length){
            return COMMANDS[cmd - 1];
        } else {
            return "Invalid AppShareProtocol command - " + cmd;
        }
    }

    /**
     * Returns a String representation of the givem status code.
     *
     * @param code the status code
     * @return the status string
     */
    public static String getStatusString(int code)
    {
        String retVal;

        if (isValidStatus(code))
        {
            retVal = STATUS_NAMES[code - 1];
        }
        else
        {
            retVal = "Unknown AppShare Status Code - " + code;
        }

        return retVal;
    }

    /**
     * Returns the data type of the value given a status code.
     *
     * @param code the status code
     * @return the value type, one of the <code>VAL_TYPE_x</code> constants
     * defined in this class
     */
    public static int getStatusType(int code)
    {
        int retVal;

        if (isValidStatus(code))
        {
            retVal = STATUS_TYPES[code - 1];
        }
        else
        {
            retVal = VAL_TYPE_UNKNOWN;
        }

        return retVal;
    }

    /**
     * Reports the STATUS_ASSOCIATIVE entry for a valid code and false for any other code.
     */
    public static boolean isPluralStatus(int code)
    {
        boolean retVal;

        if (isValidStatus(code))
        {
            retVal = STATUS_ASSOCIATIVE[code - 1];
        }
        else
        {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Determines whether the given status code represents a valid status
     * identifier.
     *
     * @param code the status code
     * @return true if the status is valid
     */
    public static boolean isValidStatus(int code)
    {
        return code >= 1 && code <= STATUS_NAMES.length;
    }

    /**
     * Returns the name of the status property for the given status code.
     *
     * @param code the status code
     * @return the property or null if the status code is invalid
     */
    public static String getStatusProperty(int code)
    {
        // Callers must handle null for codes outside 1..STATUS_NAMES.length.
        return isValidStatus(code) ? STATUS_PROPS[code - 1] : null;
    }


    /**
     * Compute a window size in bytes for the given connection speed in bits/sec.
     *
     * @param connectSpeed connection speed in bits/sec.
     * @return scalar window size to use
     */
    public static int getWindowSize( int connectSpeed )
    {
        // bytes transferable in DFT_WINDOW_SIZE_MSEC at the given speed.
        int windowSize = (int) ((long) connectSpeed * DFT_WINDOW_SIZE_MSEC / 8000);

        // clamp to the allowed window range.
        if ( windowSize > MAX_WINDOW_SIZE ) windowSize = MAX_WINDOW_SIZE;
        // The minimum is applied last, so the result always lies in [MIN_WINDOW_SIZE,
        // MAX_WINDOW_SIZE]. For example, 128000 bits/s gives 128000*750/8000 = 12000 bytes. 16000
        // gives 1500, which is raised to 2048. 1000000 gives 93750, which is lowered to 32768.
        // Zero or negative speeds give 2048. The product is long arithmetic, so it cannot wrap
        // before the division.
        if ( windowSize < MIN_WINDOW_SIZE ) windowSize = MIN_WINDOW_SIZE;

        return windowSize;
    }

    /**
     * Return the String representation of the given command, and it's data.
     *
     * @param cmd
     *            The command to convert to a string.
     * @param strm
     *            The stream to read the command parameters from.
     * @return A string representing the command and it's data.
     */
    public String messageToString(byte cmd, DataInputStream strm)
    {
        // With no handler the message is built only so it can be rendered as text.
        return AppShareMessage.construct(cmd, strm, null).toString();
    }

    /**
     * Construct and return a ProtocolResponder instance to match this
     * protocol implementation.
     *
     * @return new instance of a ProtocolResponder implementation
     */
    public ProtocolResponder getResponder()
    {
        // A new responder is returned on every call, so state is never shared between callers.
        return (new AppShareResponder());
    }
}
