/*
 * Sets up the direct messaging channel, its command codes and address type tags, and its
 * floor-access, active and monitored properties. encode and decode are inverses. A message is
 * written as the sender address, then each recipient address, then a BODY tag and the UTF text.
 * messageToString decodes a received command into readable text for display and uses the client
 * list given to setClientList.
 */
package com.dormelio.groupware.directmsg;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;
import java.util.Collection;
import java.util.Iterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DirectMsgProtocol extends JinxProtocolAdapter
{
	public static final byte DIRECT_MESSAGE = (byte)1;
	public static final byte WELCOME = (byte)2;

	/**
	 * BODY is not an address type; its zero tag ends the address list before the text.
	 */
	public static final byte BODY = (byte)0;
	public static final byte HDR_FROM = (byte)1;
	public static final byte HDR_TO = (byte)2;
	public static final byte HDR_TO_ALL = (byte)3;
	public static final byte HDR_BCC = (byte)4;

	public static final String CHANNEL = "directMessaging";
	public static final byte PRIORITY = (byte)2;
	public static final String ACCESS_PROPERTY = "directMessagingFloor";
	public static final String ACTIVE_PROPERTY = "directMessagingActive";
	public static final String MONITORED_PROPERTY = "directMessagingMonitored";
	private ClientList clients = null;

	public DirectMsgProtocol() {
		// The defaults leave floor access off and monitoring on.
		this(false, true);
	}

	public DirectMsgProtocol(boolean dftAccess, boolean monitored) {
		defineChannel(CHANNEL, PRIORITY);
		// Floor access and the active flag are per client; monitored is one global value.
		defineProperty(ACCESS_PROPERTY, ControlProtocol.CLIENT_SCOPE,
				dftAccess ? Boolean.TRUE : Boolean.FALSE);
		defineProperty(ACTIVE_PROPERTY, ControlProtocol.CLIENT_SCOPE, Boolean.FALSE);
		defineProperty(MONITORED_PROPERTY, ControlProtocol.GLOBAL_SCOPE,
				monitored ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setClientList(ClientList list) {
		// Used only when messageToString decodes addresses, to turn numeric client addresses into
		// names.
		clients = list;
	}

	public String commandToString(byte cmd)
	{
		switch (cmd)
		{
			case(DIRECT_MESSAGE):
				return("DirectMessage");
			case(WELCOME):
				return("Welcome");
			default:
				return("Invalid direct messaging protocol command - " + cmd);
		}
	}

	public String messageToString(byte cmd, DataInputStream in)
	{
		String result;
		Date dt;
		String command = commandToString(cmd);
		long gmt;
		DateFormat fmt;

		try {

			switch (cmd)
			{
				case(DIRECT_MESSAGE):
					DirectMessage msg = decode(in, clients);
					result = command + " - " + msg;
					break;
				case(WELCOME):
					// The welcome payload is a long holding milliseconds since the epoch,
					// formatted in the JVM's default time zone.
					gmt = in.readLong();
					dt  = new Date(gmt);
					fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					result = command + " - " + fmt.format(dt);
					break;
				default:
					result = command;
			}
			return(result);
		}
		catch (IOException ex) {
			// A read failure returns fixed text instead of propagating.
			result = command + " - [ IO Exception decoding message ]";
			return result;
		}
	}
/**
* Encode the direct message to be transmitted
*
* @param clients list of clients
* @param out output stream to write to
* @param msg Direct Message to encode
*/
	public static void encode(DataOutputStream out, ClientList clients,
			DirectMessage msg) throws IOException {
		Address addr;
		Address from = msg.getOriginator();
		Collection addrs = msg.getRecipients();
		Iterator i = addrs.iterator();

		// The sender is written before any recipient; writeUTF throws NullPointerException for
		// null text and UTFDataFormatException above 65535 encoded bytes.
		from.encode(clients, out);
		while (i.hasNext()) {
			addr = (Address)i.next();
			addr.encode(clients, out);
		}
		out.writeByte(BODY);
		out.writeUTF(msg.getText());
	}
/**
* decode this direct message from the input stream
*
* @param in input stream to read from
* @param clients list of clients
*/
	public static DirectMessage decode(DataInputStream in, ClientList clients)
						throws IOException {

		DirectMessage msg = new DirectMessage();
		Address addr;

		// Address.decode returns null at the BODY tag, which ends the loop; the sender is stored
		// through addAddress by its HDR_FROM type. The timestamp and the seen and included flags
		// are not sent and keep their defaults.
		while ((addr = Address.decode(clients, in)) != null) {
			msg.addAddress(addr);
		}
		msg.setText(in.readUTF());
		return(msg);
	}
}
