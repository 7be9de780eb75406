package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.gui.ManagedHotKey;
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
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * Generic <code>Module</code> implementation that provides a UI for an
 * <code>AudioBean</code>.
 */
public class AudioModule extends ModuleAdapter implements ConnectionListener, 
                                                          ItemListener,
                                                          ParticipantSelectionListener
{
    /** hot key identifier for the talk toggle operation */
    public static final String TALK_KEY = "talkHotKey";

    /** the icon to indicate that audio is present */
    private ImageIcon hdr = null;
    /** the icon to indicate that you have access to the audio floor */
    private ImageIcon access = null;
    /** the icon to indicate that that audio floor is being used */
    private ImageIcon active = null;
    /** the icon that appears in two-state buttons from this module */
    private ImageIcon tool = null;
    /** the audio-off state for the user information column */
    private ImageIcon off = null;
    /** the audio-off, active state for the user information column */
    private ImageIcon offActive = null;
    
    /** menu item for starting/stopping audio access */
    private JCheckBoxMenuItem menuBtn = null;
    /** tool bar button for starting/stopping audio access */
    private JToggleButton toolBtn = null;
    /** button for toggling aux mike interface on/off */
    private JToggleButton auxTalkBtn = null;
    
    /** submenu for adjusting the microphone gain */
    private JMenu adjustMikeGain = null;
    /** menu item for lowering the microphone gain */
    private JMenuItem adjustMikeGainDown = null;
    /** menu item for raising the microphone gain */
    private JMenuItem adjustMikeGainUp = null;
    /** submenu for adjusting the speaker volume */
    private JMenu adjustSpkrVolume = null;
    /** menu item for lowering the speaker volume */
    private JMenuItem adjustSpkrVolumeDown = null;
    /** menu item for raising the speaker volume */
    private JMenuItem adjustSpkrVolumeUp = null;
    /** menu item for adjusting the microphone boost */
    private JMenuItem boostMikeGain = null;
    /** separator before moderator options */
    private JSeparator moderatorOptionsSep = new JSeparator();
    /** menu item for adjusting the "mute while talking" level */
    private JMenuItem muteWhenTalking = null;
    /** menu item for selecting an alternate audio input device */
    private JMenuItem selectInput = null;
    /** menu iten for setting max number of talkers */
    private JMenuItem setMaxTalkers = null;
    /** menu item for setting up the audio samp rate */
    private JMenuItem setSampRate = null;
    /** menu item for setting up silence suppression */
    private JMenuItem setSilenceSuppression = null;
    /** menu item for setting up the audio system */
    private JMenuItem setUpAudio = null;
    /** separator before the tool/unit setup items */
    private JSeparator toolsMenuSep = new JSeparator();
    
    /** avoid mutual recursion between menu item and tool button state */
    private boolean recursive = false;
    /** the bean encapsulating audio functionality */
    private AudioBean bean = null;
    /** client list object */
    private ClientList clients = null;
    /** client this module listens to for connection events */
    private Client currentClient = null;
    /** whether max talkers UI has been exposed */
    private boolean exposingMaxTalkersUI = false;
    /** internationalization helper */
    private I18n i18n = new I18n(this);
    
    /** main application frame */
    private Frame appFrame = null;
    
    
    /**
     * Constructs a new instance.
     */
    public AudioModule()
    {
        super("Audio");

        VersionManager.getInstance().registerComponent(this);

        registerModuleType(5);
        registerTitleAndMnemonic(i18n.getString("AudioModule.moduleTitle"));
        registerSelectionListener(this);
        
        hdr = i18n.getIcon("AudioModule.headerIcon");
        access = i18n.getIcon("AudioModule.audioAccessIcon");
        active = i18n.getIcon("AudioModule.audioActiveIcon");
        off = i18n.getIcon("AudioModule.offIcon");
        offActive = i18n.getIcon("AudioModule.offActive");
        tool = i18n.getIcon("AudioModule.audioToolIcon");
        
        // Tools menu audio access item:
        menuBtn = new JCheckBoxMenuItem(i18n.getString("AudioModule.menuText"));

        // Tools menu audio tool button:
        toolBtn = new JToggleButton(tool);
        toolBtn.setPreferredSize(new Dimension(28, 28));

        adjustMikeGainDown = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustMikeGainDown, i18n.getString("AudioModule.adjustMikeGainDown"));
        // Mike gain uses the menu shortcut key plus Shift with the arrows. Speaker volume uses the
        // same arrows without Shift, so the two pairs must keep different modifiers.
        adjustMikeGainDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
        adjustMikeGainDown.setToolTipText(i18n.getString("AudioModule.adjustMikeGainDownTip"));
        // Each step multiplies the local gain by 0.9 or 1.1. These are not inverses: one step down
        // then one up leaves 0.99 of the starting gain.
        adjustMikeGainDown.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Every handler and the hot key check bean, because bean is null before configure
                // and again after unconfigure.
                if (bean != null)
                    bean.adjustLocalMikeGain(0.9f);
            }
        });
        
        adjustMikeGainUp = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustMikeGainUp, i18n.getString("AudioModule.adjustMikeGainUp"));
        adjustMikeGainUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
        adjustMikeGainUp.setToolTipText(i18n.getString("AudioModule.adjustMikeGainUpTip"));
        adjustMikeGainUp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                if (bean != null)
                    bean.adjustLocalMikeGain(1.1f);
            }
        });
        
        // Up is added before Down, so it appears first in the submenu. The same applies to the
        // speaker submenu.
        adjustMikeGain = new JMenu();
        Mnemonic.setTextAndMnemonic(adjustMikeGain, i18n.getString("AudioModule.adjustMikeGain"));
        adjustMikeGain.add(adjustMikeGainUp);
        adjustMikeGain.add(adjustMikeGainDown);
        
        adjustSpkrVolumeDown = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustSpkrVolumeDown, i18n.getString("AudioModule.adjustSpkrVolumeDown"));
        adjustSpkrVolumeDown.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        adjustSpkrVolumeDown.setToolTipText(i18n.getString("AudioModule.adjustSpkrVolumeDownTip"));
        adjustSpkrVolumeDown.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Speaker volume steps use the same factors, so down then up leaves 0.99 of the
                // starting volume.
                if (bean != null)
                    bean.adjustLocalSpkrVolume(0.9f);
            }
        });
        
        adjustSpkrVolumeUp = new JMenuItem();
        Mnemonic.setTextAndMnemonic(adjustSpkrVolumeUp, i18n.getString("AudioModule.adjustSpkrVolumeUp"));
        adjustSpkrVolumeUp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        adjustSpkrVolumeUp.setToolTipText(i18n.getString("AudioModule.adjustSpkrVolumeUpTip"));
        adjustSpkrVolumeUp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                if (bean != null)
                    bean.adjustLocalSpkrVolume(1.1f);
            }
        });
        
        adjustSpkrVolume = new JMenu(); 
        Mnemonic.setTextAndMnemonic(adjustSpkrVolume, i18n.getString("AudioModule.adjustSpkrVolume"));
        adjustSpkrVolume.add(adjustSpkrVolumeUp);
        adjustSpkrVolume.add(adjustSpkrVolumeDown);
        
        // Option item to adjust microphone boost level.
        boostMikeGain = new JMenuItem();
        Mnemonic.setTextAndMnemonic(boostMikeGain, i18n.getString("AudioModule.boostMikeGain"));
        boostMikeGain.setToolTipText(i18n.getString("AudioModule.boostMikeGainTip"));
        boostMikeGain.addActionListener(new ActionListener(){ 
                public void actionPerformed(ActionEvent ev){
                    if (bean != null) {
                        bean.showBoostMikeGainDialog();
                    }
                }
            });
        
        // Option item to adjust "mute while talking" level.
        muteWhenTalking = new JMenuItem();
        Mnemonic.setTextAndMnemonic(muteWhenTalking, i18n.getString("AudioModule.muteWhenTalking"));
        muteWhenTalking.setToolTipText(i18n.getString("AudioModule.muteWhenTalkingTip"));
        muteWhenTalking.addActionListener(new ActionListener(){ 
                public void actionPerformed(ActionEvent ev){
                    if (bean != null) {
                        bean.showMuteWhenTalkingDialog();
                    }
                }
            });
        
        // Option item to change the audio source.
        selectInput = new JMenuItem();
        Mnemonic.setTextAndMnemonic(selectInput, i18n.getString("AudioModule.inputSelect"));
        selectInput.setToolTipText(i18n.getString("AudioModule.inputSelectTip"));
        selectInput.addActionListener(new ActionListener(){ 
                public void actionPerformed(ActionEvent ev){
                    if (bean != null) {
                        bean.selectAudioSource();
                    }
                }
            });
        
        // Moderator-only item to set the maximum number of talkers.
        setMaxTalkers = new JMenuItem();
        Mnemonic.setTextAndMnemonic(setMaxTalkers, i18n.getString("AudioModule.setMaxTalkers"));
        setMaxTalkers.setToolTipText(i18n.getString("AudioModule.setMaxTalkersTip"));
        setMaxTalkers.addActionListener(new ActionListener(){ 
                public void actionPerformed(ActionEvent ev){
                    if (bean != null) {
                        bean.showMaxTalkersDialog();
                    }
                }
            });

        // Option item to set the audio samp rate
        setSampRate = new JMenuItem();
        Mnemonic.setTextAndMnemonic(setSampRate, i18n.getString("AudioModule.setSampRate"));
        setSampRate.setToolTipText(i18n.getString("AudioModule.setSampRateTip"));
        setSampRate.addActionListener(new ActionListener(){ 
                public void actionPerformed(ActionEvent ev){
                    if (bean != null) {
                        bean.showSampRateDialog();
                    }
                }
            });

        // Option item to set up silence suppression
        setSilenceSuppression = new JMenuItem();
        Mnemonic.setTextAndMnemonic(setSilenceSuppression, i18n.getString("AudioModule.setSilenceSuppression"));
        setSilenceSuppression.setToolTipText(i18n.getString("AudioModule.setSilenceSuppressionTip"));
        setSilenceSuppression.addActionListener(new ActionListener(){ 
                public void actionPerformed(ActionEvent ev){
                    if (bean != null) {
                        bean.showSilenceSuppressionDialog();
                    }
                }
            });

        // Tool/unit item to set up or test audio.
        setUpAudio = new JMenuItem();
        Mnemonic.setTextAndMnemonic(setUpAudio, i18n.getString("AudioModule.setUpAudio"));
        setUpAudio.setToolTipText(i18n.getString("AudioModule.setUpTip"));
        setUpAudio.addActionListener(new ActionListener(){ 
                public void actionPerformed(ActionEvent ev){
                    if (bean != null) {
                        bean.setUpAudio();
                    }
                }
            });

        // Only the icon, access toggles and aux talk button are registered at construction. All
        // other items are added and removed through app by the install hooks, connection events
        // and chair changes.
        registerIcon(tool);
        registerInterfaceItem(1, 1, menuBtn);
        registerInterfaceItem(2, 1, toolBtn);

        auxTalkBtn = new JToggleButton(i18n.getIcon("AudioModule.auxMikeIcon"));
        auxTalkBtn.setSelectedIcon(i18n.getIcon("AudioModule.auxMikeActiveIcon"));
        // Starts disabled. getAuxTalkButton hands it out so other modules can change its state.
        auxTalkBtn.setEnabled(false);
        registerInterfaceItem(5, 2, auxTalkBtn);
        
        // Setup for the talk hot key.
        Runnable talkAction = new Runnable() {
                public void run() {
                    if (bean != null) {
                        bean.talkHotKey();
                    }
                }
            };
        // Default binding is Ctrl+F2. getTalkHotKey finds it again through TALK_KEY, so the key
        // string must stay the same in both places.
        registerHotKey(TALK_KEY, 
                       i18n.getString("AudioModule.talkHotKeyDesc"),
                       talkAction,
                       KeyEvent.VK_F2, 
                       InputEvent.CTRL_MASK);
    }
    
    
    /** 
     * Modular application hook, this is called by the module framework
     * to configure the module during registration, prior to the
     * framework being "installed" into a <code>Client</code>  instance.
     * Some modules operate completely independently of the communication
     * framework, or can be constructed to operate outside of the
     * {@link com.dormelio.groupware.ModuleAdapter.installHook()}
     * / {@link com.dormelio.groupware.ModuleAdapter.uninstallHook()}
     * import constraints. This design should be used where applicable to
     * maximize module (and other application component) re-use, and
     * flexibility.
     */
    public void configure()
    {
        // Builds a bean that has no client. configure(Client, Frame) replaces it with a new bean.
        bean = new AudioBean();
        
        setBean(bean);
    }
    
    
    /**
     * Configure the framework <code>Module</code> for the newly
     * configured <code>Client</code>.  This method is called by
     * the application framework.  The module can use this hook to
     * initialize client-specific state of their application
     * components.
     *
     * @param client the new currently active client
     * @param top top-level window for the application
     *
     * @throws ModuleException if any errors occur during
     *                         configuration that are prohibitive.
     *                         <p> For example: If a module was
     *                         dependant on adding an interface
     *                         element and its destination panel
     *                         was unavailable at the time of
     *                         configuration, the module could
     *                         thrown a ModuleException, this will
     *                         cause any installation that quit
     *                         at this point.
     */
    public void configure(Client client, Frame top) throws ModuleException
    {
        // Any InstantiationException from these steps is rethrown as a ModuleException that
        // carries only its text.
        try {
            bean = new AudioBean();
            appFrame = top;
            bean.setAppFrame(top);
            bean.audioInit();
            bean.setClient(client);
            bean.setModule(this);
            client.addConnectionListener(this);
            currentClient = client;

            clients = client.getClientList();
            // Only the "chair" property is observed. propertyChange uses it to show or hide the
            // max-talkers items.
            clients.addPropertyChangeListener("chair", this);

            setBean(bean);

            AudioInfoColumn col = 
                new AudioInfoColumn(i18n.getString("AudioModule.columnName"),
                                    hdr,
                                    "audioFloor",
                                    "audioActive",
                                    top);

            col.setIcons(off, offActive, access, active, hdr);
            // Item listeners are attached only here, so toggles made before this configuration
            // reach no handler.
            menuBtn.addItemListener(this);
            toolBtn.addItemListener(this);
            auxTalkBtn.addItemListener(this);
            registerUserInfoColumn(col);
        } catch ( InstantiationException ex ) {
            throw new ModuleException(ex.toString());
        }
    }
    
    
    /**
     * Called when connection's state changes.
     *
     * @param e the <code>ConnectionEvent</code> that describes 
     *        the nature of the connection state change.
     */
    public void connectionStatusChanged(ConnectionEvent e)
    {
        // Any action other than 2 counts as not connected. Hiding the moderator items is then
        // posted through Debug.swingInvokeLater rather than done on the calling thread.
        final boolean connected = e.getAction() == 2;
        boolean playback = e.getAddress() == 1;
        if (!connected) {
            Debug.swingInvokeLater(new Runnable() {
                public void run() { exposeMaxTalkersUI(false); }
            });
        }
        // Address 1 removes the mike gain submenu, and every other address adds it when an audio
        // engine exists for the frame.
        if (playback) {
            app.removeInterfaceItem(this,
                                    1,
                                    2,
                                    adjustMikeGain);
        } else if (bean != null && AudioEngine.getInstance(bean.getAppFrame()) != null) {
            app.addInterfaceItem(this,
                                 1,
                                 2, 
                                 adjustMikeGain);
        }
    }
    
    
    /**
     * Adds/revmoes the clients ability to set maximum talkers.
     *
     * @param expose if <code>true</code>, items are exposed
     */
    private void exposeMaxTalkersUI(boolean expose)
    {
        // Repeated calls with the current state return at once, so an add or a remove is never
        // issued twice in a row.
        if (expose == exposingMaxTalkersUI) return;

        // The separator is added before the max-talkers item, so it sits above that item.
        if (expose) {
            app.addInterfaceItem(this,
                                 1,
                                 3, 
                                 moderatorOptionsSep);
            app.addInterfaceItem(this,
                                 1,
                                 3, 
                                 setMaxTalkers);
        } else {
            app.removeInterfaceItem(this,
                                    1,
                                    3, 
                                    moderatorOptionsSep);
            app.removeInterfaceItem(this,
                                    1,
                                    3, 
                                    setMaxTalkers);
        }
        // The flag changes only after the items were added or removed, so it always matches what
        // is shown.
        exposingMaxTalkersUI = expose;
    }
               
    
    /**
     * Reference to the current application.
     *
     * @return current ModularApp instance
     */
    public ModularApp getApp()
    {
        return app;
    }
    
    
    /**
     * The aux talk button, so that other modules can modify its state.
     *
     * @return the aux talk button
     */
    public JToggleButton getAuxTalkButton()
    {
        return auxTalkBtn;
    }
    
    
    /**
     * The managed talk hot key.
     *
     * @return the talk hot key
     */
    ManagedHotKey getTalkHotKey()
    {
        return getHotKey(TALK_KEY);
    }
    
    
    /**
     * Hook called by the module framework to register the
     * module with an newly configured <code>Client</code> instance.
     * This occurs after a <code>Client</code> is configured as well
     * as every new session that is started.
     */
    public void installHook()
    {
        // Requires a configured bean; calling this after unconfigure fails on the null bean.
        bean.moduleInstalled(this);

        // Items are added only when AudioEngine has an instance for the application frame.
        // uninstallHook repeats the same test and the same capability checks, so removals match
        // additions.
        if (AudioEngine.getInstance(bean.getAppFrame()) != null) {
            app.addInterfaceItem(this, 
                                 1, 
                                 2, 
                                 setUpAudio);
            app.addInterfaceItem(this,
                                 1, 
                                 2, 
                                 toolsMenuSep);
            app.addInterfaceItem(this,
                                 1, 
                                 2, 
                                 adjustMikeGain);
            app.addInterfaceItem(this,
                                 1, 
                                 2, 
                                 adjustSpkrVolume);
    
            // The boost item is shown only when the bean reports mike boost. The source selection
            // item below follows the same rule with its own check.
            if (bean.hasMikeBoost()) {
                app.addInterfaceItem(this,
                                     1, 
                                     3, 
                                     boostMikeGain);
            }
            app.addInterfaceItem(this,
                                 1, 
                                 3, 
                                 muteWhenTalking);
            if (bean.isSourceSelectionSupported()) {
                app.addInterfaceItem(this,
                                     1, 
                                     3, 
                                     selectInput);
            }
            app.addInterfaceItem(this,
                                 1, 
                                 3, 
                                 setSampRate);
            app.addInterfaceItem(this,
                                 1, 
                                 3, 
                                 setSilenceSuppression);
        }
    }
    
    
    /**
     * Chance to let the module control the non-linear state; this may be
     * ignored by the application or simply replace the current mode.  Return
     * <code>true</code> to force non-linear mode; <code>false</code> to force
     * linear(collaborative) mode.  If no non-linear mode is applicable, then
     * just return <code>false</code>.
     *
     * @return non-linear state for this module
     */
    public boolean isNonLinear()
    {
        // Non-linear mode means the bean is muted. Needs a configured bean.
        return bean.isMuted();
    }
    
    
    /**
     * Called when a menu item or tool button is toggled.
     *
     * @param e the associated <code>ItemEvent</code>
     */
    public void itemStateChanged(ItemEvent e)
    {
        // Prevent mutual recursion.
        if (recursive) return;
        // Every ItemEvent that arrives while this flag is set is dropped, including events raised
        // from inside visibilityItemStateChanged.
        recursive = true;
        
        if (e.getSource() == menuBtn || e.getSource() == toolBtn) {
            visibilityItemStateChanged(e);
        } else if (e.getSource() == auxTalkBtn) {
        }
        recursive = false;
    }
    
    
    /**
     * For module that requires participant selection support, the module can
     * can register itself as a <code>ParticipantSelectionListener</code>. This
     * method will be called when selection have changed.
     *
     * @param e the <code>ParticipantSelectionEvent</code>
     */
    public void participantSelectionChanged(ParticipantSelectionEvent e)
    {
        if (bean == null)
            return;
        
        // Type 1 gives the bean the event's selector, type 2 clears it, and type 3 forwards the
        // event. Other types are ignored.
        switch (e.getType()) {
            case 1:
                bean.setParticipantSelector(e.getParticipantSelector());
                break;
                
            case 2:
                bean.setParticipantSelector(null);
                break;
                
            case 3:
                bean.selectionNotification(e);
                break;
        }
    }
    
    
    /**
     * Handles property change events for listened to properties.
     *
     * @param e the associated <code>PropertyChangeEvent</code>.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        // The chair is looked up again from the client list instead of read from the event. The
        // max-talkers items are shown only while this client is the chair.
        if (e.getPropertyName().equals("chair")) {
            Chair chair = ChairProtocol.getChair(clients);
            exposeMaxTalkersUI(chair.isMe());
        }
    }
    
    
    /**
     * Chance to let the module set the non-linear state; this may be
     * ignored by the application or simply replace the current mode.
     *
     * @param nonlinear if <code>true</code> the non-linear mode is set if it is
     *                  available
     */
    public void setNonLinear(boolean nonlinear)
    {
        // Ignored while no bean is configured.
        if (bean != null)
            bean.setMuted(nonlinear);
    }
    
    
    
    /**
     * Closes and drops the bean. After this the menu handlers do nothing, and installHook,
     * uninstallHook and isNonLinear need configure to run again.
     */
    public void unconfigure()
    {
        menuBtn.removeItemListener(this);
        toolBtn.removeItemListener(this);
        auxTalkBtn.removeItemListener(this);
        if (currentClient != null) {
            currentClient.removeConnectionListener(this);
            currentClient = null;
        }
        if (clients != null) {
            clients.removePropertyChangeListener("chair", this);
            clients = null;
        }
        bean.close();
        bean = null;
    }
    
    
    /**
     * Hook called by the module framework to uinstall the module
     * from a <code>Client</code> session. This occurs before a
     * <code>Client</code> is reconfigured after a
     * {@link com.dormelio.groupware.ModuleAdapter.configure()}.
     * <p>
     * During installation a module can add interfaces components
     * (form cells, form entries, and actions) and choose a non-linear
     * mode. These are automatically associated with the module properly
     * so the module can ignore after adding the element.
     */
    public void uninstallHook()
    {
        if (AudioEngine.getInstance(bean.getAppFrame()) != null) {
            app.removeInterfaceItem(this, 
                                    1, 
                                    2, 
                                    setUpAudio);
            app.removeInterfaceItem(this,
                                    1, 
                                    2, 
                                    toolsMenuSep);
            app.removeInterfaceItem(this,
                                    1, 
                                    2, 
                                    adjustMikeGain);
            app.removeInterfaceItem(this,
                                    1, 
                                    2, 
                                    adjustSpkrVolume);
        
            if (bean.hasMikeBoost()) {
                app.removeInterfaceItem(this,
                                        1, 
                                        3, 
                                        boostMikeGain);
            }
            app.removeInterfaceItem(this, 
                                    1, 
                                    3, 
                                    muteWhenTalking);
            if (bean.isSourceSelectionSupported()) {
                app.removeInterfaceItem(this,
                                        1, 
                                        3, 
                                        selectInput);
            }
            app.removeInterfaceItem(this, 
                                    1, 
                                    3, 
                                    setSampRate);
            app.removeInterfaceItem(this, 
                                    1, 
                                    3, 
                                    setSilenceSuppression);

            // Hiding the moderator items on uninstall means the next install starts with them
            // hidden and the flag false.
            exposeMaxTalkersUI(false);
        }
        // Always called, even without an engine instance, matching installHook, which always calls
        // moduleInstalled.
        bean.moduleUninstalled(this);
    }
    
}
