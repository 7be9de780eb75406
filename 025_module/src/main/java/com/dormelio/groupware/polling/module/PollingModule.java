/*
 * Runs the polling feature of a conference: toolbar buttons and menu items let each participant
 * pick an answer, and chair-only controls set the poll mode, show or lock answers, publish results
 * and open a summary dialog. All poll state lives in shared properties: pollingMode,
 * pollingVisible and pollingLocked on each ClientGroup, and pollingValue on each ClientInfo. Local
 * clicks in actionPerformed write those properties, and propertyChange reads them back on the
 * Swing thread to sync the toggles before updateUI decides which items and which PollInfoColumn
 * are visible. Components are built once in the constructor. configure(Client,Frame) attaches
 * listeners and creates the column, start creates the summary dialog, stop disposes it, and
 * unconfigure detaches everything.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.CRadioButtonMenuItem;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

// --------------------------------------------------------------------------------------------------
/**
 * This class is the Polling module.
 */

@SuppressWarnings({"serial", "deprecation"})
public class PollingModule extends ModuleAdapter implements PropertyChangeListener, ClientGroupListener,
        ImageAcceptAccessibleListener, ItemListener, ActionListener
{
    // -------------------- INSTANCE VARIABLES --------------------

    /**
     * Localization support
     */
    private I18n i18n = new I18n(this);

    /**
     * Application frame
     */
    private Frame appFrame = null;

    /**
     * Icon for "show"
     */
    private ImageIcon showIcon = null;

    /**
     * Icon for "lock"
     */
    private ImageIcon lockIcon = null;

    /**
     * Icon for "publish"
     */
    private ImageIcon publishIcon = null;

    /**
     * Yes selection button
     */
    private JToggleButton yesButton = null;

    /**
     * No selection button
     */
    private JToggleButton noButton = null;

    /**
     * Option a selection button
     */
    private JToggleButton aButton = null;

    /**
     * Option b selection button
     */
    private JToggleButton bButton = null;

    /**
     * Option c selection button
     */
    private JToggleButton cButton = null;

    /**
     * Option d selection button
     */
    private JToggleButton dButton = null;

    /**
     * Option e selection button
     */
    private JToggleButton eButton = null;

    /**
     * Slower selection button
     */
    private JToggleButton slowerButton = null;

    /**
     * Faster selection button
     */
    private JToggleButton fasterButton = null;

    /**
     * Show answers button
     */
    private JToggleButton showButton = null;

    /**
     * Lock answers button
     */
    private JToggleButton lockButton = null;

    /**
     * No polling selection
     */
    private JRadioButtonMenuItem noneMenu = null;

    /**
     * Yes/No polling selection
     */
    private JRadioButtonMenuItem yesNoMenu = null;

    /**
     * "A to C" polling selection
     */
    private JRadioButtonMenuItem aToCMenu = null;

    /**
     * "A to D" polling selection
     */
    private JRadioButtonMenuItem aToDMenu = null;

    /**
     * "A to E" polling selection
     */
    private JRadioButtonMenuItem aToEMenu = null;

    /**
     * "Pace" polling selection
     */
    private JRadioButtonMenuItem paceMenu = null;

    // Chair-only toolbar button that publishes the summary statistics. It is created disabled, and
    // onAccessChange enables it when the summary dialog reports that it can publish.
    private JButton publishButton = null;

    /**
     * Poll info column
     */
    private PollInfoColumn column = null;

    /**
     * Show summary menu item
     */
    private JMenuItem showSummary = null;

    /**
     * Show menu
     */
    private JCheckBoxMenuItem showMenu = null;

    /**
     * Lock menu
     */
    private JCheckBoxMenuItem lockMenu = null;

    /**
     * Publish menu
     */
    private JMenuItem publishMenu = null;

    /**
     * Separator
     */
    private JSeparator separator = new JSeparator();

    /**
     * Yes menu
     */
    private JCheckBoxMenuItem yesMenu = null;

    /**
     * No menu
     */
    private JCheckBoxMenuItem noMenu = null;

    /**
     * A menu
     */
    private JCheckBoxMenuItem aMenu = null;

    /**
     * B menu
     */
    private JCheckBoxMenuItem bMenu = null;

    /**
     * C menu
     */
    private JCheckBoxMenuItem cMenu = null;

    /**
     * D menu
     */
    private JCheckBoxMenuItem dMenu = null;

    /**
     * E menu
     */
    private JCheckBoxMenuItem eMenu = null;

    /**
     * Slower menu
     */
    private JCheckBoxMenuItem slowerMenu = null;

    /**
     * Faster menu
     */
    private JCheckBoxMenuItem fasterMenu = null;

    /**
     * Polling menu button group
     */
    private ButtonGroup menuGrp = new ButtonGroup();

    /**
     * The client for the locally running application.  Set by
     * <code>configure(Client,Frame)</code> and cleared by
     * <code>unconfigure()</code>.
     */
    private Client client = null;

    /**
     * The list of local info about each client connected
     */
    private ClientList clients = null;

    /**
     * Recursive set/reset flag
     */
    private volatile boolean recursive = false;

    /**
     * Statistics dialog
     */
    private SummaryDialog stats = null;

    /**
     * true if the statistics dialog has been positioned.
     */
    private boolean statsPositioned = false;

    // ----- CONSTRUCTION -----

    /**
     * Creates a polling module.
     */
    public PollingModule()
    {
        super("Polling");

        VersionManager.getInstance().registerComponent(this);

        /* Create components */
        makeToolbarItems();

        /* Setup module type and title */
        this.registerModuleType(1);
        this.registerTitleAndMnemonic(i18n.getString("PollingModule.title"));
    }

    // Builds every toolbar button and menu item once, at construction. configure and unconfigure
    // only attach and detach model listeners, so these components persist across configuration
    // cycles. The module is the action listener for all of them, and actionPerformed tells them
    // apart by identity, by type, or by falling through to the choice branch.
    private void makeToolbarItems()
    {
        showIcon = i18n.getIcon("PollingModule.showIcon");
        showButton = new JToggleButton(showIcon);
        showButton.setToolTipText(i18n.getString("PollingModule.showTip"));
        // The 28x28 preferred size is shared by every toolbar button, including those built by
        // makeChoiceBtn.
        showButton.setPreferredSize(new Dimension(28, 28));
        showButton.addActionListener(this);

        lockIcon = i18n.getIcon("PollingModule.lockIcon");
        lockButton = new JToggleButton(lockIcon);
        lockButton.setToolTipText(i18n.getString("PollingModule.lockTip"));
        lockButton.setPreferredSize(new Dimension(28, 28));
        lockButton.addActionListener(this);

        publishIcon = i18n.getIcon("PollingModule.publishIcon");
        publishButton = new JButton(publishIcon);
        publishButton.setToolTipText(i18n.getString("PollingModule.publishTip"));
        publishButton.setPreferredSize(new Dimension(28, 28));
        publishButton.addActionListener(this);

        // Each choice button carries a one-character action command, which is the value stored in
        // pollingValue: clicking the "yes" button stores 'y'.
        yesButton = makeChoiceBtn("yes", 'y');
        noButton = makeChoiceBtn("no", 'n');

        aButton = makeChoiceBtn("a", 'a');
        bButton = makeChoiceBtn("b", 'b');
        cButton = makeChoiceBtn("c", 'c');
        dButton = makeChoiceBtn("d", 'd');
        eButton = makeChoiceBtn("e", 'e');

        // The pace choices use '<' for slower and '>' for faster, and propertyChange matches these
        // same characters.
        slowerButton = makeChoiceBtn("slower", '<');
        fasterButton = makeChoiceBtn("faster", '>');

        // Each menu item uses the same character as its toolbar twin, so both write the same
        // pollingValue and propertyChange can select the pair together.
        yesMenu = makeChoiceMenu("yes", 'y');
        noMenu = makeChoiceMenu("no", 'n');

        aMenu = makeChoiceMenu("a", 'a');
        bMenu = makeChoiceMenu("b", 'b');
        cMenu = makeChoiceMenu("c", 'c');
        dMenu = makeChoiceMenu("d", 'd');
        eMenu = makeChoiceMenu("e", 'e');

        slowerMenu = makeChoiceMenu("slower", '<');
        fasterMenu = makeChoiceMenu("faster", '>');

        // The same shortcut keys 1 to 5 are reused across the yes/no, A to E and pace sets.
        // updateUI makes only one set visible for a given mode: yes/no for mode 1, A to C plus D
        // and E for modes 2 to 4, and pace for mode 5.
        yesMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        noMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        aMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        bMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        cMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        dMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        eMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        slowerMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        fasterMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        // Mode values 0 to 5 match the switch cases in updateUI and in the pollingMode runnable of
        // propertyChange. Only noneMenu starts selected.
        noneMenu = makeModeSel("none", (short) 0, true);
        yesNoMenu = makeModeSel("yesNo", (short) 1, false);
        aToCMenu = makeModeSel("aToC", (short) 2, false);
        aToDMenu = makeModeSel("aToD", (short) 3, false);
        aToEMenu = makeModeSel("aToE", (short) 4, false);
        paceMenu = makeModeSel("pace", (short) 5, false);

        // Opens the summary dialog through showSummaryDialog. It is shown only to the chair,
        // together with the other chair items.
        showSummary = new CMenuItem(i18n.getString("PollingModule.showSummary"));
        showSummary.setToolTipText(i18n.getString("PollingModule.summaryTip"));
        showSummary.addActionListener(this);

        showMenu = new CCheckBoxMenuItem(i18n.getString("PollingModule.showAnswersMenu"));
        showMenu.addActionListener(this);

        lockMenu = new CCheckBoxMenuItem(i18n.getString("PollingModule.lockAnswersMenu"));
        lockMenu.addActionListener(this);

        publishMenu = new CMenuItem(i18n.getString("PollingModule.publishMenu"));
        publishMenu.addActionListener(this);

        // Both publish controls start disabled until onAccessChange asks the summary dialog
        // whether publishing is allowed.
        publishButton.setEnabled(false);
        publishMenu.setEnabled(false);
    }

    /**
     * Build a polling choice button.
     *
     * @param key   i18n key component
     * @param value choice value
     * @return toggle button
     */
    private JToggleButton makeChoiceBtn(String key, char value)
    {
        // Toolbar icons are looked up under "PollingModule.<key>Icon", for example
        // "PollingModule.aIcon".
        ImageIcon icon =  i18n.getIcon("PollingModule."+key+"Icon");

        JToggleButton btn = new JToggleButton( icon);
        // The one-character array becomes the action command, so key "yes" with value 'y' gives
        // command "y". actionPerformed reads it back with charAt(0).
        char[] cmd = {value};

        btn.setToolTipText(i18n.getString("PollingModule."+key+"Tip"));
        btn.setActionCommand(new String(cmd));
        // The name is kept because itemStateChanged rebuilds the tooltip key from it when the
        // button is deselected.
        btn.setName(key);
        btn.setPreferredSize(new Dimension(28, 28));
        btn.addActionListener(this);
        // The item listener swaps the tooltip whenever the selection changes, whether from a click
        // or from propertyChange.
        btn.addItemListener(this);

        return btn;
    }

    /**
     * Build a polling choice menu item.
     *
     * @param key   i18n key component
     * @param value choice value
     * @return check box menu item
     */
    private JCheckBoxMenuItem makeChoiceMenu(String key, char value)
    {
        // Menu icons come from the "PollInfoColumn.<key>Icon" keys, while the text and tooltip
        // come from "PollingModule" keys.
        ImageIcon icon = i18n.getIcon("PollInfoColumn."+key+"Icon");
        JCheckBoxMenuItem item = new CCheckBoxMenuItem(i18n.getString("PollingModule."+key+"Menu"), icon);
        char[] cmd = {value};

        item.setToolTipText(i18n.getString("PollingModule."+key+"Tip"));
        item.setActionCommand(new String(cmd));
        item.setName(key);
        item.addActionListener(this);
        item.addItemListener(this);

        return item;
    }

    /**
     * Build a polling mode menu item.
     *
     * @param key   i18n key component
     * @param value mode value
     * @param dft   the default selection
     * @return mode menu item
     */
    private JRadioButtonMenuItem makeModeSel(String key, short value, boolean dft)
    {
        // Keys take the form "PollingModule.<key>Menu" and "PollingModule.<key>ModeTip", for
        // example "PollingModule.aToDMenu".
        String msg = i18n.getString("PollingModule."+key+"Menu");
        String tip = i18n.getString("PollingModule."+key+"ModeTip");

        JRadioButtonMenuItem item = new CRadioButtonMenuItem(msg);
        item.setToolTipText(tip);
        // The mode is stored as its decimal string and parsed back by Short.parseShort in
        // actionPerformed: aToDMenu carries "3", which becomes mode 3.
        item.setActionCommand(Short.toString(value));
        // The shared ButtonGroup keeps exactly one mode selected, so setSelected(true) in updateUI
        // or propertyChange deselects the previous mode item.
        menuGrp.add(item);

        item.setSelected(dft);
        item.addActionListener(this);

        return item;
    }

    // ----- Module -----

    /**
     * Configures the module.
     *
     * @throws ModuleInapplicableException always
     */
    @Override
    public void configure() throws ModuleInapplicableException
    {
        // The module works only inside a conference through configure(Client,Frame), so the
        // no-argument form always refuses.
        throw new ModuleInapplicableException("The " + this.getClass().getName() + " module is irrelevant outside of a conference.");
    }

    /**
     * Configures the module.
     *
     * @param theClient the client created for this application
     * @param appFrme   the main application window
     */
    @Override
    public void configure(Client theClient, Frame appFrme)
    {
        this.appFrame = appFrme;
        this.client = theClient;

        // clients must be assigned before the column and listeners are created. isConfigured tests
        // this field.
        clients = client.getClientList();

        column = new PollInfoColumn(clients);

        // One list-level property, three group properties and one per-client property are
        // observed, and every one of them is dispatched to propertyChange.
        clients.addPropertyChangeListener("chair", this);
        clients.addGroupPropertyChangeListener("pollingVisible", this);
        clients.addGroupPropertyChangeListener("pollingLocked", this);
        clients.addGroupPropertyChangeListener("pollingMode", this);
        clients.addClientPropertyChangeListener("pollingValue", this);

        // Group membership changes arrive at clientGroupChanged.
        client.addClientGroupListener(this);
    }

    /**
     * Unconfigures the module.
     */
    @Override
    public void unconfigure()
    {
        // Removes exactly the listeners added in configure(Client,Frame), so this must follow a
        // configure call while client and clients are still set.
        client.removeClientGroupListener(this);

        clients.removePropertyChangeListener("chair", this);
        clients.removeGroupPropertyChangeListener("pollingVisible", this);
        clients.removeGroupPropertyChangeListener("pollingLocked", this);
        clients.removeGroupPropertyChangeListener("pollingMode", this);
        clients.removeClientPropertyChangeListener("pollingValue", this);

        // Clearing clients makes isConfigured false, and the handlers and queued runnables that
        // check clients then return early.
        client = null;
        clients = null;
        column = null;
    }

    /**
     * Tests the module for being configured.
     *
     * @return <code>true</code> if {@link #configure(Client,Frame)} has been called without a
     *         subsequent call to {@link #unconfigure()}.
     */
    @Override
    public boolean isConfigured()
    {
        return clients != null;
    }

    /**
     * Starts the module.
     */
    @Override
    public void start()
    {
        /* Create the summary dialog */
        stats = new SummaryDialog(appFrame,clients,i18n.getString("PollingModule.summaryTitle"));
        // start reads appFrame and clients, so configure(Client,Frame) must run first. The dialog
        // is created fresh on each start and registers this module as its image accessibility
        // listener.
        stats.addImageAccessibilityListener(this);
    }

    /**
     * Stops the module.
     */
    @Override
    public void stop()
    {
        // stop uses the dialog created by start and disposes it, so the next start builds a new
        // one.
        stats.removeImageAccessibilityListener(this);
        stats.dispose();
        stats = null;
    }

    /**
     * Button press handler.
     *
     * @param e event
     */
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();

        // Events are ignored while unconfigured, or while the local client has no entry in the
        // list.
        if (clients==null)
        {
            return;
        }

        ClientInfo ci = clients.getMyClient();
        
        if (ci==null)
        {
            return;
        }

        /* Summary dialog */
        if (src==showSummary)
        {
            // The summary item is handled before the type checks below, because it is a plain menu
            // item, not a radio or toggle item.
            showSummaryDialog();
        }

        /* Polling mode */
        else if (src instanceof JRadioButtonMenuItem)
        {
            // Only a mode item that ends up selected changes the group's mode.
            if (((JRadioButtonMenuItem) src).isSelected())
            {
                JRadioButtonMenuItem item = (JRadioButtonMenuItem) src;
                short mode = Short.parseShort(item.getActionCommand());
                ClientGroup cg = clients.getMyGroup();
                // The mode is written to the local client's group, and then every member's
                // pollingValue is reset to a blank. A stored 'c' from an A to E poll therefore
                // does not carry over into a new yes/no poll.
                cg.setProperty("pollingMode", mode);
                Iterator i = cg.iterator();
                while (i.hasNext())
                {
                    ClientInfo other = (ClientInfo) i.next();
                    other.setProperty("pollingValue", ' ');
                }
            }
        }

        /* Show */
        else if (src==showButton || src==showMenu)
        {
            // The toolbar toggle and the menu check box share this branch. The clicked one's state
            // becomes pollingVisible, and the pollingVisible runnable in propertyChange later
            // syncs the other.
            AbstractButton btn = (AbstractButton) src;
            ClientGroup cg = clients.getMyGroup();
            cg.setProperty("pollingVisible", btn.isSelected());

            String tip;
            if (btn.isSelected())
            {
                tip = i18n.getString("PollingModule.hideTip");
            }
            else
            {
                tip = i18n.getString("PollingModule.showTip");
            }

            // Both controls get the tip for the next action: once answers are visible, they offer
            // to hide them.
            showButton.setToolTipText(tip);
            showMenu.setToolTipText(tip);
        }

        /* Lock */
        else if (src==lockButton || src==lockMenu)
        {
            AbstractButton btn = (AbstractButton) src;
            ClientGroup cg = clients.getMyGroup();
            // Same pattern as the show branch, writing pollingLocked and swapping the lock and
            // unlock tips.
            cg.setProperty("pollingLocked", btn.isSelected());

            String tip;
            if (btn.isSelected())
            {
                tip = i18n.getString("PollingModule.unlockTip");
            }
            else
            {
                tip = i18n.getString("PollingModule.lockTip");
            }

            lockButton.setToolTipText(tip);
            lockMenu.setToolTipText(tip);
        }

        /* Publish */
        else if (src==publishButton || src==publishMenu)
        {
            // Publishing is delegated to the summary dialog, which exists between start and stop.
            stats.publishStats();
        }

        /* Choice button/menu */
        else
        {
            // Any remaining source is a choice button or menu item, and the first character of its
            // action command is the answer.
            AbstractButton btn = (AbstractButton) src;
            char answer = btn.getActionCommand().charAt(0);

            if (btn.isSelected())
            {
                // Selecting stores the answer. propertyChange then deselects every other choice
                // item, so only one answer shows as selected.
                clients.getMyClient().setProperty("pollingValue", answer);
            }
            else
            {
                // Deselecting clears the value only if it is still this item's answer. If 'b' is
                // stored and the 'a' item is unchecked, 'b' stays.
                char was = ci.getProperty("pollingValue", ' ');

                if (was==answer)
                {
                    ci.setProperty("pollingValue", ' ');   
                }
            }
        }
    }

    /**
     * Show the polling statistics dialog
     */
    private void showSummaryDialog()
    {
        // The dialog is centered on the application frame only the first time. For a frame at
        // (100,50) sized 800x600 and a dialog of 400x300, x is 100+(800-400)/2=300 and y is
        // 50+(600-300)/2=200.
        if (!statsPositioned)
        {
            Rectangle bounds = appFrame.getBounds();
            Dimension size = stats.getSize();
            int x = bounds.x + (bounds.width - size.width) / 2;
            int y = bounds.y + (bounds.height - size.height) / 2;
            stats.setLocation(x, y);
            statsPositioned = true;
        }

        // The dialog is made visible if needed and brought to the front either way.
        if (!stats.isVisible())
        {
            stats.setVisible(true);
        }
        stats.toFront();
    }

    /**
     * State change handler.
     *
     * @param e event
     */
    public void itemStateChanged(ItemEvent e)
    {
        // This listener is registered only on choice buttons and menu items, and each of them has
        // a name set by its factory.
        AbstractButton btn = (AbstractButton) e.getSource();

        if (btn.isSelected())
        {
            // While an item is selected, its tip comes from the "PollingModule.noneTip" key. When
            // deselected, it goes back to "PollingModule.<name>Tip", for example
            // "PollingModule.aTip".
            btn.setToolTipText(i18n.getString("PollingModule.noneTip"));
        }
        else
        {
            String nm = btn.getName();
            String key = "PollingModule." + nm + "Tip";
            btn.setToolTipText(i18n.getString(key));
        }
    }

    /**
     * Property change handler.
     *
     * @param e event
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();
        boolean hide = false;

        // The chair check is a separate if, so a chair event also falls through to the updateUI
        // call at the end.
        if (prop.equals("chair"))
        {
            onAccessChange();
        }

        /* My poll value */
        if (prop.equals("pollingValue"))
        {
        	if (clients==null)
            {
                return;
            }

        	// Only a change to a property owned by the local client's address reselects the choice
        	// items. Other clients' answers only lead to the updateUI call below.
        	if (clients.getPropertyOwner(e.getSource())==clients.getMyAddress())
            {
                // The UI work is deferred to the Swing thread. The runnable re-checks clients
                // because unconfigure may run before it does.
                Debug.swingInvokeLater(new Runnable()
                {
                    public void run()
                    {
                    	if (clients==null)
                        {
                            return;
                        }

                    	ClientInfo ci = clients.getMyClient();

                        if (ci==null)
                        {
                            return;
                        }

                        // Reads the value stored now rather than the event's new value, so when
                        // several events queue up, each runnable applies the latest one. A blank
                        // is used when the value is unset.
                        char c = ci.getProperty("pollingValue", ' ');

                        recursive = true;

                        // All nine buttons and nine menu items are cleared, then only the pair
                        // matching c is selected. A blank or any unknown character leaves them all
                        // cleared, and '>' selects fasterButton and fasterMenu.
                        yesButton.setSelected(false);
                        noButton.setSelected(false);
                        aButton.setSelected(false);
                        bButton.setSelected(false);
                        cButton.setSelected(false);
                        dButton.setSelected(false);
                        eButton.setSelected(false);
                        fasterButton.setSelected(false);
                        slowerButton.setSelected(false);

                        yesMenu.setSelected(false);
                        noMenu.setSelected(false);
                        aMenu.setSelected(false);
                        bMenu.setSelected(false);
                        cMenu.setSelected(false);
                        dMenu.setSelected(false);
                        eMenu.setSelected(false);
                        fasterMenu.setSelected(false);
                        slowerMenu.setSelected(false);

                        switch (c)
                        {
                        case 'y':
                            yesButton.setSelected(true);
                            yesMenu.setSelected(true);
                            break;
                        case 'n':
                            noButton.setSelected(true);
                            noMenu.setSelected(true);
                            break;
                        case 'a':
                            aButton.setSelected(true);
                            aMenu.setSelected(true);
                            break;
                        case 'b':
                            bButton.setSelected(true);
                            bMenu.setSelected(true);
                            break;
                        case 'c':
                            cButton.setSelected(true);
                            cMenu.setSelected(true);
                            break;
                        case 'd':
                            dButton.setSelected(true);
                            dMenu.setSelected(true);
                            break;
                        case 'e':
                            eButton.setSelected(true);
                            eMenu.setSelected(true);
                            break;
                        case '>':
                            fasterButton.setSelected(true);
                            fasterMenu.setSelected(true);
                            break;
                        case '<':
                            slowerButton.setSelected(true);
                            slowerMenu.setSelected(true);
                            break;
                        default:
                            break;
                        }

                        recursive = false;
                    }
                });
            }
        }

        /* Show property */
        else if (prop.equals("pollingVisible"))
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    // Falls back to hidden when the module is unconfigured or the local client has
                    // no group.
                    boolean visible = false;

                    if (clients!=null)
                    {
                        ClientGroup cg = clients.getMyGroup();

                        if (cg!=null)
                        {
                            visible = cg.getProperty("pollingVisible", false);
                        }
                    }

                    recursive = true;
                    // Both toggles are set, since only the clicked control already matches the
                    // group state.
                    showButton.setSelected(visible);
                    showMenu.setSelected(visible);
                    recursive = false;
                }
            });
        }

        /* Lock property */
        else if (prop.equals("pollingLocked"))
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    boolean locked = false;

                    if (clients!=null)
                    {
                        ClientGroup cg = clients.getMyGroup();

                        if (cg!=null)
                        {
                            // Falls back to unlocked when there is no list or group. Only the lock
                            // toggles are synced here; updateUI applies the enabling of the choice
                            // items.
                            locked = cg.getProperty("pollingLocked", false);
                        }
                    }

                    recursive = true;
                    lockButton.setSelected(locked);
                    lockMenu.setSelected(locked);
                    recursive = false;
                }
            });
        }

        /* Mode property */
        else if (prop.equals("pollingMode"))
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    short mode = 0;

                    if (clients!=null)
                    {
                        ClientGroup cg = clients.getMyGroup();

                        if (cg!=null)
                        {
                            // Mode 0 is the fallback when the property is unset. A value outside 0
                            // to 5 matches no case and leaves the radio selection unchanged.
                            mode = cg.getProperty("pollingMode", (short) 0);
                        }
                    }

                    recursive = true;

                    switch (mode)
                    {
                    case 0:
                        noneMenu.setSelected(true);
                        break;
                    case 1:
                        yesNoMenu.setSelected(true);
                        break;
                    case 2:
                        aToCMenu.setSelected(true);
                        break;
                    case 3:
                        aToDMenu.setSelected(true);
                        break;
                    case 4:
                        aToEMenu.setSelected(true);
                        break;
                    case 5:
                        paceMenu.setSelected(true);
                        break;
                    }

                    recursive = false;
                }
            });
        }

        /* Update UI */
        ClientList cl = clients;
        // Runs for every observed property event. hideColumn is true only when the list reports
        // property group 0 for the event's source.
        updateUI(cl!=null && cl.getPropertyGroup(e.getSource())==0);
    }

    /**
     * Update the UI for the latest model (client) changes.
     *
     * @param hideColumn <code>true</code> to hide the column before updating it
     */
    public void updateUI(boolean hideColumn)
    {
        // The fields are copied into locals so that one call sees a consistent set even if
        // unconfigure clears the fields meanwhile.
        Client c = client;
        ClientList cl = clients;
        PollInfoColumn col = column;
        boolean show = false;

        /* Remove the UI if not configured */
        if (c==null || cl==null || col==null || app==null)
        {
            removeUI();
            return;
        }

        /* Remove the UI when our address is 1 */
        if (c.getAddress()==1)
        {
            removeUI();
            return;
        }

        /* Determine who the chairs are */
        Chair chair = ChairProtocol.getChair(c);

        /* If we are chair but the chair items are not showing, remove the
         * UI so it is added again below.
         */
        if (chair.isMe() && !app.isInterfaceItemVisible(this, showButton))
        {
            removeUI();
        }

        /* Chair UI */
        showChairItems(chair.isMe());

        /* My group */
        ClientGroup cg = cl.getMyGroup();
        // Without a group, the mode-driven part is skipped and show stays false, so the column
        // depends only on the chair scan below.
        if (cg!=null)
        {
            /* Mode etc */
            short mode = cg.getProperty("pollingMode", (short) 0);
            // Applies the group's lock state, which enables or disables every choice item.
            setLocked(cg.getProperty("pollingLocked", false));
            show = cg.getProperty("pollingVisible", false);

            // Visibility counts only during an active poll: pollingVisible true with mode 0 still
            // gives show false.
            show = show & (mode!=0);

            // The separator appears only for the chair, and only while the local group has an
            // active mode.
            app.setInterfaceItemVisible(this, 1,
                                                     2,
                                                     separator,
                                                     chair.isMe() && mode!=0);

            recursive = true;
            // Each case hides the other sets before showing its own. The A to E modes build on
            // each other: mode 3 shows A to C plus D, and mode 4 also adds E. Each case also
            // selects the matching mode radio item.
            switch (mode)
            {
            case 0:
                showYesNo(false);
                showPace(false);
                showAtoC(false);
                showD(false);
                showE(false);
                noneMenu.setSelected(true);
                break;
            case 1:
                showPace(false);
                showAtoC(false);
                showD(false);
                showE(false);
                showYesNo(true);
                yesNoMenu.setSelected(true);
                break;
            case 2:
                showYesNo(false);
                showPace(false);
                showD(false);
                showE(false);
                showAtoC(true);
                aToCMenu.setSelected(true);
                break;
            case 3:
                showYesNo(false);
                showPace(false);
                showE(false);
                showAtoC(true);
                showD(true);
                aToDMenu.setSelected(true);
                break;
            case 4:
                showYesNo(false);
                showPace(false);
                showAtoC(true);
                showD(true);
                showE(true);
                aToEMenu.setSelected(true);
                break;
            case 5:
                showYesNo(false);
                showAtoC(false);
                showD(false);
                showE(false);
                showPace(true);
                paceMenu.setSelected(true);
                break;
            }

            recursive = false;
        }

        /* As chair, show the column if polling is active in any group. */
        boolean showChair = false;
        if (chair.isMe())
        {
            short mode;

            // Scans every group and stops at the first one with a nonzero mode.
            for (Iterator i = cl.groupIterator(); i.hasNext() && !showChair;)
            {
                ClientGroup grp = (ClientGroup) i.next();
                mode = grp.getProperty("pollingMode", (short) 0);
                showChair |= mode!=0;
            }
        }

        /* Hide the column first if requested. */
        if (hideColumn)
        {
            // Hiding first lets the following showColumn(true) get past showColumn's
            // already-visible check, so the column is set visible again.
            showColumn(false);
        }

        // The column shows when the local group's answers are visible during an active poll, or
        // when the local client is chair and any group is polling.
        showColumn(show || showChair);
    }

    /**
     * Update the UI to account for when the module is removed from a conference and wants to
     * remove UI components from the toolbar.
     */
    private void removeUI()
    {
        // Hides every answer set and all chair items. Each helper returns early if its items are
        // already hidden.
        showYesNo(false);
        showPace(false);
        showAtoC(false);
        showD(false);
        showE(false);
        showChairItems(false);
    }

    /**
     * Update chair-only items in the interface.
     *
     * @param show <code>true</code> to display chair items
     */
    private void showChairItems(boolean show)
    {
        if (app==null)
        {
            return;
        }

        /* Check if chair interface is showing */
        if (show==app.isInterfaceItemVisible(this,showButton))
        {
            // Uses showButton's visibility to stand for the whole chair set, so all of these items
            // must always be switched together.
            return;
        }
        
        // The publish controls follow the same visibility as the other chair items. Whether they
        // are enabled is decided separately by onAccessChange.
        boolean publish = show;

        app.setInterfaceItemVisible(this, 2, 1, showButton, show);
        app.setInterfaceItemVisible(this, 2, 1, lockButton, show);
        app.setInterfaceItemVisible(this, 2, 1, publishButton, publish);

        app.setInterfaceItemVisible(this, 1, 3, noneMenu, show);
        app.setInterfaceItemVisible(this, 1, 3, yesNoMenu, show);
        app.setInterfaceItemVisible(this, 1, 3, aToCMenu, show);
        app.setInterfaceItemVisible(this, 1, 3, aToDMenu, show);
        app.setInterfaceItemVisible(this, 1, 3, aToEMenu, show);
        app.setInterfaceItemVisible(this, 1, 3, paceMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, showMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, lockMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, publishMenu, publish);
        app.setInterfaceItemVisible(this, 1, 2, showSummary, show);

        // Losing the chair items also hides an open summary dialog.
        if (stats!=null && stats.isVisible() && !show)
        {
            stats.setVisible(false);
        }
    }
    
    /**
     * On access (chair) change
     */
    public void onAccessChange()
    {
        // Asks the summary dialog, which start creates, whether publishing is allowed, and enables
        // both publish controls to match.
        boolean publish = stats.canPublish();
        publishButton.setEnabled(publish);
        publishMenu.setEnabled(publish);
    }

    /**
     * Show/hide the Yes/No polling items.
     *
     * @param show <code>true</code> to display yes and no
     */
    private void showYesNo(boolean show)
    {
        if (app==null)
        {
            return;
        }

        // Uses yesButton to stand for the whole yes/no set. If it already matches, the four items
        // are left untouched.
        if (show==app.isInterfaceItemVisible(this, yesButton))
        {
            return;
        }

        app.setInterfaceItemVisible(this, 2, 2, yesButton, show);
        app.setInterfaceItemVisible(this, 2, 2, noButton, show);

        app.setInterfaceItemVisible(this, 1, 2, yesMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, noMenu, show);
    }

    /**
     * Show/hide the A to C polling items.
     *
     * @param show <code>true</code> to display
     */
    private void showAtoC(boolean show)
    {
        if (app==null)
        {
            return;
        }

        // Same check as showYesNo, using aButton for the A to C items.
        if (show==app.isInterfaceItemVisible(this, aButton))
        {
            return;
        }

        app.setInterfaceItemVisible(this, 2, 2, aButton, show);
        app.setInterfaceItemVisible(this, 2, 2, bButton, show);
        app.setInterfaceItemVisible(this, 2, 2, cButton, show);

        app.setInterfaceItemVisible(this, 1, 2, aMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, bMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, cMenu, show);
    }

    /**
     * Show/hide the D polling items.
     *
     * @param show <code>true</code> to display
     */
    private void showD(boolean show)
    {
        if (app==null)
        {
            return;
        }

        // The D items are a separate set, so modes 3 and 4 can add them on top of A to C.
        if (show==app.isInterfaceItemVisible(this, dButton))
        {
            return;
        }

        app.setInterfaceItemVisible(this, 2, 2, dButton, show);
        app.setInterfaceItemVisible(this, 1, 2, dMenu, show);
    }

    /**
     * Show/hide the E polling items.
     *
     * @param show <code>true</code> to display
     */
    private void showE(boolean show)
    {
        if (app==null)
        {
            return;
        }

        // The E items are a separate set and are shown only for mode 4.
        if (show==app.isInterfaceItemVisible(this, eButton))
        {
            return;
        }

        app.setInterfaceItemVisible(this, 2, 2, eButton, show);
        app.setInterfaceItemVisible(this, 1, 2, eMenu, show);
    }

    /**
     * Show/hide the pace polling items.
     *
     * @param show <code>true</code> to display
     */
    private void showPace(boolean show)
    {
        if (app==null)
        {
            return;
        }

        // Same check, using slowerButton for the four pace items.
        if (show==app.isInterfaceItemVisible(this, slowerButton))
        {
            return;
        }

        app.setInterfaceItemVisible(this, 2, 2, slowerButton, show);
        app.setInterfaceItemVisible(this, 2, 2, fasterButton, show);

        app.setInterfaceItemVisible(this, 1, 2, slowerMenu, show);
        app.setInterfaceItemVisible(this, 1, 2, fasterMenu, show);
    }

    /**
     * Show/hide the poll info column.
     *
     * @param show <code>true</code> to show
     */
    private void showColumn(boolean show)
    {
        // The column is read once into a local; it is null before configure and after unconfigure.
        PollInfoColumn col = column;

        if (col==null)
        {
            return;
        }

        if (app==null)
        {
            return;
        }

        // Skips the call when the column is already in the requested state, so repeated updateUI
        // calls do not change it again.
        if (show==app.isColumnVisible(this, col))
        {
            return;
        }

        app.setColumnVisible(this, col, show);
    }

    /**
     * Enable/disable button and menu UI elements.
     *
     * @param locked <code>true</code> to indicate locked
     */
    private void setLocked(boolean locked)
    {
        recursive = true;

        // Sets the lock toolbar toggle. The lock menu item is synced by the pollingLocked runnable
        // in propertyChange.
        lockButton.setSelected(locked);

        recursive = true;
        // While locked, all nine choice buttons and nine choice menu items are disabled, so
        // answers cannot change. Unlocking enables them all again.
        yesButton.setEnabled(!locked);
        noButton.setEnabled(!locked);
        fasterButton.setEnabled(!locked);
        slowerButton.setEnabled(!locked);
        aButton.setEnabled(!locked);
        bButton.setEnabled(!locked);
        cButton.setEnabled(!locked);
        dButton.setEnabled(!locked);
        eButton.setEnabled(!locked);

        yesMenu.setEnabled(!locked);
        noMenu.setEnabled(!locked);
        fasterMenu.setEnabled(!locked);
        slowerMenu.setEnabled(!locked);
        aMenu.setEnabled(!locked);
        bMenu.setEnabled(!locked);
        cMenu.setEnabled(!locked);
        dMenu.setEnabled(!locked);
        eMenu.setEnabled(!locked);
    }

    /**
     * Handle creation of a group.
     *
     * @param e the event
     */
    public void clientGroupCreated(ClientGroupEvent e)
    {
    }

    /** Handle deletion of a group */
    public void clientGroupDeleted(ClientGroupEvent e)
    {
    }

    /** Handle renaming of a group */
    public void clientGroupRenamed(ClientGroupEvent e)
    {
    }

    /**
     * Handle a change of group for a client. When the local client changes group, its
     * polling value is cleared.
     *
     * @param e the change event
     */
    public void clientGroupChanged(ClientGroupEvent e)
    {
        ClientInfo ci = e.getClient();

        // Only a move by the local client clears its answer. Any group change, local or not,
        // reaches the updateUI call at the end.
        if (ci!=null && ci.isMe())
        {
            /* Clear polling value */
            ci.setProperty("pollingValue", ' ');

            // The answer is cleared at once on the calling thread, while syncing the show toggle
            // is deferred to the Swing thread. updateUI then runs directly on the calling thread.
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                	if (clients==null)
                    {
                        return;
                    }

                    ClientGroup cg = clients.getMyGroup();

                    if (cg==null)
                    {
                        return;
                    }

                    recursive = true;

                    // Reads pollingVisible from the group the local client now belongs to.
                    boolean show = cg.getProperty("pollingVisible", false);

                    showButton.setSelected(show);

                    recursive = false;
                }
            });
        }

        /* Update UI */
        updateUI(false);
    }
}
