/*
 * Provides the online application-sharing module. It owns toolbar buttons, main-menu items,
 * participant-popup items and option menus, and forwards user actions to an AppShareBean that
 * carries out the sharing. configure(Client, Frame) must run before the other methods, because it
 * creates the bean, the quality radio items and the client-list listeners they rely on;
 * unconfigure detaches those listeners and drops the bean. Property changes, participant selection
 * changes and host toggles all funnel into updateUI. updateUI coalesces requests and refreshes the
 * interface on the event dispatch thread, using flags derived from bean state, the chair, access
 * rights and the selected participants. Persistent properties carry the quality level, the scaling
 * choice and an optional stored remote-start password as hex.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.CRadioButtonMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.HotKey;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * A module that can share a region of the host's screen.  It is only
 * usable online, where the configuration initializes all of the
 * per-session settings.
 */
public final class AppShareModule extends ModuleAdapter implements
      PropertyChangeListener, ItemListener, ParticipantSelectionListener,
      ActionListener {

   /** Name of the hot key that revokes the application share by taking control. */
   public static final String REVOKE_KEY = "revokeHotKey";

   /** Name of the hot key for stopping the hosted application sharing session. */
   public static final String STOP_KEY = "stopHotKey";

   /** Name of the hot key for initiating an instantaneous snap of the source image. */
   public static final String SNAP_KEY = "snapImageKey";

   /** Property name for storing the current image color compression level */
   public static final String COLOR_COMPRESSION_PROP = ".colorCompression";

   /**
    * Suffix appended to the caller's prefix when the scale-to-fit choice is saved and loaded;
    * written only when AppShareBean.CAN_SCALE is true.
    */
   public static final String SCALE_TO_FIT_PROP = ".scaleToFit";
   /**
    * Suffix for the stored remote-start password bytes, kept as a hex string produced by
    * convertBytesToHex and read back through convertHexToBytes.
    */
   public static final String REMOTE_PASSWORD_PROP = ".remotePassword";

   /**
    * Supplies every icon, label, tooltip and message string used by this module, looked up by
    * "AppShareModule." keys.
    */
   private I18n i18n = new I18n(this);

   // Toolbar tray
   private ImageIcon hostOnIcon;
   /**
    * Paired on/off icons: the off icon is the toggle's normal icon from the constructor, and the
    * on icon becomes its selected icon in configure.
    */
   private ImageIcon hostOffIcon;
   private ImageIcon pauseOnIcon;
   private ImageIcon pauseOffIcon;

   /**
    * Toolbar controls; the two toggles report through itemStateChanged, the two plain buttons
    * through actionPerformed.
    */
   private JToggleButton hostTool;
   private JToggleButton pauseTool;
   private JButton releaseTool;
   private JButton toAuxTool;

   /**
    * Menu twins of the host and pause toggles. enableItem keeps each pair's enabled state,
    * selection and tooltip identical.
    */
   private JCheckBoxMenuItem hostMenu;
   private JCheckBoxMenuItem pauseMenu;

   private JSeparator pauseSep;

   // Main menu items for remote start and control
   private JSeparator rmtStartSep;
   private JMenuItem rmtStartMenu;
   private JMenuItem rmtCtlMenu;
   private JMenuItem giveCtlMenu;
   private JMenuItem takeCtlMenu;
   private JMenuItem releaseCtlMenu;
   private JSeparator ctlMenuSep;

   // Participant menu for remote start/stop and give/take/release control
   private JMenuItem rmtStartPopup;
   private JMenuItem rmtStopPopup;
   private JMenuItem rmtCtlPopup;
   private JMenuItem giveCtlPopup;
   private JMenuItem takeCtlPopup;
   private JMenuItem releaseCtlPopup;

   /**
    * Built in configure with one radio item per quality level; null until then, so setQuality
    * cannot run before configure.
    */
   private JMenu qualityMenu = null;
   private ButtonGroup qualityGroup = new ButtonGroup();
   /**
    * Index i holds the radio item for quality level i, so the array length of 5 matches the 0..4
    * range checked in setQuality.
    */
   private JRadioButtonMenuItem quality[];
   private JCheckBoxMenuItem scaleToFit;

   // Window menu radio buttons
   private JSeparator rmtPermitSep;
   private JMenu rmtPermitMenu;
   private ButtonGroup rmtPermitGroup;
   private JRadioButtonMenuItem rmtStartAlways;
   private JRadioButtonMenuItem rmtStartPassword;
   private JRadioButtonMenuItem rmtStartPrompt;
   /**
    * Remembers whether the user asked for the remote-start password to be saved.
    * savePersistentProperties writes the password only when this is true and password mode is
    * selected.
    */
   private boolean passwordPersists = false;

   /**
    * Frame passed to configure, used as the parent of every dialog this module opens.
    */
   private Frame top = null;
   private AppShareColumn column = null;
   private AppShareBean appBean = null;
   private Client client = null;
   private ClientList clients = null;
   /**
    * Current participant selector, set or cleared by participantSelectionChanged. A null value
    * counts as zero selected participants in updateUIElements and the action handlers.
    */
   private ParticipantSelector sel = null;

   /** The current image quality level, from 0 to 4. */
   private int qualityLevel = 2;

   /**
    * True while the UI update task runs. itemStateChanged ignores events during that window, so
    * the setSelected calls made by enableItem are not mistaken for user clicks that would start or
    * stop hosting.
    */
   private volatile boolean recursive = false;

   /**
    * Set when an update task is queued and cleared when it starts, so calls to updateUI in between
    * return without queuing a second task.
    */
   private volatile boolean updatePending = false;

   /**
    * Constructs an instance in the "unconfigured" state. The instance will
    * become fully configured when <code>configure</code> is invoked with a
    * client.
    */
   public AppShareModule() {
      // Creates every widget up front, but most menu texts and the quality radio items are filled
      // in only by configure, once a client is available.
      super("ApplicationSharing");

      hostOnIcon = i18n.getIcon("AppShareModule.hostOnIcon");
      hostOffIcon = i18n.getIcon("AppShareModule.hostOffIcon");
      pauseOnIcon = i18n.getIcon("AppShareModule.pauseOnIcon");
      pauseOffIcon = i18n.getIcon("AppShareModule.pauseOffIcon");

      hostTool = new JToggleButton(hostOffIcon);
      pauseTool = new JToggleButton(pauseOffIcon);
      releaseTool = new JButton(i18n.getIcon("AppShareModule.releaseIcon"));
      toAuxTool = new JButton(i18n.getIcon("AppShareModule.toAuxIcon"));

      hostMenu = new CCheckBoxMenuItem();
      pauseMenu = new CCheckBoxMenuItem();

      pauseSep = new JSeparator();
      rmtStartSep = new JSeparator();
      rmtStartMenu = new CMenuItem();
      rmtCtlMenu = new CMenuItem();
      giveCtlMenu = new CMenuItem();
      takeCtlMenu = new CMenuItem();
      releaseCtlMenu = new CMenuItem();
      ctlMenuSep = new JSeparator();

      rmtStartPopup = new CMenuItem();
      rmtStopPopup = new CMenuItem();
      rmtCtlPopup = new CMenuItem();
      giveCtlPopup = new CMenuItem();
      takeCtlPopup = new CMenuItem();
      releaseCtlPopup = new CMenuItem();

      // These items get their labels here rather than in configure, and their listeners are still
      // attached only in configure.
      scaleToFit = new CCheckBoxMenuItem(i18n.getString("AppShareModule.scaleToFit"));
      rmtPermitSep = new JSeparator();
      rmtPermitMenu = new CMenu(i18n.getString("AppShareModule.rmtPermitMenu"));
      rmtPermitGroup = new ButtonGroup();
      rmtStartAlways =
         new CRadioButtonMenuItem(i18n.getString("AppShareModule.rmtStartAlways"));
      rmtStartPassword =
         new CRadioButtonMenuItem(i18n.getString("AppShareModule.rmtStartPassword"));
      rmtStartPrompt =
         new CRadioButtonMenuItem(i18n.getString("AppShareModule.rmtStartPrompt"));

      // Registration with the version manager and the selection listener happen here, so
      // participant selection events can arrive before configure has run. updateUI tolerates that
      // because it returns while app is null.
      VersionManager.getInstance().registerComponent(this);

      // Routes selection changes to participantSelectionChanged, which records the selector and
      // refreshes the UI.
      registerSelectionListener(this);

      registerModuleType(4);
      registerTitleAndMnemonic(i18n.getString("AppShareModule.title"));
   }

   /**
    * Declines layout hints 1 and 5; all others are left to the superclass.
    *
    * @param which the layout hint being queried.
    */

   public Object getLayoutHint(int which) {
      // Hints 5 and 1 both answer Boolean.FALSE; every other hint number falls through to
      // ModuleAdapter.
      if (which == 5) {
         return Boolean.FALSE;
      }
      else if (which == 1) {
         return Boolean.FALSE;
      }

      return super.getLayoutHint(which);
   }

   /**
    * Configures the <b>Revoke Control</b> hot key for this module.  Only one
    * instance of this module in a application process is allowed to assign
    * that key.
    */
   public void registerRevokeKey() {
      // An existing registration is left in place, so repeated calls register the key only once.
      if (getRevokeKey() != null) {
         return;
      }

      // The action reads appBean when the key is pressed, not when it is registered, so after
      // unconfigure sets appBean to null the key does nothing.
      Runnable revokeAction = new Runnable() {
         public void run() {
            if (appBean != null) {
               appBean.takeControl();
            }
         }
      };

      // Binds the revoke action to the space key with modifier value 2; the modifier is passed
      // through to registerHotKey unchanged.
      registerHotKey(REVOKE_KEY,
                     i18n.getString("AppShareModule.revokeHotKeyDesc"),
                     revokeAction, KeyEvent.VK_SPACE, 2);
   }

   /**
    * Returns the current {@link HotKey} associated with
    * {@link #registerRevokeKey}, or <code>null</code> if it's not registered.
    */
   public HotKey getRevokeKey() {
      return getHotKey(REVOKE_KEY);
   }

   /**
    * Configures the <b>Stop application sharing</b> hot key for this module.
    * Only one instance of this module in a application process is allowed to
    * assign that key.
    */
   public void registerStopKey() {
      // Follows the same stop rule as deselecting the host toggle in itemStateChanged, then
      // refreshes the UI because the stop changes the bean state that the menus depend on.
      Runnable stopAction = new Runnable() {
         public void run() {
            if (appBean != null) {
               // When this client neither hosts nor is selecting a region, it is presumably
               // viewing, so the stop request goes to the remote host; otherwise the local session
               // is stopped.
               if ((!appBean.isHosting()) && (!appBean.isSelecting())) {
                  appBean.sendRemoteStop();
               }
               else {
                  appBean.stop();
               }
               updateUI();
            }
         }
      };

      // The action object is built before the duplicate check, but it is discarded if the key is
      // already registered.
      if (getStopKey() != null) {
         return;
      }

      registerHotKey(STOP_KEY,
                     i18n.getString("AppShareModule.stopHotKeyDesc"),
                     stopAction, KeyEvent.VK_PAUSE, 2);
   }

   /**
    * Returns the current {@link HotKey} associated with
    * {@link #registerStopKey}, or <code>null</code> if it's not registered.
    */
   public HotKey getStopKey() {
      return getHotKey(STOP_KEY);
   }

   /**
    * Configures the <b>grab screen image</b> hot key for this module.  Only
    * one instance of this module in a application process is allowed to
    * assign that key.
    */
   public void registerSnapKey() {
      // The hot key action does not snap directly; it queues the snap through
      // Debug.swingInvokeLater, the same helper updateUI uses when called off the event dispatch
      // thread.
      Runnable snapAction = new Runnable() {
         public void run() {
            // appBean is checked when the queued task runs, so a snap queued just before
            // unconfigure is skipped.
            Debug.swingInvokeLater(new Runnable() {
                  public void run() {
                     if (appBean != null) {
                        appBean.snapImage();
                     }
                  }
               });
         }
      };

      if (getSnapKey() != null) {
         return;
      }

      registerHotKey(SNAP_KEY,
                     i18n.getString("AppShareModule.snapHotKeyDesc"),
                     snapAction, KeyEvent.VK_PRINTSCREEN, 2);
   }

   /**
    * Returns the current {@link HotKey} associated with
    * {@link #registerSnapKey}, or <code>null</code> if it's not registered.
    */
   public HotKey getSnapKey() {
      return getHotKey(SNAP_KEY);
   }

   /**
    * Get the current top-level parent frame associated with this module.
    *
    * @return the current top frame, possible <code>null</code> if we are not
    *         attached.
    */
   public Frame getTopFrame() {
      return top;
   }

   /**
    * The bean must be given a Client context -- this bean won't work without
    * one.
    */
   public void configure() throws ModuleInapplicableException {
      // The no-argument configure is for offline use, and this module refuses it, so the host
      // application learns the module is inapplicable without a client.
      throw new ModuleInapplicableException(
         "The AppShare module is only relevant when online.");
   }

   /**
    * @see com.dormelio.groupware.ModuleAdapter
    */
   public void configure(Client theClient, Frame top) {
      // Repeats the module type registration from the constructor before any client-dependent
      // setup.
      registerModuleType(4);

      this.top = top;
      client = theClient;
      // The client list is the source of the chair, access, host and enabled properties; its
      // listeners are added further down and removed again in unconfigure.
      clients = client.getClientList();
      // A new AppShareColumn is created on each configure and registered as a user-info column;
      // updateUIElements shows it only while AppShare.enabled is true.
      column = new AppShareColumn(top);

      registerUserInfoColumn(column, false);

      // Selected icons are attached here, so the toggles show their on icons whenever enableItem
      // marks them selected.
      hostTool.setSelectedIcon(hostOnIcon);
      pauseTool.setSelectedIcon(pauseOnIcon);

      hostMenu.setText(i18n.getString("AppShareModule.hostMenuText"));
      pauseMenu.setText(i18n.getString("AppShareModule.pauseMenuText"));
      rmtStartMenu.setText(i18n.getString("AppShareModule.rmtStartMenuText"));
      rmtCtlMenu.setText(i18n.getString("AppShareModule.rmtControlMenuText"));
      giveCtlMenu.setText(i18n.getString("AppShareModule.giveCtlMenuText"));
      takeCtlMenu.setText(i18n.getString("AppShareModule.takeCtlMenuText"));
      releaseCtlMenu.setText(i18n.getString("AppShareModule.releaseCtlMenuText"));
      rmtStartPopup.setText(i18n.getString("AppShareModule.rmtStartPopupText"));
      rmtStopPopup.setText(i18n.getString("AppShareModule.rmtStopPopupText"));
      rmtCtlPopup.setText(i18n.getString("AppShareModule.rmtControlPopupText"));
      giveCtlPopup.setText(i18n.getString("AppShareModule.giveCtlPopupText"));
      takeCtlPopup.setText(i18n.getString("AppShareModule.takeCtlPopupText"));
      releaseCtlPopup.setText(i18n.getString("AppShareModule.releaseCtlPopupText"));

      // The quality menu is rebuilt on every configure. No radio item is selected here; the menu
      // reflects qualityLevel only after setQuality runs, for example from
      // loadPersistentProperties.
      qualityMenu = new CMenu(i18n.getString("AppShareModule.optMenu"));
      quality = new JRadioButtonMenuItem[5];
      for (int i = 0; i < quality.length; i++) {
         String name = "AppShareModule.optQuality" + i;
         quality[i] = new CRadioButtonMenuItem(i18n.getString(name));
         qualityMenu.add(quality[i]);
         qualityGroup.add(quality[i]);

         // qix captures the loop index so each listener knows which level it stands for; the loop
         // variable itself cannot be used inside the anonymous class.
         final int qix = i;
         quality[i].addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
               // A ButtonGroup change fires one event for the deselected item and one for the
               // newly selected item, so only the item that is now selected calls setQuality.
               if (AppShareModule.this.quality[qix].isSelected()) {
                  AppShareModule.this.setQuality(qix);
               }
            }
         });
      }

      // All three remote-start modes share one ButtonGroup, so exactly one stays selected. The
      // handlers in actionPerformed restore the bean's current mode when a dialog is cancelled.
      rmtPermitMenu.add(rmtStartAlways);
      rmtPermitMenu.add(rmtStartPassword);
      rmtPermitMenu.add(rmtStartPrompt);
      rmtPermitGroup.add(rmtStartAlways);
      rmtPermitGroup.add(rmtStartPassword);
      rmtPermitGroup.add(rmtStartPrompt);

      // Toggles and check-box items report through itemStateChanged; plain items, scaleToFit and
      // the permit radio items report through actionPerformed.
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

      hostTool.setPreferredSize(new Dimension(28, 28));
      pauseTool.setPreferredSize(new Dimension(28, 28));
      releaseTool.setPreferredSize(new Dimension(28, 28));
      toAuxTool.setPreferredSize(new Dimension(28, 28));
      toAuxTool.setToolTipText(i18n.getString("AppShareModule.toAuxConTip"));

      // Chair and AppShare.enabled are watched on the list as a whole, while access and host are
      // watched per client; every change except "size" ends in updateUI.
      clients.addPropertyChangeListener("chair", this);
      clients.addClientPropertyChangeListener("AppShare.access", this);
      clients.addClientPropertyChangeListener("AppShare.host", this);
      clients.addPropertyChangeListener("AppShare.enabled", this);

      // The bean is created last, after the widgets and listeners exist, and starts with the
      // current scale-to-fit state and quality level. The quality listeners above can reach
      // appBean only after this point, because no radio item has been selected yet.
      appBean = new AppShareBean();
      appBean.setClient(client);
      appBean.setModule(this);
      appBean.setAppFrame(top);
      appBean.setScaling(scaleToFit.getState());
      appBean.setColorCompression(getQuality());
      // The bean's "size" change drives module visibility and size requests in propertyChange; its
      // other watched properties trigger a UI refresh.
      appBean.addPropertyChangeListener("state", this);
      appBean.addPropertyChangeListener("size", this);
      appBean.addPropertyChangeListener("scale", this);
      appBean.addPropertyChangeListener("remoteStarter", this);
      setBean(appBean);
   }

   /**
    * Returns the current image compression level.
    */
   public int getQuality() {
      return qualityLevel;
   }

   /**
    * Sets the new image compression level. <code>q</code> can range from 0
    * to 4.
    */
   public void setQuality(int q) {
      // Rejects levels outside 0..4, which is also the index range of the quality array.
      if ((q < 0) || (q > 4)) {
         throw new IllegalArgumentException("Invalid image quality level: " + q);
      }
      qualityLevel = q;
      // The level is passed to the bean before the radio item is synced. Selecting the item fires
      // its listener, which calls setQuality again with the same value; that second call finds the
      // item already selected, so the recursion stops after one round. Example: setQuality(3)
      // selects item 3, its listener calls setQuality(3), which returns without selecting again.
      appBean.setColorCompression(qualityLevel);
      if (!quality[q].isSelected()) {
         quality[q].setSelected(true);
      }
   }

   /**
    * Stops the share session.
    */
   public void stop() {
      // Does nothing before configure or after unconfigure, when there is no bean.
      if (appBean != null) {
         appBean.stop();
      }
   }

   /**
    * Unconfigures the bean with regards to the Client context.
    */
   public void unconfigure() {
      // The null check makes a second unconfigure a no-op. The client-list and bean listeners
      // removed here are exactly those that configure added.
      if (appBean != null) {
         clients.removePropertyChangeListener("chair", this);
         clients.removeClientPropertyChangeListener("AppShare.access", this);
         clients.removeClientPropertyChangeListener("AppShare.host", this);
         clients.removePropertyChangeListener("AppShare.enabled", this);
         appBean.removePropertyChangeListener("state", this);
         appBean.removePropertyChangeListener("size", this);
         appBean.removePropertyChangeListener("scale", this);
         appBean.removePropertyChangeListener("remoteStarter", this);
         // Clearing appBean disables the hot key actions and makes updateUI stop before
         // updateUIElements; widget listeners stay attached.
         appBean = null;
         setBean(null);
      }
   }

   /**
    * Dynamically changes the non-linear UI features of this class.
    *
    * @param nl if <code>true</code> then this module should operate in its
    *    non-linear presentation mode.
    */
   public void setNonLinear(boolean nl) {
      // The bean is told first when one exists, and the superclass is always told, even when
      // unconfigured.
      if (appBean != null) {
         appBean.setNonLinear(nl);
      }
      super.setNonLinear(nl);
   }

   /**
    * Invoked when one of the watched client list or bean properties has
    * changed.
    *
    * @param e indicates the property that has changed.
    *
    */
   public void propertyChange(PropertyChangeEvent e) {
      final String k = e.getPropertyName();

      // "size" is handled here and never triggers updateUI; its new value must be a Dimension.
      if (k.equals("size")) {
         Dimension siz = (Dimension)e.getNewValue();
         // A size with a zero or negative side counts as empty. Example: 0 x 600 hides the module
         // if it is visible, while 800 x 600 shows it and asks the application for that size.
         boolean empty = (siz.width <= 0) || (siz.height <= 0);
         if (empty && isVisible()) {
            setVisible(false);
         }
         else if (!empty) {
            if (!isVisible()) {
               setVisible(true);
            }
            // The size request is repeated on every non-empty size change, even when the module
            // was already visible.
            app.requestSize(this, false, siz, true, appBean);
         }
         return;
      }

      // Chair, access, host, enabled, state, scale and remote-starter changes all lead to a full
      // refresh through updateUI.
      updateUI();
   }

   /**
    * Syncs the scale-to-fit check box with the bean and, when attached to an application, shows
    * the scale percentage as the module's annotation or clears it with an empty string.
    */
   public void reportScalingState(boolean scaling) {
      scaleToFit.setSelected(scaling);
      // With no application yet, only the check box is updated; the annotation has nowhere to go.
      if (app != null) {
         if (scaling) {
            app.setModuleDisplayAnnotation(this,
                                           i18n.getString("AppShareModule.scaledAnno", "" + appBean.getScalePercent()));
         }
         else {
            app.setModuleDisplayAnnotation(this, "");
         }
      }
   }

   /**
    * Updates the user interface to reflect the current bean state. The actual
    * update is done on the AWT thread, and further requests are ignored
    * while one is pending, so that only a single update is generated to
    * reflect the current state of the UI.
    */
   public void updateUI() {
      // Coalesces requests: while a task is queued but not yet started, further calls return
      // immediately, and the queued task reads the latest state when it runs.
      if (updatePending) {
         return;
      }
      // Before the module is attached to an application there is nothing to update, and no task is
      // queued.
      if (app == null) {
         return;
      }

      // Marked before the task is built, so a call arriving while this method is still running is
      // absorbed.
      updatePending = true;

      Runnable uiTask = new Runnable() {
            public void run() {
               try {
                  // recursive is set before any widget changes and reset in the finally block, so
                  // itemStateChanged ignores events for exactly the duration of the update, even
                  // if the update throws.
                  recursive = true;
                  // Cleared at the start of the run, so a change that arrives during this update
                  // queues a fresh one instead of being lost.
                  updatePending = false;
                  reportScalingState((appBean == null) ? false : appBean.isScaling());

                  // When the client list does not share AppShare.enabled, the whole sharing UI is
                  // withdrawn: items removed, size request made, module and column hidden.
                  if (!clients.isPropertyShared("AppShare.enabled")) {
                     removeUI();
                     app.requestSize(AppShareModule.this, true, null, false);
                     setVisible(false);
                     if (isColumnVisible()) {
                        setColumnVisible(false);
                     }
                     if (AppShareDebug.UI.show()) {
                        Debug.message(
                           AppShareModule.this,
                           "updateUI", "AppShare.enabled is FALSE");
                     }
                     return;
                  }

                  // After unconfigure there is no bean to describe, so only the scaling state and
                  // the enabled check above are applied.
                  if (appBean == null) {
                     return;
                  }

                  updateUIElements();
               }
               finally {
                  recursive = false;
               }
            }
         };
      // On the event dispatch thread the task runs at once; from any other thread it is queued
      // through Debug.swingInvokeLater.
      if (SwingUtilities.isEventDispatchThread()) {
         uiTask.run();
      }
      else {
         Debug.swingInvokeLater(uiTask);
      }
   }

   /**
    * One pending interface item: whether it should be shown, where it goes, its kind, and the
    * component itself. The where and type codes are those listed before the list is built in
    * updateUIElements.
    */
   class UIElementRec {
      int id = 0;
      boolean show = false;
      int where = 0;
      int type = 0;
      Component item = null;

      UIElementRec(boolean show, int where, int type, Component item) {
         this.show = show;
         this.where = where;
         this.type = type;
         this.item = item;
      }
   }

   /**
    * Collects every item of one UI refresh so visibility can be compared as a whole before
    * anything is changed; it is also passed to AppShareBean.updateUI so the bean can add its own
    * items.
    */
   public static class UIElementList extends ArrayList {
      private final AppShareModule owner;

      public UIElementList(AppShareModule module) {
         owner = module;
      }

      public void addItem(boolean show, int where, int type, Component item) {
         // Null components are dropped, so optional bean menu items can be passed straight in
         // without checks.
         if (item == null) {
            return;
         }
         // UIElementRec is an inner class, so each record is created through the owning module
         // instance.
         add(owner.new UIElementRec(show, where, type, item));
      }

      /**
       * Returns true at the first item whose wanted visibility differs from what the application
       * reports; an empty list returns false.
       */
      boolean itemVisibilityChanged() {
         for (Iterator it = iterator() ; it.hasNext() ; ) {
            UIElementRec cur = (UIElementRec)it.next();
            // The comparison goes through owner.app, so this is only valid while the module is
            // attached to an application, which updateUI ensures.
            if (cur.show != owner.app.isInterfaceItemVisible(owner, cur.item)) {
               return true;
            }
         }
         return false;
      }

      /**
       * Shows or hides each item through owner.showItem in the order the items were added.
       */
      void installItems() {
         for (Iterator it = iterator() ; it.hasNext() ; ) {
            UIElementRec cur = (UIElementRec)it.next();
            owner.showItem(cur.show, cur.where, cur.type, cur.item);
         }
      }

   }

   /**
    * Called by updateUI to implement the AWT-thread portion of a user
    * interface update.
    */
   private void updateUIElements() {
      //
      // Get the needed chair and client information
      //
      Chair chair = ChairProtocol.getChair(clients);
      // Without an entry for the local client no flags can be derived, so the whole UI is removed.
      ClientInfo me = clients.getMyClient();

      if (me == null) {
         removeUI();
         return;
      }
      // Refreshes the bean's host name before any of the bean queries below.
      appBean.setHostName();

      //
      // Unpack the selected clients -- if any.
      //
      short myGrp = me.getGroupID();
      // With no selector, nSel is 0 and every selection-based flag stays false.
      int nSel = (sel == null) ? 0 : sel.getSelectedParticipantCount();
      ClientInfo[] selected = null;
      boolean amSelected = false;
      boolean hostSelected = false;
      boolean controllerSelected = false;
      boolean accessSelected = false;
      boolean rmtStarterSelected = false;
      short rmtStartAddr = (appBean == null) ? (short)-32767 : appBean.getRemoteStarter();

      if (nSel > 0) {
         selected = sel.getSelectedParticipants();

         // Only selected participants in the local client's group set the host, controller, access
         // and remote-starter flags; amSelected is set for the local client regardless of group.
         for (int ix = 0; (selected != null) && (ix < selected.length); ix++) {
            ClientInfo ci = selected[ix];

            if (ci.isMe()) {
               amSelected = true;
            }

            if (ci.getGroupID() == myGrp) {
               // The !amSelected test only sees entries already visited, so rmtStarterSelected is
               // set only while the local client has not yet been met earlier in the array.
               if ((ci.getAddress() == rmtStartAddr) && !amSelected) {
                  rmtStarterSelected = true;
               }
               if (ci.getProperty("AppShare.host", false)) {
                  hostSelected = true;
               }
               if (ci.getProperty("AppShare.control", false)) {
                  controllerSelected = true;
               }
               // This is an assignment, not an OR, so it holds the access flag of the last
               // same-group entry; the flags that use it also require exactly one selection.
               accessSelected = ci.getProperty("AppShare.access", false);
            }
         }
      }

      int state = (appBean == null) ? 0 : appBean.getState();
      boolean amChair = chair.isMe();
      boolean playback = (appBean != null) && appBean.isPrerecorded();
      boolean access = me.getProperty("AppShare.access", false);
      boolean enabled = clients.getProperty("AppShare.enabled", false);
      boolean able = (appBean == null) ? false : appBean.canHost();
      // Hosting needs access, the list-wide enabled flag, the bean's ability to host, and no
      // prerecorded playback. canHostApps also needs the bean to support application sharing.
      boolean canHost = access && enabled && able && !playback;
      boolean canHostApps = (canHost && (appBean != null)) && appBean.canHostApps();
      // State 1 counts as idle and state 3 as holding control; these two numbers are the only
      // states used directly for the flags below.
      boolean idle = (state == 1);
      boolean hosting = ((appBean != null) && appBean.isHosting()) && !playback;
      // Sharing requires hosting plus the bean reporting that the session is shared.
      boolean sharing = hosting & ((appBean == null) ? false : appBean.isShared());
      boolean viewing = (appBean == null) ? false : appBean.isViewing();
      boolean controller = (state == 3) && !playback;
      boolean isRemoteStarter = (appBean == null) ? false : appBean.isRemoteStarter();
      boolean wasStartedRemote = (appBean == null) ? false : appBean.isHostingForRemoteStart();

      // Control actions need exactly one selected participant. Example: hosting with one
      // same-group participant selected who is neither this client, the host nor a controller
      // gives canGive true and canTake false; if that participant already holds control, canTake
      // becomes true instead, provided the session is shared.
      boolean canGive = hosting && (nSel == 1) && !controllerSelected && !amSelected && !hostSelected;
      boolean canTake = sharing && (nSel == 1) && controllerSelected && !amSelected && !hostSelected;
      boolean canRelease = controller && !playback;
      boolean canReleasePopup = canRelease && (nSel == 1) && (amSelected || hostSelected);
      // Remote start needs this client idle with access, the feature enabled, and one other
      // selected participant who has access; remote stop needs this client viewing and either
      // being the chair or having started the remote session.
      boolean canRemoteStart = ((nSel == 1) && access && enabled && idle) && accessSelected && !amSelected && !playback;
      boolean canRemoteStop = viewing && (amChair || isRemoteStarter) && !playback;
      boolean canRemoteCtl = ((nSel == 1) && access && viewing) && !controller && hostSelected && !amSelected && !playback;
      boolean canRemoteStopPopup = canRemoteStop && (nSel == 1) && hostSelected && !amSelected;
      // The host item is also offered to a viewer who may stop the remote session, even without
      // rights to host locally.
      boolean showHost = ((access && enabled && able) && !playback) || canRemoteStop;
      boolean showPause = enabled && hosting;
      boolean showWindow = (appBean == null) ? false : appBean.isPresented();
      boolean showAuxTool = app.isAuxiliaryAvailable() && hosting;

      // Debug-only dump of every derived flag; it has no effect on the UI.
      if (AppShareDebug.UI.show()) {
         Debug.message(this, "updateUIElements",
                       "Enabled=" + enabled + " Access=" + access + " Able=" + able +
                       " Playback=" + playback +
                       " Hosting=" + hosting + (wasStartedRemote ? ("(remote=" + rmtStartAddr + ")") : "") +
                       " Viewing=" + viewing + " State=" + AppShareBean.getStateName(state) +
                       (idle ? ":idle" : "") +
                       (viewing ? ":view" : "") +
                       (hosting ? ":host" : "") +
                       (sharing ? ":share" : "") +
                       (controller ? ":ctrl" : "") +
                       " Chair=" + amChair + " ShowHost=" + showHost +
                       " ShowPause=" + showPause + " CanGive=" + canGive +
                       " canTake=" + canTake + " CanRelease=" + canRelease +
                       " canRemoteStart=" + canRemoteStart +
                       " canRemoteStop=" + canRemoteStop +
                       (canRemoteStopPopup ? "(+PartMenu)" : "") +
                       " canRemoteCtl=" + canRemoteCtl +
                       " ShowWindow=" + showWindow + " showAuxTool=" + showAuxTool +
                       " nSelected=" + nSel +
                       " amSelected=" + amSelected +
                       " hostSelected=" + hostSelected +
                       " ctrlSelected=" + controllerSelected +
                       " accessSelected=" + accessSelected +
                       " rmtStarterSelected=" + rmtStarterSelected +
                       " ColumnVisible=" + isColumnVisible() +
                       " ModuleVisible=" + isVisible());
      }

      // The per-participant column follows the enabled flag and is touched only when its
      // visibility actually differs.
      if (isColumnVisible() != enabled) {
         setColumnVisible(enabled);
      }

      // Each case sets the enabled state, selection and tooltip of the host and pause pairs.
      // States not listed leave both pairs unchanged, and the recursive flag keeps these
      // setSelected calls from starting or stopping a session.
      switch (state) {
         case 1: {
            enableItem(hostTool, hostMenu, access, false, "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");
            break;
         }

         // In states 2 and 3 the host pair stays selected but is enabled only when canRemoteStop
         // allows stopping the remote host, and its tooltip switches to the remote-stop text.
         case 2: {
            enableItem(hostTool, hostMenu, canRemoteStop,
                       true, canRemoteStop ? "remoteStop" : "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");
            break;
         }

         case 3: {
            enableItem(hostTool, hostMenu, canRemoteStop,
                       true, canRemoteStop ? "remoteStop" : "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");
            break;
         }

         case 4: {
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");
            break;
         }

         case 5: {
            // State 5 shows the host pair selected but disabled, so it cannot be toggled.
            enableItem(hostTool, hostMenu, false, true, "host");
            enableItem(pauseTool, pauseMenu, false, false, "pause");
            break;
         }

         case 6: {
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, false, "pause");
            break;
         }

         case 7: {
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, false, "pause");
            break;
         }

         case 8: {
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, false, "pause");
            break;
         }

         // State 9 is the only state that shows the pause pair selected.
         case 9: {
            enableItem(hostTool, hostMenu, access, true, "host");
            enableItem(pauseTool, pauseMenu, true, true, "pause");
            break;
         }
      }

      // The release button's tooltip reflects what actionPerformed will do: release control when
      // controlling, revoke when sharing; otherwise the previous tip is kept.
      if (controller) {
         releaseTool.setToolTipText(i18n.getString("AppShareModule.releaseToolTip"));
      }
      else if (sharing) {
         releaseTool.setToolTipText(i18n.getString("AppShareModule.revokeToolTip"));
      }

      // The host menu text switches to the remote-stop wording under the same condition that gives
      // the host pair the remoteStop tooltip.
      if (canRemoteStop) {
         hostMenu.setText(i18n.getString("AppShareModule.hostRmtMenuText"));
      }
      else {
         hostMenu.setText(i18n.getString("AppShareModule.hostMenuText"));
      }

      // Menu items are enabled from the derived flags here, separately from whether they are
      // shown, which the list below decides.
      hostMenu.setEnabled(showHost);
      giveCtlMenu.setEnabled(canGive);
      takeCtlMenu.setEnabled(canTake);
      releaseCtlMenu.setEnabled(canRelease);
      rmtStartMenu.setEnabled(canRemoteStart);
      rmtCtlMenu.setEnabled(canRemoteCtl);

      pauseMenu.setEnabled(showPause);

      // Collect all of the interface items first, so the interface is only
      // rebuilt when the visibility of some item has changed.
      // Where: 1 = main menu, 2 = tool bar, 3 = participant menu.
      // Kind: 2 = feature item, 3 = window item.

      UIElementList list = new UIElementList(this);

      // The list is filled in a fixed order; installItems later adds the items in that same order.
      list.addItem(showHost, 2, 2, hostTool);
      list.addItem(showPause, 2, 2, pauseTool);
      list.addItem(controller || sharing, 2, 2, releaseTool);
      list.addItem(showAuxTool, 2, 2, toAuxTool);

      list.addItem(canHost, 1, 2, hostMenu);
      // The bean's own share-desktop and share-apps items may be null; addItem drops them in that
      // case.
      if (appBean != null) {
         list.addItem(canHost, 1,
                      2, appBean.getShareDesktopMenuItem());
         list.addItem(canHostApps, 1,
                      2, appBean.getShareAppsMenuItem());
      }

      list.addItem(canHost, 1, 2, ctlMenuSep);
      list.addItem(canHost, 1, 2, giveCtlMenu);
      list.addItem(canHost, 1, 2, takeCtlMenu);
      list.addItem(enabled && !playback, 1, 2, releaseCtlMenu);

      list.addItem(canHost, 1, 2, rmtStartSep);
      list.addItem(canHost, 1, 2, rmtStartMenu);
      list.addItem(canHost, 1, 2, rmtCtlMenu);

      // Scale-to-fit is listed as a window item and depends only on AppShareBean.CAN_SCALE, not on
      // hosting rights.
      list.addItem(AppShareBean.CAN_SCALE, 1, 3, scaleToFit);

      list.addItem(canRemoteStart, 3, 2, rmtStartPopup);
      list.addItem(canRemoteStopPopup, 3, 2, rmtStopPopup);
      list.addItem(canRemoteCtl, 3, 2, rmtCtlPopup);
      list.addItem(canGive, 3, 2, giveCtlPopup);
      list.addItem(canTake, 3, 2, takeCtlPopup);
      list.addItem(canReleasePopup, 3, 2, releaseCtlPopup);

      // The bean appends its own items to the same list, so they take part in the single
      // visibility comparison below.
      if (appBean != null) {
         appBean.updateUI(list);
      }

      list.addItem(canHost, 1, 2, pauseSep);
      list.addItem(canHost, 1, 2, pauseMenu);

      list.addItem(canHost, 1, 3, rmtPermitSep);
      list.addItem(canHost, 1, 3, rmtPermitMenu);

      // If every item is already in its wanted state, nothing is removed or re-added; otherwise
      // everything is removed first, so items reappear in list order.
      if (list.itemVisibilityChanged()) {
         // Remove everything before reinstalling the items.
         removeUI();
         list.installItems();
      }

      // Module visibility follows whether the bean is being presented. The size request,
      // visibility and the bean's feed are changed together, and only when the application's view
      // differs.
      if (showWindow != app.isModuleVisible(this)) {
         app.requestSize(this, true, null, false);
         setVisible(showWindow);
         appBean.setFeedVisible(showWindow);
      }
   }

   /**
    * Called by updateUI to remove the user interface.
    */
   private void removeUI() {
      // Debug message only.
      if (AppShareDebug.UI.show()) {
         Debug.message(this, "removeUI", "Removing app sharing UI elements");
      }

      // Hides every item this module can install, including the quality menu, so a later
      // installItems starts from an empty interface.
      showItem(false, 2, 2, hostTool);
      showItem(false, 2, 2, pauseTool);
      showItem(false, 2, 2, releaseTool);
      showItem(false, 2, 2, toAuxTool);

      showItem(false, 1, 2, hostMenu);

      showItem(false, 1, 2, pauseSep);
      showItem(false, 1, 2, pauseMenu);

      showItem(false, 1, 2, ctlMenuSep);
      showItem(false, 1, 2, giveCtlMenu);
      showItem(false, 1, 2, takeCtlMenu);
      showItem(false, 1, 2, releaseCtlMenu);

      showItem(false, 1, 2, rmtStartSep);
      showItem(false, 1, 2, rmtStartMenu);
      showItem(false, 1, 2, rmtCtlMenu);

      showItem(false, 1, 3, scaleToFit);
      showItem(false, 1, 3, qualityMenu);
      showItem(false, 1, 3, rmtPermitSep);
      showItem(false, 1, 3, rmtPermitMenu);

      showItem(false, 3, 2, rmtStartPopup);
      showItem(false, 3, 2, rmtStopPopup);
      showItem(false, 3, 2, rmtCtlPopup);
      showItem(false, 3, 2, giveCtlPopup);
      showItem(false, 3, 2, takeCtlPopup);
      showItem(false, 3, 2, releaseCtlPopup);

      // The bean's menu items and its own UI are removed only while a bean exists; after
      // unconfigure they are left to the bean.
      if (appBean != null) {
         showItem(false, 1, 2, appBean.getShareAppsMenuItem());
         showItem(false, 1, 2, appBean.getShareDesktopMenuItem());
         appBean.removeUI(this, app);
      }
   }

   /**
    * Convenience method to show or hide a user interface item.  Encapsulates
    * checking for a (likely) <code>null</code> parameter.
    *
    * @param show if this item should be shown.
    * @param where where the item goes (main menu, tool bar, participant menu).
    * @param kind the kind of interface item (feature or window item).
    * @param what the user interface element.
    */
   private void showItem(boolean show, int where, int kind, Component what) {
      // Null is ignored, so callers can pass bean items that may not exist.
      if (what == null) {
         return;
      }

      if (show) {
         app.addInterfaceItem(this, where, kind, what);
      }
      else {
         app.removeInterfaceItem(this, where, kind, what);
      }
   }

   /**
    * Enables or disables the UI for a given state -- this may result in there
    * being more than one enabled state for the primary button so that the
    * button text (etc) can reflect a different potential state block.
    *
    * @param tool the tool bar button item.
    * @param menu the menu item.
    * @param enable if the item is enabled.
    * @param select if the item is selected.
    * @param tip the tool tip key.
    */
   private void enableItem(JToggleButton tool, JCheckBoxMenuItem menu,
                           boolean enable, boolean select, String tip) {
      // Builds the tooltip key from the base name and the selection. Example: tip "remoteStop"
      // with select true gives "AppShareModule.remoteStopOnTip", and "pause" with select false
      // gives "AppShareModule.pauseOffTip".
      String fullTip = "AppShareModule." + tip;

      if (select) {
         fullTip = fullTip + "OnTip";
      }
      else {
         fullTip = fullTip + "OffTip";
      }

      String tipText = i18n.getString(fullTip);

      // The tool and menu receive identical state, so the toolbar and the menu never disagree.
      // These setSelected calls fire item events that itemStateChanged ignores while recursive is
      // true.
      tool.setEnabled(enable);
      menu.setEnabled(enable);
      tool.setSelected(select);
      menu.setSelected(select);
      tool.setToolTipText(tipText);
      menu.setToolTipText(tipText);
   }

   /**
    * Implements the request to change the currently selected set of
    * participants.
    */
   public void participantSelectionChanged(ParticipantSelectionEvent e) {
      // Type 1 stores the new selector and type 2 clears it; any other type leaves sel unchanged,
      // but the UI is still refreshed.
      switch (e.getType()) {
         case 1: {
            sel = e.getParticipantSelector();

            break;
         }

         case 2: {
            sel = null;

            break;
         }
      }

      // Any selection event refreshes the UI, because the control and remote-start items depend on
      // who is selected.
      updateUI();
   }

   /**
    * Invoked when the state of an item has changed.  Will be invoked for
    * toggle buttons and menu items.
    *
    * @param e the event object.
    */
   public void itemStateChanged(ItemEvent e) {
      // Ignores events caused by updateUI changing selections, so only user clicks start or stop
      // hosting or pausing.
      if (recursive) {
         return;
      }

      Object src = e.getSource();
      boolean selected = e.getStateChange() == ItemEvent.SELECTED;

      // Host tool and host menu are handled alike; selecting asks the bean to host, and
      // deselecting stops the session.
      if ((src == hostTool) || (src == hostMenu)) {
         if (e.getStateChange() == ItemEvent.SELECTED) {
            appBean.requestToHost();
         }
         else {
            // Same rule as the stop hot key: when neither hosting nor selecting, the remote host
            // is asked to stop; otherwise the local session stops.
            if ((!appBean.isHosting()) && (!appBean.isSelecting())) {
               appBean.sendRemoteStop();
            }
            else {
               appBean.stop();
            }
         }
         updateUI();
      }
      else if ((src == pauseTool) || (src == pauseMenu)) {
         // Pause follows the new check state directly and does not refresh the UI.
         appBean.setPaused(selected);
      }
   }

   /**
    * Invoked when one of the action based user-interface elements are
    * exercised.
    *
    * @param e the event descriptor.
    */
   public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();

      // Menu and popup twins share one branch each, and a source that matches no branch is
      // ignored.
      if (src == null) {
         return;
      }
      // Giving control requires a selector with exactly one participant; otherwise the click is
      // silently ignored.
      if ((src == giveCtlMenu) || (src == giveCtlPopup)) {
         if (sel == null) {
            return;
         }
         if (sel.getSelectedParticipantCount() != 1) {
            return;
         }

         ClientInfo[] to = sel.getSelectedParticipants();

         // A participant outside the local client's group is refused with an asynchronous error
         // dialog naming the group label.
         if (to[0].getGroupID() != client.getGroupID()) {
            String grp = LabelProps.get(clients, "Label.group");
            ModalDialog.showMessageDialogAsync(-1, top,
                                               i18n.getString("AppShareModule.outOfGroupMsg", grp),
                                               i18n.getString("AppShareModule.outOfGroupTitle", grp),
                                               JOptionPane.ERROR_MESSAGE);
            return;
         }

         // The revoke hot key is passed along; getHotKey answers null when registerRevokeKey was
         // never called.
         appBean.giveControl(to[0].getAddress(),
                             getHotKey(REVOKE_KEY), true);
      }
      else if ((src == takeCtlMenu) || (src == takeCtlPopup)) {
         appBean.takeControl();
      }
      else if ((src == releaseCtlMenu) || (src == releaseCtlPopup)) {
         appBean.releaseControl();
      }
      else if (src == releaseTool) {
         // Mirrors the tooltip chosen in updateUIElements: a shared session is revoked by taking
         // control back, a controller releases control, and in any other state nothing happens.
         if (appBean.isShared()) {
            appBean.takeControl();
         }
         else if (appBean.isControlling()) {
            appBean.releaseControl();
         }
      }
      else if (src == toAuxTool) {
         getApplication().showAuxiliary();
      }
      else if (src == scaleToFit) {
         // Acts only when scaling is possible and the check box disagrees with the bean, so a
         // programmatic setSelected from reportScalingState that matches the bean does nothing.
         if (AppShareBean.CAN_SCALE && (appBean.isScaling() != scaleToFit.getState())) {
            appBean.setScaling(scaleToFit.getState());
            // A visible viewer asks for a new size based on the bean's area of interest after the
            // scaling change.
            if (appBean.isViewing() && app.isModuleVisible(this)) {
               app.requestSize(this, false, appBean.getAOI().getSize(), true, appBean);
            }
            updateUI();
         }
      }
      else if (src == rmtStartPrompt) {
         appBean.setQueryOnRemoteStart();
      }
      else if (src == rmtStartAlways) {
         // Deselection events of this radio item are ignored; only a fresh selection asks for
         // confirmation.
         boolean val = rmtStartAlways.isSelected();
         if (val) {
            int which =
               ModalDialog.showConfirmDialog(top,
                                             i18n.getString("AppShareModule.rmtStartAlwaysQueryMsg"),
                                             i18n.getString("AppShareModule.rmtStartAlwaysQueryTitle"),
                                             JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Any answer other than Yes, including closing the dialog, restores the radio item
            // that matches the bean's current mode: 0 prompt, 1 always, 2 password. Other modes
            // leave the group as it is.
            if (which != JOptionPane.YES_OPTION) {
               // Restore the selection matching the current remote start mode
               int curMode = appBean.getRemoteStartMode();
               if (curMode == 0) {
                  rmtStartPrompt.setSelected(true);
               }
               else if (curMode == 1) {
                  rmtStartAlways.setSelected(true);
               }
               else if (curMode == 2) {
                  rmtStartPassword.setSelected(true);
               }
               return;
            }

            appBean.setRemoteStartAlwaysAllow();
         }
      }
      else if (src == rmtStartPassword) {
         // The persist check box is shown inside the password dialog and starts from the previous
         // choice.
         JCheckBox persistChkbox =
            new JCheckBox(i18n.getString("AppShareModule.rmtStartPasswordPeristChkbox"));
         Object[] extras = new Object[] { persistChkbox };
         persistChkbox.setSelected(passwordPersists);
         char[] pwChars =
            ModalDialog.showNewPasswordDialog(top,
                                              i18n.getString("AppShareModule.remoteStartPasswordPrompt1"),
                                              i18n.getString("AppShareModule.remoteStartPasswordPrompt2"),
                                              i18n.getString("AppShareModule.remoteStartPasswordTitle"),
                                              extras, false);

         // A cancelled dialog or an empty password restores the radio item for the bean's current
         // mode, using the same mapping as for the always-allow choice.
         if ((pwChars == null) || (pwChars.length == 0)) {
            int curMode = appBean.getRemoteStartMode();
            if (curMode == 0) {
               rmtStartPrompt.setSelected(true);
            }
            else if (curMode == 1) {
               rmtStartAlways.setSelected(true);
            }
            else if (curMode == 2) {
               rmtStartPassword.setSelected(true);
            }
            return;
         }

         // The persist choice is recorded only after a non-empty password has been accepted.
         appBean.setRemoteStartPassword(pwChars);
         passwordPersists = persistChkbox.isSelected();

         // Overwrites each character with zero once the bean has been given the password, so this
         // array no longer holds it.
         for (int ix = 0; ix < pwChars.length; ix++) {
            pwChars[ix] = 0;
         }
      }
      else if ((src == rmtStartMenu) || (src == rmtStartPopup)) {
         // Same single-selection and same-group checks as for giving control.
         if (sel == null) {
            return;
         }
         if (sel.getSelectedParticipantCount() != 1) {
            return;
         }

         ClientInfo[] to = sel.getSelectedParticipants();

         if (to[0].getGroupID() != client.getGroupID()) {
            String grp = LabelProps.get(clients, "Label.group");
            ModalDialog.showMessageDialogAsync(-1, top,
                                               i18n.getString("AppShareModule.badGroupRmtStartMsg", grp),
                                               i18n.getString("AppShareModule.badGroupRmtStartTitle", grp),
                                               JOptionPane.ERROR_MESSAGE);
            return;
         }

         // Remote start sends the participant's address with the arguments 1 and 0.
         appBean.sendRemoteStart(to[0].getAddress(), 1, 0);
      }
      else if ((src == rmtCtlMenu) || (src == rmtCtlPopup)) {
         if (sel == null) {
            return;
         }
         if (sel.getSelectedParticipantCount() != 1) {
            return;
         }

         ClientInfo[] to = sel.getSelectedParticipants();

         if (to[0].getGroupID() != client.getGroupID()) {
            String grp = LabelProps.get(clients, "Label.group");
            ModalDialog.showMessageDialogAsync(-1, top,
                                               i18n.getString("AppShareModule.badGroupRmtStartMsg", grp),
                                               i18n.getString("AppShareModule.badGroupRmtStartTitle", grp),
                                               JOptionPane.ERROR_MESSAGE);
            return;
         }

         // Differs from the remote start branch only in the second argument, 4, and reuses the
         // same bad-group messages.
         appBean.sendRemoteStart(to[0].getAddress(), 4, 0);
      }
      else if (src == rmtStopPopup) {
         // The popup stop goes to the remote host unconditionally; updateUIElements enables the
         // item only for a viewer entitled to stop.
         appBean.sendRemoteStop();
      }
   }

   /**
    * Encodes bytes as two lowercase hex digits each; null input gives null.
    */
   private String convertBytesToHex(byte[] data) {
      if (data == null) {
         return null;
      }

      StringBuffer result = new StringBuffer(data.length * 2);

      for (int ix = 0; ix < data.length; ix++) {
         // Masking with 0xFF turns the signed byte into 0..255, and values below 0x10 get a
         // leading zero. Example: byte -1 becomes 255, giving "ff", and byte 10 gives "0a".
         int datum = data[ix] & 0xFF;
         if (datum < 0x10) {
            result.append("0");
         }
         result.append(Integer.toHexString(datum));
      }

      return result.toString();
   }

   /**
    * Reverses convertBytesToHex: returns null for null input, odd length or any non-hex character,
    * and otherwise a byte array half the string's length.
    */
   private byte[] convertHexToBytes(String s) {
      if (s == null) {
         return null;
      }

      // An odd length cannot pair into whole bytes. Example: "abc" returns null.
      if ((s.length() % 2) != 0) {
         return null;
      }

      int b = 0;
      int pos = 0;
      byte[] data = new byte[s.length() / 2];

      for (int ix = 0; ix < (s.length() - 1); ix += 2) {
         b = 0;
         int val = Character.digit(s.charAt(ix), 16);
         if (val < 0) {
            return null;
         }
         // The cast can sign-extend the high nibble into the int, but the final cast back to byte
         // keeps only the low 8 bits. Example: "ff" gives 15 << 4 = 240, which casts to -16; OR
         // with 15 gives -1, stored as byte 0xff.
         b = (byte)(val << 4);
         val = Character.digit(s.charAt(ix + 1), 16);
         if (val < 0) {
            return null;
         }
         // Character.digit accepts upper- and lower-case hex, so "3F" and "3f" both give byte 63.
         b |= (byte)(val & 0x0F);
         data[ix / 2] = (byte)b;
      }

      return data;
   }

   /**
    * Writes the quality level, the scale choice when scaling is supported, and, only in persisted
    * password mode, the bean's remote-start password bytes as hex.
    */
   public void savePersistentProperties(Properties props, String prefix) {
      super.savePersistentProperties(props, prefix);

      // With null properties only the superclass save runs.
      if (props != null) {
         props.put(prefix + COLOR_COMPRESSION_PROP, Integer.toString(getQuality()));

         // When scaling is unsupported, the scale key is neither written nor removed.
         if (AppShareBean.CAN_SCALE) {
            boolean scaleVal = false;
            if (scaleToFit != null) {
               scaleVal = scaleToFit.getState();
            }
            props.put(prefix + SCALE_TO_FIT_PROP, "" + scaleVal);
         }

         // The password key is always removed first, so turning off password mode or persistence
         // drops a previously stored value.
         props.remove(prefix + REMOTE_PASSWORD_PROP);

         // appBean is dereferenced here when password mode is selected with persistence, so the
         // save then requires a configured module.
         if (rmtStartPassword.isSelected() && passwordPersists) {
            byte[] pwhash = appBean.getRemoteStartPassword();
            if ((pwhash != null) && (pwhash.length > 0)) {
               String pwstr = convertBytesToHex(pwhash);
               props.put(prefix + REMOTE_PASSWORD_PROP, pwstr);
            }
         }
      }
   }

   /**
    * Restores quality, scaling and remote-start mode. setQuality uses the quality array and the
    * bean, so this must run after configure(Client, Frame).
    */
   public void loadPersistentProperties(Properties props, String prefix) {
      super.loadPersistentProperties(props, prefix);

      if (props != null) {
         int q;

         // A missing or non-numeric value makes parseInt throw, which falls back to level 2;
         // numbers outside 0..4 are clamped instead of rejected.
         String comp = props.getProperty(prefix + COLOR_COMPRESSION_PROP);
         try {
            q = Integer.parseInt(comp);
            // Example: a stored "7" becomes 4, and "-3" becomes 0.
            q = Math.min(q, 4);
            q = Math.max(q, 0);
         }
         catch (Throwable t) {
            q = 2;
         }

         // Goes through setQuality, so both the bean and the selected radio item reflect the
         // loaded level.
         setQuality(q);

         // A missing key defaults to "false", and any text other than "true" in any letter case
         // also reads as false.
         String scaleStr = props.getProperty(prefix + SCALE_TO_FIT_PROP, "false");
         try {
            boolean scaleVal = Boolean.valueOf(scaleStr).booleanValue();
            // The check box shows the stored choice, but the bean scales only when
            // AppShareBean.CAN_SCALE also allows it.
            reportScalingState(scaleVal);
            if (appBean != null) {
               appBean.setScaling(AppShareBean.CAN_SCALE && scaleVal);
            }
         }
         catch (Throwable t) {
            reportScalingState(false);
         }

         // Prompt mode is the default; it is replaced only when a stored password decodes and the
         // bean accepts it.
         rmtStartPrompt.setSelected(true);
         String pwstr = props.getProperty(prefix + REMOTE_PASSWORD_PROP);
         if (pwstr != null) {
            byte[] pwhash = convertHexToBytes(pwstr);
            // Odd-length or non-hex text decodes to null and leaves prompt mode selected. A bean
            // error is logged, and prompt mode stays selected as well.
            if (pwhash != null) {
               try {
                  appBean.setRemoteStartPassword(pwhash);
                  rmtStartPassword.setSelected(true);
                  passwordPersists = true;
               }
               catch (Throwable t) {
                  Debug.exception(this, "loadPersistentProperties", t, true);
               }
            }
         }
      }
   }

}
