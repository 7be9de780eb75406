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
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * {@link ApplicationBean} manifestation of the Breakout Conference protocol.
 */
public class BreakoutBean
	extends ApplicationBean
	implements ChannelDataListener
{
	/** Internationalizing I18n for this source file */
	private I18n i18n = new I18n(this);



	//---------------------------------------------------------------------------
	// ApplicationBean Implementation
	//---------------------------------------------------------------------------

	/**
	 * Assigns the client to be associated with the application bean.
	 *
	 * @param theClient new client
	 */
	@Override
	public void setClient(Client theClient)
	{
		// A fresh protocol instance is built per client, and its constructor defines the breakout
		// channel.
		BreakoutProtocol proto = new BreakoutProtocol();
		super.setClient(theClient, proto, null, this, null);
	}

	/**
	 * Handles inbound messages.
	 *
	 * @param e ChannelDataEvent describing the message.
	 */
	public void onChannelData(ChannelDataEvent e)
	{
		// Only messages from address 0, the address every request below is sent to, are acted on;
		// all others are ignored.
		if (e.getSourceAddress() != 0)
			return;

		switch (e.getCommand())
		{
			case BreakoutProtocol.ERROR:
			{
				try
				{
					DataInputStream str = e.read();
					// The dialog's arguments are evaluated before the call, so the error text is
					// fully read before the stream is closed below. The async variant keeps this
					// handler from waiting on the user.
					ModalDialog.showMessageDialogAsync(
							-1, getAppFrame(),
							BreakoutProtocol.getErrorMsg(str, clients),
							i18n.getString("BreakoutBean.errorTitle", LabelProps.get(clients, "Label.Group")), //$NON-NLS-1$ //$NON-NLS-2$
							JOptionPane.ERROR_MESSAGE);
					str.close();
				}
				catch (IOException ex)
				{
					Debug.exception(this, "onChannelData", ex, true); //$NON-NLS-1$
				}
				break;
			}
		}
	}



	//---------------------------------------------------------------------------
	// Client Operation Methods
	//---------------------------------------------------------------------------

	/**
	 * Request that the server create new room with a set of client addresses to
	 * be assigned to it.
	 *
	 * @param name name to assign to the new room (null defaults to localized
	 *    "Private Room")
	 * @param who clients to assign to the room
	 * @param temp true if the room is to be transient, false for permanent
	 */
	public void create(String name, ClientInfo[] who, boolean temp)
	{
		/*
		 * Check whether a room of the same name already exists
		 */
		if (name == null)
			name = i18n.getString("BreakoutBean.privateRoomName"); //$NON-NLS-1$

		// The duplicate check runs against locally known groups and is case-sensitive. The null
		// default is applied first so equals never sees a null name.
		for (Iterator i = clients.groupIterator(); i.hasNext();)
		{
			ClientGroup grp = (ClientGroup) i.next();
			if (name.equals(grp.getName()))
			{
				String label = LabelProps.get(clients, "Label.group"); //$NON-NLS-1$

				ModalDialog.showMessageDialog(
					getAppFrame(),
					i18n.getString("BreakoutBean.duplicateRoomMsg", label, name), //$NON-NLS-1$
					i18n.getString("BreakoutBean.duplicateRoomTitle", label), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		/*
		 * OK, it doesn't exist, so get a message rolling
		 */
		ChannelDataEvent msg =
			ChannelDataEvent.getInstance(
				this, (short) 0, BreakoutProtocol.CREATE_ROOM);

		DataOutputStream str = msg.write();
		try
		{
			// Field order is name, transient flag, count, addresses, matching what
			// BreakoutProtocol.messageToString reads.
			str.writeUTF(name);
			str.writeBoolean(temp);

			// The count and each address are written as shorts, so who.length must fit in 16 bits.
			str.writeShort(who.length);
			for (int k = 0; k < who.length; k++)
				str.writeShort(who[k].getAddress());

			str.close();
		}
		catch (IOException ex)
		{
			Debug.exception(this, "create", ex, true); //$NON-NLS-1$
			try
			{
				str.close();
			}
			catch (Throwable t)
			{}
			// On a write failure the event is disposed and nothing is sent.
			msg.dispose();
			return;
		}

		getChannel().onChannelData(msg);
	}

	/**
	 * Request that the server delete rooms.
	 *
	 * @param grp groups to delete
	 */
	public void delete(ClientGroup[] grp)
	{
		// One DELETE_ROOM message is sent per group. A failure stops the loop, but groups before
		// it have already been sent.
		for (int i = 0; i < grp.length; i++)
		{
			ChannelDataEvent msg =
				ChannelDataEvent.getInstance(
					this, (short) 0, BreakoutProtocol.DELETE_ROOM);

			DataOutputStream str = msg.write();
			try
			{
				str.writeShort(grp[i].getGroupID());
				str.close();
			}
			catch (IOException ex)
			{
				try
				{
					str.close();
				}
				catch (Throwable t)
				{}
				msg.dispose();
				return;
			}

			getChannel().onChannelData(msg);
		}
	}

	/**
	 * Request that the server move a set of clients into a room.
	 *
	 * @param grp room to join
	 * @param who clients to assign to the room
	 */
	public void join(ClientGroup grp, ClientInfo[] who)
	{
		ChannelDataEvent msg =
			ChannelDataEvent.getInstance(
				this, (short) 0, BreakoutProtocol.JOIN_ROOM);

		DataOutputStream str = msg.write();
		try
		{
			str.writeShort(grp.getGroupID());
			str.writeShort(who.length);
			for (int i = 0; i < who.length; i++)
				str.writeShort(who[i].getAddress());
			str.close();
		}
		catch (IOException ex)
		{
			try
			{
				str.close();
			}
			catch (IOException iox)
			{}
			msg.dispose();
			return;
		}

		getChannel().onChannelData(msg);
	}

	/**
	 * Request that the server change a room's name.
	 *
	 * @param grp room to rename
	 * @param name new name for the room
	 */
	public void rename(ClientGroup grp, String name)
	{
		// Group ID 0 cannot be renamed; the request is refused with the renameMain dialog.
		if (grp.getGroupID() == 0)
		{
			ModalDialog.showMessageDialog(
				getAppFrame(),
				i18n.getString("BreakoutBean.renameMainMsg"), //$NON-NLS-1$
				i18n.getString("BreakoutBean.renameMainTitle"), //$NON-NLS-1$
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		/*
		 * Check whether a room of the same name already exists
		 */
		for (Iterator i = clients.groupIterator(); i.hasNext();)
		{
			ClientGroup cg = (ClientGroup) i.next();
			// name must not be null here; unlike create, no default is applied.
			if (name.equals(cg.getName()))
			{
				String label = LabelProps.get(clients, "Label.group"); //$NON-NLS-1$
				ModalDialog.showMessageDialog(getAppFrame(),
					i18n.getString("BreakoutBean.duplicateRoomMsg", label, name), //$NON-NLS-1$
					i18n.getString("BreakoutBean.duplicateRoomTitle", label), //$NON-NLS-1$
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		/*
		 * OK, it doesn't exist, so get a message rolling.
		 */
		ChannelDataEvent msg =
			ChannelDataEvent.getInstance(
				this, (short) 0, BreakoutProtocol.RENAME_ROOM);

		DataOutputStream str = msg.write();
		try
		{
			str.writeShort(grp.getGroupID());
			str.writeUTF(name);
			str.close();
		}
		catch (IOException iox)
		{
			try
			{
				str.close();
			}
			catch (IOException iox2)
			{}
			msg.dispose();
			return;
		}

		getChannel().onChannelData(msg);
	}

	/**
	 *	Send a message to attempt to reestablish a conference connection.
	 */
	public void rejoin()
	{
		ChannelDataEvent msg =
			ChannelDataEvent.getInstance(
				this, (short) 0, BreakoutProtocol.REJOIN);

		// REJOIN carries no payload, so no stream is written.
		getChannel().onChannelData(msg);
	}

	/**
	 * Send a message to trigger a redistribution from the main conference.
	 * 
	 * @param mod true to include moderators in the redistribution
	 */
	public void redist(boolean mod)
	{
		ChannelDataEvent msg =
			ChannelDataEvent.getInstance(this, (short) 0,
				BreakoutProtocol.REDISTRIBUTE);

		try
		{
			DataOutputStream ostr = msg.write();
			// The payload is a single boolean, read back as include or except moderators.
			ostr.writeBoolean(mod);
			ostr.close();
		}
		catch (IOException iox)
		{
			Debug.exception(this, "redist", iox, true); //$NON-NLS-1$
			return;
		}
		getChannel().onChannelData(msg);
	}

}
