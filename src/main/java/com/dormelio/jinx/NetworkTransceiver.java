package com.dormelio.jinx;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.QueuedProcessor;
import com.dormelio.util.ThreadUtils;
import java.util.ArrayList;
import java.util.Iterator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * This class implements a transceiver that connects to a remote client over the
 * network.
 */

public class NetworkTransceiver extends TransceiverAdapter
		implements Runnable
{
	/** The length of the message header */
	public static final int HEADER_LENGTH = 10;

	/** Opcode for user data */
	public static final byte OP_USER_DATA = 0;

	/** Opcode for receive bandwidth */
	public static final byte OP_RECEIVE_BANDWIDTH = 1;

	/** Opcode for ping */
	public static final byte OP_PING = 2;

	/** Opcode for echo */
	public static final byte OP_ECHO = 3;

	/** Opcode for hangup */
	public static final byte OP_HANGUP = 4;

	/**
	 * The maximum time in milliseconds to wait between reads
	 */
	public static final int WAIT_TIME = 1000;

	/**
	 * The maximum time in milliseconds to wait between messages before sending
	 * a ping.
	 */
	public static final int PING_TIMEOUT = 20000;

	/**
	 * The time in milliseconds to wait after a ping before pinging again
	 */
	public static final int PING_RETRY_INTERVAL = 5000;

	/**
	 * The maximum time in milliseconds to wait between messages.
	 */
	public static final int DISCONNECT_TIMEOUT =
			PING_TIMEOUT + (PING_RETRY_INTERVAL * 5);

	/**
	 * The half-duplex bandwidth modifier. If a full-duplex connection is not
	 * available we assume the use of half-duplex and adjust the bandwidth to
	 * that (half the bandwidth).
	 */
	private static final float HALF_DUPLEX_MOD = 0.5f;

	/**
	 * The maximum buffer size in bytes
	 */
	private static final int MAX_BUFFER_SIZE = 1600;

	/**
	 * The minimum buffer size in bytes
	 */
	private static final int MIN_BUFFER_SIZE = 500;

	/**
	 * The interval in milliseconds that transmit priorities are increased to
	 * avoid starving lower priorities. This is 2 seconds.
	 */
	private static final long PRIORITY_INTERVAL = 2000;

	/** The connection bandwidth to allot to all transceivers */
	private static int serverBandwidth = -1;

	/** The list of machines to which this machine has connected */
	private static ArrayList transceivers = new ArrayList();

	/** The socket used for this connection */
	private Endpoint endpoint = null;

	/** The input stream used for this connection */
	private DataInputStream in = null;

	/** The output stream used for this connection */
	private OutputStream out = null;

	/** The thread that reads data from the socket */
	private Thread reader = null;

	/** The data structure that schedules outgoing packets */
	private PacketScheduler scheduler = new PacketScheduler();

	/** The transmission queue used to serialize and buffer outbound data */
	private PriorityQueue queue = null;

	/** The maximum speed at which this computer will allow data to be received */
	private int myRecvSpeed = 1000000;

	/** The maximum speed at which this computer will allow data to be sent */
	private int myXmitSpeed = 1000000;

	/** The maximum speed at which the remote client will allow data to transfer */
	private int hisRecvSpeed = 1000000;

	/** The synchronization lock used when disconnecting */
	private Object disconnectLock = new Object();

	/** Indicates whether or not we are disconnecting */
	private volatile boolean disconnecting = false;

	/** The temporary buffer for storing data before transmitting */
	private byte[] transmitBuffer = new byte[2048];

	/** The maximum temporary buffer size in bytes */
	private int bufferSize = MAX_BUFFER_SIZE;

	/** The current offset for buffering packets to transmit */
	private int bufferOffset = 0;

	/** The object that represents an authenticated user */
	private Object license = null;

	/** The stack size for new threads */
	private int stackSize = 0;

	/** The time when the last message was received. */
	private volatile long lastMsg = System.currentTimeMillis();

	/** The time when the last ping request was sent. */
	private long lastPing = lastMsg;

	/**
	 * Sets the destination address and the receive bandwidth.
	 *
	 * @param addr        the destination client address
	 * @param name        the name of the machine being transmitted to
	 * @param recvBandwidth    the maximum receive bandwidth (bits/second)
	 * @param xmitBandwidth    the maximum transmit bandwidth (bits/second)
	 * @param ep          the endpoint used for this transceiver
	 */
	public void connect(Endpoint ep, short addr, String name,
	                    int recvBandwidth, int xmitBandwidth)
			throws JinxConnectionException
	{
		setAddress(addr);
		setName(name);
		this.endpoint = ep;

		if (endpoint.isFullDuplex()) {
			this.myXmitSpeed = xmitBandwidth;
			this.myRecvSpeed = recvBandwidth;
		} else {
			// Half duplex halves both directions, so 1,000,000 bps becomes 500,000.
			this.myXmitSpeed = (int)((float) xmitBandwidth * HALF_DUPLEX_MOD);
			this.myRecvSpeed = (int)((float) recvBandwidth * HALF_DUPLEX_MOD);
		}

		this.disconnecting = false;
		// This uses the scheduler's current bandwidth, not the speeds just set. enable() sets the
		// scheduler bandwidth later.
		updateBufferSize();

		if (DebugFlags.BANDWIDTH.show()) {
			Debug.message(this,
			              "connect",
			              "TX connect - myXmit=" +
			              myXmitSpeed + ", myRecv=" + myRecvSpeed);
		}
		byte prev = setState(ESTABLISHED);
		this.fireTransceiverStatusChanged(ESTABLISHED, prev, TransceiverEvent.REASON_NONE);
	}

	public void enable()
	{
		enable(null);
	}

	/**
	 * Enables this transceiver.
	 */
	public void enable(ThreadGroup grp)
	{
		// Processing writes into the batch buffer, and idle time flushes it. discard() disposes
		// only PacketEvents; the cast failing for other types is swallowed.
		QueuedProcessor proc =
				new QueuedProcessor() {
					public void process(Object o, Object context)
					{
						processOutgoing(o);
					}

					public void idle()
					{
						transmit();
					}

					public void discard(Object o)
					{
						try {
							PacketEvent p = (PacketEvent) o;
							p.dispose();
						} catch (Throwable t) {
							// do nothing
						}
					}
				};

		byte prev = this.getState();
		queue =
				new PriorityQueue("netXmit('" + this.getName() + "'," +
				                  this.getAddress() + ")", proc, scheduler);
		queue.setThreadStackSize(stackSize);
		queue.setPriorityIncrementInterval(PRIORITY_INTERVAL);
		queue.setThreadGroup(grp);

		try {
			endpoint.setSoLinger(true, 10);
			endpoint.setTcpNoDelay(true);
			// A read blocked longer than DISCONNECT_TIMEOUT (20000 + 5 * 5000 = 45000 ms) throws,
			// and the reader then hangs up with reason 3.
			endpoint.setSoTimeout(DISCONNECT_TIMEOUT);
			in = new DataInputStream(new BufferedInputStream(
					endpoint.getInputStream()));
			out = endpoint.getOutputStream();
		} catch (IOException ex) {
			try {
				// If the streams cannot be opened, the status changes to 3 and no reader thread is
				// started.
				fireTransceiverStatusChanged(DISCONNECTED, prev, TransceiverEvent.REASON_ERROR);
			} catch (Exception ex2) {
				Debug.exception(this, "enable", ex, true);
			}
			return;
		}

		reader =
				ThreadUtils.getInstance(grp, this, "netRecv('" + this.getName() +
				                                   "'," + this.getAddress() + ")",
				                        Thread.NORM_PRIORITY, stackSize);
		// When the queue is delayed by the scheduler, it runs pingCheck() as its idle task.
		queue.setIdleWhenDelayed(true);
		queue.setIdleTask(new Runnable() {
			public void run()
			{
				pingCheck();
			}
		});

		if (DebugFlags.BANDWIDTH.show()) {
			Debug.message(this, "enable",
			              "Scheduler xmit speed=" + myXmitSpeed);
		}
		scheduler.setBandwidth(myXmitSpeed);
		scheduler.setBufferSize(bufferSize);

		if (DebugFlags.BANDWIDTH.show()) {
			Debug.message(this, "enable",
			              "Send recv speed=" + myRecvSpeed);
		}
		// This announces our receive limit to the remote side. Like all control packets, it is
		// queued at priority 0.
		onControlPacket(
				new ControlPacket(OP_RECEIVE_BANDWIDTH, myRecvSpeed));

		Debug.lockEnter(this, "enable", "transceivers", transceivers);
		// This instance is added before updateSpeeds() so that it counts in the share division.
		synchronized (transceivers) {
			transceivers.add(this);
		}
		Debug.lockLeave(this, "enable", "transceivers", transceivers);

		updateSpeeds();

		// State 2 is set before the reader starts and before listeners hear of the change.
		this.setState(ENABLED);
		reader.start();

		try {
			this.fireTransceiverStatusChanged(ENABLED, prev, TransceiverEvent.REASON_NONE);
		} catch (JinxConnectionException ex) {
			Debug.exception(this, "enable", ex, true);
		}

		if (DebugFlags.CIPHER.show()) {
			String cipher = EndpointSecurity.getCipher(endpoint);

			if (cipher == null) {
				Debug.message("Channel not enciphered.");
			} else {
				Debug.message("Channel enciphered using " + cipher);
			}
		}
	}

	/**
	 * Disconnects (disables) this transceiver.
	 *
	 * @param reason the reason for disconnect
	 */
	public void disconnect(byte reason)
	{
		if (DebugFlags.HANGUP.show()) {
			logHangup("disconnect",
			          "locally(" + TransceiverEvent.REASONS[reason] + ")");
		}

		hangup(reason);
	}

	/**
	 * Gets the stack size for threads created by this instance.
	 */
	public int getThreadStackSize()
	{
		return stackSize;
	}

	/**
	 * Sets the stack size for threads created by this instance.
	 */
	public void setThreadStackSize(int size)
	{
		this.stackSize = size;
	}

	/**
	 * Closes the socket and closes the input and output streams.
	 *
	 * @param reason the reason for disconnecting
	 */
	private void hangup(byte reason)
	{
		boolean inProgress = false;
		boolean notify = false;
		Endpoint closeEndpoint = null;
		byte prev = DISCONNECTED;

		Debug.lockEnter(this, "hangup", "disconnectLock", disconnectLock);
		synchronized (disconnectLock) {
			// Test and set under one lock, so only the first caller goes on to tear down.
			inProgress = this.disconnecting;
			this.disconnecting = true;
		}
		Debug.lockLeave(this, "hangup", "disconnectLock", disconnectLock);

		// a disconnect already in progress is only continued for reason 4
		if (!inProgress || reason == TransceiverEvent.REASON_WATCHDOG) {
			Debug.lockEnter(this, "hangup", null, this);
			synchronized (this) {
				if (endpoint != null) {
					notify = true;
					reader = null;

					// Reason 1 drops everything still pending so the OP_HANGUP control packet is
					// the next thing written before the queue stops.
					if (reason == TransceiverEvent.REASON_COMMAND && queue != null) {
						queue.clear();
						onControlPacket(new ControlPacket(OP_HANGUP));
						queue.stop((byte) 0, 1000);
					} else if (queue != null) {
						queue.stop(false);
					}

					// The endpoint is only captured under the lock. closeForce() runs at the end,
					// after every lock has been released.
					closeEndpoint = endpoint;
					endpoint = null;
					in = null;
					out = null;
					prev = this.setState(DISCONNECTED);
				}
			}
			Debug.lockLeave(this, "hangup", null, this);
		}

		if (notify) {
			// This clears the interrupt status of whichever thread called hangup.
			Thread.interrupted();
			Debug.lockEnter(this, "hangup", "transceivers", transceivers);
			synchronized (transceivers) {
				transceivers.remove(this);
			}
			Debug.lockLeave(this, "hangup", "transceivers", transceivers);

			// Removing this instance first lets its share of the server bandwidth be spread over
			// the rest.
			updateSpeeds();

			try {
				this.fireTransceiverStatusChanged(DISCONNECTED,
				                                  prev, reason);
			} catch (JinxException ex) {
			} catch (Exception ex) {
				Debug.exception(this, "hangup", ex,
				                true);
			}

			Debug.lockEnter(this, "hangup", null, this);
			synchronized (this) {
				this.setName(null);
				// The name and address are cleared only after listeners have been told, so the
				// status event still carries them.
				this.setAddress(JinxAddress.NULL_ADDRESS);
			}
			Debug.lockLeave(this, "hangup", null, this);
		}

		if (closeEndpoint != null) {
			closeEndpoint.closeForce();
		}
	}

	/**
	 * Sets the connection speed.
	 *
	 * @param xmit the speed at which this computer will allow data to be
	 * transmitted.
	 */
	public void setConnectionSpeed(int xmit, int recv)
	{
		if (DebugFlags.BANDWIDTH.show()) {
			Debug.message(this, "setConnectionSpeed",
			              "Setting speed to " + xmit + "bps xmit, " +
			              recv + "bps recv");
		}

		// This is a local copy because hangup() may set endpoint to null concurrently. A
		// disconnected transceiver keeps its speeds unchanged.
		Endpoint ep = endpoint;

		if (ep == null) {
			return;
		}

		if (ep.isFullDuplex()) {
			myXmitSpeed = xmit;
			myRecvSpeed = recv;
		} else {
			myXmitSpeed = (int)((float) xmit * HALF_DUPLEX_MOD);
			myRecvSpeed = (int)((float) recv * HALF_DUPLEX_MOD);
		}

		// The send rate is capped by both our transmit limit and the remote receive limit.
		int xmitActual = Math.min(myXmitSpeed, hisRecvSpeed);

		if (DebugFlags.BANDWIDTH.show()) {
			Debug.message(this, "setConnectionSpeed",
			              "Scheduler xmit speed=" + xmitActual);
		}
		scheduler.setBandwidth(xmitActual);
		updateBufferSize();

		if (DebugFlags.BANDWIDTH.show()) {
			Debug.message(this, "setConnectionSpeed",
			              "Send recv speed=" + recv);
		}
		onControlPacket(new ControlPacket(OP_RECEIVE_BANDWIDTH,
		                                  myRecvSpeed));
	}

	/**
	 * Sets the object that represents an authenticated user. This is set by the
	 * owner of this transceiver.
	 */
	public void setLicense(Object l)
	{
		this.license = l;
	}

	/**
	 * Gets the object that represents an authenticated user session.
	 */
	public Object getLicense()
	{
		return license;
	}

	/**
	 * Returns the amount of time in milliseconds since the last message was
	 * received.
	 */
	public long getLastMessageInterval()
	{
		return (System.currentTimeMillis() - lastMsg);
	}

	/**
	 * Sends a ping to test connectivity if the maximum interval allotted for a
	 * message to be received has elapsed. Pings are not repeated more often
	 * than every PING_RETRY_INTERVAL milliseconds.
	 */
	final void pingCheck()
	{
		if (DebugFlags.TX_NO_PING.isEnabled()) {
			// if pings are disabled, just return
			return;
		}

		long now = System.currentTimeMillis();

		// A ping is sent only after more than 20000 ms of silence, and then at most once per 5000
		// ms. With silence from time 0, pings go out at about 20001, 25002 and so on, until the
		// 45000 ms read timeout ends the connection.
		if ((now - lastMsg) > PING_TIMEOUT &&
		    (now - lastPing) > PING_RETRY_INTERVAL) {
			onControlPacket(new ControlPacket(OP_PING));
			lastPing = now;
		}
	}

	/**
	 * Gets the object that holds statistics for this client conection.
	 */
	public ClientStats getStatistics()
	{
		return (this.stats);
	}

	/**
	 * Processes an object from the QueuedProcessor.
	 */
	final void processOutgoing(Object o)
	{
		PacketEvent e;
		ControlPacket p;
		TransmitStatusEvent c;

		if (o instanceof PacketEvent) {
			e = (PacketEvent) o;
			processPacket(e);
		} else if (o instanceof ControlPacket) {
			p = (ControlPacket) o;
			processControl(p);
		} else if (o instanceof TransmitStatusEvent) {
			c = (TransmitStatusEvent) o;
			c.setTransmitComplete();
			this.fireTransmitComplete(c);
		} else {
			Debug.error(this, "processOutgoing",
			            "Unknown object type '" + o.getClass().getName() +
			            "' found in transmit queue.");
		}
	}

	/**
	 * Transmits a packet over this transceiver instance.
	 */
	private void processPacket(PacketEvent event)
	{
		ProtocolBuffer buffer = event.getContent();
		// The size is read before addHeader(), so the length field does not count the header. The
		// header takes 2+2+2+1+1+2 = 10 bytes, which is HEADER_LENGTH. Sizes above 32767 wrap when
		// cast to short.
		short len = (short) buffer.getSize();
		DataOutputStream hdr = buffer.addHeader();

		try {
			hdr.writeShort(event.getSourceAddress());
			hdr.writeShort(event.getDestinationAddress());
			hdr.writeShort(event.getGroupID());
			hdr.writeByte(event.getPriority());
			hdr.writeByte(OP_USER_DATA);
			hdr.writeShort(len);
			hdr.close();
		} catch (Exception ex) {
			Debug.exception(this, "onPacket", ex, true);
			// If the header cannot be written, nothing is sent and the event is not disposed.
			return;
		}
		hdr = null;

		send(buffer);
		event.dispose();
	}

	/**
	 * Processes and transmits a control packet
	 */
	private void processControl(ControlPacket p)
	{
		ProtocolBuffer buf = p.getBuffer(getAddress());
		send(buf);
		// Control packets are flushed at once rather than left in the batch buffer.
		transmit();
		buf.dispose();
	}

	/**
	 * Sends a packet over the network.
	 *
	 * @param buf a buffer of one or more packets to be sent.
	 */
	private void send(ProtocolBuffer buf)
	{
		// make sure buffer capacity
		int len = buf.getSize();

		// Flushing empties the buffer first when the packet would push the batch past bufferSize.
		// After a flush, a single packet must still fit in the 2048-byte transmitBuffer.
		if ((bufferOffset + len) > bufferSize) {
			// no more room, transmit
			transmit();
		}

		// transmit packet to intermediate buffer
		buf.writeTo(transmitBuffer, bufferOffset, len);
		bufferOffset += len;
		stats.packetsOut++;
	}

	/**
	 * Transmits all data currently held in the temporary storage buffer. This
	 * method guarantees that all data will be placed on the wire, regardless of
	 * bandwidth requirements.
	 */
	final void transmit()
	{
		if (bufferOffset == 0) {
			// nothing to transmit
			return;
		}

		if (out != null) {
			try {
				out.write(transmitBuffer, 0, bufferOffset);
				stats.bytesOut += bufferOffset;
			} catch (IOException ex) {
				logDisconnect("transmit", ex, "output exception");
				// A write failure hangs up with reason 3. Other exceptions are only logged.
				this.hangup(TransceiverEvent.REASON_ERROR);
			} catch (Exception ex) {
				Debug.exception(this, "transmit", ex, true);
			}
		} else if (DebugFlags.PACKETS.show()) {
			Debug.message(this, "transmit", "no output stream.");
		}

		// The batch is discarded even when the write failed or there is no stream, so nothing is
		// retried.
		scheduler.flush();
		bufferOffset = 0;
	}

	/**
	 * Schedules an outgoing packet for transmission.
	 */
	public void onPacket(PacketEvent event)
	{
		if (queue != null) {
			event.setSource(this);
			queue.process(event, event.getPriority());
		}
	}

	/**
	 * Processes an event and propagates it to listeners.
	 */
	public void onTransmitStatus(TransmitStatusEvent event)
	{
		if (queue != null) {
			queue.process(event, event.getPriority());
		}
	}

	/**
	 * Schedules an outgoing control packet.
	 */
	void onControlPacket(ControlPacket p)
	{
		if (queue != null) {
			queue.process(p, (byte) 0);
		}
	}

	/**
	 * Reads packets from the network. Packets are read and decoded. Any data
	 * packets are directed to the attached <code>TransceiverListener</code>.
	 */
	public void run()
	{
		Endpoint myEndpoint = endpoint;
		DataInputStream input = in;
		short src;
		short dst;
		short grp;
		byte pri;
		byte op;
		short len;
		ProtocolBuffer buf;
		PacketEvent event;
		int recv;

		while (!Thread.interrupted() && this.isEnabled()) {
			// This is counted before the read, so a read that fails is still counted.
			stats.packetsIn++;

			try {
				src = input.readShort();
				dst = input.readShort();
				grp = input.readShort();
				pri = input.readByte();
				op = input.readByte();
				len = input.readShort();
				stats.bytesIn += HEADER_LENGTH;
			} catch (Throwable ex) {
				logDisconnect("run", ex, "input exception");
				this.hangup(TransceiverEvent.REASON_ERROR);
				break;
			}

			// Every header received, echo included, counts as activity for pingCheck() and
			// isTimedOut().
			lastMsg = System.currentTimeMillis();

			switch (op) {
				case OP_USER_DATA:
					// User data with length 0 or less is dropped without reading a body.
					if (len > 0) {
						try {
							if (len < 5) {
								throw new IOException("Invalid packet length " +
								                      len);
							}

							buf = ProtocolBuffer.getInstance();
							// The receiver treats len as including 5 bytes placed at offset 5, so
							// for len = 105 it reads 100 bytes from the stream. The range 1 to 4
							// is rejected above and the connection is hung up.
							buf.readFrom(input, 5, len - 5);
							stats.bytesIn += 5 + len - 5;
						} catch (Throwable io) {
							logDisconnect("run", io, "input exception");
							this.hangup(TransceiverEvent.REASON_ERROR);
							continue;
						}

						try {
							event = PacketEvent.newInstance(this, src, dst,
							                                grp, pri, buf);
							this.fireOnPacket(event);
						} catch (Exception ex) {
							Debug.exception(this, "run", ex,
							                false);
						}
					}
					break;

				case OP_HANGUP:
					logHangup("run", "remotely");
					this.hangup(TransceiverEvent.REASON_REMOTE);
					break;

				case OP_RECEIVE_BANDWIDTH:
					try {
						// The bandwidth announcement carries a 4-byte int after the header.
						recv = input.readInt();
						stats.bytesIn += 4;
					} catch (Throwable ex) {
						logDisconnect("run", ex, "input exception");
						this.hangup(TransceiverEvent.REASON_ERROR);
						continue;
					}

					if (DebugFlags.BANDWIDTH.show()) {
						Debug.message(this, "run",
						              "Remote recv speed=" + recv);
					}
					hisRecvSpeed = recv;
					// updateSpeeds() runs first because updateBufferSize() derives the size from
					// the scheduler bandwidth that updateSpeeds() just set.
					updateSpeeds();
					updateBufferSize();
					break;

				case OP_PING:
					onControlPacket(new ControlPacket(OP_ECHO));
					break;

				case OP_ECHO:
					// do nothing
					break;

				default:
					Debug.error(this, "run", "Unknown opcode (" + op +
					                         ") in received packet. src: " +
					                         src + ", dst: " + dst + ", grp: " +
					                         grp + ", pri: " + pri + ", len: " +
					                         len);
			}
		}

		// When the loop ends after a hangup, disconnecting is already set and this call does
		// nothing.
		this.hangup(TransceiverEvent.REASON_NONE);
		myEndpoint = null;
		input = null;
	}

	/**
	 * Gets the maximum allowed transmit speed for this transceiver.
	 */
	public int getMaxXmitSpeed()
	{
		return scheduler.getBandwidth();
	}

	/**
	 * Gets the negotiated transmit speed (tx limit) for this transceiver. This
	 * is the minimum of this instance's transmit speed and the remote client's
	 * receive speed.
	 */
	public int getNegotiatedXmitSpeed()
	{
		return Math.min(myXmitSpeed, hisRecvSpeed);
	}

	/**
	 * Sets a server-wide bandwidth maximum. If a limit is set, all connections
	 * are paced to not exceed the maximum bandwidth. If no limit is specified
	 * (0) then there is no limit to the total server bandwidth.
	 */
	public static void setServerBandwidthLimit(int bitsPerSecond)
	{
		if (DebugFlags.BANDWIDTH.show()) {
			Debug.message(NetworkTransceiver.class,
			              "setServerBandwidthLimit",
			              "Server bandwidth cap=" + bitsPerSecond);
		}
		serverBandwidth = bitsPerSecond;
		updateSpeeds();
	}

	/**
	 * Adjusts the speeds of each transceiver to adhere to the global server
	 * bandwidth limit.
	 */
	private static void updateSpeeds()
	{
		Debug.lockEnter(NetworkTransceiver.class, "updateSpeeds",
		                "transceivers", transceivers);
		synchronized (transceivers) {
			// With no server cap (0 or less), each scheduler simply runs at its negotiated speed.
			if (serverBandwidth <= 0) {
				// if no bandwidth restriction, cap everybody at their receivable
				// limit
				NetworkTransceiver tx;
				int cur;
				int neg;

				for (Iterator i = transceivers.iterator(); i.hasNext();) {
					tx = (NetworkTransceiver) i.next();
					cur = tx.scheduler.getBandwidth();
					neg = tx.getNegotiatedXmitSpeed();

					if (cur != neg) {
						// bandwidth adjusted
						if (DebugFlags.BANDWIDTH.show()) {
							Debug.message(NetworkTransceiver.class,
							              "updateSpeeds", "Capping tx " +
							                              tx.getName() + " at " + neg);
						}
						tx.scheduler.setBandwidth(neg);
					}
				}
			} else if (!transceivers.isEmpty()) {
				// divide bandwidth equally among active clients, giving clients
				// that want more than their share a proportional part of the
				// unused bandwidth

				NetworkTransceiver tx;

				// Example with serverBandwidth 900,000 and three transceivers negotiating 100,000,
				// 500,000 and 700,000: share is 300,000, negotiated 100,000 + 300,000 + 300,000 =
				// 700,000, requested 0 + 200,000 + 400,000 = 600,000, and excess 200,000. The
				// speeds come out as 100,000, 366,666 and 433,333, which is about 900,000 in
				// total.
				int share = serverBandwidth / transceivers.size();
				int negotiated = getAllocatedBandwidth(share);
				float requested = getRequestedBandwidth(share);
				int excess = serverBandwidth - negotiated;
				int req;
				int spd;
				float ratio;
				int cur;

				for (Iterator i = transceivers.iterator(); i.hasNext();) {
					tx = (NetworkTransceiver) i.next();
					req = tx.getNegotiatedXmitSpeed();
					spd = Math.min(share, req);

					// Requiring req > share means requested is at least req - share > 0 here, so
					// the division cannot be by zero.
					if (excess > 0 && req > share) {
						ratio = (float)(req - share) / requested;
						spd += (int)(ratio * excess);
					}

					cur = tx.scheduler.getBandwidth();

					if (cur != spd) {
						// bandwidth adjusted
						if (DebugFlags.BANDWIDTH.show()) {
							Debug.message(NetworkTransceiver.class,
							              "updateSpeeds", "Capping " +
							                              tx.getName() + " at " + spd);
						}
						tx.scheduler.setBandwidth(spd);
					}
				}
			}
		}

		Debug.lockLeave(NetworkTransceiver.class, "updateSpeeds",
		                "transceivers", transceivers);
	}

	/**
	 * Computes the total bandwidth allocated by all active transceivers.
	 */
	private static int getAllocatedBandwidth(int limit)
	{
		NetworkTransceiver tx;
		int bandwidth = 0;
		int spd;

		for (Iterator i = transceivers.iterator(); i.hasNext();) {
			tx = (NetworkTransceiver) i.next();
			spd = tx.getNegotiatedXmitSpeed();

			// A limit of 0 or less leaves speeds uncapped. That happens when share rounds to 0,
			// for example with fewer bps than transceivers. Callers hold the transceivers lock.
			if (limit > 0) {
				spd = Math.min(spd, limit);
			}

			bandwidth += spd;
		}

		return (bandwidth);
	}

	/**
	 * Computes the bandwidth over and above limit allocated by all active
	 * transceivers.
	 */
	private static int getRequestedBandwidth(int limit)
	{
		NetworkTransceiver tx;
		int bandwidth = 0;
		int spd;

		for (Iterator i = transceivers.iterator(); i.hasNext();) {
			tx = (NetworkTransceiver) i.next();
			spd = tx.getNegotiatedXmitSpeed();

			if (limit > 0) {
				// Only the part of each speed above the limit is counted; speeds below the limit
				// contribute 0.
				spd = Math.max(0, spd - limit);
			}

			bandwidth += spd;
		}

		return (bandwidth);
	}

	/**
	 * Returns the total number of bytes received for all active transceiver
	 * instances.
	 */
	public static long getReceivedBytes()
	{
		long byteIO = 0;
		NetworkTransceiver[] transceiverArray = new NetworkTransceiver[0];
		// This sums over an array copy, so the loop does not iterate the shared list itself.
		transceiverArray = (NetworkTransceiver[]) transceivers
				.toArray(transceiverArray);

		for (int i = transceiverArray.length - 1; i >= 0; i--) {
			byteIO += transceiverArray[i].stats.getBytesIn();
		}

		return (byteIO);
	}

	/**
	 * Returns the total number of bytes transmitted for all active transceiver
	 * instances.
	 */
	public static long getTransmittedBytes()
	{
		long byteIO = 0;
		NetworkTransceiver[] transceiverArray = new NetworkTransceiver[0];
		transceiverArray = (NetworkTransceiver[]) transceivers
				.toArray(transceiverArray);

		for (int i = transceiverArray.length - 1; i >= 0; i--) {
			byteIO += transceiverArray[i].stats.getBytesOut();
		}

		return (byteIO);
	}

	/**
	 * Returns the total number of packets received for all active transceiver
	 * instances.
	 */
	public static long getReceivedPackets()
	{
		long packetIO = 0;
		NetworkTransceiver[] transceiverArray = new NetworkTransceiver[0];
		transceiverArray = (NetworkTransceiver[]) transceivers
				.toArray(transceiverArray);

		for (int i = transceiverArray.length - 1; i >= 0; i--) {
			packetIO += transceiverArray[i].stats.getPacketsIn();
		}

		return (packetIO);
	}

	/**
	 * Returns the total number of packets transmitted for all active transceiver
	 * instances.
	 */
	public static long getTransmittedPackets()
	{
		long packetIO = 0;
		NetworkTransceiver[] transceiverArray = new NetworkTransceiver[0];
		transceiverArray = (NetworkTransceiver[]) transceivers
				.toArray(transceiverArray);

		for (int i = transceiverArray.length - 1; i >= 0; i--) {
			packetIO += transceiverArray[i].stats.getPacketsOut();
		}

		return (packetIO);
	}

	/**
	 * Returns the total number of active transceiver instances.
	 */
	public static int getTransceiverCount()
	{
		return (transceivers.size());
	}

	/**
	 * This method returns a boolean indicating whether this transceiver has
	 * timed out (not had any Jinx activity for the purposes of keeping the
	 * connection alive in DISCONNECT_TIMEOUT milliseconds). The intent is to
	 * permit an external process to deal with the transceiver in more depth
	 * knowing that it has been idle for that length of time.
	 */
	public boolean isTimedOut()
	{
		boolean timedOut = false;

		synchronized (this.disconnectLock) {
			if (this.disconnecting) {
				timedOut = false;
			} else {
				// return whether enough time has passed such that we consider this
				// transceiver to have timed out based on that time we've not
				// received anything from it.
				if ((System.currentTimeMillis() - this.lastMsg) >
				    DISCONNECT_TIMEOUT) {
					timedOut = true;
					this.disconnecting = true;
				}
			}
		}

		return (timedOut);
	}

	/**
	 * Logs debug trace indicating that the remote user has disconnected from
	 * us for a particular reason.
	 */
	private void logDisconnect(String from, Throwable t, String desc)
	{
		// disconnecting is set by hangup() and isTimedOut(), so only the first failure on a
		// connection is logged.
		if (disconnecting) {
			// let's not log things twice, eh?
			return;
		}

		if (DebugFlags.DISCONNECTION.show()) {
			String ip = "unknown";
			String statistics = "";

			if (endpoint != null) {
				InetAddress addr = endpoint.getInetAddress();

				if (addr != null) {
					ip = addr.toString();
				}
			}

			if (LogFlags.STATS.show()) {
				statistics = stats.toString();
			}

			if (t != null) {
				Debug.message(this, from,
				              "Disconnecting " + this.getName() + "(" + ip +
				              ") on " + desc + " - " + t + statistics);
			} else {
				Debug.message(this, from,
				              "Disconnecting " + this.getName() + "(" + ip +
				              ") on " + desc + statistics);
			}
		}
	}

	/**
	 * Logs debug trace indicating that the remote user has disconnected from us.
	 */
	private void logHangup(String from, String side)
	{
		if (DebugFlags.HANGUP.show()) {
			String ip = "unknown";
			String statistics = "";

			if (endpoint != null) {
				InetAddress addr = endpoint.getInetAddress();

				if (addr != null) {
					ip = addr.toString();
				}
			}

			if (LogFlags.STATS.show()) {
				statistics = stats.toString();
			}

			Debug.message(this, from,
			              "User " + this.getName() + "(" + ip + ") has been " +
			              "disconnected " + side + statistics + ".");
		}
	}

	/**
	 * Updates the buffer size for this instance. The buffer size is constrained
	 * to be between <code>MIN_BUFFER_SIZE</code> and
	 * <code>MAX_BUFFER_SIZE</code>. Within those bounds it holds about a fifth
	 * of a second of data at the current transmit bandwidth.
	 */
	private void updateBufferSize()
	{
		// This is the number of bytes sent in one fifth of a second: bits/s / 5 / 8. For example,
		// 28,800 bps gives 720 bytes, 64,000 bps gives exactly 1600, 1,000,000 bps is clamped to
		// 1600, and 8,000 bps (200 bytes) is raised to 500.
		int bSize = scheduler.getBandwidth() / 5 / 8;
		bSize = Math.min(bSize, MAX_BUFFER_SIZE);
		bSize = Math.max(bSize, MIN_BUFFER_SIZE);

		if (DebugFlags.BANDWIDTH.show()) {
			Debug.message(this, "updateBufferSize",
			              "Buffer size for " + this.getName() + " set to " +
			              bSize + " bytes.");
		}
		bufferSize = bSize;
		scheduler.setBufferSize(bSize);
	}
}
