package com.dormelio.groupware.starttime;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * Channel protocol for the session start time; SET_START_TIME is its only command.
 */
public class StartTimeProtocol
	extends JinxProtocolAdapter
{
	public static final String CHANNEL  = "startTime";
	public static final byte PRIORITY	= 3;

	public static final byte SET_START_TIME	= 1;

/**
 * Instantiate a new StartTimeProtocol.  Upon creation, the Start Time channel
 * is defined.
 */
	public StartTimeProtocol()
	{
		defineChannel(CHANNEL, PRIORITY);
	}

/**
 * Get a String representation for a Start Time protocol command byte.
 *
 * @param cmd the command byte
 *
 * @return a String that is a decoded version of the command byte
 */
	public String commandToString(byte cmd)
	{
		String s = null;
		switch (cmd) {
			case SET_START_TIME:
				s = "SetStartTime";
				break;
			default:
				s = "[ unknown start time command - " + cmd + " ]";
				break;
		}
		return s;
	}

/**
 * Turn a command byte and its data from an incoming channel message
 * into a human readable String.
 *
 * @param cmd the command byte of the message
 * @param data the message data following the command byte
 *
 * @return a String the represents the command and its parameters
 */
	public String messageToString(byte cmd, DataInputStream data)
	{
		String s = commandToString(cmd);
		// SET_START_TIME carries one long: the start time in milliseconds relative to when the
		// message is read, positive when the start is still ahead.
		if (cmd == SET_START_TIME) {
			try {
				long delta = data.readLong();
				s += " - " + delta + "mSec";
			} catch (Exception ex) {
				// A payload that cannot be read is reported in the returned string rather than
				// thrown.
				s += " - [ Exception while paring message - " + ex + " ]";
			}
		}
		return s;
	}
}
