package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This abstract class implements {@link MessageListener} and
 * {@link ConnectionListener} to provide basic control functionality for
 * dispatching channel creation and group change events, and for dispatching
 * messages to an owned channel.  A subclass must provide additional services
 * for {@link #onTransmitStatus onTransmitStatus()},
 * {@link #onMessage onMessage()},
 * {@link #connectionStatusChanged connectionStatusChanged()} and channel
 * queries.
 */

public abstract class Connection extends ControlProtocol
		implements MessageListener, ConnectionListener
{

	//////////////////////////////////////////////////////////////////////
	//  DATA MEMBERS
	//////////////////////////////////////////////////////////////////////

	/**
	 * The Connector owning this Connection.
	 */
	protected Connector connector = null;

	/**
	 * The list of control channels for this connection.
	 */
	private LinkedList channels = new LinkedList();

	/**
	 * The Connection's client list.
	 */
	protected ClientList clients = new ClientList(this);

	/**
	 * The ClientManager for our clients, pre-fetched for quick access.
	 */
	protected ClientManager clientMgr = clients.getManager();

	/**
	 * All active connection listeners for this Connection. The ArrayList is
	 * replaced any time a new listener is added or removed. Hold
	 * <code>listenerLock</code> only long enough to clone or fetch this
	 * reference.
	 */
	ArrayList cListeners = new ArrayList();

	/**
	 * All active NewChannelListeners. The ArrayList is replaced any time
	 * listeners are added or removed. Hold <code>listenerLock</code> only long
	 * enough to clone or fetch this reference.
	 */
	ArrayList ncListeners = new ArrayList();

	/**
	 * All active client group listeners. The ArrayList is replaced any time
	 * listener is added or removed. Hold <code>listenerLock</code> only long
	 * enough to clone or fetch the new reference.
	 */
	ArrayList grpListeners = new ArrayList();

	/**
	 * Lock for all listener structures.
	 */
	Object listenerLock = new Object();

	/**
	 * The Debug flag for control messages.
	 */
	DebugFlag trace = Debug.getDebugFlag(DebugFlags.PROTOCOL.getName() +
			".control");


	//////////////////////////////////////////////////////////////////////
	//  GENERAL PROPERTIES
	//////////////////////////////////////////////////////////////////////

	/**
	 * @return     the MemberServer address for this control connection.
	 */
	public short getAddress() {
		if (connector == null) {
			return JinxAddress.NULL_ADDRESS;
		}
		else {
			return connector.getAddress();
		}
	}

	/**
	 * @return     the group ID for this control connection.
	 */
	public short getGroupID() {
		if (connector == null) {
			return JinxAddress.NO_GROUP;
		}
		else {
			return connector.getGroupID();
		}
	}

	/**
	 * @return      the thread synch lock for the receiving thread.
	 */
	public Object getMessageLock() {
		if (connector == null) {
			return trace;
		}
		else {
			return connector.getMessageLock();
		}
	}

	/**
	 * @return  maximum bandwidth available in transmit direction,
	 *          in bits per second; zero if there is no connector. <p>
	 */
	public int getMaxXmitSpeed() {
		if (connector == null) {
			return 0;
		}
		else {
			return connector.getMaxXmitSpeed();
		}
	}

	/**
	 * @return <code>true</code> if the Connection is enabled.
	 */
	public boolean isConnected() {
		if (connector == null) {
			return false;
		}
		else {
			return connector.isEnabled();
		}
	}

	/**
	 * @return  a positive number of milliseconds indicating how long
	 *          this connection has been enabled; or zero if this
	 *          connection has never been enabled
	 */
	public long getConnectedMillis() {
		if (connector == null) {
			return 0;
		}
		else {
			return connector.getConnectedMillis();
		}
	}

	/**
	 * @return  the client list for this connection. <p>
	 */
	public ClientList getClientList() {
		return clients;
	}

	//////////////////////////////////////////////////////////////////////
	//  CONNECTION LISTENER
	//////////////////////////////////////////////////////////////////////

	/**
	 * Adds a listener to receive ConnectionEvents from this Connection.
	 */
	public void addConnectionListener(ConnectionListener lst) {

		Debug.lockEnter(this, "addConnectionListener", "listenerLock",
			listenerLock);

		synchronized (listenerLock) {
			if (!cListeners.contains(lst)) {
				ArrayList copy = (ArrayList) cListeners.clone();
				copy.add(lst);
				cListeners = copy;
			}
		}

		Debug.lockLeave(this, "addConnectionListener", "listenerLock",
			listenerLock);
	}

	/**
	 * Removes a listener from receiving ConnectionEvents.
	 */
	public void removeConnectionListener(ConnectionListener lst) {

		Debug.lockEnter(this, "removeConnectionListener", "listenerLock",
			listenerLock);

		synchronized (listenerLock) {
			ArrayList copy = (ArrayList) cListeners.clone();
			copy.remove(lst);
			cListeners = copy;
		}

		Debug.lockLeave(this, "removeConnectionListener", "listenerLock",
			listenerLock);
	}

	/**
	 * Notify any connection listeners that a ConnectionEvent has
	 * taken place.
	 */
	protected void fireConnectionEvent(ConnectionEvent e) {

		for (Iterator i = cListeners.iterator(); i.hasNext(); ) {

			ConnectionListener l = (ConnectionListener) i.next();
			try {
				l.connectionStatusChanged(e);
			}
			catch (Exception ex) {
				Debug.exception(this, "fireConnectionStatusChanged", ex, true);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	//  NEW CHANNEL LISTENER
	//////////////////////////////////////////////////////////////////////

	/**
	 * Add a listener to receive events when a new channel openeing event is
	 * received from the server.
	 */
	public void addNewChannelListener(NewChannelListener lst) {

		boolean notify = false;

		Debug.lockEnter(this, "addNewChannelListener", "listenerLock",
			listenerLock);

		synchronized (listenerLock) {
			if (!ncListeners.contains(lst)) {
				ArrayList copy = (ArrayList) ncListeners.clone();
				notify = copy.isEmpty();
				copy.add(lst);
				ncListeners = copy;
			}
		}

		Debug.lockLeave(this, "addNewChannelListener", "listenerLock",
			listenerLock);

		if (notify) {
			setNewChannelNotify(true);
		}
	}

	/**
	 * Remove a listener from receiving events when a new channel openeing
	 * event is received from the server.
	 */
	public void removeNewChannelListener(NewChannelListener lst) {

		boolean clear = false;

		Debug.lockEnter(this, "removeNewChannelListener", "listenerLock",
			listenerLock);

		synchronized (listenerLock) {
			ArrayList copy = (ArrayList) ncListeners.clone();
			clear = copy.remove(lst) && copy.isEmpty();
			ncListeners =  copy;
		}

		Debug.lockLeave(this, "removeNewChannelListener", "listenerLock",
			listenerLock);

		if (clear) {
			setNewChannelNotify(false);
		}
	}

	/**
	 * Notify a new channel listener that a new channel event has taken place.
	 */
	protected void fireNewChannelEvent(String chnl) {

		NewChannelEvent e = new NewChannelEvent(this, chnl);

		for (Iterator i = ncListeners.iterator(); i.hasNext(); ) {

			NewChannelListener l = (NewChannelListener) i.next();
			try {
				l.channelCreated(e);
			}
			catch (Exception ex) {
				Debug.exception(this, "fireNewChannelEvent", ex, true);
			}
		}
	}

	/**
	 * Activate or cancel new channel notification messages from the server.
	 * Subclasses override this method to issue the appropriate command.
	 *
	 * @see #addNewChannelListener
	 * @see #removeNewChannelListener
	 */
	protected void setNewChannelNotify(boolean on) {
		// subclasses override to issue proper command
	}

	//////////////////////////////////////////////////////////////////////
	//  CLIENT GROUP LISTENER
	//////////////////////////////////////////////////////////////////////

	/**
	 * Add a listener to receive events when client groups are created,
	 * deleted, or renamed, and when a client joins or changes a group.
	 */
	public void addClientGroupListener(ClientGroupListener lst) {

		Debug.lockEnter(this, "addClientGroupListener", "listenerLock",
			listenerLock);

		synchronized (listenerLock) {
			if (!grpListeners.contains(lst)) {
				ArrayList copy = (ArrayList) grpListeners.clone();
				copy.add(lst);
				grpListeners = copy;
			}
		}

		Debug.lockLeave(this, "addClientGroupListener", "listenerLock",
			listenerLock);
	}

	/**
	 * Remove a listener from receiving events when client groups are created,
	 * deleted, or renamed, and when a client joins or changes a group.
	 */
	public void removeClientGroupListener(ClientGroupListener lst) {

		Debug.lockEnter(this, "removeClientGroupListener", "listenerLock",
			listenerLock);

		synchronized (listenerLock) {
			ArrayList copy = (ArrayList) grpListeners.clone();
			copy.remove(lst);
			grpListeners = copy;
		}

		Debug.lockLeave(this, "removeClientGroupListener", "listenerLock",
			listenerLock);
	}

	/**
	 * Fire <code>clientGroupCreated</code> method of all registered listeners.
	 */
	void fireCreateGroup(ClientGroup grp) {

		ClientGroupEvent event = new ClientGroupEvent(this, grp);

		for (Iterator i = grpListeners.iterator(); i.hasNext(); ) {

			ClientGroupListener lst = (ClientGroupListener) i.next();
			try {
				lst.clientGroupCreated(event);
			}
			catch (Throwable t) {
				Debug.exception(this, "fireCreateGroup", t, true);
			}
		}
	}

	/**
	 * Fire <code>clientGroupDeleted</code> method of all registered listeners.
	 */
	void fireDeleteGroup(ClientGroup grp) {

		ClientGroupEvent event = new ClientGroupEvent(this, grp);

		for (Iterator i = grpListeners.iterator(); i.hasNext(); ) {

			ClientGroupListener lst = (ClientGroupListener) i.next();
			try {
				lst.clientGroupDeleted(event);
			}
			catch (Throwable t) {
				Debug.exception(this, "fireDeleteGroup", t, true);
			}
		}
	}

	/**
	 * Fire <code>clientGroupRenamed</code> method of all registered listeners.
	 */
	void fireRenameGroup(ClientGroup grp, String old) {

		ClientGroupEvent event = new ClientGroupEvent(this, grp, old);

		for (Iterator i = grpListeners.iterator(); i.hasNext(); ) {

			ClientGroupListener lst = (ClientGroupListener) i.next();
			try {
				lst.clientGroupRenamed(event);
			}
			catch (Throwable t) {
				Debug.exception(this, "fireRenameGroup", t, true);
			}
		}
	}

	/**
	 * Fire <code>clientGroupChanged</code> method of all registered listeners.
	 */
	void fireJoinGroup(ClientInfo who, ClientGroup from, ClientGroup to) {

		ClientGroupEvent event = new ClientGroupEvent(this, who, from, to);

		for (Iterator i = grpListeners.iterator(); i.hasNext(); ) {

			ClientGroupListener lst = (ClientGroupListener) i.next();
			try {
				lst.clientGroupChanged(event);
			}
			catch (Exception ex) {
				Debug.exception(this, "fireJoinGroup", ex, true);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	//  SEND CONTROL MESSAGE
	//////////////////////////////////////////////////////////////////////

	/**
	 * Transmits the specified MessageEvent through the attached Connector, or
	 * disposes the event if not connected.
	 * @param   e      the MessageEvent to send.
	 */
	protected void fireMessage(MessageEvent e) {
		try {
			if (isConnected()) {
				traceMessage("xmit", e);
				connector.onMessage(e);
			}
			else {
				e.dispose();
			}
		}
		catch (Exception ex) {
			Debug.exception(this, "fireMessage", ex, true);
		}
	}

	/**
	 * Prints a trace of the specified control event if tracing is enabled.
	 * @param   prefix    text description of the direction.
	 * @param   e         the MessageEvent to trace.
	 */
	protected void traceMessage(String prefix, MessageEvent e) {

		if (trace.show() || DebugFlags.PROTOCOL.show()) {
			ProtocolBuffer buf = e.getContent();
			DataInputStream in = buf.readPayload();

			short addr = e.getDestinationAddress();
			String to = null;

			switch (addr) {
			case JinxAddress.BROADCAST_OTHERS:
				to = " to Others";
				break;
			case JinxAddress.BROADCAST_ALL:
				to = " to All";
				break;
			case JinxAddress.SERVER_ADDRESS:
				to = " to Server";
				break;
			default:
				to = " to " + addr;
				break;
			}

			addr = e.getSourceAddress();
			String from = null;

			switch (addr) {
			case JinxAddress.NULL_ADDRESS:
				from = "";
				break;
			case JinxAddress.SERVER_ADDRESS:
				from = " from Server";
				break;
			default:
				from = " from " + addr;
				break;
			}

			Debug.message(this, "fireMessage", prefix + from + to + " on " +
				"control: " + messageToString(e.getCommand(), in));

			try {
				in.close();
			} catch (Exception x) { }
		}
	}

	//////////////////////////////////////////////////////////////////////
	//  CHANNELS
	//////////////////////////////////////////////////////////////////////

	/**
	 * Creates a named channel for this connection and activates it if the
	 * connection is enabled.
	 * <p>
	 * <b>Be sure to release the channel when it is no longer needed
	 * by calling {@link #releaseChannel}.</b>
	 *
	 * @param  name      name of the channel to acquire.
	 * @param  priority  the priority of the channel bandwidth.
	 * @param  cl        listener for the channel's resource status.
	 * @param  dl        listener for the channel's data events.
	 * @return           a Channel corresponding to the specified name.
	 * @exception        JinxChannelException if the channel already exists
	 *                     or could not be activated.
	 */
	public Channel acquireChannel(String name, byte priority, ChannelListener cl,
			ChannelDataListener dl) throws JinxChannelException
	{
		Channel channel = findChannel(name);

		if (DebugFlags.CHANNELS.show()) {
			Debug.message(this, "acquireChannel", "Acquiring channel " + name);
		}

		if (channel != null) {
			throw new JinxChannelException("Channel '" + name +
				"' already exists.");
		}

		boolean exists = false;

		Debug.lockEnter(this, "acquireChannel", "channels", channels);
		synchronized (channels) {
			exists = (findChannel(name) != null);
			if (!exists) {
				channel = new Channel(name, priority, cl, dl, this);
				channels.add(channel);
			}
		}
		Debug.lockLeave(this, "acquireChannel", "channels", channels);

		if (exists) {
			throw new JinxChannelException("Channel '" + name +
				"' already exists.");
		}

		if (isConnected()) {
			try {
				activateChannel(channel);
			}
			catch (JinxChannelException ex) {
				removeChannel(channel);
				throw ex;
			}
		}

		return channel;
	}

	/**
	 * Removes the specified channel from this connection, deactivating it
	 * if connected and detaching it from the connector.
	 * @param  chnl   the Channel to release.
	 */
	public void releaseChannel(Channel chnl) {
		if (DebugFlags.CHANNELS.show()) {
			Debug.message(this, "releaseChannel",
				"Releasing channel " + chnl.getName());
		}

		if (removeChannel(chnl)) {

			if (isConnected()) {
				deactivateChannel(chnl);
			}

			if (connector != null) {
				chnl.removeMessageListener(connector);

				if (chnl.getChannelID() > 0) {
					connector.removeMessageListener(chnl.getChannelID(), chnl);
				}
			}

			chnl.getController().chnlLeave(getAddress());
			chnl.getController().chnlDown();
		}
	}

	/**
	 * Find a Channel associated with this Connection.
	 * @param  name   the Channel name to search for.
	 * @return        a Channel corresponding to <code>name</code>, or
	 *                  <code>null</code> if not found.
	 */
	protected Channel findChannel(String name) {

		Channel chnl = null;

		Debug.lockEnter(this, "findChannel", "channels", channels);
		synchronized (channels) {
			for (Iterator i = channels.iterator(); i.hasNext(); ) {
				Channel cmp = (Channel) i.next();
				if (name.equals(cmp.getName())) {
					chnl = cmp;
					break;
				}
			}
		}
		Debug.lockLeave(this, "findChannel", "channels", channels);

		return chnl;
	}

	/**
	 * Find a Channel associated with this Connection.
	 * @param  id   the Channel ID to search for.
	 * @return        a Channel corresponding to <code>id</code>, or
	 *                  <code>null</code> if not found.
	 */
	protected Channel findChannel(short id) {

		Channel chnl = null;

		Debug.lockEnter(this, "findChannel", "channels", channels);
		synchronized (channels) {
			for (Iterator i = channels.iterator(); i.hasNext(); ) {
				Channel cmp = (Channel) i.next();
				if (cmp.getChannelID() == id) {
					chnl = cmp;
					break;
				}
			}
		}
		Debug.lockLeave(this, "findChannel", "channels", channels);

		return chnl;
	}

	/**
	 * Remove the specified channel from the connection.
	 * @return   <code>true</code> if the channel was associated with this
	 *             Connection; <code>false</code> otherwise.
	 */
	protected boolean removeChannel(Channel chnl) {

		boolean removed = false;

		Debug.lockEnter(this, "removeChannel", "channels", channels);
		synchronized (channels) {
			removed = channels.remove(chnl);
		}
		Debug.lockLeave(this, "removeChannel", "channels", channels);

		return removed;
	}

	/**
	 * Activates a channel which has just been acquired using
	 * <code>acquireChannel()</code>. Subclasses must override this to
	 * implement the correct protocol for the particular Connection type.
	 * @param   chnl    the Channel to activate.
	 */
	protected abstract void activateChannel(Channel chnl)
			throws JinxChannelException;

	/**
	 * Cancels a channel which is currently active.  Subclasses must override
	 * this to implement the correct protocol for the particular Connection
	 * type.
	 * @param   chnl     the Channel to inactivate.
	 */
	protected abstract void deactivateChannel(Channel chnl);

	/**
	 * Returns the flow controller for opening/closing flows on a Channel.
	 *
	 * @param  chnl    the Channel requesting a controller.
	 * @return         the Channel's own controller.
	 */
	protected ChannelController getChannelController(Channel chnl) {
		return chnl.getController();
	}

	/**
	 * Iterates over the channel list and calls activateChannel() to
	 * activate each channel that is not yet up, while connected.
	 *
	 * @see                   #activateChannel
	 */
	void activateAllChannels() throws JinxChannelException {

		ArrayList copy;
		synchronized (channels) {
			copy = new ArrayList(channels);
		}

		for (Iterator i = copy.iterator(); i.hasNext(); ) {

			Channel chnl = (Channel) i.next();

			if (isConnected() && !chnl.isUp()) {
				activateChannel(chnl);
			}
		}
	}

	/**
	 * Iterates over the channel list and calls deactivateChannel()
	 * to cancel each channel, detaching each from the connector.
	 */
	protected void deactivateAllChannels() {

		boolean done = false;
		// restart the pass if the channel list changes while iterating
		while (!done) {

			try {
				for (Iterator i = channels.iterator(); i.hasNext(); ) {

					Channel chnl = (Channel) i.next();

					if (isConnected() && chnl.isUp()) {
						deactivateChannel(chnl);
					}

					if (connector != null) {
						chnl.removeMessageListener(connector);

						if (chnl.getChannelID() > 0) {
							connector.removeMessageListener(
								chnl.getChannelID(), chnl);
						}
					}

					chnl.getController().chnlDown();
				}

				done = true;
			}
			catch (ConcurrentModificationException CME) {
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	//  PROPERTIES
	//////////////////////////////////////////////////////////////////////

	/**
	 * Encode a property definition into the specified ObjectOutputStream.
	 * @param   stream      the stream to write to.
	 * @param   name        the property name.
	 * @param   id          the property ID.
	 * @param   scope       the property scope.
	 * @param   value       the property default value.
	 */
	protected void encodePropertyDef(ObjectOutputStream stream,
			String name, short id, byte scope, Serializable value)
	{
		try {
			// the property ID and name
			stream.writeShort(id);
			stream.writeUTF(name);

			// the property scope
			stream.writeByte(scope);

			// the value
			ControlProtocol.encodePropertyValue(stream, value);
		}
		catch (IOException ex) {
			Debug.exception(this, "encodePropertyDef", ex, true);
		}
	}

	/**
	 * Terminate and send property definitions to a remote destination.
	 */
	protected void sendPropertyDef(ObjectOutputStream stream, ProtocolBuffer buf,
			short to)
	{
		// terminate the property list
		try {
			stream.writeShort(-1);
			stream.close();
		}
		catch (IOException ex) {
			Debug.exception(this, "sendPropertyDef", ex, true);
		}

		// and send it
		this.fireMessage(MessageEvent.getInstance(this, this.getAddress(),
			to, this.getGroupID(), PRIORITY, JinxAddress.CONTROL_CHANNEL,
			DEFINE_PROPERTIES, buf));
	}

	/**
	 * Decode a property definition from the specified ObjectInputStream.
	 * @param   stream      the stream to read from.
	 */
	protected boolean decodePropertyDef(ObjectInputStream stream) {
		try {
			// read property ID and name
			short id = stream.readShort();

			if (id > 0) {
				String name = stream.readUTF();
				byte scope = stream.readByte();
				Serializable value = decodePropertyValue(stream);

				this.clients.onDefineProperty(name, id, scope, value);
				return true;
			}
		}
		catch (Exception ex) {
			Debug.exception(this, "decodePropertyDef", ex, true);
		}

		return false;
	}

	/**
	 * Encode a property into the specified ObjectOutputStream.
	 * @param   stream      the stream to write to.
	 * @param   scope       the property scope.
	 * @param   which       the ID of the client object.
	 * @param   id          the property ID.
	 * @param   value       the property value.
	 */
	protected void encodeProperty(ObjectOutputStream stream, byte scope,
			short which, short id, Serializable value)
	{
		try {
			// the property ID
			stream.writeShort(id);

			// the property scope
			stream.writeByte(scope);

			// the client object ID, unless we are setting server properties
			if (scope != GLOBAL_SCOPE) {
				stream.writeShort(which);
			}

			// the value
			encodePropertyValue(stream ,value);
		}
		catch (IOException ex) {
			Debug.exception(this, "encodeProperty", ex, true);
		}
	}

	/**
	 * Terminate and send property values to a remote destination.
	 */
	protected void sendProperty(ObjectOutputStream stream, ProtocolBuffer buf,
			short to)
	{
		// terminate the property list
		try {
			stream.writeShort(-1);
			stream.close();
		}
		catch (IOException ex) {
			Debug.exception(this, "sendProperty", ex, true);
		}

		// and send it
		this.fireMessage(MessageEvent.getInstance(this, this.getAddress(),
			to, this.getGroupID(), PRIORITY, JinxAddress.CONTROL_CHANNEL,
			SET_PROPERTIES, buf));
	}

	/**
	 * @return     a PropertyChangeSet for modifying properties on the
	 *             server.
	 */
	public PropertyChangeSet getPropertyChangeSet() {
		return getPropertyChangeSet(JinxAddress.SERVER_ADDRESS);
	}

	/**
	 * @return     a PropertyChangeSet to be sent to a particular address.
	 */
	protected PropertyChangeSet getPropertyChangeSet(short addr) {
		return new PropertyChangeSet(this, addr);
	}

	/**
	 * Decode a property from the specified ObjectInputStream.
	 * @param  changeSet  the PropertyChangeSet to which events should be added.
	 * @param  from       the source address of the message.
	 * @param  stream     the stream to read from.
	 */
	protected boolean decodeProperty(PropertyChangeSet changeSet, short from,
			ObjectInputStream stream)
	{
		try {
			// read property ID
			short id = stream.readShort();

			if (id > 0) {
				// read scope
				byte scope = stream.readByte();
				short which = JinxAddress.NULL_ADDRESS;

				// server-scoped properties carry no client object ID
				if (scope != GLOBAL_SCOPE) {
					which = stream.readShort();
				}

				// read property value
				Object value = decodePropertyValue(stream);

				switch (scope) {
				case CLIENT_SCOPE:
					ClientInfo ci = clients.get(which);

					if (ci != null) {
						ci.onSetProperty(changeSet, id, from, value);
					}

					break;

				case GLOBAL_SCOPE:
					clients.onSetProperty(changeSet, id, from, value);
					break;

				case GROUP_SCOPE:
					ClientGroup cg = clients.getClientGroup(which);

					if (cg != null) {
						cg.onSetProperty(changeSet, id, from, value);
					}

					break;

				default:
					Debug.error(this, "decodeProperty", "Invalid property " +
						"scope - " + scope + ", id=" + id);

					return false;
				}

				return true;
			}
		}
		catch (Exception ex) {
			Debug.exception(this, "decodeSetProperty", ex, true);
		}

		return false;
	}

	/**
	 * Reset properties to their defaults values.
	 */
	protected void resetProperties() {
		clients.resetProperties();
	}

	//////////////////////////////////////////////////////////////////////
	//  MISCELLANEOUS
	//////////////////////////////////////////////////////////////////////

	/**
	 * Sends the watch state for a channel to the server.
	 *
	 * @param  chnlID   the ID of the channel whose watch state is to be
	 *                   modified.
	 * @param  enable    <code>true</code> to enable watching,
	 *                   <code>false</code> to disable it.
	 */
	void setWatch(byte chnlID, boolean enable) {
		ProtocolBuffer buf = ProtocolBuffer.getInstance();
		DataOutputStream stream = buf.addPayload();

		try {
			stream.writeByte(chnlID);
			stream.writeBoolean(enable);
			stream.close();

			fireMessage(MessageEvent.getInstance(this, getAddress(),
				JinxAddress.SERVER_ADDRESS, getGroupID(), PRIORITY,
				JinxAddress.CONTROL_CHANNEL, WATCH_CHANNEL, buf));
		}
		catch (IOException ex) {
			Debug.exception(this, "setWatch", ex, true);
		}
	}

	//////////////////////////////////////////////////////////////////////
	//  MessageListener
	//////////////////////////////////////////////////////////////////////

	/**
	 * Called when a previously submitted control message has been
	 * received by or confirmed delivered to its destination server.
	 */
	public abstract void onTransmitStatus(TransmitStatusEvent e);

	/**
	 * Called when a control message is received from a server.
	 * Subclasses override this method to implement the protocol
	 * for each Connection type.
	 */
	public abstract void onMessage(MessageEvent e);

	//////////////////////////////////////////////////////////////////////
	//  ConnectionListener
	//////////////////////////////////////////////////////////////////////

	/**
	 * Called when the connection is enabled or disabled.
	 */
	public abstract void connectionStatusChanged(ConnectionEvent e)
			throws JinxConnectionException;
}
