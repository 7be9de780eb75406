package com.dormelio.stubs.server;

import com.dormelio.groupware.starttime.StartTimeProtocol;

/**
 * STAND-IN for the server side of the start time protocol ({@link StartTimeProtocol}) in the
 * stand-in session server: each member that joins the "startTime" channel gets SET_START_TIME,
 * the start of the session (the server's -start setting, else when the server started) as
 * milliseconds from now, positive while the start is still ahead.
 */
class StartTimeAnswers extends ArrivalAnswers
{
	/** The server. */
	private final SessionServer server;

	StartTimeAnswers(SessionServer server)
	{
		super(server, StartTimeProtocol.CHANNEL, StartTimeProtocol.PRIORITY, StartTimeProtocol.SET_START_TIME);
		this.server = server;
	}

	long value()
	{
		return server.startTime - System.currentTimeMillis();
	}
}
