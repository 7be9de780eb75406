package com.dormelio.jinx;

import java.util.EventListener;

/** A PacketListener listens for receipt of packets. The PacketListener
    specifies the addresses and group IDs and priorities for which it
    wants to process packets. */
public interface PacketListener extends EventListener {
    /** Method to receive packets. This routine should AT MINIMUM
        check whether the destination ID is either the local address
        or one of the group IDs that the packet is listening on. */
    public void onPacket(PacketEvent pkt);

    /** Routine to receive confirmation that a packet that was sent has
        really been transmitted. */
    public void onTransmitStatus(TransmitStatusEvent st);
}
