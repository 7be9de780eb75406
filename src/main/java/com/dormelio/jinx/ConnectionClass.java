package com.dormelio.jinx;

import com.dormelio.util.I18n;

/**
 * Class which represents a connection class used for determining how much
 * bandwidth to reserve for various media flows in a transceiver.<p>
 */

public class ConnectionClass {

	//////////////////////////////////////////////////////////////////////
	//  STATIC DATA
	//////////////////////////////////////////////////////////////////////

	/**
	 * Class corresponding to high-speed (28.8kbps) dialup connection.
	 */
	public static final ConnectionClass DIALUP_28K;

	/**
	 * Class corresponding to high-speed (33.6kbps) dialup connection.
	 */
	public static final ConnectionClass DIALUP_33K;

	/**
	 * Class corresponding to high-speed (56kbps) dialup connection.
	 */
	public static final ConnectionClass DIALUP_56K;

	/**
	 * Class corresponding to an ISDN connection.
	 */
	public static final ConnectionClass ISDN;

	/**
	 * Class corresponding to broadband networks (e.g. DSL, cable, satellite).
	 */
	public static final ConnectionClass BROADBAND;

	/**
	 * Class corresponding to a local area network connection.
	 */
	public static final ConnectionClass LAN;

	/**
	 * Array of all client connection classes in order of increasing base
	 * bandwidth.
	 */
	public static final ConnectionClass[] values = new ConnectionClass[6];

	//initialize the classes with their localized display names
	static {
		I18n i18n = new I18n(new Object() {});

		DIALUP_28K = new ConnectionClass(
			i18n.getString("ConnectionClass.dialup28.8"), 25000, 25000, 28800
		);

		DIALUP_33K = new ConnectionClass(
			i18n.getString("ConnectionClass.dialup33.6"), 30000, 30000, 33600
		);

		DIALUP_56K = new ConnectionClass(
			i18n.getString("ConnectionClass.dialup56"),   30000, 52000, 56000
		);

		ISDN       = new ConnectionClass(
			i18n.getString("ConnectionClass.isdn"),       60000, 60000, 64000
		);

		BROADBAND  = new ConnectionClass(
			i18n.getString("ConnectionClass.broadband"),  250000, 250000, 1000000
		);

		LAN        = new ConnectionClass(
			i18n.getString("ConnectionClass.lan"),          1000000, 1000000, 10000000
		);

		values[0] = DIALUP_28K;
		values[1] = DIALUP_33K;
		values[2] = DIALUP_56K;
		values[3] = ISDN;
		values[4] = BROADBAND;
		values[5] = LAN;
	}


	//////////////////////////////////////////////////////////////////////
	//  INSTANCE DATA
	//////////////////////////////////////////////////////////////////////

	/**
	 * The connection class name for menu purposes, stripped of display
	 * mnemonics.  This is equal to the string representation of the object.
	 */
	private String name;

	/**
	 * The connection class name for menu purposes, with mnemonics still in
	 * place.
	 */
	private String menu;

	/**
	 * Maximum bandwidth that a transceiver is permitted to use for media
	 * transmissions, in bits per second.
	 */
	private int xmit;

	/**
	 * Maximum bandwidth that a transceiver is permitted to use for media
	 * receptions, in bits per second.
	 */
	private int recv;

	/**
	 * "Base" bandwidth for optimal layer selection in video and audio
	 * transmissions.
	 */
	private int base;


	//////////////////////////////////////////////////////////////////////
	//  METHODS
	//////////////////////////////////////////////////////////////////////

	/**
	 * Constructs a ConnectionClass with the specified parameters.
	 * @param   name    class name for menu use (may contain mnemonic)
	 * @param   xmit    the bandwidth available for transmits, in bps
	 * @param   recv    the bandwidth available for receives, in bps
	 * @param   base    the <i>base</i> bandwidth for optimal layer
	 *                    selection when transmitting
	 */
	private ConnectionClass(String name, int xmit, int recv, int base) {
		this.name = stripMnemonic(name);
		this.menu = name;
		this.xmit = xmit;
		this.recv = recv;
		this.base = base;
	}

	/**
	 * @return   the maximum available reception bandwidth, usually for
	 *             limiting incoming video layer selection.
	 */
	public int getRecvBandwidth() {
		return recv;
	}

	/**
	 * @return   the maximum available transmission bandwidth, for limiting
	 *             capture device settings.
	 */
	public int getXmitBandwidth() {
		return xmit;
	}

	/**
	 * @return   the "base" bandwidth for video and audio layer selection.
	 */
	public int getBaseBandwidth() {
		return base;
	}

	/**
	 * @return  the string representation of this ConnectionClass.
	 */
	public String toString() {
		return name;
	}

	/**
	 * @return  the menu name for this ConnectionClass, possibly including
	 *            mnemonic character.
	 */
	public String getMenuText() {
		return menu;
	}

	/**
	 * Returns a ConnectionClass for the specified string name/number.
	 */
	public static ConnectionClass getConnectionClass(String name) {
		return getConnectionClass(name, false);
	}

	/**
	 * Returns a ConnectionClass for the <code>name</code> parameter.
	 * If <code>name</code> is a number, then <code>server</code>
	 * indicates how the number should be interpreted.
	 *
	 * @param  name     (presumably) a string describing a pre-defined
	 *                    connection class or a decimal representation of the
	 *                    base connection class bandwidth.
	 * @param  server   if <code>true</code>, return class w/maximum bandwidth
	 *                    set to the value of <code>name</code> if it is a
	 *                    number.
	 */
	public static ConnectionClass getConnectionClass(String name, boolean server) {

		try {
			int base = Integer.parseInt(name);
			if(server)
				return getServerConnectionClass(base);
			else
				return getConnectionClass(base);
		}
		catch (NumberFormatException e) {
		}

		for (int i = 0; i < values.length; i++) {
			if (name.equals(values[i].toString())) {
				return values[i];
			}
		}

		return null;
	}

	/**
	 * Returns a ConnectionClass based on the specified base bandwidth.
	 * @param   base    the base bandwidth, in bits per second.
	 */
	public static ConnectionClass getConnectionClass(int base) {
		for (int i = 0; i < values.length; i++) {
			if (base <= values[i].getBaseBandwidth()) {
				if (i == 0) {
					return values[i];
				}
				else {
					int dUpper = values[i].getBaseBandwidth() - base;
					int dLower = base - values[i - 1].getBaseBandwidth();

					if (dUpper < dLower) {
						return values[i];
					}
					else {
						return values[i - 1];
					}
				}
			}
		}

		return values[values.length - 1];
	}

	/**
	 * Returns a ConnectionClass whose transmit, receive and base bandwidths
	 * are all set to the specified value.
	 */
	public static ConnectionClass getServerConnectionClass(int base) {
		return new ConnectionClass("" + base, base, base, base);
	}

	/**
	 * Strips the mnemonic character from the <code>name</code> parameter
	 * for use as a display name.
	 */
	private String stripMnemonic(String text) {
		StringBuffer buf = null;
		int last = 0;
		int idx = 0;

		while ((idx = text.indexOf('&', last)) >= 0) {

			if (buf == null) {
				buf = new StringBuffer();
			}

			buf.append(text.substring(last, idx));
			last = idx + 1;
		}

		if (buf == null) {
			return text;
		}
		else {
			buf.append(text.substring(last));
		}

		return buf.toString();
	}
}
