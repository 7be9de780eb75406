package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.util.Properties;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

/**
 * Main Module dude for the Captioning Module.
 */
public class CaptionModule extends ModuleAdapter
{

    public static final String MODULE_NAME = "Captioning"; // NOT I18N

    /**
     * SHOW_PROP describes the property declared used to persist the
     * state of the Show Captions checkbox between sessions
     */
    public static final String SHOW_PROP = ".showCaptions"; // NOT I18N

    public static I18n i18n = new I18n(CaptionModule.class);

    // UI

    private JToggleButton showBtn = new JToggleButton(i18n.getIcon("CaptionModule.showBtn"));

    private JToggleButton sendBtn = new JToggleButton(i18n.getIcon("CaptionModule.sendBtn"));

    private JCheckBoxMenuItem showColumnMenu = new CCheckBoxMenuItem(i18n.getString("CaptionModule.showColumnMenu"));

    private JCheckBoxMenuItem showMenu = new CCheckBoxMenuItem(i18n.getString("CaptionModule.showMenu"));

    private JCheckBoxMenuItem sendMenu = new CCheckBoxMenuItem(i18n.getString("CaptionModule.sendMenu"));

    private CaptionColumn column = new CaptionColumn();

    // Listener for the Caption checkbox

    private ItemListener showListener = null;

    private ItemListener sendListener = null;

    // Current online mode, private: 0 = closed, 1 = viewing, 2 = sending.

    private Object modeLock = new Object();

    /**
     * Written only in changeMode under modeLock. The listeners read it unlocked and pass it as
     * from, which makes that switch unconditional.
     */
    private int mode = 0;

    private Client client = null;

    private ClientList clients = null;

    private ClientListener clientListener = null;

    /**
     * Cleared on the first switch to a non-closed mode, so the preferred size is requested from
     * the application only once.
     */
    private boolean firstShow = true;

    public CaptionModule()
    {
        super(MODULE_NAME);
        VersionManager.getInstance().registerComponent(this);
        registerTitleAndMnemonic(i18n.getString("CaptionModule.emptyTitle"));
        registerModuleType(7);

        showListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent ie)
            {
                boolean value = ie.getStateChange() == ItemEvent.SELECTED;

                String tip;

                if (value)
                {
                    tip = i18n.getString("CaptionModule.hideTip");
                    // Show and send exclude each other. Deselecting send here runs sendListener,
                    // which moves a sending mode back to 0 before the switch to viewing below.
                    if (sendMenu.isSelected())
                        sendMenu.setSelected(false);
                    if (sendBtn.isSelected())
                        sendBtn.setSelected(false);
                }
                else
                {
                    tip = i18n.getString("CaptionModule.showTip");
                }

                // While disconnected the selection is kept but the mode stays closed. onAddClient
                // switches to viewing once this client joins with the button still selected.
                if (value && client.isConnected())
                {
                    changeMode(mode, 1);
                }
                else
                {
                    // Leaves mode 1 only, so a deselect caused by switching to send does not undo
                    // the sending mode.
                    changeMode(1, 0);
                }

                // Button and menu share this listener. The inequality checks stop the mirrored
                // setSelected calls from recursing, since the second event finds both already in
                // step.
                if (showMenu.isSelected() != value)
                    showMenu.setSelected(value);

                if (showBtn.isSelected() != value)
                    showBtn.setSelected(value);

                showMenu.setToolTipText(tip);
                showBtn.setToolTipText(tip);
            }
        };
        sendListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent ie)
            {
                boolean value = ie.getStateChange() == ItemEvent.SELECTED;

                String tip;

                if (value)
                {
                    // Deselecting show runs showListener with false, which closes mode 1 before
                    // sending begins.
                    if (showMenu.isSelected())
                        showMenu.setSelected(false);
                    if (showBtn.isSelected())
                        showBtn.setSelected(false);

                    changeMode(mode, 2);
                    tip = i18n.getString("CaptionModule.sendHideTip");
                }
                else
                {
                    // Leaves mode 2 only, so a viewing mode is untouched when send was already
                    // off.
                    changeMode(2, 0);
                    tip = i18n.getString("CaptionModule.sendShowTip");
                }

                if (sendMenu.isSelected() != value)
                    sendMenu.setSelected(value);

                if (sendBtn.isSelected() != value)
                    sendBtn.setSelected(value);

                sendMenu.setToolTipText(tip);
                sendBtn.setToolTipText(tip);
            }
        };

        showBtn.setPreferredSize(new Dimension(28, 28));
        showBtn.addItemListener(showListener);
        showMenu.addItemListener(showListener);

        showBtn.setToolTipText(i18n.getString("CaptionModule.showTip"));
        showMenu.setToolTipText(i18n.getString("CaptionModule.showTip"));

        sendBtn.setPreferredSize(new Dimension(28, 28));
        sendBtn.addItemListener(sendListener);
        sendMenu.addItemListener(sendListener);

        sendBtn.setToolTipText(i18n.getString("CaptionModule.sendShowTip"));
        sendMenu.setToolTipText(i18n.getString("CaptionModule.sendShowTip"));

        showColumnMenu.setToolTipText(i18n.getString("CaptionModule.showColumnTip"));

        showColumnMenu.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent ie)
            {
                // With no app there is nowhere to show the column, so the event is ignored.
                if (app != null)
                {
                    boolean sel;
                    String tip;
                    if (ie.getStateChange() == ItemEvent.SELECTED)
                    {
                        sel = true;
                        tip = i18n.getString("CaptionModule.hideColumnTip");
                    }
                    else
                    {
                        sel = false;
                        tip = i18n.getString("CaptionModule.showColumnTip");
                    }
                    app.setColumnVisible(CaptionModule.this, column, sel);
                    showColumnMenu.setToolTipText(tip);
                }
            }
        });

    }

    /**
     * Sets up the caption bean and the listeners on the client list.
     * 
     * @param theClient
     *            the client to be controlled
     * @param top
     *            the top-level container for this Module.
     */
    public void configure(Client theClient, Frame top) throws ModuleException
    {
        CaptionBean cb = new CaptionBean();

        // Setup caption interface.

        client = theClient;
        clients = client.getClientList();
        // Access changes drive the send controls; chair changes drive the column menu.
        clients.addClientPropertyChangeListener("caption.access", this);
        clients.addPropertyChangeListener("chair", this);

        // Need to be told when client is undergoing connection operations.

        clients.addClientListener(clientListener = new ClientListener()
        {
            public void onAddClient(ClientEvent ce)
            {
                // Resumes viewing when this client's own entry joins the list while show is still
                // selected.
                if (ce.getAddress() == client.getAddress() && showBtn.isSelected())
                    changeMode(mode, 1);
            }

            public void onRemoveClient(ClientEvent ce)
            {
                // Losing this client's own entry closes captions but leaves the buttons selected,
                // so a later rejoin can resume viewing.
                if (ce.getAddress() == client.getAddress())
                    changeMode(mode, 0);
            }
        });

        cb.setClient(client);
        cb.setAppFrame(top);
        // available shows or hides the show button; size is forwarded to the application.
        cb.addPropertyChangeListener("available", this);
        cb.addPropertyChangeListener("size", this);

        setBean(cb);
    }

    /**
     * This module cannot be configured without a client.
     * 
     * @throws ModuleInapplicableException
     *             always
     */

    public void configure() throws ModuleException
    {
        throw new ModuleInapplicableException();
    }

    /**
     * Clean up anything (including derivative objects) which would otherwise block GC
     * from removing this Object.
     */
    public void unconfigure()
    {
        clients.removeClientPropertyChangeListener("caption.access", this);
        clients.removeClientPropertyChangeListener("caption.sending", this);
        clients.removePropertyChangeListener("chair", this);
        clients.removeClientListener(clientListener);
        clientListener = null;
        clients = null;
        setBean(null);
    }

    /**
     * Start this component, showing the Show Captions menu item.
     */
    public void start()
    {
        app.setInterfaceItemVisible(this, 1, 1,
                showMenu, true);
    }

    /**
     * Handle property changes.
     */
    public void propertyChange(final PropertyChangeEvent pce)
    {
        short addr = clients.getMyAddress();
        final ClientInfo ci = clients.getMyClient();
        final String pName = pce.getPropertyName();

        if (pName.equals("chair"))
        {
            // The column menu is offered only to the chair.
            final Chair chair = ChairProtocol.getChair(clients);
            app.setInterfaceItemVisible(this, 1,
                    3, showColumnMenu, chair.isMe());
        }

        else if (pName.equals("available"))
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    CaptionBean cb = (CaptionBean) getBean();
                    boolean show = cb.isAvailable();
                    app.setInterfaceItemVisible(CaptionModule.this,
                            2, 1, showBtn,
                            show);
                }
            });
        }

        // Pass the bean's new size on to the application.

        else if (pName.equals("size"))
        {
            if (app != null)
            {
                app.requestSize(this, false, (Dimension) pce.getNewValue(), false);
                getBean().invalidate();
                getBean().validate();
            }
        }

        else if (pName.equals("caption.access")
                && clients.getPropertyOwner(pce.getSource()) == addr)
        {
            // Read now, before deferring, so the UI update uses the value that raised the event.
            // Only changes to this client's own access reach here.
            final boolean pValue = ci.getProperty(pName, false);

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // Deselecting first runs sendListener, dropping a sending mode back to 0
                    // before the send controls may be hidden.
                    sendBtn.setSelected(false);
                    app.setInterfaceItemVisible(CaptionModule.this,
                            2, 1, sendBtn,
                            pValue);
                    app.setInterfaceItemVisible(CaptionModule.this,
                            1, 1, sendMenu, pValue);
                }
            });
        }
    }

    /**
     * Stops viewing and sending captions before shutdown.
     */
    public void requestClose()
    {
        // Deselecting fires the listeners, which close the mode and clear this client's viewing
        // and sending properties.
        if (showBtn.isSelected())
            showBtn.setSelected(false);
        if (sendBtn.isSelected())
            sendBtn.setSelected(false);
    }

    /**
     * changeMode() does the work of switching modes under the mode lock. The switch
     * only happens if the current mode equals <code>from</code>; the client's viewing
     * and sending properties are updated to match the new mode.
     * 
     * @param from
     *            the mode expected to be current
     * @param to
     *            the mode that this CaptionModule is being changed to
     */

    private void changeMode(int from, int to)
    {
        CaptionBean cb = (CaptionBean) getBean();

        synchronized (modeLock)
        {
            // A stale request is ignored; the switch applies only while the caller's expected mode
            // is still current.
            if (mode == from)
            {
                cb.setMode(to);

                ClientInfo ci = clients.getMyClient();
                if (ci != null)
                {
                    // Each branch clears the old property before setting the new one, so this
                    // client is not seen viewing and sending at once.
                    if (to == 2)
                    {
                        ci.setProperty("caption.viewing", false);
                        ci.setProperty("caption.sending", true);
                    }
                    else if (to == 1)
                    {
                        ci.setProperty("caption.sending", false);
                        ci.setProperty("caption.viewing", true);
                    }
                    else
                    {
                        ci.setProperty("caption.viewing", false);
                        ci.setProperty("caption.sending", false);
                    }
                }
                mode = to;

                // Visible for modes 1 and 2, hidden for 0.
                app.setModuleVisible(this, mode != 0);

                // Only the first opening requests the bean's preferred size. Later openings keep
                // whatever size the application holds.
                if (mode != 0 && firstShow)
                {
                    app.requestSize(this, false, cb.getPreferredSize(), false);
                    firstShow = false;
                }

            }
        }
    }

    /**
     * Saves values to be reloaded by this module on start.
     * 
     * @param props
     *            <code>Properties</code> object to store data within
     * @param prefix
     *            unique property key prefix to use for accessing properties within the
     *            <code>Properties</code> Object
     */
    public void savePersistentProperties(Properties props, String prefix)
    {
        super.savePersistentProperties(props, prefix);

        // Store the state of the Captioning Checkbox

        props.put(prefix + SHOW_PROP, showMenu.isSelected() ? "true" : "false");
    }

    /**
     * Loads values saved by savePersistentProperties() for reloading by this module.
     * 
     * @param props
     *            <code>Properties</code> object to retrieve data from
     * @param prefix
     *            unique property key prefix to use for accessing properties within the
     *            <code>Properties</code> Object. This <code>String</code> should be
     *            guaranteed to match that used to save properties using
     *            savePersistentProperties().
     */
    public void loadPersistentProperties(Properties props, String prefix)
    {
        super.loadPersistentProperties(props, prefix);

        // The key is prefix plus SHOW_PROP; a prefix of "caption" gives "caption.showCaptions". A
        // missing key, or any value other than true in any letter case, leaves show off.
        String show = props.getProperty(prefix + SHOW_PROP, "false");
        // Selecting the menu item fires showListener just as a click would, so a restored true
        // also starts viewing when connected.
        showMenu.setSelected(show.equalsIgnoreCase("true"));
    }
}
