/*
 * Provides the conference polling controls: the chair picks each group's polling mode, shows or
 * locks answers and publishes results, and members record one answer character as their own
 * "pollingValue" client property. All shared state lives in group and client properties of the
 * client list. configure(Client, Frame) subscribes to changes in those properties, and unconfigure
 * removes the same listeners. propertyChange mirrors each change back into button and menu
 * selection on the Swing thread, then calls updateUI, which decides which answer sets, chair items
 * and the poll column are visible. start must follow configure because it builds the summary
 * dialog from the client list; stop disposes of that dialog, and onAccessChange and the publish
 * action both read it.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.CRadioButtonMenuItem;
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
import java.util.Iterator;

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

/**
 ** Conference module for reviewing and presenting polling results.
 */
public class PollingModule extends ModuleAdapter implements PropertyChangeListener,
    ClientGroupListener, ImageAcceptAccessibleListener, ItemListener, ActionListener
{
  /**
   * Resource lookups for every icon, tool tip and menu text; keys are built as
   * "PollingModule.<key>..." and, for choice menu icons, "PollInfoColumn.<key>Icon".
   */
  private I18n i18n = new I18n(this);
  /**
   * Window passed to configure; start uses it as the summary dialog's owner, and showSummaryDialog
   * centres the dialog over its bounds.
   */
  private Frame    appFrame = null;

  private ImageIcon showIcon = null;
  private ImageIcon lockIcon = null;
  private ImageIcon publishIcon = null;

  /**
   * Answer toggles, one per answer character; each one's action command is that single character,
   * which actionPerformed stores as pollingValue.
   */
  private JToggleButton yesButton = null;
  private JToggleButton noButton = null;
  private JToggleButton aButton = null;
  private JToggleButton bButton = null;
  private JToggleButton cButton = null;
  private JToggleButton dButton = null;
  private JToggleButton eButton = null;
  private JToggleButton slowerButton = null;
  private JToggleButton fasterButton = null;
  private JToggleButton showButton = null;
  private JToggleButton lockButton = null;

  /**
   * Mode selectors, all placed in menuGrp so at most one is selected; each action command is the
   * mode number as decimal text, which actionPerformed parses back into a short.
   */
  private JRadioButtonMenuItem noneMenu = null;
  private JRadioButtonMenuItem yesNoMenu = null;
  private JRadioButtonMenuItem aToCMenu = null;
  private JRadioButtonMenuItem aToDMenu = null;
  private JRadioButtonMenuItem aToEMenu = null;
  private JRadioButtonMenuItem paceMenu = null;

  private JButton publishButton = null;

  /**
   * Created by configure from the client list and cleared by unconfigure; showColumn does nothing
   * while it is null.
   */
  private PollInfoColumn column = null;

  private JMenuItem showSummary = null;
  private JCheckBoxMenuItem showMenu = null;
  private JCheckBoxMenuItem lockMenu = null;
  private JMenuItem publishMenu = null;

  /**
   * Shown in the action menu only to the chair, and only while the chair's own group has a mode
   * other than none.
   */
  private JSeparator separator = new JSeparator();

  private JCheckBoxMenuItem yesMenu = null;
  private JCheckBoxMenuItem noMenu = null;
  private JCheckBoxMenuItem aMenu = null;
  private JCheckBoxMenuItem bMenu = null;
  private JCheckBoxMenuItem cMenu = null;
  private JCheckBoxMenuItem dMenu = null;
  private JCheckBoxMenuItem eMenu = null;
  private JCheckBoxMenuItem slowerMenu = null;
  private JCheckBoxMenuItem fasterMenu = null;
  /**
   * Holds only the mode items added by makeModeSel; the answer check items are not grouped, so
   * their exclusivity comes from propertyChange re-selecting a single pair.
   */
  private ButtonGroup menuGrp = new ButtonGroup();

  /**
   * Set by configure and nulled by unconfigure; isConfigured tests clients, and most handlers
   * return early while it is null.
   */
  private Client  client = null;
  private ClientList	clients = null;
  private volatile boolean recursive = false;

  /**
   * Summary dialog, present only between start and stop; showSummaryDialog, the publish action and
   * onAccessChange dereference it.
   */
  private SummaryDialog stats = null;
  /**
   * Becomes true after the first centring, so later openings keep wherever the dialog was left.
   */
  private boolean statsPositioned = false;

  // PUBLIC METHODS ////////////////////////////////////////////////////////////

  /**
   ** Constructs a default polling module.
   */
  public PollingModule ()
  {
    // Registers under the module name "Polling".
    super("Polling");

    VersionManager.getInstance().registerComponent(this);

    // The chair controls share this object as action listener; actionPerformed tells them apart by
    // source identity, not by action command.
    showIcon = i18n.getIcon("PollingModule.showIcon");
    showButton = new JToggleButton(showIcon);
    showButton.setToolTipText(i18n.getString("PollingModule.showTip"));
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

    // The character given to makeChoiceBtn becomes the stored answer: 'y'/'n' for yes/no, 'a' to
    // 'e' for lettered choices, '<' and '>' for slower and faster in pacing mode.
    yesButton = makeChoiceBtn("yes", 'y');
    noButton = makeChoiceBtn("no", 'n');

    aButton = makeChoiceBtn("a", 'a');
    bButton = makeChoiceBtn("b", 'b');
    cButton = makeChoiceBtn("c", 'c');
    dButton = makeChoiceBtn("d", 'd');
    eButton = makeChoiceBtn("e", 'e');

    slowerButton = makeChoiceBtn("slower", '<');
    fasterButton = makeChoiceBtn("faster", '>');

    // Menu twins of the toggles, using the same answer characters, so a button and its menu item
    // store identical values.
    yesMenu = makeChoiceMenu("yes", 'y');
    noMenu = makeChoiceMenu("no", 'n');

    aMenu = makeChoiceMenu("a", 'a');
    bMenu = makeChoiceMenu("b", 'b');
    cMenu = makeChoiceMenu("c", 'c');
    dMenu = makeChoiceMenu("d", 'd');
    eMenu = makeChoiceMenu("e", 'e');

    slowerMenu = makeChoiceMenu("slower", '<');
    fasterMenu = makeChoiceMenu("faster", '>');

    // Digit shortcuts are reused across modes: 1 and 2 for yes/no, 1 to 5 for a to e, and 1 and 2
    // again for slower/faster.
    yesMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    noMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    aMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    bMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    cMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    dMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    eMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    slowerMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    fasterMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

    // polling modes: 0 none, 1 yes/no, 2 a-c, 3 a-d, 4 a-e, 5 pace
    noneMenu = makeModeSel("none", PollingProtocol.MODE_NONE, true);
    yesNoMenu = makeModeSel("yesNo", PollingProtocol.MODE_YES_NO, false);
    aToCMenu = makeModeSel("aToC", PollingProtocol.MODE_A_TO_C, false);
    aToDMenu = makeModeSel("aToD", PollingProtocol.MODE_A_TO_D, false);
    aToEMenu = makeModeSel("aToE", PollingProtocol.MODE_A_TO_E, false);
    paceMenu = makeModeSel("pace", PollingProtocol.MODE_PACING, false);

    // Summary, show and lock items for the menu; the show and lock check items feed the same group
    // properties as their toolbar twins.
    showSummary = new CMenuItem(i18n.getString("PollingModule.showSummary"));
    showSummary.setToolTipText(i18n.getString("PollingModule.summaryTip"));
    showSummary.addActionListener(this);
    showMenu = new CCheckBoxMenuItem(i18n.getString(
        "PollingModule.showAnswersMenu"));
    showMenu.addActionListener(this);
    lockMenu = new CCheckBoxMenuItem(i18n.getString(
        "PollingModule.lockAnswersMenu"));
    lockMenu.addActionListener(this);
    publishMenu = new CMenuItem(i18n.getString("PollingModule.publishMenu"));
    publishMenu.addActionListener(this);

    // Publishing starts disabled; onAccessChange enables both controls when the summary dialog
    // reports that it can publish.
    publishButton.setEnabled(false);
    publishMenu.setEnabled(false);

    // Registered as a hidden module, with title and mnemonic taken from one resource string.
    registerModuleType(ModularApp.MOD_HIDDEN);
    registerTitleAndMnemonic(i18n.getString("PollingModule.title"));
  }

  /**
   * Builds one answer toggle. For key "a" and value 'a' the icon key is "PollingModule.aIcon", the
   * tip key "PollingModule.aTip" and the action command "a". The name is set to the key so
   * itemStateChanged can rebuild the tip key later; the item listener swaps tips on selection.
   */
  private JToggleButton makeChoiceBtn (String key, char value)
  {
    ImageIcon icon = i18n.getIcon("PollingModule."+key+"Icon");

    JToggleButton btn = new JToggleButton(icon);
    char[] cmd = new char[] {value};
    btn.setToolTipText(i18n.getString("PollingModule."+key+"Tip"));
    btn.setActionCommand(new String(cmd));
    btn.setName(key);
    btn.setPreferredSize(new Dimension(28, 28));
    btn.addActionListener(this);
    btn.addItemListener(this);
    return btn;
  }

  private JCheckBoxMenuItem makeChoiceMenu (String key, char value)
  {
    // Menu icons come from PollInfoColumn keys, while the text and tip come from PollingModule
    // keys; for key "b" the text key is "PollingModule.bMenu".
    ImageIcon icon = i18n.getIcon("PollInfoColumn."+key+"Icon");

    JCheckBoxMenuItem item = new CCheckBoxMenuItem(
        i18n.getString("PollingModule."+key+"Menu"), icon);
    char[] cmd = new char[] {value};
    item.setToolTipText(i18n.getString("PollingModule."+key+"Tip"));
    item.setActionCommand(new String(cmd));
    item.setName(key);
    item.addActionListener(this);
    item.addItemListener(this);
    return item;
  }

  /**
   * Builds one mode radio item; for key "aToD" the text key is "PollingModule.aToDMenu" and the
   * tip key "PollingModule.aToDModeTip". The constructor passes dft true only for the none item.
   */
  private JRadioButtonMenuItem makeModeSel (String key, short value,
      boolean dft)
  {
    String msg = i18n.getString("PollingModule."+key+"Menu");
    String tip = i18n.getString("PollingModule."+key+"ModeTip");
    JRadioButtonMenuItem item = new CRadioButtonMenuItem(msg);
    item.setToolTipText(tip);
    // Short.toString pairs with the Short.parseShort in actionPerformed; a command that is not a
    // number would make that parse throw.
    item.setActionCommand(Short.toString(value));
    // Added to the group before setSelected, so selecting the default goes through the group and
    // stays exclusive.
    menuGrp.add(item);
    item.setSelected(dft);
    item.addActionListener(this);
    return item;
  }

  /**
   ** Always fails; the module only applies within a conference.
   */
  public void configure () throws ModuleInapplicableException
  {
    // The no-argument form always throws, so the module is only usable through configure(Client,
    // Frame).
    throw new ModuleInapplicableException("The "+
        getClass().getName()+" module is irrelevant outside of a conference.");
  }

  /**
   ** Associates the module with a conference client.
   **
   ** @param theClient The client owning this module.
   ** @param top The top level window of the app.
   */
  public void configure (Client theClient, Frame top)
  {
    // clients must be set before the column is built and the listeners are added, since both use
    // it. Listeners cover "chair" on the list, group-level pollingVisible, pollingLocked and
    // pollingMode, client-level pollingValue, and group membership moves.
    appFrame = top;
    client = theClient;
    clients = client.getClientList();
    column = new PollInfoColumn(clients);

    clients.addPropertyChangeListener("chair", this);
    clients.addGroupPropertyChangeListener("pollingVisible", this);
    clients.addGroupPropertyChangeListener("pollingLocked", this);
    clients.addGroupPropertyChangeListener("pollingMode", this);
    clients.addClientPropertyChangeListener("pollingValue", this);
    client.addClientGroupListener(this);
  }

  /**
   ** Disassociates the module from a conference client.
   */
  public void unconfigure ()
  {
    // Must follow configure(Client, Frame), because client is dereferenced first; it removes
    // exactly the listeners configure added before dropping the references.
    client.removeClientGroupListener(this);
    clients.removePropertyChangeListener("chair", this);
    clients.removeGroupPropertyChangeListener("pollingVisible", this);
    clients.removeGroupPropertyChangeListener("pollingLocked", this);
    clients.removeGroupPropertyChangeListener("pollingMode", this);
    clients.removeClientPropertyChangeListener("pollingValue", this);
    client = null;
    clients = null;
    column = null;
  }

  /**
   ** Determine if the module is associated with a conference client.
   **
   ** @return <CODE>true</CODE> if the module is configured.  False otherwise.
   */
  public boolean isConfigured ()
  {
    // Configured exactly while clients is non-null; unconfigure clears it.
    return clients != null;
  }

  /**
   ** Prepares to module to service the client.
   */
  public void start ()
  {
    // Needs appFrame and clients from configure; the dialog reports image accessibility changes to
    // this module.
    stats = new SummaryDialog(appFrame, clients,
        i18n.getString("PollingModule.summaryTitle"));
    stats.addImageAccessibilityListener(this);
  }

  /**
   ** Terminates service to the client.
   */
  public void stop ()
  {
    // Must follow start: stats is dereferenced without a check, and is nulled afterwards so
    // handlers that test it see no dialog.
    stats.removeImageAccessibilityListener(this);
    stats.dispose();
    stats = null;
  }

  /**
   ** Responds to pressed buttons, menu items, etc.
   **
   ** @param e the event to be processed
   */
  public void actionPerformed (ActionEvent e)
  {
    // Dispatches on the event source; the order of the tests matters because the final else treats
    // every unmatched source as an answer control.
    Object src = e.getSource();

    // Ignores all actions until the module is configured and this client's own entry exists in the
    // list.
    if (clients == null) return;
    ClientInfo ci = clients.getMyClient();
    if (ci == null) return;

    if (src == showSummary)
    {
      showSummaryDialog();
    }
    else if (src instanceof JRadioButtonMenuItem)
    {
      // Only the item that ends up selected changes the mode.
      if (((JRadioButtonMenuItem)src).isSelected())
      {
        JRadioButtonMenuItem item = (JRadioButtonMenuItem)src;
        short mode = Short.parseShort(item.getActionCommand());

        // The mode applies to this client's own group, and every member's answer is reset to ' ',
        // so answers given under the previous mode do not carry over.
        ClientGroup cg = clients.getMyGroup();
        cg.setProperty("pollingMode", mode);
        Iterator i = cg.iterator();
        while (i.hasNext())
        {
          ClientInfo other = (ClientInfo)i.next();
          other.setProperty("pollingValue", ' ');
        }
      }
    }
    else if ((src == showButton) || (src == showMenu))
    {
      // Button and menu item both drive pollingVisible; the tip on both flips to "hideTip" when
      // selected and back to "showTip" otherwise, keeping the twins alike.
      AbstractButton btn = (AbstractButton)src;
      ClientGroup cg = clients.getMyGroup();
      cg.setProperty("pollingVisible", btn.isSelected());

      String tip;
      if (btn.isSelected())
        tip = i18n.getString("PollingModule.hideTip");
      else
        tip = i18n.getString("PollingModule.showTip");
      showButton.setToolTipText(tip);
      showMenu.setToolTipText(tip);
    }
    else if ((src == lockButton) || (src == lockMenu))
    {
      // Same pattern for pollingLocked, with the tips "unlockTip" and "lockTip".
      AbstractButton btn = (AbstractButton)src;
      ClientGroup cg = clients.getMyGroup();
      cg.setProperty("pollingLocked", btn.isSelected());

      String tip;
      if (btn.isSelected())
        tip = i18n.getString("PollingModule.unlockTip");
      else
        tip = i18n.getString("PollingModule.lockTip");
      lockButton.setToolTipText(tip);
      lockMenu.setToolTipText(tip);
    }
    else if ((src == publishButton) || (src == publishMenu))
    {
      // Publishing is left to the summary dialog.
      stats.publishStats();
    }
    else
    {
      // An answer control: the first character of its command is the answer. Selecting stores it;
      // deselecting clears the stored answer only if it still equals this one. For example, if 'b'
      // is stored, a deselect from 'a' leaves 'b' in place.
      AbstractButton btn = (AbstractButton)src;
      char answer = btn.getActionCommand().charAt(0);
      if (btn.isSelected())
      {
        clients.getMyClient().setProperty("pollingValue", answer);
      }
      else
      {
        char was = ci.getProperty("pollingValue", ' ');
        if (was == answer)
          ci.setProperty("pollingValue", ' ');
      }
    }
  }

  /**
   ** Display the summary dialog.
   **/
  private void showSummaryDialog ()
  {
    // On first use the dialog is centred over the app frame: a frame at (100, 50) sized 800x600
    // and a 400x300 dialog give (100 + 400/2, 50 + 300/2) = (300, 200). Requires start to have
    // built stats.
    if (!statsPositioned)
    {
      // place the dialog first time it is used
      Rectangle bounds = appFrame.getBounds();
      Dimension size = stats.getSize();
      int x = bounds.x + (bounds.width - size.width) / 2;
      int y = bounds.y + (bounds.height - size.height) / 2;
      stats.setLocation(x, y);
      statsPositioned = true;
    }
    if (!stats.isVisible())
    {
      stats.setVisible(true);
    }
    // toFront runs even when the dialog was already showing, so choosing the menu item again
    // raises it.
    stats.toFront();
  }

  /**
   ** Respond to selection and deselection of the choice items by updating
   ** their tool tips.
   **
   ** @param e the event to be processed
   */
  public void itemStateChanged (ItemEvent e)
  {
    // While selected, a choice control shows "PollingModule.noneTip"; when deselected its tip is
    // rebuilt from its name, so the name "yes" gives "PollingModule.yesTip". This relies on
    // makeChoiceBtn and makeChoiceMenu setting the name to the key.
    AbstractButton btn = (AbstractButton)e.getSource();
    if (btn.isSelected())
      btn.setToolTipText(i18n.getString("PollingModule.noneTip"));
    else
    {
      String nm = btn.getName();
      String key = (new StringBuffer("PollingModule.")
          .append(nm).append("Tip").toString());
      btn.setToolTipText(i18n.getString(key));
    }
  }

  /**
   ** Respond to property changes in the user list client display.
   ** 
   ** @param e The event indicating the property that changed.
   */
  public void propertyChange (PropertyChangeEvent e)
  {
    String prop = e.getPropertyName();
    boolean hide = false;
    // A "chair" change only refreshes the publish controls here; it is not part of the else-if
    // chain, and like every other property it still reaches updateUI at the end.
    if (prop.equals("chair"))
    {
      onAccessChange();
    }
    if (prop.equals("pollingValue"))
    {
      if (clients == null) return;
      // Only this client's own answer is mirrored into the controls; answers of other clients
      // produce only the updateUI call below.
      if (clients.getPropertyOwner(e.getSource()) == clients.getMyAddress())
      {
        // Runs later on the Swing thread and re-reads the stored value instead of using the event
        // value, so the latest stored answer wins.
        Debug.swingInvokeLater(new Runnable()
        {
          public void run ()
          {
            if (clients == null) return;
            ClientInfo ci = clients.getMyClient();
            if (ci == null) return;
            char c = ci.getProperty("pollingValue", ' ');
            // Clears all 18 answer buttons and menu items, then selects the one matching pair; ' '
            // or any other unmatched character leaves everything cleared.
            recursive = true;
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
              default :
                break;
              case 'n' :
                noButton.setSelected(true);
                noMenu.setSelected(true);
                break;
              case 'y' :
                yesButton.setSelected(true);
                yesMenu.setSelected(true);
                break;
              case 'a' :
                aButton.setSelected(true);
                aMenu.setSelected(true);
                break;
              case 'b' :
                bButton.setSelected(true);
                bMenu.setSelected(true);
                break;
              case 'c' :
                cButton.setSelected(true);
                cMenu.setSelected(true);
                break;
              case 'd' :
                dButton.setSelected(true);
                dMenu.setSelected(true);
                break;
              case 'e' :
                eButton.setSelected(true);
                eMenu.setSelected(true);
                break;
              case '<' :
                slowerButton.setSelected(true);
                slowerMenu.setSelected(true);
                break;
              case '>' :
                fasterButton.setSelected(true);
                fasterMenu.setSelected(true);
                break;
            }
            recursive = false;
          }
        });
      }
    }
    else if (prop.equals("pollingVisible"))
    {
      Debug.swingInvokeLater(new Runnable()
      {
        public void run ()
        {
          // Falls back to false when the list or own group is missing, so the show controls read
          // as deselected.
          boolean visible = false;
          if (clients != null)
          {
            ClientGroup cg = clients.getMyGroup();
            if (cg != null)
            {
              visible = cg.getProperty("pollingVisible", false);
            }
          }
          recursive = true;
          showButton.setSelected(visible);
          showMenu.setSelected(visible);
          recursive = false;
        }
      });
    }
    else if (prop.equals("pollingLocked"))
    {
      Debug.swingInvokeLater(new Runnable()
      {
        public void run ()
        {
          // Same fallback for the lock controls.
          boolean locked = false;
          if (clients != null)
          {
            ClientGroup cg = clients.getMyGroup();
            if (cg != null)
            {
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
    else if (prop.equals("pollingMode"))
    {
      Debug.swingInvokeLater(new Runnable()
      {
        public void run ()
        {
          // Defaults to none when no group is available; a mode value outside the six cases leaves
          // the radio selection as it was.
          short mode = PollingProtocol.MODE_NONE;
          if (clients != null)
          {
            ClientGroup cg = clients.getMyGroup();
            if (cg != null)
            {
              mode = cg.getProperty("pollingMode", PollingProtocol.MODE_NONE);
            }
          }
          recursive = true;
          switch (mode)
          {
            case PollingProtocol.MODE_NONE :
              noneMenu.setSelected(true);
              break;
            case PollingProtocol.MODE_YES_NO :
              yesNoMenu.setSelected(true);
              break;
            case PollingProtocol.MODE_A_TO_C :
              aToCMenu.setSelected(true);
              break;
            case PollingProtocol.MODE_A_TO_D :
              aToDMenu.setSelected(true);
              break;
            case PollingProtocol.MODE_A_TO_E :
              aToEMenu.setSelected(true);
              break;
            case PollingProtocol.MODE_PACING :
              paceMenu.setSelected(true);
              break;
          }
          recursive = false;
        }
      });
    }

    // clients is read into a local once, so the null test and the call use the same list.
    // hideColumn is true only when getPropertyGroup returns 0 for the event source.
    ClientList cl = clients;
    updateUI((cl != null) && (cl.getPropertyGroup(e.getSource()) == 0));
  }

  /**
   ** Show or hide the polling controls and column to match the chair status
   ** and the polling mode of the groups.
   **
   ** @param hideColumn <CODE>true</CODE> to hide the column before it is
   **        shown again.
   */
  public void updateUI (boolean hideColumn)
  {
    // Fields are copied into locals once so the checks below and their later use see the same
    // objects.
    Client c = client;
    ClientList cl = clients;
    PollInfoColumn col = column;
    boolean show = false;

    // With any of client, list, column or app missing, every control is removed and nothing else
    // is decided.
    if ((c == null) || (cl == null) || (col == null) || (app == null))
    {
      removeUI();
      return;
    }

    // The recorder client never gets polling controls.
    if (c.getAddress() == JinxAddress.RECORDER_ADDRESS)
    {
      removeUI();
      return;
    }

    Chair chair = ChairProtocol.getChair(c);

    // For the chair, if the show button is not yet visible, all controls are removed first, so
    // showChairItems and the mode switch below rebuild them from scratch.
    if (chair.isMe())
    {
      if (!app.isInterfaceItemVisible(this, showButton))
        removeUI();
    }

    showChairItems(chair.isMe());

    ClientGroup cg = cl.getMyGroup();

    if (cg != null)
    {
      // The lock state is re-applied on every update. The column shows for members only when the
      // group is visible and its mode is not none, so visible true with mode none gives false.
      short mode = cg.getProperty("pollingMode", PollingProtocol.MODE_NONE);
      setLocked(cg.getProperty("pollingLocked", false));
      show = cg.getProperty("pollingVisible", false);

      show = show & (mode != PollingProtocol.MODE_NONE); 
      app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, separator,
          (chair.isMe() && (mode != PollingProtocol.MODE_NONE)));

      // Each case hides the other answer sets before showing its own; a-d shows the a-c set plus
      // d, and a-e adds e as well.
      recursive = true;
      switch (mode)
      {
        case PollingProtocol.MODE_NONE :
          showYesNo(false);
          showPace(false);
          showAtoC(false);
          showD(false);
          showE(false);
          noneMenu.setSelected(true);
          break;

        case PollingProtocol.MODE_YES_NO :
          showPace(false);
          showAtoC(false);
          showD(false);
          showE(false);
          showYesNo(true);
          yesNoMenu.setSelected(true);
          break;

        case PollingProtocol.MODE_A_TO_C :
          showYesNo(false);
          showPace(false);
          showD(false);
          showE(false);
          showAtoC(true);
          aToCMenu.setSelected(true);
          break;

        case PollingProtocol.MODE_A_TO_D :
          showYesNo(false);
          showPace(false);
          showE(false);
          showAtoC(true);
          showD(true);
          aToDMenu.setSelected(true);
          break;

        case PollingProtocol.MODE_A_TO_E :
          showYesNo(false);
          showPace(false);
          showAtoC(true);
          showD(true);
          showE(true);
          aToEMenu.setSelected(true);
          break;

        case PollingProtocol.MODE_PACING :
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

    // The chair also sees the column while any group has a mode other than none. With the own
    // group at none and another group at yes/no, showChair becomes true; the loop stops at the
    // first such group.
    boolean showChair = false;
    if (chair.isMe())
    {
      Iterator i = cl.groupIterator();
      while (i.hasNext() && !showChair)
      {
        ClientGroup grp = (ClientGroup)i.next();
        short mode = grp.getProperty("pollingMode", PollingProtocol.MODE_NONE);
        showChair |= (mode != PollingProtocol.MODE_NONE);
      }
    }

    // When hideColumn is true the column is hidden first, so it is added again if it is to be
    // shown.
    if (hideColumn) showColumn(false);
    showColumn(show || showChair);
  }

  /**
   ** Remove all UI components associated with this module.
   */
  private void removeUI ()
  {
    // Hides every answer set and the chair items; the column is left as it is.
    showYesNo(false);
    showPace(false);
    showAtoC(false);
    showD(false);
    showE(false);
    showChairItems(false);
  }

  /**
   * The show button stands for the whole chair set: if its visibility already matches, nothing is
   * changed, so every chair item must be toggled together here.
   */
  private void showChairItems (boolean show)
  {
    if (app == null) return;
    if (show == app.isInterfaceItemVisible(this, showButton))
      return;

    boolean publish = show;
    // Publish visibility follows show, the same as the other chair items.
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, showButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, lockButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_VISIBILITY_ITEM, publishButton, publish);

    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, noneMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, yesNoMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, aToCMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, aToDMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, aToEMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, paceMenu, show);

    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, showMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, lockMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, publishMenu, publish);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, showSummary, show);

    // Losing the chair items also closes the summary dialog, if start has made one.
    if (stats != null && stats.isVisible() && !show)
    {
      stats.setVisible(false);
    }
  }

  /**
   ** Respond to the change in the access for this module.
   */
  public void onAccessChange ()
  {
    // Enables publishing in both places from the dialog's answer; needs the dialog from start.
    boolean publish = stats.canPublish();
    publishButton.setEnabled(publish);
    publishMenu.setEnabled(publish);
  }

  /**
   ** Make the yesNo mode components visible/invisible.
   **
   ** @param show <CODE>true</CODE> if the options should be made visible.
   */
  private void showYesNo (boolean show)
  {
    // Uses the yes button as the marker for the yes/no set; all four items change together, so one
    // check covers them.
    if (app == null) return;
    if (show == app.isInterfaceItemVisible(this, yesButton))
      return;

    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, yesButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, noButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, yesMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, noMenu, show);
  }

  /**
   ** Make the aToC mode components visible/invisible.
   **
   ** @param show <CODE>true</CODE> if the options should be made visible.
   */
  private void showAtoC (boolean show)
  {
    if (app == null) return;
    // The a button marks the a-c set; d and e are separate sets so the a-d and a-e modes can add
    // to this one.
    if (show == app.isInterfaceItemVisible(this, aButton))
      return;
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, aButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, bButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, cButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, aMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, bMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, cMenu, show);
  }

  /**
   ** Make the D mode components visible/invisible.
   **
   ** @param show <CODE>true</CODE> if the options should be made visible.
   */
  private void showD (boolean show)
  {
    if (app == null) return;
    // Same check-then-set pattern, marked by the d button.
    if (show == app.isInterfaceItemVisible(this, dButton))
      return;
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, dButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, dMenu, show);
  }

  /**
   ** Make the E mode components visible/invisible.
   **
   ** @param show <CODE>true</CODE> if the options should be made visible.
   */
  private void showE (boolean show)
  {
    if (app == null) return;
    // Same pattern, marked by the e button.
    if (show == app.isInterfaceItemVisible(this, eButton))
      return;
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, eButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, eMenu, show);
  }

  /**
   ** Make the pace mode components visible/invisible.
   **
   ** @param show <CODE>true</CODE> if the options should be made visible.
   */
  private void showPace (boolean show)
  {
    if (app == null) return;
    // The slower button marks the pacing set of four items.
    if (show == app.isInterfaceItemVisible(this, slowerButton))
      return;
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, slowerButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, fasterButton, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, slowerMenu, show);
    app.setInterfaceItemVisible(this, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, fasterMenu, show);
  }

  /**
   ** Make the polling column appear/disappear.
   **
   ** @param show <CODE>true</CODE> if the options should be made visible.
   */
  private void showColumn (boolean show)
  {
    // Local copy of the column so the null check and the later calls use the same object; the
    // column is changed only when its visibility differs.
    PollInfoColumn col = column;
    if (col == null) return;
    if (app == null) return;
    if (show == app.isColumnVisible(this, col))
      return;
    app.setColumnVisible(this, col, show);
  }
  
  private void setLocked (boolean locked)
  {
    // Only lockButton's selection is set here; lockMenu follows the group property in the
    // pollingLocked branch of propertyChange.
    recursive = true;
    lockButton.setSelected(locked);
    recursive = true;
    // Locking disables all 18 answer buttons and menu items, so members of a locked group cannot
    // change the stored answer from these controls.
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
   ** Respond to a new group.
   **
   ** @param e the event to be processed
   */
  public void clientGroupCreated (ClientGroupEvent e)
  {
  }

  /**
   ** Respond to an existing group being deleted.
   **
   ** @param e the event to be processed
   */
  public void clientGroupDeleted (ClientGroupEvent e)
  {
  }

  /**
   ** Respond to an existing group being renamed.
   **
   ** @param e the event to be processed
   */
  public void clientGroupRenamed (ClientGroupEvent e)
  {
  }

  /**
   ** Respond to the move of a client.
   **
   ** @param e the event to be processed
   */
  public void clientGroupChanged (ClientGroupEvent e)
  {
    // When this client moves to another group its answer is reset to ' ', so a value from the old
    // group does not count in the new one.
    ClientInfo ci = e.getClient();

    if ((ci != null) && ci.isMe())
    {
      ci.setProperty("pollingValue", ' ');
      // Later, on the Swing thread, the show button is set to the new group's pollingVisible
      // value; the new group's lock and mode reach the controls through updateUI.
      Debug.swingInvokeLater(new Runnable()
        {
          public void run ()
          {
            if (clients == null) return;
            ClientGroup cg;
            cg = clients.getMyGroup();
            if (cg == null) return;

            boolean show;
            recursive = true;
            show = cg.getProperty("pollingVisible", false);
            showButton.setSelected(show);
            recursive = false;
          }
        });
    }

    // Runs for every move, this client's or another's, because the chair's column depends on every
    // group's mode.
    updateUI(false);
  }
}
