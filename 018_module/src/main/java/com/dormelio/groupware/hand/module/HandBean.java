package com.dormelio.groupware.hand.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.hand.HandProtocol;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Alert;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * This class implements the user interface for the "chair signalling" of participants.
 * <p>
 * The chair signalling is provided either via the hand-raising button provided by an instance of this class, or via
 * the hand-raise menu item, which when active indicates the client's wish to capture the floor of the conference.
 * <p>
 * Also provided are buttons/menu items that allow the sending of "emoticons" ... icons representing various
 * non-verbal flow-control signals (such as laughter, applause, confusion, and the like).
 */
public class HandBean extends ApplicationBean implements PropertyChangeListener, ChannelListener
{
  static I18n i18n = new I18n(HandBean.class);

  final static Integer ZERO = new Integer(0);

  ImageIcon laughIcon, clapIcon, confusedIcon, angryIcon;
  ImageIcon raiseIcon, lowerIcon, inIcon, awayIcon;
  BorderLayout handLayout = new BorderLayout(6, 6);

  JLabel hStatus = new JLabel();
  Timer hStatusTimer = null;
  Color flashBG[] = new Color[2];
  Color flashFG[] = new Color[2];
  int flashState = 0;

  LightweightTimer emotionTimer = null;

  JPanel actionPanel = new JPanel();

  GridLayout emotionLayout = new GridLayout();
  JButton confusedBtn = new JButton();
  JButton laughBtn = new JButton();
  JPanel emotionPanel = new JPanel();
  JButton clapBtn = new JButton();
  JButton angryBtn = new JButton();
  BorderLayout actionLayout = new BorderLayout(6, 6);

  JToggleButton raiseHand = new JToggleButton();
  JToggleButton awayBtn = new JToggleButton();
  JCheckBoxMenuItem awayMenu = new CCheckBoxMenuItem();

  /** The module through which we check and specify "stepped away" status. */
  SteppedAwayAPI awayAPI = null;

  /**
   * These hold resource keys, not display text. They are chosen in the constructor and again in
   * channelStateChanged.
   */
  String handsRaisedStr = null;
  String participantCountStr = null;
  String participantsCountStr = null;

  JCheckBoxMenuItem handMenu = new CCheckBoxMenuItem(i18n.getString("HandBean.raiseMenu"));
  JCheckBoxMenuItem beepMenu = new CCheckBoxMenuItem(i18n.getString("HandBean.beepMenu"));
  JMenu emoticonMenu = new CMenu(i18n.getString("HandBean.emoticonMenu"));
  JMenuItem laughMenu = null;
  JMenuItem clapMenu = null;
  JMenuItem confusedMenu = null;
  JMenuItem angryMenu = null;

  JPopupMenu popupMenu = null;

  /**
   * raiseCheckbox sits in the chair's popup and raiseMenuItem in the Forum menu. Both show the
   * same auto-raise setting.
   */
  private JCheckBoxMenuItem raiseCheckbox = null;
  private JCheckBoxMenuItem raiseMenuItem = null;
  private boolean raiseOnJoin = false;

  private Channel channel = null;

  /**
   * Sole constructor. Creates and initializes the user interface elements.
   */
  public HandBean()
  {
    super();

    // The resource keys depend on the JRE version. channelStateChanged picks them again once
    // playback is known.
    if (Platform.checkJREVersion("1.4+")) {
      handsRaisedStr = "HandBean.nHandsRaised2";
      participantCountStr = "HandBean.participantCount2";
      participantsCountStr = "HandBean.participantsCount2";
    } else {
      handsRaisedStr = "HandBean.nHandsRaised1";
      participantCountStr = "HandBean.participantCount1";
      participantsCountStr = "HandBean.participantsCount1";
    }

    try {
      // initialize the UI
      jbInit();
    } catch (Exception e) {
      Debug.exception(this, "HandBean", e, true);
    }
  }

  /**
   * Sets the client associated with this bean. This method instantiates the application layer protocol handler and
   * registers it with the client.
   *
   * @param theClient the client to associate with this bean
   */
  public void setClient(Client theClient)
  {
    // create and register our protocol handler(s)
    setClient(theClient, new HandProtocol(), this, null, this);
  }

  /**
   * Initializes the user interface elements.
   *
   * @throws Exception load of any necessary image icons fails
   */
  private void jbInit() throws Exception
  {
    // load the required image icons for later use
    laughIcon = i18n.getIcon("HandBean.laughIcon");
    clapIcon = i18n.getIcon("HandBean.clapIcon");
    confusedIcon = i18n.getIcon("HandBean.confusedIcon");
    angryIcon = i18n.getIcon("HandBean.angryIcon");
    raiseIcon = i18n.getIcon("HandBean.raiseHand");
    lowerIcon = i18n.getIcon("HandBean.lowerHand");
    inIcon = i18n.getIcon("HandBean.inIcon");
    awayIcon = i18n.getIcon("HandBean.awayIcon");

    // set up the accelerator for the hand-raise menu item
    handMenu.setAccelerator(KeyStroke.getKeyStroke(
            KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    // create the menu items for the emoticon (note, their accelerators
    // are set up later in this method)...
    laughMenu = new CMenuItem(i18n.getString("HandBean.laughMenu"),
            laughIcon);
    clapMenu = new CMenuItem(i18n.getString("HandBean.clapMenu"),
            clapIcon);
    confusedMenu = new CMenuItem(i18n.getString("HandBean.confusedMenu"),
            confusedIcon);
    angryMenu = new CMenuItem(i18n.getString("HandBean.angryMenu"),
            angryIcon);

    setLayout(handLayout);

    // hand-raise status display
    hStatus.setPreferredSize(new Dimension(101, 18));
    hStatus.setFont(new java.awt.Font("Dialog", 0, 11));
    hStatus.setOpaque(true);

    emotionLayout.setColumns(2);
    emotionLayout.setRows(2);

    confusedBtn.setPreferredSize(new Dimension(20, 20));
    confusedBtn.setBorderPainted(false);
    confusedBtn.setContentAreaFilled(false);
    confusedBtn.setIcon(confusedIcon);
    confusedBtn.setToolTipText(i18n.getString("HandBean.confusedToolTip"));
    // The same character ('?', 'l', 'c', 'a') is used by a button and its matching menu item, so
    // both routes send the same emotion.
    confusedBtn.addActionListener(new EmotionListener('?'));
    RollOverBehavior.install(confusedBtn);

    laughBtn.setPreferredSize(new Dimension(20, 20));
    laughBtn.setBorderPainted(false);
    laughBtn.setContentAreaFilled(false);
    laughBtn.setIcon(laughIcon);
    laughBtn.setToolTipText(i18n.getString("HandBean.laughToolTip"));
    laughBtn.addActionListener(new EmotionListener('l'));
    RollOverBehavior.install(laughBtn);

    emotionPanel.setLayout(emotionLayout);

    clapBtn.setPreferredSize(new Dimension(20, 20));
    clapBtn.setBorderPainted(false);
    clapBtn.setContentAreaFilled(false);
    clapBtn.setIcon(clapIcon);
    clapBtn.setToolTipText(i18n.getString("HandBean.clapToolTip"));
    clapBtn.addActionListener(new EmotionListener('c'));
    RollOverBehavior.install(clapBtn);

    angryBtn.setPreferredSize(new Dimension(20, 20));
    angryBtn.setBorderPainted(false);
    angryBtn.setContentAreaFilled(false);
    angryBtn.setIcon(angryIcon);
    angryBtn.setToolTipText(i18n.getString("HandBean.angryToolTip"));
    angryBtn.addActionListener(new EmotionListener('a'));
    RollOverBehavior.install(angryBtn);

    actionPanel.setMaximumSize(new Dimension(32767, 32767));
    actionPanel.setLayout(actionLayout);

    raiseHand.setPreferredSize(new Dimension(38, 38));
    raiseHand.setToolTipText(i18n.getString("HandBean.raiseTip"));
    raiseHand.setIcon(raiseIcon);
    raiseHand.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        raiseHand_actionPerformed(e);
      }
    });
    raiseHand.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent event)
      {
        // The auto-raise popup is offered only to the chair.
        if (Platform.isPopupTrigger(event) &&
                ChairProtocol.getChair(getClientList()).isMe())
        {
          popupMenu.show(HandBean.this, event.getPoint().x, event.getPoint().y);
        }
      }
    });
    popupMenu = new JPopupMenu(i18n.getString("HandBean.autoRaiseTitle"));
    raiseCheckbox = new CCheckBoxMenuItem(i18n.getString("HandBean.autoRaiseTitle"));
    raiseMenuItem = new CCheckBoxMenuItem(i18n.getString("HandBean.autoRaiseTitle"));
    String raiseToolTip = i18n.getString("HandBean.autoRaiseToolTip");
    raiseCheckbox.setToolTipText(raiseToolTip);
    raiseMenuItem.setToolTipText(raiseToolTip);
    popupMenu.add(raiseCheckbox);
    raiseCheckbox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        raiseOnJoin = raiseCheckbox.isSelected();
        // The two auto-raise check boxes mirror each other. The guard only sets the twin when it
        // differs. setSelected on a menu item fires no ActionEvent, so this does not loop back.
        if (raiseMenuItem.isSelected() != raiseOnJoin) {
          raiseMenuItem.setSelected(raiseOnJoin);
        }
        // The client-list property comes back through propertyChange as hand.notifyOnJoin, which
        // calls setAutoRaise.
        getClientList().setProperty("hand.notifyOnJoin", raiseOnJoin);
      }
    });
    raiseMenuItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        raiseOnJoin = raiseMenuItem.isSelected();
        if (raiseCheckbox.isSelected() != raiseOnJoin) {
          raiseCheckbox.setSelected(raiseOnJoin);
        }
        getClientList().setProperty("hand.notifyOnJoin", raiseOnJoin);
      }
    });

    awayBtn.setPreferredSize(new Dimension(38, 38));
    awayBtn.setIcon(inIcon);
    awayBtn.setSelectedIcon(awayIcon);
    awayBtn.setToolTipText(i18n.getString("HandBean.inToolTip"));
    awayBtn.addItemListener(new java.awt.event.ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        away_itemStateChanged(e);
      }
    });

    awayMenu.setText(i18n.getString("HandBean.awayMenu"));
    awayMenu.setToolTipText(i18n.getString("HandBean.inToolTip"));
    awayMenu.addItemListener(new java.awt.event.ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        away_itemStateChanged(e);
      }
    });

    add(hStatus, BorderLayout.CENTER);
    add(actionPanel, BorderLayout.WEST);
    actionPanel.add(emotionPanel, BorderLayout.CENTER);
    emotionPanel.add(laughBtn, null);
    emotionPanel.add(clapBtn, null);
    emotionPanel.add(confusedBtn, null);
    emotionPanel.add(angryBtn, null);
    actionPanel.add(raiseHand, BorderLayout.WEST);
    add(awayBtn, BorderLayout.EAST);

    hStatus.setText("");
    hStatus.setHorizontalAlignment(SwingConstants.CENTER);
    hStatus.setHorizontalTextPosition(SwingConstants.LEFT);
    // Clicking the status stops the flashing and, while a channel is open, asks for the hand list.
    hStatus.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent event)
      {
        flashOff();
        if (channel != null) {
          HandProtocol.requestList(channel);
        }
      }
    });

    // Index 1 is the highlight pair, blue background with white text.
    flashBG[0] = hStatus.getBackground();
    flashBG[1] = java.awt.Color.blue;
    flashFG[0] = hStatus.getForeground();
    flashFG[1] = java.awt.Color.white;

    // The emoticon accelerators are the menu shortcut key plus Alt with 1 to 4, in menu order.
    laughMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
            InputEvent.ALT_MASK));
    laughMenu.setToolTipText(i18n.getString("HandBean.laughToolTip"));
    laughMenu.addActionListener(new EmotionListener('l'));

    clapMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
            InputEvent.ALT_MASK));
    clapMenu.setToolTipText(i18n.getString("HandBean.clapToolTip"));
    clapMenu.addActionListener(new EmotionListener('c'));

    confusedMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
            InputEvent.ALT_MASK));
    confusedMenu.setToolTipText(i18n.getString("HandBean.confusedToolTip"));
    confusedMenu.addActionListener(new EmotionListener('?'));

    angryMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() |
            InputEvent.ALT_MASK));
    angryMenu.setToolTipText(i18n.getString("HandBean.angryToolTip"));
    angryMenu.addActionListener(new EmotionListener('a'));

    emoticonMenu.add(laughMenu);
    emoticonMenu.add(clapMenu);
    emoticonMenu.add(confusedMenu);
    emoticonMenu.add(angryMenu);

    handMenu.setToolTipText(i18n.getString("HandBean.raiseTip"));
    handMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        raiseHand_actionPerformed(e);
      }
    });

    // Controls start disabled and hidden until the channel reports it is open.
    enableUI(false);
  }

  public void start()
  {
    // get references to other modules, and let them know
    // that we'll be taking care of them...
    awayAPI = (SteppedAwayAPI) Imps.findBest(SteppedAwayAPI.class);
    if (awayAPI != null) {
      // takeControl is called only when a SteppedAwayAPI was found. The away button becomes
      // visible at the next enableUI call.
      awayAPI.takeControl();
    }
  }

  /**
   * Allows parent to extract handraise button for separate placement in window.
   *
   * @return the hand-raise button
   */
  public JToggleButton getRaiseHandButton()
  {
    return raiseHand;
  }

  /**
   * Allows parent to extract the away menu item for separate placement in the window.
   *
   * @return the away menu item, if available
   */
  public JMenuItem getAwayMenu()
  {
    // awayAPI is only found in start(). Before that, or if no SteppedAwayAPI exists, no away menu
    // is offered.
    if (awayAPI != null) {
      return awayMenu;
    } else {
      return null;
    }
  }

  /**
   * Get the "Raise Hand" menu item for hosting in the Forum menu.
   *
   * @return the menu item
   */
  public JMenuItem getRaiseHandMenu()
  {
    return handMenu;
  }

  /**
   * Get the emoticon menu for hosting in the Forum menu.
   *
   * @return the menu
   */
  public JMenu getEmoticonMenu()
  {
    return emoticonMenu;
  }

  /**
   * Get the beep menu item for hosting in the Forum menu.
   *
   * @return the menu item
   */
  public JMenuItem getBeepMenu()
  {
    return beepMenu;
  }

  /**
   * Get the auto-raise menu item for hosting in the Forum menu.
   *
   * @return the menu item
   */
  public JMenuItem getAutoRaiseMenu()
  {
    return raiseMenuItem;
  }

  /**
   * The hand-raise button or menu item was activated by the user. If this client's hand is raised, a hand-lower
   * request is sent; otherwise a hand-raise request is sent.
   *
   * @param e the action event being processed
   */
  void raiseHand_actionPerformed(ActionEvent e)
  {
    ClientInfo me = getClientList().getMyClient();

    // With no own client entry yet, the click is ignored.
    if (me == null) {
      return;
    }

    // The decision uses the hand state held in the client's properties, not the toggle button's
    // selection, which Swing has already flipped by the time this action fires. The button's look
    // is set later, when the hand.index change comes back.
    if (HandProtocol.isHandRaised(me)) {
      lowerHand(me);
    } else {
      // Message type 1 asks to raise this client's hand and carries no payload. Type 2 (lowerHand)
      // carries the target's short address, and type 3 (lowerAllHands) carries nothing.
      ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
              (short) 0,
              (byte) 1);
      fireChannelData(msg);
    }
  }

  /**
   * Send a "lower hand" command to the Chair program.
   *
   * @param whom identity of client whose hand to lower
   */
  void lowerHand(ClientInfo whom)
  {
    if (whom == null) {
      return;
    }

    ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
            (short) 0,
            (byte) 2);

    // If writing the target address fails, the event is disposed and never fired. A lower-hand
    // message is never sent without its address.
    try {
      // write the message data
      DataOutputStream out = msg.write();
      out.writeShort(whom.getAddress());
      out.close();
    } catch (Exception ex) {
      Debug.exception(this, "lowerHand", ex, true);

      // get rid of the event that doesn't have any data.  Shouldn't send.
      msg.dispose();
      return;
    }

    fireChannelData(msg);
  }

  /**
   * Have the chair clear all hands raised, if I am the Chair.
   */
  void lowerAllHands()
  {
    // Only the chair may clear all hands. Anyone else returns without sending.
    if (!ChairProtocol.getChair(getClientList()).isMe()) {
      return;
    }

    ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
            (short) 0,
            (byte) 3);

    fireChannelData(msg);
  }

  private void flashOn()
  {
    // Index 0 holds the resting colors. They are re-read from UIManager on every flashOn/flashOff
    // so a look-and-feel change is picked up.
    flashBG[0] = UIManager.getColor("Button.background");
    flashFG[0] = UIManager.getColor("Button.foreground");

    // The timer is created once and reused. Later raises only restart it if it is stopped, so
    // repeated raises do not reset the rhythm.
    if (hStatusTimer == null) {
      hStatusTimer = new Timer(500, new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // flashState alternates between 0 and 1 to index the two-element color arrays. At 500 ms
          // per tick, a full on/off cycle takes one second.
          flashState = 1 - flashState;
          hStatus.setBackground(flashBG[flashState]);
          hStatus.setForeground(flashFG[flashState]);
        }
      });
    }

    if (!hStatusTimer.isRunning()) {
      hStatusTimer.start();
    }
  }

  final void flashOff()
  {
    flashBG[0] = UIManager.getColor("Button.background");
    flashFG[0] = UIManager.getColor("Button.foreground");

    if (hStatusTimer != null && hStatusTimer.isRunning()) {
      hStatusTimer.stop();
    }
    // Resetting to 0 leaves the label in its resting colors. The next flash then starts on the
    // highlight.
    flashState = 0;
    hStatus.setBackground(flashBG[0]);
    hStatus.setForeground(flashFG[0]);
  }

  private void setStatusText(int nHands, int nParticipants)
  {
    // With any hands raised, the text shows both counts. Otherwise the singular or plural key is
    // picked from the participant count. For example, (2, 5) uses handsRaisedStr with 2 and 5, (0,
    // 1) uses participantCountStr, and (0, 3) uses participantsCountStr.
    if (nHands > 0) {
      hStatus.setText(i18n.getString(handsRaisedStr, new Integer(nHands),
              new Integer(nParticipants)));
    } else {
      if (nParticipants == 1) {
        hStatus.setText(i18n.getString(participantCountStr, new Integer(nParticipants)));
      } else {
        hStatus.setText(i18n.getString(participantsCountStr, new Integer(nParticipants)));
      }
    }
  }

  /**
   * The properties of interest (owned by other client objects) have changed. Update the user interface (hand count,
   * chair status, raised/lowered status) as appropriate.
   *
   * @param e the property change event being processed
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    if (GroupwareDebug.EVENTS.show()) {
      Debug.message(this, "onPropertyChange", e.getPropertyName() +
              ": " + e.getOldValue() + "->" + e.getNewValue());
    }

    class PropertyChangeUI implements Runnable
    {

      PropertyChangeEvent e;

      public PropertyChangeUI(PropertyChangeEvent e)
      {
        this.e = e;
      }

      public void run()
      {
        // find out who sent the event
        short addr = getClientList().getPropertyOwner(e.getSource());
        ClientInfo ci = getClientList().get(addr);

        String prop = e.getPropertyName();
        if (prop.equals("hand.count")) // number of outstanding raised-hands
        {
          // A missing hand.count reads as 0.
          int nHands = getClientList().getProperty("hand.count", (short) 0);
          int nParticipants = getClientList().getVisibleSize();

          // The flashing stops only when no hands remain. A lowering that leaves others raised
          // keeps it going.
          if (nHands == 0 && hStatusTimer != null) {
            flashOff();
          }

          setStatusText(nHands, nParticipants);
        } else if (prop.equals("hand.index")) // the index in the hand-raising list
        {
          Short old = (Short) e.getOldValue();
          Short value = (Short) e.getNewValue();

          // A missing old or new index counts as 0. For example, 2 -> 0 is a lowering, 0 -> 3 is a
          // raising, and 1 -> 2 (moving in the queue) matches neither branch and changes nothing.
          short from = (old == null) ? 0 : old.shortValue();
          short to = (value == null) ? 0 : value.shortValue();

          // find out who is the chair
          Chair chair = ChairProtocol.getChair(getClient());

          // ignore changes owned by an unknown client
          if (ci == null) {
            return;
          }

          // logic: lower vs. raise transitions
          if (from > 0 && to <= 0) // lowering
          {
            // if it is this client lowering his hand, update the hand signal
            if (ci == getClientList().getMyClient()) {
              raiseHand.setIcon(raiseIcon);
              raiseHand.setSelected(false);
              raiseHand.setToolTipText(i18n.getString("HandBean.raiseTip"));

              handMenu.setSelected(false);
              handMenu.setToolTipText(i18n.getString("HandBean.raiseTip"));
            }
          } else if (from <= 0 && to > 0) // raising
          {
            // if user is the Chair, turn on the "flasher"
            if (chair.isMe()) {
              flashOn();

              // beep if desired
              if (beepMenu.isSelected()) {
                Alert.getInstance().beep();
              }
            }

            // if it is this client raising his hand, update the hand signal
            if (ci == getClientList().getMyClient()) {
              raiseHand.setIcon(lowerIcon);
              raiseHand.setSelected(true);
              raiseHand.setToolTipText(i18n.getString("HandBean.lowerTip"));

              handMenu.setSelected(true);
              handMenu.setToolTipText(i18n.getString("HandBean.lowerTip"));
            }
          }
        } else if (prop.equals("hand.notifyOnJoin")) // automatically raise this user's hand?
        {
          if (e.getNewValue() instanceof Boolean) {
            setAutoRaise(((Boolean) e.getNewValue()).booleanValue());
          }
        }
      }
    }

    // The event may arrive off the Swing thread, so all UI work is deferred to the event thread.
    Debug.swingInvokeLater(new PropertyChangeUI(e));
  }

  /**
   * Respond to addition of another client by updating the status text.
   *
   * @param event contains information about the client being added
   */
  public void onAddClient(ClientEvent event)
  {
    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        ClientList clients = getClientList();
        int nHands = clients.getProperty("hand.count", (short) 0);
        int nParticipants = clients.getVisibleSize();

        setStatusText(nHands, nParticipants);
      }
    });
  }

  /**
   * Respond to removal of a client by updating the status text.
   *
   * @param event contains information about the client being removed
   */
  public void onRemoveClient(ClientEvent event)
  {
    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        ClientList clients = getClientList();
        int nHands = clients.getProperty("hand.count", (short) 0);
        int nParticipants = clients.getVisibleSize();

        setStatusText(nHands, nParticipants);
      }
    });
  }

  /**
   * An event is incoming regarding the channel used by the encapsulated application layer protocol handler. If the
   * channel is closing, then the UI is disabled. Otherwise the UI is enabled (unless in playback) and the status text
   * is updated.
   *
   * @param e the event being processed
   */
  public void channelStateChanged(ChannelEvent e)
  {
    // State 2 takes the closing path. The channel is dropped at once so status clicks stop
    // requesting the list, and the controls are then reset and hidden on the event thread.
    if (e.getState() == 2) {
      channel = null;
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          hStatus.setText("");
          flashOff();
          raiseHand.setIcon(raiseIcon);
          raiseHand.setSelected(false);
          awayBtn.setSelected(false);
          awayMenu.setSelected(false);
          awayBtn.setToolTipText(i18n.getString("HandBean.inToolTip"));
          awayMenu.setToolTipText(i18n.getString("HandBean.inToolTip"));
          enableUI(false);
        }
      });
    } else {
      channel = (Channel) e.getSource();
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          // address 1 indicates playback
          boolean playback = (getClient() != null) && getClient().getAddress() == 1;
          enableUI(!playback);

          // Playback always uses the "1" keys, even on a 1.4+ JRE.
          if (Platform.checkJREVersion("1.4+") && !playback) {
            handsRaisedStr = "HandBean.nHandsRaised2";
            participantCountStr = "HandBean.participantCount2";
            participantsCountStr = "HandBean.participantsCount2";
          } else {
            handsRaisedStr = "HandBean.nHandsRaised1";
            participantCountStr = "HandBean.participantCount1";
            participantsCountStr = "HandBean.participantsCount1";
          }
          int nHands = clients.getProperty("hand.count", (short) 0);
          int nParticipants = clients.getVisibleSize();

          setStatusText(nHands, nParticipants);
          // With auto-raise on, a raise request is sent each time the channel becomes active.
          if (raiseOnJoin) {
            ChannelDataEvent msg = ChannelDataEvent.getInstance(this,
                    (short) 0,
                    (byte) 1);
            fireChannelData(msg);
          }
        }
      });
    }
  }

  /**
   * Enable/disable the hand-raise, emoticon and "stepped away" controls. The "stepped away" button is enabled only if
   * the stepped-away API has been found.
   *
   * @param enabled whether or not the controls should be enabled
   */
  void enableUI(boolean enabled)
  {
    // Disabling also hides the raise button and emoticon panel. After jbInit they stay hidden
    // until a channel becomes active.
    raiseHand.setEnabled(enabled);
    raiseHand.setVisible(enabled);
    // The away button is shown only when a SteppedAwayAPI was found. The away menu item is
    // disabled but never hidden.
    awayBtn.setEnabled(enabled && awayAPI != null);
    awayBtn.setVisible(enabled && awayAPI != null);
    awayMenu.setEnabled(enabled);
    confusedBtn.setEnabled(enabled);
    laughBtn.setEnabled(enabled);
    clapBtn.setEnabled(enabled);
    angryBtn.setEnabled(enabled);
    emotionPanel.setVisible(enabled);
  }

  /**
   * Handle arrival/departure from "away" indicator. If the awayAPI is available it is updated, otherwise this call
   * has no effect.
   *
   * @param e item event, representing "away" or not, being processed
   */
  void away_itemStateChanged(ItemEvent e)
  {
    if (awayAPI != null) {
      boolean newState = (e.getStateChange() == ItemEvent.SELECTED);
      // This early return ends the echo. When the other control is set to match, its listener
      // lands here again, and once awayAPI reports the new state it stops before calling
      // setSteppedAway a second time.
      if (newState == awayAPI.isSteppedAway()) {
        return;
      }

      awayAPI.setSteppedAway(newState);

      // The control that raised the event already shows the new state. Only the other one is
      // brought into step.
      if (e.getSource() != awayBtn && awayBtn.isSelected() != newState) {
        awayBtn.setSelected(newState);
      }

      if (e.getSource() != awayMenu && awayMenu.isSelected() != newState) {
        awayMenu.setSelected(newState);
      }

      if (newState) {
        awayBtn.setToolTipText(i18n.getString("HandBean.awayToolTip"));
        awayMenu.setToolTipText(i18n.getString("HandBean.awayToolTip"));
      } else {
        awayBtn.setToolTipText(i18n.getString("HandBean.inToolTip"));
        awayMenu.setToolTipText(i18n.getString("HandBean.inToolTip"));
      }
    }
  }

  //--- ApplicationBean persistence --------------------------------------------------------------

  /**
   * Restores the beep-on-hand-raise setting from the specified properties (defaults to enabled).
   *
   * @param prefix the property name prefix to use
   * @param properties the properties to restore the state from
   */
  public void restorePersistentProperties(Properties properties, String prefix)
  {
    // This defaults to "true" when unset. Boolean.valueOf turns any other text but "true" (in any
    // case) into false.
    String beep = properties.getProperty(prefix + ".beepOnHandRaise", "true");
    beepMenu.setSelected(Boolean.valueOf(beep).booleanValue());
  }

  /**
   * Stores the beep-on-hand-raise setting into the specified properties.
   *
   * @param prefix the property name prefix to use
   * @param properties the properties to capture the state into
   */
  public void savePersistentProperties(Properties properties, String prefix)
  {
    // The value is stored as the text "true" or "false" so restorePersistentProperties reads it
    // back unchanged.
    properties.put(prefix + ".beepOnHandRaise",
            (beepMenu.isSelected()) ? "true" : "false");
  }

  /**
   * Sets whether this user's hand is raised automatically on joining, and updates the auto-raise check boxes.
   *
   * @param autoRaise true if autoRaise should be set, false otherwise.
   */
  public void setAutoRaise(final boolean autoRaise)
  {
    // raiseOnJoin changes at once on the caller's thread. The check boxes are updated later on the
    // Swing event thread, so they can lag briefly.
    raiseOnJoin = autoRaise;
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        raiseCheckbox.setSelected(autoRaise);
        raiseMenuItem.setSelected(autoRaise);
      }
    });
  }

//--- Inner Class: "EmotionListener" implementation -----------------------------------------

  /**
   * Handler for receiving the actions generated by the "emotion" buttons/menu items, setting the "hand.emotion" client
   * property appropriately for 5.0 seconds.
   */
  class EmotionListener implements ActionListener
  {
    char which;

    public EmotionListener(char which)
    {
      this.which = which;
    }

    public void actionPerformed(ActionEvent e)
    {
      ClientInfo me = getClientList().getMyClient();
      if (me == null) {
        return;
      }

      // Each click sets hand.emotion to this listener's character. Every click calls
      // scheduleIn(5000L) on the one shared timer, which then sets the property back to a space.
      me.setProperty("hand.emotion", which);
      if (emotionTimer == null) {
        emotionTimer = new LightweightTimer(
                new Runnable()
                {
                  public void run()
                  {
                    // This client is looked up again when the timer fires, since it may be gone by
                    // then.
                    ClientInfo me = getClientList().getMyClient();
                    if (me != null) {
                      me.setProperty("hand.emotion", ' ');
                    }
                  }
                });
      }
      emotionTimer.scheduleIn(5000L);
    }
  }
}
