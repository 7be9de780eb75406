package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;

/**
 *  <code>SubscriptionManager</code> keeps track of the application sharing
 *  status variables a client has subscribed to. It provides service methods for
 *  subscribing and unsubscribing to variables, checking on status of
 *  subscriptions, and propagating client selected subscription changes to the
 *  client application.
 */
public final class SubscriptionManager {
	/**
	 *  Query result for Status.UP_TO_DATE variable indicating the user is at or
	 *  ahead of the transmitting client.
	 */
	public final static short UP_TO_DATE_OK = 256;

	/**
	 *  Query result for Status.UP_TO_DATE variable indicating the user is a bit
	 *  behind the transmitting client.
	 */
	public final static short UP_TO_DATE_BEHIND = 2048;


	/** Current clients in the Jinx session */
	private ClientList clients = null;

	/** List of current subscription requests */
	private ArrayList subscribed = new ArrayList();


	/**
	 *  Construct a subscription manager for the client session.
	 *
	 * @param  cList  <code>ClientList</code> of current clients in the session
	 */
	public SubscriptionManager(ClientList cList) {
		clients = cList;
	}


	/**
	 *  Remove a client's status variables from the client information store, than
	 *  all current data for the variable will be lost.
	 *
	 * @param  varCode  variable type to remove
	 */
	public void forget(int varCode) {
		// Codes with no status property have nothing stored, so forgetting them does nothing.
		String prop = AppShareProtocol.getStatusProperty(varCode);
		if (prop == null) {
			return;
		}

		// Plural variables are kept as a property on each client. The others are kept as one
		// property on the client list.
		if (AppShareProtocol.isPluralStatus(varCode)) {
			for (Iterator i = clients.iterator(); i.hasNext(); ) {
				ClientInfo ci = (ClientInfo) i.next();
				ci.deleteProperty(prop);
			}
		}
		else {
			clients.deleteProperty(prop);
		}
	}


	/**
	 *  Clear all subscriptions and sync the status with the server.
	 *
	 * @param  handler  message sending interface
	 */
	public void shutdown(AppShareMessageHandler handler) {
		Iterator i;
		AppShareMessage.Subscribe.Request req;

		Debug.lockEnter(this, "shutdown", null, this);
		synchronized (this) {
			// Each request is removed through the iterator and its stored values dropped, all
			// under the lock, so the list ends empty.
			for (i = subscribed.iterator(); i.hasNext(); ) {
				req = (AppShareMessage.Subscribe.Request) i.next();
				i.remove();
				forget(req.getCode());
			}
		}
		Debug.lockLeave(this, "shutdown", null, this);

		// Sending the now-empty list tells the server this client holds no subscriptions.
		sendSubscribe(handler);
	}


	/**
	 *  Process a <code>Status</code> message, updating the client information
	 *  store with values that the user is subscribed to.
	 *
	 * @param  msg  incoming status message
	 */
	public void update(AppShareMessage.Status msg) {
		AppShareMessage.Status.Element elem = new AppShareMessage.Status.Element();
		// One Element is reused and refilled for every value in the message.
		for (AppShareMessage.Status.ValueIterator valit = msg.getValues(); valit.hasMoreValues();) {
			valit.getNext(elem);

			// Values are stored only for subscribed codes that have a known property. Plural
			// values for a client not in the list are dropped.
			if (!isSubscribed(elem.code)) {
				continue;
			}

			String prop = AppShareProtocol.getStatusProperty(elem.code);
			if (prop == null) {
				continue;
			}

			if (AppShareProtocol.isPluralStatus(elem.code)) {
				ClientInfo ci = clients.get(elem.client);
				if (ci == null) {
					continue;
				}
				ci.setProperty(prop, elem.value);
			}
			else {
				clients.setProperty(prop, elem.value);
			}
		}
	}


	/**
	 *  Issue a subscription for a status variable.
	 *
	 * @param  varCode  variable type to subscribe to
	 * @param  handler  message sending interface
	 */
	public void subscribe(int varCode, AppShareMessageHandler handler) {
		AppShareMessage.Subscribe.Request req = null;

		//  Silently ignore request if we're already subscribed to the variable
		if (isSubscribed(varCode)) {
			return;
		}

		//  Ensure that the request is appropriate for the subscription type
		switch (varCode) {
			// Code 1 gets an UpToDateRequest carrying the UP_TO_DATE_OK and UP_TO_DATE_BEHIND
			// thresholds. Every other code gets a plain request.
			case AppShareProtocol.UP_TO_DATE_STATUS:
				req = new AppShareProtocol.UpToDateRequest(UP_TO_DATE_OK, UP_TO_DATE_BEHIND);
				break;
			default:
				req = new AppShareMessage.Subscribe.Request(varCode);
		}

		//  Add the subscription to the list
		Debug.lockEnter(this, "subscribe", null, this);
		synchronized (this) {
			if (isSubscribed(varCode)) {
				req = null;
			}
			else {
				subscribed.add(req);
			}
		}
		Debug.lockLeave(this, "subscribe", null, this);
		if (req == null) {
			return;
		}

		// The whole subscription list is sent, not just the new entry.
		sendSubscribe(handler);
	}


	/**
	 *  Remove a subscription for a status variable and clear the variable data
	 *  from the client information store.
	 *
	 * @param  varCode  variable type to unsubscribe from
	 * @param  handler  message sending interface
	 */
	public void unsubscribe(int varCode, AppShareMessageHandler handler) {
		Iterator i;
		AppShareMessage.Subscribe.Request req;

		Debug.lockEnter(this, "unsubscribe", null, this);
		then:
		synchronized (this) {
			for (i = subscribed.iterator(); i.hasNext(); ) {
				req = (AppShareMessage.Subscribe.Request) i.next();
				// Only the first request with this code is removed. The labeled break leaves both
				// the loop and the synchronized block.
				if (req.getCode() == varCode) {
					i.remove();
					break then;
				}
			}
		}
		Debug.lockLeave(this, "unsubscribe", null, this);

		// The list is sent even if no request matched. The server is told first, and then the
		// stored values are dropped.
		sendSubscribe(handler);
		forget(varCode);
	}


	/**
	 *  Test whether the client is currently subscribed to a status variable.
	 *
	 * @param  varCode  variable type to test
	 * @return          <code>true</code> for subscribed
	 */
	public boolean isSubscribed(int varCode) {
		boolean sub = false;

		Debug.lockEnter(this, "isSubscribed", null, this);
		then:
		synchronized (this) {
			for (Iterator i = subscribed.iterator(); i.hasNext(); ) {
				AppShareMessage.Subscribe.Request req = (AppShareMessage.Subscribe.Request) i.next();
				if (req.getCode() == varCode) {
					sub = true;
					break then;
				}
			}
		}
		Debug.lockLeave(this, "isSubscribed", null, this);
		return sub;
	}


	/**
	 *  Send subscription information to the server.
	 *
	 * @param handler message sending interface
	 */
	private void sendSubscribe(AppShareMessageHandler handler) {
		Debug.lockEnter(this, "sendSubscribe", null, this);
		synchronized (this) {
			// The message is built and sent under the lock, so no other method here can change the
			// list between building and sending.
			AppShareMessage msg = new AppShareMessage.Subscribe(subscribed);
			msg.send(JinxAddress.SERVER_ADDRESS, handler);
		}
		Debug.lockLeave(this, "sendSubscribe", null, this);
	}
}
