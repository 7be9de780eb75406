package com.dormelio.stubs.server;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.whiteboard.module.WhiteboardInfoColumn;
import com.dormelio.groupware.whiteboard.responder.WhiteboardResponder;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolProp;

/**
 * STAND-IN for the whiteboard server of the live session server. The project's
 * {@link WhiteboardResponder} holds most of it: joined at address 0 on the "whiteboardCommand"
 * and "whiteboardData" channels, it answers a joining client's screen synch with the
 * conference's screens and client ids, takes each client's changes into its own model and sends
 * them on to the others, and passes the chair's screen changes and follow-instructor setting to
 * its group. No protocol class of the whiteboard declares its members' shared properties, so
 * this declares them: who may use the whiteboard ("whiteboardFloor", set by the chair in the
 * participant list) and who is using it ("whiteboardActive"), per member, off by default.
 * Whoever holds the chair is given the floor.
 */
class WhiteboardAnswers extends WhiteboardResponder
{
	WhiteboardAnswers(SessionServer server)
	{
		super(null);
		server.declare(new JinxProtocolProp(WhiteboardInfoColumn.ACCESS_PROPERTY, ControlProtocol.CLIENT_SCOPE, Boolean.FALSE));
		server.declare(new JinxProtocolProp(WhiteboardInfoColumn.ACTIVE_PROPERTY, ControlProtocol.CLIENT_SCOPE, Boolean.FALSE));
	}

	public void join(Connection c, String channelPrefix)
	{
		super.join(c, channelPrefix);
		c.getClientList().addPropertyChangeListener(ChairProtocol.PROPERTY, e -> {
			short[] chairs = ChairProtocol.getChair(c).getAddresses();

			for (int i = 0; i < chairs.length; i++) {
				ClientInfo ci = c.getClientList().get(chairs[i]);

				if (ci != null) {
					ci.setProperty(WhiteboardInfoColumn.ACCESS_PROPERTY, Boolean.TRUE);
				}
			}
		});
	}
}
