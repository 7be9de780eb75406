package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.PriorityScheduler;
import com.dormelio.util.TimerResolution;

/** The packet scheduler orders appropriate sending of packets. It
    contains an adjustable bandwidth parameter.

    The modem emulator uses the node ID of the source of a packet to
    determine which PacketManager it should use to determine the
    appropriate transmission delay. In principle the same
    mechanism should be used on every node. This means that, if the
    bandwidth setting in the PacketScheduler object is changed while
    several nodes are communicating, the bandwidth measures made by
    the other nodes will be useless until new bandwidth measurements
    have been done (or a rather complicated mechanism to move the
    bandwidth data from one node ID to another has been invented).

    Notice that the bandwidth is in Bits/s, not Bytes/s, i.e. for 128
    kbit/s, set the bandwidth to 131072. */
public class PacketScheduler implements PriorityScheduler {

    /** The timer resolution in ms. */
    private long resolution = TimerResolution.get();

    /** The number of bits per seconds of bandwidth that can be used
        for transmission of packets. */
    private int bandwidth = 100000;

    /** The number of bits per byte. Does not need to be changed. */
    private int bitsPerByte = 8;

    /** The number of bytes per second that can be transmitted. This
        is the UDP data rate, not the bit rate of the network. */
    private int bytesPerSec = bandwidth / bitsPerByte;

    /** The overhead in bytes associated with each transmitted UDP
        packet. The IP & UDP packet headers account for about 40
        bytes. So let's use IP over Ethernet as a crude bandwidth
        model. */
    private int packetOverhead = 40;

    /** The time for which the next packet is scheduled. In ms since
        1970. */
    private long nextPacketTime = 0;

    /** The length of time in ms that the full buffer occupies. Used
        to report back. */
    private long bufferDuration = 0;

    /** The size of the sending window in bytes. Alter with care. */
    private int bufferSize = 1024;

    /** The number of bytes free in the sending window. Alter with
        care. */
    private int bufferLeft = bufferSize;

    /** True if the packet queue is empty right now. Fixes some
	rounding bugs. */
    private boolean bufferEmpty = true;

    /** Returns the bandwidth for this object in bits per second.
        Note that this is different to the actual data transmission rate
        because of UDP and IP overheads. The BW can be changed with
        calls to {@link #setBandwidth setBandwidth}.

        @return The current bandwidth in bits per second. */
    public int getBandwidth() {
        return bandwidth;
    }

    /** Sets the bandwidth at which the emulator will send
        data. Changing the bandwidth once data are being
        sent/received results in data alterations and perhaps errors
        on the nodes that have not yet received the message. If, at
        any stage the unregister/register methods of the
        PacketScheduler object are called, there is a likelihood that
        data will be lost. Therefore this should only be called
        immediately afte construction and before any threads that
        might make use of it are started.

        @param bps The number of bits per second that the scheduler can
        use for transmission of UDP packets. */
    public void setBandwidth(int bps) {
        bandwidth = bps;
        // Integer division: 131072 bps at 8 bits gives 16384 bytes/s. bps must be at least
        // bitsPerByte so bytesPerSec stays above zero, because flush() and processingNotify()
        // divide by it.
        bytesPerSec = bandwidth / bitsPerByte;
    }

    /** Returns the current buffer size. This is the maximum number of
        bytes that will be sent at full bandwidth without any further
        processing. This method is only useful for getting the
        current value - see {@link #setBufferSize setBufferSize} for
        details on what to do with it.

        @return The current buffer size in bytes. */
    public int getBufferSize() {
        return bufferSize;
    }

    /** Adjusts the window that will be transmitted as quickly as
        possible. The default value is 1024 bytes. Reducing this size
        may result in better performance of network apps. The buffer
        is filled with packets based on the highest priority of any
        packet in the queue. Note, there is a tradeoff here between
        getting good bandwidth estimates and realistic packet
        timestamps on the receiving end.

        @param size The size of the transmission buffers in bytes. */
    public void setBufferSize(int size) {
        // The new size takes effect only at the next flush(), which resets bufferLeft. The current
        // window keeps its remaining byte count.
        bufferSize = size;
    }

    /** The number of bits per byte. This is needed to convert the
        bandwidth into something that makes sense when bytes are being
        sent. Normally this can be left at either its default of 8, or
        whatever the default gets set to on a modem emulation.  See
        {@link #setBandwidth setBandwidth} for more comments on the
        proper use of this facility.

        @return The number of bits per byte. */
    public int getBitsPerByte() {
        return bitsPerByte;
    }

    /** Sets the number of bits per byte. This is needed to convert
        the bandwidth to something useful when bytes are being
        sent. The relationship between bytes and bits used in network
        transmission is determined by the protocol and physical layer
        of the network. For example this by the sender and receiver
        agreeing on a parity bit, the presence of start bits and so
        forth. See {@link #setBandwidth setBandwidth} for more
        comments on the proper use of this facility.

        @param nbits The number of bits per byte that should be
        used. */
    public void setBitsPerByte(int nbits) {
        // Must not be zero, and must not exceed the bandwidth; either would leave bytesPerSec at
        // zero or fail the division.
        bitsPerByte = nbits;
        bytesPerSec = bandwidth / bitsPerByte;
    }

    /** The ponverhead in bytes associated with each transmitted
        packet. 40 bytes is typical of the IP & UDP headers. We
        therefore model the IP/UDP data transfer overhead here. This
        class defaults to 40 byte emulation. Smaller values are good
        when simulating modems.

        @return The number of bytes added to each packet before it is
        transmitted. */
    public int getPacketOverhead() {
        return packetOverhead;
    }

    /** Sets the packet overhead that should be added to each packet
        before transmission. See {@link #getPacketOverhead
        getPacketOverhead} for details.

        @param overhead The overhead in bytes. */
    public void setPacketOverhead(int overhead) {
        packetOverhead = overhead;
    }

    /** The following routine is passed packets. These are assumed to
        be uninterpreted packet like structures. At the current time
        only PacketEvents, ControlPackets and TransmitStatusEvent
        objects work ok. This routine also handles
        TransmitStatusEvents. */
    private int getTransmitSize(Object packet) {
        // Window cost per object: a PacketEvent counts its payload plus 10 header bytes, and a
        // ControlPacket counts its own size(). A TransmitStatusEvent or an unknown type counts 0,
        // so it never uses window space.
        if (packet instanceof PacketEvent) {
            PacketEvent p = (PacketEvent) packet;

            try {
                // Protocol buffer length depends on what size the actual
                // byte-array has (usually much larger) so we need to
                // ask it for the number of bytes it is currently using
                // (that are important to us).
                //
                // Get the payload size and add 10 bytes of per-packet
                // header overhead.
                return p.getContent().getSize() + NetworkTransceiver.HEADER_LENGTH;

            } catch (Exception ex) {
                // Probably not a protocol buffer - ignore
                return 0;
            }

        } else if (packet instanceof ControlPacket) {
            ControlPacket c = (ControlPacket) packet;

            // ControlPacket.size() accounts for the varying lengths
            // of the ControlPacket
            return c.size();
	} else if (packet instanceof TransmitStatusEvent) {
	    return 0;
	} else {
	    Debug.error(this, "processingNotify",
		"Unknown object type in priority queue: " +
		packet.getClass().getName());
	    return 0;
	}
    }

    /** flush causes the current bytes to be forced into the pipe,
	reseting the scheduler. This is almost the same as calling
	processingNotify with total number of bytes left */
    public void flush() {
	// The next slot starts at the later of now and the time already scheduled, so a backlog is
	// never pulled earlier. It then adds the window's send time plus one packet overhead. For
	// example, at 12500 bytes/s with bufferDuration 80 ms and 40 overhead bytes (3 ms),
	// nextPacketTime becomes base + 83.
	long base = System.currentTimeMillis();
	if (nextPacketTime > base)
	    base = nextPacketTime;
	nextPacketTime = base + bufferDuration + (1000*packetOverhead) / bytesPerSec;
	bufferLeft = bufferSize;
	bufferEmpty = true;
	bufferDuration = 0;	
    }

    /** Returns the amount of time before transmission. Ther parameters should
	correspond to the queue call in a priority queue. */
    public long getProcessDelay(int priority, Object obj) {
        // Priority 0 always goes at once. Any other object waits for nextPacketTime if the window
        // was just flushed, lacks room for it, or the next slot is a second or more away;
        // otherwise it goes immediately.
        long now = System.currentTimeMillis();
	long delay = nextPacketTime - now;  //time until the next transmission
	int size = getTransmitSize(obj); //how big it is.

	if (priority == 0)
	    return 0;
	// The division truncates toward zero and resolution must be non-zero. With a 10 ms resolution,
	// 57 gives 50, and a past slot such as -7 gives 0.
	if (bufferEmpty || (bufferLeft < size) || (delay >= 1000)) {
	    if (DebugFlags.PACKETS.show())
		Debug.message("Scheduler: delay " + delay + "ms");

	    // truncate delay to timer resolution. This is to set
	    // the eventual process alarm exactly when the packet
	    // should go. This prevents bandwidth from being wasted.
	    return delay / resolution * resolution;
	} else
	    return 0; //full speed ahead!
    }

    /** Processes the size of the transmission. If the system decided
	to transmit, this routine updates the process and buffer
	occupancy data. */
    public void processingNotify(Object o) {
	// Charges the object to the current window. For example, a 490-byte payload counts 500 bytes,
	// which at 12500 bytes/s adds 40 ms to bufferDuration. bufferLeft may go below zero, and only
	// flush() resets it.
	long nBytes = getTransmitSize(o);
	bufferDuration += (1000 * nBytes) / bytesPerSec;
	bufferLeft -= nBytes;
	bufferEmpty = false;
    }

}
