package com.dormelio.stubs.server;

import com.dormelio.groupware.multimedia.AbstractLoader;
import com.dormelio.groupware.multimedia.LoaderListener;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaProtocol;
import com.dormelio.groupware.multimedia.MultimediaResponder;
import com.dormelio.groupware.multimedia.StreamCache;
import com.dormelio.groupware.multimedia.StreamEvent;
import com.dormelio.groupware.multimedia.URLLoader;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.Debug;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * STAND-IN for the server side of multimedia ({@link MultimediaProtocol}) in the stand-in
 * session server. The protocol's own responder, {@link MultimediaResponder}, only mirrors the
 * library as a recorder does: what it sends (acknowledgements, LIB_SYNC, LIB_URGENT) goes to
 * address 0, which here is itself, and it assigns no media IDs, stores nothing and relays
 * nothing. A connection holds a channel once, so this class is that responder: every message and
 * channel change of the "multimedia" channel runs the responder's own code, after the answers
 * the members wait for from address 0:
 * <ul>
 * <li>ID_REQUEST: a new media ID (unique in the session) and the Diffie-Hellman answer;</li>
 * <li>LIB_PUSH and LIB_DATA of a member's upload: stored here, and passed on to every other
 * member whose library the server serves;</li>
 * <li>LIB_LOAD: the URL is read here by the project's URLLoader (which sends its errors to the
 * asker as LIB_ERROR) and shared with every member the same way;</li>
 * <li>LIB_DELETE: the item is dropped and everyone is told;</li>
 * <li>LIB_SYNC (a member's channel is up, with what it has): the member is sent every item from
 * where its data stands, and the item playing, if any;</li>
 * <li>EVENT_PLAY and EVENT_STOP: passed on to everyone, the sender too.</li>
 * </ul>
 * LIB_URGENT is not served (data is passed on as it comes), nor is LIB_STATUS sent.
 */
class MultimediaAnswers extends MultimediaResponder implements LoaderListener, ParticipantListener
{
	/** The most bytes of an item sent in one LIB_DATA. */
	private static final int BLOCK_SIZE = 500;

	/** A stored item and the member it came from (0 for a URL read here). */
	static class Item extends MediaLibraryEntry
	{
		final short source;

		Item(int id, long len, String name, String type, short source) throws IOException
		{
			super(id, len, null, name, type);
			this.source = source;
			setCache(new StreamCache(len));
		}
	}

	/** The multimedia channel, once up. */
	private Channel channel;

	/** The items by ID (Integer). */
	private final LinkedHashMap items = new LinkedHashMap();

	/** The members whose library is served (Short addresses). */
	private final ArrayList members = new ArrayList();

	/** The last media ID given out. */
	private int lastID = 0;

	/** The item playing, or NULL_ID. */
	private int playing = MultimediaProtocol.NULL_ID;

	MultimediaAnswers(SessionServer server)
	{
		server.serve(MultimediaProtocol.CHANNEL);
	}

	/**
	 * Joins with the message lock held: the channel comes up on the responders' thread, which
	 * holds it, only once the responder's library has the channel.
	 */
	public void join(Connection c, String chnl)
	{
		synchronized (c.getMessageLock()) {
			super.join(c, chnl);
		}
	}

	public void channelStateChanged(ChannelEvent e)
	{
		if (e.getState() == ChannelEvent.UP) {
			channel = (Channel) e.getSource();
			channel.addParticipantListener(this);
		}
		super.channelStateChanged(e);
	}

	public synchronized void onChannelData(ChannelDataEvent e)
	{
		short from = e.getSourceAddress();

		if (from != JinxAddress.SERVER_ADDRESS) {
			try {
				answer(from, e);
			} catch (IOException ex) {
				Debug.exception(this, "onChannelData", ex, true);
			}
		}
		super.onChannelData(e);
	}

	private void answer(short from, ChannelDataEvent e) throws IOException
	{
		DataInputStream in = e.read();

		switch (e.getCommand()) {
			case MultimediaProtocol.ID_REQUEST: {
				int seq = in.readInt();
				DiffieHellman dh = new DiffieHellman();

				dh.setResponse(in.readUTF());
				DataOutputStream out = send(from, MultimediaProtocol.ID_ASSIGN);
				out.writeInt(seq);
				out.writeInt(++lastID);
				out.writeUTF(dh.getChallenge());
				out.close();
				break;
			}
			case MultimediaProtocol.LIB_PUSH: {
				int id = in.readInt();
				String name = in.readUTF();
				String type = in.readUTF();

				add(new Item(id, in.readLong(), name, type, from));
				break;
			}
			case MultimediaProtocol.LIB_DATA: {
				int id = in.readInt();
				Item it = (Item) items.get(Integer.valueOf(id));

				if (it != null) {
					ProtocolBuffer buf = (ProtocolBuffer) e.getBuffer().clone();

					buf.readHeader(4).close();
					stream(it, StreamEvent.getInstance(this, id, buf));
				}
				break;
			}
			case MultimediaProtocol.LIB_LOAD:
				new URLLoader(++lastID, this, new URL(in.readUTF()), this, channel, from).start();
				break;
			case MultimediaProtocol.LIB_DELETE: {
				int id = in.readInt();
				Item it = (Item) items.remove(Integer.valueOf(id));

				if (it != null) {
					it.dispose();
					if (playing == id) {
						playing = MultimediaProtocol.NULL_ID;
					}
					DataOutputStream out = send(JinxAddress.BROADCAST_OTHERS, MultimediaProtocol.LIB_DELETE);
					out.writeInt(id);
					out.close();
				}
				break;
			}
			case MultimediaProtocol.LIB_SYNC: { // (id, name, type, len, posn, auth)*
				HashMap has = new HashMap();

				for (int id = in.readInt(); id > MultimediaProtocol.NULL_ID; id = in.readInt()) {
					in.readUTF();
					in.readUTF();
					in.readLong();
					has.put(Integer.valueOf(id), Long.valueOf(in.readLong()));
					in.readUTF();
				}
				for (Iterator i = items.values().iterator(); i.hasNext();) {
					Item it = (Item) i.next();
					catchUp(from, it, (Long) has.get(Integer.valueOf(it.getID())));
				}
				if (!members.contains(Short.valueOf(from))) {
					members.add(Short.valueOf(from));
				}
				if (playing != MultimediaProtocol.NULL_ID) {
					DataOutputStream out = send(from, MultimediaProtocol.EVENT_PLAY);
					out.writeInt(playing);
					out.close();
				}
				break;
			}
			case MultimediaProtocol.EVENT_PLAY:
				playing = in.readInt();
				channel.onChannelData(ChannelDataEvent.getInstance(this, JinxAddress.BROADCAST_OTHERS, e.getCommand(), e.getContents()));
				break;
			case MultimediaProtocol.EVENT_STOP:
				playing = MultimediaProtocol.NULL_ID;
				channel.onChannelData(ChannelDataEvent.getInstance(this, JinxAddress.BROADCAST_OTHERS, e.getCommand(), e.getContents()));
				break;
		}
		in.close();
	}

	/**
	 * Stores an item and tells every member served but its source.
	 */
	private void add(Item it) throws IOException
	{
		items.put(Integer.valueOf(it.getID()), it);
		for (Iterator i = members.iterator(); i.hasNext();) {
			short to = ((Short) i.next()).shortValue();

			if (to != it.source) {
				push(to, it, 0);
			}
		}
	}

	/**
	 * Passes the next block of an item on to every member served but its source, and stores it.
	 */
	private void stream(Item it, StreamEvent e)
	{
		for (Iterator i = members.iterator(); i.hasNext();) {
			short to = ((Short) i.next()).shortValue();

			if (to != it.source) {
				ChannelDataEvent d = ChannelDataEvent.getInstance(this, to, MultimediaProtocol.LIB_DATA,
					e.getBuffer());

				try {
					DataOutputStream hdr = d.getBuffer().addHeader();
					hdr.writeInt(it.getID());
					hdr.close();
					channel.onChannelData(d);
				} catch (IOException ex) {
					Debug.exception(this, "stream", ex, true);
					d.dispose();
				}
			}
		}
		it.getCache().streamingData(e);
	}

	/**
	 * Sends a member an item and what is stored of its data past what the member has (null: it
	 * has none of it).
	 */
	private void catchUp(short to, Item it, Long has) throws IOException
	{
		long end = it.getPosition();
		long from = (has == null) ? 0 : has.longValue();

		if (has != null && from >= end) {
			return;
		}
		push(to, it, from);
		byte[] b = new byte[BLOCK_SIZE];

		while (from < end) {
			int n = it.getCache().read(from, b, 0, (int) Math.min(BLOCK_SIZE, end - from));

			if (n <= 0) {
				break;
			}
			DataOutputStream out = send(to, MultimediaProtocol.LIB_DATA);
			out.writeInt(it.getID());
			out.write(b, 0, n);
			out.close();
			from += n;
		}
	}

	/**
	 * Sends a member an item's LIB_PUSH, its data to follow from the given position.
	 */
	private void push(short to, Item it, long from) throws IOException
	{
		DataOutputStream out = send(to, MultimediaProtocol.LIB_PUSH);

		out.writeInt(it.getID());
		out.writeUTF(it.getName());
		out.writeUTF(it.getMimeType());
		out.writeLong(it.getLength());
		out.writeLong(from);
		out.writeUTF("");
		out.close();
	}

	/**
	 * A URL read here is open: it becomes an item of everyone's.
	 */
	public synchronized boolean startingLoad(AbstractLoader loader)
	{
		try {
			add(new Item(loader.getID(), loader.getLength(), loader.getName(), loader.getMimeType(), JinxAddress.SERVER_ADDRESS));
		} catch (IOException ex) {
			loader.reportError("AbstractLoader.readError", ex.toString());
			return false;
		}
		return true;
	}

	public synchronized void streamingData(StreamEvent e)
	{
		Item it = (Item) items.get(Integer.valueOf(e.getStreamID()));

		if (it == null) {
			e.dispose();
		} else {
			stream(it, e);
		}
	}

	public void joinChannel(ParticipantEvent e)
	{
	}

	/**
	 * A member off the channel is no longer served.
	 */
	public synchronized void leaveChannel(ParticipantEvent e)
	{
		members.remove(Short.valueOf(e.getAddress()));
	}

	/**
	 * Sends a message from address 0 once its contents are written and the stream closed.
	 */
	private DataOutputStream send(short to, byte cmd)
	{
		final ChannelDataEvent e = ChannelDataEvent.getInstance(this, to, cmd);

		return new DataOutputStream(e.write()) {
			public void close() throws IOException
			{
				super.close();
				channel.onChannelData(e);
			}
		};
	}
}
