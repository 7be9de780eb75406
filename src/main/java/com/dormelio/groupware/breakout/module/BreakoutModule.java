/*
 * Drives breakout-room commands for a conference through menu items rather than a panel of its
 * own. The constructor builds two parallel sets of items, one for the module menu and one for the
 * participant popup. configure(Client, Frame) must run afterwards to create the BreakoutBean and
 * attach to the client list; until then updateUI returns early and the handlers have no bean or
 * client list. Selection events from the group module set the selector field, which updateUI and
 * the do* handlers read to decide which items are visible and which participants or groups a
 * command applies to. Chair and label property changes, and group create, delete and rename
 * events, go through Debug.swingInvokeLater to refresh visibility, texts and the sorted group
 * entries in both join submenus.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.breakout.BreakoutDebug;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The Breakout module is the GUI front-end to the BreakoutBean. The module
 * tracks the group and member selections in the group module and adjusts its
 * own options and menu item availability accordingly. There is no UI of its
 * own.
 *
 */
public class BreakoutModule extends ModuleAdapter implements ParticipantSelectionListener,
   PropertyChangeListener, ClientGroupListener
{
   /**
    * The instance of the internationalization helper.
    */
   private I18n i18n = new I18n(this);

   /**
    * The number of fixed entries in the join and popup menus.
    */
   private static final int N_FIXED_ENTRIES = 3;

   // Information about the current group selection.
   private ParticipantSelector selector = null;

   // Breakout room control items for the module menu.
   private JMenu joinMenu;
   /**
    * Each menu item has a twin in the popup set below because a Swing component can sit in only
    * one parent container at a time, so both sets are created, relabelled and shown or hidden in
    * step.
    */
   private JMenuItem joinMainMenu;
   private JMenuItem joinPrivMenu;
   private JMenuItem openMenu;
   private JMenuItem closeMenu;
   private JMenuItem renameMenu;
   private JMenuItem rejoinMenu;
   private JMenuItem distMenu;

   // Breakout room control items for the module's popup menu.
   private JMenu joinPopup;
   private JMenuItem joinMainPopup;
   private JMenuItem joinPrivPopup;
   private JMenuItem openPopup;
   private JMenuItem closePopup;
   private JMenuItem renamePopup;
   private JMenuItem rejoinPopup;
   private JMenuItem distPopup;

   /**
    * Italic variant of the menu font, built once in the constructor; addItem applies it to every
    * dynamically added group entry so those entries stand apart from the fixed join entries.
    */
   private Font italic = null;
   private Frame frame = null;
   /**
    * client, clients and breakout stay null until configure(Client, Frame) sets them, which is why
    * updateUI checks clients before doing anything.
    */
   private Client client = null;
   private ClientList clients = null;
   private BreakoutBean breakout = null;
   /**
    * Distribution dialog, created on the first doDistribute call and reused on later calls, so it
    * keeps its state between openings.
    */
   private Distributor dist = null;

   /**
    * Creates the module and its menu items. The menu items created here are
    * available for addition to the menus later.
    */
   public BreakoutModule()
   {
      super("Breakout");

      // Labels here come from LabelProps with a null list because no conference exists yet;
      // updateLabels replaces every text with the conference's own labels once configure has run.
      String rm = LabelProps.get(null, "Label.Group");
      String rms = LabelProps.get(null, "Label.Groups");
      String part = LabelProps.get(null, "Label.Participants");

      // Register the breakout module with the version manager.
      VersionManager.getInstance().registerComponent(this);

      // Breakout room control items for the module menu.
      joinMenu = new CMenu(i18n.getString("BreakoutModule.joinMenu", rm));
      joinMainMenu = new CMenuItem(i18n.getString("BreakoutModule.mainRoom"));
      joinMainMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doJoinMain();
         }
      });
      joinPrivMenu = new CMenuItem(i18n.getString("BreakoutModule.privRoom", rm));
      joinPrivMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doJoinPriv();
         }
      });
      joinMenu.add(joinMainMenu);
      joinMenu.add(joinPrivMenu);
      // The two join entries and this separator are the three fixed entries counted by
      // N_FIXED_ENTRIES; addItem always inserts group entries after them, and removeItem never
      // looks before index 3.
      joinMenu.addSeparator();
      openMenu = new CMenuItem(i18n.getString("BreakoutModule.createRoom", rm));
      openMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doCreateRoom();
         }
      });
      closeMenu = new CMenuItem(i18n.getString("BreakoutModule.close", rm));
      closeMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doDeleteRoom();
         }
      });
      renameMenu = new CMenuItem(i18n.getString("BreakoutModule.renameRoom", rm));
      renameMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doRenameRoom();
         }
      });
      rejoinMenu = new CMenuItem(i18n.getString("BreakoutModule.rejoin", rm));
      rejoinMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Calls the bean directly, so this item relies on configure having created it.
            breakout.rejoin();
         }
      });
      distMenu = new CMenuItem(i18n.getString("BreakoutModule.distribute", rms, part));
      distMenu.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doDistribute();
         }
      });

      // Breakout room control items for the module popup menu.
      joinPopup = new CMenu(i18n.getString("BreakoutModule.joinMenu", rm));
      joinMainPopup = new CMenuItem(i18n.getString("BreakoutModule.mainRoom"));
      joinMainPopup.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doJoinMain();
         }
      });
      joinPrivPopup = new CMenuItem(i18n.getString("BreakoutModule.privRoom", rm));
      joinPrivPopup.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doJoinPriv();
         }
      });
      joinPopup.add(joinMainPopup);
      joinPopup.add(joinPrivPopup);
      joinPopup.addSeparator();
      openPopup = new CMenuItem(i18n.getString("BreakoutModule.createRoom", rm));
      openPopup.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doCreateRoom();
         }
      });
      closePopup = new CMenuItem(i18n.getString("BreakoutModule.close", rm));
      closePopup.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doDeleteRoom();
         }
      });
      renamePopup = new CMenuItem(i18n.getString("BreakoutModule.renameRoom", rm));
      renamePopup.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doRenameRoom();
         }
      });
      rejoinPopup = new CMenuItem(i18n.getString("BreakoutModule.rejoin", rm));
      rejoinPopup.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            breakout.rejoin();
         }
      });
      distPopup = new CMenuItem(i18n.getString("BreakoutModule.distribute", rms, part));
      distPopup.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doDistribute();
         }
      });

      // Family and size come from an existing menu item so group entries match the rest of the
      // menu apart from the italic style.
      Font menuFont = joinPrivMenu.getFont();
      italic = new Font(menuFont.getName(), Font.ITALIC, menuFont.getSize());

      // Registering as a selection listener is what routes the group module's selection events to
      // participantSelectionChanged.
      registerModuleType(ModularApp.MOD_HIDDEN);
      registerSelectionListener(this);
      registerTitleAndMnemonic(i18n.getString("BreakoutModule.title"));
   }

   /**
    * Throw an inapplicable exception because this module cannot be used when
    * there is no conference connection and no client. The {@link
    * #configure(Client, Frame)} method effectively <em>configures</em> the
    * module for use.
    */
   public void configure() throws ModuleInapplicableException
   {
      // Always thrown, so the no-argument path never leaves the module usable; only
      // configure(Client, Frame) does.
      throw new ModuleInapplicableException("The breakout module is irrelevant outside of a conference.");
   }

   /**
    * Configure the Breakout Module for use in the conference client and
    * connection given.
    */
   public void configure(Client theClient, Frame top)
   {
      // The bean is given its client and frame before setBean is called, and the client list is
      // fetched from the client before any listeners are attached to it.
      this.frame = top;
      this.breakout = new BreakoutBean();
      breakout.setClient(theClient);
      breakout.setAppFrame(top);
      setBean(breakout);
      this.client = theClient;
      this.clients = client.getClientList();
      // propertyChange sends the chair property to updateUI and the four label properties to
      // updateLabels; the client group listener feeds clientGroupCreated, clientGroupDeleted and
      // clientGroupRenamed, which keep the join submenus' group entries in sync.
      clients.addPropertyChangeListener("chair", this);
      client.addClientGroupListener(this);
      clients.addPropertyChangeListener("Label.group", this);
      clients.addPropertyChangeListener("Label.groups", this);
      clients.addPropertyChangeListener("Label.Groups", this);
      clients.addPropertyChangeListener("Label.participants", this);

      // Runs now that clients is set, so every text switches from the default labels to this
      // conference's labels.
      updateLabels();
   }

   /**
    * Remember the new group module selection for controlling breakout room
    * commands and update the UI components to reflect the new selection.
    */
   public void participantSelectionChanged(ParticipantSelectionEvent e)
   {
      // Type 1 stores the new selector and type 2 clears it; any other type keeps the previous
      // selection but still refreshes visibility.
      switch (e.getType())
      {
      case 1:
         selector = e.getParticipantSelector();
         break;
      case 2:
         selector = null;
         break;
      default:
         break;
      }
      updateUI();
   }

   /**
    * Monitor chair status and label changes, updating the UI components
    * accordingly.
    */
   public void propertyChange(PropertyChangeEvent e)
   {
      // Only "chair" refreshes visibility; every other property this module registers for is a
      // label, so the else branch serves all four label names. Both updates are deferred through
      // Debug.swingInvokeLater.
      if (e.getPropertyName().equals("chair"))
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               updateUI();
            }
         });
      }
      else
      {
         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               updateLabels();
            }
         });
      }
   }

   /**
    * Update module interface items, including the popup menu items and the
    * module menu items, to reflect the current state of the client, chair,
    * and selection.
    */
   public void updateUI()
   {
      // Before configure there is no client list or chair to consult, so nothing is changed.
      if (clients == null)
      {
         return;
      }

      Chair chair = ChairProtocol.getChair(clients);
      int nUsers      = 0,
          nGroups     = 0;

      // Without a selection both counts stay 0, so only the chair-wide items can become visible.
      if (selector != null)
      {
         nUsers = selector.getSelectedParticipantCount();
         nGroups = selector.getSelectedGroupCount();
      }

      // Every flag requires this client to be chair. Example: two participants and no groups
      // selected shows join only; no participants and one group shows close and rename; three
      // groups shows close alone; a mix of participants and groups shows neither join nor close.
      // Create appears whenever a selector is set, distribute and rejoin whenever this client is
      // chair.
      boolean showChair  = chair.isMe(),
              showMenu   = chair.isMe() && selector != null,
              showJoin   = chair.isMe() && nUsers > 0  && nGroups == 0,
              showClose  = chair.isMe() && nUsers == 0 && nGroups > 0,
              showRename = chair.isMe() && nUsers == 0 && nGroups == 1;

      // Each item and its popup twin receive the same flag, so the module menu and the participant
      // popup always offer the same commands.
      app.setInterfaceItemVisible(this, ModularApp.UI_MENU,
                                  ModularApp.UI_ACTION_ITEM, openMenu, showMenu);
      app.setInterfaceItemVisible(this, ModularApp.UI_MENU,
                                  ModularApp.UI_ACTION_ITEM, distMenu, showChair);
      app.setInterfaceItemVisible(this, ModularApp.UI_MENU,
                                  ModularApp.UI_ACTION_ITEM, rejoinMenu, showChair);
      app.setInterfaceItemVisible(this, ModularApp.UI_MENU,
                                  ModularApp.UI_ACTION_ITEM, closeMenu, showClose);
      app.setInterfaceItemVisible(this, ModularApp.UI_MENU,
                                  ModularApp.UI_ACTION_ITEM, joinMenu, showJoin);
      app.setInterfaceItemVisible(this, ModularApp.UI_MENU,
                                  ModularApp.UI_ACTION_ITEM, renameMenu, showRename);
      app.setInterfaceItemVisible(this, ModularApp.UI_PARTICIPANT_MENU,
                                  ModularApp.UI_ACTION_ITEM, openPopup, showMenu);
      app.setInterfaceItemVisible(this, ModularApp.UI_PARTICIPANT_MENU,
                                  ModularApp.UI_ACTION_ITEM, distPopup, showChair);
      app.setInterfaceItemVisible(this, ModularApp.UI_PARTICIPANT_MENU,
                                  ModularApp.UI_ACTION_ITEM, rejoinPopup, showChair);
      app.setInterfaceItemVisible(this, ModularApp.UI_PARTICIPANT_MENU,
                                  ModularApp.UI_ACTION_ITEM, closePopup, showClose);
      app.setInterfaceItemVisible(this, ModularApp.UI_PARTICIPANT_MENU,
                                  ModularApp.UI_ACTION_ITEM, joinPopup, showJoin);
      app.setInterfaceItemVisible(this, ModularApp.UI_PARTICIPANT_MENU,
                                  ModularApp.UI_ACTION_ITEM, renamePopup, showRename);

      // Close follows the selection's plurality: more than one selected group uses the plural
      // group label, otherwise the singular. Distribute is relabelled too, since the labels it
      // uses may have changed.
      String desc;
      if (nGroups > 1)
      {
         desc = LabelProps.get(clients, "Label.Groups");
      }
      else
      {
         desc = LabelProps.get(clients, "Label.Group");
      }
      String rms = LabelProps.get(clients, "Label.Groups");
      String part = LabelProps.get(clients, "Label.Participants");
      closePopup.setText(i18n.getString("BreakoutModule.close", desc));
      closeMenu.setText(i18n.getString("BreakoutModule.close", desc));
      distPopup.setText(i18n.getString("BreakoutModule.distribute", rms, part));
      distMenu.setText(i18n.getString("BreakoutModule.distribute", rms, part));
   }

   /**
    * Update module interface labels.
    */

   private void updateLabels()
   {
      // Defaults to 1 so that with no selection the close items use the singular label.
      int nGroups = 1;
      String rm   = LabelProps.get(clients, "Label.Group");
      String rms  = LabelProps.get(clients, "Label.Groups");
      String part = LabelProps.get(clients, "Label.Participants");

      if (selector != null)
      {
         nGroups = selector.getSelectedGroupCount();
      }

      // Every text is rebuilt from the current labels in both item sets, not only those whose
      // label changed.
      joinMenu.setText(i18n.getString("BreakoutModule.joinMenu", rm));
      joinPrivMenu.setText(i18n.getString("BreakoutModule.privRoom", rm));
      openMenu.setText(i18n.getString("BreakoutModule.createRoom", rm));
      rejoinMenu.setText(i18n.getString("BreakoutModule.rejoin", rm));
      distMenu.setText(i18n.getString("BreakoutModule.distribute", rms, part));
      renameMenu.setText(i18n.getString("BreakoutModule.renameRoom", rm));
      joinPopup.setText(i18n.getString("BreakoutModule.joinMenu", rm));
      joinPrivPopup.setText(i18n.getString("BreakoutModule.privRoom", rm));
      openPopup.setText(i18n.getString("BreakoutModule.createRoom", rm));
      rejoinPopup.setText(i18n.getString("BreakoutModule.rejoin", rm));
      distPopup.setText(i18n.getString("BreakoutModule.distribute", rms, part));
      renamePopup.setText(i18n.getString("BreakoutModule.renameRoom", rm));

      // Same plurality rule as updateUI, so either method leaves the close items with the same
      // text for a given selection.
      if (nGroups > 1)
      {
         closePopup.setText(i18n.getString("BreakoutModule.close", rms));
         closeMenu.setText(i18n.getString("BreakoutModule.close", rms));
      }
      else
      {
         closePopup.setText(i18n.getString("BreakoutModule.close", rm));
         closeMenu.setText(i18n.getString("BreakoutModule.close", rm));
      }

      // The module title takes the plural group label; the call is skipped while app is still
      // null.
      if (app != null)
      {
          app.setModuleTitle(this, rms);
      }
   }

   private void doJoinMain()
   {
      // The selection is read at the moment the command runs; an empty participant list makes the
      // command do nothing.
      ClientInfo[] who = selector.getSelectedParticipants();

      if (who.length == 0)
      {
         return;
      }

      // The main room is looked up by its fixed group ID rather than by name, which is also why
      // the group event handlers skip it.
      breakout.join(clients.getClientGroup(JinxAddress.MAIN_GROUP), who);
   }

   private void doJoinPriv()
   {
      ClientInfo[] who = selector.getSelectedParticipants();

      if (who.length == 0)
      {
         return;
      }

      // Passes no name, the selected participants and true, where doCreateRoom passes a name, no
      // participants and false.
      breakout.create(null, who, true);
   }

   private void doJoin(ActionEvent e)
   {
      // Invoked by the dynamic group entries; addItem sets each entry's action command to its
      // group name, so the group is looked up by that name.
      ClientInfo[] who = selector.getSelectedParticipants();

      if (who.length == 0)
      {
         return;
      }

      // Any failure in the lookup or the join is reported through Debug.exception rather than
      // thrown out of the menu's action handler.
      try
      {
         ClientGroup grp = clients.getClientGroup(e.getActionCommand());
         breakout.join(grp, who);
      }
      catch (Exception ex)
      {
         Debug.exception(this, "doJoin", ex, true);
      }
   }

   private void doCreateRoom()
   {
      // The prompt uses the lowercase group label and the title the capitalized one.
      String name = ModalDialog.showInputDialog(frame,
                                                i18n.getString("BreakoutModule.createPrompt",
                                                               LabelProps.get(clients, "Label.group")),
                                                           i18n.getString("BreakoutModule.createTitle",
                                                                          LabelProps.get(clients, "Label.Group")),
                                                           ModalDialog.PLAIN_MESSAGE);

      // A null result ends the command, as does a name that is empty after trimming, so no room is
      // created with a blank name.
      if (name == null)
      {
         return;
      }

      name = name.trim();

      if (name.equals(""))
      {
         return;
      }

      // The new room starts with an empty participant array.
      ClientInfo[] who = new ClientInfo[0];

      breakout.create(name, who, false);
   }

   private void doDeleteRoom()
   {
      // All selected groups go to the bean in one call; nothing happens when none are selected.
      ClientGroup[] which = selector.getSelectedGroups();

      if (which.length == 0)
      {
         return;
      }

      breakout.delete(which);
   }

   private void doRenameRoom()
   {
      // Only the first selected group is renamed; updateUI shows rename only when exactly one
      // group and no participants are selected. The group's current name prefills the dialog.
      ClientGroup[] which = selector.getSelectedGroups();
      String oldName = which[0].getName();
      String name = ModalDialog.showInputDialog(frame,
                                                i18n.getString("BreakoutModule.renamePrompt",
                                                               LabelProps.get(clients, "Label.group")),
                                                                                i18n.getString("BreakoutModule.renameTitle",
                                                                                               LabelProps.get(clients, "Label.Group")),
                                                                                ModalDialog.PLAIN_MESSAGE,
                                                                                oldName);

      // Same null and blank-name handling as doCreateRoom.
      if (name == null)
      {
         return;
      }

      name = name.trim();

      if (name.equals(""))
      {
         return;
      }

      // The join submenu entries are updated by clientGroupRenamed, not here.
      breakout.rename(which[0], name);
   }

   private void doDistribute()
   {
      // Packing and positioning relative to the frame happen only when the dialog is first
      // created.
      if (dist == null)
      {
         dist = new Distributor(frame, i18n.getString("Distributor.title"), breakout, clients);
         dist.pack();
         dist.setLocationRelativeTo(frame);
      }

      dist.show();
   }

   public void clientGroupCreated(ClientGroupEvent e)
   {
      // The name is captured in a final local so the deferred Runnable can use it.
      final String name = e.getGroupName();

      // The main group has its own fixed join entry, so it never gets a dynamic one; the delete
      // and rename handlers make the same check.
      if (e.getGroupID() == JinxAddress.MAIN_GROUP)
      {
         return;
      }

      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            // Added to both join submenus so the menu and the popup list the same groups.
            addItem(joinMenu, name);
            addItem(joinPopup, name);
         }
      });
   }

   public void clientGroupDeleted(ClientGroupEvent e)
   {
      final String name = e.getGroupName();

      if (e.getGroupID() == JinxAddress.MAIN_GROUP)
      {
         return;
      }

      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            removeItem(joinMenu, name);
            removeItem(joinPopup, name);
         }
      });
   }

   public void clientGroupRenamed(ClientGroupEvent e)
   {
      final String oldName = e.getPreviousGroupName();
      final String newName = e.getGroupName();

      if (e.getGroupID() == JinxAddress.MAIN_GROUP)
      {
         return;
      }

      Debug.swingInvokeLater(new Runnable()
      {
         public void run()
         {
            // Removing and re-adding, rather than changing the entry's text, puts the renamed
            // entry at its sorted position and gives it an action command with the new name.
            removeItem(joinMenu, oldName);
            removeItem(joinPopup, oldName);
            addItem(joinMenu, newName);
            addItem(joinPopup, newName);
         }
      });
   }

   public void clientGroupChanged(ClientGroupEvent e)
   {
   }

   private void addItem(JMenu menu, String name)
   {
      // The action command carries the group name that doJoin looks up.
      JMenuItem item = new JMenuItem(name);
      // The search covers only indices from N_FIXED_ENTRIES to the last item, so the fixed entries
      // and the separator are never compared.
      int       lo = N_FIXED_ENTRIES,
                hi = menu.getItemCount() - 1;

      item.setActionCommand(name);
      item.setFont(italic);
      item.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            doJoin(e);
         }
      });

      // Binary search for the sorted insertion point after the fixed entries.
      while (lo <= hi)
      {
         // Example: fixed entries at 0 to 2, Alpha at 3 and Delta at 4, inserting Beta. lo is 3
         // and hi is 4; mid 3 compares above Alpha so lo becomes 4; mid 4 compares below Delta so
         // hi becomes 3; the loop ends with lo 4, between the two.
         int mid = (hi + lo) >> 1;
         JMenuItem test = menu.getItem(mid);
         int cmp = name.compareTo(test.getText());

         // Equal names move hi down, so a duplicate lands before the existing entry. Ordering is
         // String.compareTo, which is case-sensitive and puts uppercase before lowercase.
         if (cmp > 0)
         {
            lo = mid + 1;
         }
         else
         {
            hi = mid - 1;
         }
      }

      // lo equal to the item count means the name sorts after every entry, so it is appended;
      // otherwise it is inserted at lo, shifting later entries down.
      if (lo >= menu.getItemCount())
      {
         if (BreakoutDebug.UI.show())
         {
            Debug.message(this, "addItem", "Add '" + item.getText() + "' at end of menu (" +
                          menu.getItemCount() + " items)");
         }

         menu.add(item);
      }
      else
      {
         if (BreakoutDebug.UI.show())
         {
            Debug.message(this, "addItem", "Insert '" + item.getText() + "' at position " +
                          lo + " of menu (" + menu.getItemCount() + " items)");
         }

         menu.insert(item, lo);
      }
   }

   private void removeItem(JMenu menu, String name)
   {
      // Linear scan past the fixed entries, matching on displayed text; only the first match is
      // removed, so with duplicate names one entry stays.
      for (int i = N_FIXED_ENTRIES; i < menu.getItemCount(); i++)
      {
         JMenuItem item = menu.getItem(i);

         if (name.equals(item.getText()))
         {
            menu.remove(i);

            return;
         }
      }
   }
}
