package com.dormelio.groupware.transfer;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;
import java.util.HashMap;

/**
 * Protocol responder that maintains a transfer library context for each
 * joined channel.
 */
public class TransferResponder implements ProtocolResponder
{
	private Connection client = null;
	/**
	 * Maps channel name to Context. join skips names already present, so each channel has at most
	 * one context.
	 */
	private HashMap contexts = new HashMap();

	/**
	 * Private class to maintain context information for each channel.
	 */
	class Context implements ChannelListener
	{
		Connection client;
		Channel chnl;
		ResponderTransferLibrary lib;

		/**
		 * Create a new context for a channel and its associated transfer library.
		 */
		public Context(Connection connection, String channel)
		{
			client = connection;
			lib = new ResponderTransferLibrary();

			try {
				// On failure the error is logged, and the context is left without a channel,
				// protocol or library channel.
				chnl = connection.acquireChannel(channel, TransferProtocol.BASE_PRIORITY,
					this, lib);
			} catch (JinxChannelException ex) {
				Debug.exception(this, "<init>", ex, true);
				return;
			} // end try-catch

			// The protocol is installed before the library is handed the channel.
			chnl.setProtocol(new TransferProtocol());
			lib.setChannel(chnl);
		}

		/**
		 * Receive notification of a channel state change. This is called when the
		 * channel state has changed.
		 */
		public void channelStateChanged(ChannelEvent e)
		{
			switch (e.getState()) {
				case ChannelEvent.UP:		// channel opened: add proxy for address 0
					lib.addProxy(JinxAddress.SERVER_ADDRESS);
					break;
				case ChannelEvent.DOWN:		// channel closed: remove proxy for address 0
					lib.removeProxy(JinxAddress.SERVER_ADDRESS);
					break;
				default:
				}
		}

		/**
		 * Shutdown this context and release any channels that may be active for
		 * this context.
		 */
		public void shutdown()
		{
			lib.setChannel(null);
			// The library is detached from the channel before the channel is released.
			client.releaseChannel(chnl);
			chnl = null;
		}
	}

	/**
	 * Join a channel, creating a context for it unless one already exists.
	 */
	public void join(Connection connection, String channel)
	{
		if (contexts.containsKey(channel))
			return;

		Context ctx = new Context(connection, channel);
		if (ctx.chnl != null)
			contexts.put(channel, ctx);
	}

	/**
	 * Leaving the channel.
	 */
	public void leave(String channel)
	{
		// Leaving a channel that was never joined does nothing.
		Context c = (Context) contexts.remove(channel);

		if (c != null)
			c.shutdown();
	}
}
