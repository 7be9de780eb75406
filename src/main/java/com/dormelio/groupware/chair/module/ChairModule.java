package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This module interacts with the user interface to provide access to the
 * distance learning chair facility.  It offers the chair menu items to
 * remove participants, to give or take the moderator role and to lock out
 * new participants.
 */
public class ChairModule extends ModuleAdapter implements ActionListener, ItemListener,  PropertyChangeListener, ParticipantSelectionListener
{
   // Helper object.
   I18n i18n = new I18n(this);

   /** Menu item for removing participants from a conference. */
   JMenuItem remove = new CMenuItem();

   /** Menu item for the passing the moderator role to someone else. */
   JMenuItem give = new CMenuItem();

   /** Menu item for taking the moderator role from someone else. */
   JMenuItem take = new CMenuItem();

   /** Menu item for removing participants from a conference. */
   JMenuItem removePopup = new CMenuItem();

   /** Menu item for the passing the moderator role to someone else. */
   JMenuItem givePopup = new CMenuItem();

   /** Menu item for taking the moderator role from someone else. */
   JMenuItem takePopup = new CMenuItem();
   
   /** Menu item to lock out new participants. */
   JCheckBoxMenuItem unlocked = new CCheckBoxMenuItem();

   /** Chair module bean that does most of this module's work. */
   ChairBean chairBean = null;

   /** Client that this module uses conference. */
   Client client = null;

   /** List of clients in session */
   ClientList clients = null;

   /** Panel title */
   String title = i18n.getString("ChairModule.title");

   /** The interface to the ParticipantList */
   ParticipantSelector selector = null;

  /** Flag to indicate that events should be ignored. */
  boolean recursive = false;

  /**
    * This is the constructor for this module.  It creates the GUI and assigns
    * any listeners that it needs to assign.
    */
   public ChairModule()
   {
      super("Chair");

      VersionManager.getInstance().registerComponent(this);

      // Setup the menus for the chair facilities.
      registerModuleType(ModularApp.MOD_HIDDEN);
      // This is the default title; updateLabels later replaces it with the moderator label through
      // setTitle.
      registerTitleAndMnemonic(title);
      registerSelectionListener(this);
      remove.addActionListener(this);
      give.addActionListener(this);
      take.addActionListener(this);
      removePopup.addActionListener(this);
      givePopup.addActionListener(this);
      takePopup.addActionListener(this);
      // Checked means new participants are allowed, matching an unset "chair.locked" read as
      // false; it is set before the listener is added so no property write happens here.
      unlocked.setState(true);
      unlocked.addItemListener(this);
   }

   /**
    * This method allows this module to configure itself in a stand-alone
    * configuration. Since, this module must be associated with a conference to
    * work, this method will throw an exception.
    *
    * @exception                   com.dormelio.groupware.ModuleInapplicableException
    */
   public void configure() throws ModuleInapplicableException
   {
      // Always throws: the module needs a conference client to do anything.
      throw new ModuleInapplicableException("The " + getClass().getName()
         + " module is irrelevant outside of a conference.");
   }

   /**
    * This method configures this module with the client connection and the
    * top level window frame that owns this module's forms.
    *
    * @param    client             Client connection to the server.
    * @param    top                The top-level window frame for this module's
    *                              forms.
    * @see                         java.awt.Frame
    */
   public void configure(Client client, Frame top)
   {
      // Initialize all of the variables.
      chairBean = new ChairBean();
      // The bean raises its confirmation dialogs over this frame.
      chairBean.setAppFrame(top);
      chairBean.setClient(client);
      setBean(chairBean);
      this.client = client;
      // Must be set before the listeners and updateLabels below, which all read clients.
      clients = client.getClientList();
      // Listen to various events that might effect the mod. panel changing
      // names.
      clients.addPropertyChangeListener("chair", this);
      // Keeps the checkbox in step when the lock is changed elsewhere.
      clients.addPropertyChangeListener("chair.locked", this);
      // These names must match the ones tested in propertyChange, or a label change only triggers
      // updateUI.
      clients.addPropertyChangeListener("Label.Moderator", this);
      clients.addPropertyChangeListener("Label.Participants", this);
      clients.addPropertyChangeListener("Label.Participant", this);
      clients.addPropertyChangeListener("Label.Session", this);
      // Set labels in menus etc.
      updateLabels();

   }

   /**
    * Gets the title for this module.
    *
    * @return  This object's title string
    *
    */
   public String getTitle() {
      return title;
   }

   /**
    * Sets this module's title.
    *
    * @param newTitle  The title this object should use
    */
   public void setTitle(String newTitle) {
      title = newTitle;
      // Before the module is attached app is null; the title is still kept for later.
      if (null != app) app.setModuleTitle(this, title);
   }


   /**
    * This method handles the actions events generated from the menu items for
    * these these facilities.  The actions are passed on to the chair bean
    * after the user has decided whether they in fact want to perform the action.
    * The chair bean handles both the client-server protocol and the check
    * whether this client has the chair.
    *
    * @param    e                  The action event that contains the object that
    *                              generated the event.
    * @see                         java.awt.event.ActionEvent
    */
   public void actionPerformed(ActionEvent e)
   {
      ClientInfo [] who = null;
      Object src = e.getSource();

      // Read up front but used only by the take branch.
      Chair chairofrecord = ChairProtocol.getChairOfRecord(clients);

      // With no selector attached nobody is selected, so every action ends in a "select" error.
      if (selector == null)
         who = new ClientInfo[0];
      else
         who = selector.getSelectedParticipants();
      if (src == remove || src == removePopup)
      {
         if (who.length == 0)
         {
            ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, remove,
               i18n.getString("ChairModule.removeSelectReqd", LabelProps.get(clients, "Label.participant")),
               i18n.getString("ChairModule.removeTitle", LabelProps.get(clients, "Label.participant")),
               JOptionPane.ERROR_MESSAGE);
            return;
         }

         // Selecting oneself refuses the whole batch before any confirmation is asked.
         for (int i = 0; i < who.length; i++) {
           if (who[i].isMe())
           {
              ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, remove,
                 i18n.getString("ChairModule.selfRemove"),
                 i18n.getString("ChairModule.removeTitle", LabelProps.get(clients, "Label.participant")),
                 JOptionPane.ERROR_MESSAGE);
              return;
           }
         }
         // The bean asks again for each participant and checks that this client holds the chair.
         chairBean.removeParticipants(who, true);
     }
      else if (src == give || src == givePopup)
      {
         // Giving the chair needs exactly one selected participant.
         if (who.length!=1)
         {
            ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, remove,
                     i18n.getString("ChairModule.giveSelectReqd", LabelProps.get(clients, "Label.moderator"),
                                    LabelProps.get(clients, "Label.participant")),
                     i18n.getString("ChairModule.giveTitle", LabelProps.get(clients, "Label.moderator")),
                     JOptionPane.ERROR_MESSAGE);
            return;
         }
         chairBean.giveChair(who[0], true);
      }
      else if (src == take || src == takePopup)
      {
         if (who.length != 1)
         {
            ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, remove,
                     i18n.getString("ChairModule.takeSelectReqd", LabelProps.get(clients, "Label.moderator"),
                                    LabelProps.get(clients, "Label.participant")),
                     i18n.getString("ChairModule.takeTitle", LabelProps.get(clients, "Label.moderator")),
                     JOptionPane.ERROR_MESSAGE);
            return;
         }
         // Checked here so the user sees why; the bean would otherwise ignore the request
         // silently.
         if (chairofrecord.contains(who[0].getAddress()))
         {
            ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, remove,
                     i18n.getString("ChairModule.takeChairOfRecord", LabelProps.get(clients, "Label.moderator"),  who[0].getDisplayName()),
                     i18n.getString("ChairModule.takeTitle", LabelProps.get(clients, "Label.moderator")),
                     JOptionPane.ERROR_MESSAGE);
            return;
         }
         chairBean.takeChair(who[0]);
      }
   }
   
   /**
    * This method handles item events, namely item state changes.  The state
    * of <i>unlocked</i> is stored as the "chair.locked" client list property
    * when it differs from the current one.
    * 
    * @param e   The item event.
    */
   public void itemStateChanged(ItemEvent e) {
      // The flag is raised while propertyChange mirrors the server state into the checkbox, so
      // that echo is not written back as a new lock request.
      if (recursive) return;
      recursive = true;
    
      // The checkbox means "allow new participants", so locked is its inverse.
      boolean newLocked = ! unlocked.getState();
      boolean wasLocked = clients.getProperty("chair.locked", false);
      
      // Writing only on a real difference avoids a property change that would echo back here.
      if (newLocked != wasLocked) {
         clients.setProperty("chair.locked", newLocked);
      }
      
      recursive = false;
   }

   /**
    * This method is responsible for monitoring changes in the chair, the
    * lock state and the conference labels.
    *
    * @param    e                 The property change event that indicates what
    *                             property has changed and include the new and
    *                             old values.
    * @see                        java.beans.PropertyChangeEvent
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      String nm = e.getPropertyName();
      if (nm.equals("chair.locked")) {
         // The current property is read rather than the event value, then applied on the event
         // thread.
         final boolean open = ! clients.getProperty("chair.locked", false);
         Debug.swingInvokeLater(new Runnable() { public void run() {
            recursive = true;
            unlocked.setState(open);
            recursive = false;
         }});
      } else if (nm.equals("Label.Moderator")
         || nm.equals("Label.Participants")
         || nm.equals("Label.Participant")
         || nm.equals("Label.Session"))
      {
         updateLabels();
      }
      // Runs for every event, including "chair", so menu items appear or vanish as the chair
      // moves.
      updateUI();
      super.propertyChange(e);
   }

   /**
    * This method interacts with the participant list to check for changes
    * in the selection state of the participants.
    *
    * @param    e                  The particpat selection event that caused
    *                              this method to be called.
    */
    public void participantSelectionChanged(ParticipantSelectionEvent e)
   {
      ChairProtocol.getChair(client);
      ChairProtocol.getChairOfRecord(client);
      switch (e.getType())
      {
         case 1: // selector attached
            selector = e.getParticipantSelector();
            break;
         case 2: // selector detached
            selector = null;
            break;
      }
      // A new selector or a detach changes the selection count used for enablement.
      updateUI();
   }

   /**
    * This method calls app interface methods to add/remove interface items.
    * It updates enablement of interface items.
    */
   public void updateUI()
   {
      // The selector and the chair are read when this runs on the event thread, not when updateUI
      // is called.
      Debug.swingInvokeLater(new Runnable() { public void run() {
      int num = 0;
      Chair chair = ChairProtocol.getChair(client);

      if (selector != null)
         num = selector.getSelectedParticipantCount();

      // With three selected, remove is enabled but give and take are not; they need exactly one.
      remove.setEnabled(num > 0);
      give.setEnabled(num == 1);
      take.setEnabled(num == 1);

      // Menu items (1) and popup items (3) all go into section 2.
      if (chair.isMe())
      {
         // While holding the chair, the module title shows the moderator label.
         String chairDesc = LabelProps.get(clients, "Label.Moderator");
         app.addInterfaceItem(ChairModule.this, ModularApp.UI_MENU,
               ModularApp.UI_ACTION_ITEM,
               give);
         app.addInterfaceItem(ChairModule.this, ModularApp.UI_MENU,
               ModularApp.UI_ACTION_ITEM,
               take);
         app.addInterfaceItem(ChairModule.this, ModularApp.UI_MENU,
               ModularApp.UI_ACTION_ITEM,
               remove);
         app.addInterfaceItem(ChairModule.this, ModularApp.UI_MENU,
            ModularApp.UI_ACTION_ITEM,
            unlocked);
         app.setModuleTitle(ChairModule.this, chairDesc);
      }
      else
      {
         // A client without the chair loses every menu item, the lock checkbox included.
         app.removeInterfaceItem(ChairModule.this, ModularApp.UI_MENU,
               ModularApp.UI_ACTION_ITEM,
               give);
         app.removeInterfaceItem(ChairModule.this, ModularApp.UI_MENU,
               ModularApp.UI_ACTION_ITEM,
               take);
         app.removeInterfaceItem(ChairModule.this, ModularApp.UI_MENU,
               ModularApp.UI_ACTION_ITEM,
               remove);
         app.removeInterfaceItem(ChairModule.this, ModularApp.UI_MENU,
            ModularApp.UI_ACTION_ITEM,
            unlocked);
      }

      // Popup give and take need the chair and exactly one selection; popup remove needs the chair
      // and at least one.
      if (chair.isMe() && num == 1)
      {
         app.addInterfaceItem(ChairModule.this,
               ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM,
               givePopup);
         app.addInterfaceItem(ChairModule.this,
               ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM,
               takePopup);
      }
      else
      {
         app.removeInterfaceItem(ChairModule.this,
               ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM,
               givePopup);
         app.removeInterfaceItem(ChairModule.this,
               ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM,
               takePopup);
      }

      if (chair.isMe() && num > 0)
      {
         app.addInterfaceItem(ChairModule.this,
               ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM,
               removePopup);
      }
      else
      {
         app.removeInterfaceItem(ChairModule.this,
               ModularApp.UI_PARTICIPANT_MENU, ModularApp.UI_ACTION_ITEM,
               removePopup);
      }
   }});
   }

   /**
    * Updates the conference labels and anything else that is dependent on them.
    */
   private void updateLabels()
   {
      Runnable run = new Runnable() { public void run()
      {
         // setTitle also pushes the title to the application once one is attached.
         setTitle(LabelProps.get(clients, "Label.Moderator"));
         remove.setText(i18n.getString("ChairModule.removeMenu", LabelProps.get(clients, "Label.Participant")));
         give.setText(i18n.getString("ChairModule.giveChairMenu", LabelProps.get(clients, "Label.Moderator")));
         take.setText(i18n.getString("ChairModule.takeChairMenu", LabelProps.get(clients, "Label.Moderator")));
         removePopup.setText(i18n.getString("ChairModule.removeMenu", LabelProps.get(clients, "Label.Participant")));
         givePopup.setText(i18n.getString("ChairModule.giveChairMenu", LabelProps.get(clients, "Label.Moderator")));
         takePopup.setText(i18n.getString("ChairModule.takeChairMenu", LabelProps.get(clients, "Label.Moderator")));
         unlocked.setText(i18n.getString("ChairModule.allowNewParticipants",
          LabelProps.get(clients, "Label.Participants"), LabelProps.get(clients, "Label.Session")));
      }};
      // Run inline on the event thread so the labels are set before the caller continues;
      // otherwise queued.
      if (SwingUtilities.isEventDispatchThread())
         run.run();
      else
         Debug.swingInvokeLater(run);
   }


}
