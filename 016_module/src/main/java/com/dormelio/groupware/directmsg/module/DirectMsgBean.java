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
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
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

public class DirectMsgBean extends ApplicationBean implements PropertyChangeListener, ParticipantSelectionListener,
		ChannelListener, ChannelDataListener, SelectionInvalidationListener, BacklogCallback,
		AttendeeTextInput
{
	/**
	 * The resource bundle is keyed by this class, whose Class object is cached in
	 * directMsgBeanClass through class$. It must stay declared before the label constants and the
	 * static block, because all of them read it during class initialization.
	 */
	private static final I18n i18n = new I18n(DirectMsgBean.directMsgBeanClass == null ?
			directMsgBeanClass = class$("com.dormelio.groupware.directmsg.module.DirectMsgBean") :
			DirectMsgBean.directMsgBeanClass);
	/**
	 * The trailing space is part of each label. setFilter compares the selected combo item against
	 * these exact strings, and any item that equals none of them is treated as a participant name.
	 */
	static final String ALL = i18n.getString("DirectMsgBean.all") + " ";
	static final String ALL_SELECTED = i18n.getString("DirectMsgBean.allSelected") + " ";
	static final String ANY_SELECTED = i18n.getString("DirectMsgBean.anySelected") + " ";
	static final String PUBLIC = i18n.getString("DirectMsgBean.public") + " ";
	static final String PRIVATE = i18n.getString("DirectMsgBean.private") + " ";

	/**
	 * These are suffixes appended to the caller's prefix in restorePersistentProperties and
	 * savePersistentProperties to form the full property keys.
	 */
	static final String DISPLAY_FONT_PROP = ".fontSize";
	static final String EDIT_FONT_PROP = ".editFontSize";
	static final String DIVIDER_POS_PROP = ".dividerPos";

	/**
	 * Each default size is snapped to the nearest entry of the size table in the static block. The
	 * matching _IDX field is the index of that entry in both FONT_SIZE_STRINGS and
	 * FONT_SIZE_VALUES.
	 */
	private static final int DEFAULT_FONT_SIZE;
	private static final int DEFAULT_FONT_IDX;

	private static final int DEFAULT_EDIT_SIZE;
	private static final int DEFAULT_EDIT_IDX;

	/**
	 * These are parallel arrays of equal length: index ix holds the menu label and its point size.
	 */
	private static final String[] FONT_SIZE_STRINGS;
	private static final int[] FONT_SIZE_VALUES;

	static
	{
		// Font size table and default sizes

		int count = 0;
		String[] strings = null;
		int[] values = null;

		try
		{
			// A missing key or a non-numeric count falls into the catch and leaves count at 0,
			// which selects the built-in table below.
			count = Integer.parseInt(i18n.getString("DirectMsgBean.fontSizeMenu.count"));
		}
		catch (Throwable t)
		{
			count = 0;
		}
		if (count > 0)
		{
			// If any single label or value fails to load or parse, both arrays are discarded, so a
			// partly filled table is never used.
			try
			{
				strings = new String[count];
				values = new int[count];
				for (int ix = 0; ix < count; ix++)
				{
					strings[ix] = i18n.getString("DirectMsgBean.fontSizeMenu." + (ix + 1));
					values[ix] = Integer.parseInt(i18n.getString("DirectMsgBean.fontSizeValue." + (ix + 1)));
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
			// The fallback table has 16 ascending sizes whose labels are the numbers themselves,
			// so each value is parsed back from its own label.
			strings = new String[] { "8", "9", "10", "11", "12", "13", "14", "15", "16", "18", "20", "22", "24", "28",
				"32", "36" };
			values = new int[strings.length];
			for (int ix = 0; ix < strings.length; ix++)
			{
				values[ix] = Integer.parseInt(strings[ix]);
			}
		}

		int nominalDefault;

		try
		{
			// The nominal default comes from resources and becomes 12 when the key is missing or
			// not a number. It is snapped to the table below, so it need not appear in the table.
			nominalDefault = Integer.parseInt(i18n.getString("DirectMsgBean.defaultSize"));
		}
		catch (Throwable t)
		{
			nominalDefault = 12;
		}

		int editorDefault;

		try
		{
			editorDefault = Integer.parseInt(i18n.getString("DirectMsgBean.defaultEditSize"));
		}
		catch (Throwable t)
		{
			editorDefault = 12;
		}

		FONT_SIZE_STRINGS = strings;
		FONT_SIZE_VALUES = values;

		// For example, a nominal default of 17 with the fallback table is 1 away from both 16 and
		// 18. The strict less-than test in lookupNearestFontIndex keeps the first match, so the
		// default becomes 16.
		int dftIdx = lookupNearestFontIndex(nominalDefault);

		DEFAULT_FONT_SIZE = values[dftIdx];
		DEFAULT_FONT_IDX = dftIdx;

		dftIdx = lookupNearestFontIndex(editorDefault);

		DEFAULT_EDIT_SIZE = values[dftIdx];
		DEFAULT_EDIT_IDX = dftIdx;
	}

	/**
	 * Maps a menu label to its point size by an exact, untrimmed string match. It returns -1 when
	 * no label matches.
	 */
	static int lookupFontSize(String s)
	{
		for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++)
		{
			if (FONT_SIZE_STRINGS[ix].equals(s))
			{
				return FONT_SIZE_VALUES[ix];
			}
		}
		return -1;
	}

	/**
	 * This is a linear scan that returns at once on an exact match and otherwise keeps the first
	 * smallest distance, so ties go to the lower index. It returns -1 only when the table is
	 * empty.
	 */
	static int lookupNearestFontIndex(int reqValue)
	{
		int curDelta = Integer.MAX_VALUE;
		int curIdx = -1;
		int delta;

		for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++)
		{
			delta = Math.abs(FONT_SIZE_VALUES[ix] - reqValue);
			if (delta == 0)
			{
				return ix;
			}
			if (delta < curDelta)
			{
				curDelta = delta;
				curIdx = ix;
			}
		}
		return curIdx;
	}

	/**
	 * upperPanel holds commonPanel, which contains the filter row and the conversation. lowerPanel
	 * holds the compose controls, and the vertical splitter sits between the two.
	 */
	private JPanel upperPanel = new JPanel(new BorderLayout());
	private JPanel lowerPanel = new JPanel(new BorderLayout());
	JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, upperPanel, lowerPanel);
	/**
	 * commonPanel is the unit that the aux toggle moves into the application's auxiliary container
	 * and back.
	 */
	private JPanel commonPanel = new JPanel(new BorderLayout(8, 8));
	private BorderLayout directMsgLayout = new BorderLayout();

	/**
	 * This read-only pane shows the conversation. refilter clears its document and rebuilds it
	 * from messages.
	 */
	private JTextPane conversation = new JTextPane();
	private JPanel controlPanel = new JPanel();
	private BorderLayout controlLayout = new BorderLayout(8, 8);
	private JButton send = new JButton();
	private JPanel msgPanel = new JPanel();
	/**
	 * This is the compose area. jbInit installs a FixedDocument that caps its text at 512
	 * characters and binds Enter to send.
	 */
	JTextArea message = new JTextArea();
	private BorderLayout msgLayout = new BorderLayout();
	private JPanel sendToPanel = new JPanel();
	private GridBagLayout sendToLayout = new GridBagLayout();
	private JScrollPane msgScroll = new JScrollPane();
	/**
	 * The model supplies the recipient entries. send compares the selected string against its
	 * TO_ALL, TO_CHAIRS and TO_SELECTED entries, and any other string is treated as a participant
	 * name.
	 */
	private SendToModel model = new SendToModel();
	private JComboBox sendTo = new JComboBox(model);
	private JLabel toLabel = new JLabel();
	private JPopupMenu conversationFontMenu = null;
	private JPopupMenu controlFontMenu = null;
	private Icon checkMarkIcon;
	private Icon blankIcon;

	/**
	 * Each message uses one header style and one body style. The p-prefixed styles are the private
	 * variants, drawn in blue, and pMonitorStyle draws monitored bodies in red. Each style's point
	 * size is mirrored in a matching *StyleSize field.
	 */
	private MutableAttributeSet normalStyle = new SimpleAttributeSet();
	private MutableAttributeSet timeStyle = new SimpleAttributeSet();
	private MutableAttributeSet eventStyle = new SimpleAttributeSet();
	private MutableAttributeSet chairStyle = new SimpleAttributeSet();
	private MutableAttributeSet selfStyle = new SimpleAttributeSet();
	private MutableAttributeSet pNormalStyle = new SimpleAttributeSet();
	private MutableAttributeSet pChairStyle = new SimpleAttributeSet();
	private MutableAttributeSet pSelfStyle = new SimpleAttributeSet();
	private MutableAttributeSet pMonitorStyle = new SimpleAttributeSet();
	private MutableAttributeSet sepStyle = new SimpleAttributeSet();

	private JScrollPane jScrollPane1 = new JScrollPane();
	private ImageIcon sepIcon;
	private ImageIcon timeIcon;

	private FocusOwnerTracker focusTracker = new FocusOwnerTracker();
	/**
	 * messageMap is a child keymap of the input area's own keymap that adds the Enter binding to
	 * sendMessageAction.
	 */
	Keymap messageMap = null;
	private Action sendMessageAction = null;
	/**
	 * Holds the last file chosen in save, reused as the starting directory and selection the next
	 * time the dialog opens.
	 */
	private File fileToSave = null;
	/**
	 * updateState reads connected to enable the send button and the input area, and reads enabled
	 * to enable the recipient combo.
	 */
	private boolean connected = false;
	private boolean enabled = false;
	private boolean hasModerator = false;
	private ParticipantSelector selector = null;
	private int nFixedTargets = 2;
	/**
	 * This is the number of leading fixed filter entries: ALL, PUBLIC and PRIVATE. insertName
	 * keeps participant names sorted only after them, and participantSelectionChanged adds or
	 * subtracts 2 as the selection entries appear or disappear.
	 */
	private int nFixedFilters = 3;
	private int chairIndex = 1;
	/**
	 * The list holds MsgInfo entries in arrival order, both chat messages and join/exit text,
	 * guarded by chatLock. findMsg relies on their document offsets rising in this order.
	 */
	private ArrayList messages = new ArrayList();
	private DirectMsgFilter filter = new DirectMsgFilter();
	private String filterMode = ALL;
	/**
	 * This is true while the filter is ALL_SELECTED or ANY_SELECTED, so that selection-change
	 * events rebuild the filter's name list.
	 */
	private boolean trackingSelection = false;
	/**
	 * Counts messages not yet seen and is guarded by chatLock. onChannelData increments it, append
	 * decrements it, and updateUnseen recomputes it.
	 */
	private int nUnseen = 0;
	/**
	 * filterRestore is captured on the first setUnseen call, before the red flag is applied, so
	 * that clearing the flag restores the original background.
	 */
	private Color filterRestore = null;
	private Color filterAuxRestore = null;
	private Color unseenFlagBkg = Color.red;
	private Object chatLock = new Object();
	/**
	 * Both time bases subtract the connection age. timebase is the remote time from command 2
	 * minus connected millis, and message timestamps add connected millis back. localTimebase is
	 * the local wall clock minus connected millis at the latest data event, and
	 * channelStateChanged uses it to estimate the exit time.
	 */
	private long timebase = 0;
	private long localTimebase = 0;
	private JPanel filterPanel = new JPanel();
	private JComboBox filterSelector = new JComboBox();
	private GridBagLayout filterLayout = new GridBagLayout();
	private JLabel filterLabel = new JLabel();
	private JToggleButton showTimes = new JToggleButton();
	/**
	 * append uses the viewport, viewRect and textPoint to decide whether to keep the current
	 * scroll position or follow new text.
	 */
	private JViewport viewport;
	private Rectangle viewRect = new Rectangle();
	private Point textPoint = new Point();

	/**
	 * This timer swaps the aux toggle's icon. setUnseen starts it every second while unseen
	 * messages exist and cancels it otherwise.
	 */
	private LightweightTimer flasher = null;

	/**
	 * The sizes are tracked separately from the style sets because setFontSize shifts every one of
	 * them by the same delta, which keeps their offsets from each other.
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

	private ResizeableText conversationResizer;
	private ResizeableText controlResizer;
	private AttendeeService attendeeServer = null;

	/**
	 * This interface lets the same bigger, smaller, default and size-menu items drive either the
	 * conversation styles or the input area's font.
	 */
	private interface ResizeableText
	{
		void setTextSize(String size);

		void setDefaultTextSize();

		int getTextSize();
	}

	private int fontSize;
	private DirectMsgModule module = null;
	private ModuleUIStatusListener modListener = null;
	/**
	 * append and updateUnseen read these flags: while either view is showing, a message that is
	 * rendered counts as seen.
	 */
	boolean isBeanShowing = false;
	boolean isAuxShowing = false;
	boolean dividerSet = false;
	/**
	 * Holds the divider position restored from properties, or -1 when the property is absent or
	 * cannot be parsed.
	 */
	int initDividerPos = -1;

	/**
	 * This toggle moves commonPanel into the aux container. Its text shows the current unseen
	 * count.
	 */
	JToggleButton auxSelector = new JToggleButton();
	private ImageIcon auxIcon = i18n.getIcon("DirectMsgBean.auxSelectorIcon");
	private ImageIcon auxAlarmIcon = i18n.getIcon("DirectMsgBean.auxAlarmIcon");
	private boolean auxInstalled = false;

	/**
	 * appendMsgBody uses the first pattern in array order that matches, so each longer form such
	 * as ":-)" must come before any shorter pattern that is its prefix, such as ":)". Each entry
	 * wraps its icon in an attribute set.
	 */
	private final Substitution[] SUBSTITUTIONS = new Substitution[] { new Substitution(":-)",
			i18n.getIcon("DirectMsgBean.smilies.laughingIcon")), new Substitution(":)",
			i18n.getIcon("DirectMsgBean.smilies.laughingIcon")), new Substitution(":D",
			i18n.getIcon("DirectMsgBean.smilies.laughingIcon")), new Substitution(":S",
			i18n.getIcon("DirectMsgBean.smilies.confusedIcon")), new Substitution(":s",
			i18n.getIcon("DirectMsgBean.smilies.confusedIcon")), new Substitution(":-o",
			i18n.getIcon("DirectMsgBean.smilies.surpriseIcon")), new Substitution(":-O",
			i18n.getIcon("DirectMsgBean.smilies.surpriseIcon")), new Substitution(":-0",
			i18n.getIcon("DirectMsgBean.smilies.surpriseIcon")), new Substitution(":^)",
			i18n.getIcon("DirectMsgBean.smilies.surpriseIcon")), new Substitution(":o",
			i18n.getIcon("DirectMsgBean.smilies.surpriseIcon")), new Substitution(":O",
			i18n.getIcon("DirectMsgBean.smilies.surpriseIcon")), new Substitution(":0",
			i18n.getIcon("DirectMsgBean.smilies.surpriseIcon")), new Substitution(";-)",
			i18n.getIcon("DirectMsgBean.smilies.winkingIcon")), new Substitution(";)",
			i18n.getIcon("DirectMsgBean.smilies.winkingIcon")), new Substitution(":-(",
			i18n.getIcon("DirectMsgBean.smilies.sadIcon")), new Substitution(":(",
			i18n.getIcon("DirectMsgBean.smilies.sadIcon")), new Substitution(":@",
			i18n.getIcon("DirectMsgBean.smilies.angryIcon")), new Substitution(":-@",
			i18n.getIcon("DirectMsgBean.smilies.angryIcon")) };
	/**
	 * Holds the distinct first characters of all patterns. appendMsgBody builds it lazily; with
	 * these patterns it holds only ':' and ';', and any other character skips the pattern scan.
	 */
	private static String smileyParserChars = null;
	/**
	 * These cache the Class objects that class$ looks up by name, so each lookup happens only
	 * once.
	 */
	static Class directMsgBeanClass;
	static Class setClass;
	static Class splitPaneClass;

	/**
	 * Before the size submenu appears, this listener puts the check mark on the item whose label
	 * maps to the component's current size and a blank icon on all other items, including labels
	 * that fail to resolve.
	 */
	class SizeMenuListener implements PopupMenuListener
	{
		private JMenu sizeMenu;
		private ResizeableText textItem;

		public SizeMenuListener(JMenu sizeMenu, ResizeableText textItem)
		{
			this.sizeMenu = sizeMenu;
			this.textItem = textItem;
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
			for (int ix = 0; ix < sizeMenu.getItemCount(); ix++)
			{
				Icon img = blankIcon;
				JMenuItem item = sizeMenu.getItem(ix);

				try
				{
					if (lookupFontSize(item.getText()) == textItem.getTextSize())
					{
						img = checkMarkIcon;
					}
					else
					{
						img = blankIcon;
					}
				}
				catch (Throwable t)
				{
					img = blankIcon;
				}
				item.setIcon(img);
			}
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
		}

		public void popupMenuCanceled(PopupMenuEvent e)
		{
		}
	}

	/**
	 * The constructor builds the UI first and registers with the attendee service only while that
	 * service is capturing data. The status listener is created here but attached to a module only
	 * in setModule.
	 */
	public DirectMsgBean()
	{
		directMsgInit();
		if (AttendeeService.isCapturingData())
		{
			attendeeServer = AttendeeService.registerTextModule("Direct Messaging", this, this, i18n
					.getIcon("DirectMsgBean.thinClientIcon"), (byte) 4, (byte) 60);
		}
		// initialModuleState and moduleConnected mark the bean connected, and the state callbacks
		// set enabled for any state other than STATE_DISABLED. Every callback ends with
		// updateState, which reapplies both flags on the Swing thread.
		modListener = new ModuleUIStatusListener()
		{
			public void initialModuleState(int state, boolean playback)
			{
				connected = true;
				enabled = state != DirectMsgModule.STATE_DISABLED;
				updateState();
			}

			public void moduleStateChange(int state, boolean playback)
			{
				enabled = state != DirectMsgModule.STATE_DISABLED;
				updateState();
			}

			public void moduleConnected()
			{
				connected = true;
				updateState();
			}

			public void moduleDisconnected()
			{
				connected = false;
				updateState();
			}
		};
	}

	/**
	 * The focus request is deferred to the Swing thread and skipped while the input area is
	 * disabled.
	 */
	public void setFocus()
	{
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				if (message.isEnabled())
				{
					message.requestFocus();
				}
			}
		});
	}

	/**
	 * Text from the attendee service replaces the input contents and is sent at once on the Swing
	 * thread. FixedDocument truncates it to 512 characters, and send clears the box afterwards.
	 */
	public void textInput(final String text)
	{
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				message.setText(text);
				send();
			}
		});
	}

	/**
	 * Replays the history to a new subscription under chatLock: it writes each join/exit text and
	 * each public message as "name - text", and skips private messages. startOutput is called only
	 * when at least one join/exit text was written.
	 */
	public void backlogCallback(FeedSubscription subscription)
	{
		try
		{
			boolean first = true;

			Debug.lockEnter(this, "backlogCallback", "chatLock", chatLock);
			synchronized (chatLock)
			{
				Document doc = conversation.getDocument();
				Iterator i = messages.iterator();
				boolean emittedText = false;

				while (i.hasNext())
				{
					MsgInfo mi = (MsgInfo) i.next();

					if (mi.txt != null)
					{
						try
						{
							subscription.setText(mi.txt + "\n", false);
							emittedText = true;
						}
						catch (Exception ex)
						{
							Debug.exception(this, "channelStateChanged", ex, true);
						}
					}
					else if ( !mi.msg.isPrivate())
					{
						subscription.setText(mi.msg.getOriginator().getName() + " - " + mi.msg.getText() + "\n",
								false);
					}
				}
				if (emittedText)
				{
					subscription.startOutput();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception stops the replay; the finally block still records leaving the lock.
			return;
		}
		finally
		{
			Debug.lockLeave(this, "backlogCallback", "chatLock", chatLock);
		}
	}

	/**
	 * Forwards public messages to the attendee service as "name - text" plus a newline. It returns
	 * early when data is not being captured or the message is private, and writes nothing without
	 * a registered service.
	 */
	private void sendMesage(DirectMessage msg)
	{
		if ( !AttendeeService.isCapturingData())
		{
			return;
		}

		String body = msg.getText();
		Address from = msg.getOriginator();
		Address me = msg.getMyRecipient();
		StringBuffer hdr = new StringBuffer();
		Chair chair = ChairProtocol.getChair(client);

		if (msg.isPrivate())
		{
			return; // don't publish private messages.
		}

		if (from.isMe())
		{
			hdr.append(i18n.getString("DirectMsgBean.me"));
		}
		else
		{
			hdr.append(from.getName());
		}
		hdr.append(" - " + body);

		if (attendeeServer != null)
		{
			attendeeServer.setText(from.getName() + " - " + body + "\n");
		}
	}

	/**
	 * The protocol receives the client list before super.setClient. The bean then listens for
	 * changes to each client's directMessagingFloor property and to the chair property.
	 */
	public void setClient(Client theClient)
	{
		DirectMsgProtocol proto = new DirectMsgProtocol(false, false);

		proto.setClientList(clients);
		super.setClient(theClient, proto, this, this, this);
		model.setClient(theClient);
		model.addSelectionInvalidationListener(this);
		clients.addClientPropertyChangeListener("directMessagingFloor", this);
		clients.addPropertyChangeListener("chair", this);
	}

	/**
	 * Moves the status listener from the old module to the new one, so at most one module notifies
	 * this bean. Passing null only detaches it.
	 */
	void setModule(DirectMsgModule mod)
	{
		if (module != null)
		{
			module.removeModuleUIStatusListener(modListener);
		}
		module = mod;
		if (module != null)
		{
			module.addModuleUIStatusListener(modListener);
		}
	}

	Component getAuxSelector()
	{
		return auxSelector;
	}

	/**
	 * Takes commonPanel out of the upper panel and gives it a fixed 256x192 preferred size for the
	 * aux container. The auxInstalled flag makes repeated calls no-ops; showInBean reverses both
	 * steps and clears the preferred size.
	 */
	final void showInAuxCon()
	{
		if (auxInstalled)
		{
			return;
		}

		upperPanel.remove(commonPanel);
		commonPanel.revalidate();
		commonPanel.setPreferredSize(new Dimension(256, 192));
		auxInstalled = true;
	}

	final void showInBean()
	{
		if ( !auxInstalled)
		{
			return;
		}

		commonPanel.setPreferredSize(null);
		upperPanel.add(commonPanel, BorderLayout.CENTER);
		commonPanel.revalidate();
		auxInstalled = false;
	}

	/**
	 * The styles take their font family from the bean's font, and time and event text are 2 points
	 * smaller. Sizes are read back after setting, so styles without an explicit size report
	 * StyleConstants' default of 12, which also seeds fontSize.
	 */
	private void directMsgInit()
	{
		sepIcon = i18n.getIcon("DirectMsgBean.separator");

		Font thisFont = getFont();

		StyleConstants.setFontFamily(normalStyle, thisFont.getName());
		StyleConstants.setSpaceBelow(normalStyle, 1.0f);
		StyleConstants.setFontFamily(timeStyle, thisFont.getName());
		StyleConstants.setFontSize(timeStyle, thisFont.getSize() - 2);
		StyleConstants.setForeground(timeStyle, Color.gray);
		StyleConstants.setFontFamily(eventStyle, thisFont.getName());
		StyleConstants.setFontSize(eventStyle, thisFont.getSize() - 2);
		StyleConstants.setBold(eventStyle, true);
		StyleConstants.setFontFamily(chairStyle, thisFont.getName());
		StyleConstants.setBold(chairStyle, true);
		StyleConstants.setFontFamily(selfStyle, thisFont.getName());
		StyleConstants.setItalic(selfStyle, true);
		StyleConstants.setFontFamily(pNormalStyle, thisFont.getName());
		StyleConstants.setSpaceBelow(pNormalStyle, 1.0f);
		StyleConstants.setForeground(pNormalStyle, Color.blue);
		StyleConstants.setFontFamily(pChairStyle, thisFont.getName());
		StyleConstants.setBold(pChairStyle, true);
		StyleConstants.setForeground(pChairStyle, Color.blue);
		StyleConstants.setFontFamily(pSelfStyle, thisFont.getName());
		StyleConstants.setItalic(pSelfStyle, true);
		StyleConstants.setForeground(pSelfStyle, Color.blue);
		StyleConstants.setFontFamily(pMonitorStyle, thisFont.getName());
		StyleConstants.setForeground(pMonitorStyle, Color.red);
		StyleConstants.setIcon(sepStyle, sepIcon);
		StyleConstants.setLineSpacing(sepStyle, 1.0f);
		StyleConstants.setSpaceAbove(sepStyle, 1.0f);
		StyleConstants.setSpaceBelow(sepStyle, 1.0f);
		StyleConstants.setFontSize(sepStyle, 5);

		normalStyleSize = StyleConstants.getFontSize(normalStyle);
		timeStyleSize = StyleConstants.getFontSize(timeStyle);
		eventStyleSize = StyleConstants.getFontSize(eventStyle);
		chairStyleSize = StyleConstants.getFontSize(chairStyle);
		selfStyleSize = StyleConstants.getFontSize(selfStyle);
		pNormalStyleSize = StyleConstants.getFontSize(pNormalStyle);
		pChairStyleSize = StyleConstants.getFontSize(pChairStyle);
		pSelfStyleSize = StyleConstants.getFontSize(pSelfStyle);
		pMonitorStyleSize = StyleConstants.getFontSize(pMonitorStyle);
		// This matches the explicit size 5 set on sepStyle above.
		sepStyleSize = 5;
		fontSize = normalStyleSize;

		// The conversation resizer routes through setFontSize, which rescales every style and
		// rebuilds the document.
		conversationResizer = new ResizeableText()
		{
			public void setTextSize(String size)
			{
				setFontSize(size);
			}

			public void setDefaultTextSize()
			{
				setFontSize(FONT_SIZE_STRINGS[DEFAULT_FONT_IDX]);
			}

			public int getTextSize()
			{
				return fontSize;
			}
		};

		// The input resizer builds a copy of the current font at the parsed size. A non-numeric
		// size string is logged and leaves the font unchanged.
		controlResizer = new ResizeableText()
		{
			public void setTextSize(String size)
			{
				try
				{
					int val = Integer.parseInt(size);
					Font f = message.getFont();
					Font f2 = new Font(f.getName(), f.getStyle(), val);

					message.setFont(f2);
					message.repaint();
					if (DirectMsgDebug.FONT.show())
					{
						Debug.message(this, "setTextSize", "Changed message font: " + f + " => " + f2);
					}
				}
				catch (Throwable t)
				{
					Debug.exception(this, "setTextSize", t, true, size);
				}
			}

			public void setDefaultTextSize()
			{
				setTextSize(FONT_SIZE_STRINGS[DEFAULT_EDIT_IDX]);
			}

			public int getTextSize()
			{
				return message.getFont().getSize();
			}
		};

		// The icon alternates between auxIcon and auxAlarmIcon on each tick; any other icon is
		// left alone.
		Runnable flasherAction = new Runnable()
		{
			public void run()
			{
				if (auxSelector.getIcon() == auxIcon)
				{
					auxSelector.setIcon(auxAlarmIcon);
				}
				else if (auxSelector.getIcon() == auxAlarmIcon)
				{
					auxSelector.setIcon(auxIcon);
				}
			}
		};

		// The timer is created idle; setUnseen schedules and cancels it.
		flasher = new LightweightTimer((byte) 2, flasherAction);

		// Create the STD components and attach them to the bean instance
		try
		{
			// A failure while building components is logged, and construction continues with
			// whatever was built.
			jbInit();
		}
		catch (Exception ex)
		{
			Debug.exception(this, "directMsgInit", ex, true);
		}

		if (DirectMsgDebug.FONT.show())
		{
			Debug.message(this, "directMsgInit", "message.font=" + message.getFont() + "\nconversation.font="
					+ conversation.getFont() + "\nnormalStyle=" + normalStyle + " #" + normalStyleSize + "\nbean.font="
					+ getFont());
		}
	}

	private void jbInit() throws Exception
	{
		timeIcon = i18n.getIcon("DirectMsgBean.timeIcon");
		checkMarkIcon = i18n.getIcon("DirectMsgModule.checkIcon");
		blankIcon = i18n.getIcon("DirectMsgModule.blankIcon");
		this.setLayout(directMsgLayout);
		conversation.setEditable(false);
		conversation.setMargin(new Insets(1, 0, 1, 0));
		conversation.setToolTipText(i18n.getString("DirectMsgBean.conversationTip"));
		controlPanel.setLayout(controlLayout);
		send.setEnabled(false);
		send.setText(i18n.getString("DirectMsgBean.send"));
		send.setToolTipText(i18n.getString("DirectMsgBean.sendTip"));
		// Under the Aqua look and feel the button is given the "icon" button type through a client
		// property.
		if (UIManager.getLookAndFeel().getID().equals("Aqua"))
		{
			send.putClientProperty("JButton.buttonType", "icon");
		}
		send.addFocusListener(focusTracker);

		// Force a minimum width for the send button.
		Dimension ps = send.getPreferredSize();

		// A minimum width of 55 is enforced only when the look and feel prefers a narrower button.
		if (ps.width < 55)
		{
			send.setPreferredSize(new Dimension(55, ps.height));
		}

		send.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				send_actionPerformed(e);
			}
		});
		msgPanel.setLayout(msgLayout);
		this.setMinimumSize(new Dimension(225, 200));
		this.setPreferredSize(new Dimension(225, 200));
		sendToPanel.setLayout(sendToLayout);
		message.setFont(getFont());
		message.setLineWrap(true);
		message.setWrapStyleWord(true);
		message.setEnabled(false);
		message.setMargin(new Insets(1, 3, 1, 3));
		message.setToolTipText(i18n.getString("DirectMsgBean.enterMsgTip"));
		message.addFocusListener(focusTracker);
		message.setDocument(new FixedDocument(this, 512));
		// The method is called through reflection only when Platform's version check passes, and
		// any failure is ignored. Passing null lets the text area inherit the container's
		// traversal keys.
		if (Platform.checkJavaVersion("1.4+"))
		{
			try
			{
				Method setFocusTraversalKeysMethod = message.getClass().getMethod("setFocusTraversalKeys", new Class[] {
						int.class, setClass == null ? setClass = class$("java.util.Set") : setClass });

				// 0 and 1 are the KeyboardFocusManager constants for forward and backward
				// traversal keys.
				int FORWARD_TRAVERSAL_KEYS = 0;
				int BACKWARD_TRAVERSAL_KEYS = 1;

				// Reset the focus traversal keys of the text area to the
				// inherited defaults.
				setFocusTraversalKeysMethod.invoke(message, new Object[] { new Integer(FORWARD_TRAVERSAL_KEYS), null });
				setFocusTraversalKeysMethod.invoke(message, new Object[] { new Integer(BACKWARD_TRAVERSAL_KEYS), null });
			}
			catch (Exception ex)
			{
			}
		}

		// Create a keymap for the message input area so that the Enter key
		// sends the message.
		messageMap = JTextComponent.addKeymap(null, message.getKeymap());
		sendMessageAction = new AbstractAction("sendMessageAction")
		{
			public void actionPerformed(ActionEvent e)
			{
				send();
			}
		};
		messageMap.addActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), sendMessageAction);
		message.setKeymap(messageMap);
		// Every key event refreshes the directMessagingActive flag through checkActive.
		message.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent e)
			{
				DirectMsgBean.this.message_keyTyped(e);
			}

			public void keyPressed(KeyEvent e)
			{
				DirectMsgBean.this.message_keyPressed(e);
			}
		});

		// Each text area gets its own popup menu bound to its own resizer, shown by the platform's
		// popup gesture.
		conversationFontMenu = new JPopupMenu();
		conversationFontMenu.add(makeBiggerItem(conversationResizer));
		conversationFontMenu.add(makeSmallerItem(conversationResizer));
		conversationFontMenu.add(makeRestoreDefaultItem(conversationResizer));
		conversationFontMenu.add(makeSizeMenu(conversationResizer));
		conversation.addMouseListener(new PopupGestureHandler(conversationFontMenu));

		controlFontMenu = new JPopupMenu();
		controlFontMenu.add(makeBiggerItem(controlResizer));
		controlFontMenu.add(makeSmallerItem(controlResizer));
		controlFontMenu.add(makeRestoreDefaultItem(controlResizer));
		controlFontMenu.add(makeSizeMenu(controlResizer));
		message.addMouseListener(new PopupGestureHandler(controlFontMenu));

		toLabel.setText(" " + i18n.getString("DirectMsgBean.toLabel") + " ");
		msgScroll.setPreferredSize(new Dimension(388, 24));

		Border brdr = msgScroll.getBorder();

		// Under Aqua the stock scroll border is replaced by a class loaded by name, padded by 2
		// pixels. The focus listener repaints the scroll pane so its border follows focus, and any
		// failure keeps the stock border.
		if (UIManager.getLookAndFeel().getID().equals("Aqua")
				&& brdr.getClass().getName().equals("apple.laf.AquaScrollListBorder"))
		{
			try
			{
				Class aquaBorder = Class.forName("com.dormelio.gui.macosx.CAquaScrollListBorder");

				msgScroll.setBackground(null);
				msgScroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
						(Border) aquaBorder.newInstance()));
				message.addFocusListener(new FocusListener()
				{
					public void focusGained(FocusEvent e)
					{
						msgScroll.repaint();
					}

					public void focusLost(FocusEvent e)
					{
						msgScroll.repaint();
					}
				});
			}
			catch (Throwable th)
			{
			}
		}
		// The recipient combo starts disabled; updateState enables it once the enabled flag is
		// true and the client is not in playback.
		sendTo.setEnabled(false);
		sendTo.setMaximumRowCount(5);
		sendTo.setToolTipText(i18n.getString("DirectMsgBean.toTip"));
		sendTo.addFocusListener(focusTracker);
		filterPanel.setLayout(filterLayout);
		filterLabel.setText(i18n.getString("DirectMsgBean.filterLabel"));
		filterLabel.setLabelFor(filterSelector);
		// The insertion order defines the three fixed entries counted by nFixedFilters.
		filterSelector.addItem(ALL);
		filterSelector.addItem(PUBLIC);
		filterSelector.addItem(PRIVATE);
		filterSelector.setToolTipText(i18n.getString("DirectMsgBean.filterTip"));
		filterSelector.setMaximumSize(new Dimension(32767, 25));
		// The item is selected before the item listener is added, so no filter change fires at
		// startup.
		filterSelector.setSelectedItem(ALL);
		filterSelector.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				filterSelector_itemStateChanged(e);
			}
		});
		showTimes.setIcon(timeIcon);
		showTimes.setPreferredSize(new Dimension(20, 20));
		showTimes.setToolTipText(i18n.getString("DirectMsgBean.timeTip"));
		showTimes.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				showTimes_itemStateChanged(e);
			}
		});
		RollOverBehavior.install(showTimes);
		lowerPanel.add(controlPanel, BorderLayout.CENTER);
		controlPanel.add(msgPanel, BorderLayout.CENTER);
		msgPanel.add(msgScroll, BorderLayout.CENTER);
		msgScroll.getViewport().setView(message);
		controlPanel.add(sendToPanel, BorderLayout.SOUTH);

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.fill = gbc.HORIZONTAL;
		gbc.gridy = 0;

		// Under Aqua the send button is wrapped in a panel with an adjusted border
		gbc.gridx = 0;
		gbc.weightx = 0;

		// Under Aqua the send button sits inside a panel with a -4 top inset.
		if (UIManager.getLookAndFeel().getID().equals("Aqua"))
		{
			JPanel sendPanel = new JPanel(new BorderLayout(0, 0));

			sendPanel.add(send, BorderLayout.CENTER);
			sendPanel.setBorder(BorderFactory.createEmptyBorder(-4, 0, 0, 0));

			sendToPanel.add(sendPanel, gbc);
		}
		else
		{
			sendToPanel.add(send, gbc);
		}

		gbc.gridx = 1;
		gbc.weightx = 0;
		sendToPanel.add(toLabel, gbc);
		gbc.gridx = 2;
		// Only the recipient combo has a nonzero weight, so it takes all extra row width.
		gbc.weightx = 100;
		sendToPanel.add(sendTo, gbc);
		commonPanel.add(jScrollPane1, BorderLayout.CENTER);
		commonPanel.add(filterPanel, BorderLayout.NORTH);
		upperPanel.add(commonPanel, BorderLayout.CENTER);

		gbc = new GridBagConstraints();
		gbc.fill = gbc.HORIZONTAL;
		gbc.gridx = 0;
		gbc.weightx = 0;
		gbc.insets.left = 0;
		filterPanel.add(filterLabel, gbc);
		gbc.gridx = 1;
		gbc.weightx = 100;
		gbc.insets.left = 5;
		filterPanel.add(filterSelector, gbc);
		gbc.gridx = 2;
		gbc.weightx = 0;
		gbc.insets.left = 5;
		filterPanel.add(showTimes, gbc);
		// The viewport is kept so that append can read and restore the view position.
		viewport = jScrollPane1.getViewport();
		viewport.setView(conversation);
		jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		brdr = jScrollPane1.getBorder();

		if (UIManager.getLookAndFeel().getID().equals("Aqua")
				&& brdr.getClass().getName().equals("apple.laf.AquaScrollListBorder"))
		{
			try
			{
				Class aquaBorder = Class.forName("com.dormelio.gui.macosx.CAquaScrollListBorder");

				jScrollPane1.setBackground(null);
				jScrollPane1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2),
						(Border) aquaBorder.newInstance()));
				conversation.addFocusListener(new FocusListener()
				{
					public void focusGained(FocusEvent e)
					{
						jScrollPane1.repaint();
					}

					public void focusLost(FocusEvent e)
					{
						jScrollPane1.repaint();
					}
				});
			}
			catch (Throwable th)
			{
			}
		}
		// The default recipient is the TO_CHAIRS entry.
		model.setSelectedItem(model.TO_CHAIRS);
		add(splitter, BorderLayout.CENTER);
		splitter.setDividerSize(3);
		splitter.setBorder(BorderFactory.createEmptyBorder());
		// SplitterUI replaces the look-and-feel divider with a plain BasicSplitPaneDivider 3
		// pixels wide.
		splitter.setUI(new SplitterUI());

		// A resize weight of 1 gives all extra height to the top component, the conversation. It
		// is set through reflection, and any failure is printed and ignored.
		if (Platform.checkJavaVersion("1.3.1+"))
		{
			try
			{
				Class[] argTypes = { double.class };
				Method setWeight;

				setWeight = (splitPaneClass == null ? splitPaneClass = class$("javax.swing.JSplitPane")
						: splitPaneClass).getMethod("setResizeWeight", argTypes);
				setWeight.invoke(splitter, new Object[] { new Double(1) });
			}
			catch (Throwable ignored)
			{
				ignored.printStackTrace();
			}
		}
		auxSelector.setSelected(false);
		auxSelector.setToolTipText(i18n.getString("DirectMsgBean.auxSelectorHiddenTip"));
		auxSelector.setIcon(auxIcon);
		auxSelector.setText(nUnseen + "");

		if (Platform.checkJavaVersion("1.4+"))
		{
			try
			{
				// The icon-to-text gap is set to 0 through reflection when the version check
				// passes; failures are ignored.
				Method setGap = auxSelector.getClass().getMethod("setIconTextGap", new Class[] { int.class });

				setGap.invoke(auxSelector, new Object[] { new Integer(0) });
			}
			catch (Throwable ignored)
			{
			}
		}
		// Selecting the toggle detaches commonPanel only when the application already shows the
		// aux area, then hands it to setAuxContent. Deselecting removes it again. Nothing happens
		// while no module is set.
		auxSelector.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent ev)
			{
				if (module == null)
				{
					return;
				}
				if (auxSelector.isSelected())
				{
					if (module.getApplication().isAuxShowing())
					{
						showInAuxCon();
					}
					module.getApplication().setAuxContent(module, commonPanel);
					auxSelector.setToolTipText(i18n.getString("DirectMsgBean.auxSelectorShownTip"));
				}
				else
				{
					module.getApplication().removeAuxContent(module, commonPanel);
					auxSelector.setToolTipText(i18n.getString("DirectMsgBean.auxSelectorHiddenTip"));
				}
			}
		});
	}

	/**
	 * Runs on the channel's thread. Command 1 carries a chat message and command 2 a time base;
	 * other commands only close the stream. localTimebase is refreshed before the switch for every
	 * event.
	 */
	public void onChannelData(ChannelDataEvent e)
	{
		DataInputStream str = e.read();

		localTimebase = System.currentTimeMillis() - client.getConnectedMillis();
		try
		{
			switch (e.getCommand())
			{
				case 1:
					MsgInfo mi = null;
					DirectMessage msg = DirectMsgProtocol.decode(str, clients);

					// For example, if command 2 carried 1000000 when the connection age was 200,
					// timebase is 999800, and a message arriving at age 5200 is stamped 1005000.
					msg.setTimestamp(new Date(timebase + client.getConnectedMillis()));
					Debug.lockEnter(this, "onChannelData", "chatLock", chatLock);
					synchronized (chatLock)
					{
						// The entry is built before it is added so that init sees the previous
						// last entry. Every decoded message raises nUnseen; append lowers it again
						// when the message is rendered while a view is showing.
						mi = new MsgInfo(msg, messages);
						messages.add(mi);
						nUnseen++;
					}
					Debug.lockLeave(this, "onChannelData", "chatLock", chatLock);

					// This runs on the Swing thread. It adds the originator and each type-2
					// recipient of a private message to the sorted filter entries, then either
					// renders the message and forwards it to the attendee service, or leaves it
					// unrendered and refreshes the unseen display.
					class ChannelDataUI implements Runnable
					{
						MsgInfo mi;

						public ChannelDataUI(MsgInfo m)
						{
							mi = m;
						}

						public void run()
						{
							checkFilter(mi.msg.getOriginator());
							if (mi.msg.isPrivate())
							{
								Iterator i = mi.msg.getRecipients().iterator();

								while (i.hasNext())
								{
									Address addr = (Address) i.next();

									if (addr.getType() == 2)
									{
										checkFilter(addr);
									}
								}
							}
							if (filter.showMessage(mi.msg))
							{
								Document doc = conversation.getDocument();

								// start is the first document offset of the rendered message, and
								// finish its last offset, inclusive.
								mi.start = doc.getLength();
								append(mi.msg);
								mi.finish = doc.getLength() - 1;
								sendMesage(mi.msg);
							}
							else
							{
								setUnseen();
							}
						}
					}

					Debug.swingInvokeLater(new ChannelDataUI(mi));
					break;

				case 2:
					// The remote time is stored minus the current connection age, so that adding a
					// later age reproduces the remote clock.
					timebase = str.readLong();
					timebase -= client.getConnectedMillis();

					String joinMsg = i18n.getString("DirectMsgBean.joinMsg", new Date(timebase));

					Debug.lockEnter(this, "onChannelData", "chatLock", chatLock);
					synchronized (chatLock)
					{
						// The join notice is stored as plain text, and refilter renders it in
						// eventStyle like the exit notice.
						messages.add(new MsgInfo(joinMsg, messages));
					}
					Debug.lockLeave(this, "onChannelData", "chatLock", chatLock);
					if (attendeeServer != null)
					{
						attendeeServer.setText(joinMsg + "\n");
					}
					// A full rebuild is needed to place the new notice; null means no message is
					// scrolled into view afterwards.
					refilter(null);
					break;
			}
			str.close();
		}
		catch (IOException ex)
		{
			Debug.exception(this, "onChannelData", ex, true);
		}
	}

	/**
	 * Adds the name to the sorted part of the filter combo; insertName skips duplicates.
	 */
	void checkFilter(Address addr)
	{
		insertName(filterSelector, nFixedFilters, addr.getName());
	}

	/**
	 * Recounts unseen messages under chatLock, skipping join/exit text entries. While either view
	 * is showing, messages already rendered are marked seen first. It returns true only when the
	 * count changed, and stores the new count.
	 */
	boolean updateUnseen()
	{
		boolean result = false;
		int counter = 0;

		Debug.lockEnter(this, "setUnseen", "chatLock", chatLock);
		synchronized (chatLock)
		{
			Iterator i = messages.iterator();

			while (i.hasNext())
			{
				MsgInfo mi = (MsgInfo) i.next();

				if (mi.msg == null)
				{
					continue;
				}
				if (mi.msg.isIncluded())
				{
					// Included messages count as seen while the bean or the
					// aux view is showing.
					if (isBeanShowing || isAuxShowing)
					{
						mi.msg.setSeen(true);
					}
				}
				if ( !mi.msg.isSeen())
				{
					counter++;
				}
			}
			if (nUnseen != counter)
			{
				nUnseen = counter;
				result = true;
			}
		}
		Debug.lockLeave(this, "setUnseen", "chatLock", chatLock);
		return result;
	}

	/**
	 * Reads the count under chatLock and then updates the widgets. A positive count turns the
	 * filter background red and flashes the toggle every second; zero stops the flashing, restores
	 * the background and resets the icon on the Swing thread. The toggle text shows the count in
	 * both cases.
	 */
	void setUnseen()
	{
		if (filterRestore == null)
		{
			filterRestore = filterSelector.getBackground();
		}

		int unseenCount = -1;

		Debug.lockEnter(this, "setUnseen", "chatLock", chatLock);
		synchronized (chatLock)
		{
			unseenCount = nUnseen;
		}
		Debug.lockLeave(this, "setUnseen", "chatLock", chatLock);
		if (unseenCount > 0)
		{
			filterSelector.setBackground(unseenFlagBkg);
			flasher.scheduleEvery(1000);
		}
		else
		{
			flasher.cancel();
			filterSelector.setBackground(filterRestore);
			Debug.swingInvokeLater(new Runnable()
			{
				public void run()
				{
					auxSelector.setIcon(auxIcon);
				}
			});
		}
		auxSelector.setText(unseenCount + "");
	}

	/**
	 * Sends one encoded event per recipient. Type-3 recipients go to the fixed address -4; other
	 * recipients are looked up by visible name, and names that are not found are skipped. An
	 * IOException drops the failed event and returns, so the remaining recipients and the local
	 * copy are skipped.
	 */
	private void fireChannelDataEvent(DirectMessage msg)
	{
		Iterator i = msg.getRecipients().iterator();
		boolean copySelf = true;

		while (i.hasNext())
		{
			Address addr = (Address) i.next();
			ChannelDataEvent e = null;

			if (addr.getType() == 3)
			{
				e = ChannelDataEvent.getInstance(this, (short) -4, (byte) 1);
			}
			else
			{
				ClientInfo ci = clients.getVisible(addr.getName());

				if (ci != null)
				{
					e = ChannelDataEvent.getInstance(this, ci.getAddress(), (byte) 1);
					// When the sender is among the recipients, no local copy is made below.
					if (ci == clients.getMyClient())
					{
						copySelf = false;
					}
				}
			}
			if (e != null)
			{
				try
				{
					DataOutputStream str = e.write();

					DirectMsgProtocol.encode(str, clients, msg);
					str.close();
				}
				catch (IOException ex)
				{
					e.dispose();
					Debug.exception(this, "fireChannelDataEvent", ex, true);
					return;
				}
				fireChannelData(e);
			}
		}
		// The local copy is addressed to this client, decoded by onChannelData as if it came from
		// the channel, and then disposed.
		if (copySelf)
		{
			ChannelDataEvent e = ChannelDataEvent.getInstance(this, client.getAddress(), (byte) 1);

			try
			{
				DataOutputStream str = e.write();

				DirectMsgProtocol.encode(str, clients, msg);
				str.close();
				onChannelData(e);
				e.dispose();
			}
			catch (IOException ex)
			{
				Debug.exception(this, "fireChannelDataEvent", ex, true);
			}
		}
	}

	/**
	 * Renders one message at the end of the conversation document. Under chatLock it marks the
	 * message included and, while a view is showing, seen, and decrements nUnseen without going
	 * below 0. setUnseen takes chatLock again, which a Java monitor allows on the same thread.
	 */
	private void append(DirectMessage msg)
	{
		Document doc = conversation.getDocument();
		String body = msg.getText();
		Address from = msg.getOriginator();
		Address me = msg.getMyRecipient();
		StringBuffer hdr = new StringBuffer();
		boolean priv = msg.isPrivate();
		boolean monitor = false;
		Chair chair = ChairProtocol.getChair(client);
		String timestamp;
		DateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Debug.lockEnter(this, "append", "chatLock", chatLock);
		synchronized (chatLock)
		{
			msg.setIncluded(true);
			if ( !msg.isSeen())
			{
				if (isBeanShowing || isAuxShowing)
				{
					msg.setSeen(true);
					if (nUnseen > 0)
					{
						nUnseen--;
					}
				}
				setUnseen();
			}
		}
		Debug.lockLeave(this, "append", "chatLock", chatLock);

		boolean fromMe;
		MutableAttributeSet tStyle;
		MutableAttributeSet hStyle;

		fromMe = from.isMe();

		// The message counts as monitored when it is not from this user and this user's recipient
		// address has type 4; its body then uses the red monitor style.
		if (me != null)
			monitor = !fromMe && me.getType() == 4;
		else
			monitor = false;

		if (showTimes.isSelected())
		{
			timestamp = tsFormat.format(msg.getTimestamp()) + "\n";
		}
		else
		{
			timestamp = null;
		}
		// The chair check comes before fromMe, so a chair member sees their own messages under the
		// moderator label. The member's name is added only when there are several chairs, giving
		// for example "Moderator (name)" when the count is 2.
		if (from.isChair())
		{
			if (priv)
			{
				hStyle = pChairStyle;
			}
			else
			{
				hStyle = chairStyle;
			}
			hdr.append(LabelProps.get(clients, "Label.Moderator"));
			if (chair.getCount() > 1)
			{
				hdr.append(" (");
				hdr.append(from.getName());
				hdr.append(")");
			}
		}
		else if (fromMe)
		{
			if (priv)
			{
				hStyle = pSelfStyle;
			}
			else
			{
				hStyle = selfStyle;
			}
			hdr.append(i18n.getString("DirectMsgBean.me"));
		}
		else
		{
			if (priv)
			{
				hStyle = pNormalStyle;
			}
			else
			{
				hStyle = normalStyle;
			}
			hdr.append(from.getName());
		}
		// Type-2 recipient names are joined with commas. They appear as "to a,b: " when there are
		// several, when the message is monitored, or when this user is not a recipient; a private
		// message to this user alone shows just "Name: ".
		if (priv)
		{
			Iterator i = msg.getRecipients().iterator();
			int count = 0;
			StringBuffer recipients = new StringBuffer();

			while (i.hasNext())
			{
				Address addr = (Address) i.next();

				if (addr.getType() == 2)
				{
					count++;
					if (count > 1)
					{
						recipients.append(",");
					}
					recipients.append(addr.getName());
				}
			}
			if (count > 1 || monitor || me == null)
			{
				hdr.append(" to ");
				hdr.append(recipients.toString());
				hdr.append(": ");
			}
			else
			{
				hdr.append(": ");
			}
		}
		else
		{
			hdr.append(": ");
		}

		if (monitor)
		{
			tStyle = pMonitorStyle;
		}
		else if (priv)
		{
			tStyle = pNormalStyle;
		}
		else
		{
			tStyle = normalStyle;
		}

		try
		{
			// The caret's position is recorded before inserting. If it lay outside the visible
			// area, the old view position is restored afterwards; otherwise the caret moves to the
			// end so the view follows new text.
			Rectangle caretBounds = null;

			try
			{
				caretBounds = conversation.modelToView(conversation.getCaretPosition());
			}
			catch (Throwable t)
			{
				caretBounds = null;
			}

			if (caretBounds != null)
			{
				textPoint = caretBounds.getLocation();
			}
			viewRect = viewport.getViewRect();
			// Each message starts with a space and newline in sepStyle, which draws the separator
			// icon.
			doc.insertString(doc.getLength(), " \n", sepStyle);
			if (timestamp != null)
			{
				doc.insertString(doc.getLength(), timestamp, timeStyle);
			}
			doc.insertString(doc.getLength(), hdr.toString(), hStyle);
			appendMsgBody(doc, body + "\n", tStyle);
			if ( !viewRect.contains(textPoint))
			{
				Debug.swingInvokeLater(new Runnable()
				{
					public void run()
					{
						viewport.setViewPosition(viewRect.getLocation());
					}
				});
			}
			else
			{
				conversation.setCaretPosition(doc.getLength());
			}
		}
		catch (Exception ex)
		{
			Debug.exception(this, "append", ex, true);
		}
	}

	/**
	 * Copies body text into the document, replacing each smiley pattern with a single space whose
	 * attributes carry the icon. For example, "hi :) x" inserts "hi ", an icon space, then " x".
	 * Adjacent smileys such as ":):(" get a plain space between the two icons.
	 */
	private void appendMsgBody(Document doc, String body, AttributeSet baseStyle) throws BadLocationException
	{
		if (smileyParserChars == null)
		{
			StringBuffer buf = new StringBuffer(SUBSTITUTIONS.length);

			for (int ix = 0; ix < SUBSTITUTIONS.length; ix++)
			{
				char c = SUBSTITUTIONS[ix].pattern.charAt(0);

				if (c != 0)
				{
					for (int bx = 0; bx < buf.length(); bx++)
					{
						if (buf.charAt(bx) == c)
						{
							c = 0;
							break;
						}
					}
					if (c != 0)
					{
						buf.append(c);
					}
				}
			}
			smileyParserChars = buf.toString();
		}

		int pos = 0;
		StringBuffer pending = new StringBuffer(body.length());

		while (pos < body.length())
		{
			char c = body.charAt(pos);

			// Characters that cannot start any pattern are buffered without scanning the
			// substitution list.
			if (smileyParserChars.indexOf(c) < 0)
			{
				pending.append(c);
				pos++;
				continue;
			}
			int which = -1;

			for (int ix = 0; ix < SUBSTITUTIONS.length; ix++)
			{
				if (body.startsWith(SUBSTITUTIONS[ix].pattern, pos))
				{
					which = ix;
					break;
				}
			}
			if (which < 0)
			{
				pending.append(c);
				pos++;
			}
			else
			{
				// Pending text is flushed before the icon so that insertion order matches the
				// body.
				if (pending.length() > 0)
				{
					doc.insertString(doc.getLength(), pending.toString(), baseStyle);
					pending.setLength(0);
				}
				else if (pos > 0)
				{
					doc.insertString(doc.getLength(), " ", baseStyle);
				}
				doc.insertString(doc.getLength(), " ", SUBSTITUTIONS[which].style);
				pos += SUBSTITUTIONS[which].pattern.length();
			}
		}
		if (pending.length() > 0)
		{
			doc.insertString(doc.getLength(), pending.toString(), baseStyle);
		}
	}

	/**
	 * Clears the stored history and rebuilds the now-empty conversation on the Swing thread.
	 */
	public void reset()
	{
		synchronized (chatLock)
		{
			messages.clear();
		}
		refilter(null);
	}

	public void channelStateChanged(ChannelEvent e)
	{
		// The exit time is estimated as timebase plus the wall-clock time since localTimebase.
		Date date = new Date(timebase + (System.currentTimeMillis() - localTimebase));
		String exitMsg = i18n.getString("DirectMsgBean.exitMsg", date);

		// State 1 marks the bean connected, and state 2 records the exit notice and marks it
		// disconnected. updateState runs after every state, including any other value.
		switch (e.getState())
		{
			case 1:
				connected = true;
				break;
			case 2:
				Debug.lockEnter(this, "channelStateChanged", "chatLock", chatLock);
				synchronized (chatLock)
				{
					messages.add(new MsgInfo(exitMsg, messages));
				}
				Debug.lockLeave(this, "channelStateChanged", "chatLock", chatLock);

				connected = false;
				refilter(null);
				break;
		}
		updateState();
	}

	/**
	 * Binary-searches the sorted region of the combo, from index nFixed to the end, using
	 * String.compareTo, and inserts the name where it belongs. An existing equal name is left
	 * alone. The selected index is shifted past the insertion so that the same item stays
	 * selected.
	 */
	private void insertName(JComboBox box, int nFixed, String name)
	{
		int lo = nFixed;
		int hi = box.getItemCount() - 1;
		int sel = box.getSelectedIndex();

		while (lo <= hi)
		{
			// Addition binds tighter than the shift, so this is (lo + hi) / 2. For example, with
			// fixed count 3 and names "Bob", "Dan" at indexes 3 and 4, inserting "Carl" probes 3,
			// then 4, and inserts at 4, so a selection at 4 moves to 5.
			int mid = lo + hi >> 1;
			String entry = (String) box.getItemAt(mid);
			int cmp = entry.compareTo(name);

			if (cmp == 0)
			{
				// Duplicate
				return;
			}
			if (cmp > 0)
			{
				hi = mid - 1;
			}
			else
			{
				lo = mid + 1;
			}
		}
		box.insertItemAt(name, lo);
		if (sel >= lo)
		{
			sel++;
		}
		box.setSelectedIndex(sel);
	}

	/**
	 * A chair change sets hasModerator from the old and new values. Any other change is a client
	 * property, and only a change on this user's own client updates enabled from
	 * directMessagingFloor.
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		String name = e.getPropertyName();

		if (name.equals("chair"))
		{
			if (e.getOldValue() == null)
			{
				hasModerator = true;
			}
			if (e.getNewValue() == null)
			{
				hasModerator = false;
			}
			updateState();
		}
		else
		{
			short addr = clients.getPropertyOwner(e.getSource());
			ClientInfo ci = clients.get(addr);

			if (GroupwareDebug.EVENTS.show())
			{
				Debug.message(this, "propertyChange", e.toString());
			}
			if (ci == null)
			{
				return;
			}
			if (addr == client.getAddress())
			{
				enabled = ci.getProperty("directMessagingFloor", false);
				updateState();
			}
		}
	}

	/**
	 * Type 1 stores the selector and adds the two selection filters after the fixed entries,
	 * raising nFixedFilters so that sorted names start after them. Type 2 undoes this. Type 3
	 * refreshes the filter's names from the current selection, but only while a selection filter
	 * is active.
	 */
	public void participantSelectionChanged(ParticipantSelectionEvent e)
	{
		switch (e.getType())
		{
			case 1:
				selector = e.getParticipantSelector();
				model.setExternalAllowed(true);
				filterSelector.insertItemAt(ALL_SELECTED, nFixedFilters++);
				filterSelector.insertItemAt(ANY_SELECTED, nFixedFilters++);
				break;
			case 2:
				selector = null;
				model.setExternalAllowed(false);
				filterSelector.removeItem(ALL_SELECTED);
				filterSelector.removeItem(ANY_SELECTED);
				nFixedFilters -= 2;
				break;
			case 3:
				if (trackingSelection)
				{
					ClientInfo[] users = selector.getSelectedParticipants();

					filter.clearNames();
					for (int i = 0; i < users.length; i++)
					{
						filter.addName(users[i].getDisplayName());
					}
					refilter(null);
				}
				break;
		}
	}

	/**
	 * Posts a full rebuild to the Swing thread. Under chatLock it clears the document and
	 * re-renders every entry, records each entry's offsets, and marks filtered-out messages not
	 * included; a hidden entry gets an empty range with finish equal to start minus 1.
	 */
	private void refilter(MsgInfo show)
	{
		class RefilterUI implements Runnable
		{
			MsgInfo show;

			/**
			 * ShowUI is posted as a separate later task so that the rebuilt text is laid out
			 * before rectangles are measured. If the target is the last entry, the caret goes to
			 * the end. A target whose top lies above the view is brought into view by the search
			 * below; otherwise the caret moves to its last offset.
			 */
			class ShowUI implements Runnable
			{
				MsgInfo show;

				public ShowUI(MsgInfo show)
				{
					this.show = show;
				}

				public void run()
				{
					Rectangle showRect = getMsgRect(show);
					Rectangle visRect = conversation.getVisibleRect();

					synchronized (chatLock)
					{
						if (messages.isEmpty())
						{
							return;
						}
						if (show == messages.get(messages.size() - 1))
						{
							conversation.setCaretPosition(Math.max(0, conversation.getDocument().getLength() - 1));
							return;
						}
					}
					if (showRect != null)
					{
						if (showRect.y < visRect.y)
						{
							// Binary search for the earliest text position at
							// which the entire message is still visible when
							// that position is at the top of the view.

							int best = show.start;
							int showY = showRect.y;
							int upper = show.start - 1;
							int lower = 0;

							while (lower <= upper)
							{
								int middle = (lower + upper) / 2;
								Rectangle rect;

								try
								{
									// Each candidate offset's rectangle is widened to the viewport
									// size at x 0, which models the view that would result with
									// that offset at its top.
									rect = conversation.modelToView(middle);
									rect.height = visRect.height;
									rect.width = visRect.width;
									rect.x = 0;
								}
								catch (Throwable t)
								{
									break;
								}
								if (rect.contains(showRect.x, showRect.y)
										&& rect.contains(showRect.x + showRect.width - 1, showRect.y + showRect.height
												- 1))
								{
									if (middle > best)
									{
										upper = middle - 1;
									}
									else
									{
										best = middle;
										upper = middle - 1;
									}
								}
								else
								{
									lower = middle + 1;
								}
							}
							conversation.setCaretPosition(best);
						}
						else
						{
							conversation.setCaretPosition(show.finish);
						}
					}
				}
			}

			public RefilterUI(MsgInfo show)
			{
				this.show = show;
			}

			public void run()
			{
				Debug.lockEnter(this, "refilter", "chatLock", chatLock);
				synchronized (chatLock)
				{
					Document doc = conversation.getDocument();
					Iterator i = messages.iterator();

					try
					{
						doc.remove(0, doc.getLength());
					}
					catch (BadLocationException ex)
					{
						Debug.exception(this, "refilter", ex, true);
					}
					while (i.hasNext())
					{
						MsgInfo mi = (MsgInfo) i.next();

						mi.start = doc.getLength();
						if (mi.txt != null)
						{
							try
							{
								// A separator is inserted only between entries, so a notice at the
								// very top has none.
								if (doc.getLength() != 0)
								{
									doc.insertString(doc.getLength(), " \n", sepStyle);
								}
								doc.insertString(doc.getLength(), mi.txt, eventStyle);
							}
							catch (Exception ex)
							{
								Debug.exception(this, "channelStateChanged", ex, true);
							}
						}
						else if (filter.showMessage(mi.msg))
						{
							append(mi.msg);
						}
						else
						{
							mi.msg.setIncluded(false);
						}
						mi.finish = doc.getLength() - 1;
					}
				}
				Debug.lockLeave(this, "refilter", "chatLock", chatLock);
				repaint();
				if (show != null)
				{
					Debug.swingInvokeLater(new ShowUI(show));
				}
			}
		}

		Debug.swingInvokeLater(new RefilterUI(show));
	}

	/**
	 * Only SELECTED events are handled, so each change applies the filter once and not again for
	 * the deselected item.
	 */
	void filterSelector_itemStateChanged(ItemEvent e)
	{
		if (e.getStateChange() != ItemEvent.SELECTED)
			return;

		String selected = (String) e.getItem();

		setFilter(selected);
	}

	/**
	 * Maps the chosen label to a scope and mode on the filter and rebuilds the view. The two
	 * selection entries read the selector, which is non-null while they exist because they are
	 * added and removed together with it. Any other label is a participant name, filtered with
	 * mode 1.
	 */
	void setFilter(String selected)
	{
		trackingSelection = false;
		filter.clearNames();
		if (selected.equals(ALL))
		{
			filter.setScope((byte) 3);
			filter.setMode((byte) 0);
		}
		else if (selected.equals(PUBLIC))
		{
			filter.setScope((byte) 1);
			filter.setMode((byte) 0);
		}
		else if (selected.equals(PRIVATE))
		{
			filter.setScope((byte) 2);
			filter.setMode((byte) 0);
		}
		else if (selected.equals(ALL_SELECTED))
		{
			filter.setScope((byte) 3);
			filter.setMode((byte) 2);
			ClientInfo[] users = selector.getSelectedParticipants();

			for (int i = 0; i < users.length; i++)
			{
				filter.addName(users[i].getDisplayName());
			}
			trackingSelection = true;
		}
		else if (selected.equals(ANY_SELECTED))
		{
			filter.setScope((byte) 3);
			filter.setMode((byte) 1);
			ClientInfo[] users = selector.getSelectedParticipants();

			for (int i = 0; i < users.length; i++)
			{
				filter.addName(users[i].getDisplayName());
			}
			trackingSelection = true;
		}
		else
		{
			filter.setScope((byte) 3);
			filter.setMode((byte) 1);
			filter.addName(selected);
		}
		filterMode = selected;
		refilter(null);
	}

	/**
	 * The input is cleared before validation, so blank text only empties the box and resets the
	 * active flag. TO_SELECTED rejects the whole send if any recipient is outside this user's
	 * group, unless the sender or that recipient is in the chair. Any other item is looked up as a
	 * visible participant name.
	 */
	final void send()
	{
		String item = (String) sendTo.getSelectedItem();
		DirectMessage msg = new DirectMessage();
		String text = message.getText();
		Chair chair = ChairProtocol.getChair(clients);
		boolean monitored = clients.getProperty("directMessagingMonitored", false);

		if (text == null)
		{
			return;
		}
		message.setText("");
		checkActive();
		text = text.trim();
		if (text.equals(""))
		{
			return;
		}
		ClientInfo me = clients.getMyClient();
		if (me == null)
		{
			return;
		}
		msg.setFrom(me);
		msg.setText(text);
		if (item == null)
		{
			if (attendeeServer != null)
			{
				ModalDialog.showMessageDialogAsync(-1, getAppFrame(), i18n.getString("DirectMsgBean.noSelection"),
					i18n.getString("DirectMsgBean.cantSendTitle"), 0);
			}
			return;
		}
		if (item.equals(model.TO_ALL))
		{
			msg.addBroadcast();
		}
		else if (item.equals(model.TO_CHAIRS))
		{
			if (chair.isEmpty())
			{
				if (attendeeServer != null)
				{
					ModalDialog.showMessageDialogAsync(-1, getAppFrame(), i18n.getString(
						"DirectMsgBean.noModerator", model.TO_CHAIRS), i18n.getString("DirectMsgBean.cantSendTitle"),
						0);
				}
				return;
			}

			Iterator i = chair.iterator();

			while (i.hasNext())
			{
				ClientInfo ci = (ClientInfo) i.next();

				if (ci != null)
				{
					msg.addTo(ci);
				}
			}
		}
		else if (item.equals(model.TO_SELECTED) && selector != null)
		{
			ClientInfo[] to = selector.getSelectedParticipants();

			if (to.length == 0)
			{
				ModalDialog.showMessageDialogAsync(-1, getAppFrame(), i18n.getString("DirectMsgBean.noSelection"),
					i18n.getString("DirectMsgBean.cantSendTitle"), 0);
				return;
			}
			for (int i = 0; i < to.length; i++)
			{
				if ( !chair.isMe() && !chair.contains(to[i].getAddress())
						&& to[i].getGroupID() != client.getGroupID())
				{
					ModalDialog.showMessageDialogAsync(-1, getAppFrame(), i18n
							.getString("DirectMsgBean.inaccessibleRecipient"), i18n
							.getString("DirectMsgBean.cantSendTitle"), 0);
					return;
				}
				msg.addTo(to[i]);
			}
		}
		else
		{
			ClientInfo ci = clients.getVisible(item);

			if (ci != null)
			{
				msg.addTo(ci);
			}
		}
		// When the directMessagingMonitored property is set, every chair member other than this
		// user is added as a blind copy.
		if (monitored)
		{
			Iterator i = chair.iterator();

			while (i.hasNext())
			{
				ClientInfo ci = (ClientInfo) i.next();

				if (ci != me && ci != null)
				{
					msg.addBCC(ci);
				}
			}
		}
		fireChannelDataEvent(msg);
	}

	/**
	 * Invalidating the recipient selection discards the draft and clears the active flag.
	 */
	public void selectionInvalidated(SelectionInvalidationEvent e)
	{
		message.setText("");
		checkActive();
	}

	void send_actionPerformed(ActionEvent e)
	{
		send();
	}

	/**
	 * Reapplies the enabled state on the Swing thread. A client address of 1 is treated as
	 * playback, which disables sending. If the component that had focus was just disabled, focus
	 * moves to the conversation.
	 */
	private void updateState()
	{
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				boolean playback = false;

				if (getClient() != null)
				{
					playback = getClient().getAddress() == 1;
				}

				boolean broadcast = (message.getText() == null) || (message.getText().length() == 0)
						&& ( !sendTo.isEnabled());

				model.setEnabled(enabled, broadcast);
				sendTo.setEnabled(enabled && ( !playback));
				send.setEnabled(connected && ( !playback));
				message.setEnabled(connected && ( !playback));
				Component focusOwner = focusTracker.getFocusOwner();
				if ((focusOwner != null) && ( !focusOwner.isEnabled()))
				{
					conversation.requestFocus();
				}

				if (module != null)
				{
					module.updateState(connected, playback);
				}
			}
		});
	}

	/**
	 * A key typed while the input lacks focus pulls focus to the bean and then to the input area.
	 */
	void message_keyTyped(KeyEvent e)
	{
		char keyChar = e.getKeyChar();

		if ( !message.hasFocus())
		{
			requestFocus();
			message.requestFocus();
		}
		checkActive();
	}

	void message_keyPressed(KeyEvent e)
	{
		checkActive();
	}

	/**
	 * Does nothing while the client is disconnected. On the Swing thread it sets this user's
	 * directMessagingActive property to match whether the input holds non-blank text, writing only
	 * when the value changes.
	 */
	private void checkActive()
	{
		if ( !client.isConnected())
		{
			return;
		}
		Debug.swingInvokeLater(new Runnable()
		{
			public void run()
			{
				String text = message.getText();
				ClientList clients = getClientList();
				ClientInfo ci = clients.getMyClient();

				if (ci == null)
				{
					return;
				}

				boolean active = ci.getProperty("directMessagingActive", false);
				boolean empty = (text == null || text.trim().equals(""));

				if (active && empty)
				{
					ci.setProperty("directMessagingActive", false);
				}
				else if ( !active && !empty)
				{
					ci.setProperty("directMessagingActive", true);
				}
			}
		});
	}

	/**
	 * Repeats the save dialog until a file is written or the user cancels. Each chosen file gets
	 * the txt extension as a default through Utils.setExtensionDefault before it is checked and
	 * written.
	 */
	public void save()
	{
		boolean saved = false;
		JFileChooser chooser = new CFileChooser(fileToSave);

		chooser.setFileFilter(new DirectMsgFileFilter());
		while ( !saved)
		{
			if (fileToSave != null)
			{
				chooser.setCurrentDirectory(fileToSave);
				if (fileToSave.isFile())
				{
					chooser.setSelectedFile(fileToSave);
					chooser.ensureFileIsVisible(fileToSave);
				}
			}
			else
			{
				chooser.setCurrentDirectory(Platform.getDefaultDir());
			}

			chooser.setDialogTitle(i18n.getString("DirectMsgBean.saveDialogTitle"));

			if (chooser.showSaveDialog(getAppFrame()) != CFileChooser.APPROVE_OPTION)
			{
				// User cancelled out of the dialog...
				return;
			}

			fileToSave = Utils.setExtensionDefault(chooser.getSelectedFile(), "txt");
			saved = saveThisFile(fileToSave);
		}
	}

	/**
	 * Directories are rejected, existing files need confirmation (any answer other than 0 aborts)
	 * and must be writable, and a new file's parent must be an existing directory. Each failure
	 * shows a dialog and returns false so that save asks again.
	 */
	private boolean saveThisFile(File fileToSave)
	{
		if (fileToSave == null)
		{
			return false;
		}
		if (fileToSave.isDirectory())
		{
			ModalDialog.showMessageDialog(this, i18n.getString("DirectMsgBean.saveToDirError", fileToSave.getName()), i18n
					.getString("DirectMsgBean.saveErrorTitle"), 0);
			return false;
		}

		try
		{
			if (fileToSave.exists())
			{
				if (ModalDialog.showConfirmDialog(this, i18n.getString("DirectMsgBean.fileExists", fileToSave.getName()),
					i18n.getString("DirectMsgBean.existsTitle"), 0) != 0)
					return false;
				if ( !fileToSave.canWrite())
				{
					ModalDialog.showMessageDialog(this, i18n.getString("DirectMsgBean.notWritableError", fileToSave
							.getName()), i18n.getString("DirectMsgBean.saveErrorTitle"), 0);
					return false;
				}
			}
			else
			{
				File parent = new File(fileToSave.getParent());

				if ( !parent.isDirectory())
				{
					ModalDialog.showMessageDialog(this, i18n.getString("DirectMsgBean.noSaveDirError", parent
							.getPath()), i18n.getString("DirectMsgBean.saveErrorTitle"), 0);
					return false;
				}
			}

		}
		catch (Throwable t)
		{
			ModalDialog.showMessageDialog(this, i18n.getString("DirectMsgBean.saveError", fileToSave.getName(), t
					.toString()), i18n.getString("DirectMsgBean.saveErrorTitle"), 0);
			return false;
		}

		PrintWriter out = null;

		try
		{
			out = new PrintWriter(new BufferedWriter(new FileWriter(fileToSave)));

			Document doc = conversation.getDocument();
			int txtLength = doc.getLength();
			String text = doc.getText(0, txtLength);
			int i, j;

			// Writes the document one line per newline-separated chunk using println. For example,
			// "a\nb" prints "a" and then "b", and a final newline adds no empty line. Smiley icons
			// are stored as spaces, so they are saved as spaces.
			for (i = 0; i < txtLength; i = j + 1)
			{
				j = text.indexOf("\n", i);
				if (j < i)
				{
					out.println(text.substring(i, txtLength));
					break;
				}
				else
				{
					out.println(text.substring(i, j));
				}
			}
			out.flush();
			out.close();
			out = null;
			return true;
		}
		catch (Throwable t)
		{
			ModalDialog.showMessageDialog(this, i18n.getString("DirectMsgBean.saveError", fileToSave.getName(), t
					.toString()), i18n.getString("DirectMsgBean.saveErrorTitle"), 0);
			if (out != null)
			{
				out.close();
			}
			return false;
		}
	}

	public ClientList getClientList()
	{
		return clients;
	}

	/**
	 * Finds the message at the bottom-left of the visible area, 5 pixels inside, and rebuilds with
	 * timestamps toggled while scrolling to keep that message in view.
	 */
	void showTimes_itemStateChanged(ItemEvent e)
	{
		Rectangle r = conversation.getVisibleRect();
		Point p = new Point(r.x + 5, r.y + r.height - 5);
		long idx = conversation.viewToModel(p);
		MsgInfo msg = findMsg(idx);

		refilter(msg);
	}

	/**
	 * Binary-searches the entries' ascending start and finish ranges for the entry that contains
	 * the offset. A position past the last entry returns the last one, a position before the first
	 * returns the first one, and a position that falls between ranges returns null.
	 */
	MsgInfo findMsg(long idx)
	{
		synchronized (chatLock)
		{
			int lower = 0;
			int upper = messages.size() - 1;

			if (messages.isEmpty())
			{
				return null;
			}
			while (lower <= upper)
			{
				int middle = (lower + upper) / 2;
				MsgInfo mi = (MsgInfo) messages.get(middle);

				if (idx < mi.start)
				{
					upper = middle - 1;
				}
				else if (idx <= mi.finish)
				{
					return mi;
				}
				else
				{
					lower = middle + 1;
				}
			}
			if (lower == messages.size())
			{
				return (MsgInfo) messages.get(messages.size() - 1);
			}
			else if (upper < 0)
			{
				return (MsgInfo) messages.get(0);
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Builds a full-width rectangle from the view of the message's first offset to the view of the
	 * offset just after it. It returns null when the start offset is invalid and falls back to the
	 * start rectangle when the end offset is invalid.
	 */
	Rectangle getMsgRect(MsgInfo mi)
	{
		Rectangle start;

		try
		{
			start = conversation.modelToView(mi.start);
		}
		catch (BadLocationException blx)
		{
			return null;
		}

		Rectangle finish;

		try
		{
			finish = conversation.modelToView(mi.finish + 1);
		}
		catch (BadLocationException blx)
		{
			return start;
		}
		if (start == null)
		{
			return finish;
		}
		if (finish == null)
		{
			return start;
		}
		return new Rectangle(0, start.y, conversation.getVisibleRect().width, finish.y - start.y);
	}

	/**
	 * Exactly one of msg and txt is set. start and finish are the entry's document offsets; an
	 * entry that is not rendered gets an empty range directly after the previous entry, for
	 * example start 42 and finish 41 after an entry ending at 41.
	 */
	class MsgInfo
	{
		DirectMessage msg;
		String txt;
		int start;
		int finish;

		public MsgInfo(DirectMessage m, ArrayList l)
		{
			msg = m;
			txt = null;
			init(l);
		}

		public MsgInfo(String t, ArrayList l)
		{
			msg = null;
			txt = t;
			init(l);
		}

		private void init(ArrayList l)
		{
			if (l.isEmpty())
			{
				start = 0;
				finish = -1;
			}
			else
			{
				MsgInfo mi = (MsgInfo) l.get(messages.size() - 1);

				start = mi.finish + 1;
				finish = mi.finish;
			}
		}

		public String toString()
		{
			if (txt != null)
			{
				return "[" + start + "-" + finish + "] " + txt;
			}
			else
			{
				return "[" + start + "-" + finish + "] " + msg;
			}
		}
	}

	/**
	 * Caps the total document length at limit by truncating inserted text, and drops the insert
	 * entirely once the document is full. For example, with limit 512 and length 510, a pasted
	 * 5-character string inserts only its first 2 characters.
	 */
	static class FixedDocument extends PlainDocument
	{
		private int limit;
		private final DirectMsgBean bean;

		public FixedDocument(DirectMsgBean bean, int limit)
		{
			this.bean = bean;
			this.limit = limit;
		}

		public void insertString(int off, String str, AttributeSet a) throws BadLocationException
		{
			int max = limit - getLength();

			if (str.length() > max)
			{
				if (max > 0)
				{
					super.insertString(off, str.substring(0, max), a);
				}
			}
			else
			{
				super.insertString(off, str, a);
			}
		}
	}

	/**
	 * Snaps the current size to the nearest table index and steps up one, staying at the last
	 * entry. For example, 17 snaps to 16 and becomes 18.
	 */
	private JMenuItem makeBiggerItem(final ResizeableText textItem)
	{
		JMenuItem item = new CMenuItem(i18n.getString("DirectMsgBean.makeBigger"));

		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				int ix = lookupNearestFontIndex(textItem.getTextSize()) + 1;

				if (ix >= FONT_SIZE_STRINGS.length)
				{
					ix = FONT_SIZE_STRINGS.length - 1;
				}
				textItem.setTextSize(FONT_SIZE_STRINGS[ix]);
			}
		});
		return item;
	}

	/**
	 * Snaps to the nearest index and steps down one, staying at index 0. For example, 17 snaps to
	 * 16 and becomes 15.
	 */
	JMenuItem makeSmallerItem(final ResizeableText textItem)
	{
		JMenuItem item = new CMenuItem(i18n.getString("DirectMsgBean.makeSmaller"));

		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				int ix = lookupNearestFontIndex(textItem.getTextSize()) - 1;

				if (ix < 0)
				{
					ix = 0;
				}
				textItem.setTextSize(FONT_SIZE_STRINGS[ix]);
			}
		});

		return item;
	}

	JMenuItem makeRestoreDefaultItem(final ResizeableText textItem)
	{
		JMenuItem item = new CMenuItem(i18n.getString("DirectMsgBean.restoreDefault"));

		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				textItem.setDefaultTextSize();
			}
		});

		return item;
	}

	/**
	 * Each item's action command is its label, passed to setTextSize. The conversation matches it
	 * against the labels, and the input area parses it as a number.
	 */
	JMenu makeSizeMenu(final ResizeableText textItem)
	{
		ActionListener act = new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				textItem.setTextSize(ev.getActionCommand());
			}
		};

		JMenu sizeMenu = new CMenu(i18n.getString("DirectMsgBean.fontSize"));

		for (int ix = 0; ix < FONT_SIZE_STRINGS.length; ix++)
		{
			JMenuItem item = new JMenuItem(FONT_SIZE_STRINGS[ix]);

			item.setActionCommand(FONT_SIZE_STRINGS[ix]);
			item.addActionListener(act);
			sizeMenu.add(item);
		}

		PopupMenuListener pml = new SizeMenuListener(sizeMenu, textItem);

		sizeMenu.getPopupMenu().addPopupMenuListener(pml);

		return sizeMenu;
	}

	/**
	 * These package-level wrappers build the same menu items bound to the conversation resizer or
	 * to the input resizer.
	 */
	JMenuItem makeConversationBiggerItem()
	{
		return makeBiggerItem(conversationResizer);
	}

	JMenuItem makeConversationSmallerItem()
	{
		return makeSmallerItem(conversationResizer);
	}

	JMenuItem makeConversationRestoreDefaultItem()
	{
		return makeRestoreDefaultItem(conversationResizer);
	}

	JMenu makeConversationSizeMenu()
	{
		return makeSizeMenu(conversationResizer);
	}

	JMenuItem makeControlBiggerItem()
	{
		return makeBiggerItem(controlResizer);
	}

	JMenuItem makeControlSmallerItem()
	{
		return makeSmallerItem(controlResizer);
	}

	JMenuItem makeControlRestoreDefaultItem()
	{
		return makeRestoreDefaultItem(controlResizer);
	}

	JMenu makeControlSizeMenu()
	{
		return makeSizeMenu(controlResizer);
	}

	/**
	 * The display size defaults to DEFAULT_FONT_SIZE as a string. setFontSize matches the stored
	 * number against menu labels, so it is restored only when a label equals that number;
	 * otherwise the default is used. A missing edit size restores the input default, and a
	 * malformed divider value is logged and becomes -1.
	 */
	public void restorePersistentProperties(Properties properties, String prefix)
	{
		String s = properties.getProperty(prefix + DISPLAY_FONT_PROP, "" + DEFAULT_FONT_SIZE);

		setFontSize(s);
		s = properties.getProperty(prefix + EDIT_FONT_PROP);
		if (s != null)
		{
			controlResizer.setTextSize(s);
		}
		else
		{
			controlResizer.setDefaultTextSize();
		}
		s = properties.getProperty(prefix + DIVIDER_POS_PROP);
		if (s != null)
		{
			try
			{
				initDividerPos = Integer.parseInt(s);
			}
			catch (Throwable t)
			{
				initDividerPos = -1;
				Debug.message(this, "restorePersistentProperties", "Divider location property: " + s + "\n"
						+ Debug.getStackTrace(t));
			}
		}
	}

	public void savePersistentProperties(Properties properties, String prefix)
	{
		// Sizes are stored as plain numbers, and the divider as the splitter's current location.
		properties.put(prefix + DISPLAY_FONT_PROP, Integer.toString(fontSize));
		properties.put(prefix + EDIT_FONT_PROP, Integer.toString(controlResizer.getTextSize()));
		properties.put(prefix + DIVIDER_POS_PROP, Integer.toString(splitter.getDividerLocation()));
	}

	/**
	 * Resets to the default and then looks for a label equal to the trimmed argument, so an
	 * unknown label selects the default. Every style size shifts by the same delta: for example,
	 * choosing 16 from normal 12 gives delta 4, turning time 10 into 14 and the separator's 5 into
	 * 9. The document is then rebuilt.
	 */
	private void setFontSize(String size)
	{
		fontSize = DEFAULT_FONT_SIZE;
		int idx = DEFAULT_FONT_IDX;

		String s = size.trim();

		try
		{
			for (int i = 0; i < FONT_SIZE_STRINGS.length; i++)
			{
				if (FONT_SIZE_STRINGS[i].trim().equals(s))
				{
					fontSize = FONT_SIZE_VALUES[i];
					idx = i;
					break;
				}
			}
		}
		catch (Exception e)
		{
			return;
		}

		int dpySize = fontSize;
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
		StyleConstants.setFontSize(normalStyle, normalStyleSize);
		StyleConstants.setFontSize(timeStyle, timeStyleSize);
		StyleConstants.setFontSize(eventStyle, eventStyleSize);
		StyleConstants.setFontSize(chairStyle, chairStyleSize);
		StyleConstants.setFontSize(selfStyle, selfStyleSize);
		StyleConstants.setFontSize(pNormalStyle, pNormalStyleSize);
		StyleConstants.setFontSize(pChairStyle, pChairStyleSize);
		StyleConstants.setFontSize(pSelfStyle, pSelfStyleSize);
		StyleConstants.setFontSize(pMonitorStyle, pMonitorStyleSize);
		StyleConstants.setFontSize(sepStyle, sepStyleSize);
		refilter(null);
		conversation.repaint();
		if (DirectMsgDebug.FONT.show())
		{
			Debug.message(this, "setFontSize", "Changed normalStyle: " + normalStyle + " #" + normalStyleSize);
		}
	}

	/**
	 * Replaces the look-and-feel divider with a plain BasicSplitPaneDivider.
	 */
	static class SplitterUI extends BasicSplitPaneUI
	{
		public SplitterUI()
		{
		}

		public BasicSplitPaneDivider createDefaultDivider()
		{
			return new BasicSplitPaneDivider(this);
		}
	}

	/**
	 * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError. The static
	 * Class fields cache the results.
	 */
	static Class class$(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Pairs a smiley pattern with the attributes of the space that replaces it. The icon
	 * constructor wraps the icon in a fresh attribute set, so the space renders as that icon.
	 */
	private static class Substitution
	{
		public String pattern = null;
		public AttributeSet style = null;

		public Substitution(String pattern, Icon icon)
		{
			MutableAttributeSet attrs = new SimpleAttributeSet();

			StyleConstants.setIcon(attrs, icon);
			this.pattern = pattern;
			this.style = attrs;
		}

		public Substitution(String pattern, AttributeSet style)
		{
			this.pattern = pattern;
			this.style = style;
		}
	}
}
