package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;
import com.dormelio.util.Swing;
import java.util.ArrayList;
import java.util.Iterator;

import java.io.DataInputStream;
import java.util.TooManyListenersException;

/**
 * This class implements a channel to associate and deliver messages among
 * a set of participants.
 *
 */
public class Channel implements MessageListener, ChannelDataListener
{
    /**
     * Channel delivery priority for the bulk data channel
     */
     public static final byte BULK_DATA = -2;

    /**
     * Channel delivery priority for information not intended for immediate
     * transmission.
     */
     public static final byte NON_URGENT_DATA = -1;

    /**
     * Channel delivery priority for normal data
     */
     public static final byte NORMAL_DATA = 0;

    /**
     * Channel delivery priority for data where expedited delivery
     * is preferred.
     */
     public static final byte EXPEDITED_DATA = 1;

    /**
     * Channel delivery priority for urgent data
     */
     public static final byte URGENT_DATA = 2;

    /**
     * Pool of objects used to contain the runnable objects needed
     * to deliver messages on the event thread.
     */
    private static AbstractObjectPool runPool = null;

    /**
     * The name of this channel.
     */
    String name     = null;

    /**
     * The priority with which this channel is to be used for delivery.
     */
    byte   priority = URGENT_DATA;

    /**
     * The id of the channel or a negative number if the channel is
     * currently unassociated.
     */
    byte   id       = -1;

    /**
     * The address used by channel participants to identify themselves.
     */
    short  address  = JinxAddress.NULL_ADDRESS;

    /**
     * The protocol messenger assigned to messages received/sent on this
     * channel.
     */
    JinxProtocol protocol = null;

    /**
     * The tracing status for this channel
     */
    DebugFlag   trace    = null;

    /**
     * The message listener (for messaging service).
     */
    MessageListener  mListener = null;

    /**
     * The listener to notify of channel life events.
     */
    ChannelListener cListener = null;

    /**
     * The listener to handle data sent on this channel.
     */
    ChannelDataListener dListener = null;

    /**
     * The listener for transmission status
     */
    TransmitStatusListener tListener = null;

    /**
     * The listeners to notify of channel participant adds and removes.
     */
    ArrayList  pListener = new ArrayList();

    /**
     * The listen synchronization object.
     */
    Object listenLock = new Object();

    /**
     * This channel's connection.
     */
    Connection connection = null;

    /**
     * Allocates a channel.
     *
     * @param  name - the name of the channel.
     * @param  priority - the delivery priority.
     * @param  cListener - the channel status listener.
     * @param  cDataListener - the channel data listener.
     * @param  con - the associated connection.
     */
    Channel(String name,
        byte priority,
        ChannelListener cListener,
        ChannelDataListener cDataListener,
        Connection con)
    {
        // The id keeps its initial -1, so the channel stays down until its controller calls up().
        this.name      = name;
        this.priority  = priority;
        this.cListener = cListener;
        this.dListener = cDataListener;
        connection     = con;

        protocol = null;
        // The tracing flag name is "jinx.protocol." plus the channel name, e.g.
        // "jinx.protocol.chat". A null name gives "jinx.protocol.null".
        trace    =
            Debug.getDebugFlag("jinx.protocol." + String.valueOf(name));
    }

    /**
     * Returns the name of this channel.
     *
     * @return the name of the channel.
     */
    public String getName()
    {
        return(name);
    }

    /**
     * Returns the identifier of this channel.
     *
     * @return the channel id of this channel.
     */
    public byte getChannelID()
    {
        return(id);
    }

    /**
     * Returns the delivery priority this channel.
     *
     * @return the delivery priority of this channel.
     */
    public byte getPriority()
    {
        return(priority);
    }

    /**
     * Sets the protocol associated with this channel.
     *
     * @param proto - the new protocol.
     */
    public void setProtocol(JinxProtocol proto)
    {
        protocol = proto;
    }

    /**
     * Returns the protocol associated with this channel.
     *
     * @return this channel's protocol or null if no protocol is set.
     */
    public JinxProtocol getProtocol()
    {
        return(protocol);
    }

    /**
     * Returns the connection with this channel.
     *
     * @return this channel's {@link Connection}.
     */
    public Connection getConnection()
    {
        return(connection);
    }

    /**
     * Set whether channel messages should be delivered asynchronously via
     * {@link Swing#invokeLater}. This can be used to ensure all communication
     * for a channel is performed on the Swing event thread.
     *
     * @param useSwing true to enable Swing event thread dispatch false to
     *        disable it.
     */
    public void setSwingDelivery(boolean useSwing)
    {
        // runPool is static, so this setting is shared by every Channel. Enabling or disabling it
        // on one channel changes delivery for all of them.
        if (useSwing == getSwingDelivery())
        {
            return;
        }

        if (useSwing)
        {
            // A new pool is built on each enable. The Deliverer class is looked up once and cached
            // in delivererClass.
            runPool =
                new ManagedObjectPool(delivererClass == null ?
                (delivererClass = classForName("com.dormelio.jinx.Channel$Deliverer")) :
                delivererClass) ;
        }
        else
        {
            runPool = null;
        }
    }

    /**
     * Returns whether or not this channel is using
     * {@link Swing#invokeLater asynchronous Swing} dispatch.
     *
     * @return true if swing dispatch is in use.
     */
    public boolean getSwingDelivery()
    {
        return(runPool != null);
    }


    /**
     * Set the message listener to receive channel data on this channel.
     * These are incoming messages to this channel.
     *
     * @param lst the listener to add for receipt of incoming messages.
     * @throws TooManyListenersException if a listener has already been
     *         set for this channel.
     */
    public void addMessageListener(MessageListener lst)
        throws TooManyListenersException
    {
        // Only one message listener is allowed, so the current one must be removed before another
        // is set. Setting it is one of the two conditions isUp() checks.
        if (mListener != null)
        {
            throw new TooManyListenersException("Only one MessageListener allowed on a Channel");
        }

        Debug.lockEnter(this, "addMessageListener", "listenLock", listenLock);

        synchronized (listenLock)
        {
            mListener = lst;
        }

        Debug.lockLeave(this, "addMessageListener", "listenLock", listenLock);
    }

    /**
     * Remove the message listener that was set to receive channel data on
     * this channel. These are incoming messages to this channel.
     *
     * @param lst the listener to remove for incoming messages.
     */
    public void removeMessageListener(MessageListener lst)
    {
        Debug.lockEnter(this, "removeMessageListener", "listenLock", listenLock);

        synchronized (listenLock)
        {
            // Only the listener currently set is cleared. Passing any other listener leaves the
            // current one in place.
            if (mListener == lst)
            {
                mListener = null;
            }
        }

        Debug.lockLeave(this, "removeMessageListener", "listenLock", listenLock);
    }

    /**
     * Set the transmission status listener to receive channel transmission
     * notification for this channel. These are out-going messages from
     * channel.
     *
     * @param lst the listener to add for receipt of outgoing message
     *        status.
     * @throws TooManyListenersException if a listener has already been set
     *         for this channel.
     */
    public void addTransmitStatusListener(TransmitStatusListener lst)
        throws TooManyListenersException
    {
        if (tListener != null)
        {
            throw new TooManyListenersException("Only one TransmitStatusListener allowed on a Channel");
        }

        Debug.lockEnter(this, "addTransmitStatusListener", "listenLock", listenLock);

        synchronized (listenLock)
        {
            tListener = lst;
        }

        Debug.lockLeave(this, "addTransmitStatusListener", "listenLock", listenLock);
    }

    /**
     * Remove the Transmission Status listener that was set to receive channel
     * transmitstatus events on this channel. These are outgoing messages from
     * this channel.
     *
     * @param lst the listener to remove for receipt of outgoing message
     *        status.
     */
    public void removeTransmitStatusListener(TransmitStatusListener lst)
    {
        Debug.lockEnter(this, "removeTransmitStatusListener", "listenLock", listenLock);

        synchronized (listenLock)
        {
            if (tListener == lst)
            {
                tListener = null;
            }
        }

        Debug.lockLeave(this, "removeTransmitStatusListener", "listenLock", listenLock);
    }

    /**
     * AppLayer callback to indicate data is available for delivery.
     *
     * @param event the event to send to the destination.
     */
    public void onChannelData(ChannelDataEvent event)
    {
        onChannelData(event, NORMAL_DATA);
    }

    /**
     * Same as above but with adjustment for the priority of delivery.
     *
     * This method is intended to be used with the server to indicate
     * adjustment of the importance (or urgency) associated with messages
     * sent to individual clients along a particular channel.
     *
     * @param event the event to send to the destination.
     * @param urgency the importance adjustment relative to the initial
     *        priority associated with the channel. The resulting priority
     *        is limited to the range 0 through 4.
     */
    public void onChannelData(ChannelDataEvent event, byte urgency)
    {
        // The result is the channel priority minus the urgency, limited to 0 through 4. For
        // example, URGENT_DATA (2) with urgency 1 gives 1, and with urgency -5 gives 7, which is
        // stored as 4. The subtraction is done in int and cast to byte before the limits apply, so
        // 2 - (-128) = 130 wraps to -126 and becomes 0.
        byte pri = (byte)(priority - urgency);

        // When the channel is down this throws, and the caller still owns event because it is not
        // disposed on that path.
        if ((id >= 0) && (mListener != null))
        {
            if (pri < 0)
            {
                pri = 0;
            }
            if (pri > 4)
            {
                pri = 4;
            }

            if (trace.show() || DebugFlags.PROTOCOL.show())
            {
                Debug.message(this, "onChannelData",
                    "xmit(" + String.valueOf(pri) +
                    ") - " + showChannelData(event));
            }

            // removeBuffer hands the bytes to the MessageEvent, so the event.dispose() below
            // releases only the event. An event without its own group takes the connection's group
            // id.
            MessageEvent e =
                MessageEvent.getInstance(this,
                address,
                event.getDestinationAddress(),
                event.getGroupID(connection.getGroupID()),
                pri,
                id,
                event.getCommand(),
                event.removeBuffer());

            fireOnMessage(e);
            event.dispose();
        }
        else
        {
            throw new IllegalStateException("Invalid state - Channel " +
                name + " is down.");
        }
    }

    /**
     * Request that completion notification for the specified recipient be
     * delivered on this channel without context data.
     *
     * @param addr the address of the recipient for completion notification
     *        of this channel.
     */
    public void requestCompletionNotify(short addr)
    {
        requestCompletionNotify(addr, NORMAL_DATA, null);
    }

    /**
     * Request that completion notification for the specified recipient be
     * delivered on this channel with context data.
     *
     * @param addr the address of the recipient for completion notification
     *        of this channel.
     * @param context the piece of application data to deliver with
     *        the transmission status.
     */
    public void requestCompletionNotify(short addr, Object context)
    {
        requestCompletionNotify(addr, NORMAL_DATA, context);
    }

    /**
     * Request that completion notification for the specified recipient be
     * delivered on this channel without context data.
     *
     * @param addr the address of the recipient for completion notification
     *        of this channel.
     * @param urgency the importance adjustment relative to the initial
     *        priority associated with the channel.
     */
    public void requestCompletionNotify(short addr, byte urgency)
    {
        requestCompletionNotify(addr, urgency, null);
    }

    /**
     * Request that completion notification for the specified recipient be
     * delivered on this channel with context data.
     *
     * @param addr the address of the recipient for completion notification
     *        of this channel.
     * @param urgency the importance adjustment relative to the initial
     *        priority associated with the channel. The resulting priority
     *        is limited to the range 0 through 4.
     * @param context the piece of application data to deliver with
     *        the transmission status.
     */
    public void requestCompletionNotify(short addr,
        byte urgency,
        Object  context)
    {
        byte pri = (byte)(priority - urgency);

        if ((id >= 0) && (mListener != null))
        {
            // A negative recipient is rejected only while the channel is up. A down channel throws
            // IllegalStateException first.
            if (addr < 0)
            {
                throw new IllegalArgumentException("Invalid address " +
                    addr + " for completion notification.");
            }

            if (pri < 0)
            {
                pri = 0;
            }
            if (pri > 4)
            {
                pri = 4;
            }

            TransmitStatusEvent e =
                new TransmitStatusEvent(this, pri, address, addr, id, context);

            try
            {
                // The request goes to the message listener, not to tListener. Exceptions are
                // logged and not passed to the caller.
                mListener.onTransmitStatus(e);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "requestCompletionNotify", ex, true);
            }
        }
        else
        {
            throw new IllegalStateException("Invalid state - Channel " +
                name + " is down.");
        }
    }

    /**
     * Deliver the buffered data of a received message to the associated
     * channel data listener.
     *
     * @param msg the received message.
     */
    public void onMessage(MessageEvent msg)
    {
        // The content is cloned because this event owns its buffer and disposes it, while msg
        // keeps its own content.
        ChannelDataEvent e =
            ChannelDataEvent.getInstance(this,
                msg.getDestinationAddress(),
                msg.getSourceAddress(),
                msg.getGroupID(),
                name,
                msg.getCommand(),
                (ProtocolBuffer)msg.getContent().clone());

        fireChannelDataEvent(msg.getPriority(), e);
        // Disposing straight after dispatch works in both modes. A direct listener has already
        // returned, and Swing delivery works on the clone made in Deliverer.init.
        e.dispose();
    }

    /**
     * Notification of the status of transmission.
     *
     * @param event the status information associated with a transmission.
     */
    public void onTransmitStatus(TransmitStatusEvent event)
    {
        // The field is read into a local so that a concurrent remove cannot null it between the
        // check and the call.
        TransmitStatusListener lst = tListener;

        if (lst == null)
        {
            return;
        }

        try
        {
            lst.transmitStatusChange(event);
        }
        catch (Throwable t)
        {
            Debug.exception(this, "onTransmitStatus", t, true);
        }
    }

    /**
     * Returns whether this channel is currently open and able to deliver
     * communications.
     *
     * @return true if this channel is currently available.
     */
    public boolean isUp()
    {
        return((id >= 0) && (mListener != null));
    }

    /**
     * Obtains a {@link ChannelController} for this channel to control the
     * internal operation of the channel for up and down and other operational
     * state transitions.
     *
     * @return the controller associated with this channel.
     */
    protected ChannelController getController()
    {
        // Each call returns a new controller that forwards to the package-private state
        // transitions.
        return(new ChannelController()
        {
            /**
             * Up the channel with the given address and identifier.
             *
             * @param addr the address associated with this channel when
             *        in a communication group.
             * @param id the channel identifier associated with this channel.
             */
            final public void chnlUp(short addr, byte id)
            {
                up(addr, id);
            }

            /**
             * Down the channel.
             */
            final public void chnlDown()
            {
                down();
            }

            /**
             * Abort the channel.
             */
            final public void chnlAbort()
            {
                abort();
            }

            /**
             * Add a new participant to this channel.
             *
             * @param addr the address associated with this channel when
             *        in a communication group.
             */
            final public void chnlJoin(short addr)
            {
                join(addr);
            }

            /**
             * Remove a participant from this channel on the current thread.
             *
             * @param addr the address associated with this channel when
             *        in a communication group.
             */
            final public void chnlLeave(short addr)
            {
                leave(addr);
            }
        }
        );
    }

    /**
     * Up the channel. Sets the channel identifier and address so that
     * channel.isUp () will return true once a message listener is set,
     * and notifies the channel listener.
     *
     * @param addr the address associated with this channel when
     *        in a communication group.
     * @param id the channel identifier associated with this channel.
     */
    final void up(short addr, byte id)
    {
        // The id and address are set before UP fires, so listeners see the new values.
        this.id      = id;
        this.address = addr;

        fireChannelEvent(ChannelEvent.UP);

        // Participant listeners added before the channel came up get their watch turned on here.
        if (!pListener.isEmpty())
        {
            // We've got listeners set for channel joins/leaves so turn on the watch.
            connection.setWatch(id, true);
        }
    }

    /**
     * Down the channel. Resets the channel identifier and notifies the
     * channel listener.
     */
    final void down()
    {
        if (id >= 0)
        {
            if (!pListener.isEmpty())
            {
                // We've got listeners set for channel joins/leaves so turn off the watch.
                connection.setWatch(id, false);
            }

            // The id is reset before DOWN fires, so listeners already see isUp() as false.
            id = -1;
            fireChannelEvent(ChannelEvent.DOWN);
        }
    }

    /**
     * Abort the channel, notifying the channel listener that it is
     * unavailable.
     */
    final void abort()
    {
        fireChannelEvent(ChannelEvent.UNAVAILABLE);
    }

    /**
     * Add a new participant using the current thread.
     *
     * @param addr the address associated with this channel when in
     *          a communication group.
     */
    final void join(short addr)
    {
        ParticipantEvent pe = new ParticipantEvent(this, this, addr);

        // The add and remove methods replace pListener with a copy instead of changing it, so this
        // snapshot can be walked without listenLock. A listener that throws is logged and the rest
        // still run.
        Iterator i = pListener.iterator();

        while (i.hasNext())
        {
            try
            {
                ParticipantListener pl = (ParticipantListener)i.next();
                pl.joinChannel(pe);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "join", ex, true);
            }
        }
    }

    /**
     * Remove a participant using the current thread.
     *
     * @param addr the address associated with this channel when in
     *          a communication group.
     */
    final void leave(short addr)
    {
        ParticipantEvent pe = new ParticipantEvent(this, this, addr);

        Iterator i = pListener.iterator();

        while (i.hasNext())
        {
            try
            {
                ParticipantListener pl = (ParticipantListener)i.next();
                pl.leaveChannel(pe);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "leave", ex, true);
            }
        }
    }

    /**
     * Add a participant listener to receive notification of all channel
     * participant joins and leaves.
     *
     * @param pl the participant listener to add.
     */
    public void addParticipantListener(ParticipantListener pl)
    {
        boolean setWatch = false;

        Debug.lockEnter(this, "addParticipantListener", "listenLock", listenLock);

        synchronized (listenLock)
        {
            // The watch is turned on only when the list was empty before this add. The connection
            // call is made after listenLock is released.
            setWatch = pListener.isEmpty();

            if (!pListener.contains(pl))
            {
                // Copy-on-write keeps any join or leave iteration already in progress on its old
                // snapshot. A listener already present is not added twice.
                ArrayList copy = (ArrayList)pListener.clone();

                copy.add(pl);
                pListener = copy;
            }
        }

        Debug.lockLeave(this, "addParticipantListener", "listenLock", listenLock);

        if (setWatch)
        {
            // Was empty so we're not watching but now we are.
            connection.setWatch(id, true);
        }
    }

    /**
     * Remove a participant listener from receiving notification of all channel
     * participant joins and leaves.
     *
     * @param pl the participant listener to remove.
     */
    public void removeParticipantListener(ParticipantListener pl)
    {
        boolean clrWatch = false;

        Debug.lockEnter(this, "removeParticipantListener", "listenLock", listenLock);

        synchronized (listenLock)
        {
            if (pListener.contains(pl))
            {
                ArrayList copy = (ArrayList)pListener.clone();

                copy.remove(pl);

                // The watch is turned off only when the last listener is removed. Removing a
                // listener that is not present changes nothing.
                clrWatch = copy.isEmpty();

                pListener = copy;
            }
        }

        Debug.lockLeave(this, "removeParticipantListener", "listenLock", listenLock);

        if (clrWatch)
        {
            // Was not empty but now is so we can turn off the watch.
            connection.setWatch(id, false);
        }
    }

    /**
     * Send the channel event to the listener for processing them.
     *
     * @param action the action on the channel taken (creation etc).
     */
    private void fireChannelEvent(int action)
    {
        if (cListener == null)
        {
            return;
        }

        ChannelEvent e = new ChannelEvent(this, name, action);

        if (DebugFlags.CHANNELS.show())
        {
            Debug.message(this, "fireChannelEvent", e.toString());
        }

        // Here runPool serves only as the Swing flag. Channel events get a new SwingChannelEvent
        // each time rather than a pooled one.
        if (runPool != null)
        {
            Swing.invokeLater(new SwingChannelEvent(cListener, e));
        }
        else
        {
            try
            {
                cListener.channelStateChanged(e);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "fireChannelEvent", ex, true);
            }
        }
    }

    /**
     * Send a channel data event to the data listener, on the Swing event
     * thread if Swing delivery is enabled.
     *
     * @param pri the delivery priority.
     * @param event the prepared event to deliver.
     */
    private void fireChannelDataEvent(byte pri, ChannelDataEvent event)
    {
        if (dListener == null)
        {
            return;
        }

        if (trace.show() || DebugFlags.PROTOCOL.show())
        {
            Debug.message(this, "fireChannelDataEvent",
                "recv(" + String.valueOf(pri) +
                ") - " + showChannelData(event));
        }

        if (runPool != null)
        {
            // The Deliverer comes from the pool and returns itself after run().
            Deliverer runnable = (Deliverer)runPool.alloc();

            runnable.init(dListener, event, this);
            Swing.invokeLater(runnable);
        }
        else
        {
            try
            {
                dListener.onChannelData(event);
            }
            catch (Throwable t)
            {
                Debug.exception(this, "fireChannelDataEvent", t, true,
                    "processing " + showChannelData(event));
            }
        }
    }

    /**
     * Pass the message to the message listener, disposing of it if there
     * is no listener.
     *
     * @param event the event to send to the destination.
     */
    private void fireOnMessage(MessageEvent event)
    {
        if (mListener == null)
        {
            event.dispose();
            return;
        }

        try
        {
            mListener.onMessage(event);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "fireOnMessage", ex, true);
        }
    }

    /**
     * Produces a String describing the contents of the specified data for
     * debugging and tracing purposes. The data is assumed to be in the binary
     * format used to communicate between clients and either the server or
     * another client.
     *
     * @param e the channel data event to describe
     * @return a String describing <code>data</code>
     */
    private String showChannelData(ChannelDataEvent e)
    {
        StringBuffer b     = new StringBuffer();
        DataInputStream str = e.read();
        short from = e.getSourceAddress();
        short to   = e.getDestinationAddress();

        switch (from)
        {
            // -32767 is the default "no address" value, so nothing is printed for the source, e.g.
            // " to All on chat".
            case JinxAddress.NULL_ADDRESS:
            {
                break;
            }

            case JinxAddress.SERVER_ADDRESS:
            {
                b.append("from Server");
                break;
            }

            default:
            {
                b.append("from ");
                b.append(from);
                break;
            }
        }

        b.append(" to ");

        switch (to)
        {
            // -1 prints as All and -2 as Others. 0 is the server in both the source and the
            // destination.
            case JinxAddress.BROADCAST_ALL:
            {
                b.append("All");
                break;
            }

            case JinxAddress.BROADCAST_OTHERS:
            {
                b.append("Others");
                break;
            }

            case JinxAddress.SERVER_ADDRESS:
            {
                b.append("Server");
                break;
            }

            default:
            {
                b.append(to);
                break;
            }
        }

        b.append(" on ");
        b.append(name);

        // Without a protocol, the payload is not decoded.
        if (protocol != null)
        {
            b.append(": ");
            b.append(protocol.messageToString(e.getCommand(), str));
        }

        try
        {
            // The stream is closed whether or not the protocol read it. Close failures are ignored
            // because only a debug string is being built.
            str.close();
        }
        catch (Exception e1)
        {
        }

        return(b.toString());
    }

    /**
     * A class to deliver channel events on the Swing thread.
     */
    class SwingChannelEvent implements Runnable
    {
        /**
         * The listener to call when this event is delivered.
         */
        private ChannelListener l;

        /**
         * The event to use for the callback
         */
        private ChannelEvent    e;

        /**
         * Allocate and prepare a swing delivered event for dispatch.
         *
         * @param l the listener to call on the event while in dispatch.
         * @param e the event to deliver.
         */
        public SwingChannelEvent(ChannelListener l, ChannelEvent e)
        {
            this.l = l;
            this.e = e;
        }

        /**
         * Execute a dispatch.
         */
        public void run()
        {
            try
            {
                l.channelStateChanged(e);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "run", ex, true);
            }
        }
    }

    /**
     * A class to deliver messages on the Swing thread for detailed ChannelData
     * reception.
     */
    static class Deliverer extends PooledObject implements Runnable
    {
        /**
         * The listener to call when this event is delivered.
         */
        private ChannelDataListener l;

        /**
         * The event to use for the callback
         */
        private  ChannelDataEvent    e;

        /**
         * The channel that owns the listener and event.
         */
        private Channel c;

        /**
         * Allocate and prepare a swing delivered event for dispatch.
         *
         * @param l the listener to call on the event while in dispatch.
         * @param e the event to deliver.
         * @param c the channel listening for events.
         */
        public void init(ChannelDataListener l, ChannelDataEvent e, Channel c)
        {
            this.l = l;
            // The event is cloned because the caller disposes the original once invokeLater
            // returns, before this runs.
            this.e = (ChannelDataEvent)e.clone();
            this.c = c;
        }

        /**
         * Clean up the fields.
         */
        public void poCleanup()
        {
            // Clears references so that a pooled Deliverer does not keep the listener, event or
            // channel reachable.
            l = null;
            e = null;
            c = null;
        }

        /**
         * Execute a dispatch and release the resources bound to this dispatch.
         */
        public void run()
        {
            try
            {
                l.onChannelData(e);
            }
            catch (Throwable t)
            {
                Debug.exception(this, "run", t, true, "processing " +
                    c.showChannelData(e));
            }

            // The clone and this Deliverer are released even when the listener throws.
            e.dispose();

            dispose();
        }
    }

     /**
     * Handy call to do standard vm-related odd exception handling.
     *
     * @param className the name of the class to load.
     * @return the loaded class.
     */
    static Class classForName(String className)
    {
        try
        {
            return(Class.forName(className));
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** the class used to allocate deliverer instances. */
    static Class delivererClass = null;
}
