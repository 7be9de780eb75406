package com.dormelio.groupware.web;

import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * Protocol of the shared web tour: the "web" channel. Its commands are sent to the server
 * (address 0), which passes them on to everyone: 1 a pushed URL, 2 the guide's page, 3 the tour
 * closed, 4 a frame move, 5 the tour guide.
 */
public class WebProtocol
	extends JinxProtocolAdapter
{
	/** Name of the web tour channel */
	public static final String CHANNEL = "web";

	/** Priority of the web tour channel */
	public static final byte PRIORITY = 2;

	public WebProtocol()
	{
		defineChannel(CHANNEL, PRIORITY);
	}
}
