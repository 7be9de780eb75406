package com.dormelio.jinx;

import java.util.List;

import java.io.DataInputStream;

/**
 * This interface describes a Jinx protocol. It does NOT describe a
 * client implementation of the protocol in question. Client
 * implementations for a protocol should look for a class called
 * $APPLICATION_NAME.$PROTOCOL_NAME.$APPLICATION_NAME that implements
 * <code>ConnectionListener</code> and implements that interface.
 *
 * A note to the wise - Jinx needs to use dynamic classloading in
 * order to support both high and low capacity platforms. In addition,
 * classes in larger capacity profiles are permitted to be optimized
 * for their capacity. To work in both profiles (and with classes
 * generic and/or optimized for those capacities) the following rules
 * must be obeyed:
 *
 *  1. Neither client nor server may rely on the use, or characteristics,
 *     of a non-optional signature of a class. This includes methods,
 *     classes and interfaces. Since clients can and will be loaded into
 *     a low capacity environment they cannot make assumptions about the
 *     existence of methods, classes or interfaces that may have only
 *     been properly created for a higher capacity environment.
 *
 *  2. Messages, that are sent to and from the server are assumed to
 *     have been pre-truncated to the lower of the two capacities. To
 *     enforce this assumption, lower capacity profiles will contain a
 *     event dispatcher that filters out messages that are too long and
 *     issues a warning (It may also be silent, based on the
 *     configuration on the server or on the class).
 *
 */
public interface JinxProtocol
{
    //-------------------------------------------------------------------------
    //|    Informational Methods                                              |
    //-------------------------------------------------------------------------

    /**
     * Return the list of channels that this protocol supports. Each channel
     * is described using instances of <code>JinxProtocolChnl</code>.
     *
     * @return the list with each element an instance of
     *         <code>JinxProtocolChnl</code>.
     */
    List getChannels();

    /**
     * Return the channel info obect for the specified name.
     *
     * @param name the channel name. Should not be <code>null</code>, should
     *             not be empty and should not be reserved.
     *
     * @return the channel info, will be <code>null</code> if not found.
     */
    public JinxProtocolChnl getChannel(String name);

    /**
     * Return the list of special property values that this protocol defines.
     * These properties allow the protocol to maintain information that is
     * specific to the protocol that must be serialized/deserialized in the
     * generic protocol (property maintenance, UPDATE_SETTINGS and so on).
     *
     * @return a <code>List</code> containing all of the properties that
     *         this protocol uses. The objects in the list are of type
     *         <code>JinxProtocolProp</code>, and will be trated as
     *         read only.
     */
    List getProperties();

    /**
     * Return information on the specific property provided.
     *
     * @param name the name of the property. Should never be <code>null</code> and
     *             should not be empty.
     *
     * @return the property definition.
     */
    public JinxProtocolProp getProperty(String name);

    /**
     * Translate the given command into a short descriptive string.
     *
     * @param cmd one of the command constants in <code>MessageEvent</code>
     *
     * @return String returns the descriptive string for the given command.
     */
    String commandToString(byte cmd);

    /**
     * Translate the given command and message contents into a short
     * descriptive string. If the caller subsequently wants to perform
     * a <code>mark()</code> followed by <code>reset()</code> against the
     * stream that it had passed in to this call, they will need to ensure
     * that they mark it after calling this method (as this method will likely
     * call reset on the stream as it moves through dumping the content in
     * a human readable form).
     *
     * @param cmd the command to be dumped. This should be one of the command
     *            constants in <code>MessageEvent</code>.
     * @param contents the message contents for the message provided.
     *
     * @return the message as a human-readable string.
     */
    String messageToString(byte cmd, DataInputStream contents);

    /**
     * Return a responder for this protocol. If the protocol does not
     * include a custom implementation, then <code>null</code> should
     * be returned. Otherwise, an implementation of
     * <code>ProtocolResponder</code> should be instatiated and
     * returned.
     *
     * @return the responder, or <code>null</code> if none.
     */
    public ProtocolResponder getResponder();
}
