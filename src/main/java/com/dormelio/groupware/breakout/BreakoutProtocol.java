package com.dormelio.groupware.breakout;

import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <p>Title: BreakoutProtocol</p>
 * <p>Description: This class encapsulates the breakout protocol
 * information.</p>
 *
 */
public class BreakoutProtocol
	extends JinxProtocolAdapter
{
	/** Lazily loaded class reference used to build the string messages. */
	static Class breakoutProtocolClass;

	/** Breakout protocol string messages */
	public static I18n i18n =
		new I18n(breakoutProtocolClass == null
		? (breakoutProtocolClass =
				classForName("com.dormelio.groupware.breakout.BreakoutProtocol"))
		: breakoutProtocolClass);

	/** The channel connection identifier. */
	public static final String CHANNEL = "breakout";

	/** Delivery priority for breakout data. */
	public static final byte PRIORITY = 2;

	/** Property key for the last breakout room identifier. */
	public static final String LAST_PROP = "breakout.last";

	/** Groups channel create group command code (client to server). */
	public static final byte CREATE_ROOM = 1;

	/** Groups channel delete group command code (client to server). */
	public static final byte DELETE_ROOM = 2;

	/** Groups channel join group command code (client to server). */
	public static final byte JOIN_ROOM = 3;

	/** Groups channel rename room command code (client to server). */
	public static final byte RENAME_ROOM = 4;

	/** Groups channel rejoin command code (client to server). */
	public static final byte REJOIN = 16;

	/** Groups channel redistribute command code (client to server). */
	public static final byte REDISTRIBUTE = 17;

	/** Error command code (server to client). */
	public static final byte ERROR = -1;

	/**
	 * Creates a new 'BreakoutProtocol' instance.
	 */
	public BreakoutProtocol() {
		super();

		// The breakout channel is registered at priority 2 for every protocol object created, so
		// each instance can send and receive on "breakout".
		defineChannel(CHANNEL, PRIORITY);
	}

	/**
	 * Returns the JINX command string associated with a JINX command byte,
	 * adds the breakout commands to the set implemented by the superclass.
	 *
	 * @param  cmd  A JINX command byte value.
	 *
	 * @return      A string describing the command, suitable for display
	 * and logging.
	 */
	public String commandToString(byte cmd) {
		// Unknown codes produce a marker string instead of an exception, so logging an unexpected
		// command never fails here.
		switch (cmd) {

		case ERROR:
			return "Error";

		case CREATE_ROOM:
			return "CreateRoom";

		case DELETE_ROOM:
			return "DeleteRoom";

		case JOIN_ROOM:
			return "JoinRoom";

		case RENAME_ROOM:
			return "RenameRoom";

		case REJOIN:
			return "Rejoin";

		case REDISTRIBUTE:
			return "Redistribute";

		default:
			return "***** UNKNOWN BREAKOUT COMMAND CODE " + cmd + " *****";
		}
	}

	/**
	 * Returns a string containing the contents of a JINX message.
	 *
	 * @param  cmd   The command byte.
	 * @param  str   The input stream containing the data bytes.
	 *
	 * @return       A string containing the contents of the JINX message.
	 */
	public String messageToString(byte cmd, DataInputStream str) {
		StringBuffer desc = new StringBuffer(commandToString(cmd));
		try {
			String separator;
			short i, count;

			switch (cmd) {
			case CREATE_ROOM:
				// room name; flags; initial user count; initial user IDs
				desc.append(" - ");
				// The CREATE_ROOM payload must be read in the order create() writes it: UTF name,
				// transient flag, short count, then one short address per member.
				desc.append(str.readUTF());
				// A true flag means transient, matching the temp argument of create().
				desc.append(str.readBoolean() ? " (transient" : " (permanent");
				// The count is a signed short; a negative value simply produces no member entries.
				count = str.readShort();
				for (i = 0; i < count; ++i) {
					desc.append(",");
					desc.append(str.readShort());
				}
				desc.append(")");
				break;

			case DELETE_ROOM:
				// room id
				desc.append(" - ");
				desc.append(str.readShort());
				break;

			case JOIN_ROOM:
				// destination room id; useridcount; userids;
				desc.append(" - ");
				desc.append(str.readShort());
				// The first address is preceded by ": " and later ones by ",", so room 3 with
				// users 5 and 7 reads "JoinRoom - 3: 5,7".
				separator = ": ";
				count = str.readShort();
				for (i = 0; i < count; ++i) {
					desc.append(separator);
					desc.append(str.readShort());
					separator = ",";
				}
				break;

			case RENAME_ROOM:
				// room ID; new name
				desc.append(" - ");
				desc.append(str.readShort());
				desc.append(" -> '");
				desc.append(str.readUTF());
				desc.append("'");
				break;

				// NOTE: There is no data associated with REJOIN - nothing to do.

			case ERROR:
				// Translation key followed by a formatting argument.
				desc.append(" - ");
				// Error payloads are decoded by the same helper the UI uses, so log text and
				// dialog text read the fields identically.
				desc.append(getErrorMsg(str, null));
				break;

			case REDISTRIBUTE:
				// True means moderators are included, matching the argument of redist().
				if (str.readBoolean()) {
					desc.append(" - include moderators");
				} else {
					desc.append(" - except moderators");
				}
				break;

			}
		} catch (IOException ex) {
			// A short or malformed payload ends in an IOException; the description built so far is
			// kept and the exception is appended instead of propagated.
			desc.append(" - *** EXCEPTION '");
			desc.append(ex);
			desc.append("' ***");
		}
		return desc.toString();
	}

	/**
	 * Retrieve and return a localized error message reported by the server. The
	 * error passed in the input stream is a translation lookup key followed by
	 * a formatting argument string.
	 *
	 * @param   istr     The input stream from which to read an error ID and
	 * data bytes.
	 * @param   clients  The current ClientList
	 *
	 * @return  The resulting translated string if successful; a default error
	 * message identifying the room label otherwise.
	 */
	public static String getErrorMsg(DataInputStream istr, ClientList clients) {
		// The label is fetched before reading so the fallback message can still name it when the
		// payload cannot be read.
		String label = LabelProps.get(clients, "Label.group");
		try {
			// The server sends the key first and the argument second; the label becomes the first
			// format argument and the server argument the second.
			String msg = istr.readUTF();
			String arg = istr.readUTF();
			return i18n.getString(msg, label, arg);
		} catch (IOException iox) {
			return "Unknown " + label + " error:" + iox;
		}
	}

	/**
	 * Retrieve and return a localized error message reported by the server. The
	 * error passed in the event data is a translation lookup key followed by
	 * a formatting argument string.
	 *
	 * @param   evt      The channel data event to read from.
	 * @param   clients  The current ClientList
	 *
	 * @return  The resulting translated string if successful; a default error
	 * message identifying the room label if the message could not be parsed;
	 * <code>null</code> if the event stream could not be read or closed.
	 */
	public static String getErrorMsg(ChannelDataEvent evt, ClientList clients) {
		try {
			// The inner helper catches its own read errors, so null is returned only when opening
			// or closing the event stream fails.
			DataInputStream istr = evt.read();
			String msg = getErrorMsg(istr, clients);
			istr.close();
			return msg;
		} catch (IOException iox) {
			return null;
		}
	}

	/**
	 * Loads a class by name, reporting a missing class as a
	 * NoClassDefFoundError.
	 *
	 * @param className the name of the class to load
	 *
	 * @return the loaded class
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// The checked exception is rethrown as an Error because the i18n static initializer
			// uses this method and cannot throw checked exceptions.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
