/*
 * A Swing dialog that lets the user sort the main group's visible participants into breakout
 * rooms. Its three radio choices are redistributing through the breakout bean, filling a given
 * number of rooms, or making rooms of a given size. For the last two, distNPeople works out a room
 * count and calls distNGroups, which deals clients out round-robin into rooms named "<root> 1",
 * "<root> 2" and so on. execute then creates each missing room or joins clients into an existing
 * one. Moderators, taken as the chair's members, are skipped unless the check box is ticked.
 */
package com.dormelio.groupware.breakout.module;

import java.awt.GridBagConstraints;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Presents the user with choices for automatically breaking
 * out participants into individual groups.
 */

public class Distributor extends EasyDialog implements ItemListener, ActionListener {

  /**
   * Looks up localized strings for this dialog; some keys take an argument that fills in a
   * client-list-specific term.
   */
  private static I18n i18n = new I18n(com.dormelio.groupware.breakout.module.Distributor.class);

  /**
   * Receives the redist, create and join calls that carry out the chosen distribution.
   */
  private BreakoutBean breakout;
  /**
   * Supplies the main group, existing rooms by name, the chair and the label terms shown in the
   * dialog.
   */
  private ClientList clients;

  /**
   * Holds the plan for one target room: the existing group, or null if the room must be created,
   * how many counted clients it already holds, and the clients to be added.
   */
  class DistInfo {
    public int count = 0;
    public ClientGroup grp = null;
    /**
     * Holds ClientInfo objects; execute turns it into an array for the breakout calls.
     */
    public ArrayList who = new ArrayList();

    /**
     * With a null group the count stays 0, so a room still to be created counts as empty. Passing
     * a null chair counts moderators too.
     */
    public DistInfo (ClientGroup grp, Chair chair) {
      if (grp != null) {
        this.grp = grp;
        this.count = getCount(grp, chair);
      }
    }
  }

  JPanel centerPanel = new JPanel();
  BorderLayout centerLayout = new BorderLayout();
  JButton cancelButton = new JButton();
  JButton okButton = new JButton();
  JPanel distPanel = new JPanel();
  JRadioButton last = new JRadioButton();
  JRadioButton nGroups = new JRadioButton();
  JRadioButton nPeople = new JRadioButton();
  GridLayout distLayout = new GridLayout();
  FlowLayout distItemLayout = new FlowLayout();
  JPanel lastPanel = new JPanel();
  JPanel nGroupsPanel = new JPanel();
  JPanel nPeoplePanel = new JPanel();
  JTextField nGroupsCount = new JTextField();
  JLabel nGroupsAfterLabel = new JLabel();
  JTextField nPeopleCount = new JTextField();
  JLabel nPeopleAfterLabel = new JLabel();
  JPanel optionPanel = new JPanel();
  TitledBorder optionBorder;
  TitledBorder distBorder;
  JCheckBox inclModerators = new JCheckBox();
  GridBagLayout optionLayout = new GridBagLayout();
  JLabel roomNameLabel = new JLabel();
  JTextField roomName = new JTextField();
  /**
   * Makes the three distribution choices mutually exclusive.
   */
  ButtonGroup grp = new ButtonGroup();

  /**
   * Creates a new distributor dialog.
   *
   * @param owner the parent frame
   * @param title the title of the dialog
   * @param brk the breakout bean
   * @param cl the client list
   */
  public Distributor(Frame owner, String title, BreakoutBean brk, ClientList cl) {
    super(owner, title);
    this.breakout = brk;
    this.clients = cl;

    // Any failure while building the components is only printed, so the dialog is still built,
    // possibly incomplete.
    try {
      this.jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates a new distributor dialog.
   *
   * @param owner the parent dialog
   * @param title the title of the dialog
   * @param brk the breakout bean
   * @param cl the client list
   */
  public Distributor(Dialog owner, String title, BreakoutBean brk, ClientList cl) {
    super(owner, title);
    this.breakout = brk;
    this.clients = cl;

    try {
      this.jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Initialize the components for the dialog.
   *
   * @throws Exception if something goes wrong
   */
  private void jbInit() throws Exception {
    optionBorder = BorderFactory.createTitledBorder(i18n.getString("Distributor.optionTitle"));
    distBorder = BorderFactory.
                 createTitledBorder(i18n.getString("Distributor.distTitle", "Participants"));
    centerLayout.setVgap(6);
    centerPanel.setLayout(centerLayout);
    cancelButton.setText(i18n.getString("Distributor.cancel"));
    okButton.setText(i18n.getString("Distributor.ok"));
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    distLayout.setColumns(1);
    distLayout.setRows(0);
    distLayout.setVgap(6);
    distPanel.setLayout(distLayout);
    // The label argument here is only a placeholder; show() replaces this text, the border title
    // and the check box text with terms from the client list.
    last.setText(i18n.getString("Distributor.last", "breakout room"));
    nGroups.setText("");
    nPeople.setText("");
    // The listeners are registered before last is selected, so itemStateChanged runs once now and
    // the room-name controls start disabled.
    last.addItemListener(this);
    nGroups.addItemListener(this);
    nPeople.addItemListener(this);
    last.setSelected(true);
    nGroups.setText(i18n.getString("Distributor.nGroupsBefore"));
    nGroupsCount.setPreferredSize(new Dimension(30, 20));
    nGroupsCount.setRequestFocusEnabled(true);
    // Both count fields start at 4, which passes the minimum-of-2 check in actionPerformed.
    nGroupsCount.setText("4");
    nGroupsAfterLabel.setText(i18n.getString("Distributor.nGroupsAfter"));
    nPeople.setText(i18n.getString("Distributor.nPeopleBefore"));
    nPeopleCount.setPreferredSize(new Dimension(30, 20));
    nPeopleCount.setText("4");
    nPeopleAfterLabel.setText(i18n.getString("Distributor.nPeopleAfter"));
    optionPanel.setLayout(optionLayout);
    inclModerators.setText(i18n.getString("Distributor.includeModerators", "moderators"));
    roomNameLabel.setText(i18n.getString("Distributor.roomNameLabel"));
    roomName.setPreferredSize(new Dimension(128, 20));
    roomName.setText(i18n.getString("Distributor.defaultRoomName"));
    centerPanel.add(distPanel, BorderLayout.NORTH);
    distPanel.setBorder(BorderFactory.
                        createCompoundBorder(distBorder,
                                             BorderFactory.createEmptyBorder(4, 6, 10, 6)));
    optionPanel.setBorder(BorderFactory.
                          createCompoundBorder(optionBorder,
                                               BorderFactory.createEmptyBorder(4, 10, 10, 10)));
    distPanel.add(lastPanel, null);
    distPanel.add(nGroupsPanel, null);
    distPanel.add(nPeoplePanel, null);
    distItemLayout.setAlignment(FlowLayout.LEFT);
    distItemLayout.setVgap(0);
    distItemLayout.setHgap(4);
    lastPanel.setLayout(distItemLayout);
    nGroupsPanel.setLayout(distItemLayout);
    nPeoplePanel.setLayout(distItemLayout);
    lastPanel.add(last, null);
    nGroupsPanel.add(nGroups, null);
    nGroupsPanel.add(nGroupsCount, null);
    nGroupsPanel.add(nGroupsAfterLabel, null);
    nGroupsAfterLabel.setForeground(nGroups.getForeground());

    // Typing in a count field selects its radio button, so the typed value is the one
    // actionPerformed reads.
    nGroupsCount.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent e) {
        nGroups.setSelected(true);
      }
    });

    // Labels do not react to clicks by themselves, so clicking the trailing text selects and
    // focuses the matching option.
    nGroupsAfterLabel.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        nGroups.setSelected(true);
        nGroups.requestFocus();
      }
    });

    nPeoplePanel.add(nPeople, null);
    nPeoplePanel.add(nPeopleCount, null);
    nPeoplePanel.add(nPeopleAfterLabel, null);
    nPeopleAfterLabel.setForeground(nPeople.getForeground());

    nPeopleCount.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent e) {
        nPeople.setSelected(true);
      }
    });

    nPeopleAfterLabel.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        nPeople.setSelected(true);
        nPeople.requestFocus();
      }
    });

    centerPanel.add(optionPanel, BorderLayout.CENTER);
    optionPanel.setBorder(BorderFactory.
                          createCompoundBorder(optionBorder,
                                               BorderFactory.createEmptyBorder(4, 10, 10, 10)));
    // The check box spans both columns of row 0. In row 1 only the room-name field takes extra
    // width (weightx 1.0, HORIZONTAL fill).
    optionPanel.add(inclModerators,
                    new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    optionPanel.add(roomNameLabel,
                    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                          GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
    optionPanel.add(roomName, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new Insets(6, 6, 0, 0), 0, 0));
    grp.add(last);
    grp.add(nGroups);
    grp.add(nPeople);
    this.setContent(centerPanel);
    this.addActionButton(okButton, true);
    this.addCancelButton(cancelButton);
  }

  /**
   * Displays the dialog.
   */
  public void show() {
    // The terms are read each time the dialog is shown, so the texts follow the client list's
    // current labels.
    String parts = LabelProps.get(clients, "Label.Participants");
    String room = LabelProps.get(clients, "Label.group");
    String mods = LabelProps.get(clients, "Label.moderators");

    distBorder.setTitle(i18n.getString("Distributor.distTitle", parts));
    last.setText(i18n.getString("Distributor.last", room));
    inclModerators.setText(i18n.getString("Distributor.includeModerators", mods));

    super.show();
  }

  /**
   * Handles any item events from the dialog.
   *
   * @param e the event
   */
  public void itemStateChanged(ItemEvent e) {
    // The room name is only used by the two count-based options, so its controls are enabled only
    // when last is not selected.
    boolean opts = !last.isSelected();

    roomName.setEnabled(opts);
    roomNameLabel.setEnabled(opts);
  }

  /**
   * Handles action events (the cancel and ok buttons).
   *
   * @param e the action event
   */
  public void actionPerformed(ActionEvent e) {
    // Cancel closes the dialog without changing anything.
    if (e.getSource() == cancelButton) {
      this.hide();
      return;
    }
    // Redistribution goes entirely to the breakout bean; only the moderator flag is passed along.
    if (last.isSelected()) {
      breakout.redist(inclModerators.isSelected());
      this.hide();
    }
    else {
      int count = -1;
      ClientGroup main = clients.getClientGroup(JinxAddress.MAIN_GROUP);
      Chair chair = ChairProtocol.getChair(clients);
      String nm = roomName.getText().trim();

      // If the local client does not hold the chair, nothing happens and the dialog stays open
      // with no message.
      if (!chair.isMe()) {
        return;
      }
      // The root name is trimmed first, so a name of only spaces is rejected too.
      if (nm.equals("")) {
        ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, this,
                                           i18n.getString("Distributor.blankNameMsg"),
                                           i18n.getString("Distributor.blankNameTitle"),
                                           JOptionPane.ERROR_MESSAGE);
        return;
      }
      if (nGroups.isSelected()) {
        try {
          // Text that will not parse becomes -1, so it gets the same error dialog as values below
          // 2.
          count = Integer.parseInt(nGroupsCount.getText().trim());
        }
        catch (NumberFormatException nfx) {
          count = -1;
        }
        if (count < 2) {
          ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, this,
                                             i18n.getString("Distributor.badGroupCountMsg"),
                                             i18n.getString("Distributor.badGroupCountTitle"),
                                             JOptionPane.ERROR_MESSAGE);
          return;
        }
        // The dialog closes only when distribution reports success; otherwise it stays open for
        // another try.
        if (distNGroups(count, nm, inclModerators.isSelected())) {
          this.hide();
        }
      }
      else if (nPeople.isSelected()) {
        try {
          count = Integer.parseInt(nPeopleCount.getText().trim());
        }
        catch (NumberFormatException nfx) {
          count = -1;
        }
        if (count < 2) {
          ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, this,
                                             i18n.getString("Distributor.badGroupSizeMsg"),
                                             i18n.getString("Distributor.badGroupSizeTitle"),
                                             JOptionPane.ERROR_MESSAGE);
          return;
        }
        if (distNPeople(count, nm, inclModerators.isSelected())) {
          this.hide();
        }
      }
    }
  }

  /**
   * Distributes the participants into a specified number of rooms.
   *
   * @param n the number of rooms to create
   * @param nm the root name to use (e.g. 'Group')
   * @param mod true to include moderators, false if not
   * @return true if the request was successful, false if not
   */
  private boolean distNGroups(int n, String nm, boolean mod) {
    int count;
    // Maps each room name to its DistInfo; execute walks it to create or join rooms.
    HashMap map = new HashMap();
    DistInfo[] list;
    int idx=0;
    ClientGroup main = clients.getClientGroup(JinxAddress.MAIN_GROUP);
    Chair chair = ChairProtocol.getChair(clients);
    int row = 0;

    list = new DistInfo[n];

    // With no main group there is no one to move, and this counts as success.
    if (main == null) {
      return true;
    }

    count = getCount(main, mod? null : chair);

    // For n = 3 and root "Group" the rooms are "Group 1", "Group 2" and "Group 3". Existing rooms
    // keep their counted members, so filling evens out the totals.
    for (int i=0; i<n; i++) {
      String grpName = nm+" "+(i+1);
      ClientGroup grp = clients.getClientGroup(grpName);

      list[i] = new DistInfo(grp, mod? null : chair);
      count += list[i].count;
      map.put(grpName, list[i]);
    }

    // Only visible clients of the main group are placed, matching what getCount counts.
    Iterator i = main.visibleIterator();

    while (i.hasNext()) {
      ClientInfo ci = (ClientInfo) i.next();

      // Without the moderator option, chair members stay where they are.
      if (!mod && chair.contains(ci.getAddress())) {
        continue;
      }
      // skip rooms that already hold more people than the current fill level
      while (list[idx].count > row) {
        if (++idx == n) {
          idx = 0;
          row++;
        }
      }
      // The room's count is raised along with the list so the fill-level check sees the new
      // occupant.
      list[idx].who.add(ci);
      list[idx].count++;
      // After each placement the turn passes to the next room; wrapping back to the first room
      // raises the fill level by one.
      if (++idx == n) {
        idx = 0;
        row++;
      }
    }
    // Placement is only planned above; execute makes the bean calls.
    return execute(map);
  }

  /**
   * Distributes participants into rooms with the specifed number of
   * occupants per room.
   *
   * @param n the occupants per room
   * @param nm the root name of the rooms
   * @param mod true to include moderators, false if not
   * @return true if successful, false otherwise
   */
  private boolean distNPeople(int n, String nm, boolean mod) {
    int count, sz;
    ClientGroup main = clients.getClientGroup(JinxAddress.MAIN_GROUP);
    Chair chair = ChairProtocol.getChair(clients);
    int nRooms = 0;

    if (main == null) {
      return true;
    }

    // This is the number of clients still to be placed, with chair members left out unless
    // moderators are included.
    count = getCount(main, mod? null : chair);

    // Each room in turn takes up to n clients from the count. For 10 clients and n = 4 with no
    // existing rooms, count goes 10, 6, 2, -2, so nRooms is 3. distNGroups then deals them out as
    // 4, 3, 3.
    while (count > 0) {
      nRooms += 1;
      String grpName = nm+" "+nRooms;
      ClientGroup grp = clients.getClientGroup(grpName);

      // A room that does not exist yet will be created and can take a full n.
      if (grp == null) {
        count -= n;
        continue;
      }

      sz = getCount(grp, mod? null : chair);
      // An existing room only takes the places it has left. A room already at or over n takes
      // none, but it is still counted in nRooms.
      if (sz < n) {
        count -= n-sz;
      }
    }

    // When there is nobody to place, nRooms stays 0 and success is reported without creating
    // rooms.
    if (nRooms > 0) {
      return distNGroups(nRooms, nm, mod);
    }
    return true;
  }

  /**
   * Gets a client group's participant/moderator count.
   *
   * @param grp the group
   * @param chair the people in the group to ignore
   * @return the number of clients in the group to count
   */
  private int getCount(ClientGroup grp, Chair chair) {
    // A null chair means every visible client counts. Otherwise members of the chair are left out
    // of the count.
    if (chair == null) {
      return(grp.getVisibleSize());
    }
    else {
      int count=0;
      Iterator i = grp.visibleIterator();

      while (i.hasNext()) {
        ClientInfo ci = (ClientInfo) i.next();

        if (!chair.contains(ci.getAddress())) {
          count++;
        }
      }
      return count;
    }
  }

  /**
   * Applies the distribution scheme.
   *
   * @param map a map of group name/DistInfo pairs
   * @return true if successful, false otherwise
   */
  private boolean execute(HashMap map) {
    Iterator i;
    // An empty typed array lets toArray return a ClientInfo[] instead of Object[].
    ClientInfo[] template = new ClientInfo[0];

    // HashMap order is unspecified, so rooms are created or joined in no set order.
    i = map.keySet().iterator();
    while (i.hasNext()) {
      String nm = (String) i.next();
      DistInfo info = (DistInfo) map.get(nm);
      ClientInfo[] who = (ClientInfo[]) info.who.toArray(template);

      // A missing room is created with its planned clients, and this also happens when the list is
      // empty. An existing room gets its clients through join.
      if (info.grp == null) {
        breakout.create(nm, who, false);
      }
      else {
        breakout.join(info.grp, who);
      }
    }
    // Success is reported whatever the breakout calls did, so the dialog closes after any
    // count-based distribution.
    return(true);
  }
}
