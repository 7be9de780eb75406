package com.dormelio.groupware.transfer;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.I18nText;
import com.dormelio.util.StringComparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class implements the command parser for the file transfer protocol.
 */
public class TransferProtocol extends JinxProtocolAdapter
{
	/** Base priority for file transfer operations. */
	public static final byte BASE_PRIORITY = 2;
	public static final String PROPERTY = "transfer.file.access";

	/** Category that transfer library commands belong to. */
	public static final byte CATEGORY = (byte) 0x60;	// 96

	/** Transfer library commands */
	public static final byte CAT_LIB		= (byte) 0x00;		// 0

	/**
	 * <code>[int reqID] [UTF8 name] [attrs]</code> - Request that a file be
	 * loaded into the transfer library.
	 */
	public static final byte LIB_LOAD		= CAT_LIB + (byte) 0x01;			// 1

	/**
	 * <code>[int reqID] [int id] [UTF8 name] [UTF8 mime] [UTF8 owner]
	 * [long length] [long position] [UTF8 auth] [attrs]</code> - Pushing of a
	 * file to the library.
	 */
	public static final byte LIB_PUSH	   = CAT_LIB + (byte) 0x02;		// 2

	/**
	 * <code>[int id] [long offset]</code> - Resume an incomplete transfer at a
	 * given offset.
	 */
	public static final byte LIB_RESUME = CAT_LIB + (byte) 0x03;		// 3

	/**
	 * <code>[int reqID] [int id]</code> - Request that a file be deleted from
	 * the library.
	 */
	public static final byte LIB_DELETE	= CAT_LIB + (byte) 0x04;		// 4

	/**
	 * <code>{ [int id] [UTF8 name] [UTF8 mime] [UTF8 owner] [long length]
	 * [long position] [UTF8 auth] [attrs] }</code> - Synchronize with the
	 * remote library.
	 * <p>
	 * The list is terminated by an entry with an id that is not positive.
	 */
	public static final byte LIB_SYNC	  = CAT_LIB + (byte) 0x05;		// 5

	/** {@code <id>,data} - Streamed data intended for and indicated by <a>id</a> */
	public static final byte LIB_DATA	   = CAT_LIB + (byte) 0x06;		// 6

	/** <a>id,len</a> - Acknowledgement of receipt of <a>len</a> data for <a>id</a>. */
	public static final byte LIB_ACK	   = CAT_LIB + (byte) 0x07;		// 7

	/**
	 * <code>[int id] [byte urgency]</code> - Set a load as urgent.
	 */
	public static final byte LIB_URGENT = CAT_LIB + (byte) 0x08;		// 8

	/**
	 * <code>{ [int id] [byte pct] [n x [short ct]] }</code> - Status report for
	 * transfers, terminated by an id that is not positive.
	 */
	public static final byte LIB_STATUS = CAT_LIB + (byte) 0x0a;		// 10

	/** <code>[int reqID] [int id]</code> - Response opcode from successful transaction */
	public static final byte LIB_OK		 = CAT_LIB + (byte) 0x0b;		// 11

	/** <code>[int reqID] [error]</code> - Response opcode from unsuccessful transaction */
	public static final byte LIB_ERROR  = CAT_LIB + (byte) 0x0f;		// 15

	/** Authoritative ID allocation commands */
	public static final byte CAT_ID = (byte) 0x20;			// 32
	/**
	 * Layouts as decoded below: ID_REQUEST is [int seq] [UTF8 dh]; ID_ASSIGN is [int seq] [int id]
	 * [UTF8 dh]; ID_ERROR is [int seq] [UTF8 message key].
	 */
	public static final byte ID_REQUEST	  = CAT_ID + (byte) 0x01;	// 33
	public static final byte ID_ASSIGN	  = CAT_ID + (byte) 0x02;	// 34
	public static final byte ID_ERROR		= CAT_ID + (byte) 0x0f;	// 47

	/** Percent status markers */
	public static final int STATUS_PERCENT[] = { 50 - 1, 75 - 1, 95 - 1, 100 - 1, 100 };

	/** Receive window timing and size bounds. */
	public static final long WINDOW_MSEC = 3000L;
	/**
	 * Passed, with WINDOW_MSEC, to every RecvWindow an entry creates.
	 */
	public static final int WINDOW_MIN = 1024;
	public static final int WINDOW_MAX = 32768;

	private I18n i18n = new I18n(this);
	private TransferResponder responder = new TransferResponder();

	/**
	 * The chair gives a participant access to load files through the File Sharing column.
	 */
	public TransferProtocol()
	{
		defineProperty(PROPERTY, ControlProtocol.CLIENT_SCOPE, Boolean.FALSE);
	}

	/***************************************************************************
	 * Convert the command to a printable string. This is intended to be used
	 * for debugging purposes when examining streams of commands in detail.
	 *
	 * @param cmd The command to convert.
	 * @return A string representing the command.
	 ***************************************************************************/
	public String commandToString(byte cmd)
	{
		switch (cmd) {
			case LIB_LOAD:
				return "Library Load";
			case LIB_PUSH:
				return "Library Push";
			case LIB_RESUME:
				return "Library Resume";
			case LIB_DELETE:
				return "Library Delete";
			case LIB_SYNC:
				return "Library Sync";
			case LIB_DATA:
				return "Library Data";
			case LIB_ACK:
				return "Library Ack";
			case LIB_URGENT:
				return "Library Urgent";
			case LIB_STATUS:
				return "Library Status";
			case LIB_OK:
				return "Library OK";
			case LIB_ERROR:
				return "Library Error";
			case ID_REQUEST:
				return "ID Request";
			case ID_ASSIGN:
				return "ID Assign";
			case ID_ERROR:
				return "ID Error";
			default:
			}

		// Codes with no case, such as 9 or 12 to 14, fall through to this text.
		return "*** UNKNOWN COMMAND - " + cmd + " ***";
	}

	/***************************************************************************
	 * Convert the message to a printable string.
	 *
	 * @param cmd The command that was received
	 * @param str The data stream.
	 * @return A string describing the contents of the message.
	 ***************************************************************************/
	public String messageToString(byte cmd, DataInputStream str)
	{
		String desc = commandToString(cmd);

		// Any read failure, including a truncated message, stops decoding. The text built so far
		// is kept, with the exception appended.
		try {
			int seq;
			String name;
			Map attrs;

			switch (cmd) {
				case LIB_LOAD:
					seq = str.readInt();
					name = str.readUTF();
					attrs = readAttrs(str);
					desc += " - Request-" + seq + ": " + name + " " + formatAttrs(attrs);
					break;
				case LIB_PUSH:
					seq = str.readInt();

					int id = str.readInt();
					name = str.readUTF();
					String type = str.readUTF();
					String owner = str.readUTF();
					long length = str.readLong();
					long position = str.readLong();
					String auth = str.readUTF();
					attrs = readAttrs(str);

					desc += " - Request " + seq + " [" + id + "(" + auth + "):" + name +
						"(" + owner + "," + type + "," + position + "/" + length + ")]" +
						formatAttrs(attrs);
					break;
				case LIB_RESUME:
					id = str.readInt();
					position = str.readLong();

					desc += " - ID " + id + ", from offset " + position;
					break;
				case LIB_DELETE:
					seq = str.readInt();
					id = str.readInt();

					desc += " - Request-" + seq + ",ID=" + id;
					break;
				case LIB_SYNC:
					desc += ":";

					// Entries run until an id of 0 or less; that terminating id is consumed.
					for (int pos = str.readInt(); pos > 0; pos = str.readInt()) {
						name = str.readUTF();
						type = str.readUTF();
						owner = str.readUTF();
						length = str.readLong();
						position = str.readLong();
						auth = str.readUTF();
						attrs = readAttrs(str);

						desc += "\n    [" + pos + "(" + auth + "): " + name + "(" + owner +
							"," + type + "," + position + "/" + length + ")]" + formatAttrs(attrs);
					} // end for

					break;
				case LIB_DATA:
					// The bytes still available after the id are reported as the data length.
					desc += " - ID=" + str.readInt() + "," + str.available() +
						" bytes of data";
					break;
				case LIB_ACK:
					desc += " - ID=" + str.readInt() + "," + str.readInt() +
						" bytes received.";
					break;
				case LIB_URGENT:
					desc += " - ID=" + str.readInt() + " (" + str.readByte() + ")";
					break;
				case LIB_STATUS:
					StringBuffer buf = new StringBuffer(desc);
					buf.append(":");

					for (int pos = str.readInt(); pos > 0; pos = str.readInt()) {
						// Signed byte: 100 is complete, 0 to 99 is loading, and negative is
						// incomplete, shown by magnitude. For example, -30 prints incomplete(30).
						int percent = str.readByte();
						buf.append("\n    [");
						buf.append(pos);
						buf.append("(");

						if (percent == 100) {
							buf.append("complete,");
						} else if (percent >= 0) {
							buf.append("loading(");
							buf.append(percent);
							buf.append("),");
						} else {
							buf.append("incomplete(");
							buf.append(-percent);
							buf.append("),");
						} // end if-else

						// The number of shorts per record equals STATUS_PERCENT.length, so sender
						// and reader must agree on that array.
						for (int i = 0; i < STATUS_PERCENT.length; i++) {
							percent = str.readShort();

							if (i != 0)
								buf.append("/");

							buf.append(percent);
						} // end for

						buf.append(")]");
					} // end for

					desc = buf.toString();
					break;
				case LIB_OK:
					seq = str.readInt();
					id = str.readInt();
					desc += " - Request-" + seq + ", ID=" + id;
					break;
				case LIB_ERROR:
					seq = str.readInt();

					I18nMessage err = new I18nMessage(str);

					desc += " - Request-" + seq + ": " + err;
					break;
				case ID_REQUEST:
					seq = str.readInt();

					String dh = str.readUTF();

					desc += " - seq=" + seq + ", dh='" + dh + "'";
					break;
				case ID_ASSIGN:
					seq = str.readInt();
					id = str.readInt();
					dh = str.readUTF();

					desc += " - seq=" + seq + ", ID=" + id + ", dh='" + dh + "'";
					break;
				case ID_ERROR:
					seq = str.readInt();

					String msg = str.readUTF();

					// msg is a message key resolved through this protocol's I18n.
					desc += " - seq=" + seq + ", " + ((I18nText) i18n).getString(msg);
					break;
				default:
				} // end switch
		} catch (IOException ex) {
			desc += " - " + ex + " while decoding message.";
		} // end try-catch

		return desc;
	}

	/***************************************************************************
	 * Read an attributes map from a data input stream.
	 *
	 * @param str DataInputStream
	 * @return Map
	 * @throws IOException
	 ***************************************************************************/
	public static Map readAttrs(DataInputStream str) throws IOException
	{
		// Attributes come back sorted by name with StringComparator. A repeated name keeps its
		// last value.
		TreeMap map = new TreeMap(new StringComparator());
		// A count of 0 or less yields an empty map.
		int n = str.readInt();

		for (int i = 0; i < n; i++) {
			String nm = str.readUTF();
			String val = str.readUTF();

			map.put(nm, val);
		} // end for

		return map;
	}

	/***************************************************************************
	 * Write an attributes map to a data output stream.
	 *
	 * @param str DataOutputStream
	 * @param attrs Map
	 * @throws IOException
	 ***************************************************************************/
	public static void writeAttrs(DataOutputStream str, Map attrs)
		throws IOException
	{
		// Writes the count first, then name/value pairs, matching readAttrs. Every key and value
		// must be a String, and writeUTF limits each to 65535 encoded bytes.
		str.writeInt(attrs.size());

		for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String nm = (String) e.getKey();
			String val = (String) e.getValue();

			str.writeUTF(nm);
			str.writeUTF(val);
		} // end for
	}

	/***************************************************************************
	 * @param attrs Map
	 * @return String
	 ***************************************************************************/
	private String formatAttrs(Map attrs)
	{
		StringBuffer buf = new StringBuffer();
		// An empty map gives an empty string; otherwise the output looks like [a=1,b=2].
		char sep = '[';

		for (Iterator i = attrs.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String nm = (String) e.getKey();
			String val = (String) e.getValue();

			buf.append(sep);
			buf.append(nm);
			buf.append('=');
			buf.append(val);

			sep = ',';
		} // end for

		if (sep != '[')
			buf.append("]");

		return buf.toString();
	}

	/**
	 * Return the user data responder for this protocol.
	 */
	public ProtocolResponder getResponder()
	{
		return responder;
	}
}
