package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareMessage;
import com.dormelio.groupware.appshare.AppShareMessageHandler;
import com.dormelio.groupware.appshare.AppShareProtocol;
import com.dormelio.groupware.appshare.ProtocolWindow;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.CRadioButtonMenuItem;
import com.dormelio.gui.KeyConfigPanel;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.gui.StatusBarPane;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.IntKeyedCollection;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.SerializerThread;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * AppSharing is the front-end engine for remote display and control.  This bean
 * must be associated with one AppShare module and one jinx channel to send and
 * receive data.
 */
public final class AppShareBean extends ApplicationBean implements ChannelListener,
    ChannelDataListener, AppShareMessageHandler, TilesEncodingListener,
    CursorMoveListener, CursorDefinitionListener, CursorChangeListener,
    KeyInputListener, ButtonInputListener, MouseMoveListener,
    ScrollWheelListener, AOIChangeListener, ShutDownListener,
    ModularAppSizeNegotiator
{
  public static final int ESCAPE_KEY_CODE = KeyEvent.VK_SPACE;
  public static final int ESCAPE_KEY_MASK = InputEvent.CTRL_MASK;

  public static final long STATS_LONG_INTERVAL = 10000;
  public static final long STATS_SHORT_INTERVAL = 2000;

  /** Time in milliseconds between update checks */
  public static final long STATS_UPDATE_INTERVAL = 1000;

  /** Default background color for displays */
  public static final Color BACKGROUND_COLOR = Color.darkGray;

  /** Default observer cache size. */
  public static final int DEFAULT_CACHE_SIZE = 20 * 1024;

  /** Maximum number of bytes allowed for the cache. */
  public static final int MAX_CACHE_SIZE;
  static
  {
    MAX_CACHE_SIZE = Integer.getInteger("com.dormelio.appshare.cache",
        DEFAULT_CACHE_SIZE).intValue();
  }

  /** Initial protocol window value. */
  public static final int DEFAULT_WINDOW_SIZE = 8 * 1024;

  /** This is the size of the buffer used to assembly graphics updates. */
  public static final int ASSEMBLY_SIZE = 500;

  /**
   *  This is the maximum number of milliseconds to wait before transmitting any
   *  partially assembled screen data.
   */
  public static final long ASSEMBLY_DELAY_LIMIT = 25L;

  /**
   *  This is the maximum number of milliseconds to wait before transmitting the
   *  mouse pointer position.
   */
  public static final long CURSOR_DELAY_LIMIT = 25L;

  /**
   * This is the sleep time used when area of interest changes are rapid.
   */
  public static final long AOI_DELAY_LIMIT_EAGER = 250L;

  /**
   * This is the sleep time used when area of interest changes seem to have
   * stopped.
   */
  public static final long AOI_DELAY_LIMIT_LAZY = 6000L;

  /**
   * This is the initial sleep time used when an area of interest is set.
   */
  public static final long AOI_DELAY_LIMIT_INITIAL = 1000L;

// States ---------------------------------------------------------------------

  /** Invalid state. */
  public static final int STATE_INVALID = 0;
  /** Nothing initialized. */
  public static final int STATE_IDLE = 1;
  /** Remote host connected. */
  public static final int STATE_ONLINE = 2;
  /** Controlling a remote host. */
  public static final int STATE_CONTROL = 3;
  /** Selecting applications to share. */
  public static final int STATE_SELECTING = 4;
  /** Waiting for confirmation to host. */
  public static final int STATE_HOST_REQ = 5;
  /** Hosting without a remote controller. */
  public static final int STATE_HOST = 6;
  /** Control is being given to a remote user. */
  public static final int STATE_SHARE_SETUP = 7;
  /** Hosting with a remote controller. */
  public static final int STATE_SHARED = 8;
  /** Hosting paused. */
  public static final int STATE_PAUSE = 9;

  private static final int LAST_STATE_VALUE = STATE_PAUSE;

  private static final String[] STATE_NAME =
  {
    "Invalid State",
    "Idle",
    "Online",
    "In Control",
    "Selecting",
    "Host Pending",
    "Hosting",
    "Share Setup",
    "Sharing",
    "Paused",
  };

  /** Bean property name for the state property we report changes for. */
  public static final String STATE_PROPERTY = "state";

  /**
   * Bean property name for a property that is fired when the size of the
   * observed region changes.  The value is a Dimension.
   */
  public static final String SIZE_PROPERTY = "size";

  /**
   * Bean property name for a property that is fired when the scaling percent
   * used in a scaling observer changes.
   */
  public static final String SCALE_PROPERTY = "scale";

  /**
   * Bean property name for a property that is fired when the remote starter
   * role changes.
   */
  public static final String RMT_START_PROPERTY = "remoteStarter";

  public static final boolean CAN_SCALE =
      Platform.checkJavaVersion("1.2+");

  // true if current platform is MacOS X
  private static final boolean IS_MAC_OS_X =
      Platform.getOS() == 202;

// Remote Start Modes ---------------------------------------------------------
// These values determine how remote start and remote control requests are
// handled if there is an associated host with the meeting.

  /**
   * This mode prompts the host before allowing requests to start or take
   * control of hosting.
   */
  public static final int RMT_START_MODE_PROMPT = 0;

  /**
   * This mode allows any request to start or take control of hosting.
   */
  public static final int RMT_START_MODE_ALWAYS = 1;

  /**
   * This mode allows requests to start or take control of hosting assuming the
   * requestor also provides a password value that matches the remote start or
   * control password value specified in this module.
   */
  public static final int RMT_START_MODE_PASSWORD = 2;

// Properties -----------------------------------------------------------------

  private static final String HOST_ACTIONS_PREFIX  = ".hostActions";
  private static final String KEYSTROKE_PROPERTY    = ".keystrokes";
  private static final String HOST_KEY_FILTER_PROPERTY = ".keyfilter";
  private static final String KEY_FILTER_ENABLED_PROPERTY
       = ".keyfilterEnabled";

// Miscellaneous --------------------------------------------------------------

  /** Initializing the protocol sender/receiver version. */
  private static final int PROTOCOL_VERSION = 2;

/** Common convenience point. */
  private static final Point ORIGIN_POINT = new Point(0,0);

  private static int vScrollBarWidth = -1;
  private static int hScrollBarHeight = -1;

// Fields ---------------------------------------------------------------------

  /** Current state for protocol and state machine. */
  private int state = STATE_IDLE;

  /** True if we have requested the host to flush it's display data. */
  private volatile boolean flushing = false;

  /** True if the host indicated the the application has been hidden. */
  private boolean hidden = false;

  /** True when other activities have suspended the current host. */
  private boolean suspended = false;

  /** remote client currently controlling our host */
  private short controller = JinxAddress.NULL_ADDRESS;

  /** host from which we are receiving data */
  private short host = JinxAddress.NULL_ADDRESS;

  /** Address of the client that initiated remote starting of hosting. */
  private short remoteStarter = JinxAddress.NULL_ADDRESS;

  /** Type of host the current controller is using. */
  private int hostType = 0;

  volatile Thread rmtStartQuery = null;

// User Interface -------------------------------------------------------------

  /** Aggregated I18n resources. */
  I18n i18n = new I18n(this);

  /** Associated module. */
  AppShareModule appMod = null;

  /** This is the display window. */
  JScrollPane appViewScroller = new JScrollPane();

  /** center positioning layout */
  BorderLayout appViewLayout = new BorderLayout();

  /** Display component for the shared applications imagery. */
  AppSharingObserverPanel appView = new AppSharingObserverPanel();

  /** Native host implementation instance. */
  AppSharingHost appHost = null;

  /** Actions applied to the host environment while hosting. */
  AppShareHostActions hostActions = new AppShareHostActions();

  /**
   * Some object holding information to restore host environment upon
   * completion.
   */
  Object hostState = null;

  // Tools
  JToggleButton previewTool = new JToggleButton(
      i18n.getIcon("AppShareBean.previewIcon"));
  JMenuItem previewItem = new JMenuItem();
  JMenuItem manageKeysItem = new CMenuItem(i18n.getString("AppShareBean.manageKeysMenuItem"));
  JMenuItem filterKeysItem = new CMenuItem(i18n.getString("AppShareBean.filterKeysMenuItem"));
  JMenuItem sendOtherMenuItem = new CMenuItem(i18n.getString("AppShareBean.sendOtherKeyItem"));
  JMenuItem sendOtherPopupItem = new CMenuItem(i18n.getString("AppShareBean.sendOtherKeyItem"));
  JButton keySendTool = new JButton(i18n.getIcon("AppShareBean.keySendToolIcon"));
  JPopupMenu keySendPopup = new JPopupMenu(i18n.getString("AppShareBean.sendKeyMenu"));

  // Menu items
  JMenu keySendMenu = new CMenu(i18n.getString("AppShareBean.sendKeyMenu"));
  JMenuItem shareDesktopItem = new CMenuItem(i18n.getString("AppShareBean.shareDesktopMenuItem"));
  JMenu shareAppsMenu = new CMenu(i18n.getString("AppShareBean.shareAppsMenu"));
  JMenuItem dftShareAppsItem = new CMenuItem(i18n.getString("AppShareBean.shareAppsDefaultItem"));
  JMenuItem noAppsItem = new CMenuItem(i18n.getString("AppShareBean.shareAppsNoneItem"));
  long shareAppsTime = 0;

  // Builds the application list off the event thread on Mac OS X.
  private final Runnable updateMacAppList = new Runnable()
  {
    public void run()
    {
      // we also need to verify the host is still there.
      if (appHost == null)
        return;
      if (appHost.getCapabilities() < 3)
        return;

      final Object[] appList = appHost.getApplicationList(
          null, getAppFrame().getTitle());
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          shareAppsTime = System.currentTimeMillis();
          populateSharedAppsMenu(appList);
        }
      });
    }
  };

  private final Runnable updateAppMenu = new Runnable()
  {
      Object[] prevList = null;
      public void run()
      {
	  // we do not want to do this for OSX
	  if (IS_MAC_OS_X)
	      return;

	  // we also need to verify the host is still there.
	  if (appHost == null)
	      return;
	  if (appHost.getCapabilities() < 3)
	      return;

	  // do not continue if menu is not visible
	  if (!shareAppsMenu.isPopupMenuVisible())
	      return;

	  final Object[] appList = appHost.getApplicationList(
	      prevList, getAppFrame().getTitle());
	  if (appList == null || appList.length == 0)
	      return;

	  // check for new list
	  if (appList == prevList)
	      return;
	  else
	      prevList = appList;

	  populateSharedAppsMenu(appList);
      }
  };

  LightweightTimer shareAppsUpdater = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
      updateAppMenu);

  /** Scaled background color. */
  short bgColor = 0;

  /** History size in bytes of host cache. */
  private int hostHistoryLen = 0;

  /** Protocol window for outbound data. */
  ProtocolWindow xmitWindow = new ProtocolWindow();

  /** Protocol window for data comming from the host. */
  ProtocolWindow recvWindow = new ProtocolWindow();

  // Statistics for measuring sustained window rejects
  WindowStats xmitShortAvg = new WindowStats(STATS_SHORT_INTERVAL);
  WindowStats xmitLongAvg = new WindowStats(STATS_LONG_INTERVAL);

  /**
   * A serializer thread for performing synchronized asynchronous events that
   * might block thus holding up timing threads.
   */
  SerializerThread asyncHelper = new SerializerThread(
      "AppSharing Async Helper");

  /**
   * A serializer thread for resending data on area of interest changes.
   */
  SerializerThread resendHelper = new SerializerThread(
      "AppSharing Resend Helper");

  // Latest mouse position
  short lastX = 0;
  short lastY = 0;

  /** Shared region AOI ID. */
  volatile byte aoiID = -1;

  /** Shared region rectangle. */
  volatile Rectangle aoiRect = null;

  /** Last area of interest sent. */
  volatile Rectangle aoiPrev = null;

  /** Time the last AOI change was received. */
  volatile long aoiTime = 0;

  /** Time sharing started the current application host. */
  long startTime = 0;

  /** Buffer for combining multiple tile rectangles together. */
  byte[] assemblyBuf = new byte[600];
  int nAssembled = 0;

  /**
   * Sends the partially assembled image tile data after a short delay.  This
   * is an attempt to reduce the number of packets sent without adding
   * visible delay.
   */
  LightweightTimer tileTask = null;

  /** Schedules the delayed mouse position send. */
  LightweightTimer cursorTask = null;

  /** Schedules the delayed AOI change send. */
  LightweightTimer aoiTask = null;

  /** Statistics capture. */
  LightweightTimer statsTask = null;

  /** Incoming message queue. */
  PriorityQueue msgQueue = null;

  /**
   * non-critical messages are queued, though it's okay to drop tiles, if AOI
   * messages periodically get sent through.
   */
  AppShareMessage pendingMsg = null;

  /** Leader subscription manager. */
  SubscriptionManager subscription = null;

  /**
   * If moving to anything but a channel as the source of data, a new
   * AppShareMessageHandler will need to be created.
   */
  AppShareMessageHandler handler = this;

  /**
   * Dialog allowing user to specify what they want to share.  This needs to
   * be cleared when no used.
   */
  volatile ShareSelectDialog selector = null;

  /**
   * Shared region of interest for going from IDLE to hosting states.
   */
  Rectangle region = null;

  /**
   * Shared application list for the current region of interest.  This is
   * null when there is a region of interest instead of an application list
   * to share.
   */
  Object[] sharedApps = null;

  /** Keys currently down. */
  ArrayList keysDown = null;

  /** Buttons currently down. */
  boolean[] buttonsDown = null;

  /** Keyboard modifier masks virtually held by the controller. */
  int modifiersDown = 0;

  /** Simulated keys for remote control. */
  ArrayList keystrokes = new ArrayList();

  ArrayList liveKeystrokes = new ArrayList();

  IntKeyedCollection filterKeystrokes = new IntKeyedCollection();

  boolean hostFilterEnabled = true;

  volatile boolean initialSizing = false;

// Remote Start Fields --------------------------------------------------------

  /**
   * If true, always allow remote device to start hosting.
   */
  boolean alwaysAllowRemoteStart = false;

  /**
   * If true, requires proper password encoding to allow remote hosting
   * requests.
   */
  boolean authenticateRemoteStart = false;

  /**
   * Password required to perform remote host starts.
   */
  byte[] authenticPassword = null;

  /**
   * Remote start challenges for all pending remote starts.  Keys are the
   * valid address of the client associated with the challenge.  The values
   * are ChallengeRec instances.
   */
  HashMap challenges = new HashMap();

// Working Resources ----------------------------------------------------------

  /** Engine for password hashing type authentication. */
  MessageDigest digester = null;

  private AttendeeService attendeeServer = null;

  /** Persistent Host Name if hosting shared session. */
  private String hostName = "";

// New User Interface Instance Fields -----------------------------------------

  private final int statusBarAlign = 0;
  private StatusBarPane.StatusBar statusBar = new StatusBarPane.StatusBar(statusBarAlign, 3);
  private StatusBarPane statusPane = new StatusBarPane(appViewScroller,
      statusBar, statusBarAlign);

  private JToggleButton scaleChkBox = new JToggleButton();
  private ImageIcon scaleOnIcon = i18n.getIcon(
      "AppShareBean.statusBar.scalingOnIcon");
  private ImageIcon scaleOffIcon = i18n.getIcon(
      "AppShareBean.statusBar.scalingOffIcon");

  private JButton reqControl = new JButton(
      i18n.getIcon("AppShareBean.statusBar.reqControlIcon"));

  private JButton markupTool = new JButton(
      i18n.getIcon("AppShareBean.markupToolIcon"));

  private JSeparator hostSep = new JSeparator();
  private JMenuItem hostOptions = new CMenuItem(i18n.getString("AppShareBean.optionsMenuItem"));

  private JSeparator markupSep = new JSeparator();
  private JMenuItem markupItem = new CMenuItem(i18n.getString("AppShareBean.markupMenuItem"));
  private JMenuItem delayMarkupItem = new CMenuItem(i18n.getString("AppShareBean.delayMarkupMenuItem"));

  /** showing status info when hosting share */
  private JLabel hostInfoLbl = new JLabel("");

  private JToggleButton prevSelector = new JToggleButton(
      i18n.getIcon("AppShareBean.auxPreviewIcon"));

  private JButton auxStopBtn = new JButton(
      i18n.getIcon("AppShareBean.auxStopIcon"));

  private JToggleButton auxPauseBtn = new JToggleButton(
      i18n.getIcon("AppShareBean.auxPauseIcon"));

  private JButton auxMarkupBtn = new JButton(
      i18n.getIcon("AppShareBean.auxMarkupIcon"));

  JMenuItem delay10MarkupItem = new CMenuItem(i18n.getString("AppShareBean.delay10MarkupItem"));
  private JPopupMenu auxMarkupMenu = new JPopupMenu();

  /** Popup menu listener for auxiliary preview panel.  Created with the UI. */
  private MouseListener auxPopupListener = null;
  private JPopupMenu auxPopupMenu = new JPopupMenu();
  JMenu auxGiveMenu = new CMenu(i18n.getString("AppShareBean.auxGiveControlMenu"));
  JMenuItem auxRevokeItem = new CMenuItem(i18n.getString("AppShareBean.auxRevokeItem"));
  private JRadioButtonMenuItem previewNormalItem =
      new CRadioButtonMenuItem(i18n.getString("AppShareBean.auxNormalPreviewItem"));
  private JRadioButtonMenuItem previewDoubleItem =
      new CRadioButtonMenuItem(i18n.getString("AppShareBean.auxDoublePreviewItem"));

// Preview Support Variables --------------------------------------------------

  /**
   * Preview panel dialog whose contents gets swapped between aux content and
   * window display.
   */
  MonitorPane monitor = null;

  /** Preview window frame. */
  private CDialog previewDialog = null;

// Image Markup Support -------------------------------------------------------

  private LightweightTimer delaySnap = null;
  private int delaySnapCount = -1;
  private Color snapToolBkg = null;
  private Color snapAuxBkg = null;
  private Color delaySnapBkg0 = Color.red;
  private Color delaySnapBkg1 = Color.yellow;
  ImageAcceptAPI imageAcceptor = null;
  private int snapCount = 1;

  /**
   * Create a new appsharing bean.
   */
  public AppShareBean()
  {
    try
    {
      Class hostImpl = null;

      if (AppShareDebug.NO_HOST.show())
        hostImpl = null;

      else if (Platform.getPlatform() == Platform.WINDOWS)
      {
        hostImpl = Class.forName(
            "com.dormelio.groupware.appshare.module.windows.WinAppSharingHost");
      }
      else if (Platform.getOS() == 202)
      {
        hostImpl = Class.forName(
            "com.dormelio.groupware.appshare.module.macosx.MacXHost");
      }
      else if (Platform.getOS() == 209 ||
          Platform.getOS() == 210)
      {
        hostImpl = Class.forName(
            "com.dormelio.groupware.appshare.module.x11.X11AppSharingHost");
      }

      if (AppShareDebug.HOST.show())
      {
        Debug.message(this, "<init>",
            "Host class for " + Platform.getInfo() + ": " + hostImpl);
      }

      if (hostImpl != null)
        appHost = (AppSharingHost)hostImpl.newInstance();
    }
    catch (Throwable e)
    {
      appHost = null;

      // Don't show a backtrace here as the exception is expected
      if (AppShareDebug.HOST.show())
        Debug.message(this, "<init>", Debug.getStackTrace(e));
    }
    // Without a native host, the stand-in host on java.awt.Robot (stubs/) where it is built
    try
    {
      if (appHost == null && !AppShareDebug.NO_HOST.show())
        appHost = (AppSharingHost)Class.forName(
            "com.dormelio.stubs.appshare.RobotAppSharingHost").newInstance();
    }
    catch (Throwable e)
    {
      appHost = null;
    }

    short bgR = (short)(((BACKGROUND_COLOR.getRed() >> 3) & 31));
    short bgG = (short)(((BACKGROUND_COLOR.getGreen() >> 3) & 31));
    short bgB = (short)(((BACKGROUND_COLOR.getBlue() >> 3) & 31));

    bgColor = (short)((bgR << 10) | (bgG << 5) | bgB);

    // Hosting actions are only available with a native host
    if (appHost != null)
    {
      delaySnap = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
          new Runnable()
          {
            public void run()
            {
              snapCountdown();
            }
          });
      hostOptions.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          if (appHost == null)
            return;
          hostActions.showDialog(AppShareBean.this, appMod);
        }
      });
      markupItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          Debug.swingInvokeLater(new Runnable()
          {
            public void run()
            {
              snapImage(1);
            }
          });
        }
      });
      delayMarkupItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          snapImage(10);
        }
      });
    }

    // Set up the input listeners
    appView.addButtonInputListener(this);
    appView.addKeyInputListener(this);
    appView.addMouseMoveListener(this);
    appView.addScrollWheelListener(this);

    // Setup the timed runnables
    tileTask = new LightweightTimer(new Runnable()
    {
      public void run()
      {
        sendAssembled();
      }
    });
    cursorTask = new LightweightTimer(new Runnable()
    {
      public void run()
      {
        sendCursorPosition();
      }
    });

    aoiTask = new LightweightTimer(new Runnable()
    {
      public void run()
      {
        sendAOI();
      }
    });

    statsTask = new LightweightTimer(new Runnable()
    {
      public void run()
      {
        xmitShortAvg.setOpen(xmitWindow.isOpen());
        xmitLongAvg.setOpen(xmitWindow.isOpen());

        byte prev = getClientList()
            .getProperty("AppSharing.hostUpToDate", AppShareProtocol.UP_TO_DATE_OK);
        byte now;

        if (xmitShortAvg.getOpenFraction() > 0.5)
          now = AppShareProtocol.UP_TO_DATE_OK;
        else if (xmitLongAvg.getOpenFraction() < 0.15)
          now = AppShareProtocol.UP_TO_DATE_NOT;
        else
          now = AppShareProtocol.UP_TO_DATE_CLOSE;

        if (now != prev)
        {
          getClientList()
              .setProperty("AppSharing.hostUpToDate", now);
        }
      }
    });

    // Setup the incoming message processor
    msgQueue = new PriorityQueue("AppSharing Message Processor",
        new MessageProcessor(this));
    try {
      digester = MessageDigest.getInstance("MD5");
    } catch (Throwable t) {
      digester = null;
      Debug.exception(AppShareBean.class, "<init>", t, true);
    }

    // Construct the UI
    try {
      jbInit();
    } catch (Exception ex) {
      Debug.exception(this, "AppShareBean", ex, true);
    }
  }

  /**
   * Constructs the UI
   */
  private void jbInit() throws Exception
  {
    setPreferredSize(new Dimension(400,  300));
    setLayout(appViewLayout);
    add(statusPane, BorderLayout.CENTER);
    appView.setBackground(BACKGROUND_COLOR);
    appViewScroller.setBorder( new EmptyBorder(0,0,0,0));
    appViewScroller.setBounds(0, 0, getWidth(), getHeight());
    appViewScroller.setCursor(Cursor.getDefaultCursor());
    appViewScroller.getViewport().add(appView);
    appView.setOpaque(false);
    appViewScroller.setOpaque(false);
    appViewScroller.getViewport().setOpaque(false);

    statusBar.setAlpha(128);
    statusBar.setBackground(Color.white);
    statusBar.setVisible(false);
    statusBar.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(0, 1, 1, 1, CompatibleColor.makeColor(Color.gray, 128)),
        BorderFactory.createMatteBorder(0, 1, 1, 1, CompatibleColor.makeColor(Color.white, 160))));

    statusBar.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 2));
    if (CAN_SCALE)
      statusBar.add(scaleChkBox);
    scaleChkBox.setMargin(new Insets(0, 0, 0, 0));
    scaleChkBox.setMinimumSize(new Dimension(28, 28));
    scaleChkBox.setPreferredSize(new Dimension(28, 28));
    scaleChkBox.setMaximumSize(new Dimension(28, 28));
    scaleChkBox.setSelectedIcon(scaleOnIcon);
    scaleChkBox.setIcon(scaleOffIcon);
    scaleChkBox.setToolTipText(i18n.getString("AppShareBean.statusBar.scalingOffTip"));
    RollOverBehavior.install(scaleChkBox);
    scaleChkBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        setScalingSwing(scaleChkBox.isSelected());
      }
    });
    scaleChkBox.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent ev)
      {
        String tip = null;
        if (scaleChkBox.isSelected())
          tip = i18n.getString("AppShareBean.statusBar.scalingOnTip");
        else
          tip = i18n.getString("AppShareBean.statusBar.scalingOffTip");
        scaleChkBox.setToolTipText(tip);
      }
    });
    statusBar.add(reqControl);
    reqControl.setMargin(new Insets(0, 0, 0, 0));
    reqControl.setMinimumSize(new Dimension(28, 28));
    reqControl.setPreferredSize(new Dimension(28, 28));
    reqControl.setMaximumSize(new Dimension(28, 28));
    reqControl.setDisabledIcon(i18n.getIcon(
        "AppShareBean.statusBar.reqControlDisabledIcon"));
    RollOverBehavior.install(reqControl);
    reqControl.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        short hostAddr = findHostAddress();

        if (state != STATE_ONLINE || hostAddr == JinxAddress.NULL_ADDRESS)
          return;

        sendRemoteStart(hostAddr, AppShareProtocol.REMOTE_START_CONTROL, 0);
      }
    });
    boolean enabled = clients.getProperty(
        "AppShare.enabled", false);
    boolean access = false;

    ClientInfo me = clients.getMyClient();
    if (me != null)
    {
      access = me.getProperty(
          "AppShare.access", false);
    }
    reqControl.setEnabled(access & enabled);
    reqControl.setToolTipText(
        access & enabled ? i18n.getString("AppShareBean.statusBar.reqControlTip") :
        i18n.getString("AppShareBean.statusBar.reqControlDisabledTip"));
    if (statusBar.getComponentCount() == 0)
      statusPane.setShowMode(1);
    else
    {
      statusPane.setShowMode(2);
      appView.addInputEnabledListener(
          new AppSharingObserverPanel.InputEnabledListener()
      {
        public void inputEnableChanged(boolean inputEnabled)
        {
          statusPane.setShowMode(inputEnabled ? 1 : 2);
        }
      });
    }
    if (CAN_SCALE)
    {
      appViewScroller.addComponentListener(new ComponentListener()
      {
        public void componentHidden(ComponentEvent evt)
        {
        }

        public void componentMoved(ComponentEvent evt)
        {
        }

        public void componentResized(ComponentEvent evt)
        {
          appView.setScaleSize(appViewScroller.getWidth(),
              appViewScroller.getHeight());
        }

        public void componentShown(ComponentEvent evt)
        {
        }
      });
      appView.setScaleSize(appViewScroller.getWidth(),
          appViewScroller.getHeight());
    }
    previewTool.setSelected(false);
    previewTool.setToolTipText(i18n.getString("AppShareBean.previewShowToolTip"));
    previewTool.setPreferredSize(new Dimension(28, 28));
    previewTool.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (appMod == null)
          return;
        if (!isHosting())
          return;
        if (appMod.getApplication().isAuxShowing())
          return;

        if (previewTool.isSelected())
          showPreviewDialog();
        else
          hidePreviewDialog();
      }
    });

    markupTool.setToolTipText(i18n.getString("AppShareBean.markupToolBtnTip"));
    markupTool.setPreferredSize(new Dimension(28, 28));
    markupTool.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        snapImage();
      }
    });

    keySendTool.setToolTipText(i18n.getString("AppShareBean.keySendToolTip"));
    keySendTool.setPreferredSize(new Dimension(28, 28));
    keySendTool.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        keySendPopup.show(keySendTool, 0, keySendTool.getSize().height);
      }
    });

    // Other key stuff
    ActionListener sendOtherAction = new ActionListener()
    {
      public void actionPerformed(final ActionEvent ev)
      {
        asyncHelper.invokeLater(new Runnable()
        {
          public void run()
          {
            if (state != STATE_CONTROL)
              return;
            if (host == JinxAddress.NULL_ADDRESS)
              return;

            // Collect the key configuration
            KeyConfigPanel content = new KeyConfigPanel(0, 0);
            int which = ModalDialog.showOptionDialog(AppShareBean.this, content,
                i18n.getString("AppShareBean.sendOtherKeyTitle"), ModalDialog.OK_CANCEL_OPTION,
                ModalDialog.PLAIN_MESSAGE, null, null, null,
                content.getPrimaryComponent());
            if (which != ModalDialog.OK_OPTION)
              return;

            // Now send the simulated key
            simulateKey((Component)ev.getSource(), content.getKeyCode(),
                content.getKeyModifiers());
          }
        });
      }
    };
    sendOtherPopupItem.addActionListener(sendOtherAction);
    sendOtherMenuItem.addActionListener(sendOtherAction);

    // This is for hosting the desktop
    shareDesktopItem.setEnabled(false);
    shareDesktopItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        // This will cause the hosting selection to take place
        if (!changeState(STATE_IDLE, STATE_SELECTING))
          return;

        try
        {
          startHosting(null, null);
        }
        finally
        {
          changeState(STATE_SELECTING, STATE_IDLE);
        }
      }
    });

    // This is for hosting a specific application
    dftShareAppsItem.setEnabled(false);
    noAppsItem.setEnabled(false);
    shareAppsMenu.setEnabled(false);
    shareAppsMenu.add(dftShareAppsItem);

    // Add the listener that updates the application list when the menu opens.
    shareAppsMenu.addMenuListener(new MenuListener()
    {
      JMenuItem macInfoItem = null;

      public void menuSelected(MenuEvent e)
      {
        // we need to verify the host is still there.
        if (appHost == null)
          return;
        if (appHost.getCapabilities() < 3)
          return;

        if (IS_MAC_OS_X)
        {
          if (System.currentTimeMillis() - shareAppsTime > 30000)
          {
            shareAppsMenu.removeAll();
            shareAppsMenu.add(dftShareAppsItem);
            if (macInfoItem == null)
            {
              macInfoItem = new CMenuItem(
                  i18n.getString("AppShareBean.shareAppsMacInfoItem"));
              macInfoItem.setEnabled(false);
            }
            shareAppsMenu.add(macInfoItem);
          }

          asyncHelper.invokeLater(updateMacAppList);
          return;
        }

        Object[] appList = appHost.getApplicationList(
            null, getAppFrame().getTitle());
        populateSharedAppsMenu(appList);
        shareAppsUpdater.scheduleEvery(STATS_UPDATE_INTERVAL);
      }

      public void menuDeselected(MenuEvent e)
      {
        shareAppsUpdater.cancel();
      }

      public void menuCanceled(MenuEvent e)
      {
        shareAppsUpdater.cancel();
      }
    });

    Mnemonic.setTextAndMnemonic(previewItem,
        i18n.getString("AppShareBean.previewShowMenuItem"));
    previewItem.setEnabled(isHosting());
    previewItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        if (previewDialog != null && previewDialog.isShowing())
          hidePreviewDialog();
        else
          showPreviewDialog();
      }
    });

    manageKeysItem.addActionListener(new ActionListener()
    {
      /** Runnable to execute on the AWT event queue once the dialog closes */
      private Runnable updateAction = new Runnable()
      {
        public void run()
        {
          updateLiveKeystrokes();
          if (isControlling())
          {
            // Update the keystroke menu in case the user made changes
            populateKeystrokeMenu();
            appView.defineTriggerKeys(liveKeystrokes);
          }
        }
      };

      private Runnable helperAction = new Runnable()
      {
        public void run()
        {
          SimulatedKeyStroke.showManageDialog(AppShareBean.this,
              keystrokes);
          if (appMod != null)
            appMod.updateUI();
          Debug.swingInvokeLater(updateAction);
        }
      };

      public void actionPerformed(ActionEvent ev)
      {
        asyncHelper.invokeLater(helperAction);
      }
    });

    filterKeysItem.addActionListener(new ManageFilterKeysListener(this));

    // Create the popup listener for the preview panel
    auxPopupListener = new GiveMenuPopupHandler(this, auxPopupMenu);

    // Fill the aux popup menu
    prevSelector.setToolTipText(i18n.getString("AppShareBean.auxPreviewSelectTip"));
    prevSelector.addMouseListener(auxPopupListener);
    prevSelector.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent ev)
      {
        if (appMod == null)
          return;

        if (prevSelector.isSelected())
          showPreviewAuxPanel();
        else
          hidePreviewAuxPanel();
      }
    });

    auxRevokeItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        takeControl();
      }
    });
    auxPopupMenu.add(auxRevokeItem);
    auxPopupMenu.add(auxGiveMenu);

    // For changing the size of the preview
    ButtonGroup prevSizeGroup = new ButtonGroup();

    auxPopupMenu.addSeparator();
    previewNormalItem.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent ev)
      {
        if (previewNormalItem.isSelected() && monitor != null)
        {
          monitor.setDisplayMode(MonitorPane.NORMAL);
          if (!prevSelector.isSelected())
            prevSelector.setSelected(true);
        }
      }
    });
    prevSizeGroup.add(previewNormalItem);
    auxPopupMenu.add(previewNormalItem);
    previewDoubleItem.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent ev)
      {
        if (previewDoubleItem.isSelected() && monitor != null)
        {
          monitor.setDisplayMode(MonitorPane.DOUBLE);
          if (!prevSelector.isSelected())
            prevSelector.setSelected(true);
        }
      }
    });
    prevSizeGroup.add(previewDoubleItem);
    auxPopupMenu.add(previewDoubleItem);
    previewNormalItem.setSelected(true);

    auxStopBtn.setToolTipText(i18n.getString("AppShareBean.auxStopTip"));
    auxStopBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        if (isHosting())
          stop();

        // Make sure the module is updated properly
        if (appMod != null)
          appMod.updateUI();
      }
    });

    auxPauseBtn.setSelectedIcon(i18n.getIcon(
        "AppShareBean.auxResumeIcon"));
    auxPauseBtn.setToolTipText(i18n.getString("AppShareBean.auxPauseTip"));
    auxPauseBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        // Pausing only applies while hosting
        if (!isHosting())
          return;

        setPaused(auxPauseBtn.isSelected());
      }
    });

    auxMarkupBtn.setToolTipText(i18n.getString("AppShareBean.auxMarkupTip"));
    auxMarkupBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        snapImage();
      }
    });
    auxMarkupBtn.addMouseListener(new MarkupPopupHandler(this, auxMarkupMenu));
    auxMarkupMenu.add(delay10MarkupItem);
    delay10MarkupItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        snapImage(10);
      }
    });
  }

// New Public Access Methods --------------------------------------------------

  /**
   * Returns the menu item that starts sharing the desktop.
   */
  Component getShareDesktopMenuItem()
  {
    return shareDesktopItem;
  }

  /**
   * Returns the menu listing the applications that can be shared.
   */
  Component getShareAppsMenuItem()
  {
    return shareAppsMenu;
  }

  /**
   * Populate the selectable item for each shareable application.  If there
   * are none, a disabled placeholder item is shown.
   */
  void populateSharedAppsMenu(Object[] appList)
  {
    shareAppsMenu.removeAll();
    if (appList == null || appList.length < 1)
      shareAppsMenu.add(noAppsItem);
    else
    {
      // Run through the list and split it up
      for (int ix = 0; ix < appList.length; ix++)
      {
        final Object app = appList[ix];

        if (app == null)
          continue;

        JMenuItem item = new JMenuItem(app.toString());

        item.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent ev)
          {
            // This will cause the hosting selection to take place
            shareAppsUpdater.cancel();
            if (!changeState(STATE_IDLE, STATE_SELECTING))
              return;

            try
            {
              startHosting(new Object[] { app }, null);
            }
            finally
            {
              changeState(STATE_SELECTING, STATE_IDLE);
            }
          }
        });
        shareAppsMenu.add(item);
      }

      if (shareAppsMenu.isPopupMenuVisible())
      {
        shareAppsMenu.getPopupMenu().revalidate();
        shareAppsMenu.getPopupMenu().repaint();
      }
    }
  }

// General Public Access Methods ----------------------------------------------

  /**
   * Save the persistent properties of the AppSharing bean.
   * @param props the Properties object to save to
   * @param prefix the property root name
   */
  public void savePersistentProperties(Properties props, String prefix)
  {
    // Save the host actions preferences
    if (hostActions != null)
      hostActions.savePersistentProperties(props, prefix + HOST_ACTIONS_PREFIX);

    // Save the host keystrokes
    StringBuffer buf = new StringBuffer(256);
    for (Iterator iter = keystrokes.iterator(); iter.hasNext(); )
    {
      SimulatedKeyStroke stroke = (SimulatedKeyStroke)iter.next();
      if (buf.length() > 0)
        buf.append(",");
      buf.append(stroke.encodeProperty());
    }
    props.put(prefix + KEYSTROKE_PROPERTY, buf.toString());

    // Save the keyfilters preferences
    buf.setLength(0);
    for (Iterator iter = filterKeystrokes.iterator(); iter.hasNext(); )
    {
      FilterKey filterKey = (FilterKey)iter.next();
      if (buf.length() > 0)
        buf.append(",");
      buf.append(filterKey.encodeProperty());
    }
    props.put(prefix + HOST_KEY_FILTER_PROPERTY, buf.toString());

    //save the filterKeystrokes enabled property
    props.put(prefix + KEY_FILTER_ENABLED_PROPERTY,
        hostFilterEnabled + "");
  }

  /**
   * Restore the persistent properties of the AppSharing bean.
   * @param props the Properties object with the data
   * @param prefix the property root name
   */
  public void restorePersistentProperties(Properties props, String prefix)
  {
    // Restore the host action settings
    if (hostActions != null)
      hostActions.restorePersistentProperties(props, prefix + HOST_ACTIONS_PREFIX);

    // Restore the host keystrokes
    String keystrokeSet = props.getProperty(prefix + KEYSTROKE_PROPERTY);
    if (keystrokeSet != null)
    {
      StringTokenizer parser = new StringTokenizer(keystrokeSet, ",");
      while (parser.hasMoreTokens())
      {
        String encoded = parser.nextToken();
        try
        {
          SimulatedKeyStroke stroke = new SimulatedKeyStroke();
          stroke.decodeProperty(encoded);
          keystrokes.add(stroke);
        }
        catch (Throwable t)
        {
          Debug.exception(this, "restorePersistentProperties", t, true,
              "KeyStroke=" + encoded);
        }
      }
    }
    else
    {
      // Generate platform-specific keystrokes as appropriate
      switch (Platform.getPlatform())
      {
        case Platform.WINDOWS:
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_ESCAPE,
              InputEvent.CTRL_MASK));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_TAB,
              InputEvent.CTRL_MASK));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_TAB,
              InputEvent.ALT_MASK));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_TAB,
              InputEvent.ALT_MASK | InputEvent.SHIFT_MASK));

          // The cut, copy and paste keystrokes
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_C,
              InputEvent.META_MASK,
              KeyEvent.VK_C, InputEvent.CTRL_MASK, SimulatedKeyStroke.HOST_MAC));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_X,
              InputEvent.META_MASK,
              KeyEvent.VK_X, InputEvent.CTRL_MASK, SimulatedKeyStroke.HOST_MAC));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_V,
              InputEvent.META_MASK,
              KeyEvent.VK_V, InputEvent.CTRL_MASK, SimulatedKeyStroke.HOST_MAC));
          break;
        case 2:
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_SPACE,
              InputEvent.META_MASK));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_TAB,
              InputEvent.META_MASK));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_TAB,
              InputEvent.META_MASK | InputEvent.SHIFT_MASK));

          if (Platform.getOS() == 202)
          {
            keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_F9, 0));
            keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_F10, 0));
            keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_F11, 0));
            keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_F12, 0));
          }
          break;
        case 3:
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_ESCAPE,
              InputEvent.CTRL_MASK));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_TAB,
              InputEvent.ALT_MASK));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_TAB,
              InputEvent.ALT_MASK | InputEvent.SHIFT_MASK));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_ESCAPE,
              InputEvent.ALT_MASK));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_SPACE,
              InputEvent.ALT_MASK));

          // The cut, copy and paste keystrokes
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_C,
              InputEvent.META_MASK,
              KeyEvent.VK_C, InputEvent.CTRL_MASK, SimulatedKeyStroke.HOST_MAC));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_X,
              InputEvent.META_MASK,
              KeyEvent.VK_X, InputEvent.CTRL_MASK, SimulatedKeyStroke.HOST_MAC));
          keystrokes.add(new SimulatedKeyStroke(KeyEvent.VK_V,
              InputEvent.META_MASK,
              KeyEvent.VK_V, InputEvent.CTRL_MASK, SimulatedKeyStroke.HOST_MAC));
          break;
        default:
          break;
      }
    }

    //get the filterKeystrokes enabled state
    String filterEnabledStr = props.getProperty(prefix +
        KEY_FILTER_ENABLED_PROPERTY, "true");
    try
    {
      hostFilterEnabled = Boolean.valueOf(filterEnabledStr).booleanValue();
    }
    catch (Throwable t)
    {
      hostFilterEnabled = true;
      Debug.exception(this, "restorePersistentProperties", t, true,
           KEY_FILTER_ENABLED_PROPERTY + "=" + filterEnabledStr);
    }

    // Restore the private keystroke filters
    String filterKeySet = props.getProperty(prefix +
        HOST_KEY_FILTER_PROPERTY);
    if (filterKeySet != null)
    {
      StringTokenizer parser = new StringTokenizer(filterKeySet, ",");
      while (parser.hasMoreTokens())
      {
        String encoded = parser.nextToken();
        try
        {
          FilterKey filterKey = new FilterKey();
          filterKey.decodeProperty(encoded);
          filterKeystrokes.add(filterKey);
        }
        catch (Throwable t)
        {
          Debug.exception(this, "restorePersistentProperties", t, true,
              "FilterKey=" + encoded);
        }
      }
    }
    else
    {
      // Generate platform-specific keystroke filters as appropriate
      switch (Platform.getPlatform())
      {
        case Platform.WINDOWS:
          filterKeystrokes.add(new FilterKey(KeyEvent.VK_DELETE,
              InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
          break;
        case 2:
          filterKeystrokes.add(new FilterKey(KeyEvent.VK_ESCAPE,
              InputEvent.META_MASK | InputEvent.ALT_MASK));
          filterKeystrokes.add(new FilterKey(KeyEvent.VK_Q,
              InputEvent.META_MASK | InputEvent.SHIFT_MASK));
          filterKeystrokes.add(new FilterKey(KeyEvent.VK_Q,
              InputEvent.META_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK));
          break;
        case 3:
          filterKeystrokes.add(new FilterKey(KeyEvent.VK_DELETE,
              InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
          filterKeystrokes.add(new FilterKey(KeyEvent.VK_BACK_SPACE,
              InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
          break;
        default:
          break;
      }
    }

  }

  /**
   * Rebuilds the list of keystrokes usable with the current host type.
   */
  void updateLiveKeystrokes()
  {
    boolean addWin = hostType != SimulatedKeyStroke.HOST_MAC &&
        hostType != SimulatedKeyStroke.HOST_X11;
    boolean addMac = hostType != SimulatedKeyStroke.HOST_WIN &&
        hostType != SimulatedKeyStroke.HOST_X11;
    boolean addX11 = hostType != SimulatedKeyStroke.HOST_MAC &&
        hostType != SimulatedKeyStroke.HOST_WIN;

    liveKeystrokes.clear();
    for (Iterator iter = keystrokes.iterator(); iter.hasNext(); )
    {
      SimulatedKeyStroke key = (SimulatedKeyStroke)iter.next();
      switch (key.getHostType())
      {
        case SimulatedKeyStroke.HOST_WIN:
          if (addWin)
            liveKeystrokes.add(key);
          break;
        case SimulatedKeyStroke.HOST_MAC:
          if (addMac)
            liveKeystrokes.add(key);
          break;
        case SimulatedKeyStroke.HOST_X11:
          if (addX11)
            liveKeystrokes.add(key);
          break;
        default:
          liveKeystrokes.add(key);
          break;
      }
    }
  }

  /**
   * Populate the keystroke submenu.
   */
  void populateKeystrokeMenu()
  {
    keySendMenu.removeAll();
    keySendPopup.removeAll();

    boolean hasKeys = false;
    for (Iterator iter = liveKeystrokes.iterator(); iter.hasNext(); )
    {
      SimulatedKeyStroke key = (SimulatedKeyStroke)iter.next();
      keySendMenu.add(new KeySendMenuItem(this, key));
      keySendPopup.add(new KeySendMenuItem(this, key));
      hasKeys = true;
    }

    if (hasKeys)
    {
      keySendMenu.addSeparator();
      keySendPopup.addSeparator();
    }

    keySendMenu.add(sendOtherMenuItem);
    keySendPopup.add(sendOtherPopupItem);
  }

  /**
   * Updates the enabled state of any associated buttons, menu items or other
   * interface items that should follow the state of the local AppSharing.
   */
  void updateUI(AppShareModule.UIElementList list)
  {
    boolean enabled = clients.getProperty(
        "AppShare.enabled", false);
    boolean access = false;

    ClientInfo me = clients.getMyClient();
    if (me != null)
    {
      access = me.getProperty(
          "AppShare.access", false);
    }

    boolean playback = isPrerecorded();
    boolean hosting = isHosting();
    boolean paused = isPaused();
    boolean controller = isRemoteController();
    boolean canHost = access && enabled && canHost();
    boolean canMarkup = (imageAcceptor != null && imageAcceptor.isAccessible());
    boolean idle = state == STATE_IDLE;

    if (AppShareDebug.UI.show())
    {
      Debug.message(this, "updateUI",
          "access=" + access + " enabled=" + enabled
          + " host=" +  hosting + " paused=" + paused
          + " controller=" + controller + " canHost=" + canHost
          + " canHostApps=" + canHostApps() + " markup=" + canMarkup
          + " idle=" + idle);
    }

    list.addItem(controller, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, keySendTool);
    list.addItem(hosting, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, previewTool);
    list.addItem(hosting, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, markupTool);
    list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, markupSep);

    // Set up host group menu items
    list.addItem(enabled && !playback, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, keySendMenu);
    list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, previewItem);
    list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, markupItem);

    list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, delayMarkupItem);
    list.addItem(enabled && !playback, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, manageKeysItem);
    list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, hostSep);
    list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, filterKeysItem);
    list.addItem(canHost, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, hostOptions);
    if (canHost && appHost != null)
      appHost.updateUI(list);

    list.addItem(hosting, ModularApp.UI_AUX_CON, ModularApp.UI_CONFIGURATION_ITEM, prevSelector);
    list.addItem(hosting, ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, auxStopBtn);
    list.addItem(hosting, ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, auxPauseBtn);
    list.addItem(hosting, ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, auxMarkupBtn);

    list.addItem(hosting, ModularApp.UI_STATUS_BAR, ModularApp.UI_MONITOR_ITEM, hostInfoLbl);

    // Do the controller updates here -- remove all of the old and rebuild
    if (controller)
      populateKeystrokeMenu();

    if (hosting)
    {
      if (previewTool.isSelected())
      {
        previewTool.setToolTipText(i18n.getString("AppShareBean.previewHideToolTip"));
        previewItem.setToolTipText(i18n.getString("AppShareBean.previewHideToolTip"));
        Mnemonic.setTextAndMnemonic(previewItem,
            i18n.getString("AppShareBean.previewHideMenuItem"));
      }
      else
      {
        previewTool.setToolTipText(i18n.getString("AppShareBean.previewShowToolTip"));
        previewItem.setToolTipText(i18n.getString("AppShareBean.previewShowToolTip"));
        Mnemonic.setTextAndMnemonic(previewItem,
              i18n.getString("AppShareBean.previewShowMenuItem"));
      }

      auxPauseBtn.setSelected(paused);
      if (paused)
        auxPauseBtn.setToolTipText(i18n.getString("AppShareBean.auxPauseSelectedTip"));
      else
        auxPauseBtn.setToolTipText(i18n.getString("AppShareBean.auxPauseTip"));

      if (prevSelector.isSelected() && appMod != null && monitor != null)
      {
        appMod.getApplication().updateAuxContent(appMod,
            monitor);
      }
    }
    else if (prevSelector.isSelected())
      prevSelector.setSelected(false);

    shareDesktopItem.setEnabled(canHost && idle);
    shareAppsMenu.setEnabled(canHost && canHostApps() && idle);
    markupItem.setEnabled(hosting && canMarkup);
    delayMarkupItem.setEnabled(hosting && canMarkup);
    previewItem.setEnabled(hosting);
    keySendMenu.setEnabled(controller);
    filterKeysItem.setEnabled(canHost);
    hostOptions.setEnabled(canHost);

    markupTool.setEnabled(hosting && canMarkup);
    auxMarkupBtn.setEnabled(hosting && canMarkup);
    prevSelector.setEnabled(hosting);

    reqControl.setEnabled(access & enabled);
    reqControl.setToolTipText(access & enabled ?
        i18n.getString("AppShareBean.statusBar.reqControlTip") :
        i18n.getString("AppShareBean.statusBar.reqControlDisabledTip"));
  }

  /**
   * Removes any associated UI components from the interface of the given
   * module.
   */
  void removeUI(Module module, ModularApp app)
  {
    app.removeInterfaceItem(module, ModularApp.UI_STATUS_BAR, ModularApp.UI_MONITOR_ITEM, hostInfoLbl);
    app.removeInterfaceItem(module, ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, auxMarkupBtn);
    app.removeInterfaceItem(module, ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, auxPauseBtn);
    app.removeInterfaceItem(module, ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, auxStopBtn);
    app.removeInterfaceItem(module, ModularApp.UI_AUX_CON, ModularApp.UI_CONFIGURATION_ITEM, prevSelector);
    app.removeInterfaceItem(module, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, markupTool);
    app.removeInterfaceItem(module, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, previewTool);
    app.removeInterfaceItem(module, ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, keySendTool);
    app.removeInterfaceItem(module, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, delayMarkupItem);
    app.removeInterfaceItem(module, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, markupItem);
    app.removeInterfaceItem(module, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, previewItem);
    app.removeInterfaceItem(module, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, markupSep);
    app.removeInterfaceItem(module, ModularApp.UI_MENU, ModularApp.UI_ACTION_ITEM, keySendMenu);
    if (appHost != null)
      appHost.removeUI(module, app);
    app.removeInterfaceItem(module, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, hostOptions);
    app.removeInterfaceItem(module, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, hostSep);
    app.removeInterfaceItem(module, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, manageKeysItem);
    app.removeInterfaceItem(module, ModularApp.UI_MENU, ModularApp.UI_CONFIGURATION_ITEM, filterKeysItem);
  }

  public void setClient(Client theClient)
  {
    // Set up the jinx sender/receiver
    super.setClient(theClient, new AppShareProtocol(), this, this,
                    /* expansion handler */ null);

    subscription = new SubscriptionManager(clients);
    
    if (AttendeeService.isCapturingData())
    {
      // Register the image module with AttendeeService
      attendeeServer = AttendeeService.registerImageModule(
          "App Share", // The image module title
          appView,  // The image module component
          i18n.getIcon( // The image icon
          "AppShareBean.thinClientIcon"), // The resource for the image
          (byte)3, // The image transformation capabilities
          (byte)30); // The initial frame rate
      attendeeServer.setFeedVisible(false);
    }
  }

  public void setModule(AppShareModule mod)
  {
    appMod = mod;
    if (appMod != null)
    {
      appMod.registerStopKey();

      if (appHost != null)
      {
        appMod.registerRevokeKey();

        if (getImageAcceptor() != null)
        {
          // Snapshotting requires some additional interest
          ImageAcceptAccessibleListener ial = new ImageAcceptAccessibleListener()
          {
            public void onAccessChange()
            {
              if (appMod != null)
                appMod.updateUI();
            }
          };
          imageAcceptor.addAccessibleListener(ial);
          appMod.registerSnapKey();
        }
      }
      appMod.addModuleUIStatusListener(new AuxControllerListener(this));
    }
  }

  private void showPreviewAuxPanel()
  {
    if (monitor == null)
      return;
    if (appMod == null)
      return;
    if (!isHosting())
      return;
    if (!appMod.getApplication().isAuxShowing())
      return;

    // Make sure the components aren't parented just to be nice
    if (previewDialog != null)
      previewDialog.getContentPane().remove(monitor);

    Runnable resizer = new Runnable()
    {
      public void run()
      {
        if (appMod != null)
        {
          appMod.getApplication().updateAuxContent(appMod,
              monitor);
        }
      }
    };
    if (previewDoubleItem.isSelected())
      monitor.setDisplayMode(MonitorPane.DOUBLE);
    else
      monitor.setDisplayMode(MonitorPane.NORMAL);
    monitor.setResizeAction(resizer);

    // Finally set the content
    appMod.getApplication().setAuxContent(appMod,
        monitor);
    monitor.addMouseListener(auxPopupListener);
  }

  final void hidePreviewAuxPanel()
  {
    MonitorPane m = monitor;
    if (m != null)
    {
      m.setResizeAction(null);
      m.removeMouseListener(auxPopupListener);
      appMod.getApplication().removeAuxContent(appMod,
          m);
    }
  }

  final void showPreviewDialog()
  {
    if (monitor == null)
      return;
    if (appMod == null)
      return;
    if (!isHosting())
      return;
    if (appMod.getApplication().isAuxShowing())
      return;

    if (previewDialog != null && previewDialog.isShowing())
    {
      // The monitor must be removed before setting it to a new parent
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          previewDialog.getContentPane().removeAll();
          previewDialog.getContentPane().add(monitor,
              BorderLayout.CENTER);
          monitor.revalidate();
          monitor.repaint();
        }
      });
    }
    else
    {
      Frame parent = getAppFrame();
      Dimension maxSize = null;
      final boolean needsPack = previewDialog == null;

      // Some default sizing
      if (parent == null)
        maxSize = new Dimension(384, 384);
      else if (parent instanceof RootPaneContainer)
        maxSize = ((RootPaneContainer)parent).getContentPane().getSize();
      else
        maxSize = parent.getSize();
      monitor.setMaxExtents(maxSize.width, maxSize.height);

      if (previewDialog == null)
      {
        Point loc = null;

        if (parent == null)
        {
          parent = new JFrame();
          loc = new Point(32, 32);
        }
        else if (parent instanceof RootPaneContainer && parent.isShowing())
          loc = ((RootPaneContainer)parent).getContentPane().getLocationOnScreen();
        else
          loc = parent.getLocation();

        // Create the dialog
        String title = i18n.getString("AppShareBean.previewDialogTitle");
        previewDialog = new CDialog(parent, title, false);
        previewDialog.setDefaultCloseOperation(
                      WindowConstants.DISPOSE_ON_CLOSE);
        previewDialog.getContentPane().setLayout(new BorderLayout());
        previewDialog.setLocation(loc.x + 32, loc.y + 32);

        previewDialog.addWindowListener(new WindowAdapter()
        {
          public void windowClosing(final WindowEvent e)
          {
            hidePreviewDialog();
          }
        });
      }

      // once again, the monitor must be removed before setting its parent
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          previewDialog.getContentPane().removeAll();

          // Add the component
          previewDialog.getContentPane().add(monitor,
              BorderLayout.CENTER);
          if (needsPack)
            previewDialog.pack();
          previewDialog.show();
          previewTool.setSelected(true);

          // Update my own UI as this does not always trigger appMod.updateUI
          appMod.updateUI();
        }
      });
    }
  }

  private void hidePreviewDialog()
  {
    if (previewDialog == null)
      return;

    previewDialog.dispose();
    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        previewTool.setSelected(false);

        // Update my own UI as this does not always trigger appMod.updateUI
        appMod.updateUI();
      }
    });
  }

  public void setNonLinear(boolean nl)
  {
    appView.setAllowRepaint(!nl);
  }

  public void setColorCompression(int level)
  {
    if (appHost != null)
      appHost.setColorReduction(level);
  }

  /**
   * Return the percent being scaled when displaying from the host.  If not
   * scaling, or not attached to the host, this value will be 100.
   * @return the percent actual size is being scaled
   */
  public int getScalePercent()
  {
    if (appView == null)
      return 100;

    return appView.getScalePercent();
  }

  /**
   * Turn scaling on and off for when the observer is watching the host.
   * @param scalingValue true is to turn on scaling, false is to turn off
   */
  public void setScaling(final boolean scalingValue)
  {
    if (SwingUtilities.isEventDispatchThread())
      setScalingSwing(scalingValue);
    else
    {
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          setScalingSwing(scalingValue);
        }
      });
    }
  }

  private void setScalingSwing(boolean scalingValue)
  {
    if (appView != null)
      appView.setScaling(scalingValue);
    if (appViewScroller != null)
    {
      // See if we should be scrolling
      appViewScroller.setHorizontalScrollBarPolicy(scalingValue ?
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER :
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      appViewScroller.setVerticalScrollBarPolicy(scalingValue ?
          ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER :
          ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      if (scalingValue)
      {
        JScrollBar sb = appViewScroller.getHorizontalScrollBar();
        if (sb != null)
          sb.setValue(sb.getMinimum());
        sb = appViewScroller.getVerticalScrollBar();
        if (sb != null)
          sb.setValue(sb.getMinimum());
      }
    }

    scaleChkBox.setSelected(scalingValue);
    appMod.reportScalingState(scalingValue);
  }

  /**
   * Return whether scaling is currently in effect when displaying from the
   * host.
   * @return true if scaling is in effect, false if not
   */
  public boolean isScaling()
  {
    if (appView != null)
      return appView.isScaling();
    else
      return false;
  }

  /**
   * Set the visibility state of the local user's feed visibility for attendee service
   * @param visible Visibility state of the local user's feed, true if visible, false if not
   */
  public void setFeedVisible(boolean visible)
  {
    if (AttendeeService.isCapturingData())
    {
      attendeeServer.setFeedVisible(visible);
    }
  }

  /**
  * Set the Host Name for sharing group, store the name so AttendeeService
  * can access it
  */
  public void setHostName()
  {
    ClientInfo ci = clients.getMyClient();

    // verify local client
    if (ci == null ||
        !AttendeeService.isCapturingData())
      return;

    short myGrp = ci.getGroupID();

    // Isolate a connected host
    for (Iterator iter = clients.iterator(); iter.hasNext(); )
    {
      ci = (ClientInfo)iter.next();

      // Move to host match
      if (ci.getGroupID() != myGrp)
        continue;

      // Not a host?
      if (!ci.getProperty(
          "AppShare.host", false))
        continue;

      // Compare for a change
      if (hostName == null ||
          !AttendeeService.isCapturingData())
        continue;
      String newHostName = ci.getDisplayName();
      if (hostName.equals(newHostName))
        continue;

      // Update
      hostName = newHostName;
      if (hostName != null &&
          hostName.length() > 0)
        attendeeServer.setTitle("App Share - " + hostName);
      else
        attendeeServer.setTitle("App Share");
    }
  }

  /**
   * Return current state of sharing.
   */
  public int getState()
  {
    return state;
  }

  /**
   * Returns a copy of the current area of interest.  Safe to call from any
   * thread, but the information returned can become stale immediately.
   */
  public Rectangle getAOI()
  {
    if (aoiRect == null)
      return new Rectangle();
    return new Rectangle(aoiRect);
  }

  /**
   * Display a dialog allowing the local use to select the application(s) to
   * host.  This action is not valid unless the state is <code>IDLE</code>.
   */
  public void requestToHost()
  {
    if (state != STATE_IDLE)
      return;
    if (appHost == null)
      return;

    // Anonymous class used to implement the AppShareController action
    AppShareController ctl = new AppShareController()
    {
      Rectangle initAOI = null;
      Object[] appList = null;

      public void selectRegion(Rectangle rgn)
      {
        if (rgn.isEmpty())
          throw new IllegalArgumentException("Empty shared region.");
        appList = null;
        initAOI = rgn;

        // We can now perform the real share
        if (!startSharing())
          return;

        ShareSelectDialog tmpdlog = selector;
        if (tmpdlog != null && !tmpdlog.isVisible())
        {
          selector = null;
          tmpdlog.dispose();
        }

      }

      public void selectApps(Object[] appsToShare)
      {
        if (appsToShare == null || appsToShare.length == 0)
        {
          throw new IllegalArgumentException(
              "Empty shared apps list.");
        }

        appList = appsToShare;
        initAOI = appHost.getAppDisplayBounds(appList);

        // We can now perform the real share
        if (!startSharing())
          return;

        ShareSelectDialog tmpdlog = selector;
        if (tmpdlog != null && !tmpdlog.isVisible())
        {
          selector = null;
          tmpdlog.dispose();
        }
      }

      public void cancel()
      {
        changeState(STATE_SELECTING, STATE_IDLE);

        ShareSelectDialog tmpdlog = selector;
        selector = null;

        if (tmpdlog != null)
          tmpdlog.dispose();
      }

      public void showOptions(Component parent)
      {
        if (appHost == null)
          return;
        if (hostActions == null)
          return;

        hostActions.showDialog(parent, appMod);
      }

      private boolean startSharing()
      {
        if (!startHosting(appList, initAOI))
        {
          ModalDialog.showMessageDialogAsync(120,
            getAppFrame(), i18n.getString("AppShareBean.startFailedMsg"),
            i18n.getString("AppShareBean.startFailedTitle"),
            ModalDialog.ERROR_MESSAGE);
          cancel();
          return false;
        }
        return true;
      }
    };

    // First show a selection chooser
    if (changeState(STATE_IDLE, STATE_SELECTING))
    {
      ShareSelectDialog tmpdlog = new ShareSelectDialog(getAppFrame(),
        i18n.getString("ShareSelectDialog.title"), appHost, ctl);

      selector = tmpdlog;
      tmpdlog.setVisible(true);
    }
  }

  /**
   * Sends a start hosting message to the server in response to the user
   * confirming their region or application selection.  If initAOI is null,
   * the entire primary display will be assumed as the initial region of
   * interest.
   *
   * @param appList list of the applicatons to host or null
   * @param initAOI initial area of interest or null
   * @return true if the start message was sent
   */
  private boolean startHosting(Object[] appList, Rectangle initAOI)
  {
    int window = DEFAULT_WINDOW_SIZE;
    int speed = ((Connection)getClient()).getMaxXmitSpeed();

    if (speed >= 0)
      window = AppShareProtocol.getWindowSize(speed);

    Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
    AppShareMessage.Start msg = new AppShareMessage.Start(PROTOCOL_VERSION,
        Platform.getPlatform(), MAX_CACHE_SIZE, window, scr.width, scr.height,
        bgColor);

    if (initAOI == null)
      initAOI = new Rectangle(0, 0, scr.width, scr.height);
    else
      initAOI = initAOI.intersection(new Rectangle(0, 0, scr.width,
          scr.height));

    if (initAOI.isEmpty())
      return false;
    msg.addAOI((byte)0, initAOI.x, initAOI.y, initAOI.width, initAOI.height);
    aoiPrev = new Rectangle(initAOI);

    boolean result = changeState(STATE_SELECTING, STATE_HOST_REQ);
    if (result)
    {
      region = new Rectangle(initAOI);
      sharedApps = appList;
      remoteStarter = JinxAddress.NULL_ADDRESS;
      if (AppShareDebug.AOI.show() || AppShareDebug.START.show())
      {
        Debug.message(this, "sendStart",
            "Sending: " + msg.toString());
      }

      msg.send(JinxAddress.SERVER_ADDRESS, handler);
    }
    return result;
  }

  /**
   * Stops hosting and releases all hosting resources.
   *
   * @param reason an integer value representing the reason this call was
   * made, passed on to the native host.
   */
  public void stopHosting(int reason)
  {
    ShareSelectDialog tmpdlog = selector;
    if (tmpdlog != null)
    {
      selector = null;
      Debug.swingInvokeAndWait(new Runnable()
      {
        public void run()
        {
          tmpdlog.dispose();
        }
      });
    }

    if (!isHosting())
      return;
    subscription.shutdown(this);
    clients.deleteProperty(
        "AppSharing.hostUpToDate");

    if (getChannel().isUp())
    {
      AppShareMessage msg = new AppShareMessage.Stop();
      msg.send(JinxAddress.SERVER_ADDRESS, this);
    }

    tileTask.cancel();
    cursorTask.cancel();
    statsTask.cancel();
    aoiTask.cancel();

    changeState(STATE_IDLE);
    controller = JinxAddress.NULL_ADDRESS;
    host = JinxAddress.NULL_ADDRESS;
    remoteStarter = JinxAddress.NULL_ADDRESS;
    hostType = 0;
    hostHistoryLen = 0;

    // Cease hosting
    if (appHost != null)
    {
      releaseRemoteKeys();
      releaseRemoteButtons();
      appHost.stop(reason);
    }
    keysDown = null;
    buttonsDown = null;
    modifiersDown = 0;

    Debug.swingInvokeAndWait(new Runnable()
    {
      public void run()
      {
        hostActions.revert(hostState);
        hostState = null;
      }
    });

    // Clean up the monitor component
    stopMonitor();

    // Cease listening for new tiles and cursor locations
    if (appHost != null)
    {
      appHost.removeTilesEncodingListener(this);
      appHost.removeCursorChangeListener(this);
      appHost.removeCursorDefinitionListener(this);
      appHost.removeCursorMoveListener(this);
      appHost.removeAOIChangeListener(this);
      appHost.removeShutDownListener(this);
    }

    // Update the user info
    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        hostInfoLbl.setText("");
      }
    });
  }

  /**
   * Suspends or reactivates the current hosting session.
   *
   * @param b true to suspend hosting, false to reactivate
   */
  protected void suspendHosting(boolean b)
  {
    if (!isHosting())
      return;
    if (b == suspended)
      return;

    suspended = b;

    if (suspended)
    {
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          hostActions.revert(hostState);
          hostState = null;
        }
      });

      // stop back to the clients
      AppShareMessage.Front msg = new AppShareMessage.Front(false);
      msg.send(JinxAddress.BROADCAST_OTHERS_IN_GROUP, this);
    }
    else
    {
      // reapply back to the clients
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          if (appMod == null)
            return;

          hostState = hostActions.apply(appMod.getTopFrame(),
                      appMod.getApplication());
        }
      });
      AppShareMessage.Front msg = new AppShareMessage.Front(true);
      msg.send(JinxAddress.BROADCAST_OTHERS_IN_GROUP, this);
    }
  }

  /**
   * This method pauses and resumes sharing updates.
   *
   * @param pause true if updates should pause
   */
  public void setPaused(boolean pause)
  {
    if (appHost == null)
      return;

    Debug.lockEnter(this, "setPaused", null, this);
    try {
    synchronized (this) {
      if (isPaused() == pause)
        return;

      if (!isHosting())
        return;

      if (pause)
      {
        takeControl();
        changeState(STATE_PAUSE);

        // only pause when the window is open
        if (xmitWindow.isOpen())
        {
          if (AppShareDebug.HOST_WIN.show())
          {
            Debug.message("Paused (b="
                + xmitWindow.getBytes()
                + ",a=" + xmitWindow.getAcked()
                + ",s=" + xmitWindow.getSpan()
                + ",w=" + xmitWindow.getSize()
                + ")");
          }
          appHost.pauseSending();
        }
      }
      else
      {
        changeState(STATE_PAUSE, STATE_HOST);

        // only resume when the window is open
        if (xmitWindow.isOpen())
        {
          if (AppShareDebug.HOST_WIN.show())
          {
            Debug.message("Resume (b="
                + xmitWindow.getBytes()
                + ",a=" + xmitWindow.getAcked()
                + ",s=" + xmitWindow.getSpan()
                + ",w=" + xmitWindow.getSize()
                + ")");
          }
          appHost.resumeSending();
        }
      }
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          if (appMod != null)
            appMod.updateUI();
        }
      });
    }
    } finally {
        Debug.lockLeave(this, "setPaused", null, this);
    }

    // un-suspend the hosting if resuming
    if (!pause && suspended)
      suspendHosting(false);
  }

//--[ remote start methods ]-----------------------------------

  /**
   * Sets the remote start to prompt the host each time before allowing a
   * start or control request to succeed.  Any other remote start and control
   * settings are reset.
   */
  public void setQueryOnRemoteStart()
  {
    alwaysAllowRemoteStart = false;
    authenticPassword = null;
    authenticateRemoteStart = false;
  }

  /**
   * Sets the remote start to use the always allow mode.  Any other remote
   * start and control settings are reset.
   */
  public void setRemoteStartAlwaysAllow()
  {
    alwaysAllowRemoteStart = true;
    authenticPassword = null;
    authenticateRemoteStart = false;
  }

  /**
   * Converts a char array to a byte array, two bytes per char.
   *
   * @param text the data to convert
   * @return byte array result or null
   */
  private byte[] convertCharsToBytes(char[] text)
  {
    if (text == null)
      return null;

    byte[] result = new byte[text.length * 2];
    for (int ix = 0; ix < text.length; ix++)
    {
      result[ix * 2] = (byte)(text[ix] >> 8);
      result[ix * 2 + 1] = (byte)(text[ix] & 0xFF);
    }
    return result;
  }

  /**
   * Set the password required to perform remote host starts and control
   * requests.  This method implicitely resets the remote start and control
   * mode to require authentication.
   */
  public void setRemoteStartPassword(char[] pw)
  {
    byte[] hash = null;

    if (pw != null && pw.length > 0)
    {
      // the following lines convert the password to chars to bytes
      byte[] tmp = convertCharsToBytes(pw);

      // hash the password
      hash = hashPassword(tmp);

      // wipe the password
      for (int ix = 0; ix < tmp.length; ix++)
        tmp[ix] = 0;

      if (hash == null || hash.length == 0)
      {
        Debug.message(this, "setRemoteStartPassword", "Could not hash password.");
        return;
      }
    }

    setRemoteStartPassword(hash);
  }

  /**
   * Set the password required to perform remote host starts and control
   * requests.  This method implicitely resets the remote start and control
   * mode to require authentication.
   * @param pwHash the MD5 hash of the password, or null to remove the current password
   */
  public void setRemoteStartPassword(byte[] pwHash)
  {
    if (pwHash == null || pwHash.length == 0)
    {
      // Clear the current settings
      authenticPassword = null;
      authenticateRemoteStart = false;
    }
    else
    {
      // Store the hashed password and update remote start mode
      authenticPassword = pwHash;
      authenticateRemoteStart = true;
      alwaysAllowRemoteStart = false;
    }
  }

  /**
   * Return the remote start password.
   */
  byte[] getRemoteStartPassword()
  {
    return authenticPassword;
  }

  /**
   * Returns the mode of operation for remote start and control requests.
   */
  public int getRemoteStartMode()
  {
    if (alwaysAllowRemoteStart)
      return RMT_START_MODE_ALWAYS;
    else
    if (authenticateRemoteStart)
      return RMT_START_MODE_PASSWORD;
    else
      return RMT_START_MODE_PROMPT;
  }

  /**
   * Send a remote start or remote control request to the given user.
   * @param to the user to start or take control of hosting
   * @param mode the remote start mode
   * @param flags the request flags
   */
  public void sendRemoteStart(short to, int mode, int flags)
  {
    sendRemoteStart(to, mode, flags, null);
  }

  /**
   * Send a remote start or remote control request to the given user.
   * @param to the user to start or take control of hosting
   * @param mode the remote start mode
   * @param flags the request flags
   * @param password a password hash to use in authentication, or null
   */
  public void sendRemoteStart(short to, int mode, int flags, byte[] password)
  {
    AppShareMessage.RemoteStart msg = new AppShareMessage.RemoteStart(mode, flags);
         if (password != null)
           msg.setPassword(password);

         msg.send(to, this);
  }

  /**
   * Send a remote stop request to the current host of this group.
   */
  public void sendRemoteStop()
  {
    if (host == JinxAddress.NULL_ADDRESS)
      host = findHostAddress();

    if (host == JinxAddress.NULL_ADDRESS)
      return;

    sendRemoteStart(host, AppShareProtocol.REMOTE_START_STOP, 0);
  }

  /**
   * Gives control of the hosted display to a remote user.
   * @param to the address of the client to take control
   * @param revokeKey the HotKey instance bound to the revoke keystroke
   * or null if no key is defined
   * @param prompt true if a dialog should be shown to the local user
   * @return true if the control was given
   */
  public boolean giveControl(final short to, final HotKey revokeKey, boolean prompt)
  {
    final ClientInfo ci = clients.get(to);

    if (appHost == null)
      return false;
    if (!isHosting())
      return false;
    if (controller == to)
      return false;
    if (ci == null)
      return false;

    if (AppShareDebug.CONTROL.show())
    {
      Debug.message(this, "giveControl",
          "Give control to: " + to);
    }
    // Make sure our current controller is disabled
    takeControl();

    if (changeState(STATE_HOST, STATE_SHARE_SETUP))
    {
      if (prompt && revokeKey != null && revokeKey.isValid())
      {
        // prompt the user from off the channel thread
        Runnable prompter = new Runnable()
        {
          public void run()
          {
            try
            {
              ModalDialog.showMessageDialogTimeout(
                  120, getAppFrame(),
                  i18n.getString("AppShareBean.giveControlMsg", ci.getDisplayName(), revokeKey.getKeyDesc()),
                  i18n.getString("AppShareBean.giveControlTitle"),
                  ModalDialog.INFORMATION_MESSAGE);

              // Verify the state before continuing
              if (state != STATE_SHARE_SETUP)
                return;
              if (appHost == null)
                return;

              AppShareMessage msg = new AppShareMessage.Control(to);
              msg.send(to, AppShareBean.this);
              msg.send(JinxAddress.SERVER_ADDRESS, AppShareBean.this);

              // Activate the controller after the data is sent
              controller = to;
              keysDown = new ArrayList(8);
              buttonsDown = new boolean[3];
              modifiersDown = 0;

              appHost.setSharing(true);
              changeState(STATE_SHARE_SETUP, STATE_SHARED);
            }
            catch (Throwable t)
            {
              // Ensure we eventually return to a sane state
              changeState(STATE_SHARE_SETUP, STATE_HOST);
              Debug.exception(this, "run", t, true);
            }
          }
        };
        asyncHelper.invokeLater(prompter);

        return true;
      }
      else
      {
        try
        {
          AppShareMessage msg = new AppShareMessage.Control(to);
          msg.send(to, this);
          msg.send(JinxAddress.SERVER_ADDRESS, this);

          // Do the remainder of the work that must be done immediately
          controller = to;
          if (AppShareDebug.CONTROL.show())
          {
            Debug.message(this, "giveControl",
                "Set controller to: " + controller
                + ", state=" + getStateName(state));
          }

          // This section activates the controlling mechanisms
          keysDown = new ArrayList(8);
          buttonsDown = new boolean[3];
          modifiersDown = 0;

          appHost.setSharing(true);

          changeState(STATE_SHARE_SETUP, STATE_SHARED);
          return true;
        }
        finally
        {
          changeState(STATE_SHARE_SETUP, STATE_HOST);
        }
      }
    }
    else
      return false;
  }

  /**
   * Takes control back from the remote controller, if there is one.
   */
  public void takeControl()
  {
    if (changeState(STATE_SHARED, STATE_HOST))
    {
      if (AppShareDebug.CONTROL.show())
      {
        Debug.message(this, "takeControl",
            "Take back control from: " + controller);
      }
      // This section terminates any currently active or pending control
      if (appHost != null)
      {
        releaseRemoteKeys();
        releaseRemoteButtons();
        appHost.setSharing(false);
      }
      keysDown = null;
      buttonsDown = null;
      modifiersDown = 0;

      AppShareMessage msg = new AppShareMessage.Revoke();
      msg.send(controller, this);
      msg.send(JinxAddress.SERVER_ADDRESS, this);

      controller = JinxAddress.NULL_ADDRESS;
    }
  }

  /**
   * Gives up control of the remote host and returns to viewing.
   */
  public void releaseControl()
  {
    if (changeState(STATE_CONTROL, STATE_ONLINE))
    {
      appView.enableInput(false);

      AppShareMessage msg = new AppShareMessage.Release();
      msg.send(host, this);
      msg.send(JinxAddress.SERVER_ADDRESS, this);

      appMod.updateUI();
    }
  }

  /**
   * Release any resources being held in the current state and return to idle.
   */
  public void stop()
  {
    // Clear out any pending actions
    msgQueue.clear();

    // Use the message queue to do things after the last tile message.
    msgQueue.process(new Runnable()
    {
      public void run()
      {
        stopHosting(0);
        appView.enableInput(false);
        appView.shutdown();
        aoiRect = null;
        changeState(STATE_IDLE);
      }
    }, (byte)0);
  }

  /**
   * This predicate returns true if the host is prerecorded -- false if is is
   * live.
   */
  public boolean isPrerecorded()
  {
    ClientInfo me = clients.getMyClient();

    if (me == null)
      return false;

    return me.getAddress() == JinxAddress.RECORDER_ADDRESS;
  }

  /**
   * Returns true if hosting is paused.
   */
  public boolean isPaused()
  {
    return state == STATE_PAUSE;
  }

  /**
   * Returns true if a remote host is being observed.
   */
  public boolean isViewing()
  {
    return state == STATE_ONLINE || state == STATE_CONTROL;
  }

  /**
   * Returns true if a remote host is being observed and its shared area is
   * visible and not empty.
   */
  public boolean isPresented()
  {
    return isViewing() && !hidden && aoiRect != null && !aoiRect.isEmpty();
  }

  public boolean isSelecting()
  {
    return state == STATE_SELECTING;
  }

  public boolean isHosting()
  {
    return state == STATE_HOST || state == STATE_SHARE_SETUP
        || state == STATE_SHARED || state == STATE_PAUSE;
  }

  public boolean isControlling()
  {
    return state == STATE_CONTROL || state == STATE_SHARE_SETUP
        || state == STATE_SHARED || state == STATE_HOST;
  }

  public boolean isRemoteController()
  {
    return state == STATE_CONTROL;
  }

  /**
   * Returns true if a remote user currently controls our host.
   */
  public boolean isShared()
  {

    return state == STATE_SHARED;
  }

  /**
   * While hosting, this method returns a brief description of what is being
   * shared.
   */
  public String getShareDescription()
  {
    String msg = null;

    if (!isHosting())
      return msg;

    if (sharedApps == null)
    {
      msg = region.width + " x " + region.height + " @ "
          + region.x + "," + region.y;
    }
    else
    {
      StringBuffer info = new StringBuffer(128);
      for (int ix = 0; ix < sharedApps.length; ix++)
      {
        if (info.length() != 0)
          info.append(", ");
        info.append(sharedApps[ix].toString());
      }
      msg = info.toString();
    }
    return msg;
  }

  /**
   * This predicate returns true if we requested a remote start that a host
   * accepted.
   */
  public boolean isRemoteStarter()
  {
    ClientInfo ci = clients.getMyClient();

    if (ci == null)
      return false;

    if (remoteStarter < JinxAddress.FIRST_CLIENT)
      return false;

    return remoteStarter == ci.getAddress() && !isPrerecorded();
  }

  /**
   * Returns true when we are hosting in response to a remote start request.
   */
  public boolean isHostingForRemoteStart()
  {
    if (isPrerecorded())
      return false;

    return isHosting() && remoteStarter >= JinxAddress.FIRST_CLIENT && !isRemoteStarter();
  }

  /**
   * Returns the address of the remote starter, or -32767 if there is none.
   */
  public short getRemoteStarter()
  {
    return remoteStarter;
  }

  /**
   * Returns true if this module is capable of hosting applications.
   */
  public boolean canHost()
  {
    return !isPrerecorded() && appHost != null && appHost.getCapabilities() != 0;
  }

  /**
   * Returns true if this module is capable of hosting individual
   * applications.
   */
  public boolean canHostApps()
  {
    return !isPrerecorded()
        && appHost != null
        && appHost.getCapabilities() >= 3;
  }

// Interface Implementations --------------------------------------------------
// ChannelListener ------------------------------------------------------------

  public void channelStateChanged(ChannelEvent e)
  {
    if (e.getState() == ChannelEvent.DOWN)
      stop();
  }

// ChannelDataListener --------------------------------------------------------

  public void onChannelData(ChannelDataEvent event)
  {
    AppShareMessage msg = AppShareMessage.construct(
        event, this);

    queueMessage(msg);
  }

// AppShareMessageHandler -----------------------------------------------------

  /**
   * Queues an incoming message for processing.  Composite messages are split
   * into their parts.
   */
  private void queueMessage(AppShareMessage msg)
  {
    if (msg.getCommand() == AppShareProtocol.AOI_MOVE_CMD)
    {
      // Screen data gets its own queue priority
      msgQueue.process(msg, (byte)1);
    }
    else if (msg.getCommand() == AppShareProtocol.MULTI_CMD)
    {
      // Grab the individual messages from the composite and keep processing
      AppShareMessage.Multiple mm = (AppShareMessage.Multiple)msg;
      for (int ix = 0; ix < mm.getCount(); ix++)
        queueMessage(mm.getMessage(ix));
    }
    else
    {
      msgQueue.process(msg);
    }
  }

  /**
   * Processes a queued message or runnable.  Screen data is held back while
   * other messages are still queued.
   */
  final void processMessage(Object data)
  {
    if (data instanceof AppShareMessage)
    {
      AppShareMessage msg = (AppShareMessage)data;

      recvWindow.receive(msg);

      if (msg.getCommand() == AppShareProtocol.AOI_MOVE_CMD)
      {
        if (!msgQueue.isEmpty())
        {
          // Only the last pending tile packet is kept.
          if (AppShareDebug.AOI.show() && pendingMsg != null)
          {
            Debug.message(this, "processMessage", "Discarding: " + pendingMsg);
          }
          pendingMsg = msg;
        }
        else
        {
          if (AppShareDebug.AOI.show() && pendingMsg != null)
          {
            Debug.message(this, "processMessage", "Discarding: " + pendingMsg);
          }
          pendingMsg = null;
          msg.dispatch();
        }
      }
      else
      {
        if (pendingMsg != null)
        {
          AppShareMessage tmp = pendingMsg;
          pendingMsg = null;
          tmp.dispatch();
        }
        msg.dispatch();
      }
    }
    else if (data instanceof Runnable)
    {
      Runnable r = (Runnable)data;
      r.run();
    }
    else
    {
      Debug.message(this, "process", "Discarding invalid message type "
          +  data.getClass().getName() + ": " + data);
    }
  }

  public void sendMessage(ChannelDataEvent msg)
  {
    fireChannelData(msg);
  }

  public void handleStart(final AppShareMessage.Start msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (AppShareDebug.START.show())
      Debug.message(this, "handleStart", msg.toString());

    if (msg.getFormat() != PROTOCOL_VERSION)
    {
      if (AppShareDebug.REASON.show())
      {
        Debug.message(this, "handleStart", "Rejecting app share START for"
            + " unsupported version."
            + " Expecting " + PROTOCOL_VERSION
            + ", received " + msg.getFormat());
      }
      return;
    }

    boolean start;

    Debug.lockEnter(this, "handleStart", null, this);
    synchronized (this)
    {
      start = state == STATE_IDLE   // could be initiated
          || state == STATE_HOST_REQ // could be previously initiated
          || state == STATE_SELECTING; // remote control init'd
    }
    Debug.lockLeave(this, "handleStart", null, this);

    if (start)
    {
      changeState(STATE_ONLINE);

      final ShareSelectDialog tmpDlg = selector;
      if (tmpDlg != null)
      {
        selector = null;
        Debug.swingInvokeAndWait(new Runnable()
        {
          public void run()
          {
            tmpDlg.dispose();
          }
        });
      }

      // find the correct protocol and cache properties
      int speed = ((Connection)client).getMaxXmitSpeed();
      int reqCache = msg.getCacheSize();
      int window = msg.getWindowSize();

      reqCache = Math.min(MAX_CACHE_SIZE, reqCache);

      if (speed >= 0)
      {
        int estWin = AppShareProtocol.getWindowSize(speed);
        window = Math.min(window, estWin);
      }

      flushing = false;
      hidden = false;
      controller = JinxAddress.NULL_ADDRESS;
      host = JinxAddress.NULL_ADDRESS;
      lastX = 0;
      lastY = 0;

      Debug.lockEnter(this, "handleStart", null, this);
      synchronized (this)
      {
        recvWindow.reset(window);
        xmitWindow.reset(window);
      }
      Debug.lockLeave(this, "handleStart", null, this);

      // check for interceptions
      if (Thread.interrupted())
        return;

      AppShareMessage reply = new AppShareMessage.StartAck(reqCache, window);
      reply.send(msg.getSender(), this);

      hostType = msg.getType();

      // Process all AOIs in the initial offer and define a bounding box
      Rectangle region = null;

      // the shared AOI
      if (msg.getNumAOI() > 0)
      {
        for (int i = 0; i < msg.getNumAOI(); i++)
        {
          AppShareMessage.AoiInfo info = msg.getAOI(i);
          Rectangle rect = new Rectangle(info.x, info.y, info.w, info.h);

          if (region == null)
            region = rect;
          else
            region = region.union(rect);
        }
      }
      else
      {
        // probably a screen-wide region
        region = new Rectangle(0, 0, msg.getWidth(), msg.getHeight());
      }

      appView.enableInput(false);
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          updateLiveKeystrokes();

          // Make sure the origin starts in the upper left corner
          appViewScroller.getViewport().setViewPosition(ORIGIN_POINT);
        }
      });

      // Configure the canvas
      int prevScale = appView.getScalePercent();
      appView.canvasDefined(new CanvasDefinitionEvent(this,
          region.x, region.y, region.width, region.height,
          msg.getBaseColour(), reqCache));

      aoiRect = region;
      firePropertyChange(SIZE_PROPERTY, new Dimension(), region.getSize());
      firePropertyChange(SCALE_PROPERTY, prevScale, appView.getScalePercent());

      // This check needs to be done only when initially setting the size
      initialSizing = true;
      resizeObserver(region.getSize());
    }
  }

  /**
   * This method is called when the server acknowledges our
   * <code>Start</code> message.  If granted, hosting begins.
   */
  public void handleStartAck(AppShareMessage.StartAck msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (msg.isGranted())
    {
      if (changeState(STATE_HOST_REQ, STATE_HOST))
      {
        recvWindow.reset(msg.getWindowSize());
        xmitWindow.reset(msg.getWindowSize());
        hostHistoryLen = msg.getCacheSize();

        // start the statistic samplings
        statsTask.scheduleEvery(STATS_UPDATE_INTERVAL);

        lastX = 0;
        lastY = 0;
        nAssembled = 0;
        aoiTime = 0;
        startTime = System.currentTimeMillis();
        controller = JinxAddress.NULL_ADDRESS;
        host = JinxAddress.NULL_ADDRESS;

        // Apply the host environment actions
        Debug.swingInvokeAndWait(new Runnable()
        {
          public void run()
          {
            hostState = hostActions.apply(appMod.getTopFrame(),
                        appMod.getApplication());
          }
        });

        appHost.addTilesEncodingListener(this);
        appHost.addCursorChangeListener(this);
        appHost.addCursorDefinitionListener(this);
        appHost.addCursorMoveListener(this);
        appHost.addAOIChangeListener(this);
        appHost.addShutDownListener(this);

        appHost.setHistoryCount(hostHistoryLen);
        appHost.setBackgroundColor(BACKGROUND_COLOR);
        appHost.setAppFrame(getAppFrame());
        startMonitor();

        // Any exceptions means our hosting failed to start, abort.
        boolean failed = true;
        String shareType = "none";

        try
        {
          if (sharedApps == null)
          {
            appHost.showRegion(region);
            shareType = "region";
          }
          else
          {
            appHost.showApplications(sharedApps, hostActions.isRaiseEnabled());
            shareType = "app";
          }
          failed = false;
        }
        catch (RuntimeException ex)
        {
          failed = true;

          if (AppShareDebug.HOST.show())
            Debug.message(this, "handleStartAck", Debug.getStackTrace(ex));
        }

        // Give up and make an effort to reset everything
        if (failed)
        {
          Debug.swingInvokeAndWait(new Runnable()
          {
            public void run()
            {
              hostActions.revert(hostState);
              hostState = null;
            }
          });
          stopMonitor();
          appHost.removeTilesEncodingListener(this);
          appHost.removeCursorChangeListener(this);
          appHost.removeCursorDefinitionListener(this);
          appHost.removeCursorMoveListener(this);
          appHost.removeAOIChangeListener(this);
          appHost.removeShutDownListener(this);

          // Since the protocol considers us hosting, send a Stop message
          AppShareMessage reply = new AppShareMessage.Stop();
          reply.send(JinxAddress.SERVER_ADDRESS, this);

          // Return to an idle state
          changeState(STATE_IDLE);
          statsTask.cancel();
          return;
        }

        // Hand control to the client that requested the remote start
        if (remoteStarter != JinxAddress.NULL_ADDRESS)
        {
          HotKey revokeKey = appMod.getRevokeKey();

          // Prompt only when remote starts are not pre-authorized
          giveControl(remoteStarter, revokeKey,
              !alwaysAllowRemoteStart && !authenticateRemoteStart);

          AppShareMessage reply = new AppShareMessage.RemoteReply(
              AppShareProtocol.REMOTE_START_CMD, AppShareProtocol.REMOTE_REPLY_OK,
              new I18nMessage(null, ""));

              reply.send(remoteStarter, this);
        }

        final String infoMsg = i18n.getString("AppShareBean." + shareType + "HostingStatusMsg",
            getShareDescription());

        // Show the user some information about the hosted app.
        Debug.swingInvokeLater(new Runnable()
        {
          public void run()
          {
            hostInfoLbl.setText(infoMsg);
          }
        });

        // Show a notification to the user asyncronously.
        if (hostActions.isNotifyEnabled() || AppShareDebug.HOST_NOTIFY.show())
        {
          asyncHelper.invokeLater(new Runnable()
          {
            public void run()
            {
              Component parent = null;
              LayoutAPI layoutMgr = (LayoutAPI)Imps.findBest(LayoutAPI.class);

              if (layoutMgr != null)
              {
                String cur = layoutMgr.getCurrentLayout();
                if (layoutMgr.isPositionLocked(cur))
                  parent = getAppFrame();
              }
              String title = i18n.getString("AppShareBean.hostingNotifyTitle");
              JCheckBox neverShowAgain = new JCheckBox(i18n.getString("AppShareBean.hostingNotifyCheckBox"));

              Font f = neverShowAgain.getFont();
              f = new Font(f.getName(), Font.PLAIN, f.getSize() - 1);
              neverShowAgain.setFont(f);
              neverShowAgain.setSelected(!hostActions.isNotifyEnabled());
              Object[] content = new Object[]
              {
                infoMsg,
                Box.createVerticalStrut(4),
                neverShowAgain,
                Box.createVerticalStrut(4)
              };
              ModalDialog.showMessageDialogTimeout(20,
                  parent, content, title, ModalDialog.INFORMATION_MESSAGE);
              hostActions.setNotify(!neverShowAgain.isSelected());
            }
          });
        }

        subscription.subscribe(AppShareProtocol.UP_TO_DATE_STATUS, this);
      }
      else
      {
        // We are no longer in a state to host; tell the server to stop.
        AppShareMessage reply = new AppShareMessage.Stop();
        reply.send(JinxAddress.SERVER_ADDRESS, this);

        // Return to an idle state
        changeState(STATE_IDLE);
      }
    }
    else
    {
      // The hosting request was denied.
      changeState(STATE_HOST_REQ, STATE_IDLE);
      if (AppShareDebug.REASON.show() && msg.hasReason())
      {
        Debug.message(this, "handleStartAck",
            "Hosting request denied by service: " + msg.getReason());
      }
    }
  }

  private void startMonitor()
  {
    monitor = new MonitorPane(bgColor);

    if (previewDoubleItem.isSelected())
      monitor.setDisplayMode(MonitorPane.DOUBLE);
    else
      monitor.setDisplayMode(MonitorPane.NORMAL);

    monitor.start(region);
    appHost.addMonitorListener(monitor);

    // Push it out to the auxiliary panel
    if (appMod != null)
    {
      appMod.getApplication().updateAuxContent(appMod,
          monitor);
    }
  }

  private void stopMonitor()
  {
    hidePreviewAuxPanel();
    hidePreviewDialog();
    previewDialog = null;

    if (monitor == null)
      return;

    appHost.removeMonitorListener(monitor);
    monitor.stop();
    monitor = null;
  }

  public void handleStop(AppShareMessage.Stop msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (AppShareDebug.START.show())
      Debug.message(this, "handleStop", msg.toString());

    if (isHosting())
    {
      // Clean up resources in sharing state
      subscription.shutdown(this);
      clients.deleteProperty(
          "AppSharing.hostUpToDate");

      releaseRemoteKeys();
      releaseRemoteButtons();
      keysDown = null;
      buttonsDown = null;
      modifiersDown = 0;
      appHost.stop(1);

      tileTask.cancel();
      cursorTask.cancel();
      statsTask.cancel();
      aoiTask.cancel();
      stopMonitor();
      appHost.removeTilesEncodingListener(this);
      appHost.removeCursorChangeListener(this);
      appHost.removeCursorDefinitionListener(this);
      appHost.removeCursorMoveListener(this);
      appHost.removeAOIChangeListener(this);
      appHost.removeShutDownListener(this);

      // Restore the host environment
      Debug.swingInvokeAndWait(new Runnable()
      {
        public void run()
        {
          hostActions.revert(hostState);
          hostState = null;
        }
      });
    }
    else
    if (isViewing())
    {
      // Allow for cleanup in viewing state
      appView.enableInput(false);
      appView.shutdown();
      aoiRect = null;
    }

    // Cleanup selection state
    final ShareSelectDialog tmpdlog = selector;
    if (tmpdlog != null)
    {
      selector = null;
      Debug.swingInvokeAndWait(new Runnable()
      {
        public void run()
        {
          tmpdlog.dispose();
        }
      });
    }

    hidden = false;
    controller = JinxAddress.NULL_ADDRESS;
    host = JinxAddress.NULL_ADDRESS;
    remoteStarter = JinxAddress.NULL_ADDRESS;
    hostType = 0;
    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        liveKeystrokes.clear();
      }
    });
    hostHistoryLen = 0;

    changeState(STATE_IDLE);
    appMod.updateUI();
  }

  public void handleFront(AppShareMessage.Front msg)
  {
    // Must have host bit to send Front messages.
    ClientInfo ci = clients.get(msg.getSender());
    if (!ci.getProperty(
          "AppShare.host", false))
        return;

    // Must be viewing to receive Front messages.
    if (!isViewing())
      return;

    if (hidden == !msg.isVisible())
      return;

    hidden = !msg.isVisible();

    if (appMod != null)
      appMod.updateUI();
  }

  public void handleFlush(AppShareMessage.Flush msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (isHosting())
    {
      if (appHost != null)
        appHost.flush();
    }
    else
      Debug.message(this, "handleFlush", "Server requested client FLUSH, ignored.");
  }

  public void handleFlushAck(AppShareMessage.FlushAck msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (isHosting())
      return;

    // discard and ignore invalid flushAcks
    if (!flushing)
      return;

    // clear existing cache
    appView.purgeHistory();
    flushing = false;
  }

  public void handleRefresh(AppShareMessage.Refresh msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (!isHosting())
      return;

    if (appHost != null)
      appHost.resend(region);
  }

  public void handleAOIMove(AppShareMessage.AOIMove msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (state != STATE_ONLINE && state != STATE_CONTROL)
      return;

    if (appView != null)
    {
      if (AppShareDebug.AOI.show())
        Debug.message(this, "handleAOIMove", "New AOI: " + msg.getBounds());

      Rectangle bounds = msg.getBounds();

      // Update the display
      int prevScale = appView.getScalePercent();
      boolean ok = appView.areaChanged(bounds);

      // Request a refresh if the display could not be updated
      if (!ok)
      {
        Debug.message(this, "handleAOIMove",
            "Display failed to update for AOI, requesting REFRESH.");
        AppShareMessage.Refresh refresh = new AppShareMessage.Refresh();
        refresh.send(JinxAddress.SERVER_ADDRESS, this);
      }
      firePropertyChange(SCALE_PROPERTY, prevScale, appView.getScalePercent());

      // Save the data and request resize on AWT-EventQueue-0
      aoiRect = bounds;
      resizeObserver(bounds.getSize());
    }
  }

  public void handleAOIRemove(AppShareMessage.AOIRemove msg)
  {
    // ignored
  }

  public void handleAOIAdd(AppShareMessage.AOIAdd msg)
  {
    // ignored
  }

  public void handleScreenData(AppShareMessage.ScreenData msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (!isViewing())
      return;
    if (flushing)
      return;

    try
    {
      appView.tilesEncoded(new TilesEncodingEvent(this, msg.getTileData()));
    }
    catch (Throwable t)
    {
      Debug.message(this, "handleScreenData",
          Debug.getStackTrace(t)
          + "\nProcessing tile data: " + msg.getAsString(true));

      // Ask the host to nuke their cache and start over
      AppShareMessage flush = new AppShareMessage.Flush();
      flush.send(JinxAddress.SERVER_ADDRESS, this);

      // Ignore screen data until the flush is acknowledged
      flushing = true;
    }
  }

  public void handleScreenDataAck(AppShareMessage.ScreenDataAck msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    Debug.lockEnter(this, "handleScreenDataAck", null, this);
    synchronized (this)
    {
      boolean wasOpen = xmitWindow.isOpen();
      boolean isOpen = xmitWindow.acknowledge(msg);

      if (AppShareDebug.HOST_WIN.show())
      {
        Debug.message("ACK"
            + "    (b=" + xmitWindow.getBytes()
            + ",a=" + xmitWindow.getAcked()
            + ",s=" + xmitWindow.getSpan()
            + ",w=" + xmitWindow.getSize()
            + ",t=" + xmitWindow.getCurrentTimeClosed()
            + ")"
            + " [was=" + wasOpen
            + ",is=" + isOpen
            + ",n=" + msg.getBytes()
            + "]"
        );
      }
      setHostWindow(wasOpen, isOpen, xmitWindow);
    }
    Debug.lockLeave(this, "handleScreenDataAck", null, this);
  }

  public void handleCursor(AppShareMessage.Cursor msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (!isViewing())
      return;

    if (msg.hasID())
    {
      if (msg.hasImage())
      {
        appView.cursorDefined(new CursorDefinitionEvent(this,
              msg.getID(), msg.getWidth(), msg.getHeight(),
              msg.getHotSpotX(), msg.getHotSpotY(), msg.getImageDataShort()));
      }
      appView.cursorChanged(new CursorChangeEvent(this, msg.getID()));
    }

    // Always use the last defined or changed mouse position.
    appView.cursorMoved(new CursorMoveEvent(this, msg.getX(), msg.getY()));
  }

  public void handleControl(AppShareMessage.Control msg)
  {
    // Must have host bit to send Control messages.
    ClientInfo ci = clients.get(msg.getSender());
    if (!ci.getProperty(
          "AppShare.host", false))
        return;

    // The host must be in our group and the control addressed to us
    if (ci.getGroupID() != ((Connection)client).getGroupID())
      return;
    if (msg.getUser() != ((Connection)client).getAddress())
      return;

    if (changeState(STATE_ONLINE, STATE_CONTROL))
    {
      host = msg.getSender();
      appView.enableInput(true);
      Debug.swingInvokeLater(new Runnable()
      {
        public void run()
        {
          appView.defineTriggerKeys(liveKeystrokes);
        }
      });
      appMod.updateUI();
    }
  }

  public void handleRelease(AppShareMessage.Release msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS
        && msg.getSender() != controller)
      return;

    if (changeState(STATE_SHARED, STATE_HOST))
    {
      if (appHost != null)
      {
        releaseRemoteKeys();
        releaseRemoteButtons();
        appHost.setSharing(false);
      }
      keysDown = null;
      buttonsDown = null;
      modifiersDown = 0;
      controller = JinxAddress.NULL_ADDRESS;
    }
  }

  public void handleRevoke(AppShareMessage.Revoke msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS
        && msg.getSender() != host)
      return;

    // The host has taken back control
    if (changeState(STATE_CONTROL, STATE_ONLINE))
    {
      appView.enableInput(false);
      appMod.updateUI();
    }
  }

  public void handleMouseMove(AppShareMessage.MouseMove msg)
  {
    if (state != STATE_SHARED)
      return;
    if (msg.getSender() != controller)
      return;
    if (appHost == null)
      return;

    if (AppShareDebug.CURSOR.show())
      Debug.message(this, "handleMouseMove", msg.toString());

    appHost.mouseMoved(new MouseMoveEvent(this, msg.getX(), msg.getY()));
  }

  public void handleMouseDown(AppShareMessage.Mouse msg)
  {
    if (state != STATE_SHARED)
      return;
    if (msg.getSender() != controller)
      return;
    if (appHost == null)
      return;

    if (AppShareDebug.BUTTON.show())
      Debug.message(this, "handleMouseDown", msg.toString());

    int whichBtn = msg.getButton();

    // note that whichBtn is already indexed from 1
    if (buttonsDown != null && whichBtn >= 1
        && whichBtn <= buttonsDown.length)
      buttonsDown[whichBtn - 1] = true;
    appHost.buttonInput(new ButtonInputEvent(this, whichBtn, true));
  }

  public void handleMouseUp(AppShareMessage.Mouse msg)
  {
    if (state != STATE_SHARED)
      return;
    if (msg.getSender() != controller)
      return;
    if (appHost == null)
      return;

    if (AppShareDebug.BUTTON.show())
      Debug.message(this, "handleMouseUp", msg.toString());

    int whichBtn = msg.getButton();

    // note that whichBtn is already indexed from 1
    if (buttonsDown != null && whichBtn >= 1
        && whichBtn <= buttonsDown.length)
      buttonsDown[whichBtn - 1] = false;
    appHost.buttonInput(new ButtonInputEvent(this, whichBtn, false));
  }

  public void handleMouseDrag(AppShareMessage.Mouse msg)
  {
  }

  public void handleMouseClick(AppShareMessage.Mouse msg)
  {
  }

  private void releaseRemoteButtons()
  {
    if (appHost == null)
      return;
    if (buttonsDown == null)
      return;

    for (int ix = 0; ix < buttonsDown.length; ix++)
    {
      if (buttonsDown[ix])
      {
        if (AppShareDebug.BUTTON.show())
        {
          Debug.message(this, "releaseRemoteButtons",
              "Forced release of mouse button: "
              + (ix + 1));
        }
        appHost.buttonInput(new ButtonInputEvent(this, ix + 1, false));
      }
    }
  }

  public void handleKey(AppShareMessage.Key msg)
  {
    if (state != STATE_SHARED)
      return;
    if (msg.getSender() != controller)
      return;
    if (appHost == null)
      return;
    if (keysDown == null)
      return;

    IntKeyedCollection tmpFilter = filterKeystrokes;
    if (hostFilterEnabled && tmpFilter != null)
    {
      // Filtered keys are keyed by the held modifiers and the key code
      int id = modifiersDown << 16 | msg.getKeyCode();
      Object filteredKey = tmpFilter.get(id);
      if (filteredKey != null)
      {
        if (AppShareDebug.KEYS.show())
        {
          Debug.message(this, "handleKey",
              "discarding keystroke: " + filteredKey);
        }
        return;
      }
    }

    KeyInputEvent kev = new KeyInputEvent(this, msg.getGlyph(),
      msg.getKeyCode(), msg.isDown());

    // Replace any previous record of this key
    Object obj = findDownKey(msg.getKeyCode(), msg.getGlyph());
    if (obj != null)
      keysDown.remove(obj);
    if (msg.isDown())
      keysDown.add(kev);

    // Track the modifiers held by the controller
    int mask = 0;
    switch (msg.getKeyCode())
    {
      case KeyEvent.VK_CONTROL:
        mask = InputEvent.CTRL_MASK;
        break;
      case KeyEvent.VK_META:
        mask = InputEvent.META_MASK;
        break;
      case KeyEvent.VK_ALT:
        mask = InputEvent.ALT_MASK;
        break;
      case KeyEvent.VK_SHIFT:
        mask = InputEvent.SHIFT_MASK;
        break;
    }
    if (mask != 0)
    {
      if (msg.isDown())
        modifiersDown |= mask;
      else
        modifiersDown &= ~mask;
    }

    if (AppShareDebug.KEYS.show())
    {
      StringBuffer buf = new StringBuffer();
      buf.append(" keyCode=");
      buf.append(msg.getKeyCode());
      buf.append(" ");
      buf.append(KeyEvent.getKeyText(msg.getKeyCode()));
      buf.append(" char=0x");
      buf.append(Integer.toHexString(msg.getGlyph()));
      if (!Character.isISOControl(msg.getGlyph()))
      {
        buf.append(" '");
        buf.append(msg.getGlyph());
        buf.append("'");
      }
      buf.append(msg.isDown() ? " down" : " up");
      buf.append(" (");
      buf.append(keysDown.size());
      buf.append(" keys down)");

      if (modifiersDown != 0)
      {
        buf.append(" vmods=");
        buf.append(Integer.toHexString(modifiersDown));
        buf.append("=");
        buf.append(KeyEvent.getKeyModifiersText(modifiersDown));
      }
      Debug.message(this, "handleKey", buf.toString());
    }
    appHost.keyInput(kev);
  }

  /**
   * Searches the known down keys for the given keyCode and glyph.
   */
  private Object findDownKey(int keyCode, char glyph)
  {
    if (keysDown == null)
      return null;

    Object obj;
    KeyInputEvent kev;
    for (Iterator iter = keysDown.iterator(); iter.hasNext(); )
    {
      obj = iter.next();
      if (obj instanceof KeyInputEvent)
      {
        kev = (KeyInputEvent)obj;
        if (kev.getUnicode() == glyph && kev.getKeyCode() == keyCode)
          return obj;
      }
    }
    return null;
  }

  /**
   * When giving up control of the current host, any currently depressed keys
   * are released.
   */
  private void releaseRemoteKeys()
  {
    if (appHost == null)
      return;
    if (keysDown == null)
      return;

    Object obj;
    KeyInputEvent kev;
    while (keysDown.size() > 0)
    {
      int idx = keysDown.size() - 1;
      obj = keysDown.get(idx);
      keysDown.remove(idx);

      if (obj instanceof KeyInputEvent)
      {
        kev = (KeyInputEvent)obj;
        if (AppShareDebug.KEYS.show())
        {
          Debug.message(this, "releaseRemoteKeys",
              "Forced release of key: KeyCode="
              + kev.getKeyCode() + " " + KeyEvent.getKeyText(kev.getKeyCode())
              + " char=0x"
              + Integer.toHexString(kev.getUnicode())
              + (Character.isISOControl(kev.getUnicode())
                 ? ""
                 : " '" + kev.getUnicode() + "'")
              + (kev.getPressed() ? " down" : " up"));
        }
        appHost.keyInput(new KeyInputEvent(this, kev.getUnicode(),
            kev.getKeyCode(), false));
      }
    }
  }

// Leader methods -------------------------------------------------------------

  public void handleSubscribe(AppShareMessage.Subscribe msg)
  {
  }

  public void handleStatus(AppShareMessage.Status msg)
  {
    subscription.update(msg);
  }

// Paramterized features ------------------------------------------------------

  public void handleWindowChange(AppShareMessage.WindowChange msg)
  {
    // The window size is changing.  This forces a close if sending, or a
    // sync when receiving.
    if (state == STATE_IDLE
        || state == STATE_SELECTING
        || state == STATE_HOST_REQ)
    {
      // Do nothing
      return;
    }
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (isHosting())
      resizeXmitWindow(msg.getWindowSize());
    else
    {
      int newSize = msg.getWindowSize();

      recvWindow.sync(msg.getSender(), this, newSize);

      AppShareMessage reply = new AppShareMessage.ChangeAck(msg.getCommand(), newSize);
      reply.send(msg.getSender(), this);
    }
  }

  public void handleCacheChange(AppShareMessage.CacheChange msg)
  {
    // The cache size is changing; this must be acknowledged.
    if (state == STATE_IDLE
        || state == STATE_SELECTING
        || state == STATE_HOST_REQ)
    {
      // Do nothing
      return;
    }
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (isHosting())
    {
      // Acknowledge the change without altering the host cache
      AppShareMessage reply = new AppShareMessage.ChangeAck(msg.getCommand(), hostHistoryLen);
      reply.send(msg.getSender(), this);
    }
    else
    {
      int reqSize = msg.getCacheSize();
      resizeObserverCache(reqSize);
    }
  }

  public void handleChangeAck(AppShareMessage.ChangeAck msg)
  {
    if (state == STATE_IDLE
        || state == STATE_SELECTING
        || state == STATE_HOST_REQ)
    {
      // Do nothing
      return;
    }
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    switch (msg.getReference())
    {
    case AppShareProtocol.WINDOW_CHANGE_CMD:
      if (isHosting())
      {
        Debug.lockEnter(this, "handleWindowChange", null, this);
        synchronized (this)
        {
          boolean wasOpen = xmitWindow.isOpen();
          xmitWindow.reopen(msg.getConfirmSize());
          setHostWindow(wasOpen, true, xmitWindow);
        }
        Debug.lockLeave(this, "handleWindowChange", null, this);
      }
      break;

    case AppShareProtocol.CACHE_CHANGE_CMD:
      if (!isHosting())
      {
        int size = msg.getConfirmSize();

        if (size != appView.getCacheSize())
          appView.setCacheSize(size);

        if (AppShareDebug.CACHE.show())
          Debug.message(this, "handleChangeAck", "Resized cache: " + size);
      }
      break;

    default:
      break;
    }
  }

  /**
   * Handles a request from another user to start hosting here, to give them
   * control of our hosting, or to stop hosting.
   */
  public void handleRemoteStart(final AppShareMessage.RemoteStart msg)
  {
    final int mode = msg.getStartMode();
    final short sender = msg.getSender();
    final Chair chair = ChairProtocol.getChair(clients);

    if (sender == JinxAddress.NULL_ADDRESS)
      return;
    if (sender == JinxAddress.SERVER_ADDRESS)
      return;

    ClientInfo me = clients.getMyClient();
    ClientInfo ci = clients.get(sender);

    if (ci == null || me == null)
      return;

    final String myName = me.getDisplayName();
    final String senderName = ci.getDisplayName();

    // Stop requests need no reply
    if (mode == AppShareProtocol.REMOTE_START_STOP)
    {
      // Only accept the stop from our remote starter or a chair.
      if (sender == remoteStarter
       || chair.contains(sender))
      {
        stop();
      }
      return;
    }
    final Thread queryThread = rmtStartQuery;
    if (queryThread != null && queryThread.isAlive())
    {
      AppShareMessage reply = new AppShareMessage.RemoteReply(
          msg.getCommand(), mode == AppShareProtocol.REMOTE_START_CONTROL
          ? AppShareProtocol.REMOTE_REPLY_CONTROL_FAILED : AppShareProtocol.REMOTE_REPLY_START_FAILED,
          i18n.getMessage("AppShareBean.remoteStartBusy", myName));

      reply.send(sender, this);
      return;
    }
    if (!canHost())
    {
      AppShareMessage reply = new AppShareMessage.RemoteReply(
          msg.getCommand(), mode == AppShareProtocol.REMOTE_START_CONTROL
          ? AppShareProtocol.REMOTE_REPLY_CONTROL_FAILED : AppShareProtocol.REMOTE_REPLY_START_FAILED,
          i18n.getMessage("AppShareBean.remoteStartNotCapable", myName));

      reply.send(sender, this);
      return;
    }
    if (!ci.getProperty(
        "AppShare.access", false))
    {
      AppShareMessage reply = new AppShareMessage.RemoteReply(
          msg.getCommand(), mode == AppShareProtocol.REMOTE_START_CONTROL
          ? AppShareProtocol.REMOTE_REPLY_CONTROL_FAILED : AppShareProtocol.REMOTE_REPLY_START_FAILED,
          i18n.getMessage("AppShareBean.remoteStartBadRequester"));

      reply.send(sender, this);
      return;
    }

    if (mode == AppShareProtocol.REMOTE_START_CONTROL)
    {
      // Verify we can actually accept a control request
      if (!isHosting())
      {
        AppShareMessage reply = new AppShareMessage.RemoteReply(
            msg.getCommand(), AppShareProtocol.REMOTE_REPLY_CONTROL_FAILED,
            i18n.getMessage("AppShareBean.remoteControlNotHost",
            myName));

        reply.send(sender, this);
        return;
      }
      if (isShared())
      {
        String ctrlName = null;
        ClientInfo ctrlInfo = clients.get(controller);

        if (ctrlInfo != null)
          ctrlName = ctrlInfo.getDisplayName();
        if (ctrlName == null)
          ctrlName = "???";
        AppShareMessage reply = new AppShareMessage.RemoteReply(
            msg.getCommand(), AppShareProtocol.REMOTE_REPLY_CONTROL_FAILED,
            i18n.getMessage("AppShareBean.remoteControlOtherController",
            myName, ctrlName));

        reply.send(sender, this);
        return;
      }
      if (state != STATE_HOST)
      {
        AppShareMessage reply = new AppShareMessage.RemoteReply(
            msg.getCommand(), AppShareProtocol.REMOTE_REPLY_CONTROL_FAILED,
            i18n.getMessage("AppShareBean.remoteControlBadState", myName));

        reply.send(sender, this);
        return;
      }

      if (alwaysAllowRemoteStart)
      {
        performRemoteControl(sender, /* request prompt */ false);
      }
      else
      if (authenticateRemoteStart)
      {
        if (!msg.checkFlag(AppShareProtocol.REMOTE_START_PASSWORD_FLAG))
        {
          AppShareMessage.RemoteReply reply = new AppShareMessage.RemoteReply(
              msg.getCommand(), AppShareProtocol.REMOTE_REPLY_PASSWORD_REQUIRED,
              i18n.getMessage("AppShareBean.remoteControlPasswordRequired", myName));
          reply.addInfo(AppShareProtocol.REMOTE_REPLY_DATA_START_MODE_KEY, (byte)mode);

          byte[] seed = seedPasswordChallenge(sender);
          if (seed != null && seed.length > 0)
            reply.addInfo(AppShareProtocol.REMOTE_REPLY_DATA_PASSWORD_SEED_KEY, seed);

          reply.send(sender, this);
          return;
        }
        if (!authenticatePassword(sender, msg.getPassword()))
        {
          AppShareMessage reply = new AppShareMessage.RemoteReply(
              msg.getCommand(), AppShareProtocol.REMOTE_REPLY_CONTROL_REFUSED,
              i18n.getMessage("AppShareBean.remoteControlRefused", myName));

          reply.send(sender, this);
          return;
        }

        // Password authenticated -- allow the control without display a prompt
        performRemoteControl(sender, /* request prompt */ false);
      }
      else
      {
        // Need a prompt
        rmtStartQuery = new Thread("AppSharing RemoteControl Query")
        {
          public void run()
          {
            if (remoteStartQuery("AppShareBean.remoteControlQuery", sender,
                senderName))
            {
              performRemoteControl(sender, /* request prompt */ false);
            }
            else
            {
              AppShareMessage reply = new AppShareMessage.RemoteReply(
                  AppShareProtocol.REMOTE_START_CMD, AppShareProtocol.REMOTE_REPLY_CONTROL_REFUSED,
                  i18n.getMessage("AppShareBean.remoteControlRefused", myName));

              reply.send(sender, AppShareBean.this);
            }
          }
        };
        rmtStartQuery.start();
      }
      return;
    }

    if (!me.getProperty(
        "AppShare.access", false))
    {
      AppShareMessage reply = new AppShareMessage.RemoteReply(
          msg.getCommand(), AppShareProtocol.REMOTE_REPLY_START_FAILED,
          i18n.getMessage("AppShareBean.remoteStartNotPermitted", myName));

      reply.send(sender, this);
      return;
    }
    if (mode != AppShareProtocol.REMOTE_START_DESKTOP)
    {
      AppShareMessage reply = new AppShareMessage.RemoteReply(
          msg.getCommand(), AppShareProtocol.REMOTE_REPLY_START_FAILED,
          i18n.getMessage("AppShareBean.remoteStartBadMode",
          new Integer(mode)));

      reply.send(sender, this);
      return;
    }

    // This will cause the hosting selection to take place
    if (!changeState(STATE_IDLE, STATE_SELECTING))
    {
      AppShareMessage reply = new AppShareMessage.RemoteReply(
          AppShareProtocol.REMOTE_START_CMD, AppShareProtocol.REMOTE_REPLY_START_FAILED,
          i18n.getMessage("AppShareBean.remoteStartBadState", myName));

      reply.send(sender, this);
      return;
    }

    try
    {
      if (authenticateRemoteStart)
      {
        if (!msg.checkFlag(AppShareProtocol.REMOTE_START_PASSWORD_FLAG))
        {
          AppShareMessage.RemoteReply reply = new AppShareMessage.RemoteReply(
              msg.getCommand(), AppShareProtocol.REMOTE_REPLY_PASSWORD_REQUIRED,
              i18n.getMessage("AppShareBean.remoteStartPasswordRequired", myName));

          byte[] seed = seedPasswordChallenge(sender);
          if (seed != null && seed.length > 0)
            reply.addInfo(AppShareProtocol.REMOTE_REPLY_DATA_PASSWORD_SEED_KEY, seed);

          reply.send(sender, this);

          // Restore to the same state before initiating this start sequence
          changeState(STATE_SELECTING, STATE_IDLE);
          return;
        }
        if (!authenticatePassword(sender, msg.getPassword()))
        {
          AppShareMessage reply = new AppShareMessage.RemoteReply(
              msg.getCommand(), AppShareProtocol.REMOTE_REPLY_START_REFUSED,
              i18n.getMessage("AppShareBean.remoteStartRefused", myName));

          reply.send(sender, this);

          // Restore to the same state before initiating this start sequence
          changeState(STATE_SELECTING, STATE_IDLE);
          return;
        }
      }
      if (alwaysAllowRemoteStart || authenticateRemoteStart)
      {
        try
        {
          performRemoteStart(msg);
        }
        finally
        {
          // Restore to the same state before initiating this start sequence
          changeState(STATE_SELECTING, STATE_IDLE);
        }
      }
      else
      {
        // Need a prompt
        rmtStartQuery = new Thread("AppSharing RemoteStart Query")
        {
          public void run()
          {
            try
            {
              if (remoteStartQuery("AppShareBean.remoteStartQuery",
                  sender, senderName))
              {
                performRemoteStart(msg);
              }
              else
              {
                AppShareMessage reply = new AppShareMessage.RemoteReply(
                    msg.getCommand(), AppShareProtocol.REMOTE_REPLY_START_REFUSED,
                    i18n.getMessage("AppShareBean.remoteStartRefused", myName));

                reply.send(sender, AppShareBean.this);
              }
            }
            finally
            {
              // Restore to the same state before initiating this start sequence
              changeState(STATE_SELECTING, STATE_IDLE);
            }
          }
        };
        rmtStartQuery.start();
      }
    }
    catch (Throwable t)
    {
      // Restore to the same state before initiating this start sequence
      changeState(STATE_SELECTING, STATE_IDLE);

      AppShareMessage reply = new AppShareMessage.RemoteReply(
          AppShareProtocol.REMOTE_START_CMD, AppShareProtocol.REMOTE_REPLY_START_FAILED,
          i18n.getMessage("AppShareBean.remoteStartError", t.toString()));

      reply.send(sender, this);
      Debug.exception(this, "handleRemoteStart", t, true);
    }
  }

  /**
   * This method queries the user for the remote start operation about to be
   * performed.
   */
  final boolean remoteStartQuery(String rootKey, int sender, String senderName)
  {
    int which = ModalDialog.showConfirmDialogTimeout(
        120, getAppFrame(),
        i18n.getString(rootKey + "Msg", senderName),
        i18n.getString(rootKey + "Title"),
        ModalDialog.YES_NO_OPTION, ModalDialog.QUESTION_MESSAGE,
        i18n.getIcon(rootKey + "Icon"));

    if (which != ModalDialog.YES_OPTION)
      return false;
    return true;
  }

  private byte[] hashPassword(byte[] data)
  {
    if (digester == null)
      return new byte[0];

    digester.reset();
    if (data != null)
      digester.update(data);
    return digester.digest();
  }

  private byte[] encodePassword(byte[] data, byte[] seed)
  {
    byte[] tmp = new byte[data.length];
    for (int ix = 0; ix < data.length; ix++)
      tmp[ix] = (byte)((int)data[ix] ^ (int)seed[ix]);
    return hashPassword(tmp);
  }

  /**
   * A seed vector is returned that is also registered as the latest seed to
   * use from the given sender.  Any previous seed for that sender is
   * replaced.
   *
   * @param whom the intended recipient
   * @return a random byte[] seed vector
   */
  private byte[] seedPasswordChallenge(short whom)
  {
    byte[] seed = hashPassword(null);

    if (seed == null)
      return null;

    new SecureRandom().nextBytes(seed);
    ChallengeRec rec = new ChallengeRec(seed);

    challenges.put(new Short(whom), rec);
    return seed;
  }

  /**
   * The stored password hash is xor'ed with the seed previously issued to the
   * sender and hashed again; the result must match the supplied value.  Each
   * challenge can be used only once and expires after five minutes.
   *
   * @param whom the sender of this authentication message
   * @param toCheck the password value to check for validity
   * @return true if the authentication succeeds
   */
  private boolean authenticatePassword(short whom, byte[] toCheck)
  {
    if (toCheck == null)
      return false;
    if (whom < JinxAddress.FIRST_CLIENT)
      return false;
    if (authenticPassword == null)
      return false;

    try {
      Short key = new Short(whom);
      ChallengeRec rec = (ChallengeRec)challenges.remove(key);

      if (rec == null)
        return false;
      if (rec.seedVector == null)
        return false;
      if (rec.isExpired())
        return false;

      if (rec.seedVector.length != authenticPassword.length)
        return false;

      // Compute the master value used to perform the comparison
      byte[] master = encodePassword(authenticPassword, rec.seedVector);

      if (master.length != toCheck.length)
        return false;

      for (int ix = 0; ix < master.length; ix++)
      {
        if (master[ix] != toCheck[ix])
          return false;
      }
      return true;
    }
    catch (Throwable t)
    {
      Debug.exception(this, "authenticatePassword", t, true);
    }
    return false;
  }

  final void performRemoteControl(short sender, boolean prompt)
  {
    try
    {
      HotKey revokeKey = appMod.getRevokeKey();
      if (!giveControl(sender, revokeKey, prompt))
      {
        AppShareMessage reply = new AppShareMessage.RemoteReply(
          AppShareProtocol.REMOTE_START_CMD, AppShareProtocol.REMOTE_REPLY_CONTROL_FAILED,
          i18n.getMessage("AppShareBean.remoteControlError", "giveControl failed"));

        reply.send(sender, this);
      }
    }
    catch (Exception ex)
    {
      AppShareMessage reply = new AppShareMessage.RemoteReply(
          AppShareProtocol.REMOTE_START_CMD, AppShareProtocol.REMOTE_REPLY_CONTROL_FAILED,
          i18n.getMessage("AppShareBean.remoteControlError", ex.toString()));

      reply.send(sender, this);
      Debug.exception(this, "performRemoteControl", ex, true);
    }
  }

  final void performRemoteStart(AppShareMessage.RemoteStart msg)
  {
    try
    {
      if (appHost.isExcludeMenuBarSupported())
        appHost.setExcludeMenuBar(msg.checkFlag(AppShareProtocol.REMOTE_START_HIDE_MENU_FLAG));

      if (!startHosting(msg.getApps(), msg.getRegion()))
      {
        AppShareMessage reply = new AppShareMessage.RemoteReply(
            msg.getCommand(), AppShareProtocol.REMOTE_REPLY_START_FAILED,
            i18n.getMessage("AppShareBean.remoteStartError", ""));

        reply.send(msg.getSender(), this);
        return;
      }
      remoteStarter = msg.getSender();
    }
    catch (Exception ex)
    {
      AppShareMessage reply = new AppShareMessage.RemoteReply(
          msg.getCommand(), AppShareProtocol.REMOTE_REPLY_START_FAILED,
          i18n.getMessage("AppShareBean.remoteStartError", ex.toString()));

      reply.send(msg.getSender(), this);
      Debug.exception(this, "performRemoteStart", ex, true);
    }
  }

  public void handleRemoteReply(final AppShareMessage.RemoteReply msg)
  {
    final short sender = msg.getSender();

    if (msg.getRequest() != AppShareProtocol.REMOTE_START_CMD)
      return;

    if (msg.getResponse() == AppShareProtocol.REMOTE_REPLY_OK)
    {
      // The remote start succeeded; follow the host if it is known.
      ClientInfo ci = clients.get(sender);

      if (ci == null
          || !ci.getProperty(
          "AppShare.host", false))
        return;

      // Make sure the controller updates follow
      host = sender;

      // Now configure ourselves as the remote starter
      ci = clients.getMyClient();
      if (ci != null)
        remoteStarter = ci.getAddress();
      firePropertyChange(RMT_START_PROPERTY, false, true);
      return;
    }
    else
    if (msg.getResponse() == AppShareProtocol.REMOTE_REPLY_PASSWORD_REQUIRED)
    {
      final byte[] seed = msg.getInfo(AppShareProtocol.REMOTE_REPLY_DATA_PASSWORD_SEED_KEY);

      if (seed != null)
      {
        final String title = i18n.getString("AppShareBean.remoteStartPasswordTitle");
        final String prompt = i18n.getString("AppShareBean.remoteStartPasswordPrompt");

        Runnable authorizer = new Runnable()
        {
          public void run()
          {
            // Prompt the user for a password.
            char[] pwChars = ModalDialog.showPasswordDialog(getAppFrame(),
                prompt, title);
            if (pwChars == null)
              return;

            // the following lines convert the password chars to bytes
            byte[] tmp = convertCharsToBytes(pwChars);
            for (int ix = 0; ix < pwChars.length; ix++)
              pwChars[ix] = 0;

            if (tmp == null)
              return;
            byte[] password = hashPassword(tmp);
            for (int ix = 0; ix < tmp.length; ix++)
              tmp[ix] = 0;

            if (password == null || password.length == 0)
            {
              Debug.message(this, "handleRemoteReply", "Could not hash password.");
              return;
            }
            int mode = msg.getInfoInt(AppShareProtocol.REMOTE_REPLY_DATA_START_MODE_KEY,
                AppShareProtocol.REMOTE_START_DESKTOP);

            // Send the start or control request again
            sendRemoteStart(sender, mode, 0, encodePassword(password, seed));
          }
        };
        asyncHelper.invokeLater(authorizer);
        return;
      }
    }

    final String title =
        msg.getResponse() == AppShareProtocol.REMOTE_REPLY_START_REFUSED ?
        i18n.getString("AppShareBean.remoteStartRefusedTitle") :

        msg.getResponse() == AppShareProtocol.REMOTE_REPLY_START_FAILED ?
        i18n.getString("AppShareBean.remoteStartFailedTitle") :

        msg.getResponse() == AppShareProtocol.REMOTE_REPLY_CONTROL_REFUSED ?
        i18n.getString("AppShareBean.remoteControlRefusedTitle") :

        msg.getResponse() == AppShareProtocol.REMOTE_REPLY_CONTROL_FAILED ?
        i18n.getString("AppShareBean.remoteControlFailedTitle") :

        msg.getRequest() == AppShareProtocol.REMOTE_START_CMD ?
        i18n.getString("AppShareBean.remoteStartFailedTitle") :
        i18n.getString("AppShareBean.remoteControlFailedTitle");

    // Expect messages is properly localized as generated by the host.
    ModalDialog.showMessageDialogAsync(120,
        getAppFrame(), msg.getMessage(), title, ModalDialog.ERROR_MESSAGE);
  }

// Multi-user messages --------------------------------------------------------

  public void handleScrollWheel(AppShareMessage.ScrollWheel msg)
  {
    if (state != STATE_SHARED)
      return;
    if (msg.getSender() != controller)
      return;
    if (appHost == null)
      return;

    if (AppShareDebug.SCROLL.show())
      Debug.message(this, "handleScrollWheel", msg.toString());

    if (msg.getDistance() == 0)
      return;
    appHost.scrollWheelMoved(new ScrollWheelEvent(this, msg.getDistance()));
  }

  public void handleResolutionChange(AppShareMessage.ResolutionChange msg)
  {
    if (msg.getSender() != JinxAddress.SERVER_ADDRESS)
      return;

    if (!isViewing())
      return;
  }

// TilesEncodingListener ------------------------------------------------------

  public void tilesEncoded(TilesEncodingEvent e)
  {
    if (!isHosting())
      return;

    byte[] encoded = e.getEncoding();

    // Send what is already assembled if the new data would overfill the packet
    Debug.lockEnter(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
    synchronized (assemblyBuf)
    {
      if (nAssembled + encoded.length > ASSEMBLY_SIZE && nAssembled > 0)
      {
        tileTask.cancel();
        sendAssembled();
      }

      // Copy the image data to the assembly buffer
      System.arraycopy(encoded, 0, assemblyBuf, nAssembled, encoded.length);
      nAssembled += encoded.length;

      if (nAssembled > ASSEMBLY_SIZE)
        sendAssembled();
      else
      if (!tileTask.isScheduled())
        tileTask.scheduleIn(ASSEMBLY_DELAY_LIMIT);
    }
    Debug.lockLeave(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
  }

  public void flushBufferedTiles(TilesEncodingEvent e)
  {
    Debug.lockEnter(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
    synchronized (assemblyBuf)
    {
      nAssembled = 0;
      tileTask.cancel();

      if (e.getAcknowledge())
      {
        AppShareMessage msg = new AppShareMessage.FlushAck();
        msg.send(JinxAddress.SERVER_ADDRESS, this);
      }
    }
    Debug.lockLeave(this, "tilesEncoded", "assemblyBuf", assemblyBuf);
  }

  private void sendAssembled()
  {
    Debug.lockEnter(this, "sendAssembled", "assemblyBuf", assemblyBuf);
    synchronized (assemblyBuf)
    {
      tileTask.cancel();
      if (nAssembled > 0)
      {
        AppShareMessage msg = new AppShareMessage.ScreenData(assemblyBuf, 0, nAssembled);
        sendWindowed(msg);
        nAssembled = 0;
      }
    }
    Debug.lockLeave(this, "sendAssembled", "assemblyBuf", assemblyBuf);
  }

// CursorMoveListener ---------------------------------------------------------

  public void cursorMoved(CursorMoveEvent e)
  {
    if (!isHosting())
      return;

    lastX = e.getX();
    lastY = e.getY();
    if (AppShareDebug.CURSOR.show())
      Debug.message(this, "cursorMoved", " => " + lastX + "," + lastY);

    AppShareMessage msg = new AppShareMessage.Cursor(lastX, lastY);
    sendWindowed(msg);
  }

// CursorDefinitionListener ---------------------------------------------------

  public void cursorDefined(CursorDefinitionEvent e)
  {
    if (!isHosting())
      return;

    if (AppShareDebug.CURSOR.show())
    {
      Debug.message(this, "cursorDefined",
          "#" + e.getIndex()
          + " " + e.getWidth() + "x" + e.getHeight()
          + " @ " + e.getHotspotX() + "," + e.getHotspotY());
    }
    AppShareMessage msg = new AppShareMessage.Cursor(lastX, lastY, e.getIndex(),
        e.getWidth(), e.getHeight(), 1,
        e.getHotspotX(), e.getHotspotY(), e.getPixels16());

    sendWindowed(msg);
  }

// CursorChangeListener -------------------------------------------------------

  public void cursorChanged(CursorChangeEvent e)
  {
    if (!isHosting())
      return;

    if (AppShareDebug.CURSOR.show())
    {
      Debug.message(this, "cursorChanged", "#" + e.getIndex());
    }
    AppShareMessage msg = new AppShareMessage.Cursor(lastX, lastY, e.getIndex());
    sendWindowed(msg);
  }

// KeyInputListener -----------------------------------------------------------

  public void keyInput(KeyInputEvent e)
  {
    if (state != STATE_CONTROL)
      return;
    if (host == JinxAddress.NULL_ADDRESS)
      return;

    if (AppShareDebug.KEYS.show())
    {
      Debug.message(this, "keyInput",
          "Key #" + e.getKeyCode() + " " + KeyEvent.getKeyText(e.getKeyCode())
          + " pressed=" + e.getPressed());
    }
    AppShareMessage msg = new AppShareMessage.Key(e.getKeyCode(), e.getUnicode(), e.getPressed());
    msg.send(host, this);
  }

  private void simulateKey(final Component src, final int code, final int mods)
  {
    if (state != STATE_CONTROL)
      return;
    if (host == JinxAddress.NULL_ADDRESS)
      return;

    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        appView.simulateKey(src, code, mods);
      }
    });
  }

// ButtonInputListener --------------------------------------------------------

  public void buttonInput(ButtonInputEvent e)
  {
    if (state != STATE_CONTROL)
      return;
    if (host == JinxAddress.NULL_ADDRESS)
      return;

    // Invalidate any lingering mouse move activity since we are about to send
    // the latest position
    cursorTask.cancel();

    if (AppShareDebug.BUTTON.show())
    {
      Debug.message(this, "buttonInput",
          "Button #" + e.getButton() + " pressed=" + e.getPressed());
    }
    AppShareMessage msg;

    if (e.getPressed())
    {
      msg = new AppShareMessage.MouseDown(e.getButton(), /* shift */ false, /* ctrl */ false,
          /* meta */ false, /* alt */ false, lastX, lastY);
    }
    else
    {
      msg = new AppShareMessage.MouseUp(e.getButton(), /* shift */ false, /* ctrl */ false,
          /* meta */ false, /* alt */ false, lastX, lastY);
    }
    msg.send(host, this);
  }

// MouseMoveListener ----------------------------------------------------------

  public void mouseMoved(MouseMoveEvent e)
  {
    if (state != STATE_CONTROL)
      return;
    if (host == JinxAddress.NULL_ADDRESS)
      return;

    lastX = e.getX();
    lastY = e.getY();

    if (AppShareDebug.CURSOR.show())
      Debug.message(this, "mouseMoved", "" + lastX + "," + lastY);

    if (!cursorTask.isScheduled())
      cursorTask.scheduleIn(CURSOR_DELAY_LIMIT);
  }

// ScrollWheelListener --------------------------------------------------------

  public void scrollWheelMoved(ScrollWheelEvent ev)
  {
    if (state != STATE_CONTROL)
      return;
    if (host == JinxAddress.NULL_ADDRESS)
      return;

    int amount = ev.getAmount();
    if (AppShareDebug.SCROLL.show())
      Debug.message(this, "scrollWheelMoved", "" + amount);

    AppShareMessage msg = new AppShareMessage.ScrollWheel(amount);
    msg.send(host, this);
  }

// AOIChangeListener ----------------------------------------------------------

  public void AOIChanged(AOIChangeEvent e)
  {
    if (state != STATE_HOST && state != STATE_SHARED && state != STATE_PAUSE)
      return;

    // Ignore unchanged bounds
    Rectangle bounds = e.getBounds();
    if (bounds.equals(region))
      return;

    aoiID = e.getID();
    aoiRect = bounds;
    Rectangle prev = aoiPrev;
    region.setBounds(bounds);
    aoiTime = System.currentTimeMillis();
    aoiTask.scheduleIn(AOI_DELAY_LIMIT_EAGER);
  }

  void sendAOI()
  {
    Rectangle aoiNew = aoiRect;

    // Nothing to do if the area has not changed since it was last sent
    if (aoiNew.equals(aoiPrev))
      return;

    Rectangle intersection = aoiPrev.intersection(aoiNew);
    long dt = AOI_DELAY_LIMIT_LAZY - (System.currentTimeMillis() - aoiTime);
    long dtFromStart = aoiTime - startTime;

    // Delay an area that lies within the previous one while changes are recent
    if (dtFromStart > AOI_DELAY_LIMIT_INITIAL && dt > 100  &&
        intersection.equals(aoiNew))
    {
      aoiTask.scheduleIn(dt);
      if (AppShareDebug.AOI.show())
        Debug.message(this, "sendAOI", "Queuing lazy AOI: " + aoiNew);

      ArrayList resend = new ArrayList(8);
      computeExcludedRects(aoiPrev, aoiNew, resend);
      computeExcludedRects(aoiNew, aoiPrev, resend);
      resendRects(resend);
      return;
    }

    sendAssembled();
    AppShareMessage msg = new AppShareMessage.AOIMove(aoiID, (short)aoiNew.x, (short)aoiNew.y,
        (short)aoiNew.width, (short)aoiNew.height);
    msg.send(JinxAddress.SERVER_ADDRESS, this);
    if (AppShareDebug.AOI.show())
      Debug.message(this, "sendAOI", "Sending AOI Change: " + msg);

    // Resend the areas that changed between the old and new areas
    ArrayList resend = new ArrayList(8);
    computeExcludedRects(aoiPrev, aoiNew, resend);
    computeExcludedRects(aoiNew, aoiPrev, resend);
    resendRects(resend);

    aoiPrev = aoiNew;
  }

  /**
   * Run through the provided list of rectangles requesting each one to be
   * resent in an asynchronous manner.
   */
  private void resendRects(final ArrayList v)
  {
    resendHelper.invokeLater(new Runnable()
    {
      public void run()
      {
        if (!isHosting())
          return;

        for (Iterator iter = v.iterator(); iter.hasNext(); )
        {
          try
          {
            Rectangle r = (Rectangle)iter.next();
            if (AppShareDebug.AOI.show())
            {
              Debug.message(this, "resendRects",
                  "[" + r.x + "," + r.y + " " + r.width + "x" + r.height + "]");
            }
            appHost.resend(r);
          }
          catch (Throwable t)
          {
            Debug.exception(this, "resendRects", t, true);
          }
        }
      }
    });
  }

  private void computeExcludedRects(Rectangle oldRect, Rectangle newRect,
      ArrayList list)
  {
    if (oldRect.intersects(newRect))
    {
      int px1 = oldRect.x;
      int px2 = oldRect.x + oldRect.width;
      int py1 = oldRect.y;
      int py2 = oldRect.y + oldRect.height;
      int ax1 = newRect.x;
      int ax2 = newRect.x + newRect.width;
      int ay1 = newRect.y;
      int ay2 = newRect.y + newRect.height;

      // four cases -- up, down, left, right
      if (ay1 > py1)
      {
        // area on top
        list.add(new Rectangle(px1, py1, px2 - px1, ay1 - py1));
      }
      if (ay2 < py2)
      {
        // area at the bottom
        list.add(new Rectangle(px1, ay2, px2 - px1, py2 - ay2));
      }
      if (ax1 > px1)
      {
        // area on the left, within the overlapping rows
        int y1 = Math.max(py1, ay1);
        int y2 = Math.min(py2, ay2);
        list.add(new Rectangle(px1, y1, ax1 - px1, y2 - y1));
      }
      if (ax2 < px2)
      {
        // area on the right, within the overlapping rows
        int y1 = Math.max(py1, ay1);
        int y2 = Math.min(py2, ay2);
        list.add(new Rectangle(ax2, y1, px2 - ax2, y2 - y1));
      }
    }
    else if (!oldRect.isEmpty())
    {
      // all of the old rect is excluded, only add if not empty
      list.add(oldRect);
    }
  }

// ShutDownListener -----------------------------------------------------------

  public void shutDown(ShutDownEvent e)
  {
    stopHosting(e.getReason());
  }

  public String getKeyDescription(int code, int mask)
  {
    return Platform.getKeystrokeText(code, mask);
  }

// My methods for cursor location -----------------------------------------

  /**
   * Sends the pending mouse position to the host while controlling.
   */
  void sendCursorPosition()
  {
    if (state != STATE_CONTROL)
      return;
    if (host == JinxAddress.NULL_ADDRESS)
      return;

    AppShareMessage msg = new AppShareMessage.MouseMove(lastX, lastY);
    msg.send(host, this);
  }

// My methods for window changing -----------------------------------------

  private void resizeXmitWindow(int size)
  {
    if (!isHosting())
      throw new IllegalStateException("Must be hosting to resize host xmit window.");

    Debug.lockEnter(this, "resizeXmitWindow", null, this);
    synchronized (this)
    {
      // Force the xmitWindow closed and wait for an ack at the new range
      boolean wasOpen = xmitWindow.isOpen();
      xmitWindow.forceClose();
      setHostWindow(wasOpen, false, xmitWindow);
    }
    Debug.lockLeave(this, "resizeXmitWindow", null, this);

    AppShareMessage msg = new AppShareMessage.WindowChange(size);
    msg.send(JinxAddress.SERVER_ADDRESS, this);
  }

  /**
   * Pauses or resumes the host sending when the transmit window opens or
   * closes.  Nothing is done if the open state has not changed.
   * @param wasOpen last known isOpen value for the xmitWindow
   * @param isOpen current known isOpen value for the xmitWindow
   */
  private void setHostWindow(boolean wasOpen, boolean isOpen,
      ProtocolWindow window)
  {
    if (wasOpen == isOpen)
      return;
    if (appHost == null)
      return;

    xmitShortAvg.setOpen(wasOpen);
    xmitLongAvg.setOpen(wasOpen);

    if (isHosting() && !isPaused())
    {
      if (isOpen)
      {
        if (AppShareDebug.HOST_WIN.show())
        {
          Debug.message("Opened"
              + " (b=" + window.getBytes()
              + ",a=" + window.getAcked()
              + ",s=" + window.getSpan()
              + ",w=" + window.getSize()
              + ",t=" + window.getCurrentTimeClosed()
              + ")");
        }
        appHost.resumeSending();
      }
      else
      {
        if (AppShareDebug.HOST_WIN.show())
        {
          Debug.message("Closed"
              + " (b=" + window.getBytes()
              + ",a=" + window.getAcked()
              + ",s=" + window.getSpan()
              + ",w=" + window.getSize()
              + ",t=" + window.getCurrentTimeClosed()
              + ")");
        }
        appHost.pauseSending();
      }
    }
    else
    {
      if (AppShareDebug.HOST_WIN.show())
      {
        Debug.message("Window not changed due to state="
            + state);
      }
    }
  }

  private void resizeObserverCache(int size)
  {
    if (isHosting())
      throw new IllegalStateException("Cannot resize host cache.");

    if (appView == null)
      throw new IllegalStateException("AppSharing is not active.");

    if (size > appView.getCacheSize())
      appView.setCacheSize(size);

    // Send back the positive acknowledgement
    AppShareMessage reply = new AppShareMessage.CacheChange(size);
    reply.send(JinxAddress.SERVER_ADDRESS, this);
  }

  private void sendWindowed(AppShareMessage msg)
  {
    Debug.lockEnter(this, "sendWindowed", null, this);
    synchronized (this)
    {
      boolean wasOpen = xmitWindow.isOpen();
      boolean isOpen = xmitWindow.transmit(msg);
      setHostWindow(wasOpen, isOpen, xmitWindow);
    }
    Debug.lockLeave(this, "sendWindowed", null, this);

    msg.send(JinxAddress.SERVER_ADDRESS, this);
  }

// My methods for dealing with observer resizing --------------------------

  /**
   * Resizes the observer display to the given size on the event thread.
   */
  private void resizeObserver(final Dimension siz)
  {
    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        // recompute the extents
        Dimension prev = appView.getPreferredSize();
        int prevScale = appView.getScalePercent();

        if (prev == null || !prev.equals(siz) || initialSizing)
        {
          appView.setPreferredSize(siz);
          appView.revalidate();
          appView.setScaleSize(appViewScroller.getWidth(),
              appViewScroller.getHeight());
          appView.repaint();

          firePropertyChange(SIZE_PROPERTY, prev, siz);
          int scale = appView.getScalePercent();

          firePropertyChange(SCALE_PROPERTY, prevScale, scale);
          initialSizing = false;
        }
     }
    });
  }

// My methods for resizing requests ---------------------------------------

  /**
   * Answers a size offer with the size that best fits the current area of
   * interest, allowing for scaling or scroll bars.
   */
  public Dimension negotiateResize(Dimension offer)
  {
    if (appView == null)
      return offer;
    if (aoiRect == null)
      return offer;

    Dimension req = aoiRect.getSize();
    Dimension result = offer;

    if (AppShareDebug.SIZE.show())
    {
      Debug.message(this, "negotiateResize",
          "Offering " + offer + " for " + req);
    }

    if (appView.isScaling())
    {
      // ignore empty offers
      if (offer.width == 0 || offer.height == 0)
        return offer;

      double scaleX = (double)req.width / (double)offer.width;
      double scaleY = (double)req.height / (double)offer.height;

      if (scaleX > scaleY)
      {
        // Keep the offered width and scale the height to match
        result = new Dimension(offer.width, (int)((double)req.height / scaleX + 0.5));
      }
      else
      {
        // Keep the offered height and scale the width to match
        result = new Dimension((int)((double)req.width / scaleY + 0.5), offer.height);
      }
    }
    else
    {
      if (req.width > offer.width && req.height > offer.height)
        result = offer;
      else
      if (req.width > offer.width)
      {
        // Accept the horizontal offer, but allow for a horizontal scroll bar
        if (hScrollBarHeight < 0)
        {
          hScrollBarHeight = new JScrollBar(SwingConstants.HORIZONTAL)
              .getPreferredSize().height;
        }
        result = new Dimension(offer.width, req.height + hScrollBarHeight);
      }
      else
      if (req.height > offer.height)
      {
        // Accept the vertical offer, but allow for a vertical scroll bar
        if (vScrollBarWidth < 0)
        {
          vScrollBarWidth = new JScrollBar(SwingConstants.VERTICAL)
              .getPreferredSize().width;
        }
        result = new Dimension(req.width + vScrollBarWidth, offer.height);
      }
    }

    if (AppShareDebug.SIZE.show())
    {
      Debug.message(this, "negotiateResize",
          (result.equals(offer) ? "Accepting " : "Countering ")
          + result);
    }
    return result;
  }

// My methods for fixing up our target endpoint ---------------------------

  /**
   * Simply returns the address of the first host in the current group.
   */
  private short findHostAddress()
  {
    ClientInfo ci = clients.getMyClient();

    if (ci == null)
      return JinxAddress.NULL_ADDRESS;

    short myGrp = ci.getGroupID();

    // Isolate a connected host
    for (Iterator iter = clients.iterator(); iter.hasNext(); )
    {
      ci = (ClientInfo)iter.next();

      if (ci.getGroupID() == myGrp
          && ci.getProperty(
          "AppShare.host", false))
        return ci.getAddress();
    }
    return JinxAddress.NULL_ADDRESS;
  }

// State transition methods ---------------------------------------------------

  /**
   * Changes the current state unconditionally.  If newState is a currently
   * defined state value, the state becomes the new value, and a state change
   * event is fired.  Invalid values are ignored.
   */
  private void changeState(int newState)
  {
    int origState = state;

    Debug.lockEnter(this, "changeState", null, this);
    synchronized (this)
    {
      int oldState = state;

      if (newState > 0 && newState <= LAST_STATE_VALUE)
      {
        state = newState;

        if (newState == STATE_IDLE)
          flushing = false;

        firePropertyChange(STATE_PROPERTY, oldState, newState);
      }
    }
    Debug.lockLeave(this, "changeState", null, this);

    if (AppShareDebug.STATE.show())
    {
      Debug.message(this, "changeState",
          "State changed from " + getStateName(origState)
          + " to " + getStateName(state));
    }
  }

  /**
   * A variation of the changeState(int) method, this attempts to transition
   * to a new state if, and only if, the current state is already set to a
   * specific old value.
   */
  final boolean changeState(int fromState, int toState)
  {
    boolean changed = false;
    int origState = state;

    Debug.lockEnter(this, "changeState", null, this);
    synchronized (this)
    {
      if (fromState > 0 && fromState <= LAST_STATE_VALUE
          && toState > 0 && toState <= LAST_STATE_VALUE)
      {
        if (state == fromState)
        {
          changeState(toState);
          changed = true;
        }
      }
    }
    Debug.lockLeave(this, "changeState", null, this);
    if (AppShareDebug.STATE.show())
    {
      Debug.message(this, "changeState",
          "State change " + (changed ? "successful" : "unsuccessful")
          + " from " + getStateName(origState)
          + " to " + getStateName(toState)
          + " if " + getStateName(fromState));
    }
    return changed;
  }

  /**
   * The state number could be out of range, this can be used by external
   * tools to print out a friendly state.
   */
  static String getStateName(int st)
  {
    if (st >= 0 && st < STATE_NAME.length)
      return STATE_NAME[st] + "(" + st +")";
    return "N/A(" + st + ")";
  }

  /**
   * Attempt to find an ImageAcceptAPI instance in order to markup image data.
   */
  private ImageAcceptAPI getImageAcceptor()
  {
    if (imageAcceptor == null)
    {
      imageAcceptor = (ImageAcceptAPI)Imps.findBest(ImageAcceptAPI.class);
    }
    return imageAcceptor;
  }

  /**
   * Attempt to add the current view to the image accepting interface for markup
   * by the user.
   */
  void snapImage()
  {
    if (!isHosting())
      return;
    if (imageAcceptor == null)
      return;
    if (!imageAcceptor.isAccessible())
    {
      String title = i18n.getString("AppShareBean.markupInaccessibleTitle");
      String msg = i18n.getString("AppShareBean.markupInaccessibleMsg");

      ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, null, msg,
          title, ModalDialog.ERROR_MESSAGE);
      return;
    }

    if (monitor != null)
    {
      Image image = monitor.getImage();
      if (image == null)
        return;

      ImageAcceptData data = new ImageAcceptData(ImageAcceptData.INSERT_AFTER_CURRENT_SCREEN,
          ImageAcceptData.ORIENTATION_CENTER, ImageAcceptData.SIZE_AS_LOW_AS_DEFAULT);

      data = imageAcceptor.setImage(image, i18n.getString("AppShareBean.markupName",
          new Integer(snapCount++)), data);

      if (!data.success() || data.getException() != null)
      {
        if (data.getException() != null)
        {
          ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT,
            getAppFrame(), i18n.getString("AppShareBean.cantPublishMsg",
            data.getException().getMessage()),
            i18n.getString("AppShareBean.cantPublishTitle"),
            ModalDialog.ERROR_MESSAGE);
        }
        return;
      }
      else
      {
        if (appMod != null)
          appMod.getApplication().showPrimary();

        // Pause and suspend hosting while the snapshot is marked up
        setPaused(true);
        suspendHosting(true);
      }
    }
  }

  void snapImage(int delay)
  {
    delaySnapCount = delay;
    delaySnap.scheduleEvery(1000);
    snapCountdown();
  }

  /**
   *  The button chrome is flashed every second until the snap occurs, then the
   *  original color is restored and the call to snapImage is executed.
   */
  void snapCountdown()
  {
    // Perform the snap if that time is here
    if (delaySnapCount <= 0)
    {
      delaySnap.cancel();
      if (snapToolBkg != null)
        markupTool.setBackground(snapToolBkg);
      if (snapAuxBkg != null)
        auxMarkupBtn.setBackground(snapAuxBkg);
      snapToolBkg = null;
      snapAuxBkg = null;

      // Snap only when the countdown completed
      if (delaySnapCount == 0)
        snapImage();
      delaySnapCount = -1;
      return;
    }

    // Remember the original colors before flashing
    if (snapToolBkg == null)
      snapToolBkg = markupTool.getBackground();

    if (snapAuxBkg == null)
      snapAuxBkg = auxMarkupBtn.getBackground();

    if (delaySnapCount-- % 2 == 0)
    {
      markupTool.setBackground(delaySnapBkg0);
      auxMarkupBtn.setBackground(delaySnapBkg0);
    }
    else
    {
      markupTool.setBackground(delaySnapBkg1);
      auxMarkupBtn.setBackground(delaySnapBkg1);
    }
  }

// Inner Classes --------------------------------------------------------------

  /**
   * A keystroke that the host discards from remote control input.
   */
  class FilterKey implements IntKeyedCollection.Element,
      Cloneable
  {
    int keycode = 0;
    int keymods = 0;

    /**
     * internal convenience constructor
     */
    FilterKey()
    {
    }

    FilterKey(int code, int mods)
    {
      keycode = code;
      keymods = mods;
    }

    /**
     * Clone the currently set fields.
     */
    public Object clone()
    {
      return new FilterKey(keycode, keymods);
    }

    /**
     * Return a value that will uniquely identify this object to an
     * IntKeyedCollection instance.
     */
    public int getKey()
    {
      return (keymods << 16) | keycode;
    }

    /**
     * Return a brief description of the key combination this instance is
     * intended for.
     */
    public String toString()
    {
      return Platform.getKeystrokeText(keycode, keymods);
    }

    /**
     * Returns true if the key code has been set.
     */
    public boolean isValid()
    {
      return keycode != 0;
    }

    /**
     * Encode the fields of this instance so that they can be restored.
     */
    String encodeProperty()
    {
      return new StringBuffer()
          .append(keycode)
          .append("|").append(keymods)
          .toString();
    }

    /**
     * Restore the values from the provided encoded property value.
     */
    void decodeProperty(String prop)
    {
      keycode = 0;
      keymods = 0;

      int pos = prop.indexOf("|");

      if (pos > 0)
      {
        keycode = Integer.parseInt(prop.substring(0, pos));
        keymods = Integer.parseInt(prop.substring(pos + 1));
      }
    }

    /**
     * Display the keystroke configuration dialog and update this instance
     * if the user confirms.
     */
    boolean showConfigureDialog(Component parent)
    {
      KeyConfigPanel content = new KeyConfigPanel(keycode, keymods);

      int which = ModalDialog.showOptionDialog(parent, content,
          i18n.getString("AppShareBean.FilterKey.configTitle"),
          ModalDialog.OK_CANCEL_OPTION, ModalDialog.PLAIN_MESSAGE, null,
          null, null, content.getPrimaryComponent());
      if (which != ModalDialog.OK_OPTION)
        return false;

      keycode = content.getKeyCode();
      keymods = content.getKeyModifiers();
      return true;
    }
  }

  /**
   * This class constitutes the menu item used to send virtual keystrokes
   * to the host.
   */
  private static class KeySendMenuItem extends JMenuItem
      implements ActionListener
  {
    SimulatedKeyStroke key;
    private final AppShareBean bean;

    KeySendMenuItem(AppShareBean bean, int code, int mods)
    {
      this(bean, new SimulatedKeyStroke(code, mods));
    }

    KeySendMenuItem(AppShareBean bean, SimulatedKeyStroke key)
    {
      super(key.getKeystroke());
      this.bean = bean;
      this.key = key;
      addActionListener(this);
    }

    public void actionPerformed(ActionEvent ev)
    {
      fireKey();
    }

    /**
     * Convenience method for non-button activation of this item.
     */
    public void fireKey()
    {
      bean.simulateKey(this, key.getKeyCode(), key.getKeyModifiers());
    }
  }

  private static final class ChallengeRec
  {
    long expires = 0L;
    byte[] seedVector = null;

    ChallengeRec(byte[] seed)
    {
      seedVector = seed;
      expires = System.currentTimeMillis() + (5 * 60 * 1000);
    }

    boolean isExpired()
    {
      return System.currentTimeMillis() > expires;
    }
  }
}
