package com.dormelio.stubs.server;

import com.dormelio.groupware.video.VideoConstants;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.groupware.video.VideoResponder;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.util.Debug;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * STAND-IN for the video server of the live session server (the server side of the Video module
 * that the project's {@link VideoResponder} does not hold): the floor and the passing on of the
 * frames. It is that responder, joined on the "video" channel (it still answers quality queries
 * and acknowledges the frames), with:
 * <ul>
 * <li>FLOOR_REQUEST from a member allowed to film ("videoFloor") while nobody holds the floor
 * grants it (FLOOR_GRANT with the member's address to everyone, "videoActive" set on the member);
 * a refused request, a FLOOR_RELEASE and the holder leaving the channel send FLOOR_REVOKE with the
 * member's address to everyone ("videoActive" cleared on a holder);</li>
 * <li>the holder's frames (the video data commands, sent to address 0) are decoded into a frame
 * here and sent on to each other member on the channel at the quality that member takes (its
 * QUALITY_CC/CG/FC/FG, asked for with QUERY_STATE when it joins the channel), carrying what
 * changed since what that member last got; a member telling its quality (when it joins,
 * changes it or resumes) gets the whole picture at once. Nothing goes to a suspended
 * member. A member joining the channel while someone films is told so with FLOOR_GRANT.</li>
 * </ul>
 */
class VideoAnswers extends VideoResponder implements ParticipantListener
{
	/** No member holds the floor. */
	private static final short NOBODY = 0;

	/** The server's client list. */
	private ClientList clients;

	/** The video channel. */
	private Channel channel;

	/** The address of the member holding the floor, or NOBODY. */
	private short holder = NOBODY;

	/** The holder's picture. */
	private final VideoFrame picture = new VideoFrame(VideoConstants.FRAME_WIDTH, VideoConstants.FRAME_HEIGHT);

	/** The encoding being received from the holder, and its length. */
	private final byte[] in = new byte[picture.getMaxEncodingLength()];
	private int inLen = -1;

	/** The encoding being sent. */
	private final byte[] out = new byte[picture.getMaxEncodingLength()];

	/** The quality (Integer) each member on the channel takes; -1 while suspended. */
	private final Map qualities = new HashMap();

	/** The picture as each member on the channel has it, by address. */
	private final Map sent = new HashMap();

	VideoAnswers(SessionServer server)
	{
		server.serve(VideoProtocol.CHANNEL);
	}

	public void join(Connection c, String ignored)
	{
		super.join(c, VideoProtocol.CHANNEL);
		clients = c.getClientList();
		channel = (Channel) channels.get(0);
		channel.addParticipantListener(this);
	}

	public synchronized void onChannelData(ChannelDataEvent e)
	{
		super.onChannelData(e);

		short from = e.getSourceAddress();
		Short who = Short.valueOf(from);
		byte cmd = e.getCommand();

		switch (cmd) {
			case VideoProtocol.FLOOR_REQUEST: {
				ClientInfo ci = clients.get(from);

				if (holder == NOBODY && ci != null && ci.getProperty(VideoProtocol.FLOOR_PROPERTY, false)) {
					holder = from;
					inLen = -1;
					sent.remove(who); // the holder's own frame now holds what it films
					ci.setProperty(VideoProtocol.ACTIVE_PROPERTY, Boolean.TRUE);
					send(JinxAddress.BROADCAST_ALL, VideoProtocol.FLOOR_GRANT, from);
				} else {
					send(JinxAddress.BROADCAST_ALL, VideoProtocol.FLOOR_REVOKE, from);
				}
			}
				break;

			case VideoProtocol.FLOOR_RELEASE:
				release(from);
				break;

			case VideoProtocol.QUALITY_CG:
			case VideoProtocol.QUALITY_CC:
			case VideoProtocol.QUALITY_FG:
			case VideoProtocol.QUALITY_FC:
				qualities.put(who, Integer.valueOf(cmd == VideoProtocol.QUALITY_CG ? VideoFrame.COARSE_GRAYS
					: cmd == VideoProtocol.QUALITY_CC ? VideoFrame.COARSE_COLOR
					: cmd == VideoProtocol.QUALITY_FG ? VideoFrame.FINE_GRAYS : VideoFrame.FINE_COLOR));
				sent.remove(who);
				if (holder != NOBODY) {
					passPicture(who); // the whole picture at once, though the filmed one is still
				}
				break;

			case VideoProtocol.SUSPEND:
				qualities.put(who, Integer.valueOf(-1));
				sent.remove(who);
				break;

			case VideoProtocol.RESUME:
				query(from);
				break;

			default:
				if ((cmd & VideoProtocol.DATA_FLAG) != 0 && from == holder) {
					collect(e);
				}
		}
	}

	/** Adds a piece of the holder's frame; a whole frame is passed on. */
	private void collect(ChannelDataEvent e)
	{
		if ((e.getCommand() & VideoProtocol.FRAME_START_FLAG) != 0) {
			inLen = 0;
		}
		if (inLen < 0 || e.size() > in.length - inLen) {
			inLen = -1;
			return;
		}
		e.getBuffer().writeTo(in, inLen, e.size());
		inLen += e.size();
		if ((e.getCommand() & VideoProtocol.FRAME_END_FLAG) == 0) {
			return;
		}
		try {
			picture.putEncoding(in, inLen);
		} catch (IllegalArgumentException ex) {
			Debug.exception(this, "collect", ex, false);
		}
		inLen = -1;
		for (Iterator i = qualities.keySet().iterator(); i.hasNext();) {
			passPicture((Short) i.next());
		}
	}

	/** Sends a member what changed in the holder's picture since it last got it (all of it the first time). */
	private void passPicture(Short who)
	{
		short to = who.shortValue();
		int quality = ((Integer) qualities.get(who)).intValue();
		VideoFrame f = (VideoFrame) sent.get(who);

		if (to == holder || quality < 0) {
			return;
		}
		if (f == null) {
			sent.put(who, f = new VideoFrame(VideoConstants.FRAME_WIDTH, VideoConstants.FRAME_HEIGHT));
			f.setQuality(quality);
		}
		f.importPixels(picture, false);
		pass(to, f.getCompactEncoding(out));
	}

	/** Sends an encoding to a member in messages of at most MAX_MSG_LEN bytes. */
	private void pass(short to, int len)
	{
		for (int off = 0; off < len; off += VideoConstants.MAX_MSG_LEN) {
			int n = Math.min(VideoConstants.MAX_MSG_LEN, len - off);
			byte cmd = (byte) (VideoProtocol.DATA_FLAG | (off == 0 ? VideoProtocol.FRAME_START_FLAG : 0)
				| (off + n == len ? VideoProtocol.FRAME_END_FLAG : 0));

			channel.onChannelData(ChannelDataEvent.getInstance(this, to, cmd, out, off, n), Channel.NON_URGENT_DATA);
		}
	}

	/**
	 * A member joining the channel is asked its quality and told who films (at the channel's own
	 * priority, so that this comes after the channel is up there).
	 */
	public synchronized void joinChannel(ParticipantEvent e)
	{
		if (e.getAddress() != NOBODY) {
			query(e.getAddress());
			if (holder != NOBODY) {
				send(e.getAddress(), VideoProtocol.FLOOR_GRANT, holder);
			}
		}
	}

	public synchronized void leaveChannel(ParticipantEvent e)
	{
		qualities.remove(Short.valueOf(e.getAddress()));
		sent.remove(Short.valueOf(e.getAddress()));
		if (e.getAddress() == holder) {
			release(holder);
		}
	}

	/** Asks a member its quality; it takes the finest until it answers. */
	private void query(short to)
	{
		qualities.put(Short.valueOf(to), Integer.valueOf(VideoFrame.FINE_COLOR));
		sent.remove(Short.valueOf(to));
		channel.onChannelData(ChannelDataEvent.getInstance(this, to, VideoProtocol.QUERY_STATE), Channel.NORMAL_DATA);
	}

	/** Frees the floor if the member holds it, and says it is revoked. */
	private void release(short who)
	{
		if (who == holder) {
			ClientInfo ci = clients.get(who);

			holder = NOBODY;
			if (ci != null) {
				ci.setProperty(VideoProtocol.ACTIVE_PROPERTY, Boolean.FALSE);
			}
		}
		send(JinxAddress.BROADCAST_ALL, VideoProtocol.FLOOR_REVOKE, who);
	}

	/** Sends a grant or revoke naming a member. */
	private void send(short to, byte cmd, short who)
	{
		ChannelDataEvent e = ChannelDataEvent.getInstance(this, to, cmd);

		try {
			DataOutputStream data = e.write();

			data.writeShort(who);
			data.close();
			channel.onChannelData(e, Channel.NORMAL_DATA);
		} catch (IOException ex) {
			Debug.exception(this, "send", ex, true);
			e.dispose();
		}
	}
}
