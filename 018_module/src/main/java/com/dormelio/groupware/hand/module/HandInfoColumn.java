package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.ImageIcon;

/**
 * User Info Column used to manage the list of users with hands raised.
 */
public class HandInfoColumn
        extends PropertyInfoColumn
        implements PropertyChangeListener
{
    /**
     * Client property this column displays. setDisplayProp writes either a hand index or an
     * emoticon icon into it for each client.
     */
    static final String DISPLAY_PROP = "hand.display";

    /**
     * Volatile because propertyChange reads it on listener threads while removeListeners may clear
     * it to null.
     */
    volatile ClientList clients;
    Channel channel;
    I18n i18n = new I18n(this);
    boolean showEmoticon = false;
    LightweightTimer flasher;
    /**
     * Clients whose hand.emotion is not blank. Guarded by synchronizing on the set itself, and the
     * flasher runs only while it is non-empty.
     */
    HashSet emoticons = new HashSet();

    ImageIcon laughIcon;
    ImageIcon clapIcon;
    ImageIcon confusedIcon;
    ImageIcon angerIcon;

    {
        laughIcon = i18n.getIcon("HandInfoColumn.laughIcon");
        clapIcon = i18n.getIcon("HandInfoColumn.clapIcon");
        confusedIcon = i18n.getIcon("HandInfoColumn.confusedIcon");
        angerIcon = i18n.getIcon("HandInfoColumn.angryIcon");
    }

    /**
     * Creates a new instance of HandInfoColumn
     *
     * @param chnl      the channel used for seding GUI action messages
     */
    public HandInfoColumn(Channel chnl)
    {
        // The column type is Object because the displayed value can be a Short index or an
        // ImageIcon.
        super(null, null, DISPLAY_PROP, Object.class, 32);
        setDescription(i18n.getString("HandInfoColumn.description"));
        setHeaderIcon(i18n.getIcon("HandInfoColumn.headerIcon"));
        channel = chnl;
        // Each tick flips showEmoticon and rewrites every flashing client's display value, so its
        // cell alternates between the emoticon and the hand index.
        flasher = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                synchronized(emoticons)
                {
                    showEmoticon = !showEmoticon;
                    for (Iterator i=emoticons.iterator(); i.hasNext(); )
                    {
                        ClientInfo ci = (ClientInfo)i.next();
                        setDisplayProp(ci);
                    }
                }
            }
        });
    }

    /**
     * Gets the value to display for the column for a specific user.
     *
     * @param ci    the client whose value is needed or null for header
     * @param cg    the group for which the column is being displayed
     *
     * @return Object - the value to display in the column
     */
    public Object getValue(ClientInfo ci, ClientGroup cg)
    {
        Object value = null;

        if (ci == null)
        {
            value = getHeaderIcon();
        }
        else
        {
            value = super.getValue(ci, cg);
            // A zero index means the hand is not raised, so the cell is left empty instead of
            // showing 0.
            if ((value instanceof Short) && (((Short)value).shortValue() == 0))
            {
                value = null;
            }
        }

        return (value);
    }

    /**
     * Start listening to events from the client list. Any subclass must
     * be sure to call this superclass routine *after* it has started listening
     * to any of its owns GUI component generated events.
     *
     * @param clients   the list of all multi-users in the meeting
     * @param lst       the listener for events on the column
     */
    @Override
    public void addListeners(ClientList clients, PropertyChangeListener lst)
    {
        // Set before registering so that propertyChange, which ignores events while this is null,
        // handles the first events.
        this.clients = clients;

        clients.addClientPropertyChangeListener("hand.emotion", this);
        clients.addClientPropertyChangeListener("hand.index", this);

        super.addListeners(clients, lst);

        // Listeners only report later changes, so clients already present get their flash state
        // and display value set here.
        for (Iterator i=clients.visibleIterator(); i.hasNext(); )
        {
            ClientInfo ci = (ClientInfo)i.next();
            setFlash(ci);
            setDisplayProp(ci);
        }
    }

    /**
     * Stop listening to events from the client list. Any subclass must be
     * sure to call this superclass routine *after* it has stopped listening
     * to any of its owns GUI component generated events.
     *
     * @param clients   the list of all multi-users in the meeting
     * @param lst       the listener for events on the column
     */
    @Override
    public void removeListeners(ClientList clients, PropertyChangeListener lst)
    {
        clients.removeClientPropertyChangeListener("hand.emotion", this);
        clients.removeClientPropertyChangeListener("hand.index", this);

        super.removeListeners(clients, lst);

        synchronized(emoticons)
        {
            emoticons.clear();
            flasher.cancel();
        }

        // Cleared only after unregistering; late events then see null and are dropped.
        this.clients = null;
    }

    /**
     * Handle a click on an individual user with the column. Used by subclasses
     * to implement action handling.
     *
     * @param ci    the client user that was clicked
     * @param chair TRUE if clicker is the meeting chair, false otherwise
     */
    public void handleClick(ClientInfo ci, boolean chair)
    {
        if (!chair)
        {
            return;
        }

        // Clicking a user whose hand is down sends nothing.
        if (!HandProtocol.isHandRaised(ci))
        {
            return;
        }

        // Code 2 carries the clicked client's address as a short. Group clicks use code 4 with the
        // group ID, and header clicks use code 3 with no payload.
        ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short)0, (byte)2);

        try
        {
            DataOutputStream str = e.write();

            str.writeShort(ci.getAddress());
            str.close();
        }
        catch (Exception ex)
        {
            // If writing fails, the event is disposed and nothing is sent on the channel.
            Debug.exception(this, "handleClick", ex, true);
            e.dispose();
            return;
        }

        channel.onChannelData(e);
    }

    /**
     * Handle a click on a group within the column. Used by subclasses to
     * implement action handling.
     *
     * @param cg    the client group that was clicked
     * @param chair TRUE if clicker is the meeting chair, false otherwise
     */
    public void handleGroupClick(ClientGroup cg, boolean chair)
    {
        if (!chair)
        {
            return;
        }

        ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short)0, (byte)4);

        try
        {
            DataOutputStream str = e.write();

            str.writeShort(cg.getGroupID());
            str.close();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "handleGroupClick", ex, true);
            e.dispose();
            return;
        }

        channel.onChannelData(e);
    }

    /**
     * Handle a click on the header of the  column. Used by subclasses
     * to implement action handling.
     *
     * @param chair TRUE if clicker is the meeting chair, false otherwise
     */
    @Override
    public void handleHeaderClick(boolean chair)
    {
        if (!chair)
        {
            return;
        }

        ChannelDataEvent e = ChannelDataEvent.getInstance(this, (short)0, (byte)3);

        channel.onChannelData(e);
    }

    /**
     * Called when any client property changes to support updating column
     * if we are listening for the change.
     *
     * @param e     the event describing the property change
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // Local copy, so a concurrent removeListeners cannot null it between the check and its
        // use.
        ClientList clist = clients;

        if (clist == null)
        {
            return;
        }

        // The event source is a property owner. It is mapped back to a client, and events from
        // owners with no current client are ignored.
        short addr = clist.getPropertyOwner(e.getSource());
        ClientInfo ci = clist.get(addr);

        if (ci == null)
        {
            return;
        }

        setFlash(ci);
        setDisplayProp(ci);
    }

    private void setFlash(ClientInfo ci)
    {
        // A blank character means no emotion is set.
        char emoticon = ci.getProperty("hand.emotion", ' ');

        if (emoticon == ' ')
        {
            synchronized(emoticons)
            {
                emoticons.remove(ci);
                if (emoticons.isEmpty())
                {
                    flasher.cancel();
                }
            }
        }
        else
        {
            synchronized(emoticons)
            {
                // The timer is started only on the empty-to-non-empty transition, so
                // scheduleEvery(300) runs once per flashing period.
                if (!emoticons.contains(ci))
                {
                    if (emoticons.isEmpty())
                    {
                        flasher.scheduleEvery(300);
                    }

                    emoticons.add(ci);
                }
            }
        }
    }

    private void setDisplayProp(ClientInfo ci)
    {
        Object show = null;

        boolean flashing;

        synchronized(emoticons)
        {
            flashing = showEmoticon && emoticons.contains(ci);
        }

        if (flashing)
        {
            char emoticon = ci.getProperty("hand.emotion", ' ');

            // An unrecognised emotion leaves show null, so the cell is blank during the emoticon
            // phase.
            switch (emoticon)
            {
                case 'a': show = angerIcon; break;
                case 'c': show = clapIcon; break;
                case 'l': show = laughIcon; break;
                case '?': show = confusedIcon; break;
                case ' ': show = ci.getProperty("hand.index"); break;

                default: break;
            }
        }
        else
        {
            show = ci.getProperty("hand.index");
        }

        ci.setProperty(DISPLAY_PROP, show);
    }
}
