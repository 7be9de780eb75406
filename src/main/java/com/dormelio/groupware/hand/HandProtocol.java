package com.dormelio.groupware.hand;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * This class and its associated constants define the client-server
 * communication for the hand property, letting participants request that
 * the chair notice them
 *
 */
public class HandProtocol
	extends JinxProtocolAdapter
{

	/** Raise hand - put my hand in the air */
	public final static byte RAISE_HAND = 1;

	/** Lower my hand */
	public final static byte LOWER_HAND = 2;

	/** Lower all hands - stop all participation, chair only */
	public final static byte LOWER_ALL_HANDS = 3;

	/** Lower group hands - lower all hands in one group */
	public final static byte LOWER_GROUP_HANDS = 4;

	/** Emoticons (private use only within client) */
	public final static char EMOTION_NONE = ' ';
    /**
     * These characters are switch labels in HandInfoColumn, so each must differ from the others
     * and from EMOTION_NONE.
     */
    public final static char EMOTION_LAUGH = 'l';
    public final static char EMOTION_CLAP = 'c';
    public final static char EMOTION_CONFUSED = '?';
    public final static char EMOTION_ANGRY = 'a';

	/** Client property for hand participation index (Short) */
	public final static String PROPERTY = "hand.index";

	/** Room property for number of hands raised (Short) */
	public final static String COUNT_PROPERTY = "hand.count";
    /** Client property for showing the emoticon */
    public final static String EMOTION_PROPERTY = "hand.emotion";
	/** Client property for notifying the chair of arrivals */
	public final static String NOTIFY_ON_JOIN_PROPERTY = "hand.notifyOnJoin";

	/** Name of the associated channel */
	public final static String CHANNEL = "hand";

	/** Priority of the associated channel */
	public final static byte PRIORITY = 2;

	/** Value meaning no hand is raised */
	public final static short NONE = 0;

	/** String representations of the commands above */
	private final static String [] COMMANDS = {
		"RaiseHand",
		"LowerHand",
		"LowerAllHands",
		"LowerGroupHands"
	};


	/**
	 * Create an instance of this protocol, defining the channel and the
	 * properties that we're responsible for.
	 */
	public HandProtocol()
	{
		super();

		/*
		 * Define the channel that this protocol works
		 */
		defineChannel(CHANNEL, PRIORITY);

		/*
		 * Define the client property for the hand participation index
		 */
		defineProperty(PROPERTY, ControlProtocol.CLIENT_SCOPE,
			new Short(NONE));

		/*
		 * Define the room property for the number of hands raised
		 */
		defineProperty(COUNT_PROPERTY, ControlProtocol.GLOBAL_SCOPE,
			new Short(NONE));

	    /*
	     * Define the client property for the hand emoticon
	     */
	    defineProperty(EMOTION_PROPERTY, ControlProtocol.CLIENT_SCOPE,
	        new Character(EMOTION_NONE));

		/*
		 * Define the property for notifying the chair when I
		 * arrive in the room
		 */
		defineProperty(NOTIFY_ON_JOIN_PROPERTY, ControlProtocol.GLOBAL_SCOPE,
			Boolean.FALSE);
	}


	/**
	 * Display the command string
	 */
	public String commandToString(byte command)
	{
		try {
			// Commands are numbered from 1, so command 1 maps to index 0. A command of 0 or above
			// 4 throws, is caught, and falls through to the invalid text. Keep COMMANDS in the
			// same order as the constants.
			return COMMANDS[command - 1];
		} catch (Exception ex) { }
		return "[ invalid hand protocol command - " + command + " ]";
	}

	/**
	 * Return the String representation of the message
	 */
	public String messageToString(byte command, DataInputStream in)
	{
		String s = commandToString(command);
		switch (command)
		{
			// Only these two commands carry a short after the command byte: a client address for
			// LOWER_HAND and a group ID for LOWER_GROUP_HANDS. Reading it consumes the stream.
			case LOWER_HAND:
			case LOWER_GROUP_HANDS:
				try {
					s += " - " + in.readShort();
				} catch (Exception ex) {
					s += " - **** encoding error ****";
				}
		}
		return s;
	}


	/**
	 * Static that returns true if the hand is raised for a given client
	 */
	public static boolean isHandRaised (ClientInfo info)
	{
		short hand = info.getProperty(PROPERTY, NONE);
		// Any non-zero index counts as raised. A client without the property reads as NONE, so it
		// counts as lowered.
		return (hand != NONE) ? true : false;
	}
}
