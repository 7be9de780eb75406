/*
 * Adds application sharing to a modular groupware application: toolbar toggles and buttons,
 * menu-bar items, participant popup items, and a scaling and remote-start settings menu, all
 * driven by an AppShareBean that holds the sharing state. configure(Client, Frame) builds the
 * components and the bean, then registers this object as listener on the client list, the bean and
 * every control. Property changes, selection changes and the host toggle all lead into updateUI,
 * which on the Swing event thread recomputes from the bean state, the local client's properties
 * and the current participant selection which items are shown, enabled and selected. User actions
 * become bean calls such as requestToHost, giveControl, takeControl or sendRemoteStart. The
 * quality level, the scaling choice and an optional remote-start password round-trip through
 * Properties under a caller-given prefix. Most methods dereference clients, appBean or quality
 * without checks, so configure(Client, Frame) must run before them.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.CRadioButtonMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.platform.HotKey;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * This one object listens for bean and client-list property changes, participant selection, toggle
 * item changes and action events. Each handler tells its sources apart by identity against the
 * fields below, so a new control must be registered in configure and also matched in the right
 * handler.
 */
public final
    class AppShareModule
    extends ModuleAdapter
    implements PropertyChangeListener, ItemListener,
               ParticipantSelectionListener, ActionListener
{
    /**
     * Hot key identifiers used with registerHotKey and getHotKey. Each register method first asks
     * getHotKey for its identifier and registers only when that returns null, so repeated calls
     * leave a single binding.
     */
    public static final String REVOKE_KEY = "revokeHotKey";
    public static final String STOP_KEY = "stopHotKey";
    public static final String SNAP_KEY = "snapImageKey";

    /**
     * The property name string for the color compression.
     */
    public static final String COLOR_COMPRESSION_PROP = ".colorCompression";

    /**
     * The property name string for scale to fit.
     */
    public static final String SCALE_TO_FIT_PROP = ".scaleToFit";

    /**
     * The property name string for remote start password storage.
     */
    public static final String REMOTE_PASSWORD_PROP = ".remotePassword";

    /**
     * Field initializers run in textual order, and the icon and string lookups below all go
     * through i18n, so this field must stay first.
     */
    private I18n i18n = new I18n(this);
    private ImageIcon hostOnIcon = i18n.getIcon("AppShareModule.hostOnIcon");
    private ImageIcon hostOffIcon = i18n.getIcon("AppShareModule.hostOffIcon");
    private ImageIcon pauseOnIcon = i18n.getIcon("AppShareModule.pauseOnIcon");
    private ImageIcon pauseOffIcon = i18n
        .getIcon("AppShareModule.pauseOffIcon");

    /**
     * Both toggles start with the off icon. configure sets the on icon as the selected icon, so
     * Swing swaps images whenever enableItem changes the selection.
     */
    private JToggleButton hostTool = new JToggleButton(hostOffIcon);
    private JToggleButton pauseTool = new JToggleButton(pauseOffIcon);

    /**
     * Plain buttons report through actionPerformed. updateUIElements shows releaseTool while
     * controlling or sharing, and shows toAuxTool only while hosting with an auxiliary display
     * available.
     */
    private JButton releaseTool = new JButton(i18n
        .getIcon("AppShareModule.releaseIcon"));
    private JButton toAuxTool = new JButton(i18n
        .getIcon("AppShareModule.toAuxIcon"));

    /**
     * Menu counterparts of the two toggles. enableItem always gives a tool and its menu item the
     * same enabled state, selection and tooltip, so the two cannot disagree.
     */
    private JCheckBoxMenuItem hostMenu = new CCheckBoxMenuItem();
    private JCheckBoxMenuItem pauseMenu = new CCheckBoxMenuItem();
    private JSeparator pauseSep = new JSeparator();

    private JSeparator rmtStartSep = new JSeparator();
    /**
     * Menu-bar actions here and the participant popup actions below come in pairs. actionPerformed
     * treats both members of a pair the same way, while updateUIElements decides separately
     * whether each one is shown.
     */
    private JMenuItem rmtStartMenu = new CMenuItem();
    private JMenuItem rmtCtlMenu = new CMenuItem();
    private JMenuItem giveCtlMenu = new CMenuItem();
    private JMenuItem takeCtlMenu = new CMenuItem();
    private JMenuItem releaseCtlMenu = new CMenuItem();
    private JSeparator ctlMenuSep = new JSeparator();

    private JMenuItem rmtStartPopup = new CMenuItem();
    private JMenuItem rmtStopPopup = new CMenuItem();
    private JMenuItem rmtCtlPopup = new CMenuItem();
    private JMenuItem giveCtlPopup = new CMenuItem();
    private JMenuItem takeCtlPopup = new CMenuItem();
    private JMenuItem releaseCtlPopup = new CMenuItem();

    /**
     * Built in configure with one radio item per quality level; it stays null until then, which
     * showItem tolerates if removeUI runs first.
     */
    private JMenu qualityMenu = null;
    private ButtonGroup qualityGroup = new ButtonGroup();
    /**
     * Indexed by quality level. setQuality uses the level as an index, so its 0 to 4 range check
     * keeps the index within the five entries.
     */
    private JRadioButtonMenuItem[] quality;
    private JCheckBoxMenuItem scaleToFit = new CCheckBoxMenuItem(
        i18n.getString("AppShareModule.scaleToFit"));

    /*
     * Permission and password specification for remote startup mode
     */

    private JSeparator rmtPermitSep = new JSeparator();
    /**
     * Remote-start permission modes, kept mutually exclusive by one ButtonGroup. actionPerformed
     * may reselect the item for the bean's current mode when the user cancels a dialog.
     */
    private JMenu rmtPermitMenu = new CMenu(i18n
        .getString("AppShareModule.rmtPermitMenu"));
    private ButtonGroup rmtPermitGroup = new ButtonGroup();
    private JRadioButtonMenuItem rmtStartAlways = new CRadioButtonMenuItem(
        i18n.getString("AppShareModule.rmtStartAlways"));
    private JRadioButtonMenuItem rmtStartPassword = new CRadioButtonMenuItem(
        i18n.getString("AppShareModule.rmtStartPassword"));
    private JRadioButtonMenuItem rmtStartPrompt = new CRadioButtonMenuItem(
        i18n.getString("AppShareModule.rmtStartPrompt"));

    /**
     * Decides whether savePersistentProperties writes the remote-start password. It is set from
     * the password dialog's checkbox or when a stored password is loaded.
     */
    private boolean passwordPersists = false;

    /**
     * top, client and clients are set only by configure(Client, Frame), and clients is used later
     * without null checks. This makes that call a precondition for the listeners and refresh code.
     */
    private Frame top = null;
    private AppShareColumn column = null;
    /**
     * Holds the sharing state. It is null before configure and again after unconfigure, and
     * hot-key actions and queued UI tasks test it because they can run at either time.
     */
    private AppShareBean appBean = null;
    private Client client = null;
    private ClientList clients = null;
    /**
     * Current participant selector, set and cleared by participantSelectionChanged. Null counts as
     * zero selected participants in updateUIElements.
     */
    private ParticipantSelector sel = null;
    /**
     * Colour compression level in the range 0 to 4. Level 2 is the starting value and the fallback
     * when a stored value cannot be parsed.
     */
    private int qualityLevel = 2;
    /**
     * recursive is true while the UI task runs. enableItem's setSelected calls fire ItemEvents,
     * and itemStateChanged ignores them because of this flag. Without it, a refresh that changes
     * the host toggle would start or stop hosting.
     */
    private volatile boolean recursive = false;
    /**
     * updatePending coalesces refreshes: once a task is scheduled, further updateUI calls return
     * at once until the task starts and clears the flag. Both flags are volatile because updateUI
     * may be called from threads other than the event thread.
     */
    private volatile boolean updatePending = false;

    public
        AppShareModule()
    {
        // The constructor registers only the module name, the selection listener, the module type
        // and the title. Components and the bean are wired later by configure(Client, Frame).
        super("ApplicationSharing");
        VersionManager.getInstance().registerComponent(this);
        registerSelectionListener(this);
        registerModuleType(ModularApp.MOD_CONTENT);
        registerTitleAndMnemonic(i18n.getString("AppShareModule.title"));
    } /* AppShareModule() */

    /**
     * Returns the layout hints for this module.
     *
     * @param which the aspect of the layout that is of interest.
     * @return the hint.
     */
    public Object
        getLayoutHint(int which)
    {
        // The module is laid out neither inset nor closable, and every other aspect falls back to
        // the adapter's default hint.
        if (which == LAYOUT_IS_INSET)
            return Boolean.FALSE;

        if (which == LAYOUT_IS_CLOSABLE)
            return Boolean.FALSE;

        return super.getLayoutHint(which);
    } /* getLayoutHint() */

    /**
     * Binds Ctrl+Space to taking control back through the bean. The action does nothing once
     * appBean is null, for example after unconfigure.
     */
    public void
        registerRevokeKey()
    {
        if (getRevokeKey() == null)
        {

            Runnable revokeAction = new Runnable()
            {
                public void run()
                {
                    if (appBean != null)
                        appBean.takeControl();
                }
            };

            registerHotKey(REVOKE_KEY,
                i18n.getString("AppShareModule.revokeHotKeyDesc"),
                revokeAction, KeyEvent.VK_SPACE,
                InputEvent.CTRL_MASK);
        }
    } /* registerRevokeKey() */

    public HotKey
        getRevokeKey()
    {
        return getHotKey(REVOKE_KEY);
    } /* getRevokeKey() */

    /**
     * Binds Ctrl+Pause to stopping app sharing from this side.
     */
    public void
        registerStopKey()
    {

        // The Runnable is built on every call but registered only when no stop key exists yet.
        Runnable stopAction = new Runnable()
        {

            public void run()
            {
                if (appBean != null)
                {
                    // Same choice as turning the host toggle off in itemStateChanged: a local
                    // hosting or selecting session is stopped, and otherwise a stop request goes
                    // to the remote host.
                    if (appBean.isHosting() || appBean.isSelecting())
                        appBean.stop();
                    else
                    {
                        appBean.sendRemoteStop();
                    }

                    // The refresh follows either branch, so the host toggle and menus reflect the
                    // new state.
                    updateUI();
                }
            }
        };

        if (getStopKey() == null)
        {
            registerHotKey(STOP_KEY,
                i18n.getString("AppShareModule.stopHotKeyDesc"),
                stopAction, KeyEvent.VK_PAUSE,
                InputEvent.CTRL_MASK);
        }
    } /* registerStopKey() */

    public HotKey
        getStopKey()
    {
        return getHotKey(STOP_KEY);
    } /* getStopKey() */


    /**
     * Binds Ctrl+PrintScreen to taking a snapshot of the shared image.
     */
    public void
        registerSnapKey()
    {
        Runnable snapAction = new Runnable()
        {

            public void run()
            {
                // The snapshot is always handed to Debug.swingInvokeLater rather than run inside
                // the hot-key callback, and the bean check happens when the deferred task runs.
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                        if (appBean != null)
                            appBean.snapImage();
                    }
                });
            }
        };

        if (getSnapKey() == null)
        {
            registerHotKey(SNAP_KEY,
                i18n.getString("AppShareModule.snapHotKeyDesc"),
                snapAction, KeyEvent.VK_PRINTSCREEN,
                InputEvent.CTRL_MASK);
        }
    } /* registerSnapKey() */

    public HotKey
        getSnapKey()
    {
        return getHotKey(SNAP_KEY);
    } /* getSnapKey() */


    /**
     * Returns the frame given to configure, or null before that call.
     */
    public Frame
        getTopFrame()
    {
        return top;
    } /* getTopFrame() */

    /**
     * Without a client connection the module has nothing to do, so this overload always throws and
     * reports the module as inapplicable offline.
     */
    public void
        configure()
        throws ModuleInapplicableException
    {
        throw new ModuleInapplicableException(
            "The AppShare module is only relevant when online."); // $NON-NLS-1$
    } /* configure() */

    /**
     * Builds the components and the bean and wires all listeners. Labels and the quality items are
     * set up before listeners are attached, and the bean is created last, after the client-list
     * listeners.
     */
    public void
        configure(Client theClient, Frame top)
    {
        registerModuleType(ModularApp.MOD_CONTENT);
        this.top = top;
        this.client = theClient;
        // From here on clients must be non-null; unconfigure, updateUI and the action handlers all
        // use it.
        clients = client.getClientList();
        column = new AppShareColumn(top);
        registerUserInfoColumn(column, false);
        hostTool.setSelectedIcon(hostOnIcon);
        pauseTool.setSelectedIcon(pauseOnIcon);
        hostMenu.setText(i18n.getString("AppShareModule.hostMenuText"));
        pauseMenu.setText(i18n.getString("AppShareModule.pauseMenuText"));
        rmtStartMenu.setText(i18n
            .getString("AppShareModule.rmtStartMenuText"));
        rmtCtlMenu.setText(i18n.getString("AppShareModule.rmtControlMenuText"));
        giveCtlMenu.setText(i18n.getString("AppShareModule.giveCtlMenuText"));
        takeCtlMenu.setText(i18n.getString("AppShareModule.takeCtlMenuText"));
        releaseCtlMenu.setText(i18n
            .getString("AppShareModule.releaseCtlMenuText"));
        rmtStartPopup.setText(i18n
            .getString("AppShareModule.rmtStartPopupText"));
        rmtStopPopup.setText(i18n.getString("AppShareModule.rmtStopPopupText"));
        rmtCtlPopup.setText(i18n
            .getString("AppShareModule.rmtControlPopupText"));
        giveCtlPopup.setText(i18n
            .getString("AppShareModule.giveCtlPopupText"));
        takeCtlPopup.setText(i18n
            .getString("AppShareModule.takeCtlPopupText"));
        releaseCtlPopup.setText(i18n
            .getString("AppShareModule.releaseCtlPopupText"));
        qualityMenu = new CMenu(i18n.getString("AppShareModule.optMenu"));
        // Five levels match the 0 to 4 range that setQuality enforces and loadPersistentProperties
        // clamps to. The labels come from keys optQuality0 through optQuality4.
        quality = new JRadioButtonMenuItem[5];

        for (int i = 0; i < quality.length; i++)
        {
            String name = "AppShareModule.optQuality" + i;
            quality[i] = new CRadioButtonMenuItem(i18n.getString(name));
            qualityMenu.add(quality[i]);
            qualityGroup.add(quality[i]);

            // qix copies the loop index for the anonymous listener. The listener acts only on
            // selection, because selecting one radio item deselects the previous one and that
            // deselection also fires an ItemEvent.
            final int qix = i;

            quality[i].addItemListener(new ItemListener()
            {
                public void
                    itemStateChanged(ItemEvent e)
                {
                    if (quality[qix].isSelected())
                        setQuality(qix);
                } /* itemStateChanged() */
            });
        }

        rmtPermitMenu.add(rmtStartAlways);
        rmtPermitMenu.add(rmtStartPassword);
        rmtPermitMenu.add(rmtStartPrompt);
        rmtPermitGroup.add(rmtStartAlways);
        rmtPermitGroup.add(rmtStartPassword);
        rmtPermitGroup.add(rmtStartPrompt);
        // Toggles report through itemStateChanged and everything else through actionPerformed.
        // Swing fires action events only on user clicks, so the setSelected calls that restore a
        // radio item do not re-enter actionPerformed.
        hostTool.addItemListener(this);
        hostMenu.addItemListener(this);
        pauseTool.addItemListener(this);
        pauseMenu.addItemListener(this);
        releaseTool.addActionListener(this);
        toAuxTool.addActionListener(this);
        rmtStartMenu.addActionListener(this);
        rmtCtlMenu.addActionListener(this);
        giveCtlMenu.addActionListener(this);
        takeCtlMenu.addActionListener(this);
        releaseCtlMenu.addActionListener(this);
        rmtStartPopup.addActionListener(this);
        rmtStopPopup.addActionListener(this);
        rmtCtlPopup.addActionListener(this);
        giveCtlPopup.addActionListener(this);
        takeCtlPopup.addActionListener(this);
        releaseCtlPopup.addActionListener(this);
        scaleToFit.addActionListener(this);
        rmtStartAlways.addActionListener(this);
        rmtStartPassword.addActionListener(this);
        rmtStartPrompt.addActionListener(this);
        // All four toolbar buttons get the same fixed 28 by 28 pixel preferred size.
        hostTool.setPreferredSize(new Dimension(28, 28));
        pauseTool.setPreferredSize(new Dimension(28, 28));
        releaseTool.setPreferredSize(new Dimension(28, 28));
        toAuxTool.setPreferredSize(new Dimension(28, 28));
        toAuxTool.setToolTipText(i18n.getString("AppShareModule.toAuxConTip"));
        // A change to the chair, to any client's AppShare.access or AppShare.host flag, or to the
        // shared AppShare.enabled flag reaches propertyChange and triggers a refresh.
        clients.addPropertyChangeListener("chair", this);
        clients.addClientPropertyChangeListener("AppShare.access",
            this);
        clients.addClientPropertyChangeListener("AppShare.host", this);
        clients.addPropertyChangeListener("AppShare.enabled", this);
        // The bean is given the current scale-to-fit state and quality level, so it starts in step
        // with the menus.
        appBean = new AppShareBean();
        appBean.setClient(client);
        appBean.setModule(this);
        appBean.setAppFrame(top);
        appBean.setScaling(scaleToFit.getState());
        appBean.setColorCompression(getQuality());
        // Size events from the bean resize the module. State, scale and remote-starter events only
        // request a UI refresh.
        appBean.addPropertyChangeListener("state", this);
        appBean.addPropertyChangeListener("size", this);
        appBean.addPropertyChangeListener("scale", this);
        appBean
            .addPropertyChangeListener("remoteStarter", this);
        setBean(appBean);
    } /* configure() */

    public int
        getQuality()
    {
        return qualityLevel;
    } /* getQuality() */

    /**
     * Stores the level, passes it to the bean as colour compression and selects the matching radio
     * item. A level outside 0 to 4 throws IllegalArgumentException before anything changes, so 5
     * is rejected and 4 is accepted.
     */
    public void
        setQuality(int q)
    {
        if ((q < 0) || (q > 4))
        {
            throw new IllegalArgumentException("Invalid image quality level: "
                                               + q);
        }

        qualityLevel = q;
        // appBean and quality are both dereferenced here, so this method needs configure(Client,
        // Frame) to have run.
        appBean.setColorCompression(qualityLevel);

        // When the call comes from a radio item's own listener, that item is already selected, so
        // the chain ends here instead of firing again.
        if (!quality[q].isSelected())
            quality[q].setSelected(true);

    } /* setQuality() */

    /**
     * Delegates to the bean and does nothing after unconfigure.
     */
    public void
        stop()
    {
        if (appBean != null)
            appBean.stop();

    } /* stop() */

    /**
     * Detaches the eight client-list and bean listeners that configure attached. Because the block
     * is guarded by appBean, a second call does nothing. The listeners on the module's own
     * controls stay attached.
     */
    public void
        unconfigure()
    {
        if (appBean != null)
        {
            clients.removePropertyChangeListener("chair", this);
            clients.removeClientPropertyChangeListener("AppShare.access", this);
            clients.removeClientPropertyChangeListener("AppShare.host", this);
            clients.removePropertyChangeListener("AppShare.enabled", this);
            appBean.removePropertyChangeListener("state", this);
            appBean.removePropertyChangeListener("size", this);
            appBean.removePropertyChangeListener("scale", this);
            appBean.removePropertyChangeListener("remoteStarter", this);
            // With appBean null, pending UI tasks, hot-key actions and stop skip their bean calls.
            appBean = null;
            setBean(null);
        }
    } /* unconfigure() */

    /**
     * Forwards the flag to the bean when one exists, then to the adapter.
     */
    public void
        setNonLinear(boolean nl)
    {
        if (appBean != null)
            appBean.setNonLinear(nl);

        super.setNonLinear(nl);
    } /* setNonLinear() */

    /**
     * Only the "size" property affects layout; every other property this module listens to just
     * requests a refresh.
     */
    public void
        propertyChange(PropertyChangeEvent e)
    {
        /*
         * If the size property changed, pass it on to the App Frame
         */

        if (e.getPropertyName().equals("size")) // NON-NLS-L
        {
            Dimension siz = (Dimension) e.getNewValue();
            // A zero or negative width or height counts as empty. For example, 0 by 600 hides a
            // visible module, while 800 by 600 makes it visible and requests that size from the
            // application.
            boolean empty = (siz.width <= 0) || (siz.height <= 0);

            if (empty && isVisible())
                setVisible(false);
            else if (!empty)
            {
                if (!isVisible())
                    setVisible(true);

                super.app.requestSize(this, false, siz, true, appBean);
            }
        }
        else
        {
            updateUI();
        }
    } /* propertyChange() */

    /**
     * Report scaling status to the user interface.
     */
    public void
        reportScalingState(boolean scaling)
    {
        // Keeps the checkbox in step with the bean's scaling. When scaling, the module annotation
        // is the scaled text with the bean's scale percent inserted, so this path needs appBean
        // set; otherwise the annotation is cleared to an empty string.
        scaleToFit.setSelected(scaling);

        if (super.app != null)
        {
            if (scaling)
            {
                super.app.setModuleDisplayAnnotation(this,
                    i18n.getString("AppShareModule.scaledAnno",
                    "" + appBean.getScalePercent()));
            }
            else
                super.app.setModuleDisplayAnnotation(this, "");
        }
    } /* reportScalingState() */

    /**
     * May be called from any thread. It schedules at most one pending refresh, which runs on the
     * Swing event thread.
     */
    public void
        updateUI()
    {
        // A refresh is already scheduled and will read the current state when it runs, so this
        // call adds nothing.
        if (updatePending)
            return;

        // Before the module is attached to an application there is nothing to update.
        // updatePending stays false, so a later call can still schedule a refresh.
        if (super.app == null)
            return;

        updatePending = true;

        final Runnable uiTask = new Runnable()
        {
            public void
                run()
            {
                try
                {
                    // recursive is set inside the try so that the finally clears it on every exit,
                    // including the early returns. updatePending is cleared at the start, so a
                    // change during this run schedules a new refresh.
                    recursive = true;
                    updatePending = false;
                    reportScalingState((appBean == null) ? false
                        : appBean.isScaling());

                    // When the AppShare.enabled property is not shared on the client list, all
                    // items are removed, the module's size request is withdrawn with a null size,
                    // and both the module and its column are hidden.
                    if (!clients.isPropertyShared("AppShare.enabled"))
                    {
                        removeUI();
                        app.requestSize(
                            AppShareModule.this, true, null, false);
                        setVisible(false);

                        if (isColumnVisible())
                            setColumnVisible(false);

                        if (AppShareDebug.UI.show())
                        {
                            Debug.message(AppShareModule.this, "updateUI",
                                "AppShare.enabled is FALSE");
                        }

                        return;
                    }

                    // After unconfigure, only the scaling report above runs.
                    if (appBean == null)
                        return;

                    updateUIElements();
                }
                finally
                {
                    recursive = false;
                }
            } /* run() */
        };

        // On the event thread the task runs at once, so the refresh is synchronous for that
        // caller; from any other thread it is queued.
        if (SwingUtilities.isEventDispatchThread())
            uiTask.run();
        else
            Debug.swingInvokeLater(uiTask);
    } /* updateUI() */

    /**
     * One wanted placement of a component: whether it should be shown, where it goes (toolbar,
     * menu or participant menu), and what kind of item it is.
     */
    class UIElementRec
    {
        int id = 0;
        boolean show = false;
        int where = 0;
        int type = 0;
        Component item = null;

        UIElementRec(boolean show, int where, int type, Component item)
        {
            this.show = show;
            this.where = where;
            this.type = type;
            this.item = item;
        }
    } /* class UIElementRec */


    /**
     * This class holds the user-interface elements of the module together
     * with their wanted visibility. If any of these elements is found to be
     * out of sync, the entire set is torn down so that it can be re-created.
     */
    public static class UIElementList
        extends ArrayList
    {
        /**
         * The owning module supplies the application used for the visibility check and the
         * showItem method used for installation. It is also the outer instance for creating each
         * UIElementRec through owner.new.
         */
        private final AppShareModule owner;

        public UIElementList(AppShareModule module)
        {
            owner = module;
        } /* UIElementList() */

        /**
         * Add an item that's in the correct position but maybe wrong in
         * terms of visibility.
         *
         * @param show whether the item should be visible or not.
         * @param where where the item should be located in the UI.
         * @param type the type of UI element.
         * @param item the user interface component.
         */
        public void
            addItem(boolean show, int where, int type, Component item)
        {
            // Null components are dropped here, so the loops below need no null checks.
            if (item == null)
                return;

            // Records keep insertion order, and installItems follows it, so the order of addItem
            // calls in updateUIElements is the order in which items are handed back to the
            // application.
            add(owner.new UIElementRec(show, where, type, item));
        } /* addItem() */

        /**
         * Returns true if even one item's visibility is different from what
         * you want.
         *
         * @return <code>true</code> if any item is not in the correct state,
         *         i.e. shown or hidden.
         */
        boolean
            itemVisibilityChanged()
        {
            for (Iterator it = iterator(); it.hasNext();)
            {
                UIElementRec cur = (UIElementRec) it.next();

                // A single mismatch is enough. For example, if hostTool should show but the
                // application reports it hidden, the method returns true at that record without
                // checking the rest.
                if (cur.show != owner.app.isInterfaceItemVisible(
                    owner, cur.item))
                {
                    return true;
                }
            }

            return false;
        } /* itemVisibilityChanged() */

        /**
         * Install all the items in the list into the interface.
         */
        void
            installItems()
        {
            // Adds every record whose show flag is true and removes the others, in list order.
            for (Iterator it = iterator(); it.hasNext();)
            {
                UIElementRec cur = (UIElementRec) it.next();
                owner.showItem(cur.show, cur.where, cur.type, cur.item);
            }
        } /* installItems() */
    } /* class UIElementList */


    /**
     * Update the user interface elements as a result of any change. This method
     * should only be called from the Swing event dispatch thread.
     */
    private void
        updateUIElements()
    {
        // Must run on the event thread; updateUI calls it only from its task. It derives a set of
        // flags from the chair, the local client, the shared properties, the bean and the
        // selection, then uses them for enablement, labels and visibility.
        Chair chair = ChairProtocol.getChair(clients);
        ClientInfo me = clients.getMyClient();
        // Without the local client entry no flags can be computed, so every item is removed and
        // nothing else changes.
        if (me == null)
        {
            removeUI();
            return;
        }
        appBean.setHostName();
        short myGrp = me.getGroupID();

        // nSel is 0 when no selector is known. Several actions require exactly one selected
        // participant.
        int nSel = (sel == null) ? 0 : sel.getSelectedParticipantCount();
        ClientInfo[] selected = null;
        boolean amSelected = false;
        boolean hostSelected = false;
        boolean controllerSelected = false;
        boolean accessSelected = false;
        boolean rmtStarterSelected = false;
        short rmtStartAddr = (appBean == null) ? JinxAddress.NULL_ADDRESS
            : appBean.getRemoteStarter();

        if (nSel > 0)
        {
            selected = sel.getSelectedParticipants();

            // amSelected is set before the remote-starter test, so a selected participant counts
            // as the remote starter only if the local client does not appear earlier in the array.
            for (int ix = 0; (selected != null) && (ix < selected.length); ix++)
            {
                ClientInfo ci = selected[ix];

                if (ci.isMe())
                {
                    amSelected = true;
                }

                // Only participants in the local client's group affect the host, controller,
                // access and remote-starter flags, so selecting someone from another group leaves
                // them all false. accessSelected is assigned rather than combined, so it holds the
                // last same-group participant's flag.
                if (ci.getGroupID() == myGrp)
                {
                    if ((ci.getAddress() == rmtStartAddr) && !amSelected)
                        rmtStarterSelected = true;

                    if (ci.getProperty("AppShare.host", false))
                        hostSelected = true;

                    if (ci.getProperty("AppShare.control", false))
                        controllerSelected = true;

                    accessSelected = ci
                        .getProperty("AppShare.access", false);
                }
            }
        }

        int state = (appBean == null) ? AppShareBean.STATE_INVALID
            : appBean.getState();

        boolean amChair = chair.isMe();
        boolean playback = (appBean != null) && appBean.isPrerecorded();
        boolean access = me
            .getProperty("AppShare.access", false);
        boolean enabled = clients
            .getProperty("AppShare.enabled", false);
        boolean able = (appBean == null) ? false : appBean.canHost();
        // Hosting needs local access, sharing enabled on the client list, the bean reporting it
        // can host, and no prerecorded playback. If any one of these is false, canHost is false
        // and the hosting menu items are hidden.
        boolean canHost = access && enabled && able && !playback;

        boolean canHostApps = canHost && (appBean != null)
            && appBean.canHostApps();

        boolean idle = (state == AppShareBean.STATE_IDLE);
        boolean hosting = (appBean != null) && appBean.isHosting() && !playback;
        boolean sharing = hosting & ((appBean == null) ? false
            : appBean.isShared());
        boolean viewing = (appBean == null) ? false : appBean.isViewing();
        boolean controller = (state == AppShareBean.STATE_CONTROL)
            && !playback;
        boolean isRemoteStarter = (appBean == null) ? false
            : appBean.isRemoteStarter();

        boolean wasStartedRemote = (appBean == null) ? false
            : appBean.isHostingForRemoteStart();

        // Worked case: this client hosts and selects one other same-group participant who is
        // neither host nor controller, so canGive is true and canTake is false. Once that
        // participant holds control and the share is active, the two values swap.
        boolean canGive = hosting && (nSel == 1) && !controllerSelected
            && !amSelected && !hostSelected;

        boolean canTake = sharing && (nSel == 1) && controllerSelected
            && !amSelected && !hostSelected;

        boolean canRelease = controller && !playback;

        boolean canReleasePopup = canRelease && (nSel == 1)
            && (amSelected || hostSelected);

        // Remote start needs exactly one other selected participant who has access, local access,
        // sharing enabled, this bean idle and no playback.
        boolean canRemoteStart = (nSel == 1) && access && enabled && idle
            && accessSelected && !amSelected && !playback;

        // A viewer may stop the remote session only as chair or as the participant that asked for
        // the remote start. The popup variant also needs the selected participant to be the host.
        boolean canRemoteStop = viewing && (amChair || isRemoteStarter)
            && !playback;

        boolean canRemoteCtl = (nSel == 1) && access && viewing && !controller
            && hostSelected && !amSelected && !playback;

        boolean canRemoteStopPopup = canRemoteStop && (nSel == 1)
            && hostSelected && !amSelected;

        // The host control is shown both to potential hosts and to viewers who may stop the remote
        // session; for the latter the menu text and tooltip switch to the remote-stop variants
        // below.
        boolean showHost = (access && enabled && able && !playback)
            || canRemoteStop;

        boolean showPause = enabled && hosting;
        boolean showWindow = (appBean == null) ? false : appBean.isPresented();
        boolean showAuxTool = super.app.isAuxiliaryAvailable() && hosting;

        if (AppShareDebug.UI.show())
        {
            Debug.message(this,
                "updateUIElements",
                "Enabled=" + enabled + " Access=" + access + " Able=" + able
                    + " Playback=" + playback + " Hosting=" + hosting
                    + (wasStartedRemote ? "(remote=" + rmtStartAddr + ")" : "")
                    + " Viewing=" + viewing + " State="
                    + AppShareBean.getStateName(state) + (idle ? ":idle" : "")
                    + (viewing ? ":view" : "") + (hosting ? ":host" : "")
                    + (sharing ? ":share" : "") + (controller ? ":ctrl" : "")
                    + " Chair=" + amChair + " ShowHost="
                    + showHost + " ShowPause=" + showPause
                    + " CanGive=" + canGive
                    + " canTake=" + canTake + " CanRelease=" + canRelease
                    + " canRemoteStart=" + canRemoteStart
                    + " canRemoteStop=" + canRemoteStop
                    + (canRemoteStopPopup ? "(+PartMenu)" : "")
                    + " canRemoteCtl=" + canRemoteCtl + " ShowWindow="
                    + showWindow + " showAuxTool=" + showAuxTool
                    + " nSelected=" + nSel
                    + " amSelected=" + amSelected + " hostSelected="
                    + hostSelected + " ctrlSelected=" + controllerSelected
                    + " accessSelected=" + accessSelected
                    + " rmtStarterSelected=" + rmtStarterSelected
                    + " ColumnVisible=" + isColumnVisible()
                    + " ModuleVisible=" + isVisible());
        }

        // The user-info column is shown exactly when sharing is enabled.
        if (isColumnVisible() != enabled)
            setColumnVisible(enabled);

        /*
         * Set the enabled state, selection and tool tips of the host and
         * pause controls according to the current state.
         */

        switch (state)
        {
            // Each enableItem call takes the enabled flag, the selected flag and a tooltip base.
            // In the online and control states the host toggle shows as selected but is enabled
            // only when a remote stop is allowed; only the pause state selects the pause toggle.
            case AppShareBean.STATE_IDLE:
                enableItem(hostTool, hostMenu, access, false, "host");
                enableItem(pauseTool, pauseMenu, false, false, "pause");
                break;

            case AppShareBean.STATE_ONLINE:
                enableItem(hostTool, hostMenu, canRemoteStop, true,
                    canRemoteStop ? "remoteStop" : "host");
                enableItem(pauseTool, pauseMenu, false, false, "pause");
                break;

            case AppShareBean.STATE_CONTROL:
                enableItem(hostTool, hostMenu, canRemoteStop, true,
                    canRemoteStop ? "remoteStop" : "host");
                enableItem(pauseTool, pauseMenu, false, false, "pause");
                break;

            case AppShareBean.STATE_SELECTING:
                enableItem(hostTool, hostMenu, access, true, "host");
                enableItem(pauseTool, pauseMenu, false, false, "pause");
                break;

            case AppShareBean.STATE_HOST_REQ:
                enableItem(hostTool, hostMenu, false, true, "host");
                enableItem(pauseTool, pauseMenu, false, false, "pause");
                break;

            case AppShareBean.STATE_HOST:
                enableItem(hostTool, hostMenu, access, true, "host");
                enableItem(pauseTool, pauseMenu, true, false, "pause");
                break;

            case AppShareBean.STATE_SHARE_SETUP:
                enableItem(hostTool, hostMenu, access, true, "host");
                enableItem(pauseTool, pauseMenu, true, false, "pause");
                break;

            case AppShareBean.STATE_SHARED:
                enableItem(hostTool, hostMenu, access, true, "host");
                enableItem(pauseTool, pauseMenu, true, false, "pause");
                break;

            case AppShareBean.STATE_PAUSE:
                enableItem(hostTool, hostMenu, access, true, "host");
                enableItem(pauseTool, pauseMenu, true, true, "pause");
                break;

            default:
                break;
        }

        // The release tooltip changes only when the button is shown, since it is shown for
        // controller or sharing; otherwise the previous tooltip is left.
        if (controller)
        {
            releaseTool.setToolTipText(i18n
                .getString("AppShareModule.releaseToolTip"));
        }
        else if (sharing)
        {
            releaseTool.setToolTipText(i18n
                .getString("AppShareModule.revokeToolTip"));
        }

        // Matches the remoteStop tooltip chosen in the switch, so menu text and tooltip agree.
        if (canRemoteStop)
        {
            hostMenu.setText(i18n.getString("AppShareModule.hostRmtMenuText"));
        }
        else
        {
            hostMenu.setText(i18n.getString("AppShareModule.hostMenuText"));
        }

        // These calls set only enablement; whether each item appears at all is decided through the
        // list below.
        hostMenu.setEnabled(showHost);
        giveCtlMenu.setEnabled(canGive);
        takeCtlMenu.setEnabled(canTake);
        releaseCtlMenu.setEnabled(canRelease);
        rmtStartMenu.setEnabled(canRemoteStart);
        rmtCtlMenu.setEnabled(canRemoteCtl);
        pauseMenu.setEnabled(showPause);

        // The list describes the whole wanted layout. It is rebuilt on every refresh, compared
        // with what the application shows, and installed only when they differ.
        UIElementList list = new UIElementList(this);

        list.addItem(showHost, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, hostTool);
        list.addItem(showPause, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM,
            pauseTool);
        list.addItem(controller || sharing, ModularApp.UI_TOOLBAR,
            ModularApp.UI_ACTION_ITEM, releaseTool);
        list.addItem(showAuxTool, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM,
            toAuxTool);
        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, hostMenu);

        if (appBean != null)
        {
            list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM,
                appBean.getShareDesktopMenuItem());
            list.addItem(canHostApps, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM,
                appBean.getShareAppsMenuItem());
        }

        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, ctlMenuSep);
        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, giveCtlMenu);
        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, takeCtlMenu);
        list.addItem(enabled && !playback, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM,
            releaseCtlMenu);
        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, rmtStartSep);
        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, rmtStartMenu);
        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, rmtCtlMenu);
        list.addItem(AppShareBean.CAN_SCALE, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, scaleToFit);

        list.addItem(canRemoteStart, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, rmtStartPopup);

        list.addItem(canRemoteStopPopup, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, rmtStopPopup);
        list.addItem(canRemoteCtl, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, rmtCtlPopup);
        list.addItem(canGive, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, giveCtlPopup);
        list.addItem(canTake, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, takeCtlPopup);
        list.addItem(canReleasePopup, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, releaseCtlPopup);

        // The bean appends its own items at this point, so they take part in the visibility check
        // and are reinstalled in order with the module's items.
        if (appBean != null)
            appBean.updateUI(list);

        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, pauseSep);
        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, pauseMenu);
        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, rmtPermitSep);
        list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, rmtPermitMenu);

        /*
         * Only when some item's visibility differs from the wanted one are
         * all items removed and installed again.
         */

        if (list.itemVisibilityChanged())
        {
            // Everything is removed first so that each item goes back in list order. When nothing
            // differs, the interface is left untouched.
            removeUI();
            list.installItems();
        }

        // Module visibility follows the bean's presented flag. The size request is withdrawn
        // before showing or hiding, and the bean's feed is set to the same flag.
        if (showWindow != super.app.isModuleVisible(this))
        {
            super.app.requestSize(this, true, null, false);
            setVisible(showWindow);
            appBean.setFeedVisible(showWindow);
        }
    } /* updateUIElements() */

    /**
     * Removes each component this class adds, plus the quality menu, the bean's two share items,
     * and whatever the bean removes through its own removeUI.
     */
    private void
        removeUI()
    {
        if (AppShareDebug.UI.show())
            Debug.message(this, "removeUI", "Removing app sharing UI elements");

        showItem(false, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, hostTool);
        showItem(false, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, pauseTool);
        showItem(false, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, releaseTool);
        showItem(false, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, toAuxTool);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, hostMenu);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, pauseSep);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, pauseMenu);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, ctlMenuSep);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, giveCtlMenu);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, takeCtlMenu);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, releaseCtlMenu);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, rmtStartSep);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, rmtStartMenu);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, rmtCtlMenu);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, scaleToFit);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, qualityMenu);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, rmtPermitSep);
        showItem(false, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, rmtPermitMenu);
        showItem(false, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, rmtStartPopup);
        showItem(false, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, rmtStopPopup);
        showItem(false, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, rmtCtlPopup);
        showItem(false, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, giveCtlPopup);
        showItem(false, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, takeCtlPopup);
        showItem(false, ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, releaseCtlPopup);

        if (appBean != null)
        {
            showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, appBean.getShareAppsMenuItem());
            showItem(false, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, appBean.getShareDesktopMenuItem());
            appBean.removeUI(this, super.app);
        }
    } /* removeUI() */

    /*
     * Convenience method for adding a component to or removing it from the
     * user interface.
     */
    private void
        showItem(boolean show, int where, int kind, Component what)
    {
        // A null component is ignored, so callers may pass bean items or an unbuilt quality menu
        // directly.
        if (what == null)
            return;

        if (show)
            super.app.addInterfaceItem(this, where, kind, what);
        else
            super.app.removeInterfaceItem(this, where, kind, what);
    } /* showItem() */

    /**
     * Builds the tooltip key from the base and the selection. For example, "host" with select true
     * gives "AppShareModule.hostOnTip", and "pause" with select false gives
     * "AppShareModule.pauseOffTip". The setSelected calls fire ItemEvents, which itemStateChanged
     * ignores while the UI task has recursive set.
     */
    private void
        enableItem(JToggleButton tool, JCheckBoxMenuItem menu, boolean enable,
                   boolean select, String tip)
    {
        String fullTip = "AppShareModule." + tip; // NON-NLS-1

        if (select)
            fullTip += "OnTip"; // NON-NLS-1
        else
            fullTip += "OffTip"; // NON-NLS-1

        String tipText = i18n.getString(fullTip);
        tool.setEnabled(enable);
        menu.setEnabled(enable);
        tool.setSelected(select);
        menu.setSelected(select);
        tool.setToolTipText(tipText);
        menu.setToolTipText(tipText);
    } /* enableItem() */

    /**
     * Type 1 stores the event's selector, type 2 clears it, and any other type keeps the current
     * one; a refresh follows in every case.
     */
    public void
        participantSelectionChanged(ParticipantSelectionEvent e)
    {
        switch (e.getType())
        {
            case 1:
                sel = e.getParticipantSelector();
                break;
            case 2:
                sel = null;
                break;
            default:
                break;
        }

        updateUI();
    } /* participantSelectionChanged() */

    /**
     * Events fired while the UI task updates the toggles are ignored. Otherwise a refresh would
     * act as a user click.
     */
    public void
        itemStateChanged(ItemEvent e)
    {
        if (recursive)
            return;

        Object src = e.getSource();
        boolean selected = (e.getStateChange() == ItemEvent.SELECTED);

        // Selecting the host toggle or menu item asks the bean to host. Deselecting it stops a
        // local session or sends a remote stop, the same choice the stop hot key makes.
        if ((src == hostTool) || (src == hostMenu))
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
                appBean.requestToHost();
            else if (appBean.isHosting() || appBean.isSelecting())
                appBean.stop();
            else
            {
                appBean.sendRemoteStop();
            }

            updateUI();
        }
        else if ((src == pauseTool) || (src == pauseMenu))
        {
            // The pause toggle's new selection becomes the bean's paused flag directly.
            appBean.setPaused(selected);
        }
    } /* itemStateChanged() */

    /**
     * Dispatches on the event source by identity. Except for the null-source check, each branch
     * assumes configure has run and appBean is set.
     */
    public void
        actionPerformed(ActionEvent e)
    {
        ClientInfo[] to;

        Object src = e.getSource();

        if (src == null)
            return;

        else if ((src == giveCtlMenu) || (src == giveCtlPopup))
        {
            // Giving control needs a known selection of exactly one participant; otherwise the
            // action does nothing.
            if (sel == null)
                return;

            if (sel.getSelectedParticipantCount() != 1)
                return;

            to = sel.getSelectedParticipants();
            // The configured client is assumed to be a Connection, which supplies the local group
            // ID for the group check.
            Connection con = (Connection) client;

            // A participant in another group is refused with a non-blocking error dialog whose
            // text includes the group label from LabelProps.
            if (to[0].getGroupID() != con.getGroupID())
            {
                String grp = LabelProps.get(clients, "Label.group"); // $NON-NLS-1$

                ModalDialog.showMessageDialogAsync(
                    ModalDialog.NEVER_TIMEOUT, top,
                    i18n.getString("AppShareModule.outOfGroupMsg", grp),
                    i18n.getString("AppShareModule.outOfGroupTitle", grp),
                    ModalDialog.ERROR_MESSAGE);

                return;
            }

            // Passes the target's address together with the revoke hot key registered under
            // REVOKE_KEY.
            appBean.giveControl(to[0].getAddress(), this
                .getHotKey(REVOKE_KEY), true);
        }
        else if ((src == takeCtlMenu) || (src == takeCtlPopup))
            appBean.takeControl();
        else if ((src == releaseCtlMenu) || (src == releaseCtlPopup))
            appBean.releaseControl();
        else if (src == releaseTool)
        {
            // The release button works both ways: a host whose share is active takes control back,
            // and a controller releases it. In any other state the click does nothing, matching
            // the tooltip choice in updateUIElements.
            if (appBean.isShared())
                appBean.takeControl();
            else if (appBean.isControlling())
                appBean.releaseControl();
        }
        else if (src == toAuxTool)
        {
            getApplication().showAuxiliary();
        }
        else if (src == scaleToFit)
        {
            // Acts only when scaling is supported and the checkbox differs from the bean's current
            // scaling, so a click that leaves them equal causes no resize or refresh.
            if (AppShareBean.CAN_SCALE
                && (appBean.isScaling() != scaleToFit.getState()))
            {
                appBean.setScaling(scaleToFit.getState());

                // While viewing with the module shown, the size of the bean's area of interest is
                // requested again so the layout follows the new scaling.
                if (appBean.isViewing() && super.app.isModuleVisible(this))
                {
                    super.app.requestSize(this, false,
                        appBean.getAOI().getSize(), true, appBean);
                }

                updateUI();
            }
        }
        else if (src == rmtStartPrompt)
        {
            // Prompt mode takes effect at once, with no dialog.
            appBean.setQueryOnRemoteStart();
        }
        else if (src == rmtStartAlways)
        { // Check for clicked on, not clicked off
            boolean val = rmtStartAlways.isSelected();

            if (val)
            {
                // Always-allow mode needs an explicit yes in a modal warning dialog before the
                // bean is changed.
                int which = ModalDialog
                    .showConfirmDialog(
                    top,
                    i18n.getString("AppShareModule.rmtStartAlwaysQueryMsg"),
                    i18n.getString("AppShareModule.rmtStartAlwaysQueryTitle"),
                    ModalDialog.YES_NO_OPTION,
                    ModalDialog.WARNING_MESSAGE);
                // On any answer but 0 (yes) the radio group is reset to the bean's current mode
                // (1 always, 2 password, 0 prompt) and the bean is left unchanged.
                if (which != ModalDialog.YES_OPTION)
                {
                    int curMode = appBean.getRemoteStartMode();
                    if (curMode == AppShareBean.RMT_START_MODE_ALWAYS)
                        rmtStartAlways.setSelected(true);
                    else if (curMode == AppShareBean.RMT_START_MODE_PASSWORD)
                        rmtStartPassword.setSelected(true);
                    else if (curMode == AppShareBean.RMT_START_MODE_PROMPT)
                        rmtStartPrompt.setSelected(true);
                    return;
                }

                appBean.setRemoteStartAlwaysAllow();
            }
        }
        else if (src == rmtStartPassword)
        {
            // The new-password dialog carries a persist checkbox that starts from the last saved
            // choice.
            final JCheckBox persistChkbox = new JCheckBox(
                i18n.getString("AppShareModule.rmtStartPasswordPeristChkbox"));
            final Object[] extras = {persistChkbox};
            persistChkbox.setSelected(passwordPersists);
            char[] pwChars = ModalDialog.showNewPasswordDialog(top,
                i18n.getString("AppShareModule.remoteStartPasswordPrompt1"),
                i18n.getString("AppShareModule.remoteStartPasswordPrompt2"),
                i18n.getString("AppShareModule.remoteStartPasswordTitle"),
                extras, false);
            // A cancelled dialog or an empty password reselects the radio item for the bean's
            // current mode, so the menu does not show password mode when the bean is not in it.
            if ((pwChars == null) || (pwChars.length == 0))
            {
                int curMode = appBean.getRemoteStartMode();
                if (curMode == AppShareBean.RMT_START_MODE_ALWAYS)
                    rmtStartAlways.setSelected(true);
                else if (curMode == AppShareBean.RMT_START_MODE_PROMPT)
                    rmtStartPrompt.setSelected(true);
                else if (curMode == AppShareBean.RMT_START_MODE_PASSWORD)
                    rmtStartPassword.setSelected(true);
                return;
            }

            // passwordPersists changes only after a password is accepted, so cancelling keeps the
            // earlier choice.
            appBean.setRemoteStartPassword(pwChars);
            passwordPersists = persistChkbox.isSelected();

            // The entered characters are overwritten with zeros once they have been passed to the
            // bean.
            for (int ix = 0; ix < pwChars.length; ++ix)
            {
                pwChars[ix] = 0;
            }
        }
        else if ((src == rmtStartMenu) || (src == rmtStartPopup))
        {
            // Needs exactly one selected participant from the local group, then asks that
            // participant to start desktop sharing, with 0 as the last argument.
            if (sel == null)
                return;

            if (sel.getSelectedParticipantCount() != 1)
                return;

            to = sel.getSelectedParticipants();
            Connection con = (Connection) client;

            if (to[0].getGroupID() != con.getGroupID())
            {
                String grp = LabelProps.get(clients, "Label.group"); // $NON-NLS-1$

                ModalDialog.showMessageDialogAsync(
                    ModalDialog.NEVER_TIMEOUT, top,
                    i18n.getString("AppShareModule.badGroupRmtStartMsg", grp),
                    i18n.getString("AppShareModule.badGroupRmtStartTitle", grp),
                    ModalDialog.ERROR_MESSAGE);

                return;
            }

            appBean.sendRemoteStart(to[0].getAddress(),
                AppShareProtocol.REMOTE_START_DESKTOP, 0);
        }
        else if ((src == rmtCtlMenu) || (src == rmtCtlPopup))
        {
            // Same checks and error text as remote start, but the request asks the selected
            // participant to start in control mode.
            if (sel == null)
                return;

            if (sel.getSelectedParticipantCount() != 1)
                return;

            to = sel.getSelectedParticipants();
            Connection con = (Connection) client;

            if (to[0].getGroupID() != con.getGroupID())
            {
                String grp = LabelProps.get(clients, "Label.group"); // $NON-NLS-1$

                ModalDialog.showMessageDialogAsync(
                    ModalDialog.NEVER_TIMEOUT, top,
                    i18n.getString("AppShareModule.badGroupRmtStartMsg", grp),
                    i18n.getString("AppShareModule.badGroupRmtStartTitle", grp),
                    ModalDialog.ERROR_MESSAGE);

                return;
            }

            appBean.sendRemoteStart(to[0].getAddress(),
                AppShareProtocol.REMOTE_START_CONTROL, 0);
        }
        else if (src == rmtStopPopup)
        {
            // Sends the stop without checking the selection; updateUIElements shows this item only
            // when canRemoteStopPopup holds.
            appBean.sendRemoteStop();
        }
    } /* actionPerformed() */

    /*
     * Convert a byte array to a hex string. Each byte is represented by two hex
     * digits.
     */
    private String
        convertBytesToHex(byte[] data)
    {
        // Returns null for null input and otherwise two lowercase hex digits per byte. For
        // example, bytes 0x0A and 0xFF give "0aff".
        if (data == null)
            return null;

        StringBuffer result = new StringBuffer((data.length * 2));

        for (int ix = 0; ix < data.length; ix++)
        {
            // The mask removes sign extension: the byte 0xFF is -1 as a Java byte, and masking
            // gives 255, which prints as "ff".
            int datum = (data[ix] & 0xff);

            // Integer.toHexString drops leading zeros, so values below 16 need one: 10 prints as
            // "a" and becomes "0a".
            if (datum < 0x10)
                result.append("0");
            result.append(Integer.toHexString(datum));
        }
        return result.toString();
    } /* convertBytesToHex() */

    /*
     * Convert a hex string to a byte array.
     */
    private byte[]
        convertHexToBytes(String s)
    {
        // Returns null for null input, an odd length or any character that is not a hex digit.
        // Character.digit accepts both cases, so "0aFF" gives the bytes 0x0A and 0xFF.
        if (s == null)
            return null;
        if (s.length() % 2 != 0)
            return null;

        int pos = 0;
        byte data[] = new byte[s.length() / 2];

        for (int ix = 0; ix < s.length() - 1; ix += 2)
        {
            byte b = 0;
            int val = Character.digit(s.charAt(ix), 16);
            if (val < 0)
                return null;
            // The first digit becomes the high half of the byte: 'F' is 15, and 15 shifted left by
            // 4 is 240, stored as the byte -16. The second digit is then OR-ed into the low four
            // bits.
            b = (byte) (val << 4);
            val = Character.digit(s.charAt(ix + 1), 16);
            if (val < 0)
                return null;
            b |= (byte) (val & 0x0f);
            data[ix / 2] = b;
        }
        return data;
    } /* convertHexToBytes() */

    /**
     * Save persistent properties for the app sharing module.
     *
     * @param props the properties in which the information is stored.
     * @param prefix properties prefix.
     * This prefix will be applied before all keys of the data stored.
     */
    public void
        savePersistentProperties(Properties props, String prefix)
    {
        // Writes the quality as a decimal string, the scale choice as "true" or "false" only when
        // scaling is supported, and the remote-start password as hex only when password mode is
        // selected and persistence was chosen.
        super.savePersistentProperties(props, prefix);
        if (props != null)
        {
            props.put(prefix + COLOR_COMPRESSION_PROP,
                Integer.toString(getQuality()));

            if (AppShareBean.CAN_SCALE)
            {
                boolean scaleVal = false;

                if (scaleToFit != null)
                    scaleVal = scaleToFit.getState();

                props.put(prefix + SCALE_TO_FIT_PROP, scaleVal + "");
            }

            /*
             * Clear out any stored password in case the value changes.
             */
            props.remove(prefix + REMOTE_PASSWORD_PROP);

            /*
             * If password is stored, write it out as a hex string.
             */
            if (rmtStartPassword.isSelected() && passwordPersists)
            {
                // If the bean returns null or an empty array, nothing is written, so the key stays
                // absent after the removal above.
                byte[] pwhash = appBean.getRemoteStartPassword();

                if ((pwhash != null) && (pwhash.length > 0))
                {
                    String pwstr = convertBytesToHex(pwhash);
                    props.put(prefix + REMOTE_PASSWORD_PROP, pwstr);
                }
            }
        }
    } /* savePersistentProperties() */

    /**
     * Load persistent properties for the app sharing module.
     *
     * @param props the properties in which the information is restored.
     * @param prefix properties prefix.
     * This prefix should be applied before all keys of the data stored.
     */
    public void
        loadPersistentProperties(Properties props, String prefix)
    {
        // The adapter's properties load first. setQuality below dereferences appBean, so this
        // method needs configure(Client, Frame) to have run.
        super.loadPersistentProperties(props, prefix);
        if (props != null)
        {
            String comp = props
                .getProperty((prefix + COLOR_COMPRESSION_PROP));
            int q;

            try
            {
                // A missing key gives null, parseInt throws, and the catch falls back to 2. Values
                // out of range are clamped: "7" becomes 4 and "-3" becomes 0.
                q = Integer.parseInt(comp);
                // range check
                q = Math.min(q, 4);
                q = Math.max(q, 0);
            }
            catch (Throwable t)
            {
                q = 2;
            }
            setQuality(q);

            // A missing key reads as "false", and Boolean.valueOf treats anything other than a
            // case-insensitive "true" as false. The checkbox shows the stored value, but the bean
            // scales only when scaling is supported.
            String scaleStr = props.getProperty((prefix + SCALE_TO_FIT_PROP),
                "false");

            try
            {
                boolean scaleVal = Boolean.valueOf(scaleStr).booleanValue();
                reportScalingState(scaleVal);

                if (appBean != null)
                    appBean.setScaling(AppShareBean.CAN_SCALE && scaleVal);
            }
            catch (Throwable t)
            {
                reportScalingState(false);
            }

            // Prompt mode is selected as the default first. setSelected fires no action event, so
            // this changes only the menu and does not call setQueryOnRemoteStart on the bean.
            rmtStartPrompt.setSelected(true);
            String pwstr = props
                .getProperty((prefix + REMOTE_PASSWORD_PROP));

            if (pwstr != null)
            {
                // An odd-length or non-hex stored string converts to null and is ignored, leaving
                // prompt mode selected.
                byte[] pwhash = convertHexToBytes(pwstr);

                if (pwhash != null)
                {
                    try
                    {
                        // On success password mode is selected and marked persistent, so the next
                        // save writes the password again. A failure from the bean is logged, and
                        // prompt mode stays selected.
                        appBean.setRemoteStartPassword(pwhash);
                        rmtStartPassword.setSelected(true);
                        passwordPersists = true;
                    }
                    catch (Throwable t)
                    {
                        Debug.exception(this, "loadPersistentProperties", t,
                            true);
                    }
                }
            }
        }
    } /* loadPersistentProperties() */

} /* class AppShareModule */
