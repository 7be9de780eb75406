package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import java.util.HashSet;
import java.util.Iterator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;

import javax.swing.ImageIcon;

/**
 * Participant-list column that shows each client's hand index. For clients with an emoticon set,
 * the cell alternates between the icon and the index every 300 ms. Clicks by the chair lower
 * hands.
 */
public class HandInfoColumn
	extends PropertyInfoColumn
	implements PropertyChangeListener
{

	static final String DISPLAY_PROP = "hand.display";
	/**
	 * Set and cleared by addListeners and removeListeners. propertyChange reads it once into a
	 * local, so its null check holds for the whole handler.
	 */
	volatile ClientList clients;
	Channel channel;
	I18n i18n = new I18n(this);

    boolean showEmoticon = false;
    LightweightTimer flasher;
    HashSet emoticons = new HashSet();

    ImageIcon laughIcon = i18n.getIcon("HandInfoColumn.laughIcon");
    ImageIcon clapIcon = i18n.getIcon("HandInfoColumn.clapIcon");
    ImageIcon confusedIcon = i18n.getIcon("HandInfoColumn.confusedIcon");
    ImageIcon angerIcon = i18n.getIcon("HandInfoColumn.angryIcon");

	public HandInfoColumn(Channel channel)
	{
		super(null, null, DISPLAY_PROP, Object.class, 32);
		setDescription(i18n.getString("HandInfoColumn.description"));
		setHeaderIcon(i18n.getIcon("HandInfoColumn.headerIcon"));
		this.channel = channel;
        /**
         * Flash the emoticon. The timer is active only when emoticons are
         * present. The runnable toggles the relevant DISPLAY_PROP between the
         * icon and number
         */
        flasher = new LightweightTimer(new Runnable() {
            public void run() {
                // Uses the same lock as setFlash, so the set cannot change during iteration. One
                // shared flag keeps all flashing clients blinking in step.
                synchronized (emoticons) {
                    showEmoticon = !showEmoticon;
                    for (Iterator i=emoticons.iterator(); i.hasNext();) {
                        ClientInfo ci = (ClientInfo)i.next();
                        setDisplayProp(ci);
                    }
                }
            }
        });
	}


	public Object getValue(ClientInfo client, ClientGroup group)
	{
		if (client == null)
		{
			return getHeaderIcon();
		} else {
			Object o = super.getValue(client, group);
			// A NONE index shows as an empty cell. A null client is the header row and gets the
			// header icon.
			return (o instanceof Short && ((Short)o).shortValue() ==
				HandProtocol.NONE) ? null : o;
		}
	}


	public void addListeners(ClientList clients,
		PropertyChangeListener listener)
	{
		this.clients = clients;
		// The displayed value depends on both the emoticon and the hand index, so a change to
		// either must reach propertyChange.
		clients.addClientPropertyChangeListener(HandProtocol.EMOTION_PROPERTY,
		    this);
		clients.addClientPropertyChangeListener(HandProtocol.PROPERTY, this);
		super.addListeners(clients, listener);
        /*
         * Each hand needs to become aware of its emoticon status to set
         * the flash timer correctly and set its DISPLAY_PROP initially
         */
        for (Iterator i=clients.visibleIterator(); i.hasNext(); ) {
            ClientInfo ci = (ClientInfo)i.next();
            setFlash(ci);
            setDisplayProp(ci);
        }
	}


	public void removeListeners(ClientList clients,
		PropertyChangeListener listener)
	{
		clients.removeClientPropertyChangeListener(
		    HandProtocol.EMOTION_PROPERTY, this);
		clients.removeClientPropertyChangeListener(HandProtocol.PROPERTY, this);
		super.removeListeners(clients, listener);
		synchronized (emoticons) {
			emoticons.clear();
			flasher.cancel();
		}
		// Cleared after the listeners are removed, so any event still arriving is dropped by
		// propertyChange's null check.
		this.clients = null;
	}

	/**
	 * Lowers this client's hand if the local user is the chair and the
	 * hand is raised.
	 */
	public void handleClick(ClientInfo info, boolean chair)
	{
		if(!chair)
			return;

		if(!HandProtocol.isHandRaised(info))
			return;

		ChannelDataEvent ev = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
		    HandProtocol.LOWER_HAND);

		try {
			DataOutputStream out = ev.write();
			// The payload is the target client's address as a short, which is the value
			// messageToString reads for LOWER_HAND.
			out.writeShort(info.getAddress());
			out.close();
		}
		catch(Exception e) {
			Debug.exception(this, "handleClick", e, true);
			// The event is disposed only on failure. On success it is handed to the channel.
			ev.dispose();
			return;
		}

		channel.onChannelData(ev);
	}

	/**
	 * Handles a hand icon click on a group: lowers all hands in that group
	 * if the local user is the chair.
	 */
	public void handleGroupClick(ClientGroup group, boolean chair)
	{
		if(!chair)
			return;

		ChannelDataEvent ev = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS,
		    HandProtocol.LOWER_GROUP_HANDS);

		try {
			DataOutputStream out = ev.write();
			out.writeShort(group.getGroupID());
			out.close();
		}
		catch(Exception e) {
			Debug.exception(this, "handleGroupClick", e, true);
			ev.dispose();
			return;
		}

		channel.onChannelData(ev);
	}

	/**
	 * Handles a hand icon click on a header. Clears everyone's hand icon
	 */
	public void handleHeaderClick(boolean chair)
	{
		if(!chair)
			return;

		// LOWER_ALL_HANDS has no payload, so nothing is written.
		ChannelDataEvent ev = ChannelDataEvent.getInstance(this,
		    JinxAddress.SERVER_ADDRESS, HandProtocol.LOWER_ALL_HANDS);
		channel.onChannelData(ev);
	}

	/**
	 * Updates the flash state and display value of the client whose hand
	 * or emoticon property changed.
	 */
	public void propertyChange (PropertyChangeEvent e)
	{
		ClientList clist = clients;
		if(clist == null)
			return;

		short addr = clist.getPropertyOwner(e.getSource());
		ClientInfo ci = clist.get(addr);
		if(ci == null)
			return;
        setFlash(ci);
        setDisplayProp(ci);
	}

    /**
     * Determine whether the timer needs to be scheduled or cancelled.
     */
    private void setFlash(ClientInfo ci) {
        char emoticon = ci.getProperty(HandProtocol.EMOTION_PROPERTY,
            HandProtocol.EMOTION_NONE);
        if (emoticon == HandProtocol.EMOTION_NONE) {
            synchronized (emoticons) {
                emoticons.remove(ci);
                // Removing a client that is not in the set does nothing. The timer stops once the
                // last flashing client is gone.
                if (emoticons.isEmpty()) flasher.cancel();
            }
        } else {
            synchronized (emoticons) {
                if (!emoticons.contains(ci)) {
                    // The timer is scheduled only when the set goes from empty to non-empty, so it
                    // is never scheduled twice.
                    if (emoticons.isEmpty()) flasher.scheduleEvery(300);
                    emoticons.add(ci);
                }
            }
        }
    }

    /**
     * Set the DISPLAY_PROP used to display the cell value,
     * based on who is flashing an emoticon, and whether to have it show on
     * this iteration.
     */
    private void setDisplayProp(ClientInfo ci) {
        Object show = null;
        boolean flashing;
        synchronized (emoticons) {
            flashing = showEmoticon && emoticons.contains(ci);
        }
        if (flashing) {
            char emoticon = ci.getProperty(HandProtocol.EMOTION_PROPERTY,
                HandProtocol.EMOTION_NONE);
            switch (emoticon) {
                // Covers a client still in the set whose emoticon has just been cleared. Any
                // unrecognised character leaves show null, which gives a blank cell during that
                // phase.
                case HandProtocol.EMOTION_NONE:
                    show = ci.getProperty(HandProtocol.PROPERTY);
                    break;
                case HandProtocol.EMOTION_LAUGH:
                    show = laughIcon;
                    break;
                case HandProtocol.EMOTION_CLAP:
                    show = clapIcon;
                    break;
                case HandProtocol.EMOTION_CONFUSED:
                    show = confusedIcon;
                    break;
                case HandProtocol.EMOTION_ANGRY:
                    show = angerIcon;
                    break;
             }
        } else { // set to number (signifying a raised hand)
            show = ci.getProperty(HandProtocol.PROPERTY);
        }
        // The column was built on DISPLAY_PROP, so this value is what the cell renders.
        ci.setProperty(DISPLAY_PROP, show);
    }
}
