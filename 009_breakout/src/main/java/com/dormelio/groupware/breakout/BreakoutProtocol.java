package com.dormelio.groupware.breakout;

import com.dormelio.groupware.LabelProps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Constants and static methods for managing the breakout conference protocol.
 */
public class BreakoutProtocol
	extends JinxProtocolAdapter
{
	//---------------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------------

	/** Message channel name */
	public static final String CHANNEL = "breakout";	// $NON-NLS-1$

	/** Message channel priority */
	public static final byte PRIORITY = 2;

	/** Property name */
	public static final String LAST_PROP = "breakout.last";	// $NON-NLS-1$

	// Commands...

	/** Create room command */
	// - String room name
	// - boolean transient
	// - short count, short[] client addresses
	public static final byte CREATE_ROOM = 1;

	/** Delete room command */
	// - short room number
	public static final byte DELETE_ROOM = 2;

	/** Move clients to room command */
	// - short room number to move to
	// - short count, short[] client addresses
	public static final byte JOIN_ROOM = 3;

	/** Rename room command */
	// - short room number
	// - String new name
	public static final byte RENAME_ROOM = 4;

	/** Initiate a client re-join conference connection */
	public static final byte REJOIN = 16;

	/** Initiate re-distribution from main conference */
	// - boolean includeModerators
	public static final byte REDISTRIBUTE = 17;

	/** An error occurred executing a command */
	// - String error message
	// - String parameter substitution
	public static final byte ERROR = (byte) 0xFF;



	//---------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------

	/**
	 * Constructs a new instance of BreakoutProtocol.
	 */
	public BreakoutProtocol()
	{
		// Each instance registers the "breakout" channel at priority 2, so every adapter created
		// for a client carries that channel definition.
		defineChannel(CHANNEL, PRIORITY);
	}



	//---------------------------------------------------------------------------
	// JinxProtocolAdapter Implementation
	//---------------------------------------------------------------------------

	/**
	 * Converts a command byte into a string which represents its symbolic value.
	 *
	 * @param cmd command byte
	 * @return string symbolic value of command
	 */
	@Override
	public String commandToString(byte cmd)
	{
		// ERROR is (byte) 0xFF, which is -1 as a signed byte, so it matches cmd directly; an
		// unlisted code such as 0x80 falls to the default and prints as -128.
		switch (cmd)
		{
			case CREATE_ROOM:	return "CreateRoom";	// $NON-NLS-1$
			case DELETE_ROOM:	return "DeleteRoom";	// $NON-NLS-1$
			case JOIN_ROOM:		return "JoinRoom";		// $NON-NLS-1$
			case RENAME_ROOM:	return "RenameRoom";	// $NON-NLS-1$
			case REJOIN:		return "Rejoin";		// $NON-NLS-1$
			case REDISTRIBUTE:	return "Redistribute";	// $NON-NLS-1$
			case ERROR:			return "Error";			// $NON-NLS-1$
			default:
				return "***** UNKNOWN BREAKOUT COMMAND CODE " + cmd + " *****"; // $NON-NLS-1$ // $NON-NLS-2$
		}
	}

	/**
	 * Generates a descriptive string based on a protocol command and the associated
	 * message data.
	 *
	 * @param cmd command byte
	 * @param input input stream containing the message data
	 * @return descriptive string
	 */
	@Override
	public String messageToString(byte cmd, DataInputStream input)
	{
		// Each case reads fields in exactly the order BreakoutBean writes them, so a change to
		// either side must change both. REJOIN and unlisted commands append nothing after the
		// name.
		StringBuffer desc = new StringBuffer(commandToString(cmd));

		try
		{
			// Counters are short to match the short count field; a zero or negative count reads no
			// addresses.
			short i;
			short count;

			switch (cmd)
			{
				case CREATE_ROOM:
					desc.append(" - ");							// $NON-NLS-1$
					desc.append(input.readUTF());
					// The parenthesis opened here is closed after the address list, e.g.
					// "CreateRoom - Lab (transient,5,7)".
					desc.append(input.readBoolean() ? " (transient" : " (permanent");	// $NON-NLS-1$ // $NON-NLS-2$
					count = input.readShort();
					for (i = 0; i < count; i++)
					{
						desc.append(",");						// $NON-NLS-1$
						desc.append(input.readShort());
					}
					desc.append(")");							// $NON-NLS-1$
					break;

				case DELETE_ROOM:
					desc.append(" - ");							// $NON-NLS-1$
					desc.append(input.readShort());
					break;

				case JOIN_ROOM:
					desc.append(" - ");							// $NON-NLS-1$
					desc.append(input.readShort());
					// The first address follows ": " and later ones follow ",", e.g. room 3 with
					// clients 5 and 7 gives "JoinRoom - 3: 5,7"; a count of 0 gives "JoinRoom -
					// 3".
					String separator = ": ";					// $NON-NLS-1$
					count = input.readShort();
					for (i = 0; i < count; i++)
					{
						desc.append(separator);
						desc.append(input.readShort());
						separator = ",";						// $NON-NLS-1$
					}
					break;

				case RENAME_ROOM:
					desc.append(" - ");							// $NON-NLS-1$
					desc.append(input.readShort());
					desc.append(" -> '");						// $NON-NLS-1$
					desc.append(input.readUTF());
					desc.append("'");							// $NON-NLS-1$
					break;

				case REDISTRIBUTE:
					if (input.readBoolean())
						desc.append(" - include moderators");	// $NON-NLS-1$
					else
						desc.append(" - except moderators");	// $NON-NLS-1$
					break;

				case ERROR:
					desc.append(" - ");							// $NON-NLS-1$
					// No client list is available here, so null is passed for the label lookup.
					desc.append(getErrorMsg(input, null));
					break;
			}
		}
		catch (IOException ex)
		{
			// A short or damaged payload keeps the text built so far and appends the exception, so
			// describing a message never throws.
			desc.append(" - *** EXCEPTION '");					// $NON-NLS-1$
			desc.append(ex);
			desc.append("' ***");								// $NON-NLS-1$
		}

		return desc.toString();
	}



	//---------------------------------------------------------------------------
	// Protocol Methods
	//---------------------------------------------------------------------------

	/**
	 * Build a localized string from a DataInputStream representing an error
	 * response from the server.
	 * 
	 * @param istr input stream
	 * @param clients client list
	 * @return error message string
	 */
	public static String getErrorMsg(DataInputStream istr, ClientList clients)
	{
		// The label is fetched before reading so the fallback text below can still name it when
		// the read fails.
		String label = LabelProps.get(clients, "Label.group");	// $NON-NLS-1$
		try
		{
			String msg = istr.readUTF();
			String arg = istr.readUTF();
			// The first string is the message key; the label and the second string fill its
			// substitution parameters.
			return i18n.getString(msg, label, arg);
		}
		catch (IOException iox)
		{
			return "Unknown "+label+" error:"+iox;
		}
	}

	/**
	 * Build a localized string from a ChannelDataEvent representing an error
	 * response from the server.
	 * 
	 * @param cde ChannelDataEvent to examine
	 * @param clients client list
	 * @return error message string
	 */
	public static String getErrorMsg(ChannelDataEvent cde, ClientList clients)
	{
		try
		{
			DataInputStream istr = cde.read();

			String msg = getErrorMsg(istr, clients);
			istr.close();
			return msg;
		}
		catch (IOException iox)
		{
			// Read errors on the payload are already turned into text by the stream overload, so
			// null here comes only from opening or closing the event's stream.
			return null;
		}
	}



	//---------------------------------------------------------------------------
	// Internal Routines
	//---------------------------------------------------------------------------

	/** Localized strings for the breakout protocol */
	public static I18n i18n = new I18n(BreakoutProtocol.class);
}
