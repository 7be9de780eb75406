package com.dormelio.groupware.video.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.gui.Mnemonic;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * This module class manages the interaction between the VideoBean and the GUI
 * interface provided by the hosting application.
 * 
 */
public class VideoModule extends ModuleAdapter implements ConnectionListener, ItemListener, PropertyChangeListener
{
    /** Hot key assignment string */
    private static final String XMIT_KEY = "xmitHotKey";

    /** Icon used when disabling the video transmission */
    private final ImageIcon DisableIcon;

    /** Icon used when enabling the video transmission */
    private final ImageIcon EnableIcon;

    /** Icon used when hiding the video window */
    private final ImageIcon HideIcon;

    /** Icon used when showing the video window */
    private final ImageIcon ShowIcon;

    /** Icon registered for the module */
    private final ImageIcon VideoIcon;

    /** Text used for toolbar disable button tool tip */
    private final String ToolbarDisableTip;

    /** Text used for toolbar enable button tool tip */
    private final String ToolbarEnableTip;

    /** Text used for toolbar hide button tool tip */
    private final String ToolbarHideTip;

    /** Text used for toolbar show button tool tip */
    private final String ToolbarShowTip;

    /** Video module bean */
    private VideoBean bean = null;

    /** Client connection the module listens to */
    private Client client = null;

    /** List of clients in conference */
    private ClientList clients = null;

    /** Internationalization message source */
    private I18n i18n = new I18n(this);

    /** Flag indicating state change event is in progress */
    private boolean itemStateChangedActive = false;

    /** Whether we are currently exposing the enable UI controls */
    private boolean exposingEnableUI = false;

    /** Whether we are currently exposing the view UI controls */
    private boolean exposingViewUI = false;

    /** Button to enable/disable video for client */
    private JToggleButton toolbarEnableBtn = null;

    /** Button to show/hide local video window */
    private JToggleButton toolbarViewBtn = null;

    /** System lock for method */
    private boolean updateUIActive = false;

    /** Video information column in user list */
    private VideoInfoColumn videoInfCol = null;

    /** Menu item to enable/disable video for client */
    private JCheckBoxMenuItem videoMenuEnableItem = null;

    /** Menu item to bring up frame rate adjustment window */
    private JMenuItem videoMenuFrameRateItem = null;

    /** Menu item to show/hide local video window */
    private JCheckBoxMenuItem viewMenuVideoItem = null;

    /**
     * Creates a new VideoModule instance.
     */
    public VideoModule()
    {
        super("Video");
        VersionManager.getInstance().registerComponent(this);

        registerModuleType(ModularApp.MOD_INDEPENDENT);
        registerTitleAndMnemonic(i18n.getString("VideoModule.moduleTitle"));

        // Load icons
        DisableIcon = i18n.getIcon("VideoModule.disableIcon");
        HideIcon = i18n.getIcon("VideoModule.hideIcon");
        ShowIcon = i18n.getIcon("VideoModule.showIcon");
        EnableIcon = i18n.getIcon("VideoModule.enableIcon");
        VideoIcon = i18n.getIcon("VideoModule.videoIcon");

        // Load tool tip strings
        ToolbarDisableTip = i18n.getString("VideoModule.toolbarDisableTip");
        ToolbarEnableTip = i18n.getString("VideoModule.toolbarEnableTip");
        ToolbarHideTip = i18n.getString("VideoModule.toolbarHideTip");
        ToolbarShowTip = i18n.getString("VideoModule.toolbarShowTip");

        // Construct the video UI controls which depend on the above resources
        videoInfCol =
            new VideoInfoColumn(
                i18n.getString("VideoModule.vicColumnTitle"),
                i18n.getIcon("VideoModule.vicHeaderIcon"));
        registerUserInfoColumn(videoInfCol, false);

        // The unselected button shows the enable icon and the selected one shows the disable icon,
        // so the icon shows the action a click will take.
        toolbarEnableBtn = new JToggleButton(EnableIcon);
        toolbarEnableBtn.setSelectedIcon(DisableIcon);
        toolbarEnableBtn.setPreferredSize(new Dimension(28, 28));
        toolbarEnableBtn.addItemListener(this);

        toolbarViewBtn = new JToggleButton(ShowIcon);
        toolbarViewBtn.setSelectedIcon(HideIcon);
        toolbarViewBtn.setPreferredSize(new Dimension(28, 28));
        toolbarViewBtn.setToolTipText(ToolbarShowTip);
        toolbarViewBtn.addItemListener(this);

        viewMenuVideoItem = new JCheckBoxMenuItem();
        Mnemonic.setTextAndMnemonic(viewMenuVideoItem, i18n.getString("VideoModule.moduleTitle"));
        viewMenuVideoItem.setToolTipText(i18n.getString("VideoModule.viewMenuVideoTip"));
        viewMenuVideoItem.addItemListener(this);

        videoMenuEnableItem = new JCheckBoxMenuItem();
        Mnemonic.setTextAndMnemonic(videoMenuEnableItem, i18n.getString("VideoModule.videoMenuEnableItem"));
        videoMenuEnableItem.setToolTipText(i18n.getString("VideoModule.videoMenuEnableTip"));
        videoMenuEnableItem.addItemListener(this);

        videoMenuFrameRateItem = new JMenuItem();
        Mnemonic.setTextAndMnemonic(videoMenuFrameRateItem, i18n.getString("VideoModule.videoMenuFrameRateItem"));
        videoMenuFrameRateItem.setToolTipText(i18n.getString("VideoModule.videoMenuFrameRateTip"));
        videoMenuFrameRateItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                // The menu item can be clicked before configure or after unconfigure, when there
                // is no bean.
                if (bean != null)
                    bean.showFrameRateDialog();
            }
        });

        registerIcon(VideoIcon);

        Runnable xmitAction = new Runnable()
        {
            public void run()
            {
                // The hot key does nothing until videoEnable has exposed the view controls.
                if (!exposingViewUI)
                    return;

                if (bean == null)
                    return;

                // With the aux view showing, the first press selects it and later presses toggle
                // transmission; otherwise the first press opens the window and later presses
                // toggle transmission.
                if (app.isAuxShowing())
                {
                    if (!bean.isAuxSelected())
                        bean.setAuxSelected(true);
                    else
                        bean.toggleTransmit();
                }
                else
                {
                    if (!isVisible())
                        showVideoWindow(true);
                    else
                        bean.toggleTransmit();
                }
            }
        };

        // Register transmit toggle key shortcut
        registerHotKey(XMIT_KEY, i18n.getString("VideoModule.xmitHotKeyDesc"), xmitAction,
            java.awt.event.KeyEvent.VK_F3, java.awt.event.InputEvent.CTRL_MASK);
    }

    /**
     * Present configuration dialog for stand-alone mode. This stub fails.
     */
    public void configure()
    {
        throw new RuntimeException("Standalone operation not supported.");
    }

    /**
     * Connect the module.
     * 
     * @param client Client connection
     * @param top Top frame for the video window
     * @exception ModuleException Cannot create window/connect to client
     *            connection object
     */
    public void configure(Client client, Frame top) throws ModuleException
    {
        bean = new VideoBean();
        bean.setAppFrame(top);
        bean.setClient(client);
        bean.setModule(this);
        client.addConnectionListener(this);
        this.client = client;
        clients = client.getClientList();
        // chair drives the enable controls and videoEnable drives the view controls; no other
        // client-list property is watched.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("videoEnable", this);
        setBean(bean);
    }

    /**
     * React to changes in the state of the connection.
     * 
     * @param e Connection event
     */
    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Action 2 means the connection is up
        boolean connected = (e.getAction() == ConnectionEvent.ENABLED);

        // Only a lost connection is handled; when the connection comes back, the controls stay as
        // they are until the next chair or videoEnable change.
        if (!connected)
        {
            // The controls are Swing components, so they are changed on the Swing thread.
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // Deselecting the button fires itemStateChanged, which also unticks the menu
                    // item and sets videoEnable to false on the client list.
                    toolbarEnableBtn.setSelected(false);
                    toolbarEnableBtn.setToolTipText(ToolbarEnableTip);
                    exposeEnableUI(false);
                }
            });
        }
    }

    /**
     * Expose/retract the UI elements for enabling video.
     * 
     * @param expose Whether to expose(true) or retract (false) the enable UI.
     */
    private void exposeEnableUI(boolean expose)
    {
        // Repeated calls with the same value do nothing, so uninstallHook can retract both sets of
        // controls unconditionally.
        if (expose == exposingEnableUI)
            return;

        if (expose)
        {
            app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, videoMenuEnableItem);

            if (exposingViewUI)
            {
                // Removing and re-adding the view button puts it after the enable button, the same
                // order it gets when the enable UI is exposed first.
                app.removeInterfaceItem(this, ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, toolbarViewBtn);

                app.addInterfaceItem(this, ModularApp.UI_TOOLBAR, ModularApp.UI_CONFIGURATION_ITEM, toolbarEnableBtn);

                app.addInterfaceItem(this, ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, toolbarViewBtn);
            }
            else
            {
                app.addInterfaceItem(this, ModularApp.UI_TOOLBAR, ModularApp.UI_CONFIGURATION_ITEM, toolbarEnableBtn);
            }
        }
        else
        {
            app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, videoMenuEnableItem);
            app.removeInterfaceItem(this, ModularApp.UI_TOOLBAR, ModularApp.UI_CONFIGURATION_ITEM, toolbarEnableBtn);
        }

        exposingEnableUI = expose;
    }

    /**
     * Expose/retract the UI elements for viewing video.
     * 
     * @param expose Whether to expose(true) or retract (false) the view UI.
     */
    private void exposeViewUI(boolean expose)
    {
        // Repeated calls with the same value do nothing, so the interface items are never added or
        // removed twice.
        if (expose == exposingViewUI)
            return;

        if (expose)
        {
            setColumnVisible(true);

            app.addInterfaceItem(this, ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, toolbarViewBtn);

            app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, videoMenuFrameRateItem);

            app.addInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, viewMenuVideoItem);

            // Requires configure to have run, because bean is used here without a null check.
            app.addInterfaceItem(this, ModularApp.UI_AUX_CON, ModularApp.UI_CONFIGURATION_ITEM, bean.getAuxSelector());

            // The window comes back in the state the view button last had, so it keeps the user's
            // choice across a retract and re-expose.
            boolean moduleVisible = toolbarViewBtn.isSelected();
            showVideoWindow(moduleVisible);

            if (bean != null)
                bean.setContentVisible(moduleVisible);
        }
        else
        {
            setColumnVisible(false);

            app.removeInterfaceItem(this, ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, toolbarViewBtn);

            app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, videoMenuFrameRateItem);

            app.removeInterfaceItem(this, ModularApp.UI_MENU, ModularApp.UI_VISIBILITY_ITEM, viewMenuVideoItem);

            if (bean != null)
            {
                app.removeInterfaceItem(this, ModularApp.UI_AUX_CON, ModularApp.UI_CONFIGURATION_ITEM, bean.getAuxSelector());
            }

            showVideoWindow(false);

            if (bean != null)
                bean.setContentVisible(false);
        }

        exposingViewUI = expose;
    }

    /**
     * Initialize the video bean.
     */
    public void installHook()
    {
        // configure must run first, because bean is null until then.
        bean.videoInit();
    }

    /**
     * Retract all video UI elements.
     */
    public void uninstallHook()
    {
        exposeEnableUI(false);
        exposeViewUI(false);
    }

    /**
     * Returns whether the video bean is muted.
     * 
     * @return whether the module is in the non-linear state
     */
    public boolean isNonLinear()
    {
        // Returns false when no bean exists.
        return ((bean != null) && (bean.isMuted()));
    }

    /**
     * React to state change in selector objects.
     * 
     * @param e Item event
     */
    public void itemStateChanged(ItemEvent e)
    {
        // Setting the partner control below fires this listener again, so the flag stops that
        // nested call from running a second time and from sending videoEnable twice.
        if (itemStateChangedActive)
            return;

        itemStateChangedActive = true;

        if ((e.getSource() == videoMenuEnableItem) || (e.getSource() == toolbarEnableBtn))
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                // The toolbar button and the menu item are kept in step whichever one the user
                // clicked.
                toolbarEnableBtn.setSelected(true);
                toolbarEnableBtn.setToolTipText(ToolbarDisableTip);
                videoMenuEnableItem.setSelected(true);
                // The view controls are not changed here; they follow when the videoEnable
                // property change comes back through propertyChange.
                clients.setProperty("videoEnable", true);
            }
            else
            {
                toolbarEnableBtn.setSelected(false);
                toolbarEnableBtn.setToolTipText(ToolbarEnableTip);
                videoMenuEnableItem.setSelected(false);
                clients.setProperty("videoEnable", false);
            }
        }
        else if ((e.getSource() == viewMenuVideoItem) || (e.getSource() == toolbarViewBtn))
        {
            showVideoWindow(e.getStateChange() == ItemEvent.SELECTED);
        }

        itemStateChangedActive = false;
    }

    /**
     * {@inheritDoc}
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getPropertyName().equals("chair"))
        {
            Chair chair = ChairProtocol.getChair(clients);
            // Only the chair gets the controls for enabling video; everyone else has them
            // retracted.
            final boolean isChair = chair.isMe();
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    exposeEnableUI(isChair);
                }
            });
        }
        else if (e.getPropertyName().equals("videoEnable"))
        {
            // A null value counts as disabled; any other value must be a Boolean.
            final boolean enabled = e.getNewValue() != null && ((Boolean)e.getNewValue()).booleanValue();

            // The UI changes are queued on the Swing thread because this event may arrive on
            // another thread.
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    exposeViewUI(enabled);
                    // If the value changes, this fires itemStateChanged, which writes the same
                    // videoEnable value back to the client list.
                    toolbarEnableBtn.setSelected(enabled);
                    toolbarEnableBtn.setToolTipText(enabled ? ToolbarDisableTip : ToolbarEnableTip);
                }
            });
        }
    }

    /**
     * We are always willing to close
     */
    public void requestClose()
    {
        // Closing only hides the window; the bean and the controls stay in place.
        showVideoWindow(false);
    }

    /**
     * Allow the user to change the value of the non-linear flag.
     * 
     * @param nonlinear the new non-linear state of this module
     */
    public void setNonLinear(boolean nonlinear)
    {
        if (bean != null)
            bean.setMuted(nonlinear);
    }

    /**
     * Shows the video window.
     * 
     * @param showWindow Whether to show or hide the video window.
     */
    public void showVideoWindow(final boolean showWindow)
    {
        // Visibility is checked now, but the change is applied later on the Swing thread.
        if (isVisible() == showWindow)
            return;

        if (showWindow)
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // The frame rate item is listed only while the window is showing; hiding the
                    // window removes it again.
                    app.addInterfaceItem(VideoModule.this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, videoMenuFrameRateItem);
                    toolbarViewBtn.setSelected(true);
                    toolbarViewBtn.setToolTipText(ToolbarHideTip);
                    viewMenuVideoItem.setSelected(true);
                    setVisible(true);
                    if (bean != null)
                        bean.setContentVisible(true);
                }
            });
        }
        else
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    app.removeInterfaceItem(VideoModule.this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, videoMenuFrameRateItem);
                    toolbarViewBtn.setSelected(false);
                    toolbarViewBtn.setToolTipText(ToolbarShowTip);
                    viewMenuVideoItem.setSelected(false);
                    setVisible(false);
                    if (bean != null)
                        bean.setContentVisible(false);
                }
            });
        }
    }

    /**
     * Disconnect video module.
     */
    public void unconfigure()
    {
        if (client != null)
        {
            client.removeConnectionListener(this);
            client = null;
        }
        if (clients != null)
        {
            clients.removePropertyChangeListener("chair", this);
            clients.removePropertyChangeListener("videoEnable", this);
        }
        if (bean != null)
        {
            bean.close();
            // Clearing the bean makes the later null checks skip calls to it.
            bean = null;
        }
    }
}
