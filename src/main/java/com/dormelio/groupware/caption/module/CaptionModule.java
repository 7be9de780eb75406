package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.caption.CaptionProtocol;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.PropertyStore;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.util.Properties;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JToggleButton;

/**
 * <p>
 * CaptionModule wraps the CaptionBean into a compatible module for the
 * application framework. It also encapsulates the code for managing the client
 * properties indicating whether or not a particular client is using captions,
 * and switching caption modes when a client goes into or out of caption mode.
 * </p>
 * <p>
 * There are three valid modes for the CaptionModule - viewing, sending and out.
 * The viewing and sending modes are mutually exclusive.
 * </p>
 * <p>
 * The ability to send captions is controlled by the "caption.access"
 * property. This is a per client property; when it changes for the local
 * client, the send button and menu item are shown or hidden accordingly.
 * </p>
 */
public class CaptionModule extends ModuleAdapter
{
    /** The name of this tool */
    public static final String MODULE_NAME = "Captioning";

    /** The name of the show property in our persistent config file */
    public static final String SHOW_PROP = ".showCaptions";

    public static I18n i18n = new I18n(CaptionModule.class);

    private JToggleButton      showBtn = new JToggleButton(i18n.getIcon("CaptionModule.showBtn"));
    private JToggleButton      sendBtn = new JToggleButton(i18n.getIcon("CaptionModule.sendBtn"));

    private JCheckBoxMenuItem  showColumnMenu = new CCheckBoxMenuItem(i18n.getString("CaptionModule.showColumnMenu"));
    private JCheckBoxMenuItem  showMenu = new CCheckBoxMenuItem(i18n.getString("CaptionModule.showMenu"));
    private JCheckBoxMenuItem  sendMenu = new CCheckBoxMenuItem(i18n.getString("CaptionModule.sendMenu"));

    private CaptionColumn      column = new CaptionColumn();

    private ItemListener       showListener = null;
    private ItemListener       sendListener = null;

    private Object             modeLock = new Object();

    /**
     * 0 is out, 1 is viewing, 2 is sending. It is only written inside changeMode while modeLock is
     * held.
     */
    private int                mode = CaptionBean.MODE_NONE;

    private Client             client = null;
    private ClientList         clients = null;
    private ClientListener     clientListener = null;

    /**
     * Cleared the first time the module leaves mode 0, so the bean's preferred size is requested
     * only once.
     */
    private boolean            firstShow = true;


    /**
     * Create a new CaptionModule instance.
     */
    public CaptionModule()
    {
        super(MODULE_NAME);

        VersionManager.getInstance().registerComponent(this);

        registerTitleAndMnemonic(i18n.getString("CaptionModule.emptyTitle"));
        registerModuleType(ModularApp.MOD_INDEPENDENT);

        // Shared by the show button and the show menu item. Each call copies its state to the
        // other control only when they differ. That setSelected fires this listener once more, and
        // the second pass finds both controls equal, which ends the chain.
        showListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent ie)
            {
                String tip;
                boolean value = ie.getStateChange() == ItemEvent.SELECTED;

                if (value) {
                    tip = i18n.getString("CaptionModule.hideTip");

                    // Deselecting the send controls runs sendListener, whose changeMode(2, 0)
                    // leaves sending before viewing is entered below.
                    if (sendMenu.isSelected()) {
                        sendMenu.setSelected(false);
                    }
                    if (sendBtn.isSelected()) {
                        sendBtn.setSelected(false);
                    }
                }
                else {
                    tip = i18n.getString("CaptionModule.showTip");
                }

                // Viewing is entered only while connected; a selection made while disconnected is
                // picked up by onAddClient. changeMode(1, 0) acts only when currently viewing, so
                // a deselect never disturbs sending mode.
                if ( (value) && ((Connection)client).isConnected()) {
                    changeMode(mode, CaptionBean.MODE_DISPLAY);
                }
                else {
                    changeMode(CaptionBean.MODE_DISPLAY, CaptionBean.MODE_NONE);
                }

                if (showMenu.isSelected() != value) {
                    showMenu.setSelected(value);
                }
                if (showBtn.isSelected() != value) {
                    showBtn.setSelected(value);
                }
                showMenu.setToolTipText(tip);
                showBtn.setToolTipText(tip);
            }
        };


        sendListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent ie)
            {
                String tip;
                boolean value = ie.getStateChange() == ItemEvent.SELECTED;

                if (value) {
                    if (showMenu.isSelected()) {
                        showMenu.setSelected(false);
                    }
                    if (showBtn.isSelected()) {
                        showBtn.setSelected(false);
                    }
                    // Passing the current mode as oldmode makes this switch unconditional. Leaving
                    // uses changeMode(2, 0), which has no effect unless sending.
                    changeMode(mode, CaptionBean.MODE_CREATE);
                    tip = i18n.getString("CaptionModule.sendHideTip");
                }
                else {
                    changeMode(CaptionBean.MODE_CREATE, CaptionBean.MODE_NONE);
                    tip = i18n.getString("CaptionModule.sendShowTip");
                }

                if (sendMenu.isSelected() != value) {
                    sendMenu.setSelected(value);
                }
                if (sendBtn.isSelected() != value) {
                    sendBtn.setSelected(value);
                }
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

        //Show or hide the caption column from its menu item
        showColumnMenu.setToolTipText(i18n.getString("CaptionModule.showColumnTip"));
        showColumnMenu.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e)
            {
                // Column toggles are ignored until app is set.
                if (app != null) {
                    String tip;
                    boolean value;

                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        tip = i18n.getString("CaptionModule.hideColumnTip");
                        value = true;
                    }
                    else {
                        tip = i18n.getString("CaptionModule.showColumnTip");
                        value = false;
                    }

                    app.setColumnVisible(CaptionModule.this, column, value);
                    showColumnMenu.setToolTipText(tip);
                }
            }
        });
	}


    /**
     * Prepare the bean and module for operation.
     *
     * @param  client the client this tool is part of.
     * @param  top the frame hosting this tool.
     *
     * @throws ModuleException if this module could not be
     *         configured in any way.
     */
    public void configure(Client client, Frame top) throws ModuleException
    {
        CaptionBean bean = new CaptionBean();

        this.client = client;
        // The client must also be a Connection, or these casts throw ClassCastException.
        this.clients = ((Connection)this.client).getClientList();

        //===========================================
        // Setup listeners
        //===========================================
        clients.addClientPropertyChangeListener(CaptionProtocol.ACCESS_PROP, this);
        ((PropertyStore)clients).addPropertyChangeListener("chair", this);

        clientListener = new ClientListener(){
            public void onAddClient(final ClientEvent ce)
            {
                // When the local client is added while the show button is selected, viewing
                // starts. This completes a show request made before the connection existed.
                if (ce.getAddress() == ((Connection)CaptionModule.this.client).getAddress() && showBtn.isSelected()) {
                    changeMode(mode, CaptionBean.MODE_DISPLAY);
                }
            }


            public void onRemoveClient(final ClientEvent ce)
            {
                // Removing the local client forces mode 0 from whichever mode is current.
                if (ce.getAddress() == ((Connection)CaptionModule.this.client).getAddress()) {
                    changeMode(mode, CaptionBean.MODE_NONE);
                }
            }
        };
        clients.addClientListener(clientListener);

        bean.setClient(this.client);
        bean.setAppFrame(top);
        bean.addPropertyChangeListener("available", this);
        bean.addPropertyChangeListener("size", this);
        setBean(bean);
    }


    /**
     * Prepare the tool for operation. This module insists on the existence
     * of some resources and therefore has no meaning without those resources.
     *
     * @throws ModuleInapplicableException always
     */
    public void configure() throws ModuleException
    {
        // Always throws; the module is usable only through configure(Client, Frame).
        throw new ModuleInapplicableException();
    }


    /** Unconfigure the module after operation. */
    public void unconfigure()
    {
        clients.removeClientPropertyChangeListener(CaptionProtocol.ACCESS_PROP, this);
        clients.removeClientPropertyChangeListener(CaptionProtocol.SENDING_PROP, this);
        ((PropertyStore)clients).removePropertyChangeListener("chair", this);
        clients.removeClientListener(clientListener);
        clientListener = null;
        // propertyChange and changeMode dereference clients, so neither may run after this.
        clients = null;
        setBean(null);
    }


    /**
     * Place an item on a menu with which to activate the tool.
     */
    public void start()
    {
        //============================================
        // Add toggle to toggle viewing on and off
        //============================================
        super.app.setInterfaceItemVisible(this,
            ModularApp.UI_MENU,
            ModularApp.UI_VISIBILITY_ITEM,
            showMenu,
            true);
    }


    /**
     * Update the buttons and menu items when the chair, the bean availability,
     * the bean size or the local client's caption access changes.
     *
     * @param  pce a property change event with information on the property
     *         that changed
     */
    public void propertyChange(final PropertyChangeEvent pce)
    {
        short addr = clients.getMyAddress();
        ClientInfo ci = clients.getMyClient();
        final String pName = pce.getPropertyName();

        if (pName.equals("chair")) {
            Chair chair = ChairProtocol.getChair(clients);

            //===========================================
            // Show the column menu item to the chair only
            //===========================================
            super.app.setInterfaceItemVisible(this,
                    ModularApp.UI_MENU,
                    ModularApp.UI_CONFIGURATION_ITEM,
                    showColumnMenu,
                    chair.isMe());
        }
        else if (pName.equals("available")) {
            // Deferred, so availability is read from the bean when the task runs rather than taken
            // from the event.
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    CaptionBean bean = (CaptionBean)getBean();
                    boolean show = bean.isAvailable();

                    //===========================================
                    // Show or hide the show button
                    //===========================================
                    app.setInterfaceItemVisible(CaptionModule.this,
                            ModularApp.UI_TOOLBAR,
                            ModularApp.UI_VISIBILITY_ITEM,
                            showBtn,
                            show);
                }
            });
        }
        else if (pName.equals("size")) {
            // Size events that arrive before app is set are dropped. Otherwise the new size comes
            // from the event, and the bean is laid out again.
            if (super.app != null) {
                super.app.requestSize(this, false,
                        (Dimension)pce.getNewValue(), false);

                ((Container)getBean()).invalidate();
                ((Container)getBean()).validate();
            }
        }
        else if (pName.equals(CaptionProtocol.ACCESS_PROP)) {
            // Access changes on other clients are ignored. The value is read now, so the deferred
            // task uses the access in force at this event.
            if (clients.getPropertyOwner(pce.getSource()) == addr) {
                final boolean pValue = ((AbstractPropertyStore)ci).getProperty(pName, false);
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        //Leave sending mode whenever access changes
                        sendBtn.setSelected(false);

                        //===========================================
                        // Show or hide the send button
                        //===========================================
                        app.setInterfaceItemVisible(CaptionModule.this,
                                ModularApp.UI_TOOLBAR,
                                ModularApp.UI_VISIBILITY_ITEM,
                                sendBtn,
                                pValue);

                        //===========================================
                        // Show or hide the send menu item
                        //===========================================
                        app.setInterfaceItemVisible(CaptionModule.this,
                                ModularApp.UI_MENU,
                                ModularApp.UI_VISIBILITY_ITEM,
                                sendMenu,
                                pValue);
                    }
                });
            }
        }
    }


    /**
     * On request to close, unselect the show and send buttons, which
     * will cause the bean to leave its current mode.
     */
    public void requestClose()
    {
        // Deselecting runs the listeners, which move the mode to 0; a control that is already off
        // is left alone.
        if (showBtn.isSelected()) {
            showBtn.setSelected(false);
        }
        if (sendBtn.isSelected()) {
            sendBtn.setSelected(false);
        }
    }


    /**
     * Change the mode of captioning. The parameters to this method should
     * be one of:
     *   - 0 (neither viewing nor sending captions)
     *   - 1 (viewing captions)
     *   - 2 (sending captions).
     * <br>
     * The mode change will only take effect if the current mode is the same
     * as the oldmode parameter. Synchronization on the modeLock Object ensures
     * thread safety during the mode change.
     * @param oldmode the previous mode of the caption bean, or the mode to change from
     * @param newmode the new mode to change caption bean and property to
     */
    private void changeMode(final int oldmode, final int newmode)
    {
        CaptionBean bean = (CaptionBean)getBean();

        synchronized (modeLock) {
            // oldmode is a guard: if it does not match, the call does nothing. For example,
            // changeMode(1, 0) while sending leaves sending mode intact.
            if (mode == oldmode) {
                bean.setMode(newmode);

                ClientInfo ci = clients.getMyClient();

                // If the local client is not yet in the list, the bean and mode still change, but
                // the properties are not updated.
                if (ci != null) {
                    // The other mode's property is cleared before the new one is set, so the local
                    // client never has both true at the same time.
                    if (newmode == CaptionBean.MODE_CREATE) {
                        ((AbstractPropertyStore)ci).setProperty(CaptionProtocol.VIEWING_PROP, false);
                        ((AbstractPropertyStore)ci).setProperty(CaptionProtocol.SENDING_PROP, true);
                    }
                    else if (newmode == CaptionBean.MODE_DISPLAY) {
                        ((AbstractPropertyStore)ci).setProperty(CaptionProtocol.SENDING_PROP, false);
                        ((AbstractPropertyStore)ci).setProperty(CaptionProtocol.VIEWING_PROP, true);
                    }
                    else {
                        ((AbstractPropertyStore)ci).setProperty(CaptionProtocol.VIEWING_PROP, false);
                        ((AbstractPropertyStore)ci).setProperty(CaptionProtocol.SENDING_PROP, false);
                    }
                }

                mode = newmode;
                // The module is visible exactly when mode is not 0.
                super.app.setModuleVisible(this, (mode != CaptionBean.MODE_NONE));

                if ( (mode != CaptionBean.MODE_NONE) && firstShow) {
                    super.app.requestSize(this,
                                          false,
                                          bean.getPreferredSize(),
                                          false);

                    firstShow = false;
                }
            }
        }
    }


    /**
    * Save the state of persistent (across sessions) properties.
    *
    * @param    props props a <tt>Properties</tt> containing the state of the
    *           tool upon entry and configuration state upon exit.
    * @param    base base specifying the name separator to use for each
    *           property name, ie. base.property = value.
    */
    public void savePersistentProperties(Properties props, String base)
    {
        super.savePersistentProperties(props, base);

        // Only the show menu state is saved. Sending mode is never persisted.
        props.put(base + SHOW_PROP, (showMenu.isSelected() ? "true" : "false"));
    }


    /**
     * Restore the settings of persistent (across sessions) properties
     * and interpret them in terms of the current state and capabilities
     * of this instance.
     *
     * @param props props a <tt>Properties</tt> describing the initial state
     *        and configuration of the tool.
     * @param base base specifying the name separator to use for each
     *        property name, ie. base.property = value.
     */
    public void loadPersistentProperties(Properties props, String base)
    {
        super.loadPersistentProperties(props, base);

        String show = props.getProperty(base + SHOW_PROP, "false");

        // A missing value, or anything other than "true" in any case, gives false. Selecting fires
        // showListener, which enters viewing if connected.
        showMenu.setSelected(show.equalsIgnoreCase("true"));
    }

}
