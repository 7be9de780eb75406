package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The protocol description class for the "multimedia" multimedia channel.
 *
 */
public class MultimediaProtocol extends JinxProtocolAdapter {
    
    /** The well-known name for the multimedia channel */
    public static final String CHANNEL = "multimedia";

    /** The channel priority code */
    public static final byte PRIORITY = 2;

    /** The mask selecting the category bits of a command */
    public static final byte CATEGORY = (byte) 0xF0;

    /** The category code for library commands*/
    public static final byte CAT_LIBRARY = (byte) 0x10;
    
    /** The category code for multimedia event commands */
    public static final byte CAT_EVENT = (byte) 0x20;

    /** The category code for ID allocation commands */
    public static final byte CAT_ID = (byte) 0x30;
    
    /* ----- CAT_LIBRARY commands ----- */
    
    /** The multimedia library "load" command */
    public static final byte LIB_LOAD = CAT_LIBRARY | 0x01;
    
    /** The multimedia library "push" command */
    public static final byte LIB_PUSH = CAT_LIBRARY | 0x02;
    
    /** The multimedia library "resume" command */
    public static final byte LIB_RESUME = CAT_LIBRARY | 0x03;
    
    /** The multimedia library "delete" command */
    public static final byte LIB_DELETE = CAT_LIBRARY | 0x04;

    /** The multimedia library "synchro" command */
    public static final byte LIB_SYNC = CAT_LIBRARY | 0x05;
    
    /** The multimedia library "data" command */
    public static final byte LIB_DATA = CAT_LIBRARY | 0x06;
    
    /** The multimedia library "acknowledge" command */
    public static final byte LIB_ACK = CAT_LIBRARY | 0x07;

    /** The multimedia library "urgent" command */
    public static final byte LIB_URGENT = CAT_LIBRARY | 0x08;

    /** The multimedia library "error" command */
    public static final byte LIB_ERROR = CAT_LIBRARY | 0x09;

    /** The multimedia library "status" command */
    public static final byte LIB_STATUS = CAT_LIBRARY | 0x0a;
    
    /* ----- CAT_EVENT commands ----- */

    /** The multimedia event "play" command */
    public static final byte EVENT_PLAY = CAT_EVENT | 0x01;
    
    /** The multimedia event "stop" command */
    public static final byte EVENT_STOP = CAT_EVENT | 0x02;

    /** The multimedia event "error" command */
    public static final byte EVENT_ERROR = CAT_EVENT | 0x03;
    
    /* ----- CAT_ID commands ----- */

    /** Like connection IDs, multimedia IDs are assigned by making
	a request to the server. */
    public static final byte ID_REQUEST = CAT_ID | 0x01;

    /** Like connection IDs, multimedia IDs are assigned by making
	a request to the server. The response to a request is "assign". */
    public static final byte ID_ASSIGN = CAT_ID | 0x02;
    
    /** This ID indicates "nothing assigned", or error. */
    public static final int NULL_ID = 0x00000000;

    /** The percentage of data received for a "red" entry */
    public static final int RED_PERCENT = 49;

    /** The percentage of data received for an "orange" entry */
    public static final int ORANGE_PERCENT = 74;

    /** The percentage of data received for a "yellow" entry */
    public static final int YELLOW_PERCENT = 94;

    /** The percentage of data received for a "cyan" entry */
    public static final int CYAN_PERCENT = 99;

    /** The percentage of data received for a "green" entry */
    public static final int GREEN_PERCENT = 100;

    /** The status percentage thresholds: red, orange, yellow, cyan and green. */
    public static final int[] STATUS_PCT = {
	RED_PERCENT,
	ORANGE_PERCENT,
	YELLOW_PERCENT,
	CYAN_PERCENT,
	GREEN_PERCENT
    };

    //------------------------------------------------------------------------
    // Instance variables
    //------------------------------------------------------------------------

    /** Provides translation of our error messages */
    private I18n i18n = new I18n(this);

    /** The event responder for this protocol. */
    private MultimediaResponder responder = new MultimediaResponder();

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------
    
    /**
     * Allocate a new MultimediaProtocol object.
     */
    public MultimediaProtocol() {
	//
	// Set up ChannelDescription
	//
	defineChannel(CHANNEL, PRIORITY);
    }
    
    /**
     * Returns a human-readable, descriptive string for the specified
     * protocol command.
     *
     * @param cmd the protocol command
     */
    public String commandToString(byte cmd) {
	// An unknown byte is shown in signed decimal, so 0xF0 appears as -16.
	String result;
	
	switch (cmd) {
	    
	    // multimedia library commands:
	case LIB_LOAD      : result = "LibraryLoad";       break;
	case LIB_PUSH      : result = "LibraryPush";       break;
	case LIB_RESUME    : result = "LibraryResume";     break;
	case LIB_DELETE    : result = "LibraryDelete";     break;
	case LIB_SYNC      : result = "LibrarySync";       break;
	case LIB_DATA      : result = "LibraryData";       break;
	case LIB_ACK       : result = "LibraryACK";        break;
	case LIB_URGENT    : result = "LibraryUrgent";     break;
	case LIB_ERROR     : result = "LibraryError";      break;
	case LIB_STATUS    : result = "LibraryStatus";     break;
	    
	    // multimedia event commands:
	case EVENT_PLAY    : result = "Play";              break;
	case EVENT_STOP    : result = "Stop";              break;
	case EVENT_ERROR   : result = "Error";             break;

	    // multimedia ID persistence commands:
	case ID_REQUEST    : result = "IDRequest";         break;
	case ID_ASSIGN     : result = "IDAssign";          break;

	default            : result = "[***** UNKNOWN COMMAND " + cmd
				+ " *****]";

	}
	
	return result;
    }
    
    /**
     * Returns a human-readable, descriptive string for the specified
     * protocol event.
     *
     * @param cmd the protocol command
     * @param in a DataInputStream containing the message
     */
    public String messageToString(byte cmd, DataInputStream in) {
	// Fields are read in the order the sender writes them; reading one out of order garbles every
	// later field of the same message.
	String desc = commandToString(cmd);

	try {
	    int       id;
	    long      len;
	    long      posn;
	    int       seq;
	    String    name;
	    String    type;
	    String    dh;
	    String    auth;
	    String    msg;
	    String    ctx;
	    String    details;
	    StringBuffer buf;
	    int       percent;

	    
	    // Commands with no case here, such as EVENT_STOP, are described by name only and nothing
	    // is read from the stream.
	    switch (cmd) {
	    case LIB_LOAD: // name
		name = in.readUTF();
		desc += " - " + name;
		break;
		
	    case LIB_PUSH: // id, name, type, len, posn, auth

		id = in.readInt();
		
		name = in.readUTF();

		type = in.readUTF();

		len = in.readLong();

		posn = in.readLong();

		auth = in.readUTF();
		
		desc += " - " + "[" + id + "(" + auth + "):" + name + "("
		    + type + "," + posn + "/" + len + ")]";
		
		break;
		
	    case LIB_RESUME: // id, offset

		id = in.readInt();

		posn = in.readLong();

		desc += " - ID " + id + ", from offset " + posn;

		break;
		
	    case LIB_DELETE: // id
	    
		id = in.readInt();
	    
		desc += " - ID=" + id;
		
		break;

	    case LIB_SYNC:	// (id, name, type, len, posn, auth)*

		desc += ":";

		id = in.readInt();
		
		// The entry list ends at the first id that is zero or negative, which matches the trailing
		// writeInt(0) in ResponderMediaLibrary.addProxy.
		while (id > NULL_ID) {

		    name = in.readUTF();

		    type = in.readUTF();

		    len = in.readLong();

		    posn = in.readLong();

		    auth = in.readUTF();

		    desc += "\n    [" + id + "(" + auth + "): " + name + "("
			+ type + "," + posn + "/" + len + ")]";
		
		    id = in.readInt();

		}

		break;

	    case LIB_DATA: // (id, data)*

		id = in.readInt();

		desc += " - ID=" + id + ",";
		
		// Whatever remains after the id is counted as payload; the data itself is not read.
		desc += in.available() + " bytes of data";

		break;

	    case LIB_ACK:	// id, len
		
		id  = in.readInt();
		// The length is sent as a 4-byte int, not a long, matching the two writeInt calls that
		// build LIB_ACK.
		len = in.readInt();
		
		desc += " - ID=" + id + "," + len + " bytes received.";

		break;
		
	    // LIB_URGENT falls through because it carries the same single int id as EVENT_PLAY.
	    case LIB_URGENT:

	    case EVENT_PLAY:	// id

		id = in.readInt();
		
		desc += " - ID=" + id;
		
		break;

	    case EVENT_ERROR:
	    case LIB_ERROR:

		msg = in.readUTF();

		ctx = in.readUTF();

		details = in.readUTF();

		desc += i18n.getString(msg, ctx, details);

		break;

	    case LIB_STATUS: // (id, percent, counts)*
		
		buf = new StringBuffer(desc);

		buf.append(":");

		id = in.readInt();

		while (id > NULL_ID) {
		    
		    // Signed byte: 100 means complete, 0 to 99 is the loading percentage, and a negative
		    // value is an incomplete entry shown by its magnitude, so -40 prints as
		    // incomplete(40).
		    percent = in.readByte();
		    
		    buf.append("\n    [");
		    buf.append(id);
		    buf.append("(");

		    if (percent == GREEN_PERCENT) {
			buf.append("complete,");
		    } else if (percent >= 0) {
			buf.append("loading(");
			buf.append(percent);
			buf.append("),");
		    } else {
			buf.append("incomplete(");
			buf.append(-percent);
			buf.append("),");
		    }

		    // One short follows per STATUS_PCT threshold, so five counts joined by '/'. Changing
		    // the length of STATUS_PCT changes how many are read here.
		    for (int i = 0; i < STATUS_PCT.length; i++) {
			percent = in.readShort();
			if (i != 0) buf.append("/");
			buf.append(percent);
		    }
		    
		    buf.append(")]");

		    id = in.readInt();

		}

		desc = buf.toString();

		break;

	    case ID_REQUEST: // seq#, client's string

		seq = in.readInt();

		dh = in.readUTF();

		desc += " - seq=" + seq + ", dh='" + dh + "'";

		break;

	    case ID_ASSIGN: // seq#, id, client's string

		seq = in.readInt();

		id = in.readInt();

		dh = in.readUTF();

		desc += ( " - seq=" + seq + ", ID=" + id + ", dh='" + dh
			  + "'");

		break;
	    }

	} catch (IOException ex) {
	    // A truncated or malformed message, including EOF, is not thrown. The error is appended to
	    // whatever was decoded before it.
	    desc += " - " + ex + " while decoding message.";
	}

	return desc;
    }

    /**
     * Returns the same responder instance that was created with this protocol on every call.
     */
    public ProtocolResponder getResponder() {
        return responder;
    }
}
