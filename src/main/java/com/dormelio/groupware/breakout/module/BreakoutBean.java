package com.dormelio.groupware.breakout.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.breakout.BreakoutProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import java.util.Iterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>Title: BreakoutBean</p>
 * <p>Description: This bean provides interfaces to the basic breakout facilities.</p>
 *
 */
public class BreakoutBean
	extends ApplicationBean
   implements ChannelDataListener
{
	/** Breakout module string messages */
	private I18n i18n = new I18n(this);

	/**
	 * Initialize the breakout bean, establishing a reference to the client
	 * object for the current session. The breakout bean registers itself as
	 * the listener for breakout channel data.
	 *
	 * @param theClient  The client for the current session.
	 */
	public void setClient(Client theClient) {
		// A new protocol object is built on each call, and its constructor defines the breakout
		// channel.
		BreakoutProtocol proto = new BreakoutProtocol();
		super.setClient(theClient, proto, null, this, null);
	}

	/**
	 * Callback method indicating that data has been received on the breakout
	 * channel. Only error messages sent by the server (address 0) are handled.
	 *
	 * @param   e   The channel data event.
	 */
	public void onChannelData(ChannelDataEvent e) {
		// Only messages from address 0, the server, are handled; data from other clients is
		// ignored.
		if (e.getSourceAddress() != JinxAddress.SERVER_ADDRESS)
			return;

		// ERROR is the only command handled here; any other command is dropped.
		switch (e.getCommand()) {

		case BreakoutProtocol.ERROR:
			try {
				DataInputStream str = e.read();

				// The error text is read from the stream while the call's arguments are evaluated,
				// so the stream is consumed before it is closed below.
				ModalDialog.showMessageDialogAsync(
						ModalDialog.NEVER_TIMEOUT, getAppFrame(), BreakoutProtocol.getErrorMsg(str, clients),
						i18n.getString("BreakoutBean.errorTitle",
																	 LabelProps.get(clients,
						"Label.Group")), ModalDialog.ERROR_MESSAGE);
				str.close();
			} catch (IOException ex) {
				Debug.exception(this, "onChannelData", ex, true);
			}
			break;
		}
	}

	/**
	 * Create a new group containing the given clients. A default name is used
	 * when no name is given; duplicate names are rejected.
	 *
	 * @param  name  the name of the group
	 * @param  who   the client group members for the new group
	 * @param  temp  <code>true</code> for a transient group;
	 * <code>false</code> for a permanent one.
	 */
	public void create(String name, ClientInfo[] who, boolean temp) {
		// The default name still goes through the duplicate check, so a second room with the
		// default name is rejected too.
		if (name == null) {
			name = i18n.getString("BreakoutBean.privateRoomName");
		}

		/* Cannot create duplicate room names */
		for (Iterator i = clients.groupIterator(); i.hasNext() ;) {
			ClientGroup grp = (ClientGroup) i.next();

			// Names are compared exactly and case-sensitively against the groups in the local
			// client list; on a match nothing is sent to the server.
			if (name.equals(grp.getName())) {
				ModalDialog.showMessageDialog(
						getAppFrame(), i18n.getString("BreakoutBean.duplicateRoomMsg",
																		LabelProps.get(clients,
						"Label.group"), name),
						i18n.getString("BreakoutBean.duplicateRoomTitle",
																	 LabelProps.get(clients,
						"Label.group")), ModalDialog.ERROR_MESSAGE);
				return;
			}
		}

		//  Build & send the GROUP_CREATE message to the server (address 0)
		ChannelDataEvent msg =
				ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
																	 BreakoutProtocol.CREATE_ROOM);
		DataOutputStream str = msg.write();

		try {
			// The write order must match how messageToString decodes CREATE_ROOM. The count and
			// addresses are written as 16-bit values.
			str.writeUTF(name);
			str.writeBoolean(temp);
			str.writeShort(who.length);
			for (int i = 0; i < who.length; ++i) {
				str.writeShort(who[i].getAddress());
			}
			// The stream is closed before sending; if writing fails, the message is disposed and
			// never sent.
			str.close();
		} catch (IOException ex) {
			Debug.exception(this, "create", ex, true);
			try {
				str.close();
			} catch (Throwable t) {}
			msg.dispose();
			return;
		}
		getChannel().onChannelData(msg);
	}

	/**
	 * Delete the given groups.
	 *
	 * @param  grp  the groups to delete
	 */
	public void delete(ClientGroup[] grp) {
		// Each group gets its own DELETE_ROOM message. A write failure stops the loop, so groups
		// already sent stay deleted and later ones are skipped.
		for (int i = 0; i < grp.length; ++i) {
			//  Build & send the GROUP_DELETE message
			ChannelDataEvent msg =
					ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
																		 BreakoutProtocol.DELETE_ROOM);
			DataOutputStream str = msg.write();

			try {
				str.writeShort(grp[i].getGroupID());
				str.close();
			} catch (IOException ex) {
				try {
					str.close();
				} catch (Throwable t) {}
				msg.dispose();
				break;
			}
			getChannel().onChannelData(msg);
		}
	}

	/**
	 * Indicate that the given group of client addresses should be added to the
	 * specified group.
	 *
	 * @param  grp  the group to join
	 * @param  who  the addresses of the clients to join the group
	 */
	public void join(ClientGroup grp, ClientInfo[] who) {
		//  Build & send the GROUP_JOIN message
		ChannelDataEvent msg =
				ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
																	 BreakoutProtocol.JOIN_ROOM);
		DataOutputStream str = msg.write();

		try {
			// The order is group ID, member count, then addresses, matching the JOIN_ROOM
			// decoding.
			str.writeShort(grp.getGroupID());
			str.writeShort(who.length);
			for (int i = 0; i < who.length; ++i) {
				str.writeShort(who[i].getAddress());
			}
			str.close();
		} catch (IOException ex) {
			try {
				str.close();
			} catch (IOException iox) {}
			msg.dispose();
			return;
		}
		getChannel().onChannelData(msg);
	}

	/**
	 * Requests that the group be renamed. The main room cannot be renamed and
	 * duplicate names are rejected.
	 *
	 * @param  grp   the group to rename
	 * @param  name  the new name
	 */
	public void rename(ClientGroup grp, String name) {
		// No renaming the main room.
		if (grp.getGroupID() == JinxAddress.MAIN_GROUP) {
			// Group ID 0 is the main room; the request is refused locally with a dialog.
			ModalDialog.showMessageDialog(getAppFrame(),
																		i18n.getString("BreakoutBean.renameMainMsg"),
																		i18n.getString("BreakoutBean.renameMainTitle"),
																		ModalDialog.ERROR_MESSAGE);
			return;
		}

		/* Cannot rename to a duplicate name */
		for (Iterator i = clients.groupIterator(); i.hasNext() ;) {
			ClientGroup cg = (ClientGroup) i.next();

			// The group being renamed is part of this scan, so renaming it to its current name is
			// also rejected.
			if (name.equals(cg.getName())) {
				String label = LabelProps.get(clients, "Label.group");
				ModalDialog.showMessageDialog(getAppFrame(),
																			i18n.getString("BreakoutBean.duplicateRoomMsg",
						label, name),
																			i18n.getString("BreakoutBean.duplicateRoomTitle",
						label), ModalDialog.ERROR_MESSAGE);
				return;
			}
		}

		//  Build & send the GROUP_RENAME message
		ChannelDataEvent msg =
				ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
																	 BreakoutProtocol.RENAME_ROOM);
		DataOutputStream str = msg.write();

		try {
			str.writeShort(grp.getGroupID());
			str.writeUTF(name);
			str.close();
		} catch (IOException iox) {
			try {
				str.close();
			} catch (IOException iox2) {}
			msg.dispose();
			return;
		}
		getChannel().onChannelData(msg);
	}

	/**
	 * Sends a message indicating that the current user should rejoin the main
	 * room.
	 */
	public void rejoin() {
		//  Build & send the GROUP_REJOIN message
		ChannelDataEvent msg =
				ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
																	 BreakoutProtocol.REJOIN);
		// REJOIN carries no payload, so the message is sent without writing anything.
		getChannel().onChannelData(msg);
	}

	/**
	 * Requests that users be redistributed among the rooms.
	 *
	 * @param  mod  <code>true</code> to include moderators.
	 */
	public void redist(boolean mod) {
		//  Build & send the GROUP_REDIST message
		ChannelDataEvent msg =
				ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
																	 BreakoutProtocol.REDISTRIBUTE);

		try {
			DataOutputStream ostr = msg.write();

			// True includes moderators in the redistribution.
			ostr.writeBoolean(mod);
			ostr.close();
		} catch (IOException iox) {
			Debug.exception(this, "redist", iox, true);
			return;
		}
		getChannel().onChannelData(msg);
	}
}
