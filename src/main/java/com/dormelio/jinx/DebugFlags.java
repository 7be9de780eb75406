package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * This class is a single source for all commonly used debug flags within the Jinx package. Any debugging feature is listed here as a DebugFlag object and can be used by any
 * code that wants to put out information about its operation. This centralizes all flags so that they can be easily controlled either by program logic or
 * use of command-line flags.
 */
public class DebugFlags {
    /** Flag for bandwidth debugging */
    public static final DebugFlag BANDWIDTH = Debug.getDebugFlag("jinx.bandwidth"); //$NON-NLS-1$

    /** Flag for bytelist creation tracking */
    public static final DebugFlag BYTELIST_INST = Debug.getDebugFlag("jinx.bytelist.instance"); //$NON-NLS-1$

    /** Flag for bytelist creation verification */
    public static final DebugFlag BYTELIST_CHECK = Debug.getDebugFlag("jinx.bytelist.verify"); //$NON-NLS-1$

    /** Flag for viewing caller information */
    public static final DebugFlag CALLER = Debug.getDebugFlag("jinx.caller"); //$NON-NLS-1$

    /** Switchboard channel debugging */
    public static final DebugFlag CHANNELS = Debug.getDebugFlag("jinx.channels"); //$NON-NLS-1$

    /** Flag for cipher */
    public static final DebugFlag CIPHER = Debug.getDebugFlag("jinx.cipher"); //$NON-NLS-1$

    /** Client management debugging */
    public static final DebugFlag CLIENTS = Debug.getDebugFlag("jinx.clients"); //$NON-NLS-1$

    /** This flag controls logging of new client connections. */
    public static final DebugFlag CONNECTION = Debug.getDebugFlag("jinx.connection"); //$NON-NLS-1$

    /** This flag controls logging of client disconnections. */
    public static final DebugFlag DISCONNECTION = Debug.getDebugFlag("jinx.disconnection"); //$NON-NLS-1$

    /** Frame level debugging */
    public static final DebugFlag FRAMES = Debug.getDebugFlag("jinx.frames"); //$NON-NLS-1$

    /** Hangup debugging */
    public static final DebugFlag HANGUP = Debug.getDebugFlag("jinx.hangup"); //$NON-NLS-1$

    /** Hello message debugging */
    public static final DebugFlag HELLO = Debug.getDebugFlag("jinx.hello"); //$NON-NLS-1$

    /** Mutex lock debugging controls */
    public static final DebugFlag LOCKS = Debug.getDebugFlag("jinx.locks"); //$NON-NLS-1$

    /** Used to show messages being delivered */
    public static final DebugFlag MESSAGES = Debug.getDebugFlag("jinx.messages"); //$NON-NLS-1$

    /** Dump raw packet information */
    public static final DebugFlag PACKETS = Debug.getDebugFlag("jinx.packets"); //$NON-NLS-1$

    /** Packet playback debugging */
    public static final DebugFlag PLAYBACK = Debug.getDebugFlag("jinx.playback"); //$NON-NLS-1$

    /** Shows synchronized property handling */
    public static final DebugFlag PROPERTIES = Debug.getDebugFlag("jinx.properties"); //$NON-NLS-1$

    /** Protocol decoding debugging */
    public static final DebugFlag PROTOCOL = Debug.getDebugFlag("jinx.protocol"); //$NON-NLS-1$

    /** Scheduler debugging */
    public static final DebugFlag SCHEDULER = Debug.getDebugFlag("jinx.scheduler"); //$NON-NLS-1$

    /** Displays shutdown messages */
    public static final DebugFlag SHUTDOWN = Debug.getDebugFlag("jinx.shutdown"); //$NON-NLS-1$

    /** Displays switchboard service traffic */
    public static final DebugFlag SWITCHBOARD = Debug.getDebugFlag("jinx.switchboard"); //$NON-NLS-1$

    /** Flag for details on SSL handshaking and ciphers */
    public static final DebugFlag SSL = Debug.getDebugFlag("jinx.ssl"); //$NON-NLS-1$

    /** Turns off ping messages on transmission */
    public static final DebugFlag TX_NO_PING = Debug.getDebugFlag("jinx.tx.noPing"); //$NON-NLS-1$

    /** VCR file debugging */
    public static final DebugFlag VCR_FILE = Debug.getDebugFlag("jinx.vcrFile"); //$NON-NLS-1$

    /** VCR trace debugging */
    public static final DebugFlag VCR_TRACE = Debug.getDebugFlag("jinx.vcrTrace"); //$NON-NLS-1$
}
