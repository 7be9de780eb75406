package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;

/** A class that keeps a fixed length history of sent/received packets.
    The history can be dumped to stdout in case of a crash to help
    diagnose problems related to transmission of incorrect data and
    the like. It is designed to have a small overhead, so it can be
    used even in release code without significant performance impact. */
public class PacketHistory {
    /** An entry in the history list. Filled with various data from
        transmitted or received packets. */
    static class HistoryEntry {
        /** Source node ID. */
        public short from;
        /** Destination node ID. */
        public short to;
        /** Destination group ID. */
        public short grp;
        /** Packet priority. */
        public byte pri;
        /** Packet length in bytes. */
        public int len;
        /** 8-bit ID field from the protocol header. */
        public byte id;
        /** 16-bit ID field from the protocol header. */
        public short left;
        /** Channel ID from payload header. */
        public byte chnl;
        /** Command ID from payload header. */
        public byte cmd;

        /** Assigns new values to a history entry.
            @param from Source node ID.
            @param to Destination node ID.
            @param grp Destination group ID.
            @param pri Packet priority.
            @param len Packet length in bytes.
            @param id 8-bit ID field from the protocol header.
            @param left 16-bit ID field from the protocol header.
            @param chnl Channel ID from payload header.
            @param cmd Command ID from payload header. */
        public void set(short from, short to, short grp, byte pri, int len,
                        byte id, short left, byte chnl, byte cmd) {
            this.from = from;
            this.to = to;
            this.grp = grp;
            this.pri = pri;
            this.len = len;
            this.id = id;
            this.left = left;
            this.chnl = chnl;
            this.cmd = cmd;
        }

        /** Creates a string representation of the history entry.
            @return The history entry as a string. */
        public String toString() {
            return from + "->" + to + "(" + PriorityQueue.getPriorityName(pri) +
                "," + grp + ")[" + id + '/' + left + "] channel " + chnl +
                ", cmd " + cmd + ", " + len + " bytes";
        }
    }

    /** The list of history entries. */
    private HistoryEntry [] history;
    /** The number of history entries in the list. */
    private int size;
    /** Index of the oldest history entry in the list. */
    private int oldest = -1;
    /** Index of the latest history entry in the list. */
    private int latest = -1;

    /** Creates a new history list with the default number of entries. */
    public PacketHistory() {
        this(64);
    }

    /** Creates a packet history list with a given number of
        entries. This is proaobly a bit overkill, but the objects are
        small so it should be ok.

        @param size The number of packets to keep in the list. */
    public PacketHistory(int size) {
        // The array is filled once here and reused, so add() never allocates. size must be at
        // least 1, because add() always writes into history[0] on its first call.
        this.size = size;
        history = new HistoryEntry [size];
        for (int i = 0; i < size; i++)
            history [i] = new HistoryEntry();
    }

    /** Adds a new packet to the history list. By default this puts the
        data about group ID and priority values into the entry. The
        other parameters should be selected by the encoder/decoder
        when it creates the packet header.

        @param pkt The PacketEvent to store info about.
        @param id 8-bit ID value for protocol.
        @param left 16-bit ID value for protocol.
        @param chnl 8-bit channel value for protocol.
        @param cmd 8-bit command value for protocol. */
    public void add(PacketEvent pkt, byte id, short left, byte chnl, byte cmd) {
        // The length is the payload size, so the event must still hold its content here.
        add(pkt.getSourceAddress(), pkt.getDestinationAddress(),
            pkt.getGroupID(), pkt.getPriority(), pkt.getContent().getSize(),
            id, left, chnl, cmd);
    }

    /** Adds a new packet to the history list.
        @param from Source node ID.
        @param to Destination node ID.
        @param grp Destination group ID, if different from the default
        group ID
        @param pri Packet priority, if different from the default
        priority
        @param len Packet length (payload size) in bytes.
        @param id 8-bit ID value for protocol.
        @param left 16-bit ID value for protocol.
        @param chnl Channel ID for payload protocol.
        @param cmd 8-bit command value for protocol. */
    public void add(short from, short to, short grp, byte pri, int len, byte id,
                    short left, byte chnl, byte cmd) {
        // Advance the latest packet pointer
        if (++latest == size)
            latest = 0;

        // Fill in the values for the entry. This is easier than replacing
        // it with a new entry each time.
        history [latest].set(from, to, grp, pri, len, id, left, chnl, cmd);

        // Now advance the 'oldest' pointer. Special-case the first few
        // entries.
        if (latest == oldest) {
            // When latest lands on oldest, the ring is full and the oldest entry was just
            // overwritten, so oldest moves on by one. The else branch runs only on the first add,
            // while oldest is still -1. For example, with size 3, four adds leave latest=0 and
            // oldest=1.
            if (++oldest == size)
                oldest = 0;
        } else if (oldest < 0)
            oldest = latest;
    }

    /** Dumps the contents of the history list, oldest first, through Debug. */
    public void dump() {
        // latest stays -1 until the first add, so an empty history prints nothing.
        if (latest < 0)
            return;

        // Once the ring has wrapped, latest is below oldest. The dump then runs from oldest to the
        // end of the array and continues from 0 to latest. With size 3 after four adds, it prints
        // entries 1, 2, 0.
        if (latest < oldest) {
            for (int i = oldest; i < size; i++)
                Debug.message("    " + history [i]);
            for (int i = 0; i <= latest; i++)
                Debug.message("    " + history [i]);
        } else {
            for (int i = oldest; i <= latest; i++)
                Debug.message("    " + history [i]);
        }
    }
}
