package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Event which is passed up to Connection objects interested in knowing
 * when a Connection is enabled or disabled.
 */

public class ConnectionEvent extends EventObject {

	//////////////////////////////////////////////////////////////////////
	//  CONSTANTS
	//////////////////////////////////////////////////////////////////////

	/**
	 * The physical Connection has been established with the specified
	 * host, but no type of client identification message has yet been
	 * sent to the host, or the host has not yet responded.
	 */
	public static final byte ESTABLISHED    = (byte) 1;

	/**
	 * The Connection is fully enabled - i.e., it has successfully sent
	 * some type of client identification message and the remote host
	 * has responded in kind.
	 */
	public static final byte ENABLED        = (byte) 2;

	/**
	 * The Connection has been closed, either by a call to
	 * <code>disconnect()</code> or by a disconnect initiated at
	 * the remote host.
	 */
	public static final byte DISCONNECTED   = (byte) 3;

	/**
	 * An unknown action.
	 */
	public static final byte EOF           = (byte) 4;

	/**
	 * Generic reason code indicating that no reason is known.
	 */
	public static final byte REASON_NONE    = (byte) 0;

	/**
	 * Reason code indicating that a control command was responsible.
	 */
	public static final byte REASON_COMMAND = (byte) 1;

	/**
	 * Reason code indicating that the remote host closed the Connection.
	 */
	public static final byte REASON_REMOTE  = (byte) 2;

	/**
	 * Reason code indicating an error was responsible for the event.
	 */
	public static final byte REASON_ERROR   = (byte) 3;


	//////////////////////////////////////////////////////////////////////
	//  DATA MEMBERS
	//////////////////////////////////////////////////////////////////////

	/**
	 * The address of the remote end of the Connection.
	 * @see #getAddress
	 */
	private short address = JinxAddress.NULL_ADDRESS;

	/**
	 * The name of the Connection that generated the event.
	 * @see #getName
	 */
	private String name   = null;

	/**
	 * The connection state reported by this event.
	 * @see #getAction
	 */
	private byte action   = ESTABLISHED;

	/**
	 * The state before this event.
	 * @see #getPreviousState
	 */
	private byte previous = DISCONNECTED;

	/**
	 * The descriptive reason (if any given).
	 * @see #getReason
	 */
	private byte reason   = REASON_NONE;

	/**
	 * The Transceiver associated with this event.
	 * @see #getTransceiver
	 */
	private Transceiver transceiver = null;

	//////////////////////////////////////////////////////////////////////
	//  METHODS
	//////////////////////////////////////////////////////////////////////

	/**
	 * Construct an event with the specified parameters.
	 */
	public ConnectionEvent(Object source, short addr, String nm, byte what,
		byte prev, byte why, Transceiver tx)
	{
		super(source);
		address     = addr;
		name        = nm;
		action      = what;
		previous    = prev;
		reason      = why;
		transceiver = tx;
	}

	/**
	 * @return  the address of the remote end of the connection.
	 */
	public short getAddress() {
		return address;
	}

	/**
	 * @return  the name of the remote client that has connected.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return  one of the constants:<br><code>
	 *            ESTABLISHED<br>
	 *            ENABLED<br>
	 *            DISCONNECTED<br>
	 *            EOF
	 *          </code>
	 */
	public byte getAction() {
		return action;
	}

	/**
	 * @return  the state before the event occurred.
	 */
	public byte getPreviousState() {
		return previous;
	}

	/**
	 * @return  the reason for the event. This may be one of the constants:
	 *          <ul>
	 *          <li>REASON_NONE
	 *          <li>REASON_COMMAND
	 *          <li>REASON_REMOTE
	 *          <li>REASON_ERROR<br>
	 *          </ul>
	 */
	public byte getReason() {
		return reason;
	}

	/**
	 * @return  the Transceiver associated with this event; may be
	 *            <code>null</code>.
	 */
	public Transceiver getTransceiver() {
		return transceiver;
	}

	/**
	 * @return  a string summary of this event.
	 */
	public String toString() {
		String result = getClass().getName() + " - ";

		switch(action) {
		case ESTABLISHED:
			result += "Established ";
			break;
		case ENABLED:
			result += "Enabled ";
			break;
		case DISCONNECTED:
			result += "Disconnect ";
			break;
		default:
			result += "??? ";
			break;
		}

		result += name + "(" + address + ")";
		return result;
	}
}
