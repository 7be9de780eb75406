package com.dormelio.groupware.directmsg;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <B>Address</B> <br />
 *
 * This represents an address for a Direct Message.  Direct messages, in addition
 * to having the sender's client address also have addresses for the intended
 * recipients and blind carbon copy (BCC) recipients, or a single address
 * for all clients.
 *  <br />
 */
public class Address
{
	private byte type;
	private String name;
	private boolean chair;
	private boolean me;


	public Address(byte type, String name) {
		this(type, name, false, false);
	}

	/**
	 *
	 *
	 * @param type byte
	 * @param name String
	 * @param isChair boolean
	 * @param isMe boolean
	 */
	public Address(byte type, String name, boolean isChair, boolean isMe) {
		this.name = name;
		this.type = type;
		this.chair = isChair;
		this.me = isMe;
	}

	/**
	 *
	 *
	 * @param type byte
	 */
	public void setType(byte type) {
		this.type = type;
	}

	/**
	 *
	 *
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 *
	 *
	 * @return byte
	 */
	public byte getType() {
		return type;
	}

	/**
	 * Returns true if this is the chair.
	 *
	 * @return boolean
	 */
	public boolean isChair()
	{
		return(chair);
	}

	/**
	 * Returns true if this is for the current user
	 *
	 * @return boolean
	 */
	public boolean isMe()
	{
		return(me);
	}

	/**
	 * Encodes this address.
	 *
	 * @param clients ClientList
	 * @param out DataOutputStream
	 *
	 * @exception IOException
	 */
	public void encode(ClientList clients, DataOutputStream out) throws IOException
	{
		ClientInfo ci;
		// The type byte always goes first; a HDR_TO_ALL entry has nothing after it, and decode
		// likewise reads nothing more for that type.
		out.writeByte(type);
		if (type == DirectMsgProtocol.HDR_TO_ALL) {
			return;
		}
		// A client visible in the list is sent as its short address; otherwise -1 flags that the
		// name string follows instead.
		ci = clients.getVisible(name);
		if (ci == null)
		{
			out.writeShort(-1);
			out.writeUTF(name);
		}
		else
			out.writeShort(ci.getAddress());
	}

	/**
	 *
	 *
	 * @param clients ClientList
	 * @param in DataInputStream
	 *
	 * @return Address
	 *
	 * @exception IOException
	 */
	public static Address decode(ClientList clients, DataInputStream in) throws IOException
	{
		String name;
		byte type;
		short addr;
		Chair chair = ChairProtocol.getChair(clients);
		ClientInfo ci;
		boolean isChair = false;
		boolean isMe = false;

		type = in.readByte();
		switch (type)
		{
			// A zero type byte (BODY) ends the address list, so null tells the caller to read the
			// message text next.
			case(DirectMsgProtocol.BODY):
				return(null);
			case(DirectMsgProtocol.HDR_TO_ALL):
				return(new Address(type, ""));
			default:
				addr = in.readShort();
				// A negative address means the sender wrote the name itself rather than a client
				// address.
				if (addr < 0)
					name = in.readUTF();
				else
					if(clients != null) {
						ci = clients.get(addr);
						if(ci == null) {
							// With no matching client the number itself becomes the name, e.g.
							// address 17 gives "17", and the chair and me flags stay false.
							name = Short.toString(addr);
						}
						else {
							name = ci.getDisplayName();
							isChair = chair.contains(ci.getAddress());
							isMe	= ci.isMe();
						}
					}
					else {
						name = Short.toString(addr);
					}
		}

		return(new Address(type, name, isChair, isMe));
	}

	/**
	 * returns a String representation of this address.
	 * @return String
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		switch (type)
		{
			case(DirectMsgProtocol.HDR_FROM):
				buf.append("FROM:");
				break;
			case(DirectMsgProtocol.HDR_TO):
				buf.append("TO:");
				break;
			case(DirectMsgProtocol.HDR_TO_ALL):
				// ALL has no name, so it returns without a prefix or name.
				return("ALL");
			case(DirectMsgProtocol.HDR_BCC):
				buf.append("BCC:");
				break;
		}
		buf.append(name);
		return(buf.toString());
	}
}
