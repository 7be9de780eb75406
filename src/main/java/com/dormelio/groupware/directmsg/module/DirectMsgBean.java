/*
 * Implements the direct-messaging pane: a split view with a styled, filterable conversation
 * history above and an entry field, Send button and recipient chooser below. Incoming channel
 * packets are decoded in onChannelData and stored as MsgInfo entries in the messages list under
 * chatLock. They are rendered on the Swing thread by append, which refilter also calls to rebuild
 * the whole document after a filter, font or timestamp change. Outgoing text goes through send,
 * which picks recipients from the chooser and hands the message to fireChannelDataEvent; that
 * method encodes one channel event per recipient and feeds a local copy back through
 * onChannelData. Unseen counting, the flashing aux toggle, font-size menus, saving to file and
 * persisted settings all share these fields and chatLock.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.Utils;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.compatibility.attendeeService.AttendeeTextInput;
import com.dormelio.compatibility.attendeeService.BacklogCallback;
import com.dormelio.compatibility.attendeeService.FeedSubscription;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.ModuleUIStatusListener;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.directmsg.Address;
import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.groupware.directmsg.DirectMsgDebug;
import com.dormelio.groupware.directmsg.DirectMsgProtocol;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.FocusOwnerTracker;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.PopupGestureHandler;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Also serves as the channel listener, participant-selection listener, selection-invalidation
 * listener, backlog callback and attendee text source, so all those callbacks land here. Most UI
 * work they trigger is reposted to the Swing thread through Debug.swingInvokeLater, while history
 * changes are made under chatLock on whatever thread delivers them.
 */
public class DirectMsgBean extends ApplicationBean implements
      PropertyChangeListener, ParticipantSelectionListener, ChannelListener,
      ChannelDataListener, SelectionInvalidationListener, BacklogCallback,
      AttendeeTextInput
{
   /**
    * Resource lookup for every label, tip, icon and font-size table entry. Static fields
    * initialize in textual order, so this must stay above the constants and the static block that
    * call it.
    */
   private static final I18n i18n = new I18n (DirectMsgBean.class);

   /**
    * Fixed entries at the top of the filter drop-down. The trailing space is part of each value,
    * and setFilter tells choices apart by exact string comparison against these constants;
    * participant names are inserted after them by insertName.
    */
   static final String ALL =
         i18n.getString ("DirectMsgBean.all") + " ";
   static final String ALL_SELECTED =
         i18n.getString ("DirectMsgBean.allSelected") + " ";
   static final String ANY_SELECTED =
         i18n.getString ("DirectMsgBean.anySelected") + " ";
   static final String PUBLIC =
         i18n.getString ("DirectMsgBean.public") + " ";
   static final String PRIVATE =
         i18n.getString ("DirectMsgBean.private") + " ";

   /**
    * Suffixes appended to the caller's prefix to form the property keys read by
    * restorePersistentProperties and written by savePersistentProperties.
    */
   static final String DISPLAY_FONT_PROP = ".fontSize";
   static final String EDIT_FONT_PROP = ".editFontSize";
   static final String DIVIDER_POS_PROP = ".dividerPos";

   /**
    * Default display and edit sizes and their table positions. The static block snaps each
    * configured default to the nearest table entry, so DEFAULT_FONT_SIZE equals
    * FONT_SIZE_VALUES[DEFAULT_FONT_IDX] and likewise for the edit pair.
    */
   private static final int DEFAULT_FONT_SIZE;
   private static final int DEFAULT_FONT_IDX;
   private static final int DEFAULT_EDIT_SIZE;
   private static final int DEFAULT_EDIT_IDX;

   /**
    * Parallel arrays: the label shown in the size menus and the point size it selects, at the same
    * index. The bigger and smaller menu items step the index by one, which changes the size in the
    * named direction only while values ascend, as the built-in table does.
    */
   private static final String[] FONT_SIZE_STRINGS;
   private static final int[] FONT_SIZE_VALUES;

   private JPanel upperPanel = new JPanel (new BorderLayout ());
   private JPanel lowerPanel = new JPanel (new BorderLayout ());
   /**
    * The upper half holds commonPanel (filter row plus conversation), the lower half the entry
    * controls. Continuous layout is on; jbInit later installs SplitterUI and a resize weight of
    * 1.0.
    */
   JSplitPane splitter = new JSplitPane (JSplitPane.VERTICAL_SPLIT, true,
         upperPanel, lowerPanel);

   private JPanel commonPanel = new JPanel (new BorderLayout (8, 8));
   private BorderLayout directMsgLayout = new BorderLayout ();
   private JTextPane conversation = new JTextPane ();
   private JPanel controlPanel = new JPanel ();
   private BorderLayout controlLayout = new BorderLayout (8, 8);
   private JButton send = new JButton ();
   private JPanel msgPanel = new JPanel ();
   /**
    * Minimum width 0 lets the field shrink with its scroll pane; the maximum width is opened up to
    * Short.MAX_VALUE. Once messageMap exists, any other non-null keymap (a look-and-feel change
    * installs its own) is swapped for it, so Enter keeps sending; null is passed through.
    */
   JTextArea message = new JTextArea () {
      public void setKeymap (Keymap keymap)
      {
         if ((messageMap != null) && (keymap != null))
            keymap = messageMap;

         super.setKeymap (keymap);
      }

      public Dimension getMinimumSize ()
      {
         Dimension size = super.getMinimumSize ();

         size.width = 0;

         return size;
      }

      public Dimension getMaximumSize ()
      {
         Dimension size = super.getMaximumSize ();

         size.width = Short.MAX_VALUE;

         return size;
      }
   };
   private BorderLayout msgLayout = new BorderLayout ();
   private JPanel sendToPanel = new JPanel ();
   private GridBagLayout sendToLayout = new GridBagLayout ();
   private JScrollPane msgScroll = new JScrollPane ();
   private SendToModel model = new SendToModel ();
   /**
    * Recipient chooser backed by SendToModel. send matches its selected string against the model's
    * TO_ALL, TO_CHAIRS and TO_SELECTED and treats any other value as a participant name.
    */
   private JComboBox sendTo = new JComboBox (model);
   private JLabel toLabel = new JLabel ();

   /**
    * Right-click menus for the conversation and the entry field, built in jbInit from the same
    * four builders used by the module's own menus.
    */
   private JPopupMenu conversationFontMenu = null;
   private JPopupMenu controlFontMenu = null;

   /**
    * Icons that SizeMenuListener puts on size-menu items to mark the current size and leave the
    * others aligned.
    */
   private Icon checkMarkIcon;
   private Icon blankIcon;

   /**
    * Character styles for the conversation document: normal, time, event, chair and self, their
    * p-prefixed private variants drawn in blue, pMonitorStyle for copies received as BCC, and
    * sepStyle, a tiny spacer carrying sepIcon that opens each entry.
    */
   private MutableAttributeSet normalStyle = new SimpleAttributeSet ();
   private MutableAttributeSet timeStyle = new SimpleAttributeSet ();
   private MutableAttributeSet eventStyle = new SimpleAttributeSet ();
   private MutableAttributeSet chairStyle = new SimpleAttributeSet ();
   private MutableAttributeSet selfStyle = new SimpleAttributeSet ();
   private MutableAttributeSet pNormalStyle = new SimpleAttributeSet ();
   private MutableAttributeSet pChairStyle = new SimpleAttributeSet ();
   private MutableAttributeSet pSelfStyle = new SimpleAttributeSet ();
   private MutableAttributeSet pMonitorStyle = new SimpleAttributeSet ();
   private MutableAttributeSet sepStyle = new SimpleAttributeSet ();
   /**
    * Scroll pane around the conversation; its viewport is cached in viewport for append's scroll
    * tracking.
    */
   private JScrollPane jScrollPane1 = new JScrollPane ();
   private ImageIcon sepIcon;
   private ImageIcon timeIcon;

   /**
    * Remembers which of message, send and sendTo last held focus, so updateState can move focus to
    * the conversation when that control becomes disabled.
    */
   private FocusOwnerTracker focusTracker = new FocusOwnerTracker ();

   /**
    * This is the keymap we push in addition to the default keymap.  It
    * inherits from the default keymap and adds the bindings for sending the
    * messages.
    */
   Keymap messageMap = null;

   /**
    * Bound to plain Enter in messageMap; it calls send.
    */
   private Action sendMessageAction = null;

   /**
    * Last file chosen in save; reused to preselect the directory and file when the dialog opens
    * again.
    */
   private File fileToSave = null;

   /**
    * Channel up/down state set by channelStateChanged; updateState uses it to enable the entry
    * field and Send button.
    */
   private boolean connected = false;
   /**
    * Value of this client's directMessagingFloor property from propertyChange; updateState uses it
    * to enable the recipient chooser.
    */
   private boolean enabled = false;
   private boolean hasModerator = false;
   /**
    * Set while a participant selector is attached; the ALL_SELECTED and ANY_SELECTED filters and
    * the TO_SELECTED target read the selection from it.
    */
   private ParticipantSelector selector = null;
   private int nFixedTargets = 2;
   /**
    * Number of fixed entries at the top of filterSelector: three, or five while a selector is
    * attached. insertName sorts names only after these.
    */
   private int nFixedFilters = 3;
   private int chairIndex = 1;
   /**
    * History of MsgInfo entries in arrival order, both messages and event lines; guarded by
    * chatLock and replayed by refilter and backlogCallback.
    */
   private ArrayList messages = new ArrayList ();
   /**
    * Decides which messages are shown on arrival and during rebuilds; configured by setFilter and
    * by selection tracking.
    */
   private DirectMsgFilter filter = new DirectMsgFilter ();
   private String filterMode = ALL;
   /**
    * True while an ALL_SELECTED or ANY_SELECTED filter is active, so selection changes rebuild the
    * filter's names.
    */
   private boolean trackingSelection = false;
   /**
    * Messages not yet marked seen: raised per arrival, lowered in append, recomputed by
    * updateUnseen.
    */
   private int nUnseen = 0;
   /**
    * Original filter drop-down background, captured on the first setUnseen call and put back when
    * nothing is unseen.
    */
   private Color filterRestore = null;
   private Color filterAuxRestore = null;
   private Color unseenFlagBkg = Color.red;
   /**
    * Guards messages, nUnseen and the seen flags; taken both on the channel thread and on the
    * Swing thread.
    */
   private Object chatLock = new Object ();
   /**
    * Host clock value at connect time, set from the WELCOME packet as host time minus connected
    * milliseconds; each message is stamped timebase plus connected milliseconds.
    */
   private long timebase = 0;
   /**
    * Local wall-clock time at which the connection began, refreshed on every packet;
    * channelStateChanged adds the local time elapsed since then to timebase.
    */
   private long localTimebase = 0;

   private JPanel filterPanel = new JPanel ();
   private JComboBox filterSelector = new JComboBox ();
   private GridBagLayout filterLayout = new GridBagLayout ();
   private JLabel filterLabel = new JLabel ();
   /**
    * Adds a timestamp line above each message; toggling it rebuilds the document through
    * showTimes_itemStateChanged.
    */
   private JToggleButton showTimes = new JToggleButton ();

   private JViewport viewport;
   /**
    * Scratch values filled by append before each insert: the visible area and caret location, used
    * to decide whether to follow the new text.
    */
   private Rectangle viewRect = new Rectangle ();
   private Point textPoint = new Point ();

   /**
    * Swing-context timer that alternates the aux toggle icon, scheduled every second by setUnseen
    * while messages are unseen.
    */
   private LightweightTimer flasher = null;

   /**
    * Current point size of each style, tracked beside the styles so setFontSize can shift them all
    * by one delta and keep their relative differences.
    */
   private int normalStyleSize;
   private int timeStyleSize;
   private int eventStyleSize;
   private int chairStyleSize;
   private int selfStyleSize;

   private int pNormalStyleSize;
   private int pChairStyleSize;
   private int pSelfStyleSize;
   private int pMonitorStyleSize;

   private int sepStyleSize;

   /**
    * Adapters that let the shared menu builders drive either the conversation styles or the entry
    * field font.
    */
   private ResizeableText conversationResizer;
   private ResizeableText controlResizer;

   /**
    * Non-null only when the attendee service was capturing at construction; receives public
    * message lines and event text.
    */
   private AttendeeService attendeeServer = null;

   /**
    * Current conversation display size as set by setFontSize; saved under DISPLAY_FONT_PROP.
    */
   private int fontSize;

   /**
    * Builds the font-size table from resources: a count, then a label and value for each index
    * starting at 1. A missing or unparsable count, or any bad entry, falls back to the built-in
    * sizes 8 through 36, so the table is not empty. Both defaults then snap to the nearest entry;
    * a configured 17 lands on 16, because on a tie the earlier entry is kept.
    */
   static
   {
      int count = 0;
      String[] strings = null;
      int[] values = null;

      // Get the font size menu
      try
      {
         count = Integer.parseInt (i18n.getString
               ("DirectMsgBean.fontSizeMenu.count"));
      }
      catch (Throwable t)
      {
         // A missing key and a non-number both leave count at zero, which selects the built-in
         // table below.
         count = 0;
      }

      if (count > 0)
      {
         // Attempt to parse it as external resources
         try
         {
            // Allocated before the loop, so a failure midway leaves them partly filled; the catch
            // discards both arrays together.
            strings = new String [count];
            values = new int [count];

            for (int ix = 0; ix < count; ix++)
            {
               strings [ix] =
                     i18n.getString ("DirectMsgBean.fontSizeMenu." + (ix + 1));

               values [ix] = Integer.parseInt (i18n.getString
                     ("DirectMsgBean.fontSizeValue." + (ix + 1)));
            }
         }
         catch (Throwable t)
         {
            strings = null;
            values = null;
         }
      }

      if ((strings == null) || (values == null))
      {
         // Fall back on built-in default sizes
         strings = new String []{"8", "9", "10", "11", "12", "13", "14", "15",
               "16", "18", "20", "22", "24", "28", "32", "36"};
         values = new int [strings.length];

         for (int ix = 0; ix < strings.length; ix++)
         {
            values [ix] = Integer.parseInt (strings [ix]);
         }
      }

      // Get the default size
      int nominalDefault;

      try
      {
         nominalDefault = Integer.parseInt
               (i18n.getString ("DirectMsgBean.defaultSize"));
      }
      catch (Throwable t)
      {
         // Fallback when the resource is absent or not a number; it is still snapped to the table
         // below.
         nominalDefault = 12;
      }

      // Get the edit default size
      int editorDefault;

      try
      {
         editorDefault = Integer.parseInt
               (i18n.getString ("DirectMsgBean.defaultEditSize"));
      }
      catch (Throwable t)
      {
         editorDefault = 12;
      }

      // Save execution results of this static initializer
      FONT_SIZE_STRINGS = strings;
      FONT_SIZE_VALUES = values;

      int dftIdx = lookupNearestFontIndex (nominalDefault);

      DEFAULT_FONT_SIZE = values [dftIdx];
      DEFAULT_FONT_IDX = dftIdx;

      dftIdx = lookupNearestFontIndex (editorDefault);

      DEFAULT_EDIT_SIZE = values [dftIdx];
      DEFAULT_EDIT_IDX = dftIdx;
   }

   /**
    * Maps a menu label to its size by exact string match. Returns -1 for a label not in the table,
    * so SizeMenuListener gives such an item no check mark.
    */
   static int lookupFontSize (String s)
   {
      for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++)
         if (FONT_SIZE_STRINGS [ix].equals (s))
            return FONT_SIZE_VALUES [ix];

      return -1;
   }

   /**
    * Returns the index of an exact match, else of the closest value. Only a strictly smaller
    * distance replaces the current best, so on a tie the earlier index wins. Requests past either
    * end clamp to the first or last entry; 40 gives the index of 36. The result is -1 only for an
    * empty table.
    */
   static int lookupNearestFontIndex (int reqValue)
   {
      int curDelta = Integer.MAX_VALUE;
      int curIdx = -1;

      for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++)
      {
         int delta = Math.abs (FONT_SIZE_VALUES [ix] - reqValue);

         if (delta == 0)
            return ix;

         if (delta < curDelta)
         {
            curDelta = delta;
            curIdx = ix;
         }
      }

      return curIdx;
   }

   /**
    * Registers with the attendee service only while it is capturing data. The module listener
    * follows where the pane shows (own container, aux area) and recounts unseen messages on each
    * change, refreshing the indicator if the count moved.
    */
   public DirectMsgBean ()
   {
      // Builds styles, resizers and the component tree first, since the listener below and all
      // later callbacks use them.
      directMsgInit ();
      // If tracking direct messages, AttendeeService registration
      if (AttendeeService.isCapturingData ())
      {
         // This bean is passed as both backlog callback and text input target, so the service may
         // later call backlogCallback and textInput.
         attendeeServer = AttendeeService.registerTextModule (
               "Direct Messaging", this,
               this, i18n.getIcon ("DirectMsgBean.thinClientIcon"),
               (byte) 4,
               (byte) 60);
      }

      // Created here but inert until setModule attaches it to a module.
      modListener = new ModuleUIStatusAdapter ()
                    {
                       public void moduleContainerChanged (ModuleUIStatusEvent e)
                       {
                          if (e.isAvailable ())
                          {
                             showInBean ();
                             isBeanShowing = true;
                             isAuxShowing = false;

                             // The saved divider position applies only the first time the pane
                             // shows, and is deferred on the Swing queue so the splitter has been
                             // laid out and its minimum and maximum locations are meaningful.
                             if (!dividerSet)
                             {
                                dividerSet = true;
                                Debug.swingInvokeLater (new Runnable ()
                                {
                                   public void run ()
                                   {
                                      // -1 (no saved or an unparsable value) means the maximum
                                      // location. Any other value is clamped: 900 with a maximum
                                      // of 600 becomes 600, and a value below the minimum rises to
                                      // it.
                                      if (initDividerPos < 0)
                                         initDividerPos = splitter.getMaximumDividerLocation ();
                                      if (initDividerPos < splitter.getMinimumDividerLocation ())
                                         initDividerPos = splitter.getMinimumDividerLocation ();
                                      if (initDividerPos > splitter.getMaximumDividerLocation ())
                                         initDividerPos = splitter.getMaximumDividerLocation ();
                                      splitter.setDividerLocation (initDividerPos);
                                   }
                                });
                             }
                          }
                          else
                             isBeanShowing = false;

                          // Visibility decides whether included messages count as seen, so every
                          // change recounts, and the indicator is refreshed only if the total
                          // moved.
                          if (updateUnseen ())
                             setUnseen ();
                       }

                       public void moduleAuxControllerChanged (ModuleUIStatusEvent e)
                       {
                          if (e.isAvailable ())
                          {
                             isBeanShowing = false;
                             showInAuxCon ();
                          }

                          if (updateUnseen ())
                             setUnseen ();
                       }

                       public void moduleAuxContentChanged (ModuleUIStatusEvent e)
                       {
                          if (e.isAvailable ())
                             isAuxShowing = true;
                          else
                          {
                             // When the aux area goes away, the toggle is cleared so its state
                             // matches what is shown.
                             isAuxShowing = false;
                             auxSelector.setSelected (false);
                          }

                          if (updateUnseen ())
                             setUnseen ();
                       }
                    };
   }

   /**
    * Deferred to the Swing thread; focus is requested only while the entry field is enabled.
    */
   public void setFocus ()
   {
      Debug.swingInvokeLater (new Runnable ()
                              {
                                 public void run ()
                                 {
                                    if (message.isEnabled ())
                                       message.requestFocus ();
                                 }
                              });
   }

   /**
    * Puts external text in the entry field and sends it on the Swing thread, as if typed and sent
    * with Enter; blank text is dropped by send's own check.
    */
   public void textInput (final String text)
   {
      Debug.swingInvokeLater (new Runnable ()
                              {
                                 public void run ()
                                 {
                                    message.setText (text);
                                    send ();
                                 }
                              });
   }

   /**
    * Replays the whole history to a subscriber without filtering, private messages left out.
    * startOutput is called only when at least one event line was written, and any failure ends the
    * replay silently.
    */
   public void backlogCallback (FeedSubscription subscription)
   {
      // Synchronization is implemented to ensure that no messages are
      // received into the message backlog while it is being played.
      boolean first = true;

      try
      {
         Debug.lockEnter (this, "backlogCallback", "chatLock", chatLock);
         synchronized (chatLock)
         {
            Document doc = conversation.getDocument ();

            Iterator i = messages.iterator ();
            boolean emittedText = false;

            while (i.hasNext ())
            {
               MsgInfo mi = (MsgInfo) i.next ();

               // Event lines such as join and exit are sent unchanged; an exception from one is
               // logged and the replay goes on.
               if (mi.txt != null)
               {
                  try
                  {
                     subscription.setText (mi.txt + "\n", false);
                     emittedText = true;
                  }
                  catch (Exception ex)
                  {
                     Debug.exception (this, "channelStateChanged", ex, true);
                  }
               }
               else if (!mi.msg.isPrivate ())
               {
                  subscription.setText (mi.msg.getOriginator ().getName () + " - " +
                        mi.msg.getText () + "\n", false);
               }
            }

            if (emittedText)
               subscription.startOutput ();
         }
      }
      catch (Exception e)
      {
         return;
      }
      finally
      {
         Debug.lockLeave (this, "backlogCallback", "chatLock", chatLock);
      }
   }
   /**
    * Forwards a displayed message to the attendee service as a name-dash-text line. Nothing is
    * sent when the service isn't capturing, when the message is private, or when this bean holds
    * no attendeeServer.
    */
   private void sendMessage (DirectMessage msg)
   {
      if (!AttendeeService.isCapturingData ())
         return;
      String body = msg.getText ();
      Address from = msg.getOriginator ();
      Address me = msg.getMyRecipient ();
      StringBuffer hdr = new StringBuffer ();
      Chair chair = ChairProtocol.getChair (client);

      if (msg.isPrivate ())
         return;

      if (from.isMe ())
         hdr.append (i18n.getString ("DirectMsgBean.me"));
      else
         hdr.append (from.getName ());
      hdr.append (" - " + body);
      if (attendeeServer != null)
         attendeeServer.setText (from.getName () + " - " +
               body + "\n");
   }
   /**
    * Installs the direct-message protocol with the shared client list and registers this bean for
    * channel callbacks. It then wires the recipient model and subscribes to the per-client
    * directMessagingFloor property and the list-wide chair property, both handled in
    * propertyChange.
    */
   public void setClient (Client theClient)
   {
      DirectMsgProtocol proto = new DirectMsgProtocol (false, false);
      proto.setClientList (clients);
      super.setClient (theClient, proto, this, this, this);
      model.setClient (theClient);
      model.addSelectionInvalidationListener (this);
      clients.addClientPropertyChangeListener (
            "directMessagingFloor", this);
      clients.addPropertyChangeListener (
            "chair", this);
   }

   private DirectMsgModule module = null;
   private ModuleUIStatusListener modListener = null;

   /**
    * Moves modListener from the previous module to the new one, so only one module drives the
    * visibility flags; passing null only detaches.
    */
   void setModule (DirectMsgModule mod)
   {
      if (module != null)
         module.removeModuleUIStatusListener (modListener);

      module = mod;

      if (module != null)
         module.addModuleUIStatusListener (modListener);
   }

   /**
    * Whether the pane is visible in its own container or in the aux area; either one makes
    * included messages count as seen in append and updateUnseen.
    */
   boolean isBeanShowing = false;
   boolean isAuxShowing = false;
   /**
    * initDividerPos comes from restorePersistentProperties (-1 if unset); dividerSet makes the
    * module listener apply it only once.
    */
   boolean dividerSet = false;
   int initDividerPos = -1;

   /**
    * Moves commonPanel into the application's aux area when selected. Its text shows the unseen
    * count and its icon flashes while that count is positive.
    */
   JToggleButton auxSelector = new JToggleButton ();
   private ImageIcon auxIcon =
         i18n.getIcon ("DirectMsgBean.auxSelectorIcon");
   private ImageIcon auxAlarmIcon =
         i18n.getIcon ("DirectMsgBean.auxAlarmIcon");

   /**
    * True while commonPanel has been taken out of upperPanel; guards showInAuxCon and showInBean
    * so each move happens once.
    */
   private boolean auxInstalled = false;

   Component getAuxSelector ()
   {
      return auxSelector;
   }

   /**
    * Detaches commonPanel from upperPanel and gives it a fixed 256 by 192 preferred size for the
    * aux area; repeat calls do nothing until showInBean runs.
    */
   final void showInAuxCon ()
   {
      if (auxInstalled)
         return;

      upperPanel.remove (commonPanel);
      commonPanel.revalidate ();

      commonPanel.setPreferredSize (new Dimension (256, 192));

      auxInstalled = true;
   }

   /**
    * Reverses showInAuxCon: clearing the preferred size lets layout compute it again, and the
    * panel returns to the center of upperPanel.
    */
   final void showInBean ()
   {
      if (!auxInstalled)
         return;

      commonPanel.setPreferredSize (null);
      upperPanel.add (commonPanel, BorderLayout.CENTER);
      commonPanel.revalidate ();

      auxInstalled = false;
   }

   /**
    * Runs once from the constructor. It builds the styles from the bean font, records each style's
    * size, creates both resizers and the flasher, then builds the components in jbInit, logging
    * any failure there instead of throwing.
    */
   private void directMsgInit ()
   {
      sepIcon = i18n.getIcon ("DirectMsgBean.separator");

      // Create the attribute styles
      Font thisFont = getFont ();

      StyleConstants.setFontFamily (normalStyle, thisFont.getName ());
      StyleConstants.setSpaceBelow (normalStyle, 1f);

      StyleConstants.setFontFamily (timeStyle, thisFont.getName ());
      // Time and event text run two points below the bean font, 10 for a 12-point font, and keep
      // that gap when setFontSize shifts sizes.
      StyleConstants.setFontSize (timeStyle, thisFont.getSize () - 2);
      StyleConstants.setForeground (timeStyle, Color.gray);

      StyleConstants.setFontFamily (eventStyle, thisFont.getName ());
      StyleConstants.setFontSize (eventStyle, thisFont.getSize () - 2);
      StyleConstants.setBold (eventStyle, true);

      StyleConstants.setFontFamily (chairStyle, thisFont.getName ());
      StyleConstants.setBold (chairStyle, true);

      StyleConstants.setFontFamily (selfStyle, thisFont.getName ());
      StyleConstants.setItalic (selfStyle, true);

      StyleConstants.setFontFamily (pNormalStyle, thisFont.getName ());
      StyleConstants.setSpaceBelow (pNormalStyle, 1f);
      StyleConstants.setForeground (pNormalStyle, Color.blue);

      StyleConstants.setFontFamily (pChairStyle, thisFont.getName ());
      StyleConstants.setBold (pChairStyle, true);
      StyleConstants.setForeground (pChairStyle, Color.blue);

      StyleConstants.setFontFamily (pSelfStyle, thisFont.getName ());
      StyleConstants.setItalic (pSelfStyle, true);
      StyleConstants.setForeground (pSelfStyle, Color.blue);

      StyleConstants.setFontFamily (pMonitorStyle, thisFont.getName ());
      StyleConstants.setForeground (pMonitorStyle, Color.red);

      StyleConstants.setIcon (sepStyle, sepIcon);
      StyleConstants.setLineSpacing (sepStyle, 1f);
      StyleConstants.setSpaceAbove (sepStyle, 1f);
      StyleConstants.setSpaceBelow (sepStyle, 1f);
      StyleConstants.setFontSize (sepStyle, 5);

      // Styles without an explicit size report the StyleConstants default of 12, so these
      // snapshots form the baseline that setFontSize shifts from.
      normalStyleSize = StyleConstants.getFontSize (normalStyle);

      timeStyleSize = StyleConstants.getFontSize (timeStyle);

      eventStyleSize = StyleConstants.getFontSize (eventStyle);

      chairStyleSize = StyleConstants.getFontSize (chairStyle);

      selfStyleSize = StyleConstants.getFontSize (selfStyle);

      pNormalStyleSize = StyleConstants.getFontSize (pNormalStyle);

      pChairStyleSize = StyleConstants.getFontSize (pChairStyle);

      pSelfStyleSize = StyleConstants.getFontSize (pSelfStyle);

      pMonitorStyleSize = StyleConstants.getFontSize (pMonitorStyle);

      // Matches the explicit size of 5 given to sepStyle above.
      sepStyleSize = 5;

      fontSize = normalStyleSize;

      // Conversation resizing goes through setFontSize, which accepts only table labels and
      // restyles the whole document.
      conversationResizer = new ResizeableText ()
                            {
                               public void setTextSize (String size)
                               {
                                  setFontSize (size);
                               }

                               public void setDefaultTextSize ()
                               {
                                  setFontSize
                                        (FONT_SIZE_STRINGS [DEFAULT_FONT_IDX]);
                               }

                               public int getTextSize ()
                               {
                                  return fontSize;
                               }
                            };

      // Entry field resizing sets the font directly and accepts any integer, so a restored edit
      // size outside the table still applies; a non-number is logged and ignored.
      controlResizer = new ResizeableText ()
                       {
                          public void setTextSize (String size)
                          {
                             try
                             {
                                int val = Integer.parseInt (size);

                                Font f = message.getFont ();
                                Font f2 = new Font (f.getName (), f.getStyle (),
                                      val);

                                message.setFont (f2);
                                message.repaint ();

                                if (DirectMsgDebug.FONT.show ())
                                   Debug.message (this, "setTextSize",
                                         "Changed message font: " + f + " => "
                                         + f2);
                             }
                             catch (Throwable t)
                             {
                                Debug.exception (this, "setTextSize", t, true,
                                      size);
                             }
                          }

                          public void setDefaultTextSize ()
                          {
                             setTextSize
                                   (FONT_SIZE_STRINGS [DEFAULT_EDIT_IDX]);
                          }

                          public int getTextSize ()
                          {
                             return message.getFont ().getSize ();
                          }
                       };

      // Alternates between the two aux icons; if the toggle shows any other icon, nothing changes.
      Runnable flasherAction = new Runnable ()
                               {
                                  public void run ()
                                  {
                                     if (auxSelector.getIcon () == auxIcon)
                                        auxSelector.setIcon (auxAlarmIcon);
                                     else if (auxSelector.getIcon () == auxAlarmIcon)
                                        auxSelector.setIcon (auxIcon);
                                  }
                               };

      // Only scheduled or cancelled by setUnseen; the action runs in the Swing context.
      flasher = new LightweightTimer (LightweightTimer.CONTEXT_SWING, flasherAction);

      try
      {
         jbInit ();
      }
      catch (Exception ex)
      {
         Debug.exception (this, "directMsgInit", ex, true);
      }

      if (DirectMsgDebug.FONT.show ())
         Debug.message (this, "directMsgInit", "message.font="
               + message.getFont ()
               + "\nconversation.font=" + conversation.getFont ()
               + "\nnormalStyle=" + normalStyle + " #" + normalStyleSize
               + "\nbean.font=" + getFont ());
   }

   /**
    * Builds and lays out every component, installs listeners and the Enter keymap, and leaves
    * Send, the entry field and the chooser disabled until updateState enables them. Calls that
    * need a newer Java runtime go through reflection and are skipped on failure.
    */
   private void jbInit () throws Exception
   {
      timeIcon = i18n.getIcon ("DirectMsgBean.timeIcon");
      checkMarkIcon = i18n.getIcon ("DirectMsgModule.checkIcon");
      blankIcon = i18n.getIcon ("DirectMsgModule.blankIcon");

      this.setLayout (directMsgLayout);

      conversation.setEditable (false);
      conversation.setMargin (new java.awt.Insets (1, 0, 1, 0));
      conversation.setToolTipText
            (i18n.getString ("DirectMsgBean.conversationTip"));

      controlPanel.setLayout (controlLayout);

      send.setEnabled (false);
      send.setText (i18n.getString ("DirectMsgBean.send"));
      send.setToolTipText (i18n.getString ("DirectMsgBean.sendTip"));

      if (UIManager.getLookAndFeel ().getID ().equals ("Aqua"))
         send.putClientProperty ("JButton.buttonType", "icon");

      send.addFocusListener (focusTracker);

      // Make the Send button at least 55 pixels wide
      Dimension ps = send.getPreferredSize ();
      // A 48-pixel preferred width becomes 55 at the same height; a wider button keeps its own
      // width.
      if (ps.width < 55)
         send.setPreferredSize (new Dimension (55, ps.height));

      send.addActionListener (new ActionListener ()
                              {
                                 public void actionPerformed (ActionEvent e)
                                 {
                                    send_actionPerformed (e);
                                 }
                              });
      msgPanel.setLayout (msgLayout);

      this.setMinimumSize (new Dimension (225, 200));
      this.setPreferredSize (new Dimension (225, 200));
      sendToPanel.setLayout (sendToLayout);

      message.setFont (getFont ());
      message.setLineWrap (true);
      message.setWrapStyleWord (true);
      message.setEnabled (false);
      message.setMargin (new java.awt.Insets (1, 3, 1, 3));
      message.setToolTipText (i18n.getString ("DirectMsgBean.enterMsgTip"));
      message.addFocusListener (focusTracker);

      // Caps the entry field at 512 characters; FixedDocument truncates longer input.
      message.setDocument (new FixedDocument (this, 512));

      if (Platform.checkJavaVersion ("1.4+"))
      {
         try // use Java 1.4 focus traversal keys
         {
            // Passing null as the forward and backward traversal key sets makes the text area
            // inherit them from its container rather than use its own. The ids 0 and 1 are the
            // forward and backward values used by KeyboardFocusManager. Any failure leaves the
            // defaults in place.
            Method setFocusTraversalKeysMethod
                  = message.getClass ().getMethod (
                  "setFocusTraversalKeys",
                  new Class[]{Integer.TYPE,
                              setClass == null ?
                              (setClass = classForName ("java.util.Set"))
                              : setClass});

            int FORWARD_TRAVERSAL_KEYS = 0;
            int BACKWARD_TRAVERSAL_KEYS = 1;

            setFocusTraversalKeysMethod.invoke (
                  message,
                  new Object[]{new Integer (FORWARD_TRAVERSAL_KEYS), null});
            setFocusTraversalKeysMethod.invoke (
                  message,
                  new Object[]{new Integer (BACKWARD_TRAVERSAL_KEYS), null});
         }
         catch (Exception ex)
         {
         }
      }

      /* Create a customized keymap binding the Enter keystroke to the
         SEND MESSAGE action.  This keymap is layered on top of the message
         field's current keymap, so only that binding is overridden.
       */
      messageMap = JTextComponent.addKeymap (null, message.getKeymap ());

      sendMessageAction = new AbstractAction ("sendMessageAction")
                          {
                             public void actionPerformed (ActionEvent e)
                             {
                                send ();
                             }
                          };
      // Only plain Enter without modifiers sends; every other binding falls through to the parent
      // keymap.
      messageMap.addActionForKeyStroke (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER,
            0), sendMessageAction);

      message.setKeymap (messageMap);

      // Each typed or pressed key refreshes the typing-active property through checkActive.
      message.addKeyListener (new KeyAdapter ()
                              {
                                 public void keyTyped (KeyEvent e)
                                 {
                                    message_keyTyped (e);
                                 }

                                 public void keyPressed (KeyEvent e)
                                 {
                                    message_keyPressed (e);
                                 }
                              });

      // Both menus use the same builders that the makeConversation and makeControl wrappers expose
      // elsewhere.
      conversationFontMenu = new JPopupMenu ();
      conversationFontMenu.add (makeBiggerItem (conversationResizer));
      conversationFontMenu.add (makeSmallerItem (conversationResizer));
      conversationFontMenu.add (makeRestoreDefaultItem (conversationResizer));
      conversationFontMenu.add (makeSizeMenu (conversationResizer));

      conversation.addMouseListener
            (new PopupGestureHandler (conversationFontMenu));

      controlFontMenu = new JPopupMenu ();
      controlFontMenu.add (makeBiggerItem (controlResizer));
      controlFontMenu.add (makeSmallerItem (controlResizer));
      controlFontMenu.add (makeRestoreDefaultItem (controlResizer));
      controlFontMenu.add (makeSizeMenu (controlResizer));

      message.addMouseListener (new PopupGestureHandler (controlFontMenu));

      toLabel.setText (" " + i18n.getString ("DirectMsgBean.toLabel") + " ");
      msgScroll.setPreferredSize (new Dimension (388, 24));

      // If the Aqua LookAndFeel, substitute the border with our own version
      // of the Aqua ScrollList border.
      Border border = msgScroll.getBorder ();
      // The replacement border class is loaded by name; if it cannot be loaded or instantiated,
      // the default border stays.
      if (UIManager.getLookAndFeel ().getID ().equals ("Aqua") &&
            border.getClass ().getName ()
                  .equals ("apple.laf.AquaScrollListBorder"))
      {
         try
         {
            Class aquaBorder =
                  Class.forName ("com.dormelio.gui.macosx.CAquaScrollListBorder");
            msgScroll.setBackground (null);
            msgScroll.setBorder (BorderFactory.createCompoundBorder
                  (BorderFactory.createEmptyBorder (2, 2, 2, 2),
                        (Border) aquaBorder.newInstance ()));

            // Add repainting to mimic rest of the Aqua look
            message.addFocusListener (new FocusListener ()
                                      {
                                         public void focusGained (FocusEvent e)
                                         {
                                            msgScroll.repaint ();
                                         }

                                         public void focusLost (FocusEvent e)
                                         {
                                            msgScroll.repaint ();
                                         }
                                      });
         }
         catch (Throwable th)
         {
            // If an error occurs, we'll just stay with the default border
         }
      }

      // At most five recipients are listed before the chooser list scrolls.
      sendTo.setEnabled (false);
      sendTo.setMaximumRowCount (5);
      sendTo.setToolTipText (i18n.getString ("DirectMsgBean.toTip"));
      sendTo.addFocusListener (focusTracker);

      filterPanel.setLayout (filterLayout);
      filterLabel.setText (i18n.getString ("DirectMsgBean.filterLabel"));
      filterLabel.setLabelFor (filterSelector);
      filterSelector.addItem (ALL);
      filterSelector.addItem (PUBLIC);
      filterSelector.addItem (PRIVATE);
      filterSelector.setToolTipText
            (i18n.getString ("DirectMsgBean.filterTip"));
      filterSelector.setMaximumSize (new Dimension (32767, 25));
      filterSelector.setSelectedItem (ALL);
      // Only SELECTED events act; filterSelector_itemStateChanged ignores deselection.
      filterSelector.addItemListener (new ItemListener ()
                                      {
                                         public void itemStateChanged (ItemEvent e)
                                         {
                                            filterSelector_itemStateChanged (e);
                                         }
                                      });

      showTimes.setIcon (timeIcon);
      showTimes.setPreferredSize (new Dimension (20, 20));
      showTimes.setToolTipText (i18n.getString ("DirectMsgBean.timeTip"));
      showTimes.addItemListener (new ItemListener ()
                                 {
                                    public void itemStateChanged (ItemEvent e)
                                    {
                                       showTimes_itemStateChanged (e);
                                    }
                                 });

      RollOverBehavior.install (showTimes);

      lowerPanel.add (controlPanel, BorderLayout.CENTER);
      controlPanel.add (msgPanel, BorderLayout.CENTER);
      msgPanel.add (msgScroll, BorderLayout.CENTER);
      msgScroll.getViewport ().setView (message);

      controlPanel.add (sendToPanel, BorderLayout.SOUTH);

      GridBagConstraints gbc = new GridBagConstraints ();

      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.weightx = 0.0;

      if (UIManager.getLookAndFeel ().getID ().equals ("Aqua"))
      {
         // In Aqua, wrap the button inside a panel with a slightly raised
         // border
         JPanel sendPanel = new JPanel (new BorderLayout (0, 0));

         sendPanel.add (send, BorderLayout.CENTER);
         sendPanel.setBorder (BorderFactory.createEmptyBorder (-4, 0, 0, 0));

         sendToPanel.add (sendPanel, gbc);
      }
      else
      {
         sendToPanel.add (send, gbc);
      }

      gbc.gridx = 1;
      gbc.weightx = 0.0;

      sendToPanel.add (toLabel, gbc);

      gbc.gridx = 2;
      // Only the chooser takes extra width; button and label keep their preferred sizes.
      gbc.weightx = 100.0;

      sendToPanel.add (sendTo, gbc);

      commonPanel.add (jScrollPane1, BorderLayout.CENTER);
      commonPanel.add (filterPanel, BorderLayout.NORTH);
      upperPanel.add (commonPanel, BorderLayout.CENTER);

      gbc = new GridBagConstraints ();
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;
      gbc.weightx = 0.0;
      gbc.insets.left = 0;
      filterPanel.add (filterLabel, gbc);

      gbc.gridx = 1;
      gbc.weightx = 100.0;
      gbc.insets.left = 5;
      filterPanel.add (filterSelector, gbc);

      gbc.gridx = 2;
      gbc.weightx = 0.0;
      gbc.insets.left = 5;
      filterPanel.add (showTimes, gbc);

      viewport = jScrollPane1.getViewport ();
      viewport.setView (conversation);
      // The vertical bar is always shown, so the text width stays the same whether or not the
      // history overflows.
      jScrollPane1.setVerticalScrollBarPolicy
            (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

      // If the Aqua LookAndFeel, substitute the border with our own version
      // of the Aqua ScrollList border.
      border = jScrollPane1.getBorder ();
      if (UIManager.getLookAndFeel ().getID ().equals ("Aqua") &&
            border.getClass ().getName ()
                  .equals ("apple.laf.AquaScrollListBorder"))
      {
         try
         {
            Class aquaBorder =
                  Class.forName ("com.dormelio.gui.macosx.CAquaScrollListBorder");
            jScrollPane1.setBackground (null);
            jScrollPane1.setBorder (BorderFactory.createCompoundBorder
                  (BorderFactory.createEmptyBorder (2, 2, 2, 2),
                        (Border) aquaBorder.newInstance ()));

            // Add repainting to mimic rest of the Aqua look
            conversation.addFocusListener (new FocusListener ()
                                           {
                                              public void focusGained (FocusEvent e)
                                              {
                                                 jScrollPane1.repaint ();
                                              }

                                              public void focusLost (FocusEvent e)
                                              {
                                                 jScrollPane1.repaint ();
                                              }
                                           });
         }
         catch (Throwable th)
         {
            // If an error occurs, we'll just stay with the default border
         }
      }

      // Moderators are the initial recipient choice.
      model.setSelectedItem (model.TO_CHAIRS);
      this.add (splitter, BorderLayout.CENTER);

      splitter.setDividerSize (3);
      splitter.setBorder (BorderFactory.createEmptyBorder ());

      // SplitterUI paints nothing for the 3-pixel divider.
      splitter.setUI (new SplitterUI ());

      if (Platform.checkJavaVersion ("1.3.1+"))
      {
         try
         {
            Class[] argTypes = new Class[]{Double.TYPE};

            // A resize weight of 1.0 gives all extra height from resizing to the upper
            // conversation half; looked up reflectively because older runtimes lack the method.
            Method setWeight =
                  (jSplitPaneClass == null ? (jSplitPaneClass =
                        classForName ("javax.swing.JSplitPane")) : jSplitPaneClass).getMethod
                        ("setResizeWeight", argTypes);

            setWeight.invoke (splitter,
                  new Object[]{new Double (1.0)});
         }
         catch (Throwable ignored)
         {
            ignored.printStackTrace ();
         }
      }

      auxSelector.setSelected (false);
      auxSelector.setToolTipText
            (i18n.getString ("DirectMsgBean.auxSelectorHiddenTip"));
      auxSelector.setIcon (auxIcon);
      // Starts at the current unseen count, zero at this point.
      auxSelector.setText ("" + nUnseen);

      if (Platform.checkJavaVersion ("1.4+"))
      {
         try // use Java 1.4+ way to set icon-text gap to zero
         {
            Method setGap = auxSelector.getClass ()
                  .getMethod ("setIconTextGap", new Class[]{Integer.TYPE});

            setGap.invoke (auxSelector, new Object[]{new Integer (0)});
         }
         catch (Throwable ignored)
         {
         }
      }

      // When selected, the panel is detached first if the application's aux area is already
      // showing, then handed over as aux content; deselecting removes it. Nothing happens before
      // setModule supplies a module.
      auxSelector.addChangeListener (new ChangeListener ()
                                     {
                                        public void stateChanged (ChangeEvent ev)
                                        {
                                           if (module == null)
                                              return;

                                           if (auxSelector.isSelected ())
                                           {
                                              if (module.getApplication ().isAuxShowing ())
                                                 showInAuxCon ();

                                              module.getApplication ().setAuxContent
                                                    (module, commonPanel);
                                              auxSelector.setToolTipText
                                                    (i18n.getString ("DirectMsgBean.auxSelectorShownTip"));
                                           }
                                           else
                                           {
                                              module.getApplication ().removeAuxContent
                                                    (module, commonPanel);
                                              auxSelector.setToolTipText
                                                    (i18n.getString ("DirectMsgBean.auxSelectorHiddenTip"));
                                           }
                                        }
                                     });
   }

   /**
    * Handles every packet on this channel, whether from the network or a local copy from
    * fireChannelDataEvent. DIRECT_MESSAGE packets are decoded, stamped, stored and counted here,
    * then shown on the Swing thread. WELCOME sets the timebase and logs a join line; other
    * commands are ignored.
    */
   public void onChannelData (ChannelDataEvent e)
   {
      DataInputStream input = e.read ();

      // Establish the current timebase
      localTimebase = System.currentTimeMillis () - client.getConnectedMillis ();

      try
      {
         switch (e.getCommand ())
         {
            case DirectMsgProtocol.DIRECT_MESSAGE:
               final MsgInfo mi;
               DirectMessage msg = DirectMsgProtocol.decode (input, clients);

               // Stamped in host time: timebase plus local connected milliseconds.
               msg.setTimestamp (new Date (timebase + client.getConnectedMillis ()));

               Debug.lockEnter (this, "onChannelData", "chatLock", chatLock);
               synchronized (chatLock)
               {
                  // MsgInfo takes its offsets from the last entry in the list, so creating and
                  // adding it happen under the same lock.
                  mi = new MsgInfo (msg, messages);
                  messages.add (mi);
                  // Counted as unseen at once; append lowers the count again if the message is
                  // shown while the pane is visible.
                  ++nUnseen;
               }

               Debug.lockLeave (this, "onChannelData", "chatLock", chatLock);

               // Runs on the Swing thread because it changes the filter drop-down and the
               // conversation document.
               class ChannelDataUI implements Runnable
               {
                  MsgInfo mi;

                  public ChannelDataUI (MsgInfo m)
                  {
                     mi = m;
                  }

                  public void run ()
                  {
                     // Add sender to the filter pull-down menu
                     checkFilter (mi.msg.getOriginator ());

                     // Add private recipients to the filter pull-down menu
                     if (mi.msg.isPrivate ())
                     {
                        Iterator i = mi.msg.getRecipients ().iterator ();

                        while (i.hasNext ())
                        {
                           Address addr = (Address) i.next ();

                           if (addr.getType () == DirectMsgProtocol.HDR_TO)
                              checkFilter (addr);
                        }
                     }

                     // Display message
                     if (filter.showMessage (mi.msg))
                     {
                        Document doc = conversation.getDocument ();

                        // start and finish bracket the entry's characters, separator included, so
                        // findMsg can map document positions back to it.
                        mi.start = doc.getLength ();
                        append (mi.msg);
                        mi.finish = doc.getLength () - 1;

                        // Only messages that pass the current filter reach the attendee service
                        // here.
                        sendMessage (mi.msg);
                     }
                     else
                     {
                        // Trigger the note that tells users there's
                        // something they may not be able to see without
                        // changing the filter.

                        setUnseen ();
                     }
                  }
               }

               Debug.swingInvokeLater (new ChannelDataUI (mi));
               break;

            case DirectMsgProtocol.WELCOME:
               // Resynchronize the local timebase with the host timebase
               timebase = input.readLong ();
               // Stores host time at connect: a host value of 1,000,000 received at 5,000 ms
               // connected gives a timebase of 995,000, and a message at 8,000 ms is then stamped
               // 1,003,000.
               timebase -= client.getConnectedMillis ();

               // The join line shows the connect time on the host clock.
               final String jMsg = i18n.getString ("DirectMsgBean.joinMsg", new Date (timebase));

               Debug.lockEnter (this, "onChannelData", "chatLock", chatLock);
               synchronized (chatLock)
               {
                  messages.add (new MsgInfo (jMsg, messages));
               }

               Debug.lockLeave (this, "onChannelData", "chatLock", chatLock);

               if (attendeeServer != null)
                  attendeeServer.setText (jMsg + "\n");

               // Rebuilds the document so the new join line appears in order.
               refilter (null);
               break;

            default:
               break;
         }

         // Closed after either command; an IOException skips the close and is logged.
         input.close ();
      }
      catch (IOException ex)
      {
         Debug.exception (this, "onChannelData", ex, true);
      }
   }

   /**
    * Adds the name to the filter drop-down in sorted position after the fixed entries; a name
    * already present is left alone.
    */
   void checkFilter (final Address addr)
   {
      insertName (filterSelector, nFixedFilters, addr.getName ());
   }

   /**
    * Recounts unseen messages under chatLock, skipping event lines. While the pane is visible,
    * each message included in the document is marked seen first, so showing the pane clears the
    * count for what is displayed. Returns true only when the count changed, telling callers to
    * refresh the indicator.
    */
   boolean updateUnseen ()
   {
      boolean rslt = false;
      int cnt = 0;

      Debug.lockEnter (this, "setUnseen", "chatLock", chatLock);
      synchronized (chatLock)
      {
         Iterator i = messages.iterator ();

         while (i.hasNext ())
         {
            MsgInfo mi = (MsgInfo) i.next ();

            if (mi.msg == null)
               continue;

            if (mi.msg.isIncluded ())
            {
               if (isBeanShowing || isAuxShowing)
                  mi.msg.setSeen (true);
            }

            if (!mi.msg.isSeen ())
               ++cnt;
         }

         if (nUnseen != cnt)
         {
            nUnseen = cnt;
            rslt = true;
         }
      }

      Debug.lockLeave (this, "setUnseen", "chatLock", chatLock);

      return rslt;
   }

   /**
    * Refreshes the indicator from nUnseen. A positive count turns the filter drop-down red and
    * starts the once-per-second icon flash; zero stops the flash and restores the background and
    * the plain icon. The toggle text shows the count, for example 3.
    */
   void setUnseen ()
   {
      // Captured before this method first sets the red background, so the restore color is the
      // original one.
      if (filterRestore == null)
         filterRestore = filterSelector.getBackground ();

      int unseenCount = -1;

      Debug.lockEnter (this, "setUnseen", "chatLock", chatLock);
      synchronized (chatLock)
      {
         unseenCount = nUnseen;
      }

      Debug.lockLeave (this, "setUnseen", "chatLock", chatLock);

      if (unseenCount > 0)
      {
         filterSelector.setBackground (unseenFlagBkg);
         flasher.scheduleEvery (1000);
      }
      else
      {
         flasher.cancel ();
         filterSelector.setBackground (filterRestore);

         Debug.swingInvokeLater (new Runnable ()
                                 {
                                    public void run ()
                                    {
                                       auxSelector.setIcon (auxIcon);
                                    }
                                 });
      }

      auxSelector.setText ("" + unseenCount);
   }

   /**
    * Sends one DIRECT_MESSAGE event per recipient address. The broadcast address type goes to
    * everyone else in the group; any other address is looked up by name among visible clients and
    * skipped if not found. Unless this client was itself a recipient, a copy is encoded and passed
    * straight to onChannelData so the sender sees the message.
    */
   private void fireChannelDataEvent (DirectMessage msg)
   {
      Iterator i = msg.getRecipients ().iterator ();
      ChannelDataEvent e;
      DataOutputStream output;
      boolean copySelf = true;

      // Create a ChannelDataEvent for each recipient address
      while (i.hasNext ())
      {
         Address addr = (Address) i.next ();

         e = null;

         if (addr.getType () == DirectMsgProtocol.HDR_TO_ALL)
         {
            // Broadcasts go to everybody
            e = ChannelDataEvent.getInstance (this, JinxAddress.BROADCAST_OTHERS_IN_GROUP,
                  DirectMsgProtocol.DIRECT_MESSAGE);
         }
         else
         {
            ClientInfo ci = clients.getVisible (addr.getName ());

            if (ci != null)
            {
               e = ChannelDataEvent.getInstance (this, ci.getAddress (),
                     DirectMsgProtocol.DIRECT_MESSAGE);

               // Once this client is among the recipients, the local copy below is not made.
               if (ci == clients.getMyClient ())
                  copySelf = false;
            }
         }

         if (e != null)
         {
            try
            {
               output = e.write ();
               DirectMsgProtocol.encode (output, clients, msg);
               output.close ();
            }
            catch (IOException ex)
            {
               // The event is disposed before returning; the remaining recipients and the local
               // copy are skipped.
               e.dispose ();

               Debug.exception (this, "fireChannelDataEvent", ex, true);

               return;
            }

            fireChannelData (e);
         }
      }

      if (copySelf)
      {
         // Add the message the local conversation window
         e = ChannelDataEvent.getInstance (this, client.getAddress (),
               DirectMsgProtocol.DIRECT_MESSAGE);

         try
         {
            output = e.write ();
            DirectMsgProtocol.encode (output, clients, msg);
            output.close ();
            // Delivered synchronously on the calling thread, so the copy is stored and displayed
            // exactly like a received packet.
            onChannelData (e);
            e.dispose ();
         }
         catch (IOException ex)
         {
            Debug.exception (this, "fireChannelDataEvent", ex, true);
         }
      }
   }

   /**
    * Adds one message to the end of the conversation. It marks the message included and, if
    * visible, seen; picks header and body styles; then inserts a separator, an optional timestamp,
    * the header and the body with emoticons. Used for new arrivals and by refilter for each shown
    * message during a rebuild.
    */
   private void append (DirectMessage msg)
   {
      final Document doc = conversation.getDocument ();
      String body = msg.getText ();
      Address from = msg.getOriginator ();
      Address me = msg.getMyRecipient ();
      StringBuffer hdr = new StringBuffer ();
      boolean priv = msg.isPrivate ();
      boolean monitor = false;
      Chair chair = ChairProtocol.getChair (client);
      MutableAttributeSet hStyle, tStyle;

      // HH is a 24-hour field, so 13:05:00 prints as 13:05:00.
      DateFormat tsFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

      Debug.lockEnter (this, "append", "chatLock", chatLock);

      synchronized (chatLock)
      {
         // Included means present in the document; updateUnseen marks only included messages as
         // seen.
         msg.setIncluded (true);

         if (!msg.isSeen ())
         {
            if (isBeanShowing || isAuxShowing)
            {
               msg.setSeen (true);

               if (nUnseen > 0)
                  --nUnseen;
            }

            // Called even when the pane is hidden, so the flag reflects the new unseen message.
            setUnseen ();
         }
      }

      Debug.lockLeave (this, "append", "chatLock", chatLock);

      boolean fromMe = from.isMe ();

      // A monitor copy is one received as BCC from someone else; its body gets pMonitorStyle and
      // its header lists the recipients.
      monitor = (me != null) && !fromMe && (me.getType () == DirectMsgProtocol.HDR_BCC);

      String timestamp = null;

      if (showTimes.isSelected ())
         timestamp = tsFormat.format (msg.getTimestamp ()) + "\n";

      // Header choice checks chair senders first, then own messages, then others; each has a
      // private variant.
      if (from.isChair ())
      {
         if (priv)
            hStyle = pChairStyle;
         else
            hStyle = chairStyle;

         hdr.append (LabelProps.get (clients, "Label.Moderator"));

         // The sender's name follows the moderator label only when more than one chair exists, as
         // label (name).
         if (chair.getCount () > 1)
         {
            hdr.append (" (");
            hdr.append (from.getName ());
            hdr.append (")");
         }
      }
      else if (fromMe)
      {
         if (priv)
            hStyle = pSelfStyle;
         else
            hStyle = selfStyle;

         hdr.append (i18n.getString ("DirectMsgBean.me"));
      }
      else
      {
         if (priv)
            hStyle = pNormalStyle;
         else
            hStyle = normalStyle;

         hdr.append (from.getName ());
      }

      // Private headers list the TO recipients when there are several, for a monitor copy, or when
      // getMyRecipient returned null; otherwise only the sender shows. A private message from S to
      // R1 and R2 gets the header S to R1,R2: before its body.
      if (priv)
      {
         Iterator i = msg.getRecipients ().iterator ();
         int count = 0;
         StringBuffer recipients = new StringBuffer ();

         while (i.hasNext ())
         {
            Address addr = (Address) i.next ();

            if (addr.getType () == DirectMsgProtocol.HDR_TO)
            {
               count++;

               if (count > 1)
                  recipients.append (",");

               recipients.append (addr.getName ());
            }
         }

         if ((count > 1) || monitor || (me == null))
         {
            hdr.append (" to ");
            hdr.append (recipients.toString ());
            hdr.append (": ");
         }
         else
            hdr.append (": ");
      }
      else
         hdr.append (": ");

      if (monitor)
         tStyle = pMonitorStyle;
      else if (priv)
         tStyle = pNormalStyle;
      else
         tStyle = normalStyle;

      try
      {
         Rectangle caretBounds = null;

         // The conversation text pane makes no guarantees about not
         // throwing exceptions, so we have to wrap this call in the
         // extraordinary event that there is an exception that doesn't
         // break the system.
         //
         try
         {
            caretBounds = conversation.modelToView
                  (conversation.getCaretPosition ());
         }
         catch (Throwable t)
         {
            caretBounds = null;
         }

         if (caretBounds != null)
            textPoint = caretBounds.getLocation ();

         // Snapshot taken before inserting, so the check below compares the old caret position
         // with the old view.
         viewRect = viewport.getViewRect ();

         // Append a spacer separating each statement of conversation...
         doc.insertString (doc.getLength (), " \n", sepStyle);

         if (timestamp != null)
            doc.insertString (doc.getLength (), timestamp, timeStyle);

         doc.insertString (doc.getLength (), hdr.toString (), hStyle);
         appendMsgBody (doc, body + "\n", tStyle);

         // If the caret lay outside the view, the earlier view position is put back after the
         // insert so the view does not move.
         if (!viewRect.contains (textPoint))
         {
            Debug.swingInvokeLater (new Runnable ()
                                    {
                                       public void run ()
                                       {
                                          viewport.setViewPosition (viewRect.getLocation ());
                                       }
                                    });
         }
         else
         {
            // The caret was in view, so follow the newest text.

            conversation.setCaretPosition (doc.getLength ());
         }
      }
      catch (Exception ex)
      {
         Debug.exception (this, "append", ex, true);
      }
   }

   /**
    * Distinct first characters of the emoticon patterns, built on first use and then shared by
    * every instance; a body character not in it is copied without any pattern search.
    */
   private static String smileyParserChars = null;

   /**
    * Append a message body, replacing emoticon/smiley text with a canned
    * image.
    */
   private void appendMsgBody (Document doc, String body,
         AttributeSet baseStyle) throws BadLocationException
   {
      if (smileyParserChars == null)
      {
         StringBuffer buf = new StringBuffer (SUBSTITUTIONS.length);

         /* Cull distinct characters that begin smilies keeping the original
            order of the smiley set.
          */
         for (int ix = 0; ix < SUBSTITUTIONS.length; ix++)
         {
            char c = SUBSTITUTIONS [ix].pattern.charAt (0);

            // A pattern starting with char 0 contributes nothing; the same value marks a duplicate
            // in the loop below.
            if (c == 0)
               continue;

            for (int bx = 0; bx < buf.length (); bx++)
            {
               if (buf.charAt (bx) == c)
               {
                  c = 0;
                  break;
               }
            }

            if (c != 0)
               buf.append (c);
         }

         smileyParserChars = buf.toString ();
      }

      // Case-sensitive parser
      int pos = 0;
      // Plain text collects in pending and is flushed in one insert before each emoticon and at
      // the end.
      StringBuffer pending = new StringBuffer (body.length ());

      while (pos < body.length ())
      {
         char c = body.charAt (pos);

         if (smileyParserChars.indexOf (c) < 0)
         {
            pending.append (c);
            ++pos;
            continue;
         }

         int which = -1;

         // First match in table order wins; in the current table no pattern is a prefix of
         // another, so order does not change results.
         for (int ix = 0; ix < SUBSTITUTIONS.length; ix++)
         {
            if (body.startsWith (SUBSTITUTIONS [ix].pattern, pos))
            {
               which = ix;
               break;
            }
         }

         if (which < 0)
         {
            pending.append (c);
            ++pos;
         }
         else
         {
            // For the body hi:):( this inserts hi, an icon, a plain space, then a second icon. The
            // plain space appears only between back-to-back emoticons, since any other character
            // would have gone into pending.
            if (pending.length () > 0)
            {
               doc.insertString (doc.getLength (), pending.toString (), baseStyle);
               pending.setLength (0);
            }
            else if (pos > 0)
            {
               // Insert separator between successive emoticons
               doc.insertString (doc.getLength (), " ", baseStyle);
            }

            // The icon attribute renders the image in place of this single space character.
            doc.insertString (doc.getLength (), " ", SUBSTITUTIONS [which].style);
            pos += SUBSTITUTIONS [which].pattern.length ();
         }
      }

      if (pending.length () > 0)
         doc.insertString (doc.getLength (), pending.toString (), baseStyle);
   }

   /**
    * Clears the whole history, event lines included, and rebuilds an empty document.
    */
   public void reset ()
   {
      synchronized (chatLock)
      {
         messages.clear ();
      }

      refilter (null);
   }

   /**
    * Tracks channel up and down. Going down appends an exit line stamped on the host clock as
    * timebase plus local time since connecting, then rebuilds. Every state, handled or not, ends
    * in updateState.
    */
   public void channelStateChanged (ChannelEvent e)
   {
      // Establish the current timebase
      final Date date = new Date (timebase +
            (System.currentTimeMillis () - localTimebase));
      final String exitMsg = i18n.getString ("DirectMsgBean.exitMsg", date);

      switch (e.getState ())
      {
         case ChannelEvent.UP:
            connected = true;
            break;

         case ChannelEvent.DOWN:
            Debug.lockEnter (this, "channelStateChanged", "chatLock", chatLock);
            synchronized (chatLock)
            {
               messages.add (new MsgInfo (exitMsg, messages));
            }

            Debug.lockLeave (this, "channelStateChanged", "chatLock", chatLock);

            connected = false;
            refilter (null);
            break;
      }

      updateState ();
   }

   /**
    * Binary-searches the sorted names after the first nFixed items, using case-sensitive
    * String.compareTo; an exact match returns unchanged. With ALL, PUBLIC, PRIVATE, beta, delta,
    * inserting charlie tests beta, then delta, and lands at index 4. The selected index is bumped
    * when the insert lands at or before it, keeping the same entry selected.
    */
   private void insertName (JComboBox box, int nFixed, String name)
   {
      int lo = nFixed;
      int hi = box.getItemCount () - 1;
      int mid;
      int sel = box.getSelectedIndex ();

      // Binary search for the insert point
      while (lo <= hi)
      {
         mid = (lo + hi) >> 1;

         String entry = (String) box.getItemAt (mid);
         int cmp = entry.compareTo (name);

         if (cmp == 0)
         {
            // Already exists
            return;
         }
         else if (cmp > 0)
            hi = mid - 1;
         else
            lo = mid + 1;
      }

      // Insert it!
      box.insertItemAt (name, lo);

      if (sel >= lo)
         ++sel;

      box.setSelectedIndex (sel);
   }

   /**
    * Handles two sources. For the chair property, a value appearing from null sets hasModerator
    * and a value going to null clears it. Any other event is a client property change: events from
    * unknown clients are dropped, and only this client's own change updates enabled from
    * directMessagingFloor.
    */
   public void propertyChange (PropertyChangeEvent e)
   {
      String name = e.getPropertyName ();

      if (name.equals ("chair"))
      {
         if (e.getOldValue () == null)
            hasModerator = true;

         if (e.getNewValue () == null)
            hasModerator = false;

         updateState ();
      }
      else
      {
         short addr = clients.getPropertyOwner (e.getSource ());
         ClientInfo ci = clients.get (addr);

         if (GroupwareDebug.EVENTS.show ())
            Debug.message (this, "propertyChange", e.toString ());

         if (ci == null)
         {
            return;
         }

         if (addr == client.getAddress ())
         {
            enabled = ci.getProperty
                  ("directMessagingFloor", false);
            updateState ();
         }
      }
   }

   public void participantSelectionChanged
         (ParticipantSelectionEvent e)
   {
      switch (e.getType ())
      {
         // Stores the selector, allows external targets in the recipient model and adds
         // ALL_SELECTED and ANY_SELECTED to the fixed part of the filter list, raising
         // nFixedFilters from 3 to 5 so sorted names stay after them.
         case 1:

            // Get reference to the participant selector
            selector = e.getParticipantSelector ();
            model.setExternalAllowed (true);
            filterSelector.insertItemAt (ALL_SELECTED, nFixedFilters++);
            filterSelector.insertItemAt (ANY_SELECTED, nFixedFilters++);
            break;

         // Undoes the case above: drops the selector and both entries and lowers nFixedFilters by
         // 2.
         case 2:

            selector = null;
            model.setExternalAllowed (false);
            filterSelector.removeItem (ALL_SELECTED);
            filterSelector.removeItem (ANY_SELECTED);
            nFixedFilters -= 2;
            break;

         case 3:

            // Rebuilds the filter names from the current selection only while a selection-based
            // filter is active.
            if (trackingSelection)
            {
               ClientInfo[] users = selector.getSelectedParticipants ();

               filter.clearNames ();

               for (int i = 0; i < users.length; i++)
                  filter.addName (users [ i ].getDisplayName ());

               refilter (null);
            }

            break;
      }
   }

   /**
    * Rebuilds the conversation from the full history on the Swing thread under the current filter
    * and, if show is given, then scrolls so that entry is visible. Every entry gets fresh start
    * and finish offsets; hidden messages are marked not included.
    */
   private void refilter (final MsgInfo show)
   {
      class RefilterUI implements Runnable
      {
         // Scrolls the conversation so that the given message is visible.
         class ShowUI implements Runnable
         {
            MsgInfo show;

            public ShowUI (MsgInfo show)
            {
               this.show = show;
            }

            /**
             * Positions the caret to bring show into view. The last entry jumps to the document
             * end; an entry above the visible area uses the search below; otherwise the caret
             * moves to the entry's last character.
             */
            public void run ()
            {
               Rectangle showRect = getMsgRect (show);
               Rectangle visRect = conversation.getVisibleRect ();

               synchronized (chatLock)
               {
                  if (messages.isEmpty ())
                     return;

                  // If this is the last message, just scroll to end of
                  // document.
                  //
                  if (show == messages.get (messages.size () - 1))
                  {
                     conversation.setCaretPosition
                           (Math.max (0, conversation.getDocument ().getLength () - 1));
                     return;
                  }
               }

               if (showRect != null)
               {
                  if (showRect.y < visRect.y)
                  {
                     // Binary-searches offsets before the entry for the earliest one whose line,
                     // taken as the top of a window the height of the visible area, still holds
                     // the whole entry. Putting the caret there scrolls up only as far as needed,
                     // leaving the entry at or near the bottom.
                     int best = show.start;
                     int showY = showRect.y;

                     int upper = show.start - 1;
                     int lower = 0;
                     int middle;
                     Rectangle vis;

                     while (lower <= upper)
                     {
                        middle = (lower + upper) / 2;

                        try
                        {
                           vis = conversation.modelToView (middle);
                           vis.height = visRect.height;
                           vis.width = visRect.width;
                           vis.x = 0;
                        }
                        catch (Throwable t)
                        {
                           // A position that cannot be mapped stops the search and keeps the best
                           // offset found so far.
                           break;
                        }

                        if (vis.contains (showRect.x, showRect.y) &&
                              vis.contains (showRect.x + showRect.width - 1,
                                    showRect.y + showRect.height - 1))
                        {
                           if (middle > best)
                              upper = middle - 1;
                           else
                           {
                              best = middle;
                              upper = middle - 1;
                           }
                        }
                        else
                           lower = middle + 1;
                     }

                     conversation.setCaretPosition (best);
                  }
                  else
                  {
                     conversation.setCaretPosition (show.finish);
                  }
               }
            }
         }

         MsgInfo show;

         public RefilterUI (MsgInfo show)
         {
            this.show = show;
         }

         public void run ()
         {
            Debug.lockEnter (this, "refilter", "chatLock", chatLock);
            synchronized (chatLock)
            {
               Document doc = conversation.getDocument ();
               Iterator i = messages.iterator ();

               try
               {
                  // The whole document goes first; a failure is logged and the rebuild still
                  // appends.
                  doc.remove (0, doc.getLength ());
               }
               catch (BadLocationException ex)
               {
                  Debug.exception (this, "refilter", ex, true);
               }

               while (i.hasNext ())
               {
                  MsgInfo mi = (MsgInfo) i.next ();

                  mi.start = doc.getLength ();

                  if (mi.txt != null)
                  {
                     try
                     {
                        // Event lines get a separator except when they are the very first text.
                        if (doc.getLength () != 0)
                           doc.insertString (doc.getLength (), " \n", sepStyle);

                        doc.insertString (doc.getLength (), mi.txt, eventStyle);
                     }
                     catch (Exception ex)
                     {
                        Debug.exception (this, "channelStateChanged", ex, true);
                     }
                  }
                  else if (filter.showMessage (mi.msg))
                     append (mi.msg);
                  else
                     mi.msg.setIncluded (false);

                  // For a hidden message start ends one past finish, an empty range that findMsg
                  // passes over.
                  mi.finish = doc.getLength () - 1;
               }
            }

            Debug.lockLeave (this, "refilter", "chatLock", chatLock);

            // Ensure the component repaints
            repaint ();

            // Queued behind the rebuild so the scroll sees the new layout.
            if (show != null)
               Debug.swingInvokeLater (new ShowUI (show));
         }
      }

      Debug.swingInvokeLater (new RefilterUI (show));
   }

   void filterSelector_itemStateChanged (ItemEvent e)
   {
      if (e.getStateChange () != ItemEvent.SELECTED)
         return;

      String selected = (String) e.getItem ();

      setFilter (selected);
   }

   /**
    * Maps a drop-down choice to a filter scope and mode, then refilters. Fixed choices match by
    * exact string; the two selection-based choices copy the selector's current display names and
    * turn tracking on; any other string is a participant name matched in MODE_ANY. filterMode
    * keeps the last choice.
    */
   void setFilter (String selected)
   {
      trackingSelection = false;
      filter.clearNames ();

      if (selected.equals (ALL))
      {
         filter.setScope (DirectMsgFilter.SCOPE_ALL);
         filter.setMode (DirectMsgFilter.MODE_UNFILTERED);
      }
      else if (selected.equals (PUBLIC))
      {
         filter.setScope (DirectMsgFilter.SCOPE_PUBLIC);
         filter.setMode (DirectMsgFilter.MODE_UNFILTERED);
      }
      else if (selected.equals (PRIVATE))
      {
         filter.setScope (DirectMsgFilter.SCOPE_PRIVATE);
         filter.setMode (DirectMsgFilter.MODE_UNFILTERED);
      }
      else if (selected.equals (ALL_SELECTED))
      {
         filter.setScope (DirectMsgFilter.SCOPE_ALL);
         filter.setMode (DirectMsgFilter.MODE_ALL);

         ClientInfo[] users = selector.getSelectedParticipants ();

         for (int i = 0; i < users.length; i++)
            filter.addName (users [ i ].getDisplayName ());

         trackingSelection = true;
      }
      else if (selected.equals (ANY_SELECTED))
      {
         filter.setScope (DirectMsgFilter.SCOPE_ALL);
         filter.setMode (DirectMsgFilter.MODE_ANY);

         ClientInfo[] users = selector.getSelectedParticipants ();

         for (int i = 0; i < users.length; i++)
            filter.addName (users [ i ].getDisplayName ());

         trackingSelection = true;
      }
      else
      {
         filter.setScope (DirectMsgFilter.SCOPE_ALL);
         filter.setMode (DirectMsgFilter.MODE_ANY);
         filter.addName (selected);
      }

      filterMode = selected;
      refilter (null);
   }

   /**
    * Builds and sends a message from the entry field. The field is cleared and the typing flag
    * refreshed before any check, so blank text or a failed check still empties it. Recipients
    * follow the chooser: everyone, all chairs, the selector's participants, or one named
    * participant; when the list is monitored, each chair member except this client is added as
    * BCC.
    */
   final void send ()
   {
      String item = (String) sendTo.getSelectedItem ();
      DirectMessage msg = new DirectMessage ();
      String text = message.getText ();
      ClientInfo ci;
      Chair chair = ChairProtocol.getChair (clients);
      boolean monitored =
            clients.getProperty
            ("directMessagingMonitored", false);

      if (text == null)
         return;

      message.setText ("");
      checkActive ();

      text = text.trim ();

      // Whitespace-only input is dropped after trimming.
      if (text.equals (""))
         return;

      ClientInfo me = clients.getMyClient ();

      // Without this client's own entry nothing can be sent.
      if (me == null)
         return;

      msg.setFrom (me);
      msg.setText (text);

      if (item == null)
      {
         // The warning dialog is shown only when an attendee server is registered; otherwise the
         // send ends without notice.
         if (attendeeServer != null)
            ModalDialog.showMessageDialogAsync (
                  ModalDialog.NEVER_TIMEOUT, getAppFrame (),
                  i18n.getString ("DirectMsgBean.noSelection"),
                  i18n.getString ("DirectMsgBean.cantSendTitle"),
                  ModalDialog.ERROR_MESSAGE);
         return;
      }

      if (item.equals (model.TO_ALL))
      {
         msg.addBroadcast ();
      }
      else if (item.equals (model.TO_CHAIRS))
      {
         // Needs at least one chair; null chair entries are skipped when adding recipients.
         if (chair.isEmpty ())
         {
            if (attendeeServer != null)
               ModalDialog.showMessageDialogAsync
                     (ModalDialog.NEVER_TIMEOUT, getAppFrame (),
                           i18n.getString ("DirectMsgBean.noModerator",
                                 model.TO_CHAIRS),
                           i18n.getString ("DirectMsgBean.cantSendTitle"),
                           ModalDialog.ERROR_MESSAGE);
            return;
         }

         Iterator i = chair.iterator ();
         while (i.hasNext ())
         {
            ci = (ClientInfo) i.next ();
            if (ci != null)
               msg.addTo (ci);
         }
      }
      else if (item.equals (model.TO_SELECTED) && (selector != null))
      {
         ClientInfo[] to = selector.getSelectedParticipants ();

         // Empty selection?
         if (to.length == 0)
         {
            ModalDialog.showMessageDialogAsync
                  (ModalDialog.NEVER_TIMEOUT, getAppFrame (),
                        i18n.getString ("DirectMsgBean.noSelection"),
                        i18n.getString ("DirectMsgBean.cantSendTitle"),
                        ModalDialog.ERROR_MESSAGE);
            return;
         }

         for (int i = 0; i < to.length; i++)
         {
            /* Unless we are a moderator, a recipient that is neither a
               moderator nor in our own group cannot be reached.  Warn the
               user and do not send the message.
             */
            if (!chair.isMe () &&
                  !chair.contains (to [ i ].getAddress ()) &&
                  (to [ i ].getGroupID () != client.getGroupID ()))
            {
               ModalDialog.showMessageDialogAsync
                     (ModalDialog.NEVER_TIMEOUT, getAppFrame (),
                           i18n.getString ("DirectMsgBean.inaccessibleRecipient"),
                           i18n.getString ("DirectMsgBean.cantSendTitle"),
                           ModalDialog.ERROR_MESSAGE);
               return;
            }

            msg.addTo (to [ i ]);
         }
      }
      else
      {
         // A name not found among visible clients adds no recipient.
         ci = clients.getVisible (item);

         if (ci != null)
         {
            msg.addTo (ci);
         }
      }

      // Monitoring is a list-wide property; chair members are compared with this client's own
      // entry by identity.
      if (monitored)
      {
         Iterator i = chair.iterator ();

         while (i.hasNext ())
         {
            ci = (ClientInfo) i.next ();

            if ((ci != me) && (ci != null))
            {
               msg.addBCC (ci);
            }
         }
      }

      fireChannelDataEvent (msg);
   }

   /**
    * A recipient-model invalidation clears the draft and updates the typing flag.
    */
   public void selectionInvalidated (SelectionInvalidationEvent e)
   {
      message.setText ("");
      checkActive ();
   }

   void send_actionPerformed (ActionEvent e)
   {
      send ();
   }

   /**
    * Recomputes enablement on the Swing thread. Recording playback, detected by the client's
    * address being the recorder address, disables sending, the entry field and the chooser. The
    * chooser also follows the floor flag; Send and the entry field follow the channel state. If
    * the last focused control is now disabled, focus moves to the conversation, and the module is
    * then told the state.
    */
   private void updateState ()
   {
      Debug.swingInvokeLater (new Runnable ()
                              {
                                 public void run ()
                                 {
                                    boolean playback = false;

                                    if (getClient () != null)
                                       playback =
                                             ((Connection) getClient ()).getAddress () ==
                                             JinxAddress.RECORDER_ADDRESS;

                                    // True when the text is null, or empty while the chooser is
                                    // disabled; SendToModel receives it together with the floor
                                    // flag.
                                    boolean broadcast = message.getText () == null ||
                                          (message.getText ().length () == 0 && !sendTo.isEnabled ());

                                    model.setEnabled (enabled, broadcast);
                                    sendTo.setEnabled (enabled && !playback);
                                    send.setEnabled (connected && !playback);
                                    message.setEnabled (connected && !playback);

                                    Component focusOwner =
                                          focusTracker.getFocusOwner ();

                                    if ((focusOwner != null)
                                          && !focusOwner.isEnabled ())
                                       conversation.requestFocus ();

                                    if (module != null)
                                       module.updateState (connected,
                                             playback);
                                 }
                              });
   }

   /**
    * Pulls focus into the entry field on any typed key, then refreshes the typing flag.
    */
   void message_keyTyped (KeyEvent e)
   {
      char c = e.getKeyChar ();

      // Make sure the message entry field has the focus.
      if (!message.hasFocus ())
      {
         this.requestFocus ();
         message.requestFocus ();
      }

      // Update the typing-active state
      checkActive ();
   }

   void message_keyPressed (KeyEvent e)
   {
      checkActive ();
   }

   /**
    * Keeps this client's directMessagingActive property in step with whether the entry field holds
    * non-blank text, writing it only when the value differs so repeated keys do not resend it.
    * Does nothing while disconnected; the check itself runs on the Swing thread.
    */
   private void checkActive ()
   {
      if (!client.isConnected ())
      {
         return;
      }
      Debug.swingInvokeLater (new Runnable ()
                              {
                                 public void run ()
                                 {
                                    String text = message.getText ();
                                    ClientList clients = getClientList ();
                                    ClientInfo ci = clients.getMyClient ();

                                    if (ci == null)
                                       return;

                                    boolean active =
                                          ci.getProperty
                                          ("directMessagingActive", false);

                                    boolean empty = (text == null)
                                          || text.trim ().equals ("");

                                    if (active && empty)
                                    {
                                       ci.setProperty
                                             ("directMessagingActive",
                                                   false);
                                    }
                                    else if (!active && !empty)
                                    {
                                       ci.setProperty
                                             ("directMessagingActive",
                                                   true);
                                    }
                                 }
                              });
   }

   /**
    * Loops the save dialog until a file is written or the user cancels. saveThisFile shows its own
    * error dialogs, and a false result reopens the chooser at the last chosen file.
    */
   public void save ()
   {
      boolean saved = false;
      JFileChooser chooser = new CFileChooser (fileToSave);

      chooser.setFileFilter (new DirectMsgFileFilter ());

      while (!saved)
      {
         // The previous choice seeds the directory and, if it is an existing file, the selection.
         if (fileToSave != null)
         {
            chooser.setCurrentDirectory (fileToSave);

            if (fileToSave.isFile ())
            {
               chooser.setSelectedFile (fileToSave);
               chooser.ensureFileIsVisible (fileToSave);
            }
         }
         else
            chooser.setCurrentDirectory (Platform.getDefaultDir ());

         chooser.setDialogTitle (i18n.getString ("DirectMsgBean.saveDialogTitle"));

         if (chooser.showSaveDialog (getAppFrame ()) != JFileChooser.APPROVE_OPTION)
            return;
         else
            fileToSave = Utils.setExtensionDefault (chooser.getSelectedFile (), "txt");

         saved = this.saveThisFile (fileToSave);
      }
   }

   /**
    * Validates the target, asking before overwriting, then writes the current filtered document
    * text one println per line, so line endings follow the platform separator. Returns false after
    * any refusal or error so save asks again.
    */
   private boolean saveThisFile (File fileToSave)
   {
      if (fileToSave == null)
         return false;

      if (fileToSave.isDirectory ())
      {
         ModalDialog.showMessageDialog (this,
               i18n.getString ("DirectMsgBean.saveToDirError",
                     fileToSave.getName ()),
               i18n.getString ("DirectMsgBean.saveErrorTitle"),
               ModalDialog.ERROR_MESSAGE);

         return false;
      }

      try
      {
         // Prompt when overwriting an existing file
         if (fileToSave.exists ())
         {
            if (ModalDialog.showConfirmDialog (this,
                  i18n.getString ("DirectMsgBean.fileExists",
                        fileToSave.getName ()),
                  i18n.getString ("DirectMsgBean.existsTitle"),
                  ModalDialog.YES_NO_OPTION) != ModalDialog.YES_OPTION)
               return false;

            // Error alert if the file cannot be written
            if (!fileToSave.canWrite ())
            {
               ModalDialog.showMessageDialog (this,
                     i18n.getString ("DirectMsgBean.notWritableError",
                           fileToSave.getName ()),
                     i18n.getString ("DirectMsgBean.saveErrorTitle"),
                     ModalDialog.ERROR_MESSAGE);

               return false;
            }
         }
         else // we know if it is a directory because we checked above
         {
            File parent = new File (fileToSave.getParent ());

            // Error alert if the containing directory doesn't exist
            if (!parent.isDirectory ())
            {
               ModalDialog.showMessageDialog (this,
                     i18n.getString ("DirectMsgBean.noSaveDirError",
                           parent.getPath ()),
                     i18n.getString ("DirectMsgBean.saveErrorTitle"),
                     ModalDialog.ERROR_MESSAGE);
               return false;
            }
         }
      }
      catch (Throwable t)
      {
         ModalDialog.showMessageDialog (this,
               i18n.getString ("DirectMsgBean.saveError",
                     fileToSave.getName (), t.toString ()),
               i18n.getString ("DirectMsgBean.saveErrorTitle"),
               ModalDialog.ERROR_MESSAGE);

         return false;
      }

      PrintWriter out = null;

      try
      {
         // Open the file, write each line.
         out = new PrintWriter (new BufferedWriter (new FileWriter (
               fileToSave)));

         Document doc = conversation.getDocument ();
         int txtLength = doc.getLength ();
         int i, j;
         String text = doc.getText (0, txtLength);

         // Splits on \n: the text a\nb prints a and then b, and a trailing newline ends the loop
         // without printing an empty line.
         for (i = 0; i < txtLength; i = j + 1)
         {
            j = text.indexOf ("\n", i);

            if (j < i)
            {
               out.println (text.substring (i, txtLength));

               break;
            }
            else
               out.println (text.substring (i, j));
         }

         out.flush ();
         out.close ();
         out = null;

         return true;
      }
      catch (Throwable t)
      {
         ModalDialog.showMessageDialog (this,
               i18n.getString ("DirectMsgBean.saveError",
                     fileToSave.getName (), t.toString ()),
               i18n.getString ("DirectMsgBean.saveErrorTitle"),
               ModalDialog.ERROR_MESSAGE);

         if (out != null)
            out.close ();

         return false;
      }
   }

   public ClientList getClientList ()
   {
      return clients;
   }

   /**
    * Finds the entry at a point 5 pixels inside the bottom-left of the visible area and passes it
    * to refilter, so after timestamps are added or removed the view returns to that entry.
    */
   void showTimes_itemStateChanged (ItemEvent e)
   {
      Rectangle r = conversation.getVisibleRect ();
      Point p = new Point (r.x + 5, r.y + r.height - 5);
      long idx = conversation.viewToModel (p);
      MsgInfo msg = findMsg (idx);

      refilter (msg);
   }

   /**
    * Binary-searches messages by document offset, relying on entries being stored in order with
    * ascending ranges. Returns the entry whose range holds idx; past every entry gives the last,
    * before every entry the first, otherwise null. With ranges 0-9 and 10-24 and idx 30, lower
    * ends equal to the size and the second entry is returned.
    */
   MsgInfo findMsg (long idx)
   {
      synchronized (chatLock)
      {
         int lower = 0;
         int upper = messages.size () - 1;
         int middle;
         MsgInfo mi;

         // Binary search the list for intersection
         if (messages.isEmpty ())
            return null;

         while (lower <= upper)
         {
            middle = (lower + upper) / 2;
            mi = (MsgInfo) messages.get (middle);

            if (idx < mi.start)
               upper = middle - 1;
            else if (idx <= mi.finish)
               return mi;
            else
               lower = middle + 1;
         }

         if (lower == messages.size ())
            return (MsgInfo) messages.get (messages.size () - 1);
         else if (upper < 0)
            return (MsgInfo) messages.get (0);
         else
            return null;
      }
   }

   /**
    * Returns a full-width rectangle from the top of the entry's first line to the top of the line
    * holding the character after its last one. If that later position cannot be mapped, the
    * start's own rectangle is returned; if the start cannot be mapped, null.
    */
   Rectangle getMsgRect (MsgInfo mi)
   {
      Rectangle start, finish;

      try
      {
         start = conversation.modelToView (mi.start);
      }
      catch (BadLocationException blx)
      {
         return null;
      }

      try
      {
         finish = conversation.modelToView (mi.finish + 1);
      }
      catch (BadLocationException blx)
      {
         return start;
      }

      if (start == null)
         return finish;
      else if (finish == null)
         return start;
      else
         return new Rectangle (0, start.y, conversation.getVisibleRect ().width,
               finish.y - start.y);
   }

   /**
    * Steps one entry up from the table entry nearest the current size, capped at the largest; 17
    * snaps to 16 and becomes 18.
    */
   private JMenuItem makeBiggerItem (final ResizeableText textItem)
   {
      JMenuItem item =
            new CMenuItem (i18n.getString ("DirectMsgBean.makeBigger"));

      item.addActionListener (new ActionListener ()
                              {
                                 public void actionPerformed (ActionEvent ev)
                                 {
                                    int ix = lookupNearestFontIndex
                                          (textItem.getTextSize ()) + 1;

                                    if (ix >= FONT_SIZE_STRINGS.length)
                                       ix = FONT_SIZE_STRINGS.length - 1;

                                    textItem.setTextSize
                                          (FONT_SIZE_STRINGS [ix]);
                                 }
                              });

      return item;
   }

   /**
    * Steps one entry down, floored at the smallest; 12 becomes 11 and 8 stays 8.
    */
   JMenuItem makeSmallerItem (final ResizeableText textItem)
   {
      JMenuItem item =
            new CMenuItem (i18n.getString ("DirectMsgBean.makeSmaller"));

      item.addActionListener (new ActionListener ()
                              {
                                 public void actionPerformed (ActionEvent ev)
                                 {
                                    int ix = lookupNearestFontIndex
                                          (textItem.getTextSize ()) - 1;

                                    if (ix < 0)
                                       ix = 0;

                                    textItem.setTextSize
                                          (FONT_SIZE_STRINGS [ix]);
                                 }
                              });

      return item;
   }

   /**
    * Resets to the text item's own default, the display default or the edit default.
    */
   JMenuItem makeRestoreDefaultItem (final ResizeableText textItem)
   {
      JMenuItem item = new CMenuItem (i18n.getString
            ("DirectMsgBean.restoreDefault"));

      item.addActionListener (new ActionListener ()
                              {
                                 public void actionPerformed (ActionEvent ev)
                                 {
                                    textItem.setDefaultTextSize ();
                                 }
                              });

      return item;
   }

   /**
    * One item per table label, each carrying its label as action command, which goes straight to
    * setTextSize. The attached listener refreshes the check marks whenever the submenu opens.
    */
   JMenu makeSizeMenu (final ResizeableText textItem)
   {
      ActionListener act = new ActionListener ()
                           {
                              public void actionPerformed (ActionEvent ev)
                              {
                                 textItem.setTextSize (ev.getActionCommand ());
                              }
                           };

      JMenu sizeMenu =
            new CMenu (i18n.getString ("DirectMsgBean.fontSize"));

      for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++)
      {
         JMenuItem item = new JMenuItem (FONT_SIZE_STRINGS [ix]);

         item.setActionCommand (FONT_SIZE_STRINGS [ix]);
         item.addActionListener (act);

         sizeMenu.add (item);
      }

      PopupMenuListener pml = new SizeMenuListener (sizeMenu, textItem);

      sizeMenu.getPopupMenu ().addPopupMenuListener (pml);

      return sizeMenu;
   }

   /**
    * These wrappers bind the shared builders to the conversation or entry field resizer for menus
    * built elsewhere.
    */
   JMenuItem makeConversationBiggerItem ()
   {
      return makeBiggerItem (conversationResizer);
   }

   JMenuItem makeConversationSmallerItem ()
   {
      return makeSmallerItem (conversationResizer);
   }

   JMenuItem makeConversationRestoreDefaultItem ()
   {
      return makeRestoreDefaultItem (conversationResizer);
   }

   JMenu makeConversationSizeMenu ()
   {
      return makeSizeMenu (conversationResizer);
   }

   JMenuItem makeControlBiggerItem ()
   {
      return makeBiggerItem (controlResizer);
   }

   JMenuItem makeControlSmallerItem ()
   {
      return makeSmallerItem (controlResizer);
   }

   JMenuItem makeControlRestoreDefaultItem ()
   {
      return makeRestoreDefaultItem (controlResizer);
   }

   JMenu makeControlSizeMenu ()
   {
      return makeSizeMenu (controlResizer);
   }

   /**
    * Restores the display size (default if absent or not a table label), the edit size (edit
    * default if absent) and the divider position, which the module listener applies when the pane
    * first shows. A non-numeric divider value is logged and reset to -1, meaning the maximum
    * location.
    */
   public void restorePersistentProperties (Properties properties,
         String prefix)
   {
      // Get the font size settings
      String s = properties.getProperty
            (prefix + DISPLAY_FONT_PROP, "" + DEFAULT_FONT_SIZE);

      setFontSize (s);

      s = properties.getProperty (prefix + EDIT_FONT_PROP);

      if (s != null)
         controlResizer.setTextSize (s);
      else
         controlResizer.setDefaultTextSize ();

      s = properties.getProperty (prefix + DIVIDER_POS_PROP);

      if (s != null)
      {
         try
         {
            initDividerPos = Integer.parseInt (s);
         }
         catch (Throwable t)
         {
            initDividerPos = -1;

            Debug.message (this, "restorePersistentProperties",
                  "Divider location property: " + s + "\n" +
                  Debug.getStackTrace (t));
         }
      }
   }

   /**
    * Writes the three values under prefix plus each suffix; a prefix of dm gives dm.fontSize,
    * dm.editFontSize and dm.dividerPos.
    */
   public void savePersistentProperties (Properties properties,
         String prefix)
   {
      properties.put (prefix + DISPLAY_FONT_PROP, Integer.toString (fontSize));
      properties.put (prefix + EDIT_FONT_PROP, Integer.toString
            (controlResizer.getTextSize ()));
      properties.put (prefix + DIVIDER_POS_PROP, Integer.toString
            (splitter.getDividerLocation ()));
   }

   /**
    * Sets the Message Display font size property
    *
    * @param size the message display font size
    */
   private void setFontSize (String size)
   {
      // Starts from the default, so a label not in the table (compared after trimming) selects
      // DEFAULT_FONT_SIZE instead of being rejected.
      fontSize = DEFAULT_FONT_SIZE;
      int idx = DEFAULT_FONT_IDX;

      String s = size.trim ();

      try
      {
         for (int i = 0; i < FONT_SIZE_STRINGS.length; i++)
            if (FONT_SIZE_STRINGS [ i ].trim ().equals (s))
            {
               fontSize = FONT_SIZE_VALUES [i];
               idx = i;

               break;
            }
      }
      catch (java.lang.Exception e)
      {
         return;
      }

      // Change the font size of all the stylesheets
      int dpySize = fontSize;
      // Every style moves by one delta from the current normal size. Going from 12 to 16 adds 4
      // everywhere, so 10-point time text becomes 14 and the separator goes from 5 to 9.
      int fontDelta = dpySize - normalStyleSize;

      normalStyleSize += fontDelta;
      timeStyleSize += fontDelta;
      eventStyleSize += fontDelta;
      chairStyleSize += fontDelta;
      selfStyleSize += fontDelta;
      pNormalStyleSize += fontDelta;
      pChairStyleSize += fontDelta;
      pSelfStyleSize += fontDelta;
      pMonitorStyleSize += fontDelta;
      sepStyleSize += fontDelta;

      StyleConstants.setFontSize (normalStyle, normalStyleSize);
      StyleConstants.setFontSize (timeStyle, timeStyleSize);
      StyleConstants.setFontSize (eventStyle, eventStyleSize);
      StyleConstants.setFontSize (chairStyle, chairStyleSize);
      StyleConstants.setFontSize (selfStyle, selfStyleSize);
      StyleConstants.setFontSize (pNormalStyle, pNormalStyleSize);
      StyleConstants.setFontSize (pChairStyle, pChairStyleSize);
      StyleConstants.setFontSize (pSelfStyle, pSelfStyleSize);
      StyleConstants.setFontSize (pMonitorStyle, pMonitorStyleSize);
      StyleConstants.setFontSize (sepStyle, sepStyleSize);

      // Recalculate messages and repaint the conversation pane
      refilter (null);

      conversation.repaint ();

      if (DirectMsgDebug.FONT.show ())
         Debug.message (this, "setFontSize", "Changed normalStyle: " + normalStyle
               + " #" + normalStyleSize);
   }

   /**
    * Split pane UI whose divider paints nothing; only painting is replaced, the rest of the
    * divider comes from BasicSplitPaneDivider.
    */
   static class SplitterUI extends BasicSplitPaneUI
   {
      public SplitterUI ()
      {
         super ();
      }

      public BasicSplitPaneDivider createDefaultDivider ()
      {
         return
               new BasicSplitPaneDivider (this)
               {
                  // This method totally disables the drawing of the divider
                  public void paint (Graphics g)
                  {
                  }
               };
      }
   }

   /**
    * Before the size submenu shows, gives each item the check icon when its label's size equals
    * the text item's current size and the blank icon otherwise. With an entry field size outside
    * the table, no item is checked.
    */
   class SizeMenuListener implements PopupMenuListener
   {
      private JMenu sizeMenu;
      private ResizeableText textItem;

      public SizeMenuListener (JMenu sizeMenu, ResizeableText textItem)
      {
         super ();

         this.sizeMenu = sizeMenu;
         this.textItem = textItem;
      }

      public void popupMenuWillBecomeVisible (PopupMenuEvent e)
      {
         for (int ix = 0; ix < sizeMenu.getItemCount (); ix++)
         {
            Icon img = blankIcon;
            JMenuItem item = sizeMenu.getItem (ix);

            try
            {
               if (lookupFontSize (item.getText ())
                     == textItem.getTextSize ())
                  img = checkMarkIcon;
               else
                  img = blankIcon;
            }
            catch (Throwable t)
            {
               img = blankIcon;
            }

            item.setIcon (img);
         }
      }

      public void popupMenuWillBecomeInvisible (PopupMenuEvent e)
      {
      }

      public void popupMenuCanceled (PopupMenuEvent e)
      {
      }
   }

   /**
    * Shared face of the two resizers so the menu builders work for both: set by label, reset to
    * default, and report the current point size.
    */
   private interface ResizeableText
   {
      void setTextSize (String size);

      void setDefaultTextSize ();

      int getTextSize ();
   }

   /**
    * One history entry: a DirectMessage or an event text line, one of msg and txt being set, plus
    * its inclusive character range in the conversation document, rewritten on each rebuild.
    */
   class MsgInfo
   {
      DirectMessage msg;
      String txt;
      int start;
      int finish;

      public MsgInfo (DirectMessage m, ArrayList l)
      {
         msg = m;
         txt = null;
         init (l);
      }

      public MsgInfo (String t, ArrayList l)
      {
         msg = null;
         txt = t;
         init (l);
      }

      /**
       * A new entry starts just after the previous entry's finish and ends at that same value, an
       * empty range until it is displayed; the first entry gets 0 and -1.
       */
      private void init (ArrayList l)
      {
         if (l.isEmpty ())
         {
            start = 0;
            finish = -1;
         }
         else
         {
            MsgInfo mi = (MsgInfo) l.get (messages.size () - 1);

            start = mi.finish + 1;
            finish = mi.finish;
         }
      }

      /**
       * Debug form: the range in brackets followed by the content, for example [10-24] and then
       * the message.
       */
      public String toString ()
      {
         if (txt != null)
            return "[" + start + "-" + finish + "] " + txt;
         else
            return "[" + start + "-" + finish + "] " + msg;
      }
   }

   /**
    * This defines the substitution text that we (case-sensitively) parse for
    * to replace with emoticon/smiley icons.
    */
   private final Substitution[] SUBSTITUTIONS = {
                                                   new Substitution (":-)", i18n.getIcon ("DirectMsgBean.smilies.laughingIcon")),
                                                   new Substitution (":)", i18n.getIcon ("DirectMsgBean.smilies.laughingIcon")),
                                                   new Substitution (":D", i18n.getIcon ("DirectMsgBean.smilies.laughingIcon")),
                                                   new Substitution (":S", i18n.getIcon ("DirectMsgBean.smilies.confusedIcon")),
                                                   new Substitution (":s", i18n.getIcon ("DirectMsgBean.smilies.confusedIcon")),
                                                   new Substitution (":-o", i18n.getIcon ("DirectMsgBean.smilies.surpriseIcon")),
                                                   new Substitution (":-O", i18n.getIcon ("DirectMsgBean.smilies.surpriseIcon")),
                                                   new Substitution (":-0", i18n.getIcon ("DirectMsgBean.smilies.surpriseIcon")),
                                                   new Substitution (":^)", i18n.getIcon ("DirectMsgBean.smilies.surpriseIcon")),
                                                   new Substitution (":o", i18n.getIcon ("DirectMsgBean.smilies.surpriseIcon")),
                                                   new Substitution (":O", i18n.getIcon ("DirectMsgBean.smilies.surpriseIcon")),
                                                   new Substitution (":0", i18n.getIcon ("DirectMsgBean.smilies.surpriseIcon")),
                                                   new Substitution (";-)", i18n.getIcon ("DirectMsgBean.smilies.winkingIcon")),
                                                   new Substitution (";)", i18n.getIcon ("DirectMsgBean.smilies.winkingIcon")),
                                                   new Substitution (":-(", i18n.getIcon ("DirectMsgBean.smilies.sadIcon")),
                                                   new Substitution (":(", i18n.getIcon ("DirectMsgBean.smilies.sadIcon")),
                                                   new Substitution (":@", i18n.getIcon ("DirectMsgBean.smilies.angryIcon")),
                                                   new Substitution (":-@", i18n.getIcon ("DirectMsgBean.smilies.angryIcon")),
                                                };

   /**
    * Pairs a pattern with the attributes inserted for it; the Icon form wraps the icon in a fresh
    * attribute set, the other uses the given attributes as they are.
    */
   private static class Substitution
   {
      public String pattern = null;
      public AttributeSet style = null;

      public Substitution (String pattern, Icon icon)
      {
         MutableAttributeSet attrs = new SimpleAttributeSet ();
         StyleConstants.setIcon (attrs, icon);

         this.pattern = pattern;
         this.style = attrs;
      }

      public Substitution (String pattern, AttributeSet style)
      {
         this.pattern = pattern;
         this.style = style;
      }
   }

   /**
    * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError so the
    * reflective lookups in jbInit can call it inside an expression.
    */
   static Class classForName (String className)
   {
      try
      {
         return Class.forName (className);
      }
      catch (ClassNotFoundException ex)
      {
         throw new NoClassDefFoundError (ex.getMessage ());
      }
   }

   /**
    * Caches filled on first use by the reflective calls in jbInit.
    */
   static Class setClass;
   static Class jSplitPaneClass;

   /**
    * Plain document with a character limit: an insert that would pass it is cut to the room left,
    * and an insert into a full document is dropped. At 500 of 512 characters, pasting 20 inserts
    * only the first 12.
    */
   static class FixedDocument extends PlainDocument
   {
      private int limit;
      private final DirectMsgBean bean;

      public FixedDocument (DirectMsgBean bean, int limit)
      {
         super ();
         this.bean = bean;
         this.limit = limit;
      }

      public void insertString (int offs, String str, AttributeSet a)
            throws BadLocationException
      {
         int max = limit - getLength ();

         // Truncate text that would exceed the length limit
         if (str.length () > max)
         {
            if (max > 0)
               super.insertString (offs, str.substring (0, max), a);
         }
         else
            super.insertString (offs, str, a);
      }
   }
}
