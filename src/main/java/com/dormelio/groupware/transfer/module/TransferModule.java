/*
 * Plugs file transfer into the modular application. It registers a toolbar toggle and a menu check
 * item that show or hide a TransferBean, an access-info column, and a disconnect query.
 * configure(client, frame) must run before either toggle is used, because the shared listener and
 * the close action call the bean. It publishes the client API and the disconnect query, then
 * builds the bean. Connection changes keep the load menu entry present only on a live,
 * non-playback connection. unconfigure revokes both APIs and shuts the bean down, and the
 * no-argument configure always throws.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.DisconnectQueryAPI;
import com.dormelio.groupware.imps.FileTransferClientAPI;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class TransferModule
    extends ModuleAdapter
    implements ConnectionListener
{
    public static final I18n i18n = new I18n (TransferModule.class); // Publicly accessible
    public static final String MODULE = "Transfer";
    private ImageIcon showIcon = i18n.getIcon ("TransferModule.showIcon");
    private ImageIcon colIcon = i18n.getIcon ("TransferModule.colIcon");
    private ImageIcon accessIcon =
        i18n.getIcon ("TransferModule.accessIcon");
    private JToggleButton showBtn = new JToggleButton (showIcon);
    private CCheckBoxMenuItem showMenu =
        new CCheckBoxMenuItem (i18n.getString ("TransferModule.showMenu"));

    private Client client = null;
    private FileTransferClientAPI impl = null;
    private TransferBean bean = null;

    /**
     * Access-info column under "File Sharing". Its icons are set in the constructor.
     */
    private AccessInfoColumn col =
        new AccessInfoColumn ("File Sharing", colIcon, "transfer.file.access",
                              null);

    private ActionListener closeAction;
    private DisconnectQueryAPI discQuery = null;
    private Frame top = null;

    public TransferModule()
    {
        super (MODULE);

        VersionManager.getInstance().registerComponent (this);

        showBtn.setToolTipText (i18n.getString ("TransferModule.showTip"));

        // A single listener serves both the button and the menu item, so their tooltips change
        // together. It calls the bean, which configure must have set first.
        ItemListener showListener =
            new ItemListener()
            {
                public void itemStateChanged (ItemEvent evt)
                {
                    // Selected means shown, so the tooltip then offers hiding.
                    boolean state = evt.getStateChange() == ItemEvent.SELECTED;
                    String tip;

                    if (state)
                        tip = i18n.getString ("TransferModule.hideTip");
                    else
                        tip = i18n.getString ("TransferModule.showTip");

                    showBtn.setToolTipText (tip);
                    showMenu.setToolTipText (tip);
                    visibilityItemStateChanged (state);
                    bean.setShowing (state);
                }
            };

        showBtn.addItemListener (showListener);
        showMenu.addItemListener (showListener);

        registerIcon (colIcon);
        // Only the access and column icon slots are filled; the other three are null.
        col.setIcons (null, accessIcon, null, null, colIcon);

        registerUserInfoColumn (col);
        registerModuleType (ModularApp.MOD_INDEPENDENT);
        registerTitle (i18n.getString ("TransferModule.title"));

        showBtn.setPreferredSize (new Dimension (28, 28));
        registerInterfaceItem (ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, showBtn);
        registerInterfaceItem (ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, showMenu);

        // Given to the bean to hide the module. It does what deselecting does, but leaves the
        // tooltips and selection state alone.
        closeAction = new ActionListener()
        {
            public void actionPerformed (ActionEvent evt)
            {
                visibilityItemStateChanged (false);
                bean.setShowing (false);
            }
        };

        // The application asks this before disconnecting. It returns DISCONNECT_OK while no bean
        // exists and otherwise takes the bean's answer.
        discQuery = new DisconnectQueryAPI()
        {
            public String getProvider()
            { return getModuleName(); }

            public byte getTier()
            { return 32; }

            public byte mayDisconnect()
            {
                if (bean == null)
                    return DISCONNECT_OK;
                else
                    return bean.disconnectQuery();
            }
        };
    }

    @Override
    public void configure (Client client, Frame top)
        throws ModuleException
    {
        this.client = client;
        this.top = top;

        // The same impl and discQuery objects are later passed to revokeAPI in unconfigure.
        impl = new ClientAPIImpl (client);
        Imps.provideAPI (FileTransferClientAPI.class, impl);
        Imps.provideAPI (DisconnectQueryAPI.class, discQuery);
        bean = new TransferBean();
        bean.setAppFrame (top);
        bean.setClient (client);
        bean.setCloseAction (closeAction);
        setBean (bean);

        // client may be null. Then no listener is added, and updateFileMenu treats the module as
        // not connected and removes the load menu.
        if (client != null)
            client.addConnectionListener (this);

        updateFileMenu();
    }

    @Override
    public void configure()
        throws ModuleException
    {
        // This module needs a networked client, so the plain configure always refuses.
        throw new ModuleInapplicableException (
            "The File Transfer module is not appropriate in a non-networked environment.");
    }

    @Override
    public void unconfigure()
    {
        if (client != null)
            client.removeConnectionListener (this);

        // The load menu entry is removed while bean is still available to supply it.
        if (super.app != null && bean != null)
            super.app.removeInterfaceItem (this, ModularApp.UI_MENU, ModularApp.UI_OPEN_ITEM, bean.getLoadMenu());

        // The APIs are withdrawn and the bean is shut down before it is detached and dropped.
        Imps.revokeAPI (FileTransferClientAPI.class, impl);
        Imps.revokeAPI (DisconnectQueryAPI.class, discQuery);
        // bean is used without a null check, so unconfigure assumes configure has run.
        bean.shutdown();
        setBean (null);
        bean = null;
    }

    public void connectionStatusChanged (ConnectionEvent event)
        throws JinxConnectionException
    { updateFileMenu(); }

    private void updateFileMenu()
    {
        boolean playback = false;
        boolean connected = false;

        if (client != null)
        {
            // Playback is detected by comparing the client address with the recorder address using
            // ==.
            playback = client.getAddress() == JinxAddress.RECORDER_ADDRESS;
            connected = client.isConnected();
        }

        // Makes no change until both the app and the bean exist.
        if (super.app == null)
            return;

        if (bean == null)
            return;

        Component loadMenu = bean.getLoadMenu();

        // The load menu is offered only on a live, non-playback connection
        if (!playback && connected)
            super.app.addInterfaceItem (this, ModularApp.UI_MENU, ModularApp.UI_OPEN_ITEM, loadMenu);
        else
            super.app.removeInterfaceItem (this, ModularApp.UI_MENU, ModularApp.UI_OPEN_ITEM, loadMenu);
    }

    /**
     * Deselecting showBtn fires the shared item listener, which hides the module. Nothing happens
     * while the button is disabled.
     */
    public void requestClose()
    {
        if (showBtn.isEnabled())
            showBtn.setSelected (false);
    }
}
