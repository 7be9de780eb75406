package com.dormelio.jinx;

import com.dormelio.util.Debug;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import java.util.TooManyListenersException;

/**
 * The Connector class is the common superclass for objects that exchange messages on Jinx channels.  It keeps one
 * {@link MessageListener} per channel and a list of {@link ConnectionListener} objects that are told about connection
 * status changes.
 */
public abstract class Connector implements MessageListener {
    /**
     * The HashMap containing instances of {@link MessageListener} that are registered for one of the comm
     * channels handled by this connector.  Access should be synchronized to prevent concurrency errors.
     */
    private HashMap mListener = new HashMap();

    /**
     * The ArrayList containing instances of {@link ConnectionListener} that should receive connection
     * status change notifications from this Connector.  Changes replace the list with a modified copy
     * while holding the connection lock.
     */
    private volatile ArrayList cListener = new ArrayList();

    /** The mutex object used to protect the ArrayList of ConnectionListeners. */
    private Object connectionLock = new Object();

    /** Returns the numeric ID of this client. */
    public abstract short getAddress();

    /** Returns the numeric ID of this client's current group assignment. */
    public abstract short getGroupID();

    /**
     * Changes the numeric group assignment of this client to the specified value.
     * 
     * @param id the numeric ID of the new group.
     */
    public abstract void setGroupID(short id);

    /** Returns the generated Jinx name of this client. */
    public abstract String getName();

    /**
     * Returns the current connection time in milliseconds or 0 if the connection is not open.
     * 
     * @return the number of milliseconds that the transceiver has been open.
     */
    public abstract long getConnectedMillis();

    /** Returns the maximum transmit speed of this client's connection; the default is -1 (unknown). */
    public int getMaxXmitSpeed() {
        return -1;
    }

    /** Reports whether this connector is enabled to exchange data or denied. */
    public abstract boolean isEnabled();

    /** Initiates a disconnection of this client. */
    public abstract void disconnect();

    /**
     * Returns the synchronization object to use when calling addMessageListener() or removeMessageListener() to prevent collisions
     * while changing the current registrations.
     * 
     * @return The Object to use for message listener registration synchronization locks.
     */
    public Object getMessageLock() {
        return mListener;
    }

    /**
     * Registers a MessageListener for a given communication channel.  This forces all messages propagated on the given
     * channel to be sent to the listener who should take whatever action they need.  Only one Listener is allowed per
     * channel, however it is common for the Listener to process messages on an entirely different thread and thus off-load
     * the work in onMessage().
     * 
     * @param channel the byte identifier for the chosen communications channel.
     * @param lst the MessageLister to register data on the given channel.
     * @throws TooManyListenersException thrown if a channel is already being watched.
     */
    public void addMessageListener(byte channel, MessageListener lst) throws TooManyListenersException {
        Byte key = new Byte(channel);

        Debug.lockEnter(this, "addMessagelistener", "messageLock", mListener);
        synchronized (mListener) {
            if (mListener.containsKey(key)) {
                throw new TooManyListenersException("Only one message listener per channel for a Connector.");
            }
            mListener.put(key, lst);
        }
        Debug.lockLeave(this, "addMessagelistener", "messageLock", mListener);
    }

    /**
     * Unregisters the MessageListener for a given communication channel.  No new messages will be sent to the listener
     * on the indicated channel.
     * 
     * @param channel the byte identifier of the communications channel now being abandoned.
     * @param lst the MessageListener instance to unregister from the channel.
     */
    public void removeMessageListener(byte channel, MessageListener lst) {
        Byte key = new Byte(channel);

        Debug.lockEnter(this, "removeMessagelistener", "messageLock", mListener);
        synchronized (mListener) {
            if (mListener.containsKey(key)) {
                mListener.remove(key);
            }
        }
        Debug.lockLeave(this, "removeMessagelistener", "messageLock", mListener);
    }

    /**
     * Pass a MessageEvent to the appropriate message listener that has been registered for the indicated channel. If a listener exists for the
     * message channel, then it will be fired immediately with this event.  After the event is fired it is disposed.
     * 
     * @param message The message event that needs to be sent to the appropriate Listener.
     */
    protected void fireOnMessage(MessageEvent message) {
        Byte key = Bytes.get(message.getChannel());

        if (DebugFlags.MESSAGES.show()) Debug.message("Recv chnl=" + key + ", from=" + message.getSourceAddress() + ", size="
                + message.getContent().getSize() + ", cmd=" + message.getCommand());

        /* The event is disposed of even when no listener is registered for its channel. */
        Debug.lockEnter(this, "fireOnMessage", "messageLock", mListener);
        synchronized (mListener) {
            MessageListener lst = (MessageListener) mListener.get(key);
            if (lst != null) {
                try {
                    lst.onMessage(message);
                } catch (Throwable t) {
                    Debug.exception(this, "fireOnMessage", t, true, "sending " + message.toString(true));
                }
            }
            message.dispose();
        }
        Debug.lockLeave(this, "fireOnMessage", "messageLock", mListener);
    }

    /**
     * Pass a TransmitStatusEvent to the appropriate message listener that has been registered for the indicated channel.  If a Listener has been
     * registered for the channel mentioned in the event, fire the event at that Listener.  Otherwise do nothing.
     * 
     * @param event The event describing the system status change on a given channel.
     */
    protected void fireOnTranmitStatus(TransmitStatusEvent event) {
        Byte key = new Byte(event.getChannel());

        Debug.lockEnter(this, "fireOnTransmitStatus", "messageLock", mListener);
        synchronized (mListener) {
            MessageListener lst = (MessageListener) mListener.get(key);
            if (lst != null) {
                try {
                    lst.onTransmitStatus(event);
                } catch (Exception ex) {
                    Debug.exception(this, "fireOnTransmitStatus", ex, true);
                }
            }
        }
        Debug.lockLeave(this, "fireOnTransmitStatus", "messageLock", mListener);
    }

    /** The MessageListener callback called when the transmit status of a channel changes. */
    public abstract void onTransmitStatus(TransmitStatusEvent event);

    /**
     * The MessageListener callback interface called when messages are available for processing.  Messages are wrapped in a MessageEvent object which allows the transmitting
     * device to be known without having to examine the MessageContent separately.
     * 
     * @param message the MessageEvent object representing the incoming message to be processed.
     */
    public abstract void onMessage(MessageEvent message);

    /**
     * Registers a ConnectionListener to receive a notification when the status of the associated connection changes (open,closed).
     * 
     * @param lst the ConnectionListener to register.
     */
    public void addConnectionListener(ConnectionListener lst) {
        Debug.lockEnter(this, "addConnectionListener", "connectionLock", connectionLock);

        synchronized (connectionLock) {
            if (!cListener.contains(lst)) {
                ArrayList copy = (ArrayList) cListener.clone();
                copy.add(lst);
                cListener = copy;
            }
        }

        Debug.lockLeave(this, "addConnectionListener", "connectionLock", connectionLock);
    }

    /**
     * Deregisters a ConnectionListener from receiving a notification when the status of the associated connection is changed.
     * 
     * @param lst the ConnectionListener to deregister from this socket.
     */
    public void removeConnectionListener(ConnectionListener lst) {
        Debug.lockEnter(this, "removeConnectionListener", "connectionLock", connectionLock);

        synchronized (connectionLock) {
            if (cListener.contains(lst)) {
                ArrayList copy = (ArrayList) cListener.clone();
                copy.remove(lst);
                cListener = copy;
            }
        }

        Debug.lockLeave(this, "removeConnectionListener", "connectionLock", connectionLock);
    }

    /**
     * Fires a ConnectionEvent to all the ConnectionListeners registered.  This causes each of the Listeners to be called while on the thread that
     * invoked this method.
     * 
     * @param addr address value to include in the event passed to Listeners.
     * @param name name value to include in the event passed to Listeners.
     * @param what new status value to include in the event.
     * @param prev previous status value to include in the event.
     * @param why reason value to include in the event.
     * @param tx Transceiver to include in the event.
     */
    public void fireConnectionStatusChanged(short addr, String name, byte what, byte prev, byte why, Transceiver tx) {
        ConnectionEvent e = new ConnectionEvent(this, addr, name, what, prev, why, tx);
        Iterator i = cListener.iterator();
        while (i.hasNext()) {
            ConnectionListener l = (ConnectionListener) i.next();

            try {
                l.connectionStatusChanged(e);
            } catch (Exception ex) {
                Debug.exception(this, "fireConnectionStatusChanged", ex, true);
            }
        }
    }
} /* END OF CLASS */
