package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.groupware.profile.Profile;
import com.dormelio.groupware.profile.ProfileItem;
import com.dormelio.groupware.profile.ProfileItemFactory;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.groupware.profile.ProfileProtocol;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import java.util.Iterator;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jdom.JDOMException;

/**
 * A module which supports sharing participant profiles.
 */
public class ProfileModule extends ModuleAdapter implements ActionListener,
   ChannelListener, ChannelDataListener, ParticipantListener,
   ParticipantSelectionListener, ItemListener
{
   private static final I18n i18n =
      new I18n(ProfileModule.class);

   /** The interface parent frame. */
   private Frame top = null;
   /** The client connection. */
   private Client client = null;
   /** The user-space shared client list. */
   private ClientList clients = null;
   /** My own profile info. */
   private Profile myProfile = null;
   /** Shared profile library. */
   private ProfileLibrary lib = null;
   /** My profile edit button. */
   private JMenuItem editBtn = null;
   /** The chair distribution menu. */
   private JMenu distMenu;
   /** The none distribution menu item. */
   private JCheckBoxMenuItem noneBtn;
   /** The moderators distribution menu item. */
   private JCheckBoxMenuItem modBtn;
   /** The all participants distribution menu item. */
   private JCheckBoxMenuItem allBtn;
   /** The distribution group. */
   private ButtonGroup distGrp;
   /** My profile editor dialog. */
   private ProfileEditor editor = null;
   /** Profile data storage file. */
   private File profilePath = null;
   /** The profile data channel. */
   private Channel channel = null;
   /** The profile item factory. */
   private ProfileItemFactory factory = new ModuleProfileItemFactory();
   /** The view popup menu item. */
   private JMenuItem viewPopup;
   /** The edit popup menu item. */
   private JMenuItem editPopup;
   /** The send work popup menu item. */
   private JMenuItem sendWorkPopup;
   /** The send home popup menu item. */
   private JMenuItem sendHomePopup;
   /** The view menu item. */
   private JMenuItem viewMenu;
   /** The edit menu item. */
   private JMenuItem editMenu;
   /** The send work menu item. */
   private JMenuItem sendWorkMenu;
   /** The send home menu item. */
   private JMenuItem sendHomeMenu;
   /** The participant selector. */
   private ParticipantSelector selector = null;


   /**
    * Ctor, registering with version manager and setting profile item factory.
    */
   public ProfileModule()
   {
      // Installed before any Profile is created below, so the factory is in place when the saved
      // profile is read.
      super("profile");
      VersionManager.getInstance().registerComponent(this);
      Profile.setProfileItemFactory(factory);
      registerTitleAndMnemonic(i18n.getString("ProfileModule.title"));
      registerSelectionListener(this);

      // A profile file that cannot be parsed leaves an empty profile rather than failing the
      // module. Only JDOMException is caught here.
      try {
         profilePath = new File(System.getProperty("user.home"),
            ".vclass.profile");
         myProfile = new Profile(profilePath);
      }
      catch (JDOMException iox) {
         myProfile = new Profile();
      }
   }

   /**
    * Configures the module providing it the top level frame and connection
    * instance.
    * @param client the client connection to connect to the server.
    * @param top the top-level frame for the interface.
    * @throws ModuleException if a failure occurs that indicates the module
    * should not be used.
    */
   public void configure(Client client, Frame top) throws ModuleException
   {
      this.client = client;
      this.top = top;

      try {
         // This module is both the data listener and the channel listener for the profile channel.
         channel = client.acquireChannel(
            "profile", (byte) 4, this, this);
         channel.setProtocol(new ProfileProtocol());
         channel.addParticipantListener(this);
      }
      catch (JinxChannelException cx) {
         // Returning without throwing leaves lib null, so isConfigured() reports false.
         Debug.exception(this, "configure", cx, true);
         return;
      }

      try {
         lib = new ProfileLibrary();
         lib.setChannel(channel);
         Imps.provideAPI(ProfileDataAPI.class, lib);
      }
      catch (IOException iox) {
         Debug.exception(this, "configure", iox, true,
            "Unable to start profile server.");
         // Cleared so that isConfigured() reports the failure.
         lib = null;
         return;
      }

      clients = client.getClientList();
      clients.addPropertyChangeListener("chair",
         new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent e)
            {
               chairChanged(e);
            }
         }
      );
      clients.addPropertyChangeListener("profile.distribution",
         new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent e)
            {
               distributionChanged(e);
            }
         }
      );
      clients.addPropertyChangeListener("Label.Moderators",
         new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent e)
            {
               labelChanged(e);
            }
         }
      );

      editBtn = new CMenuItem(i18n.getString("ProfileModule.edit"));
      editBtn.addActionListener(this);

      editPopup = new CMenuItem(i18n.getString("ProfileModule.edit"));
      editPopup.addActionListener(this);
      viewPopup = new CMenuItem(i18n.getString("ProfileModule.view"));
      viewPopup.addActionListener(this);
      sendWorkPopup = new CMenuItem(i18n.getString("ProfileModule.sendWork"));
      sendWorkPopup.addActionListener(this);
      sendHomePopup = new CMenuItem(i18n.getString("ProfileModule.sendHome"));
      sendHomePopup.addActionListener(this);

      editMenu = new CMenuItem(i18n.getString("ProfileModule.edit"));
      editMenu.addActionListener(this);
      viewMenu = new CMenuItem(i18n.getString("ProfileModule.view"));
      viewMenu.addActionListener(this);
      sendWorkMenu = new CMenuItem(i18n.getString("ProfileModule.sendWork"));
      sendWorkMenu.addActionListener(this);
      sendHomeMenu = new CMenuItem(i18n.getString("ProfileModule.sendHome"));
      sendHomeMenu.addActionListener(this);

      distMenu = new CMenu(i18n.getString("ProfileModule.distMenu"));
      noneBtn = new CCheckBoxMenuItem(i18n.getString("ProfileModule.distNone"));
      modBtn = new CCheckBoxMenuItem(
         i18n.getString("ProfileModule.distMod", LabelProps.get(clients,
         "Label.Moderators")));
      allBtn = new CCheckBoxMenuItem(i18n.getString("ProfileModule.distAll"));
      noneBtn.addItemListener(this);
      modBtn.addItemListener(this);
      allBtn.addItemListener(this);

      distGrp = new ButtonGroup();
      distGrp.add(noneBtn);
      distGrp.add(modBtn);
      distGrp.add(allBtn);

      distMenu.add(noneBtn);
      distMenu.add(modBtn);
      distMenu.add(allBtn);

      // The distribution menu is not registered here. chairChanged() shows it at the same 1, 3
      // place only when this client is chair.
      registerInterfaceItem(ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, editBtn);

      Imps.provideAPI(ProfileDataAPI.class, lib);
   }

   /**
    * Configures the module providing it the top level frame.
    */
   public void configure() throws ModuleException
   {
   }

   /**
    * Returns a flag indicating that the configuration operation was successful.
    * @return true if the module has been configured correctly.
    */
   public boolean isConfigured()
   {
      // lib is set only when both the channel and the library came up in configure().
      return lib != null;
   }

   /**
    * Revokes the profile API and shuts down the profile library.
    */
   public void unconfigure()
   {
      // Safe to call more than once, because lib is cleared after shutdown.
      if (lib != null) {
         Imps.revokeAPI(ProfileDataAPI.class, lib);
         lib.shutdown();
         lib = null;
      }
   }

   /**
    * Start operation of the module.
    */
   public void start()
   {
   }

   /**
    * Send our profile to the server.
    */
   private void sendProfile()
   {
      // Nothing is sent while the channel is missing or down, or while the profile is empty.
      if(channel == null)
	 return;

      if(!channel.isUp())
	 return;

      if(myProfile.isEmpty())
	 return;

      // Address 0 is the server, command 1 carries a whole profile.
      ChannelDataEvent cde =
	 ChannelDataEvent.getInstance(this,
	    JinxAddress.SERVER_ADDRESS, (byte) 1);
      try {
	 DataOutputStream ostr = cde.write();
	 // The payload is the sender's own address followed by the profile. onChannelData() reads it
	 // back in the same order.
	 ostr.writeShort(client.getAddress());	 
	 myProfile.send(ostr);
	 ostr.close();
	 channel.onChannelData(cde);
      }
      catch (IOException iox) {
	 Debug.exception(this, "sendProfile", iox, true);
      }
   }

   /**
    * Handles the edit, view and send e-mail menu items.
    * @param e the action event.
    */
   public void actionPerformed(ActionEvent e)
   {
      Object src = e.getSource();

      // The editor is built on the first action of any kind and reused for both editing and
      // viewing.
      if (editor == null) {
	 editor = new ProfileEditor(top);
	 editor.pack();
	 editor.setLocationRelativeTo(top);
      }

      if (src == editBtn || src == editPopup || src == editMenu) {
	 // show() returns true only when the edit is accepted. A cancelled edit sends and saves
	 // nothing.
	 if (editor.show(myProfile, true)) {
	    try {
               // The save comes before the send. A failing save sends nothing and skips the
               // local library update below.
               myProfile.save(profilePath);
               sendProfile();
               if (channel != null && channel.isUp()) {
                  // An emptied profile is dropped from the local library; sendProfile() has
                  // already declined to send it.
                  if (myProfile.isEmpty()) {
                     lib.deleteProfile(client.getAddress());
                  }
                  else {
                     lib.addProfile(client.getAddress(), myProfile);
                  }
               }
	    }
	    catch (IOException iox) {
	       // sendProfile() logs its own IOExceptions, so this dialog reports only failures raised
	       // after it, save() included.
	       ModalDialog.showMessageDialogAsync(
                  ModalDialog.NEVER_TIMEOUT, top,
		  i18n.getString("ProfileModule.cantSaveMsg",
		     profilePath.toString(), iox.getMessage()),
		  i18n.getString("ProfileModule.cantSaveTitle"),
                  ModalDialog.ERROR_MESSAGE);
	    }
	 }
      }
      else if (src == viewPopup || src == viewMenu) {
         ClientInfo[] ci = selector.getSelectedParticipants();
         // View and send work only with exactly one participant selected.
         if (ci == null || ci.length != 1) {
            return;
         }
         short addr = ci[0].getAddress();

         // Load the photo first so we can render it if possible.
         lib.getProfileImage(addr, ProfileItemID.PHOTO.getName());
         editor.show(lib.getProfile(addr), false);
      }
      else if (src == sendHomePopup || src == sendWorkPopup
         || src == sendHomeMenu || src == sendWorkMenu) {
         ClientInfo[] ci = selector.getSelectedParticipants();
         ProfileItemID id;
         if (src == sendWorkPopup || src == sendWorkMenu) {
            id = ProfileItemID.WORK_EMAIL;
         }
         else {
            id = ProfileItemID.HOME_EMAIL;
         }
         if (ci == null || ci.length != 1) {
            return;
         }
         short addr = ci[0].getAddress();
         // No mail link is opened when the participant has no entry for that address type.
         if (!lib.hasProfileInfo(addr, id.getName())) {
            return;
         }

         String url = "mailto:" + lib.getProfileText(addr, id.getName());
         try {
            BrowserUtil.gotoURL(url);
         }
         catch (IOException iox) {
            Debug.exception(this, "actionPerformed", iox, true);
         }
      }
   }

   /**
    * Handle the distribution setting checkbox selections.
    * @param e the item event.
    */
   public void itemStateChanged(ItemEvent e)
   {
      // The ButtonGroup also fires DESELECTED for the previously checked item. Only the newly
      // selected one is acted on.
      if (e.getStateChange() != ItemEvent.SELECTED) {
	 return;
      }

      byte value;
      Chair chair = ChairProtocol.getChair(clients);
      Object src = e.getSource();

      // Only the chair may change the distribution mode. For anyone else the check mark changes,
      // but the shared property does not.
      if(!chair.isMe()) {
         return;
      }

      // Distribution modes: 0 none, 1 moderators, 3 all participants.
      if (src == noneBtn) {
	 value = 0;
      }
      else if (src == modBtn) {
	 value = 1;
      }
      else if (src == allBtn) {
	 value = 3;
      }
      else {
	 return;
      }

      // An unset property reads as 0 (none), as elsewhere in this module. Skipping equal values
      // also stops the write loop when distributionChanged() reselects the matching button.
      if (value != clients.getProperty("profile.distribution", (byte) 0)) {
	 clients.setProperty("profile.distribution", value);
      }
   }

   /**
    * Sets the profile module channel state to up or down.
    * @param e the channel event.
    */
   public void channelStateChanged(ChannelEvent e)
   {
      switch (e.getState()) {
      case ChannelEvent.UP: // channel up
	 // On channel up, our own profile goes into the local library and is sent to the server. An
	 // empty profile is neither stored nor sent.
	 if(!myProfile.isEmpty()) {
	    lib.addProfile(client.getAddress(), myProfile);
	    sendProfile();
	 }
	 break;

      case ChannelEvent.DOWN: // channel down
	 // On channel down, only our own entry is dropped. Other cached profiles stay.
	 lib.deleteProfile(client.getAddress());
	 break;
      }
   }

   /**
    * Handles data received from the server.
    * @param e the <code>ChannelDataEvent</code> containing the profile data.
    */
   public void onChannelData(ChannelDataEvent e)
   {
      // Profile data is accepted only when relayed by the server at address 0.
      if (e.getSourceAddress() != JinxAddress.SERVER_ADDRESS) {
	 Debug.error(this, "onChannelData",
            "Invalid profile message source: " + e.getSourceAddress());
	 return;
      }

      Profile p;
      DataInputStream istr;
      short addr;

      switch (e.getCommand()) {
      case 1: // whole profile
	 try {
	    istr = e.read();
	    addr = istr.readShort();
	    p = new Profile(istr);
	    istr.close();

	    // The server echoes our own whole profile back. It is ignored, since the local copy is
	    // already in the library.
	    if(addr != client.getAddress()) {
	       lib.addProfile(addr, p);
	    }
	 }
	 catch (IOException iox) {
	    Debug.exception(this, "onChannelData", iox, true);
	 }
	 break;

      // Single item updates are applied for any address, our own included.
      case 3: // single profile item
	 try {
	    istr = e.read();
	    addr = istr.readShort();
	    ProfileItem item = factory.getInstance(istr);
	    istr.close();
	    lib.updateProfileItem(addr, item);
	 }
	 catch (IOException iox) {
	    Debug.exception(this, "onChannelData", iox, true);
	 }
	 break;
      }
   }

   /**
    * Nothing needs to be done when a new participant joins.
    * @param e the event representing the channel join.
    */
   public void joinChannel(ParticipantEvent e)
   {
   }

   /**
    * Just delete any data we have on the client in question when it leaves.
    * @param e the event representing the channel leave.
    */
   public void leaveChannel(ParticipantEvent e)
   {
      // Called for every departing participant, whatever the distribution mode.
      lib.deleteProfile(e.getAddress());
   }

   /**
    * Handles removing profile entries of any chairs that are demoted.
    * @param e the property change event.
    */
   private void chairChanged(PropertyChangeEvent e)
   {
      if (lib == null) return;
      // An unset distribution property counts as 0 (none).
      byte dist = clients.getProperty("profile.distribution",
         (byte) 0);
      Chair was = new Chair(client, e.getOldValue());
      Chair is = new Chair(client, e.getNewValue());

      // Only allow this menu to be visible to the Chair.
      super.app.setInterfaceItemVisible(this, ModularApp.UI_MENU,
         ModularApp.UI_CONFIGURATION_ITEM, distMenu, is.isMe());

      // Demotions matter only in mode 1, where non-chairs' profiles must not be held. Modes 0 and
      // 3 need no cleanup here.
      if (dist != 1) {
         return;
      }

      // Removes clients who were chair and no longer are, except ourselves.
      for (Iterator i = was.iterator(); i.hasNext(); ) {
         ClientInfo ci = (ClientInfo)i.next();
         if (ci != null && !ci.isMe() && !is.contains(ci.getAddress())) {
            lib.deleteProfile(ci.getAddress());
         }
      }
   }

   /**
    * Handles changes to the profile distribution property.
    * @param e the property change event.
    */
   private void distributionChanged(PropertyChangeEvent e)
   {
      if (lib == null) return;
      byte dist = clients.getProperty("profile.distribution",
         (byte) 0);
      Chair chair = ChairProtocol.getChair(clients);

      // Keep the buttons in sync.
      switch (dist) {
      case 0:
	 noneBtn.setSelected(true);
	 break;
      case 1:
	 modBtn.setSelected(true);
	 break;
      case 3:
	 allBtn.setSelected(true);
	 return; // Get out here. We don't have anything to clean up.
      }

      // Remove appropriate info from the cache.
      for(Iterator i = clients.visibleIterator(); i.hasNext();) {
	 ClientInfo ci = (ClientInfo)i.next();
	 short addr = ci.getAddress();
	 if(ci.isMe()) {
	    continue;
	 }
	 switch (dist) {
	 case 0:
	    lib.deleteProfile(addr);
	    break;
	 case 1:
	    if (!chair.contains(addr)) {
	       lib.deleteProfile(addr);
	    }
	    break;
	 }
      }
   }

   /**
    * Keeps the menu up to date when the moderator label changes.
    * @param e the property change event.
    */
   private void labelChanged(PropertyChangeEvent e)
   {
      modBtn.setText(i18n.getString("ProfileModule.distMod",
         LabelProps.get(clients, "Label.Moderators")));
   }

   /**
    * Handles changes to the participant selection indicating it should enable
    * profile-related menu items.
    * @param e the participant selection event.
    */
   public void participantSelectionChanged(ParticipantSelectionEvent e)
   {
      boolean view = false;
      boolean edit = false;
      boolean sendHome = false;
      boolean sendWork = false;

      switch(e.getType()) {
      case 1: // selector acquired
	 selector = e.getParticipantSelector();
	 break;

      case 2: // selector lost
	 selector = null;
	 break;

      case 3: // selection changed
	 // This case assumes a selector was acquired earlier.
	 if (selector.getSelectedParticipantCount() == 1) {
            ClientInfo[] ci = selector.getSelectedParticipants();

            // Menu items stay hidden for participants with no profile in the library. Our own
            // entry offers Edit; any other offers View and, where present, the mail actions.
            if (ci != null && ci.length == 1
               && lib.hasProfile(ci[0].getAddress())) {
               if (ci[0].isMe()) {
                  edit = true;
               }
               else {
                  view = true;

                  short addr = ci[0].getAddress();
                  if(lib.getProfileText(addr, "email.home") != null) {
                     sendHome = true;
                  }

                  if (lib.getProfileText(addr, "email.work") != null) {
                     sendWork = true;
                  }
               }
            }
	 }
	 break;
      }

      // Update both popup and main menus.
      super.app.setInterfaceItemVisible(this,
	 ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, viewPopup, view);
      super.app.setInterfaceItemVisible(this,
	 ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, editPopup, edit);
      super.app.setInterfaceItemVisible(this,
	 ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, sendWorkPopup, sendWork);
      super.app.setInterfaceItemVisible(this,
	 ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM, sendHomePopup, sendHome);

      super.app.setInterfaceItemVisible(this,
	 ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, viewMenu, view);
      super.app.setInterfaceItemVisible(this,
	 ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, editMenu, edit);
      super.app.setInterfaceItemVisible(this,
	 ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, sendWorkMenu, sendWork);
      super.app.setInterfaceItemVisible(this,
	 ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, sendHomeMenu, sendHome);
   }
}
