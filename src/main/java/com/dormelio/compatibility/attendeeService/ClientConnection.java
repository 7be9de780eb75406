package com.dormelio.compatibility.attendeeService;

/**
 * ClientConnection provides a proxy for a listener to AttendeeService feeds.
 */

public class ClientConnection
{   /* ClientConnection */
    /*-- Class Statics ----------------------------------------------*/
    /** Number of bytes in a TCP/IP packet header */
    private static final int TCIP_IP_PACKET_HEADER_LENGTH = 40;

    /** Number of bits in a byte of packet */
    private static final int BITS_PER_PACKET_BYTE = 8;

    /** Position range within an outstanding ACK */
    private static final int ACK_RANGE = 20;

    /** ACK pipe time */
    private static final long ACK_PIPE_TIME = 250;

    /** Maximum number of ACKS that the system should maintain */
    private static final int MAX_ACKS_OUTSTANDING = 8;
}
