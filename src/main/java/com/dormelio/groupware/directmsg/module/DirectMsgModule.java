package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.AccessInfoColumn;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * The <code>DirectMsgModule</code> class acts a module for the
 * direct messaging module. The module displays a
 * simple point-to-point message window for a client.
 */
public class DirectMsgModule extends ModuleAdapter
        implements ItemListener, ActionListener
{
    private I18n i18n = new I18n(this);

    private ImageIcon hdr = null;
    private ImageIcon access = null;
    private ImageIcon active = null;
    private ImageIcon activeOff = null;
    private ImageIcon tool = null;

    private DirectMsgBean dmBean = null;
    private JMenuItem saveMenu = null;
    private JMenuItem enterMenu = null;
    private JMenu displayFontMenu = null;
    private JMenu sendFontMenu = null;
    private JCheckBoxMenuItem viewMenu = null;
    private JToggleButton viewTool = null;

    /**
     * Construct the direct message module.
     */
    public DirectMsgModule()
    {
        super("Direct Messaging");
        VersionManager.getInstance().registerComponent(this);
        registerModuleType(ModularApp.MOD_INTERACTION);
        registerTitleAndMnemonic(i18n.getString("DirectMsgModule.title"));

        hdr = i18n.getIcon("DirectMsgModule.headerIcon");
        access = i18n.getIcon("DirectMsgModule.accessIcon");
        active = i18n.getIcon("DirectMsgModule.activeIcon");
        activeOff = i18n.getIcon("DirectMsgModule.activeOffIcon");
        tool = i18n.getIcon("DirectMsgModule.toolIcon");

        saveMenu = new CMenuItem(i18n.getString("DirectMsgModule.conversation"));
        enterMenu = new CMenuItem(i18n.getString("DirectMsgModule.enterMenuItem"));
        // Platform menu shortcut key plus M, so Ctrl+M or Command+M depending on the toolkit.
        enterMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // Stays disabled until updateState reports a connected, non-playback state.
        enterMenu.setEnabled(false);

        viewMenu = new CCheckBoxMenuItem(i18n.getString("DirectMsgModule.showMenuItem"));
        viewTool = new JToggleButton(tool);
        viewTool.setPreferredSize(new Dimension(28, 28));
        
        AccessInfoColumn col = new AccessInfoColumn(
                i18n.getString("DirectMsgModule.columnTitle"), hdr,
                "directMessagingFloor", "directMessagingActive");
        col.setIcons(null, access, active, activeOff, hdr);

        enterMenu.addActionListener(this);
        saveMenu.addActionListener(this);
        // Both visibility controls share this listener, so either one reaches
        // visibilityItemStateChanged.
        viewMenu.addItemListener(this);
        viewTool.addItemListener(this);

        registerIcon(tool);
        registerUserInfoColumn(col);
        registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_SAVE_ITEM, saveMenu);
        registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, viewMenu);
        registerInterfaceItem(ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, viewTool);
        registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, enterMenu);
    }

    /**
     * Configure the module to run in standalone mode.
     */
    public void configure()
    {
        // Standalone mode gives the bean no client, frame or module and registers no selection
        // listener or auxiliary selector.
        dmBean = new DirectMsgBean();
        setBean(dmBean);
        registerFontItem();
    }

    /**
     * Configure the module to run in conjunction with a client framework.
     *
     * @param  client  a reference to the client.
     * @param  top     a reference to the owner frame.
     */
    public void configure(Client client, Frame top)
    {
        dmBean = new DirectMsgBean();
        dmBean.setAppFrame(top);
        dmBean.setClient(client);
        dmBean.setModule(this);
        setBean(dmBean);
        registerSelectionListener(dmBean);
        registerFontItem();
        registerInterfaceItem(ModularApp.UI_AUX_CON, ModularApp.UI_CONFIGURATION_ITEM, dmBean.getAuxSelector());
    }

    /**
     * This method registers the font selection menu items.
     */
    private void registerFontItem()
    {
        // Each font menu is built only once, from the bean present on the first call, so later
        // configure calls register the same menus and items again. dmBean must already be set when
        // this runs.
        if (displayFontMenu == null) {
            displayFontMenu = new CMenu(
                i18n.getString("DirectMsgModule.displayTextMenu"));
            displayFontMenu.add(dmBean.makeConversationBiggerItem());
            displayFontMenu.add(dmBean.makeConversationSmallerItem());
            displayFontMenu.add(dmBean.makeConversationRestoreDefaultItem());
            displayFontMenu.add(dmBean.makeConversationSizeMenu());
        }
        if (sendFontMenu == null) {
            sendFontMenu = new CMenu(
                i18n.getString("DirectMsgModule.controlTextMenu"));
            sendFontMenu.add(dmBean.makeControlBiggerItem());
            sendFontMenu.add(dmBean.makeControlSmallerItem());
            sendFontMenu.add(dmBean.makeControlRestoreDefaultItem());
            sendFontMenu.add(dmBean.makeControlSizeMenu());
        }
        registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, displayFontMenu);
        registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, sendFontMenu);
    }

    /**
     * Reset the state of the direct message module.
     */
    public void reset()
    {
        // Requires one of the configure methods to have run; dmBean is null before that.
        dmBean.reset();
    }

    /**
     * Handle the check/uncheck events of the visibility controls.
     *
     * @param  e  a reference to the associated <code>ItemEvent</code>.
     */
    public void itemStateChanged(ItemEvent e)
    {
        visibilityItemStateChanged(e);
    }

    /**
     * Handle the item actions sent by the menu item.
     *
     * @param  e  a reference to the associated <code>ActionEvent</code>.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Both menu items share this listener; the event source tells them apart, and any other
        // source is ignored.
        if (e.getSource() == saveMenu) {
            dmBean.save();
        }
        else if (e.getSource() == enterMenu) {
            dmBean.setFocus();
        }
    }

    /**
     * Update the enabled state of the module's controls to match the
     * current connection and playback state.
     *
     * @param state the new connection state
     * @param playback indicates if we are running in playback mode
     */
    void updateState(boolean state, boolean playback)
    {
        // The entry shortcut works only while connected and not in playback. The send font menu is
        // disabled in playback whatever the connection, and the display font menu is left alone.
        // Needs configure to have run, since sendFontMenu is built there.
        enterMenu.setEnabled(state && !playback);
        sendFontMenu.setEnabled(!playback);
    }

}
