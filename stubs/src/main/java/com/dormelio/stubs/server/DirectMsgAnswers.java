package com.dormelio.stubs.server;

import com.dormelio.groupware.directmsg.DirectMsgProtocol;

/**
 * STAND-IN for the server side of direct messaging ({@link DirectMsgProtocol}) in the stand-in
 * session server: each member that comes onto the "directMessaging" channel gets WELCOME (the
 * server's clock, a long in ms since 1970), which sets the time base of its message times and its
 * "joined" line. The messages themselves go from member to member (or to all) by the normal relay.
 */
class DirectMsgAnswers extends ArrivalAnswers
{
	DirectMsgAnswers(SessionServer server)
	{
		super(server, DirectMsgProtocol.CHANNEL, DirectMsgProtocol.PRIORITY, DirectMsgProtocol.WELCOME);
	}

	long value()
	{
		return System.currentTimeMillis();
	}
}
