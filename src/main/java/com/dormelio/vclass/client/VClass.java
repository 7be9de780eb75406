package com.dormelio.vclass.client;

import com.dormelio.browser.BrowserPane;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.MacWindowFix;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.compatibility.attendeeService.SwingCaptureFrame;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ContextMenuListener;
import com.dormelio.groupware.EventLogDialog;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModularAppSizeNegotiator;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.ParticipantInfoManager;
import com.dormelio.groupware.SessionModule;
import com.dormelio.groupware.imps.LayoutAPI;
import com.dormelio.gui.CCheckBoxMenuItem;
import com.dormelio.gui.CMenu;
import com.dormelio.gui.CMenuItem;
import com.dormelio.gui.CSortedMenu;
import com.dormelio.gui.HotKeyDialog;
import com.dormelio.gui.HotKeyMgr;
import com.dormelio.gui.LabeledBorder;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.Mnemonic;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.ProxyDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformApp;
import com.dormelio.platform.PlatformTheme;
import com.dormelio.util.BrowserUtil;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugDialog;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ExTRA;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.ThreadDump;
import com.dormelio.util.TimerResolution;
import com.dormelio.util.URLString;
import com.dormelio.util.VersionManager;
import com.dormelio.vclass.VClassFlags;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.plaf.InternalFrameUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.plaf.metal.MetalLookAndFeel;

////////////////////////////////////////////////////////////////////////////////
//
//  VClass is the main virtual classroom interface.  It provides the overall
//  framework, and loads a set of installable modules which provide the real
//  features of the virtual classroom.
//
////////////////////////////////////////////////////////////////////////////////

public class VClass
  extends SwingCaptureFrame
  implements InternalFrameListener, ContextMenuListener, ModularApp, PlatformApp
{

/**
 * Evaluated once at class load. When false, toggleAuxiliary treats a visible controller as already
 * on top and returns to the main window instead of trying to raise it, and showAuxiliary skips the
 * raise.
 */
private static final boolean CAN_RAISE_WINDOWS =
  (Platform.getPlatform() != 2);

private static final boolean ENABLE_STATUS_LOCK_VIEW = false;

private static byte DOCK_NONE  = 0;
private static byte DOCK_LEFT  = -1;
private static byte DOCK_RIGHT = 1;

/**
 * Used only when the screen is larger in both directions. A 1024x768 screen gets 940x705, while an
 * 800x600 screen gets 800x600, which is later trimmed by 54 pixels each way if no saved bounds
 * apply.
 */
private static final int DEFAULT_WIDTH                = 940;
private static final int DEFAULT_HEIGHT               = 705;

/**
 * Item types for the built-in framework menu items, passed with location 1. They lie above the
 * module item types 1 to 9 handled in the same switch, so the two sets never collide.
 */
private static final int UI_FRAMEWORK_FILE_ITEM       = 1001;
private static final int UI_FRAMEWORK_SESSION_ITEM    = 1002;
private static final int UI_FRAMEWORK_VIEW_ITEM       = 1003;
private static final int UI_FRAMEWORK_TOOLS_ITEM      = 1004;
private static final int UI_FRAMEWORK_CONFIG_ITEM     = 1005;
private static final int UI_FRAMEWORK_HELP_ITEM       = 1006;

/** Application-specific (brandable) i18n resources */
I18n i18n = new I18n(this);

/** Application-specific (brandable) non-i18n resources */
I18n branding = null;

/** A common PlatformTheme to apply to the entire UI */
static PlatformTheme theme = new PlatformTheme();

/**
 * Kinds used in LoadInfo. Session and participant modules must appear exactly once in the load
 * list or the program exits. Only normal modules may fail to load and be skipped. The framework
 * kind is used only for the built-in module.
 */
private static final byte MOD_TYPE_NORMAL = 0;
private static final byte MOD_TYPE_SESSION = 1;
private static final byte MOD_TYPE_PARTICIPANT = 2;
private static final byte MOD_TYPE_FRAMEWORK = 3;

// Standard layout names
private static final String STD_LAYOUT = "std";
private static final String WIDE_LAYOUT = "wide";
private static final String TALL_LAYOUT = "tall";
private static final String MIN_LAYOUT = "min";
private static final String FLAT_LAYOUT = "flat";
private static final String DOCK_LEFT_LAYOUT = "dockLeft";
private static final String DOCK_RIGHT_LAYOUT = "dockRight";
private static final String WHITEBOARD_LAYOUT = "whiteboard";

// Application properties file name.
private static final String PROP_FILE_NAME = ".vclass.props";

// Properties used to save and restore application state
private static final String APP_BOUNDS_PROP   = "vclass.bounds";
/**
 * Written as "horizontal" or "vertical" on quit, and read back only when the view starts unlocked.
 */
private static final String APP_TOOL_ORIENTATION = "vclass.toolbarOrientation";
private static final String LAST_VERSION_PROP = "vclass.lastVersion";
private static final String PROXY_PROP        = "vclass.proxyOverride";
/**
 * Read only when LAYOUT_PROP is absent and never written, so once a layout has been chosen this
 * value no longer matters.
 */
private static final String OLD_LAYOUT_PROP   = "vclass.layout";
private static final String LAYOUT_PROP       = "vclass.layoutName";
private static final String LAYOUT_LOCKED_PROP = "vclass.layoutLocked";
/**
 * Any stored value other than COMMON_THEME selects the platform theme. A missing value means
 * common.
 */
private static final String THEME_PROP        = "vclass.theme";
private static final String COMMON_THEME      = "common";
private static final String PLATFORM_THEME    = "platform";

/** Localized title prefix to use for application window. */
private static String TitlePrefix = null;

/** Flag to track whether the License Agreement has been accepted. */
static boolean licenseAccepted = false;

// The most recently created instance.
private static VClass instance = null;

/**
 * The instance is set only after the constructor has built the UI and loaded the modules, so this
 * returns null while modules are being loaded and configured.
 */
public static VClass getInstance()
{
  return instance;
}

// Various UI icons.
ImageIcon appIcon;
ImageIcon menuDropIcon;
ImageIcon showMainIcon;

JMenuBar  menuBar  = new JMenuBar();

JMenu     menuFile = new CMenu();
JMenuItem filePrintSetup = new CMenuItem();
CSortedMenu  fileNew   = new CSortedMenu();
CSortedMenu  filePrint = new CSortedMenu();
CSortedMenu  fileSave  = new CSortedMenu();
CSortedMenu  fileOpen  = new CSortedMenu();
JMenuItem menuFileExit = new CMenuItem();

JMenu     menuSession = new CMenu();

JMenu     menuView         = new CMenu();
JCheckBoxMenuItem viewLocked = new CCheckBoxMenuItem();
JCheckBox viewStatusLocked = new JCheckBox();
JMenu     layoutSubmenu    = new CMenu();
JMenuItem showAuxConItem   = new CMenuItem();

ModuleMenu menuTools = new ModuleMenu();

CSortedMenu menuWindow = new CSortedMenu();

JMenuItem menuHelpDebug     = new CMenuItem();

JMenuItem toolsProxy  = new CMenuItem();
JMenuItem toolsHotKey = new CMenuItem();
ButtonGroup speedGroup = new ButtonGroup();

JMenu     menuHelp = new CMenu();
JMenuItem menuChairHelp = new CMenuItem();
JMenuItem menuParticipantHelp = new CMenuItem();
JMenuItem menuHelpSupport = new CMenuItem();
JMenuItem menuHelpAbout = new CMenuItem();

JMenu themeSubmenu = new CMenu();
JCheckBoxMenuItem commonTheme = new CCheckBoxMenuItem();
JCheckBoxMenuItem platformTheme = new CCheckBoxMenuItem();

// Context menu for participant list or whiteboard.
JPopupMenu   contextMenu = new JPopupMenu();

// Available themes for the UI
ButtonGroup themeGroup = new ButtonGroup();

// Application toolbar.
VClassToolPanel toolPanel = null;
/**
 * Session tools (toolbar types 8 and 9) sit at the left end of the toolbar, and nSessionTools is
 * both their count and the index where the next one goes. Session action items (menu type 8) sit
 * at the top of the session menu, with framework session items right after them.
 */
int nSessionTools = 0;
int nSessionActionItems = 0;
int nSessionFrameworkItems = 0;

// Layout selection icon/button
JButton currentLayoutBtn = new JButton();
/**
 * Holds one entry per available layout, added in availableLayouts order once the layouts are
 * defined.
 */
JPopupMenu layoutMenu = new JPopupMenu();
JButton layoutMenuBtn = new JButton();


/** Flag to track whether the view is locked into the default positions.  If
    this flag is set, module locations are saved separately from the view
    mode, and restored when moving back into locked mode. */
boolean isLocked = false;

/** Flag set to interact with initial layout. */
boolean forceInitialLayout = false;

/** A flag indicating the current docking mode ('N', 'L' or 'R'). */
char dockMode = 'N';

/** The pre-docking window location. */
Rectangle undockedSize = null;


// Structures for layouts and layout management.
JDesktopPane layers = new JDesktopPane();
BorderLayout borderLayout1 = new BorderLayout();

// Structures to track and manage modules.
ArrayList loadList = new ArrayList();
/**
 * Keyed by the Module instance itself. Every access that iterates over or changes the map
 * synchronizes on it. Iteration follows hash order, not load order, which is why ModInfo carries
 * loadOrder.
 */
HashMap modules = new HashMap();  // MAPS Module => ModInfo
SessionModule session = null;

// Application components.
JFrame contentPane = new JFrame();
/**
 * Stays false while the modules start, then is switched on for all of them once StartUI has
 * started every module.
 */
boolean nonlinear = false;
/**
 * Always the branded file name, so settings read from the fallback file are written back under the
 * branded name on quit.
 */
File propFile = null;
Properties props = new Properties();
Client client = null;
ClientList clients = null;
ApplicationBean active = null;
PrinterJob printJob = null;
PageFormat pageFormat = null;


// Support for the application splash screen.
VClassSplash splash = null;
/**
 * Five fixed progress steps (preferences, images, menus, toolbar, layout), plus one per module in
 * the load list, which setup adds.
 */
int nStartupActions = 5;
int startupAction = 0;

// Support for the application status box (at the bottom of the window).
JPanel statusPanel    = new JPanel();
BorderLayout statusLayout = new BorderLayout();
FlowLayout statusItemLayout = new FlowLayout();
FlowLayout statusModuleLayout = new FlowLayout();
JPanel statusItems    = new JPanel();
JPanel statusModules  = new JPanel();

// The participant manager provides the list of participants, along with an
// extensible set of columns showing various details for each participant.
ParticipantInfoManager participantList = null;
VClassLayoutMgr layoutMgr = null;

// Predefined layout definitions.
HashMap layouts = new HashMap(); // MAPS name => LayoutInfo
/**
 * Keeps layout names in definition order, which sets the menu order. The layouts map has the same
 * keys but no order.
 */
ArrayList availableLayouts = new ArrayList();
LayoutInfo currentLayout = null;

// Support for defining and managing user hot keys.
HotKeyMgr hotKeyMgr = new HotKeyMgr();

// Support for the thread dump action.  This is only registered if it is
// enabled, and stack dumps are supported under the VM in use.
ManagedHotKey dumpHotKey = null;

// Application about box.
VersionManager verMgr = VersionManager.getInstance();
VClassAbout aboutBox = null;

// Flag used to assure that the program is only quit once when the quit method
// is called.
volatile boolean quitting = false;

// Handles the Auxiliary Content/Controller
AuxiliaryController auxcon = null;

JButton showMainWindowBtn = new JButton();
int auxconState = ModuleUIStatusEvent.STATE_CLOSED;
/**
 * Recorded when the main window loses activation on Java 1.5+, so the next activation can switch
 * to the auxiliary controller. isShown also falls back to it when frame state can't be queried.
 */
boolean mainIconified = false;

// The state of the frame before showing the auxillary controller, used to
// restore the old state.
int mainFrameState = Frame.NORMAL;

/**
 * Set by the -layout argument. It forces locked mode at start and keeps the lock setting from
 * being written to the settings file.
 */
private String forcedLayoutName = null;

/**
 * Set by -nonPersistent. doQuit then skips writing the settings file, though modules still save
 * into the in-memory properties.
 */
private boolean nonPersistent = false;

//****************************************************************************
// A simple memory usage indicator
//****************************************************************************

JButton memoryLabel = new JButton();

/**
 * True only for that one OS code on JRE versions from 1.4.1_01-40 up to, but not including,
 * 1.4.2_05-141.4. When true, getBounds and getLocation report the on-screen location instead of
 * the stored one.
 */
private static final boolean MAC_GET_LOC_BUG =
    Platform.getOS() == 202 &&
    Platform.checkJREVersion("1.4.1_01-40+") &&
    !Platform.checkJREVersion("1.4.2_05-141.4+");

/**
 * Status-box button that shows memory use while the MEMORY debug flag is on, and follows the flag
 * in both directions. Clicking it asks for a garbage collection.
 */
class MemoryMonitor extends JButton
  implements PropertyChangeListener
{
  private LightweightTimer timer = null;
  private Module module = null;

  public MemoryMonitor(Module module)
  {
    this.module = module;
    setText("0/0");
    setFocusPainted(false);
    setBorderPainted(false);
    setMargin(new Insets(0, 0, 0, 0));
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // The collection runs on its own thread after a half-second pause, so the click handler
        // returns at once. The thread is a daemon, so it never keeps the VM alive.
        Thread thread = new Thread() {
          public void run() {
            try {
              Thread.sleep(500);
            } catch (InterruptedException ix) {
            }
            Platform.gcMemory();
          }
        };
        thread.setDaemon(true);
        thread.start();
      }
    });
    // Created idle. It runs only between install and remove, refreshing the text every 2000 ms.
    timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
      new Runnable() {
        public void run() {
          setText(Platform.getMemoryStatus());
        }
      });

    // The listener is added first, so a later flag change still adds or removes the item even when
    // the button starts hidden.
    VClassFlags.MEMORY.addPropertyChangeListener(this);
    if(VClassFlags.MEMORY.show())
      install();
  }

  /**
   * Stops following the flag. The button is disabled only if it is still present in the status
   * box.
   */
  public void shutdown()
  {
    VClassFlags.MEMORY.removePropertyChangeListener(this);
    timer.cancel();
    if(module.getApplication().isInterfaceItemVisible(module, this))
      disable();
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    check();
  }

  private void check()
  {
    if(VClassFlags.MEMORY.show())
      install();
    else
      remove();
  }

  /**
   * Location 4 is the status box, where new items always go in at index 0. The text is filled in
   * at once, so it is current before the first timer tick.
   */
  private void install()
  {
    ModularApp app = module.getApplication();
    app.addInterfaceItem(module, ModularApp.UI_STATUS_BAR, ModularApp.UI_MONITOR_ITEM, this);
    setText(Platform.getMemoryStatus());
    timer.scheduleEvery(2000L);
  }

  /**
   * Clears the text as well as stopping the timer, so a reinstall starts from fresh data.
   */
  private void remove()
  {
    ModularApp app = module.getApplication();
    app.removeInterfaceItem(module, ModularApp.UI_STATUS_BAR, ModularApp.UI_MONITOR_ITEM, this);
    setText("");
    timer.cancel();
  }
}

//****************************************************************************
// Layout Plugin API
//****************************************************************************

class LayoutIMP implements LayoutAPI
{
  /**
   * Exposes the layouts to plug-ins through LayoutAPI. Names are the internal layout keys. Every
   * query except isLayoutValid throws IllegalArgumentException for an unknown name.
   */
  String provider;

  LayoutIMP(String provider)
  {
    this.provider = provider;
  }

  public String[] getLayouts()
  {
    return (String[])availableLayouts.toArray(new String[availableLayouts.size()]);
  }

  /**
   * currentLayout is set only by initialLayout or a later layout change, so this must not be
   * called before then.
   */
  public String getCurrentLayout()
  {
    return currentLayout.name;
  }

  public boolean isLayoutValid(String layout)
  {
    return layouts.containsKey(layout);
  }

  public String getDisplayName(String layout)
  {
    if(!layouts.containsKey(layout))
      throw new IllegalArgumentException("Invalid layout name: "+layout);
    return getLayoutInfo(layout).localName;
  }

  public ImageIcon getLayoutIcon(String layout)
  {
    if(!layouts.containsKey(layout))
      throw new IllegalArgumentException("Invalid layout name: "+layout);
    return getLayoutInfo(layout).smallIcon;
  }

  public String getToolTip(String layout)
  {
    if(!layouts.containsKey(layout))
      throw new IllegalArgumentException("Invalid layout name: "+layout);
    return getLayoutInfo(layout).tip;
  }

  /**
   * Same effect as picking the layout from the menu: it becomes current, its name is stored in the
   * settings, and any docking change applies.
   */
  public void applyLayout(String layout)
  {
    if(!layouts.containsKey(layout))
      throw new IllegalArgumentException("Invalid layout name: "+layout);
    getLayoutInfo(layout).actionPerformed(null);
  }

  /**
   * Only the docked layouts are marked unmoveable, so only they report locked positions.
   */
  public boolean isPositionLocked(String layout)
  {
    LayoutInfo li = getLayoutInfo(layout);
    if(li == null)
      throw new IllegalArgumentException("Invalid layout name: "+layout);
    return !li.layout.isMoveable();
  }

  public boolean isContentAreaHidden(String layout)
  {
    LayoutInfo li = getLayoutInfo(layout);
    if(li == null)
      throw new IllegalArgumentException("Invalid layout name: "+layout);
    return li.layout.getHideContentArea();
  }

  public int getToolbarOrientation(String layout)
  {
    LayoutInfo li = getLayoutInfo(layout);
    if(li == null)
      throw new IllegalArgumentException("Invalid layout name: "+layout);
    return li.layout.getToolBarOrientation();
  }

  public String getProvider()
  {
    return provider;
  }

  public byte getTier()
  {
    return 32;
  }
}

//****************************************************************************
// Main application code (normally in the constructor).
//****************************************************************************

public VClass(VClassSplash screen, ArrayList moduleList, ArrayList args,
              I18n branding)
{
  // Closing goes through processWindowEvent and doQuit, which lets modules refuse. The default
  // close would bypass that.
  setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  EventLogDialog.setFrame(this, "Client");

  this.branding = branding;
  verMgr.registerComponent(this);

  // Static, so the first instance's branding fixes the title prefix for the whole process.
  if(TitlePrefix == null)
    TitlePrefix = branding.getString("VClass.titlePrefix");
  // The window stays disabled through construction and module startup. start() re-enables it once
  // the startup work has run on the event queue.
  setEnabled(false);

  // The caller's list is used directly. setup counts its entries for the progress bar.
  loadList = moduleList;
  splash = screen;

  // Instantiate the auxiliary controller
  if(Platform.getOS() != 201)
  {
    // auxcon stays null on that OS code. Every auxiliary method then does nothing or returns
    // false.
    auxcon = new AuxiliaryController(this);
  }

  // Perform basic application setup.
  setup();

  // Register the thread stack dump hot key if supported.
  if(ThreadDump.isAvailable())
  {
    // The dump hot key is registered the first time the DEBUG flag is on, now if the flag is
    // already on, and the listener below enables and disables it in step with the flag.
    if(VClassFlags.DEBUG.show())
    {
      dumpHotKey =
        hotKeyMgr.register(
          "vclass.threadDumpKey",
          "Write thread stack traced to the log.",
          new Runnable()
          {
            public void run()
            {
              ThreadDump.print();
            }
          },
          KeyEvent.VK_T,
          InputEvent.ALT_MASK|InputEvent.CTRL_MASK
        );
    }
    VClassFlags.DEBUG.addPropertyChangeListener(
      new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent ev)
        {
          if(VClassFlags.DEBUG.show())
          {
            if(dumpHotKey == null)
            {
              dumpHotKey =
                hotKeyMgr.register(
                  "vclass.threadDumpKey",
                  "Write thread stack traced to the log.",
                  new Runnable()
                  {
                    public void run()
                    {
                      ThreadDump.print();
                    }
                  },
                  KeyEvent.VK_T,
                  InputEvent.ALT_MASK|InputEvent.CTRL_MASK
                );
            }
          }
          if(dumpHotKey != null)
            dumpHotKey.setEnabled(VClassFlags.DEBUG.show());
        }
      }
    );
  }

  // Set up the user interface and load/install modules.  If the UI setup
  // fails, there is nothing to be done about it, all that remains is to
  // report an error.
  try
  { jbInit();
  }
  catch(Exception e)
  { Debug.exception(this, "VClass", e, true);
  }

  // Capture a static reference to this instance.
  instance = this;

  // Process command line arguments.
  for(Iterator i = args.iterator(); i.hasNext(); )
  {
    // Each argument is offered to the modules, in hash order, until one accepts it. Modules get
    // the iterator too, so they can consume the values that follow their option.
    String arg = (String)i.next();
    boolean processed = false;

    // First loop through the modules and present them any arguments.
    // Once an argument is processed there is no need to send it to any
    // other module.
    try
    {
      Debug.lockEnter(this, "VClass", "modules", modules);
      synchronized(modules)
      {
        for(Iterator m = modules.values().iterator(); !processed && m.hasNext(); )
        {
          ModInfo info = (ModInfo)m.next();
          processed = info.module.checkArgument(arg, i);
        }
      }
      Debug.lockLeave(this, "VClass", "modules", modules);
    }
    catch(Exception ex)
    {
      if(VClassFlags.MODULE.show())
        Debug.exception(this, "<init>", ex, true, "during arg check");
      // The splash is hidden first so it cannot sit over the error dialog. A module exception
      // exits with status 1, an unrecognised argument with status 2.
      if(splash.isShowing())
        splash.setVisible(false);
      ModalDialog.showMessageDialog(this,
        ex.getMessage(),
        i18n.getString("VClass.badArgTitle"),
        JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }

    // If no module handled the argument, process here.
    if(!processed && !processVClassArgs(arg, i))
    {
      if(splash.isShowing())
        splash.setVisible(false);
      ModalDialog.showMessageDialog(this,
        i18n.getString("VClass.unknownArg", arg),
        i18n.getString("VClass.badArgTitle"),
        JOptionPane.ERROR_MESSAGE);
      System.exit(2);
    }
  }

  // Track window moves and resizes for the layout manager.
  addComponentListener(new ComponentAdapter()
  {
    public void componentResized(ComponentEvent ev)
    {
      layoutMgr.resize();
    }
    public void componentMoved(ComponentEvent ev)
    {
      layoutMgr.resize();
    }
  });

  // Pass main window state changes on to the modules.
  addWindowListener(new WindowAdapter()
  {
    public void windowIconified(WindowEvent ev)
    {
      // Iconifying is reported as unavailable. The state 1 sent on deiconify is translated per
      // container by fireMainStatusEvents.
      fireMainStatusEvents(ModuleUIStatusEvent.STATE_ICONIFIED, false);
    }

    public void windowDeiconified(WindowEvent ev)
    {
      fireMainStatusEvents(ModuleUIStatusEvent.STATE_SHOWN, true);
    }

    public void windowActivated(WindowEvent ev)
    {
      fireMainStatusEvents(ModuleUIStatusEvent.STATE_ACTIVE, true);
    }

    public void windowDeactivated(WindowEvent ev)
    {
      fireMainStatusEvents(ModuleUIStatusEvent.STATE_INACTIVE, true);
    }
  });
  // Only on Java 1.5+: if the main window was iconified when it last lost activation, activating
  // it again brings up the auxiliary controller instead.
  if(Platform.checkJavaVersion("1.5+"))
  {
    addWindowListener(new WindowAdapter()
    {
      public void windowActivated(WindowEvent ev)
      {
        if(mainIconified)
          showAuxiliary();
      }

      public void windowDeactivated(WindowEvent ev)
      {
        mainIconified = (Compatibility.getFrameState(VClass.this) == Frame.ICONIFIED);
      }
    });
  }
}


/**
 * Handles any VClass-specific command-line arguments.  If an argument is not
 * processed here, it is assumed to belong to a module.
 */

private boolean processVClassArgs(String arg, Iterator argIterator)
{
  // Returns false for anything unrecognised, which the constructor treats as a fatal bad argument.
  // -layout consumes the next argument as the layout name.
  boolean          processed = false;

  // Force a particular layout for this session.
  if(arg.equals("-layout") && argIterator.hasNext())
  {
    forcedLayoutName = (String)argIterator.next();
    processed = true;
  }

  // Handle a flag to not persist any properties on shutdown
  else if(arg.equals("-nonPersistent"))
  {
    nonPersistent = true;
    processed = true;
  }

  // Return status of indeterminate argument.
  return processed;
}

/**
 * Reads the settings and applies those that must take effect before the UI is built: proxy, theme
 * and hot key storage. Runs before jbInit, which reads saved bounds from props.
 */
private void setup()
{
  String home = System.getProperty("user.home");
  String propName;
  String proxy = null;

  // The name of the settings file comes from the branding resources so that
  // it isn't tied to the brand name.
  try
  {
    // Any failure to get the branded name, including a missing resource, falls back to the default
    // file name.
    propName = branding.getString("VClass.settings");
  }
  catch(Throwable t)
  {
    propName = PROP_FILE_NAME;
  }
  // One progress step per listed module.
  if(loadList != null)
    nStartupActions += loadList.size();

  // Attempt to load saved application settings, falling back to the default
  // settings file name.
  if(home != null)
  {
    progress(i18n.getString("VClass.statusLoadingPrefs"));

    try
    {
      // Later writes always go to this branded file, even if the read below used the fallback.
      propFile = new File(home, propName);
      File inPropFile = propFile;
      // Falls back to the default file name when no branded file exists yet. Read errors are
      // ignored, leaving defaults in place.
      if(!inPropFile.exists())
        inPropFile = new File(home, PROP_FILE_NAME);
      if(inPropFile.exists())
      {
        FileInputStream propStream = new FileInputStream(inPropFile);
        props.load(propStream);
        propStream.close();
      }
    }
    catch(Exception ex)
    {
    }
  }

  // Process a proxy server override setting (if any) immediately so that
  // it can be used for subsequent operations.  Users may also configure
  // this via a configuration dialog.
  if((proxy = props.getProperty(PROXY_PROP)) != null)
  {
    // Applied before anything uses the network. A malformed value is reported, and the program
    // continues with no override.
    try
    {
      URLString proxyURL = new URLString(proxy);
      ProxyDialog.applyProxy(proxyURL);
    }
    catch(MalformedURLException ex)
    {
      ModalDialog.showMessageDialog(
        this,
        i18n.getString("VClass.badProxySpec",
          proxy,
          ex.getMessage()),
        i18n.getString("VClass.badProxyTitle"),
        JOptionPane.ERROR_MESSAGE
      );
    }
  }
  // Only the platform theme needs applying here, since the common theme is already the default
  // theme.
  if(props.getProperty(THEME_PROP, COMMON_THEME).equals(COMMON_THEME))
    commonTheme.setSelected(true);
  else
  { platformTheme.setSelected(true);
    setTheme(Platform.getTheme());
  }

  // Let the hot key manager save any changes to user hot keys back into
  // the property list.
  hotKeyMgr.setPropertyStore(props);

  // Enable window events so that processWindowEvent is called.
  enableEvents(AWTEvent.WINDOW_EVENT_MASK);
}

/**
 * Tests only the top-left and bottom-right pixels of r2. For r2 = (10, 10, 100, 50) the points
 * checked are (10, 10) and (109, 59).
 */
private boolean containsRect(Rectangle r1, Rectangle r2)
{
  return r1.contains(r2.x, r2.y)
      && r1.contains(r2.x + r2.width - 1, r2.y + r2.height - 1);
}

/**
 * Builds the UI and loads modules in a fixed order: session module, participant module, framework
 * module, optional modules, then the layouts that refer to their frames, and finally the window
 * bounds.
 */
private void jbInit() throws Exception
{
  // Size of the default screen only; used to cap the default frame size.
  Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

  // Preview the frame to do pre-initialization of subcomponents that need it.
  addNotify();

  // Create the tool pane manually so it can be referenced in the tools
  // module registration process.
  toolPanel = new VClassToolPanel(branding);

 //Obtain a global print job object
 try
 {
   // Any failure leaves both values null. The print menu items are then never registered, and
   // pageSetup does nothing.
   printJob = PrinterJob.getPrinterJob();
   if(printJob != null)
     pageFormat = printJob.defaultPage();
 }
 catch(Throwable t)
 {
   printJob = null;
   pageFormat = null;
 }

  // Load images and set the icon.
  progress(i18n.getString("VClass.statusLoadingImages"));
  contentPane.setContentPane(layers);
  appIcon = branding.getIcon("VClass.appIcon");
  menuDropIcon = i18n.getIcon("VClass.menuDropIcon");
  showMainIcon = branding.getIcon("VClass.restoreMainIcon");
  // No frame icon is set for platform code 2.
  if(Platform.getPlatform() != 2)
    setIconImage(appIcon.getImage());

  // Provide a last minute sanity check with an adjustment on the frame size
  // to be sure that it will fit on the current screen.
  progress(i18n.getString("VClass.statusLoadingMenus"));

  Dimension frameSize;
  if((screenSize.width > DEFAULT_WIDTH) && (screenSize.height > DEFAULT_HEIGHT))
    frameSize = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
  else
    frameSize = screenSize;
  setSize(frameSize);
  setTitle(TitlePrefix);
  getContentPane().setLayout(borderLayout1);

  // Create and lay out the predefined layouts.  The order in which these are
  // defined sets the order of the dialog items, and the default of the
  // layout.
  layoutMgr = new VClassLayoutMgr(this, toolPanel, statusPanel);

  // Theme selection is only offered with the Metal look and feel.
  if(UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
  {
    themeSubmenu.setText(i18n.getString("VClass.themeMenu"));
    commonTheme.setText(i18n.getString("VClass.commonTheme"));
    commonTheme.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          if(commonTheme.isSelected())
            setTheme(new PlatformTheme());
        }
      });
    platformTheme.setText(i18n.getString("VClass.platformTheme"));
    platformTheme.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          if(platformTheme.isSelected())
            setTheme(Platform.getTheme());
        }
      });
    themeGroup.add(commonTheme);
    themeGroup.add(platformTheme);
    themeSubmenu.add(commonTheme);
    themeSubmenu.add(platformTheme);
  }

  viewLocked.setText(i18n.getString("VClass.lockedMenu"));
  viewLocked.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent e)
      {
        setViewLocked(viewLocked.isSelected());
      }
    });

  // The checkbox only forwards its state to viewLocked, whose item listener performs the lock
  // change, so both controls go through one path.
  viewStatusLocked.setText(i18n.getString("VClass.lockedMenu"));
  viewStatusLocked.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        viewLocked.setSelected(viewStatusLocked.isSelected());
      }
    });

  // Each layout's columns are defined in order. Where the first values are fractions, they add up
  // to 1.0: 0.30 + 0.70 for standard, 0.25 + 0.25 + 0.50 for wide.
  VClassLayout stdLayout   = new VClassLayout();
  VClassLayout wideLayout  = new VClassLayout();
  VClassLayout tallLayout  = new VClassLayout();
  VClassLayout flatLayout  = new VClassLayout();
  VClassLayout minLayout   = new VClassLayout();
  VClassLayout leftLayout  = new VClassLayout();
  VClassLayout rightLayout = new VClassLayout();
  VClassLayout whiteboardLayout = new VClassLayout();

  // Standard layout.
  stdLayout.setHideContentArea(false);
  stdLayout.setToolBarOrientation(SwingConstants.HORIZONTAL);
  stdLayout.addColumn(0.30f, 1.0f);
  stdLayout.addColumn(0.70f, 1.0f);
  // Every layout goes into both availableLayouts and layouts under the same name. LayoutInfo loads
  // resources built from that name, so a new layout needs VClass.<name>LayoutMenu,
  // SmallLayoutIcon, LayoutIcon and LayoutTip keys.
  availableLayouts.add(STD_LAYOUT);
  layouts.put(STD_LAYOUT, new LayoutInfo(STD_LAYOUT, stdLayout, 'N'));

  // Wide layout.
  wideLayout.setHideContentArea(false);
  wideLayout.setToolBarOrientation(SwingConstants.HORIZONTAL);
  wideLayout.addColumn(0.25f, 1.0f);
  wideLayout.addColumn(0.25f, 1.0f);
  wideLayout.addColumn(0.50f, 1.0f);
  availableLayouts.add(WIDE_LAYOUT);
  layouts.put(WIDE_LAYOUT, new LayoutInfo(WIDE_LAYOUT, wideLayout, 'N'));

  // Tall layout.
  tallLayout.setHideContentArea(false);
  tallLayout.setToolBarOrientation(SwingConstants.HORIZONTAL);
  tallLayout.addColumn(0.50f, -0.40f);
  tallLayout.addColumn(0.50f, -0.40f);
  availableLayouts.add(TALL_LAYOUT);
  layouts.put(TALL_LAYOUT, new LayoutInfo(TALL_LAYOUT, tallLayout, 'N'));

  // Minimal layout.
  minLayout.setHideContentArea(true);
  minLayout.setToolBarOrientation(SwingConstants.VERTICAL);
  minLayout.addColumn(250, 1.0f);
  availableLayouts.add(MIN_LAYOUT);
  layouts.put(MIN_LAYOUT, new LayoutInfo(MIN_LAYOUT, minLayout, 'N'));

  // Flat layout.
  flatLayout.setHideContentArea(true);
  flatLayout.setToolBarOrientation(SwingConstants.HORIZONTAL);
  flatLayout.addColumn(0.50f, 300);
  flatLayout.addColumn(0.50f, 300);
  availableLayouts.add(FLAT_LAYOUT);
  layouts.put(FLAT_LAYOUT, new LayoutInfo(FLAT_LAYOUT, flatLayout, 'N'));

  // The docked layouts exist only where docking is supported, so every later reference to them
  // must sit behind the same check. getLayout fails for a name that is not defined.
  if(Platform.isDockingSupported())
  {
    // Docked layouts.
    leftLayout.setHideContentArea(true);
    leftLayout.setToolBarOrientation(SwingConstants.VERTICAL);
    leftLayout.addColumn(250, 1.0f);
    // Unmoveable is what LayoutIMP reports as a locked position. The dock modes 'L' and 'R' given
    // below are applied by doLayout.
    leftLayout.setMoveable(false);
    availableLayouts.add(DOCK_LEFT_LAYOUT);
    layouts.put(DOCK_LEFT_LAYOUT, new LayoutInfo(DOCK_LEFT_LAYOUT, leftLayout, 'L'));
    rightLayout.setHideContentArea(true);
    rightLayout.setToolBarOrientation(SwingConstants.VERTICAL);
    rightLayout.addColumn(-250, 1.0f);
    rightLayout.setMoveable(false);
    availableLayouts.add(DOCK_RIGHT_LAYOUT);
    layouts.put(DOCK_RIGHT_LAYOUT, new LayoutInfo(DOCK_RIGHT_LAYOUT, rightLayout, 'R'));
  }

  // Whiteboard layout.
  whiteboardLayout.setHideContentArea(false);
  whiteboardLayout.setToolBarOrientation(SwingConstants.HORIZONTAL);
  // The first column gets zero values, and setupLayouts gives the modules placed in it zero
  // weight.
  whiteboardLayout.addColumn(0.0f, 0.0f);
  whiteboardLayout.addColumn(1.0f, 1.0f);
  availableLayouts.add(WHITEBOARD_LAYOUT);
  layouts.put(WHITEBOARD_LAYOUT, new LayoutInfo(WHITEBOARD_LAYOUT, whiteboardLayout, 'N'));

  // Menu creation.
  menuFile.setText(i18n.getString("VClass.fileMenu"));
  menuSession.setText(i18n.getString("VClass.sessionMenu"));
  menuView.setText(i18n.getString("VClass.viewMenu"));
  menuTools.setText(i18n.getString("VClass.toolsMenu"));
  menuWindow.setText(i18n.getString("VClass.windowMenu"));
  menuHelp.setText(i18n.getString("VClass.helpMenu"));

  // Add menus to menu bar & set menu bar.
  menuBar.add(menuFile);
  // The menus start empty here. Items for them are placed later by addInterfaceItem.
  menuBar.add(menuSession);
  menuBar.add(menuView);
  menuBar.add(menuTools);
  menuBar.add(menuWindow);
  menuBar.add(menuHelp);
  setJMenuBar(menuBar);

  getContentPane().add(toolPanel, BorderLayout.WEST);

  // Status box: module status on the left, status items on the right.
  statusPanel.setLayout(statusLayout);
  statusLayout.setVgap(0);
  statusModuleLayout.setAlignment(FlowLayout.LEFT);
  statusModuleLayout.setVgap(2);
  statusModules.setLayout(statusModuleLayout);
  statusModules.setAlignmentX(0.0f);
  statusModules.setAlignmentY(0.0f);
  statusItemLayout.setAlignment(FlowLayout.RIGHT);
  statusItemLayout.setVgap(0);
  statusItems.setLayout(statusItemLayout);
  statusItems.setAlignmentX(0.0f);
  statusItems.setAlignmentY(0.0f);
  // Keeps the status row 24 pixels high even when no items are present.
  statusItems.add(Box.createVerticalStrut(24));
  getContentPane().add(layers, BorderLayout.CENTER);
  // The items sit in a scroll pane with both scroll bars off, so overflow is clipped rather than
  // widening the window. The timer below keeps the right end in view.
  final JPanel scrollContent = new JPanel(new BorderLayout());
  scrollContent.add(statusItems, BorderLayout.CENTER);
  final JScrollPane statusScroller = new JScrollPane(scrollContent,
    JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  statusPanel.add(statusModules, BorderLayout.WEST);
  statusPanel.add(statusScroller, BorderLayout.CENTER);
  if(Platform.getPlatform() == 2)
    statusPanel.add(Box.createHorizontalStrut(20), BorderLayout.EAST);
  getContentPane().add(statusPanel, BorderLayout.SOUTH);

  // Periodically keep the right end of the status items in view.
  LightweightTimer scrollifier = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
    new Runnable()
    {
      public void run()
      {
        // With content 600 wide and a 450-wide viewport, the view moves to x 150 and shows the
        // rightmost 450 pixels. Narrower content gives a negative value, which is clamped to 0.
        int x = scrollContent.getWidth() - statusScroller.getViewport().getWidth();
        statusScroller.getViewport().setViewPosition(new Point(Math.max(0, x), 0));
      }
    });
  scrollifier.scheduleEvery(250L);

  // Load the session module before anything else that might need it.
  loadModules(MOD_TYPE_SESSION, true);

  // The exit item's label key differs on platform code 2.
  menuFileExit.setText(i18n.getString(Platform.getPlatform() == 2 ?
                "VClass.exitMenuMac" : "VClass.exitMenu"));
  menuFileExit.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        fileExit_actionPerformed(e);
      }
    });

  menuChairHelp.setText(i18n.getString("VClass.chairMenu"));
  menuChairHelp.setToolTipText(i18n.getString("VClass.chairTip"));
  menuChairHelp.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        helpChair_actionPerformed(e);
      }
    });

  menuParticipantHelp.setText(i18n.getString("VClass.participantMenu"));
  menuParticipantHelp.setToolTipText(i18n.getString("VClass.participantTip"));
  menuParticipantHelp.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        helpParticipant_actionPerformed(e);
      }
    });

  menuHelpSupport.setText(i18n.getString("VClass.supportMenu"));
  menuHelpSupport.setToolTipText(i18n.getString("VClass.supportTip"));
  menuHelpSupport.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        helpSupport_actionPerformed(e);
      }
    });

  menuHelpAbout.setText(i18n.getString("VClass.aboutMenu"));
  menuHelpAbout.setToolTipText(i18n.getString("VClass.aboutTip"));
  menuHelpAbout.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        helpAbout_actionPerformed(e);
      }
    });

  filePrintSetup.setText(i18n.getString("VClass.pageSetupMenu"));
  filePrintSetup.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        filePrintSetup_actionPerformed(e);
      }
    });

  // The file submenus start hidden.
  filePrint.setVisible(false);
  filePrint.setText(i18n.getString("VClass.printMenu"));

  fileSave.setVisible(false);
  fileSave.setText(i18n.getString("VClass.saveMenu"));

  fileOpen.setVisible(false);
  fileOpen.setText(i18n.getString("VClass.loadMenu"));

  fileNew.setVisible(false);
  fileNew.setText(i18n.getString("VClass.newMenu"));

  toolsProxy.setText(i18n.getString("VClass.proxyConfigMenu"));
  toolsProxy.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        toolsProxy_actionPerformed(e);
      }
    });

  menuHelpDebug.setText(i18n.getString("VClass.debugMessagesMenu"));
  menuHelpDebug.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        toolsDebug_actionPerformed(e);
      }
    });

  toolsHotKey.setText(i18n.getString("VClass.hotKeyConfigMenu"));
  toolsHotKey.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        toolsHotKey_actionPerformed(e);
      }
    });

  // Calculate dimensions required for tool and menu buttons/items
  progress(i18n.getString("VClass.statusLoadingToolbar"));

  currentLayoutBtn.setText(null);
  currentLayoutBtn.setPreferredSize(new Dimension(28, 28));
  currentLayoutBtn.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        layoutMenu.show(currentLayoutBtn, 0, currentLayoutBtn.getHeight());
      }
    }
  );
  layoutMenu = new JPopupMenu();

  layoutSubmenu.setText(i18n.getString("VClass.layouts"));
  // Popup and menu entries follow the order of availableLayouts.
  for(Iterator i = availableLayouts.iterator(); i.hasNext(); )
  {
    LayoutInfo info = getLayoutInfo((String)i.next());
    layoutMenu.add(info.tool);
    layoutSubmenu.add(info.menu);
  }

  layoutMenuBtn.setIcon(menuDropIcon);
  layoutMenuBtn.setText(null);
  layoutMenuBtn.setPreferredSize(new Dimension(13, 13));
  layoutMenuBtn.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        layoutMenu.show(layoutMenuBtn,
          0,
          layoutMenuBtn.getHeight());
      }
    }
  );

  showAuxConItem.setText(i18n.getString("VClass.showAuxConItem"));
  showAuxConItem.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        toggleAuxiliary();
      }
    }
  );

  showMainWindowBtn.setIcon(showMainIcon);
  showMainWindowBtn.setText(null);
  showMainWindowBtn.setToolTipText(i18n.getString("VClass.auxShowMainBtnTip"));
  showMainWindowBtn.addActionListener(
    new ActionListener()
    {
      public void actionPerformed(ActionEvent ev)
      {
        showPrimary();
      }
    }
  );

  // Set up the auxiliary controller popup menu items that are
  // specific to VClass
  if(auxcon != null)
  {
    // Extra entries for the controller's own menu, added only when a controller exists.
    JMenuItem popupItem = new JMenuItem(i18n.getString("VClass.auxReturnMenu"));
    popupItem.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          toggleAuxiliary();
        }
      }
    );
    auxcon.addControllerMenuItem(popupItem);

    popupItem = new JMenuItem(i18n.getString("VClass.auxHideMenu"));
    popupItem.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          hideAuxiliary();
        }
      }
    );
    auxcon.addControllerMenuItem(popupItem);
  }

  // Load the participant module before the other modules.
  loadModules(MOD_TYPE_PARTICIPANT, true);

  // Register built in (framework) UI items.
  loadModule(new FrameworkModule(branding), false, MOD_TYPE_FRAMEWORK);

  // Revalidate the frame after the addition of UI items.
  contentPane.pack();

  // Load any additional non-required modules (if specified).
  loadModules(MOD_TYPE_NORMAL, false);

  // Configure the layouts based on the loaded modules.
  setupLayouts();

  // Set the initial layout/position for the modules.
  Rectangle bounds = getSavedBounds(APP_BOUNDS_PROP);
  // Saved bounds must lie within the combined screen area. Otherwise they are centred on the first
  // screen that is large enough, or, failing that, shrunk onto the widest screen.
  if(bounds != null)
  {
    // Move the saved bounds onto a screen if they are off screen.
    Rectangle allScreens = new Rectangle();
    Rectangle screens[] = Compatibility.getScreenBounds(allScreens);
    if(! containsRect(allScreens, bounds))
    {
      boolean placed = false;
      Rectangle bigScreen = null;

      for(int ix = 0; (ix < screens.length) && !placed; ++ix)
      {
        if(screens[ix].width >= bounds.width &&
           screens[ix].height >= bounds.height)
        {
          // Centring example: a 940x705 window on a 1280x1024 screen at (0, 0) lands at (170,
          // 159).
          bounds.x = screens[ix].x + (screens[ix].width - bounds.width)/2;
          bounds.y = screens[ix].y + (screens[ix].height - bounds.height)/2;
          placed = true;
        }
        else if((bigScreen == null) || (screens[ix].width > bigScreen.width))
          bigScreen = screens[ix];
      }
      if(! placed)
      {
        // bigScreen is null only when there are no screens at all. The default placement below
        // then applies.
        if(bigScreen == null)
          bounds = null;
        else
        {
          // The window is inset 24 pixels and made 54 pixels smaller: a 1280x800 screen at (0, 0)
          // gives (24, 24, 1226, 746). The forced layout then refits the modules to the new size.
          bounds.x = bigScreen.x + 24;
          bounds.y = bigScreen.y + 24;
          bounds.width = bigScreen.width - 54;
          bounds.height = bigScreen.height - 54;
          forceInitialLayout = true;
        }
      }
    }

    // Pull Mac down below the menu bar (if needed).
    if((Platform.getPlatform() == 2) && (bounds != null))
    {
      // The top 22 pixels of the first screen are treated as the menu bar strip.
      Rectangle menuBar = new Rectangle(screens[0]);
      menuBar.height = 22;
      // A window whose top-left corner lies in the strip moves down to the strip's bottom edge and
      // shrinks by the same amount: y 5 on a screen at y 0 becomes 22, with the height reduced by
      // 17.
      if(menuBar.contains(bounds.x, bounds.y))
      {
        int oldY = bounds.y;

        bounds.y = menuBar.y + menuBar.height;
        int dH = bounds.y - oldY;
        if(dH < 0)
          dH = 0;

        bounds.height -= dH;
        forceInitialLayout = true;
      }
    }
  }
  // Without usable saved bounds, the current size is kept within the screen minus 54 pixels and
  // centred: an 800x600 screen gives 746x546 at (27, 27).
  if(bounds != null)
    setBounds(bounds);
  else
  {
    frameSize = getSize();
    if(frameSize.height > screenSize.height - 54)
      frameSize.height = screenSize.height - 54;
    if(frameSize.width > screenSize.width - 54)
      frameSize.width = screenSize.width - 54;
    setLocation(
      (screenSize.width - frameSize.width)/2,
      (screenSize.height - frameSize.height)/2
    );
  }

  // Update visible components to match the current look & feel.
  SwingUtilities.updateComponentTreeUI(this);
}

/**
 * False when hidden or iconified. Older VMs without frame state fall back to mainIconified.
 */
public boolean isShown()
{
  if(!isVisible())
    return(false);
  if(Platform.checkJavaVersion("1.2+"))
  {
    int frameState = Compatibility.getFrameState(this);
    if(frameState == Frame.ICONIFIED)
      return(false);
  }
  else if(mainIconified)
    return(false);
  return(true);
}

/**
 * Sets the current dockMode to a particular dock mode.  This method is used
 * when entering or leaving a layout which calls for a dock mode.
 *
 * @param mode  the mode to set.
 */

final void setDockMode(char mode)
{
  // If the mode is already set then there is nothing to do.
  if(dockMode == mode)
    return;

  if(VClassFlags.DOCK.show())
  { Debug.message(this, "setDockMode", "mode=" + mode + ", prev=" + dockMode);
  }

  // Switch into the new mode if supported, remembering the current dock mode
  // to handle undocking properly.
  try
  { if(mode == 'N')
      Platform.undockFrame(this);
    else
    { if(dockMode != 'N')
        Platform.undockFrame(this);
      // Moving from one docked side to the other undocks first, so the platform only ever docks an
      // undocked frame.
      Platform.dockFrame(this, mode);
    }
    // Updated only when the platform calls succeed. On failure, dockMode keeps its old value and
    // the error is logged.
    dockMode = mode;
  }
  catch(Throwable t)
  { Debug.exception(this, "setDockMode", t, true);
  }
}

/** Returns true if the Auxiliary Controller is available */
public boolean isAuxiliaryAvailable()
{
  return( auxcon != null );
}

/**
 * Hides the auxiliary controller window.
 */
public void hideAuxiliary()
{
  if(auxcon == null)
    return;
  Runnable hideAuxAction = new Runnable()
  {
    public void run()
    {
      int prevState = auxconState;
      if(auxcon.isWindowVisible())
      {
        // The drawer state is read before hiding, so listeners get the state it left.
        prevState = auxcon.getDrawerState();
        auxcon.hideWindow();
      }
      // Listeners hear only of a change into state 12; repeated hides send nothing.
      if(auxconState != ModuleUIStatusEvent.STATE_CLOSED)
      {
        fireModuleUIStatusListener(auxcon.getWindow(), prevState, ModuleUIStatusEvent.STATE_CLOSED, ModuleUIStatusEvent.AUX_CON_ELEMENT, false);
        auxconState = ModuleUIStatusEvent.STATE_CLOSED;
      }
    }
  };
  // The change runs on the event thread, so this may be called from any thread.
  Debug.swingInvokeLater(hideAuxAction);
}

/**
 * Hides the controller and restores the main window, both on the event thread.
 */
public void showPrimary()
{
  hideAuxiliary();
  Runnable showPrimeAction = new Runnable()
  {
    public void run()
    {
      if(Platform.checkJavaVersion("1.2+"))
      {
        int frameState = Compatibility.getFrameState(VClass.this);
        // Clears only the iconified bit, so a maximized window comes back maximized: state 7
        // (MAXIMIZED_BOTH | ICONIFIED) becomes 6.
        Compatibility.setFrameState(VClass.this, frameState & ~Frame.ICONIFIED);
      }
      else if(!isVisible())
      {
        show();
      }
    }
  };
  Debug.swingInvokeLater(showPrimeAction);
}

/**
 * Shows the Auxiliary Controller
 */
public void showAuxiliary()
{
  // Iconifies the main window and shows the controller. On older VMs without frame state, the
  // window is hidden instead.
  if(auxcon == null)
    return;
  if(VClassFlags.AUXCON.show())
  {
    int frmState = Compatibility.getFrameState(this);
    Debug.message(this, "showAuxiliary", "frameState=" + Integer.toHexString(frmState) + "auxConState=" + Integer.toHexString(auxconState));
  }

  if(Platform.checkJavaVersion("1.2+"))
  {
    int prevState = Compatibility.getFrameState(this);
    // Skipped when already iconified, so mainFrameState keeps the state from before the first
    // iconify rather than ICONIFIED. The main window is undocked before it is iconified.
    if(prevState != Frame.ICONIFIED)
    {
      setDockMode('N');
      Compatibility.setFrameState(this, Frame.ICONIFIED);
      mainFrameState = prevState;
    }
  }
  else if(isVisible())
  {
    hide();
  }

  Runnable showAuxAction = new Runnable()
  {
    public void run()
    {
      if(!auxcon.isWindowVisible())
      {
        // Packs before showing so the window opens at its preferred size.
        auxcon.packWindow();
        auxcon.showWindow();
      }
      if(CAN_RAISE_WINDOWS)
        auxcon.raiseWindow();
      // Listeners are notified only when the drawer state actually changed.
      int state = auxcon.getDrawerState();
      if(auxconState != state)
      {
        fireModuleUIStatusListener(auxcon.getWindow(), auxconState, state, ModuleUIStatusEvent.AUX_CON_ELEMENT, true);
        auxconState = state;
      }
    }
  };

  // Show the controller after a short delay.
  LightweightTimer showAuxTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, showAuxAction);
  // The controller appears 250 ms later, on the timer, after the main window has been iconified or
  // hidden.
  showAuxTimer.scheduleIn(250L);
}

/**
 * Four cases: with no controller, the main window is shown; a hidden controller is shown; a
 * controller already on top, or one that can't be raised, gives way to the main window; otherwise
 * the controller is raised.
 */
public void toggleAuxiliary()
{
  // If we're not using an auxiliary window, we can shortcut and
  // just show the main window as if we never left
  if(auxcon == null)
  {
    showPrimary();
  }
  else if(!auxcon.isWindowVisible())
  {
    showAuxiliary();
  }
  else if(auxcon.isWindowOnTop() || !CAN_RAISE_WINDOWS)
  {
    showPrimary();
  }
  else
  {
    auxcon.raiseWindow();
  }
}

/**
 * Sets the ModularApp's auxiliary  content with the specified
 * Component, associating it with the specified Module.  This method
 * will either fail or be ignored in the following cases: <ul> <li>
 * There is no auxiliary facility in this application</li>
 * <li>There is already auxiliary content owned by a module other
 * than the one specified</li></ul>
 *
 * @param module The Module that owns the Component
 * @param item The Component to associate with the module
 */
public void setAuxContent(Module module, Component item)
{
  if(auxcon == null)
    return;
  // Setting the same module and component again is a no-op. Whether another module's content gets
  // replaced is decided by the controller.
  if(!auxcon.isContentProvider(module, item))
    auxcon.setContentProvider(module, item);
}

/**
 * Notifies the auxiliary area it should update its UI
 * to reflect changes made in the associated component.
 *
 * @param module The Module that owns the Component
 * @param item The Component associated with the module
 */
public void updateAuxContent(Module module, Component item)
{
  if(auxcon == null)
    return;
  if(auxcon.isContentProvider(module, item))
    auxcon.updateContent();
}

/**
 * Removes the ModularApp's auxiliary content with the specified
 * Component, associating it with the specified Module.  This method
 * will either fail or be ignored in the following cases: <ul> <li>
 * There is no auxiliary facility in this application</li>
 * <li>There is currently no auxiliary content</li>
 * <li>There is already auxiliary content owned by a module other
 * than the one specified</li>
 * <li>The content specified does not match the current content</li>
 * </ul>
 *
 * @param module The Module that owns the Component
 * @param item The Component to associate with the module
 *
 * @see ModularApp#addInterfaceItem
 */
public void removeAuxContent(Module module, Component item)
{
  if(auxcon == null)
    return;
  if(auxcon.isContentProvider(module, item))
    auxcon.setContentProvider(null, null);
}

/**
 * Returns true if the auxiliary content area is showing
 * (attached to the main window, or in the auxiliary controller)
 *
 * @return True if the auxiliary content area is showing
 *
 */
public boolean isAuxShowing()
{
  if(auxcon == null)
    return(false);
  return(auxcon.isWindowVisible());
}

/**
 * Returns true if we have content to display in the auxiliary window
 *
 * @return True if a component with auxiliary content is registered
 *
 */
public boolean isAuxContentInUse()
{
  if(auxcon == null)
    return(false);
  return(auxcon.hasContentProvider());
}

/**
 * Sets the default platform theme used  by various Swing components.
 *
 * @param newTheme  the new theme to set
 */
void setTheme(PlatformTheme newTheme)
{
  // Returns without change when the current look and feel isn't Metal, since the cast fails.
  MetalLookAndFeel laf;

  try
  { laf = (MetalLookAndFeel)UIManager.getLookAndFeel();
  }
  catch(Throwable t)
  { return;
  }
  theme = newTheme;
  MetalLookAndFeel.setCurrentTheme(theme);

  // Re-installing the same look-and-feel instance makes the new theme's colours take effect.
  // Failures are ignored.
  try
  { UIManager.setLookAndFeel(laf);
  }
  catch(Throwable e){}
  SwingUtilities.updateComponentTreeUI(this);

  // The tree update above only reaches components attached to this frame. Popups, the splash, and
  // module frames, panels and components that are currently detached are updated one by one.
  SwingUtilities.updateComponentTreeUI(contextMenu);
  SwingUtilities.updateComponentTreeUI(layoutMenu);
  SwingUtilities.updateComponentTreeUI(splash);
  synchronized(modules)
  {
    for(Iterator i = modules.values().iterator(); i.hasNext(); )
    { ModInfo info = (ModInfo)i.next();

      if(info.frame != null)
        SwingUtilities.updateComponentTreeUI(info.frame);

      // Lock panel borders are recoloured from the new theme only under Metal.
      if (info.panel != null && UIManager.getLookAndFeel() instanceof MetalLookAndFeel)
      {
        info.border.setTitleColor(theme.getPrimary0());
        info.border.setBorder(new LineBorder(theme.getPrimary1(), 1));
        SwingUtilities.updateComponentTreeUI(info.panel);
      }

      if(info.component != null)
        SwingUtilities.updateComponentTreeUI(info.component);

      info.module.updateLookAndFeel();
    }
  }
  // Remembered in the settings, where setup applies it on the next launch.
  props.put(THEME_PROP, theme.isCommonTheme() ? COMMON_THEME : PLATFORM_THEME);
}

/**
 * Updates the progress of VClass initialization.
 *
 * @param msg  a message describing the current initialization state and
 *             the action being taken.
 */

private void progress(String msg)
{
  // Each call advances the splash bar by one step out of nStartupActions.
  if(splash != null)
  {
    splash.setProgress(startupAction, nStartupActions, msg);
    startupAction++;
  }
}

/**
 * Sets the view locked mode for the view layout.
 *
 * @param locked  true to enable the locked display mode, false to return
 *        to floating windows.
 */

final void setViewLocked(boolean locked)
{
  // Don't do anything if there is no change.
  if(locked == isLocked)
    return;

  // Moves each framed, non-transient module's component between its internal frame and its lock
  // panel, keeping bounds and visibility, and swaps the container in every layout. Transient
  // modules always stay in frames. Unlocking leaves frames where the panels were.
  isLocked = locked;
  Debug.lockEnter(this, "setViewLocked", "modules", modules);
  synchronized(modules)
  {
    for(Iterator i = modules.values().iterator(); i.hasNext(); )
    {
      ModInfo info = (ModInfo)i.next();
      if((info.frame != null) && !info.module.isTransient())
      {
        boolean wasVisible = info.visible;
        Component from = null;
        Component to = null;

        // Construct the title banner.
        String banner =
          info.title +
          ((info.note != null) ? (" " + info.note) : "");

        // Determine if the component enters or leaves the locked mode,
        // and do the appropriate moves.
        Rectangle bounds;
        if(locked)
        {
          // The frame is de-iconified and un-maximized first, so the bounds read below are its
          // normal rectangle. A veto is ignored.
          try { info.frame.setIcon(false);         }
          catch(PropertyVetoException e){}

          try { info.frame.setMaximum(false);      }
          catch(PropertyVetoException e){}

          bounds = info.frame.getBounds();
          from = info.frame;
          to = info.panel;
          // hideNoEvent skips the hidden-state event, because the module is only changing
          // container.
          info.frame.hideNoEvent();
          info.frame.remove(info.component);
          layers.remove(info.frame);
          info.panel.add(info.component, BorderLayout.CENTER);
          info.border.setTitle(banner);
          // The lock panel has no show hook, so its container state is reported here.
          info.fireContainerStatusEvent(this, ModuleUIStatusEvent.STATE_EMBEDDED, true);
        }
        else
        {
          bounds = info.panel.getBounds();
          from = info.panel;
          to = info.frame;
          info.panel.setVisible(false);
          info.panel.remove(info.component);
          layers.remove(info.panel);
          info.frame.getContentPane().add(info.component);
          info.frame.setTitle(banner);
        }

        // Set the new component's location and visibility, and add it to
        // the proper layers.
        to.setBounds(bounds);
        layers.add(to);
        // Visibility comes from the module's recorded state, not from the old container's current
        // visibility.
        to.setVisible(wasVisible);
        // Frames returning to the desktop go behind the frames already there.
        if(to instanceof JInternalFrame)
          ((JInternalFrame)to).moveToBack();

        // During this operation the component instances change, but the
        // layout still functions.  Walk through the various layouts and
        // replace the original frame with the new one as an interaction
        // pane.
        for(Iterator l = layouts.values().iterator(); l.hasNext(); )
        {
          LayoutInfo li = (LayoutInfo)l.next();
          li.layout.replaceComponent(from, to);
        }
      }
    }
  }
  Debug.lockLeave(this, "setViewLocked", "modules", modules);

  // Re-layout if the view is now locked.
  if(locked)
    doLayout(currentLayout.name, false);

  // Save the locked mode into the settings file.
  if(forcedLayoutName == null)
    props.put(LAYOUT_LOCKED_PROP, locked ? "true" : "false");
}

/**
 * Locates the layout information descriptor for a specified name.
 *
 * @param nm  the name to locate.
 * @return  the corresponding layout info, or null if the name is not a
 *          layout.
 */

private LayoutInfo getLayoutInfo(String nm)
{
  // Returns null for unknown names. Callers that use the result without checking must pass only
  // defined names.
  return((LayoutInfo)layouts.get(nm));
}

/**
 * Locates the layout descriptor for a specified name.
 *
 * @param nm  the name to locate.
 * @return  the corresponding layout.
 */

private VClassLayout getLayout(String nm)
{
  // Throws NullPointerException for a name that isn't defined, including the docked names where
  // docking is unsupported.
  return(getLayoutInfo(nm).layout);
}

/**
 * Initializes the component positions after all of the modules have been
 * loaded and put into the initial locked/floating in the desk state.
 */

final void initialLayout()
{
  // Create a rectangle representing the desktop.
  Rectangle desktop = layoutMgr.getDesktopRect();

  // Set up the initially selected layout.
  progress(i18n.getString("VClass.statusLayout"));

  // Determine the applicable layout and lock settings.  If the lock mode is
  // not set at all it defaults to locked.
  String dftLayout = props.getProperty(LAYOUT_PROP);
  // Runs on the event thread from StartUI, before modules start. A missing or unrecognised lock
  // setting means locked.
  boolean locked = getBooleanProperty(LAYOUT_LOCKED_PROP, true);

  // If we're forcing the application to launch with a particular
  // layout, do so for duration of this session (don't change stored value)
  if(forcedLayoutName != null)
  {
    dftLayout = forcedLayoutName;
    // A forced layout is always shown locked.
    locked = true;
  }

  // If there is no layout setting, fall back to the layout option from the
  // older setting property.
  if(dftLayout == null)
    dftLayout = props.getProperty(OLD_LAYOUT_PROP, STD_LAYOUT);

  // Verify that the layout actually exists so that we can recover from
  // an invalid value.
  LayoutInfo li = getLayoutInfo(dftLayout);
  // A stored name that is no longer defined, such as a docked layout on a platform without
  // docking, falls back to standard.
  if(li == null)
  {
    dftLayout = STD_LAYOUT;
    li = getLayoutInfo(STD_LAYOUT);
  }
  // This also writes the chosen name back into LAYOUT_PROP, unless the layout is forced.
  setCurrentLayout(li);

  // Reflect the lock state in the menu item.
  viewLocked.setSelected(locked);

  // Set the initial size and location.  If the view is floating, the
  // standard layout is applied and the saved toolbar orientation restored;
  // otherwise the selected layout is re-applied.
  if(!locked && !forceInitialLayout)
  {
    // Floating start: the standard layout sizes things first, then the saved frame positions below
    // override it. forceInitialLayout, set when saved window bounds had to be moved or shrunk,
    // takes the other branch, so the chosen layout refits the modules.
    doLayout(STD_LAYOUT, true);

    // Read only in floating mode; locked layouts define their own toolbar orientation.
    String direction = props.getProperty(APP_TOOL_ORIENTATION, "horizontal");
    if(direction.equalsIgnoreCase("vertical"))
      toolPanel.setOrientation(SwingConstants.VERTICAL);
    else
      toolPanel.setOrientation(SwingConstants.HORIZONTAL);
  }
  else
  {
    doLayout(dftLayout, false);
  }

  // Apply saved locations to the floating frames and dialogs.  If no usable
  // location is available, a cascaded default is assigned.
  {
    // Bounds are collected while holding the lock and applied after it is released, so listeners
    // triggered by setBounds run without the modules lock.
    LinkedList resize = new LinkedList();
    // Cascade for frames with no usable saved position: (50, 50), (70, 70), (90, 90) and so on,
    // each keeping its own size.
    int        dx = 50;
    int        dy = 50;

    Debug.lockEnter(this, "initialLayout", "modules", modules);
    synchronized(modules)
    {
      for(Iterator i = modules.values().iterator(); i.hasNext(); )
      {
        ModInfo info = (ModInfo)i.next();

        boolean setPosition = (info.frame != null) || (info.dialog != null);
        // In locked mode, non-transient modules are placed by the layout, so only transient ones
        // get saved positions.
        if(locked)
          setPosition = setPosition && info.module.isTransient();
        if(setPosition)
        {
          // The key is the module's class name and instance number plus ".bounds", the same key
          // doQuit writes.
          Rectangle bounds = getSavedBounds(info.prefix + "." + info.instance + ".bounds");
          // Positions that fall off the desktop, for instance after a screen change, are treated
          // as missing.
          if((bounds == null) || !isVisible(desktop, bounds))
          {
            // A frame no layout has sized (a transient module's) takes its preferred size.
            if(info.frame != null)
              bounds = info.frame.getBounds().isEmpty() ? new Rectangle(info.frame.getPreferredSize()) : info.frame.getBounds();
            else
              bounds = info.dialog.getBounds();
            bounds = new Rectangle(dx, dy, bounds.width, bounds.height);
            dx += 20;
            dy += 20;

            if(info.frame != null)
              resize.add(new ResizeInfo(info.frame, bounds));
            else
              resize.add(new ResizeInfo(info.dialog, bounds));
          }
          else
          {
            if(info.frame != null)
              resize.add(new ResizeInfo(info.frame, bounds));
            else
            {
              // Dialog bounds are stored relative to the main window.
              Point loc = getLocation();
              bounds.translate(loc.x, loc.y);
              resize.add(new ResizeInfo(info.dialog, bounds));
            }
          }
        }
      }
    }
    Debug.lockLeave(this, "initialLayout", "modules", modules);

    for(Iterator i = resize.iterator(); i.hasNext(); )
    {
      ResizeInfo ri = (ResizeInfo)i.next();
      ri.exec();
    }
  }
}


/**
 * Deferred setBounds for a frame or a dialog. Failures are ignored, so one bad entry doesn't stop
 * the rest.
 */
private class ResizeInfo
{
  protected JInternalFrame frame = null;
  protected JDialog        dialog = null;
  protected Rectangle      bounds = null;

  protected ResizeInfo(JInternalFrame frame, Rectangle bounds)
  {
    this.frame = frame;
    this.bounds = bounds;
  }

  protected ResizeInfo(JDialog dialog, Rectangle bounds)
  {
    this.dialog = dialog;
    this.bounds = bounds;
  }

  protected void exec()
  {
    try
    { if(frame != null)
        frame.setBounds(bounds);
      else
        dialog.setBounds(bounds);
    }
    catch(Exception ex)
    {}
  }
}

/**
 * Converts a module type code to a type name.
 *
 * @param kind  the type code to convert to a module name
 */

protected String moduleTypeName(byte kind)
{

  switch(kind)
  { case MOD_TYPE_NORMAL:           return(i18n.getString("VClass.modNormal"));
    case MOD_TYPE_SESSION:          return(i18n.getString("VClass.modSession"));
    case MOD_TYPE_PARTICIPANT:      return(i18n.getString("VClass.modParticipant"));
    case MOD_TYPE_FRAMEWORK:        return(i18n.getString("VClass.modFramework"));
    default:                return("UNKNOWN MODULE TYPE");
  }
}

/**
 * Configures the application layout plans based on the modules which are loaded.
 */

protected void setupLayouts()
{
  // Module names here must match getModuleName exactly, and missing modules are skipped. Calls for
  // the docked layouts are guarded because those layouts don't exist without docking support.
  Module mod;

  // Set up participant list pane.
  mod = getModule("Participant Info");
  if(mod != null)
  {
    // A hidden participant list keeps its place in every layout with zero weight.
    if(mod.isVisible())
    {
      setLayout(STD_LAYOUT, mod, 0, 0, 1.0f);
      setLayout(WIDE_LAYOUT, mod, 0, 0, 1.0f);
      setLayout(TALL_LAYOUT, mod, 0, 0, 0.30f);
      setLayout(FLAT_LAYOUT, mod, 0, 0, 0.30f);
      setLayout(MIN_LAYOUT, mod, 0, 0, 1.0f);
      setLayout(WHITEBOARD_LAYOUT, mod, 0, 0, 0.0f);
      if(Platform.isDockingSupported())
      {
        setLayout(DOCK_LEFT_LAYOUT, mod, 0, 0, 1.0f);
        setLayout(DOCK_RIGHT_LAYOUT, mod, 0, 0, 1.0f);
      }
    }
    else
    {
      setLayout(STD_LAYOUT, mod, 0, 0, 0.0f);
      setLayout(WIDE_LAYOUT, mod, 0, 0, 0.0f);
      setLayout(TALL_LAYOUT, mod, 0, 0, 0.0f);
      setLayout(FLAT_LAYOUT, mod, 0, 0, 0.0f);
      setLayout(MIN_LAYOUT, mod, 0, 0, 0.0f);
      setLayout(WHITEBOARD_LAYOUT, mod, 0, 0, 0.0f);
      if(Platform.isDockingSupported())
      {
        setLayout(DOCK_LEFT_LAYOUT, mod, 0, 0, 0.0f);
        setLayout(DOCK_RIGHT_LAYOUT, mod, 0, 0, 0.0f);
      }
    }
  }

  // Set up Direct Messaging display
  mod = getModule("Direct Messaging");
  if(mod != null)
  {
    setLayout(STD_LAYOUT, mod, 0, 0, 1.0f);
    setLayout(WIDE_LAYOUT, mod, 1, 1, 1.0f);
    setLayout(TALL_LAYOUT, mod, 1, 1, 0.25f);
    setLayout(FLAT_LAYOUT, mod, 1, 1, 0.25f);
    setLayout(MIN_LAYOUT, mod, 0, 0, 1.0f);
    setLayout(WHITEBOARD_LAYOUT, mod, 0, 0, 0f);
    if(Platform.isDockingSupported())
    {
      setLayout(DOCK_LEFT_LAYOUT, mod, 0, 0, 1.0f);
      setLayout(DOCK_RIGHT_LAYOUT, mod, 0, 0, 1.0f);
    }
  }

  // Set up Audio display.
  mod = getModule("Audio");
  if(mod != null)
  {

    // Audio uses the overload without a weight.
    setLayout(STD_LAYOUT, mod, 0, 0);
    setLayout(WIDE_LAYOUT, mod, 0, 0);
    setLayout(TALL_LAYOUT, mod, 1, 1);
    setLayout(FLAT_LAYOUT, mod, 1, 1);
    setLayout(MIN_LAYOUT, mod, 0, 0);
    setLayout(WHITEBOARD_LAYOUT, mod, 0, 0, 0f);
    if(Platform.isDockingSupported())
    {
      setLayout(DOCK_LEFT_LAYOUT, mod, 0, 0);
      setLayout(DOCK_RIGHT_LAYOUT, mod, 0, 0);
    }
  }

}

/**
 * Searches the table of modules for the specified name, and returns it if
 * found.
 *
 * @param name    the name of the desired module.
 *
 * @return  the module if a match is found, null otherwise.
 */

protected Module getModule(String name)
{
  // If two modules share a name, the first match in hash order is returned.
  Iterator i = modules.keySet().iterator();
  while(i.hasNext())
  {
    Module m = (Module)i.next();
    if(name.equals(m.getModuleName()))
      return(m);
  }
  return(null);
}

/**
 * Loads a set of modules from the load list.
 *
 * @param kind      the kind of module to load.
 * @param required  if true, exactly one module must be of the specified
 *                  type.
 */

protected void loadModules(byte kind, boolean required)
{
  // Modules load in list order. For a required kind, a second entry exits with status 1 once the
  // first has loaded. A single entry that fails configuration counts as missing and also exits
  // with status 1.
  Module mod = null;
  for(Iterator i = loadList.iterator(); i.hasNext(); )
  {
    LoadInfo li = (LoadInfo)i.next();
    if(li.kind == kind)
    {
      if((mod != null) && required)
      {
        ModalDialog.showMessageDialog(
          this,
          i18n.getString("VClass.multRequiredModule",
            moduleTypeName(kind),
            mod.getModuleName(),
            li.name),
          i18n.getString("VClass.initErrorTitle"),
          JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }
      mod = loadModule(
        li.name,
        li.isTransient,
        li.kind);
    }
  }
  if((mod == null) && required)
  {
    ModalDialog.showMessageDialog(
      this,
      i18n.getString("VClass.noRequiredModule",
                         moduleTypeName(kind)),
      i18n.getString("VClass.initErrorTitle"),
      JOptionPane.ERROR_MESSAGE);
    System.exit(1);
  }
}


/**
 * Loads a specified module.
 *
 * @param name       the name of the module to load.
 * @param isTransient true to enable transient mode, false to enable standard mode.
 *
 * @return  the loaded module, or null in the event of ane error.
 */

protected Module loadModule(
  String name,
  boolean isTransient,
  byte kind)
{
  Class<?> cls = null;
  Module module = null;
  // Class names are tried in order. For "Audio" that is "Audio" itself, then
  // audio.module.AudioModule, audio.AudioModule and AudioModule under the groupware package. The
  // first class found wins.
  String[] cNames =
  {
    name,
    "com.dormelio.groupware." + name.toLowerCase() + ".module." + name + "Module",
    "com.dormelio.groupware." + name.toLowerCase() + "." + name + "Module",
    "com.dormelio.groupware." + name + "Module"
  };

  if(VClassFlags.MODULE.show())
    Debug.message(this, "loadModule", "Loading: " + name);

  // Locate the class for the module.  This class must implement the
  // Module interface.
  for(int i = 0; i < cNames.length; i++)
  {
    try
    {
      // Only ClassNotFoundException moves on to the next candidate.
      cls = Class.forName(cNames[i]);
      break;
    }
    catch(ClassNotFoundException e)
    {}
  }

  // Report the failure if the module could not be loaded.
  if(cls == null)
  {
    if(VClassFlags.MODULE.show())
    {
      StringBuffer classList = new StringBuffer(256);
      for(int i = 0; i < cNames.length; i++)
        classList.append((i > 0) ? ", " : "").append(cNames[i]);
      Debug.message(this, "loadModule",
                    "Failed to load " + name + ", tried: " + classList);
    }
    ModalDialog.showMessageDialog(
      this,
      i18n.getString("VClass.cantLoadModule", name),
      i18n.getString("VClass.initErrorTitle"),
      JOptionPane.ERROR_MESSAGE);
    // Only normal modules may be missing; any other kind ends the program with status -1.
    if(kind == MOD_TYPE_NORMAL)
        return(null);
      System.exit(-1);
  }

  // Construct an instance of the module.  The result MUST be compatible
  // with the Module interface.
  if(VClassFlags.MODULE.show())
    Debug.message(this, "loadModule", "Instantiating: " + cls.getName() +
      " for " + name);
  try
  {
    // The class needs a public no-argument constructor. A class that isn't a Module fails the cast
    // here and is handled like any other instantiation failure.
    module = (Module)cls.newInstance();
  }
  catch(Exception ex)
  {
    if(VClassFlags.MODULE.show())
      Debug.exception(this, "loadModule", ex, true, "during instantiation");
    ModalDialog.showMessageDialog(
      this,
      i18n.getString("VClass.cantInstantiateModule", name, ex.toString()),
      i18n.getString("VClass.initErrorTitle"),
      JOptionPane.ERROR_MESSAGE);
    if(kind == MOD_TYPE_NORMAL)
        return(null);
    System.exit(-1);
  }

  return( loadModule(module, isTransient, kind) );
}

/**
 * Loads and configures a specified module.
 *
 * @param module     an instantiated and ready to configure module
 * @param isTransient true to enable transient mode, false to enable standard mode.
 * @param kind      type of the module
 *
 * @return  the loaded module, or null in the event of any error.
 */
protected Module loadModule(Module module, boolean isTransient, byte kind)
{
  // Extract special purpose module references.
  try
  {
    // The session module comes first because its client is passed to every later configure call.
    // If it isn't a SessionModule, or has no client, client stays null, and the failure is logged
    // only when module tracing is on.
    if(kind == MOD_TYPE_SESSION)
    {
      session = (SessionModule)module;
      client = session.getSessionClient();
      clients = client.getClientList();
    }
  }
  catch(Exception ex)
  {
    if(VClassFlags.MODULE.show())
      Debug.exception(this, "loadModule", ex, true, "while getting client list");
  }

  // Proceed with configuration of the module.  In the event of an error
  // in module configuration, drop the module.
  progress(i18n.getString("VClass.statusInstallingModule", module.getModuleName()));
  if(VClassFlags.MODULE.show())
    Debug.message(this, "loadModule", "Configuring: " + module.getModuleName());

  // The tools menu partition is created before configure, so items the module adds during
  // configure or install have a place.
  menuTools.addPartition(module, module.getModuleName());
  module.setTransient(isTransient);
  try
  {
    // add() registers the module and runs its install. A module that declares itself inapplicable
    // is dropped silently. Other configuration errors are reported, and the module is dropped.
    module.configure(client, this);
    add(module);
  }
  catch(ModuleInapplicableException ex)
  { if(VClassFlags.MODULE.show())
      Debug.exception(this, "loadModule", ex, true, "during configuration");
    return(null);
  }
  catch(ModuleException ex)
  { if(VClassFlags.MODULE.show())
      Debug.exception(this, "loadModule", ex, true, "during configuration");
    ModalDialog.showMessageDialog(
      this,
      i18n.getString("VClass.cantConfigureModule", module.getModuleName(), ex.toString()),
      i18n.getString("VClass.initErrorTitle"),
      JOptionPane.ERROR_MESSAGE);
    return(null);
  }
  catch(Throwable t)
  { Debug.exception(this, "loadModule", t, true, "during configuration");
    return(null);
  }
  // The participant module's component must be a ParticipantInfoManager. Modules added before this
  // point, the session module among them, never get their selection listeners registered, because
  // add() checks participantList.
  if(kind == MOD_TYPE_PARTICIPANT)
  {
    participantList = (ParticipantInfoManager)module.getComponent();
    try
    { participantList.addContextMenuListener(this);
    }
    catch(TooManyListenersException ex)
    { Debug.exception(this, "loadModule", ex, true);
    }
  }
  return( module );
}

/**
 * Returns the internal frame wrapper for the specified module.
 *
 * @param mod      module of interest.
 * @return  corresponding internal frame, or null if none.
 */

protected JInternalFrame getModuleFrame(Module mod)
{
  JInternalFrame frm = null;

  // The module must already have been added; getModInfo returns null otherwise.
  Debug.lockEnter(this, "getModuleFrame", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(mod);
    frm = info.frame;
  }
  Debug.lockLeave(this, "getModuleFrame", "modules", modules);

  return( frm );
}

/**
 * Adds a module as an interaction pane to the main window layout component.
 *
 * @param nm       layout name of interest
 * @param mod      module of interest.
 * @param from     column index in the layout.
 * @param to       position above which to add the pane.
 */

protected void setLayout(String nm, Module mod, int from, int to)
{
  getLayout(nm).addInteractionPane(getModuleFrame(mod), from, to);
}

/**
 * Adds a module as an interaction pane to the main window layout component.
 * The size range of the pane is adjusted by the specified amount prior to
 * adding the pane to the layout.
 *
 * @param nm       layout name of interest
 * @param mod      module of interest
 * @param from     column index in the layout.
 * @param to       position above which to add the pane.
 * @param weight   minimum height of the interaction pane expressed as a
 *                 fraction of the secondary weight of the column in which
 *                 the interaction pane will reside.
 */

protected void setLayout(
  String nm,
  Module mod,
  int from,
  int to,
  float weight)
{
  getLayout(nm).addInteractionPane(getModuleFrame(mod), from, to, weight);
}

/**
 * Adds a module as an interaction pane to the main window layout component.
 * The size range of the pane is adjusted by the specified amount prior to
 * adding the pane to the layout.
 *
 * @param nm       layout name of interest
 * @param mod      module of interest
 * @param from     column index in the layout.
 * @param to       position above which to add the pane.
 * @param height   height of the interaction pane in pixels when in
 *                 standard mode.
 */

protected void setLayout(String nm, Module mod, int from, int to, int height)
{
  getLayout(nm).addInteractionPane(getModuleFrame(mod), from, to, height);
}

/**
 * Determines whether a window is visible on the screen.
 *
 * @param desktop  the desk top bounds to use (should be offset 0,0).
 * @param window   the window bounds to check.
 */

private boolean isVisible(Rectangle desktop, Rectangle window)
{
  // True when any part of the window overlaps the desktop, which is taken to start at (0, 0). With
  // an 800x600 desktop, (-100, 10, 150, 50) counts as visible because -100 > -150; a window at x
  // 800 does not.
  return(  (window.x < desktop.width)  && (window.y < desktop.height) &&
           (window.x > -window.width) && (window.y > -window.height));
}

/**
 * Applies the specified layout to the interface components.
 *
 * @param nm  the layout name to apply.
 * @param set set the current layout name
 */

public void doLayout(String nm, boolean set)
{
  // nm must name a defined layout. Undocking happens before the layout runs, so frames can move
  // back onto the desktop; docking happens after the layout has been computed.
  LayoutInfo li = (LayoutInfo)layouts.get(nm);
  int        x = 20;
  int        y = 20;
  boolean    relayout = false;

  // If the dock mode is changing, undock first so that any internal frames
  // can move back onto the desktop.  Clear undocked size.
  if((dockMode != 'N') && (dockMode != li.dockMode))
  {
    setDockMode('N');
    undockedSize = null;
    // Only floating views get the deferred re-layout.
    relayout = !isLocked;
  }

  // Switch the state of the layout menus to reflect the view layout about
  // to be applied.
  if(set)
    setCurrentLayout(li);

  // Remember the current toolbar orientation so that the UI item state
  // dispatch event can be called if a change occurs.
  int prevToolbarOrientation = toolPanel.getOrientation();

  // Layout the components.
  layoutMgr.execute(li.layout);

  // Re-check the positions of all transient components and move into range
  // if necessary.
  Rectangle desk = layoutMgr.getRawDesktopRect();
  Debug.lockEnter(this, "doLayout", "modules", modules);
  synchronized(modules)
  {
    for(Iterator i = modules.values().iterator(); i.hasNext(); )
    {
      ModInfo info = (ModInfo)i.next();
      if(info.frame != null)
      {
        // Every frame is de-iconified and un-maximized before the transient frames are checked.
        // Vetoes and errors are ignored.
        try
        { info.frame.setIcon(false);
          info.frame.setMaximum(false);
        }
        catch(Exception e){}
      }
      // Transient frames other than type 4 that ended up off the desktop cascade from (20, 20) in
      // steps of 20, and every such frame is brought to the front.
      if(info.module.isTransient() && (info.frame != null) && (info.module.getModuleType() != MOD_CONTENT))
      {
        Rectangle bounds = info.frame.getBounds();
        if(!isVisible(desk, bounds))
        {
          bounds.x = x;
          bounds.y = y;
          x += 20;
          y += 20;
          info.frame.setBounds(bounds);
        }
        info.frame.moveToFront();
      }
      // A transient frame with an outstanding size request is re-trimmed to the new content area.
      // dftBounds now records its post-layout bounds, so a later reset returns there.
      if(info.module.isTransient() && (info.dftBounds != null) && (info.frame != null))
      {
        info.dftBounds = new Rectangle(info.frame.getBounds());
        info.frame.setSize(getTrimmedSize(info, info.reqSize));
      }
    }
  }
  Debug.lockLeave(this, "doLayout", "modules", modules);

  // If the toolbar orientation has changed, generate the UI item dispatch
  // event indicating this (it permits updating of any items which need to
  // change).
  if(toolPanel.getOrientation() != prevToolbarOrientation)
  {
    // Orientation is reported on element 6, as state 5 for horizontal and 6 for vertical.
    int prevState = (prevToolbarOrientation == SwingConstants.HORIZONTAL) ? ModuleUIStatusEvent.STATE_HORIZONTAL : ModuleUIStatusEvent.STATE_VERTICAL;
    switch(toolPanel.getOrientation())
    {
      case SwingConstants.HORIZONTAL:
        fireModuleUIStatusListener(toolPanel, prevState, ModuleUIStatusEvent.STATE_HORIZONTAL, ModuleUIStatusEvent.TOOLBAR_ELEMENT, true);
        break;

      case SwingConstants.VERTICAL:
        fireModuleUIStatusListener(toolPanel, prevState, ModuleUIStatusEvent.STATE_VERTICAL, ModuleUIStatusEvent.TOOLBAR_ELEMENT, true);
        break;
    }
  }

  // If the new mode uses docking, handle this here.
  if((li.dockMode != 'N') && (dockMode != li.dockMode))
  {
    // Taken before docking, so doQuit saves the undocked window bounds rather than the docked
    // ones.
    undockedSize = layoutMgr.getWindowBounds();
    setDockMode(li.dockMode);
    // OR-ed so that a re-layout requested by the undock step above is kept.
    relayout |= !isLocked;
  }

  // If the docking state changed, re-layout components to fit the new
  // window size once the dock has completed.
  if(relayout)
    Debug.swingInvokeLater(new ReLayout(li.name));
}

/**
 * Queued after a dock change so the layout runs again once the dock has resized the window. It
 * doesn't change the current layout.
 */
private class ReLayout implements Runnable
{
  private String name;

  ReLayout(String name)
  {
    this.name = name;
  }

  public void run()
  {
    doLayout(name, false);
  }
}

/**
 * Returns a size based on an input size, but possibly resized based on the
 * display bounds.  This is used to provide display information about what the
 * resize request would do.
 *
 * @param info  place to get the at-desktop bounds from.
 * @param size  the requested size (see getter description for return value).
 *
 * @return  a resized size that will fit on the desktop.
 */

private Dimension getTrimmedSize(ModInfo info, Dimension size)
{
  // size is a content size, and the result includes the frame decoration. The frame keeps its
  // location and is clipped to the right and bottom of the content area. With area (0, 0, 800,
  // 600), a frame at (500, 100) with 10x30 decoration and a request of 400x300 gives 300x330,
  // because the width is clipped to 290.
  Dimension resize = new Dimension(size);
  Rectangle area  = layoutMgr.getContentRect();
  Point     location = info.frame.getLocation();
  Dimension full = info.frame.getSize();
  Dimension content = info.frame.getContentPane().getSize();

  int dX = full.width - content.width;
  int dY = full.height - content.height;

  for(int i = 0; i < 4; ++i)
  {
    boolean negotiate = false;
    if((location.x + resize.width + dX) > (area.width + area.x))
    {
      resize.width = (area.x + area.width - location.x - dX);
      negotiate = true;
    }
    if((location.y + resize.height + dY) > (area.height + area.y))
    {
      resize.height = (area.y + area.height - location.y - dY);
      negotiate = true;
    }
    // A negotiator may answer with a different size. A larger answer is clipped again, for at most
    // four rounds; after the fourth round, the answer is used as given.
    if(negotiate && (info.sizeNegotiator != null))
    {
      Dimension counter = info.sizeNegotiator.negotiateResize(resize);
      if((counter.width > resize.width) || (counter.height > resize.height))
      {
        resize = counter;
        continue;
      }
      resize = counter;
    }
    break;
  }
  resize.width += dX;
  resize.height += dY;

  return(resize);
}

/**
 * Sets the current layout to a particular value, updating all of the various
 * interface items to reflect this.
 *
 * @param i  the layout to set.
 */

private void setCurrentLayout(LayoutInfo i)
{
  // Also stores the name in the settings, so every layout change made through the menus or the
  // plug-in API persists; a layout forced by -layout holds only for the session, like the lock.
  currentLayout = i;
  currentLayoutBtn.setIcon(i.largeIcon);
  currentLayoutBtn.setToolTipText(i.tip);
  if(forcedLayoutName == null)
    props.put(LAYOUT_PROP, i.name);
}

//****************************************************************************
// Various extra management code.
//****************************************************************************

private class StartUI implements Runnable
{
  /**
   * Runs on the event thread. Start failures are logged per module, so one failing module doesn't
   * stop the others. Non-linear mode is switched on only after all modules have started.
   */
  private VClass app;

  public StartUI(VClass app)
  {
    this.app = app;
  }

  public void run()
  {
    initialLayout();

    // Start all modules.  If an exception happens here, there is not likely
    // much to be done about it.
    Debug.lockEnter(app, "start", "modules", modules);
    synchronized(modules)
    {
      for(Iterator i = modules.values().iterator(); i.hasNext(); )
      {
        ModInfo info = (ModInfo)i.next();
        try
        { info.module.start();
        }
        catch(Exception ex)
        { Debug.exception(app, "start[" + info.module.getModuleName() + "]", ex, true);
        }
      }
    }
    Debug.lockLeave(app, "start", "modules", modules);

    // Turn on the non-linear mode.
    setNonLinear(true);
  }
}

private static class StatusNotifier extends Thread
{
  public URL url;

  public StatusNotifier(URL url)
  {
    this.url = url;
    setName("vclass-statusNotifier");
  }

  public void run()
  {
    try
    {
      // Fetching the content is the notification: the result is discarded and I/O errors are
      // ignored.
      url.getContent();
    }
    catch (IOException e)
    {}
  }
}



/**
 * The disable is queued before the startup work and the enable after it, so on the event queue the
 * window is disabled for exactly the startup.
 */
public void start()
{
  // Hide the splash, enable the window and show the licence agreement; no module starts before it
  // is accepted. The nested StartUI shadows the simple name, hence the full one.
  Debug.swingInvokeAndWait(new com.dormelio.vclass.client.StartUI(this, this));

  // Disable the window while the modules are starting.
  Runnable disableAction = new Runnable()
  {
    public void run()
    {
      setEnabled(false);
    }
  };
  Debug.swingInvokeLater(disableAction);

  // Complete initial configuration of modules and invoke their start methods
  // so that they can begin doing useful work.  This is done on the event
  // dispatch queue so it is serialized relative to other UI code that may
  // be initiating from outside the event queue.
  Debug.swingInvokeAndWait(new StartUI(this));

  // The initial toolbar orientation is announced with a previous state of 0.
  switch(toolPanel.getOrientation())
  {
    case SwingConstants.HORIZONTAL:
      fireModuleUIStatusListener(toolPanel, 0, ModuleUIStatusEvent.STATE_HORIZONTAL, ModuleUIStatusEvent.TOOLBAR_ELEMENT, true);
      break;

    case SwingConstants.VERTICAL:
      fireModuleUIStatusListener(toolPanel, 0, ModuleUIStatusEvent.STATE_VERTICAL, ModuleUIStatusEvent.TOOLBAR_ELEMENT, true);
      break;
  }

  // Re-enable the window once the startup above has been processed.
  Runnable enableAction = new Runnable()
  {
    public void run()
    {
      setEnabled(true);
    }
  };
  Debug.swingInvokeLater(enableAction);
}

//****************************************************************************
// Application callbacks.
//****************************************************************************

public void fileExit_actionPerformed(ActionEvent e)
{
  doQuit();
}

/**
 * Exit the application by shutting down all loaded modules.
 *
 * @return  true if the program shut down or is already quitting, false if
 *          it won't shut down (as indicated by a module's may quit return).
 */

public boolean doQuit()
{
  // Exit straight away if the license agreement was not accepted.
  if(!licenseAccepted)
    System.exit(1);

  // The check and set happen under this object's lock, so a second concurrent call returns true
  // without running the shutdown twice. If the license was not accepted, the program has already
  // exited above with status 1.
  synchronized(this)
  {
    if(quitting)
      return(true);
    quitting = true;
  }

  // Check the may quit return on all modules before shutting anything down.
  // If anything says it can't quit, don't.
  boolean mayQuit = true;
  // Any module returning false from mayQuit cancels the whole quit, and the flag is cleared so a
  // later attempt can proceed.
  Debug.lockEnter(this, "doQuit", "modules", modules);
  synchronized(modules)
  {
    for(Iterator i = modules.values().iterator(); i.hasNext(); )
    {
      ModInfo mi = (ModInfo)i.next();
      if(!mi.module.mayQuit())
      {
        mayQuit = false;
        break;
      }
    }
  }
  Debug.lockLeave(this, "doQuit", "modules", modules);
  if(!mayQuit)
  {
    synchronized(this)
    {
      quitting = false;
    }
    return(false);
  }

  // Save application state and settings.
  String home = System.getProperty("user.home");
  LinkedList modlist = new LinkedList();

  // The hot key manager finishes with props before they are filled in and written below.
  hotKeyMgr.cleanup();
  props.put(LAST_VERSION_PROP, verMgr.getVersionString(null));
  // When docked, the undocked bounds are saved, so the next start opens with the normal window
  // size.
  if(undockedSize != null)
    setSavedBounds(APP_BOUNDS_PROP, undockedSize);
  else
    setSavedBounds(APP_BOUNDS_PROP, layoutMgr.getWindowBounds());
  switch(toolPanel.getOrientation())
  {
    case SwingConstants.HORIZONTAL:
      props.put(APP_TOOL_ORIENTATION, "horizontal");
      break;

    case SwingConstants.VERTICAL:
      props.put(APP_TOOL_ORIENTATION, "vertical");
      break;
  }
  // Undocked only after the bounds and orientation have been recorded.
  setDockMode('N');

  // Stop the session module first.
  Debug.lockEnter(this, "doQuit", "modules", modules);
  synchronized(modules)
  {
    for(Iterator i = modules.values().iterator(); i.hasNext(); )
    {
      ModInfo mi = (ModInfo)i.next();
      // The session module is stopped first; the rest follow in hash order.
      if(mi.module == session)
        modlist.add(0, mi);
      else
        modlist.add(mi);
    }
  }
  Debug.lockLeave(this, "doQuit", "modules", modules);

  // Main window location, used to store dialog positions relative to it.
  Point loc = getLocation();
  for(Iterator i = modlist.iterator(); i.hasNext();)
  {
    ModInfo info = (ModInfo)i.next();
    try
    {
      // Each module is stopped, saves its properties and bounds, and is hidden and unconfigured. A
      // failure is logged, and the next module still runs.
      info.module.stop();

      String pfx = info.prefix + "." + info.instance;
      info.module.savePersistentProperties(props, pfx);
      if(info.frame != null)
      {
        // Locked non-transient modules live in their lock panels, so the panel bounds are saved
        // for them.
        if(isLocked && !info.module.isTransient())
          setSavedBounds(pfx + ".bounds", info.panel.getBounds());
        else
          setSavedBounds(pfx + ".bounds", info.frame.getBounds());
      }
      else if(info.dialog != null)
      {
        // Dialog positions are stored relative to the main window: a dialog at (600, 300) with the
        // main window at (100, 50) is saved as (500, 250).
        Rectangle bounds = info.dialog.getBounds();
        bounds.translate( -loc.x, -loc.y);
        setSavedBounds(pfx + ".bounds", bounds);
      }
      info.module.setVisible(false);
      info.module.unconfigure();
    }
    catch(Throwable t)
    {
      Debug.exception(this, "doQuit", t, true);
    }
  }

  BrowserPane.shutdown();

  // Nothing is written without a home directory or with -nonPersistent. A write failure is
  // reported but doesn't stop the exit.
  if((home != null) && ! nonPersistent)
  {
    try
    {
      FileOutputStream propStream = new FileOutputStream(propFile);
      Compatibility.storeProperties(props, propStream, "Virtual Classroom Properties");
    }
    catch(Exception ex)
    {
      ModalDialog.showMessageDialog(
        this,
        i18n.getString("VClass.cantSavePrefs", ex.getMessage()),
        i18n.getString("VClass.cantSavePrefsTitle"),
        JOptionPane.INFORMATION_MESSAGE);
    }
  }
  ExTRA.exit(1);
  return(true);
}

public void helpAbout_actionPerformed(ActionEvent e)
{
  doAbout();
}

public void helpChair_actionPerformed(ActionEvent e)
{
  try
  {
    BrowserUtil.gotoURL(branding.getString("VClass.chairHelpURL"));
  }
  catch(IOException ex)
  {
    Debug.exception(this, "helpChair_actionPerformed", ex, true);
  }
}

public void helpParticipant_actionPerformed(ActionEvent e)
{
  try
  {
    BrowserUtil.gotoURL(branding.getString("VClass.participantHelpURL"));
  }
  catch(IOException ex)
  {
    Debug.exception(this, "helpParticipant_actionPerformed", ex, true);
  }
}

public void helpSupport_actionPerformed(ActionEvent e)
{
  try
  {
    BrowserUtil.gotoURL(branding.getString("VClass.supportURL"));
  }
  catch(IOException ex)
  {
    Debug.exception(this, "helpSupport_actionPerformed", ex, true);
  }
}

/**
 * The about box is created once and re-centred on the main window each time it opens: a 400x300
 * box over a 940x705 window at (100, 50) goes to (370, 252).
 */
public void doAbout()
{
  if(aboutBox == null)
  {
    aboutBox = new VClassAbout(this, branding);
  }
  if(!aboutBox.isVisible())
  {
    Dimension dlgSize = aboutBox.getSize();
    Dimension frmSize = getSize();
    Point loc = getLocation();
    aboutBox.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                         (frmSize.height - dlgSize.height) / 2 + loc.y);
    aboutBox.show();
  }
}

protected void processWindowEvent(WindowEvent e)
{
  // Listeners see the closing event first. Because the frame does nothing on close by default, a
  // refused quit leaves the window open.
  super.processWindowEvent(e);
  // On a window close request, call for a graceful shutdown, then exit.

  if(e.getID() == WindowEvent.WINDOW_CLOSING)
   {
    if(doQuit())
      ExTRA.exit(0);
  }
}

public void internalFrameOpened(InternalFrameEvent e)
{
}

public void internalFrameClosing(InternalFrameEvent e)
{
}

public void internalFrameClosed(InternalFrameEvent e)
{
}

public void internalFrameIconified(InternalFrameEvent e)
{
}

public void internalFrameDeiconified(InternalFrameEvent e)
{
}

/**
 * Tracks the first component of the active frame when it is an ApplicationBean. Frames with empty
 * content panes are ignored.
 */
public void internalFrameActivated(InternalFrameEvent e)
{
  try
  {
    JInternalFrame f = (JInternalFrame)e.getSource();
    Component c = f.getContentPane().getComponent(0);

    if(c instanceof ApplicationBean)
      active = (ApplicationBean)c;
  }
  catch(Exception e1)
  {
  }
}

public void internalFrameDeactivated(InternalFrameEvent e)
{
  active = null;
}

//****************************************************************************
// Utility methods.
//****************************************************************************

/**
 * Gets saved bounds for a component from the settings file.
 *
 * @param property  the property to get the settings from.
 * @return  the bounds from the property, or null in the event of an error.
 */

private Rectangle getSavedBounds(String property)
{
  // The format is "x,y,width,height", exactly four integers, as written by setSavedBounds.
  // StringTokenizer skips empty tokens, so "1,,2,3,4" still reads as (1, 2, 3, 4). Tokens aren't
  // trimmed, so "10, 20, 940, 705" gives null.
  String rawValue = props.getProperty(property);
  if(rawValue == null)
    return(null);

  StringTokenizer parser = new StringTokenizer(rawValue, ",");
  if(parser.countTokens() != 4)
    return(null);

  try
  {
    int x = Integer.parseInt(parser.nextToken());
    int y = Integer.parseInt(parser.nextToken());
    int w = Integer.parseInt(parser.nextToken());
    int h = Integer.parseInt(parser.nextToken());
    return(new Rectangle(x, y, w, h));
  }
  catch(Exception ex)
  {}
  return(null);
}

/**
 * Sets saved bounds for a component in the settings file.
 *
 * @param property  the property under which to save the settings.
 * @param bounds    the bounds to set.
 */

private void setSavedBounds(String property, Rectangle bounds)
{
  // Written without spaces so getSavedBounds can read the value back: (10, 20, 940, 705) becomes
  // "10,20,940,705".
  StringBuffer value = new StringBuffer();

  value.append(bounds.x)
       .append(",")
       .append(bounds.y)
       .append(",")
       .append(bounds.width)
       .append(",")
       .append(bounds.height);
  props.put(property, value.toString());
}

/**
 * Gets a boolean setting from the settings file.
 *
 * @param property  the property to read.
 * @param dft       the value to return if the property is missing or not
 *                  recognized.
 */

private boolean getBooleanProperty(String property, boolean dft)
{
  if(props == null)
    return( dft );
  String v = props.getProperty(property);
  if(v == null)
    return( dft );
  // Values are compared, ignoring case, with the localized words for true, yes, false and no.
  // Anything else gives dft.
  if(v.equalsIgnoreCase(i18n.getString("VClass.true")))
    return( true );
  if(v.equalsIgnoreCase(i18n.getString("VClass.yes")))
    return( true );
  if(v.equalsIgnoreCase(i18n.getString("VClass.false")))
    return( false );
  if(v.equalsIgnoreCase(i18n.getString("VClass.no")))
    return( false );
  return( dft );
}

/**
 * Does nothing when no print job could be obtained. The reveal timer is armed before the page
 * dialog call, and the dialog's result replaces pageFormat.
 */
private void pageSetup()
{
  if(printJob == null)
    return;
  final int revealLockID = ModalDialog.acquireRevealLock();
  LightweightTimer revealTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
    new Runnable() {
      public void run() {
        ModalDialog.releaseRevealLock(revealLockID);
      }
    });
  revealTimer.scheduleIn(150L);

  pageFormat = printJob.pageDialog(pageFormat);
}

void pageSetupButton_actionPerformed(ActionEvent e)
{
  pageSetup();
}

void filePrintSetup_actionPerformed(ActionEvent e)
{
  pageSetup();
}

void toolsDebug_actionPerformed(ActionEvent e)
{
  DebugDialog d = new DebugDialog(this,
                                  i18n.getString("VClass.debugDialogTitle"));
  d.show();
}

void toolsHotKey_actionPerformed(ActionEvent e)
{
  HotKeyDialog.showHotKeyDialog(this,
                                i18n.getString("VClass.hotKeyDialogTitle"),
                                hotKeyMgr);
}

private ModInfo getModInfo(Module module)
{
  return((ModInfo)modules.get(module));
}

//****************************************************************************
// Module linkages.
//****************************************************************************

public void add(Module module) throws ModuleException
{
  // Registers a configured module and builds its container. Type 3 goes into the status panel,
  // types 4 and 5 get an internal frame plus a lock panel, and types 6 and 7 get a dialog; other
  // types keep only their component. Adding an unconfigured module, or the same module twice,
  // throws ModuleException.
  ModInternalFrame frm = null;
  ModMediaFrame  dlg = null;
  LabeledBorder border = null;
  JPanel panel = null;

  if(!module.isConfigured())
    throw new ModuleException("Module '" + module.getModuleName() +
                              "' is not configured.");

  if(modules.containsKey(module))
    throw new ModuleException("Module '" + module.getModuleName() +
                              "' is already loaded.");

  // Obtain the usual component.
  final Component comp = module.getComponent();
  switch(module.getModuleType())
  {
    case MOD_STATUS:
      moduleRun(new Runnable()
        {
          public void run()
          {
            statusModules.add(comp);
            statusModules.revalidate();
          }
        });
      break;

    case MOD_CONTENT:
    case MOD_INTERACTION:
      {
        LookAndFeel laf = UIManager.getLookAndFeel();
        String lafID = laf.getID();
        Icon icon = module.getIcon();
        if (icon == null)
          icon = appIcon;
        border = new LabeledBorder(icon, module.getModuleName());
        if( laf != null && laf instanceof MetalLookAndFeel ) {
          border.setBorder(new LineBorder(theme.getPrimary1(),1));
          border.setTitleColor(theme.getPrimary0());
        }

        // Wrap the usual component into a frame.
        boolean canResize = ((Boolean)module.getLayoutHint(Module.LAYOUT_IS_RESIZABLE)).booleanValue();
        // Layout hints 1 to 5 must be Boolean values. A null or any other type fails with an
        // exception out of add.
        boolean canClose = ((Boolean)module.getLayoutHint(Module.LAYOUT_IS_CLOSABLE)).booleanValue();
        boolean canMaximize = ((Boolean)module.getLayoutHint(Module.LAYOUT_IS_MAXIMIZABLE)).booleanValue();
        boolean canIconify = ((Boolean)module.getLayoutHint(Module.LAYOUT_IS_ICONIFIABLE)).booleanValue();

        frm = new ModInternalFrame(module.getModuleName(),
                                   canResize, canClose, canMaximize, canIconify);
        // Closing is routed through ModInfo.internalFrameClosing to module.requestClose, so the
        // frame doesn't close itself.
        frm.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        JPanel c = (JPanel)frm.getContentPane();
        c.add(module.getComponent());
        frm.setVisible(false);
        frm.addInternalFrameListener(this);

        // No frame icon is set under Aqua.
        if (!lafID.equals("Aqua"))
        {
          if(module.getIcon() != null)
            frm.setFrameIcon(module.getIcon());
          else
            frm.setFrameIcon(appIcon);
        }

        // Build the lock decorator.
        panel = new JPanel(new BorderLayout());
        panel.setBorder(border);

        // For non-transient modules, compute insets so that the content
        // lines up the same way in the frame and in the lock panel.
        // Transient modules only get fixed insets when requested.
        boolean isInset = ((Boolean)module.getLayoutHint(Module.LAYOUT_IS_INSET)).booleanValue();
        Insets fins = null;
        Insets pins = null;
        // Content must line up the same way whether it is shown in the frame or in the lock panel.
        // The frame's insets plus its title and side panes are compared with the panel border's
        // insets; the side with less gets the difference, and both get 6 pixels of padding.
        if(!module.isTransient())
        {
          fins = frm.getInsets();
          // Copied because the title and pane sizes are added to it below.
          fins = new Insets(fins.top, fins.left, fins.bottom, fins.right);
          InternalFrameUI ui = frm.getUI();
          if(ui instanceof BasicInternalFrameUI)
          {
            JComponent p;
            if((p = ((BasicInternalFrameUI)ui).getNorthPane()) != null)
              fins.top += p.getPreferredSize().height;
            if((p = ((BasicInternalFrameUI)ui).getWestPane()) != null)
              fins.left += p.getPreferredSize().width;
            if((p = ((BasicInternalFrameUI)ui).getSouthPane()) != null)
              fins.bottom += p.getPreferredSize().height;
            if((p = ((BasicInternalFrameUI)ui).getEastPane()) != null)
              fins.right += p.getPreferredSize().width;
          }
          pins = panel.getInsets();

          int topDelta    = fins.top    - pins.top;
          int leftDelta   = fins.left   - pins.left;
          int bottomDelta = fins.bottom - pins.bottom;
          int rightDelta  = fins.right  - pins.right;

          // Example: a frame top of 26 (a 4-pixel inset plus a 22-pixel title bar) and a panel top
          // of 18 give a delta of 8. The frame content then gets 0 + 6 and the panel 8 + 6, so
          // both put the content 32 pixels down.
          fins = new Insets(
            ((topDelta < 0)    ? Math.abs(topDelta)    : 0),
            ((leftDelta < 0)   ? Math.abs(leftDelta)   : 0),
            ((bottomDelta < 0) ? Math.abs(bottomDelta) : 0),
            ((rightDelta < 0)  ? Math.abs(rightDelta)  : 0)
          );

          fins.top += 6;
          fins.left += 6;
          if (!lafID.equals("Aqua"))
            fins.bottom += 6;
          fins.right += 6;

          pins = new Insets(
            ((topDelta < 0)    ? 0 : Math.abs(topDelta)),
            ((leftDelta < 0)   ? 0 : Math.abs(leftDelta)),
            ((bottomDelta < 0) ? 0 : Math.abs(bottomDelta)),
            ((rightDelta < 0)  ? 0 : Math.abs(rightDelta))
          );

          pins.top += 6;
          // Under Windows, the panel's top padding is 4 pixels less. Under Aqua, no bottom padding
          // is added on either side.
          if (lafID.equals("Windows"))
            pins.top -= 4;
          pins.left += 6;
          if (!lafID.equals("Aqua"))
            pins.bottom += 6;
          pins.right += 6;
        }
        else if(isInset)
        {
          // Transient modules that ask for insets get fixed padding per look and feel instead of
          // matched padding.
          if (lafID.equals("Aqua"))
            fins = new Insets(14, 20, 5, 20);
          else if (lafID.equals("Windows"))
            fins = new Insets(14, 14, 14, 14);
          else
            fins = new Insets(12, 12, 12, 12);
        }

        // Add insets to the content panel if they had any.  This is done as
        // a straight empty border so that we don't overwrite any standard
        // decorators that the content pane may define.
        if(fins != null)
          c.setBorder(BorderFactory.createEmptyBorder(fins.top, fins.left,
            fins.bottom, fins.right));

        // If there is an inset panel border, split the space up between
        // filler outside and inside the decorator.  Under Java 1.1 the top
        // filler is limited to a maximum of 2 pixels.
        if(pins != null)
        {
          // Panel padding is split across the decorator: half of the top, and a quarter of each
          // other side, goes outside it; the rest goes inside. A top of 14 splits 7 and 7, and a
          // left of 6 splits 2 outside and 4 inside, since 1.5 rounds up.
          int   top1 = Math.round(pins.top * 0.50f);
          // Under Java 1.1, at most 2 pixels of the top go outside.
          if(Platform.checkJavaVersion("1.1*"))
            top1 = Math.min(top1, 2);
          int   top2 = pins.top    - top1;
          int  left1 = Math.round(pins.left * 0.25f);
          int  left2 = pins.left - left1;
          int bottom1 = Math.round(pins.bottom * 0.25f);
          int bottom2 = pins.bottom - bottom1;
          int right1 = Math.round(pins.right * 0.25f);
          int right2 = pins.right - right1;

          panel.setBorder(
            BorderFactory.createCompoundBorder(
              BorderFactory.createEmptyBorder(top1, left1, bottom1, right1),
              BorderFactory.createCompoundBorder(panel.getBorder(),
                  BorderFactory.createEmptyBorder(top2, left2, bottom2, right2))
              )
            );
        }

        // Add either the new frame or the lock panel to the virtual desktop,
        // depending upon whether or not the view is locked.
        final Component add = isLocked ? (Component)panel : (Component)frm;
        // The lock state at the time of adding decides whether the panel or the frame joins the
        // desktop; setViewLocked moves it later.
        moduleRun(new Runnable()
          {
            public void run()
            {
              layers.add(add);
            }
          });
      }
      break;

    case MOD_MULTIMEDIA:
    case MOD_INDEPENDENT:
      {
        // The dialog is packed around the component and the component made visible, but the dialog
        // itself stays hidden until setModuleVisible shows it.
        boolean canResizeMM = ((Boolean)module.getLayoutHint(Module.LAYOUT_IS_RESIZABLE)).booleanValue();

        dlg = new ModMediaFrame(this, module.getModuleName());
        dlg.setResizable(canResizeMM);
        dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dlg.getContentPane().add(comp, BorderLayout.CENTER);
        dlg.pack();
        comp.setVisible(true);
      }
      break;
  }

  // Generate and register a descriptor to refer to all of the
  // instantiated components.
  ModInfo info = new ModInfo(frm, module.getComponent(), module);
  // The ModInfo also listens to its frame or dialog, turning window events into module status
  // events.
  info.panel = panel;
  info.border = border;
  info.dialog = dlg;
  if(frm != null)
  {
    frm.setModuleInfo(info);
    frm.addInternalFrameListener(info);
  }
  if(dlg != null)
  {
    dlg.setModuleInfo(info);
    dlg.addWindowListener(info);
  }

  Debug.lockEnter(this, "add", "modules", modules);
  synchronized(modules)
  {
    // Instances are numbered per class name. The first module of a class gets 1 and a second one
    // gets 2, so their saved properties and bounds don't collide.
    info.prefix = module.getModuleName();
    info.prefix = info.module.getClass().getName();

    for(Iterator i = modules.values().iterator(); i.hasNext(); )
    {
      ModInfo other = (ModInfo)i.next();
      if(other.prefix.equals(info.prefix) && (other.instance >= info.instance))
        info.instance = other.instance + 1;
    }
  }
  Debug.lockLeave(this, "add", "modules", modules);
  // Properties load after numbering, so each instance reads its own prefix, and before install.
  module.loadPersistentProperties(props, info.prefix + "." + info.instance);

  // Frames of type 4 modules are content panes in all of the layouts.
  if((frm != null) && (module.getModuleType() == MOD_CONTENT))
  {
    // Type 4 frames and type 6 dialogs become content panes in every layout, including layouts not
    // currently shown.
    for(Iterator i = layouts.values().iterator(); i.hasNext(); )
    {
      LayoutInfo li = (LayoutInfo)i.next();
      li.layout.addContentPane(frm);
    }
  }

  // Similarly, dialogs of type 6 modules are content panes in all of the
  // layouts.
  if((dlg != null) && (module.getModuleType() == MOD_MULTIMEDIA))
  {
    for(Iterator i = layouts.values().iterator(); i.hasNext(); )
    {
      LayoutInfo li = (LayoutInfo)i.next();
      li.layout.addContentPane(dlg);
    }
  }

  // Record the module descriptor information.  This is recorded even for
  // non-visuals to facilitate the various module operations (added column
  // ordering, etc.).
  Debug.lockEnter(this, "add", "modules", modules);
  synchronized(modules)
  {
    // loadOrder is the count before insertion, so the first module added gets 0; column, toolbar
    // and popup positions follow it. Registration must come before install, because install may
    // call addInterfaceItem, which ignores unknown modules.
    info.loadOrder = modules.size();
    modules.put(module, info);
  }
  Debug.lockLeave(this, "add", "modules", modules);

  // Perform any pre-run processing needed by the module.
  module.install(this);

  // Register any participant selection listeners that the module may have.
  if((module.getSelectionListener() != null) && (participantList != null))
    participantList.addParticipantSelectionListener(module.getSelectionListener());
}

public void remove(Module module)
{
}

//****************************************************************************
// Various installation callbacks.
//****************************************************************************

public void addColumn(Module module, ParticipantInfoColumn col)
{
  // One column per module, and a new column replaces the old one. The column index counts
  // earlier-loaded modules that have columns. With modules loaded as 0, 1 and 2 and columns for 0
  // and 2, a column for module 1 goes in at index 1.
  int where;

  Debug.lockEnter(this, "addColumn", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(module);
    if(info == null)
    {
      // Each early return inside the block must call Debug.lockLeave itself, since the call after
      // the block is skipped.
      Debug.lockLeave(this, "addColumn", "modules", modules);
      return;
    }
    if(info.column == col)
    {
      Debug.lockLeave(this, "addColumn", "modules", modules);
      return;
    }

    // removeColumn takes the same lock again, which Java monitors allow.
    if(info.column != null)
      removeColumn(module, info.column);
    where = getModuleColumn(info);
    info.column = col;
  }
  Debug.lockLeave(this, "addColumn", "modules", modules);

  // Participant list changes happen on the event thread. Nothing is shown before the participant
  // module is loaded.
  if(participantList != null)
    moduleRun(new AddColumnUI(col, where));
}

public void removeColumn(Module module, ParticipantInfoColumn col)
{
  boolean update;

  Debug.lockEnter(this, "removeColumn", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(module);
    // Only the module's current column is removed; any other column is ignored.
    if(info.column == col)
    {
      info.column = null;
      update = true;
    }
    else
      update = false;
  }
  Debug.lockLeave(this, "removeColumn", "modules", modules);

  if(update && (participantList != null))
    moduleRun(new RemoveColumnUI(col));
}

public void setColumnVisible(Module module, ParticipantInfoColumn col,
                             boolean visible)
{
  if(visible)
    addColumn(module, col);
  else
    removeColumn(module, col);
}

public boolean isColumnVisible(Module module, ParticipantInfoColumn col)
{
  if(participantList == null)
    return(false);

  boolean visible = false;
  Debug.lockEnter(this, "isColumnVisible", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(module);
    if(info != null)
      visible = (info.column == col);
  }
  Debug.lockLeave(this, "isColumnVisible", "modules", modules);

  return(visible);
}

/**
 * The caller must hold the modules lock.
 */
private int getModuleColumn(ModInfo info)
{
  int col = 0;

  for(Iterator i = modules.values().iterator(); i.hasNext(); )
  {
    ModInfo mi = (ModInfo)i.next();
    if(mi.column != null)
    {
      if(mi.loadOrder < info.loadOrder)
        col++;
    }
  }

  return(col);
}



/**
 * Places a module's UI item by location and type. Each item is recorded once per module, and
 * repeats or unknown modules are ignored. Indices are computed from the counters now, while the
 * changes themselves are queued on the event thread in the same order.
 */
public void addInterfaceItem(Module module, int loc, int type, Component item)
{
  Debug.lockEnter(this, "addInterfaceItem", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(module);
    if(info == null)
    {
      Debug.lockLeave(this, "addInterfaceItem", "modules", modules);
      return;
    }
    if(info.uiItems.contains(item))
    {
      Debug.lockLeave(this, "addInterfaceItem", "modules", modules);
      return;
    }

    info.uiItems.add(item);
    // Locations: 1 for menus, 2 for the toolbar, 3 for the context menu, 4 for the status box and
    // 5 for the auxiliary controller. Any other location only records the item.
    switch(loc)
    {
      // Main menu.
      case UI_MENU:
        switch(type)
        {
          case UI_VISIBILITY_ITEM:
            moduleRun(new AddItemUI(type, module, menuWindow, item));
            break;

          case UI_CONFIGURATION_ITEM:
            moduleRun(new ModuleMenuAdd( module, menuTools, item ));
            break;

          case UI_NEW_ITEM:
            moduleRun(new AddItemUI(type, module, fileNew, item));
            break;

          case UI_OPEN_ITEM:
            moduleRun(new AddItemUI(type, module, fileOpen, item));
            break;

          case UI_SAVE_ITEM:
            moduleRun(new AddItemUI(type, module, fileSave, item));
            break;

          case UI_PRINT_ITEM:
            moduleRun(new AddItemUI(type, module, filePrint, item));
            break;

          case UI_SESSION_ACTION_ITEM:
            // Session action items go at the top of the session menu, in the order added.
            moduleRun(new AddItemUI(type, module,menuSession, item, nSessionActionItems));
            nSessionActionItems++;
            break;


          case UI_SESSION_CONFIG_ITEM:
            moduleRun(new AddItemUI(type, module,menuSession, item));
            break;

          case UI_FRAMEWORK_FILE_ITEM:
            moduleRun(new AddItemUI(type, module, menuFile, item));
            break;

          case UI_FRAMEWORK_SESSION_ITEM:
            // Framework session items follow the session action items; type 9 items are appended
            // after both.
            moduleRun(new AddItemUI(type, module, menuSession, item, nSessionActionItems+nSessionFrameworkItems));
            nSessionFrameworkItems++;
            break;

          case UI_FRAMEWORK_VIEW_ITEM:
            moduleRun(new AddItemUI(type, module, menuView, item));
            break;

          case UI_FRAMEWORK_TOOLS_ITEM:
            // Framework tools and config items go into the tools menu with no owning module.
            moduleRun(new ModuleMenuAdd(null, menuTools, item));
            break;

          case UI_FRAMEWORK_CONFIG_ITEM:
            moduleRun(new ModuleMenuAdd(null, menuTools, item));
            break;

          case UI_FRAMEWORK_HELP_ITEM:
            moduleRun(new AddItemUI(type, module, menuHelp, item));
            break;

          default:
            moduleRun(new ModuleMenuAdd( module, menuTools, item ));
        }
        break;

      // Main toolbar.
      case UI_TOOLBAR:
        switch(type)
        {
          case UI_SESSION_ACTION_ITEM:
          case UI_SESSION_CONFIG_ITEM:
          {
            // Toolbar order is the session tools, then each module's tools in load order, each
            // module group preceded by a separator. The first session tool adds a separator after
            // itself when module tools already exist, since a module group that started at index 0
            // got none.
            boolean empty = (getModuleToolCount() == 0);
            int idx = nSessionTools;
            moduleRun(new AddItemUI(type, module, toolPanel, item, idx++));
            if((nSessionTools == 0) && !empty)
              moduleRun(new AddItemUI(type, module, toolPanel, idx));
            nSessionTools++;
            break;
          }

          default:
          {
            // With 2 session tools and an earlier module holding 3 tools, the toolbar reads s0 s1
            // | a0 a1 a2. The next module's index is 6, so its separator goes at 6 and its first
            // tool at 7.
            int idx = getModuleToolIndex(info);
            if(info.nToolbarItems == 0)
            {
              if(idx > 0)
                moduleRun(new AddItemUI(type, module, toolPanel, idx++));
            }
            else
            {
              // Later items of the same module go after its separator and its existing items.
              idx += (info.nToolbarItems + 1);
            }
            moduleRun(new AddItemUI(type, module, toolPanel, item, idx));
            info.nToolbarItems++;
          }
        }
        break;

      // Context menu.
      case UI_PARTICIPANT_MENU:
      {
        // Each module's popup group is its own separator followed by its items, in load order.
        // With an earlier module holding 2 items at indices 0 to 2, the next module's separator
        // goes at 3, its first item at 4 and its second at 5.
        int idx = getModulePopupIndex(info);
        if(info.nPopupItems == 0)
          moduleRun(new AddItemUI(type, module, contextMenu, info.popupSeparator, idx++));
        else
          idx += (info.nPopupItems+1);
        moduleRun(new AddItemUI(type, module, contextMenu, item, idx));
        info.nPopupItems++;
        break;
      }

      // Status box.
      case UI_STATUS_BAR:
        // Status items go in at index 0, so the newest one sits leftmost.
        moduleRun(new AddItemUI(type, module, statusItems, item, 0));
        break;

      // Auxiliary controller.
      case UI_AUX_CON:
        if(auxcon != null)
          moduleRun(new AddItemUI(type, module, auxcon, item));
        break;
    }
  }
  Debug.lockLeave(this, "addInterfaceItem", "modules", modules);
}

public void removeInterfaceItem(Module module, int loc, int type, Component item)
{
  Debug.lockEnter(this, "removeInterfaceItem", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(module);
    if(info == null)
    {
      Debug.lockLeave(this, "removeInterfaceItem", "modules", modules);
      return;
    }
    // Items not recorded for the module are ignored, so removing twice is harmless.
    if(!info.uiItems.remove(item))
    {
      Debug.lockLeave(this, "removeInterfaceItem", "modules", modules);
      return;
    }

    switch(loc)
    {
      // Main menu.
      case UI_MENU:
        switch(type)
        {
          case UI_VISIBILITY_ITEM:
            moduleRun(new RemoveItemUI(module, menuWindow, item));
            break;

          case UI_CONFIGURATION_ITEM:
            moduleRun(new ModuleMenuRemove( module, menuTools, item ));
            break;

          case UI_NEW_ITEM:
            moduleRun(new RemoveItemUI(module, fileNew, item, true));
            break;

          case UI_OPEN_ITEM:
            moduleRun(new RemoveItemUI(module, fileOpen, item, true));
            break;

          case UI_SAVE_ITEM:
            moduleRun(new RemoveItemUI(module, fileSave, item, true));
            break;

          case UI_PRINT_ITEM:
            moduleRun(new RemoveItemUI(module, filePrint, item, true));
            break;

          case UI_SESSION_ACTION_ITEM:
            moduleRun(new RemoveItemUI(module, menuSession, item));
            nSessionActionItems--;
            break;

          case UI_SESSION_CONFIG_ITEM:
            moduleRun(new RemoveItemUI(module, menuSession, item));
            break;

          case UI_FRAMEWORK_FILE_ITEM:
            moduleRun(new RemoveItemUI(module, menuFile, item));
            break;

          case UI_FRAMEWORK_SESSION_ITEM:
            moduleRun(new RemoveItemUI(module, menuSession, item));
            nSessionFrameworkItems--;
            break;

          case UI_FRAMEWORK_VIEW_ITEM:
            moduleRun(new RemoveItemUI(module, menuView, item));
            break;

          case UI_FRAMEWORK_TOOLS_ITEM:
            moduleRun(new ModuleMenuRemove( null, menuTools, item ));
            break;

          case UI_FRAMEWORK_CONFIG_ITEM:
            moduleRun(new ModuleMenuRemove( null, menuTools, item ));
            break;

          case UI_FRAMEWORK_HELP_ITEM:
            moduleRun(new RemoveItemUI(module, menuHelp, item));
            break;

          default:
            moduleRun(new ModuleMenuRemove( module, menuTools, item ));
        }
        break;

      // Main toolbar.
      case UI_TOOLBAR:
        moduleRun(new RemoveItemUI(module, toolPanel, item));
        switch(type)
        {
          case UI_SESSION_ACTION_ITEM:
          case UI_SESSION_CONFIG_ITEM:
            nSessionTools--;
            // Once the last session tool is gone, the separator that followed it is at index 0.
            if(nSessionTools == 0)
              moduleRun(new RemoveItemUI(module, toolPanel, 0));
            break;

          default:
            info.nToolbarItems--;
            // Removing a module's last tool also removes its separator, found at the group's
            // index.
            if(info.nToolbarItems == 0)
            {
              int idx = getModuleToolIndex(info);
              moduleRun(new RemoveItemUI(module, toolPanel, idx));
            }
        }
        break;

      // Context menu.
      case UI_PARTICIPANT_MENU:
        moduleRun(new RemoveItemUI(module, contextMenu, item));
        info.nPopupItems--;
        // The same applies to the popup: the separator goes with the module's last item.
        if(info.nPopupItems == 0)
        {
          int idx = getModulePopupIndex(info);
          moduleRun(new RemoveItemUI(module, contextMenu, idx));
        }
        break;

      // Status box.
      case UI_STATUS_BAR:
        moduleRun(new RemoveItemUI(module, statusItems, item));
        break;

      // Auxiliary controller.
      case UI_AUX_CON:
        if(auxcon != null)
          moduleRun(new RemoveItemUI(module, auxcon, item));
        break;
    }
  }
  Debug.lockLeave(this, "removeInterfaceItem", "modules", modules);
}

public void setInterfaceItemVisible(Module module, int loc, int type,
                                    Component item, boolean visible)
{
  if(visible)
    addInterfaceItem(module, loc, type, item);
  else
    removeInterfaceItem(module, loc, type, item);
}

public boolean isInterfaceItemVisible(Module module, Component item)
{
  boolean visible = false;
  Debug.lockEnter(this, "isInterfaceItemVisible", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(module);
    if(info != null)
      visible = info.uiItems.contains(item);
  }
  Debug.lockLeave(this, "isInterfaceItemVisible", "modules", modules);

  return(visible);
}

/**
 * Notifies listeners that the UI state of a module has changed.
 *
 * @param mod        the module that is originating this event.
 * @param src        the source object that should be described as the
 *                   originator of the event (doesn't have to be the module).
 * @param oldState   the old state.
 * @param newState   the new state.
 * @param element    the element whose status has changed.
 */

public void fireModuleUIStatusListener(
  Module mod,
  Object src,
  int oldState, int newState, int element, boolean available)
{
  // Exceptions from listeners are logged and never passed to the caller.
  try
  { if(!mod.hasModuleUIStatusListeners())
      return;

    mod.fireModuleUIStatusListener(new ModuleUIStatusEvent(src, oldState, newState, element, available));
  }
  catch(Throwable t)
  { Debug.exception(this, "fireModuleUIStatusListener(Module)", t, true);
  }
}

/**
 * Notifies all modules' listeners that a UI state has changed.
 *
 * @param src        the source object that should be described as the
 *                   originator of the event.
 * @param oldState   the old state.
 * @param newState   the new state.
 * @param element    the element whose status has changed.
 */

public void fireModuleUIStatusListener(
  Object src,
  int oldState, int newState, int element, boolean available)
{
  // One event instance, built only if some module listens, is shared by all modules. Failures in
  // one module's listeners don't stop the rest.
  Module mod;
  ModuleUIStatusEvent ev = null;

  for(Iterator i = modules.values().iterator(); i.hasNext(); )
  {
    try
    { ModInfo info = (ModInfo)i.next();
      mod = info.module;
      if(!mod.hasModuleUIStatusListeners())
        continue;

      if(ev == null)
        ev = new ModuleUIStatusEvent(src, oldState, newState, element, available);
      mod.fireModuleUIStatusListener(ev);
    }
    catch(Throwable t)
    { Debug.exception(this, "fireModuleUIStatusListener", t, true);
    }
  }
}

/**
 * Forwards main window state changes. Modules without components, modules of types 1 and 3, and
 * hidden frames and panels are skipped. State 1 is reported as 4 for a frame and 2 for a lock
 * panel.
 */
protected void fireMainStatusEvents(int state, boolean available)
{
  for(Iterator i = modules.values().iterator(); i.hasNext(); )
  {
    int modState = state;
    try
    { ModInfo info = (ModInfo)i.next();
      if(info.component == null)
        continue;

      // Skip module types 1 and 3.
      int type = info.module.getModuleType();
      if((type == MOD_HIDDEN) || (type == MOD_STATUS))
        continue;

      // If the frame or panel is not visible, do not bother with status
      // changes.  State 1 is translated for the container in use.
      if(info.isUsingFrame())
      { if(!info.frame.isVisible())
          continue;
        if(state == ModuleUIStatusEvent.STATE_SHOWN)
          modState = ModuleUIStatusEvent.STATE_UNLOCKED;
      }
      if(info.isUsingPanel())
      { if(!info.panel.isVisible())
          continue;
        if(state == ModuleUIStatusEvent.STATE_SHOWN)
          modState = ModuleUIStatusEvent.STATE_EMBEDDED;
      }
      if((info.isUsingFrame() || info.isUsingPanel()))
        info.fireContainerStatusEvent(this, modState, available);

      // For components inside the main window, pass iconification changes on
      // to visible dialogs and fire the parent status event.
      if(isAncestorOf(info.component))
      {
        boolean iconification = false;
        // Only iconifying (11), and the state 1 that follows it, are forwarded to a visible
        // dialog. The parent event goes out in every case.
        if(state == ModuleUIStatusEvent.STATE_ICONIFIED)
          iconification = true;
        else if(state == ModuleUIStatusEvent.STATE_SHOWN)
          iconification = info.prevContainerState == ModuleUIStatusEvent.STATE_ICONIFIED;
        if(iconification && info.isUsingDialog() && info.visible)
          info.fireContainerStatusEvent(this, modState, available);

        info.fireParentStatusEvent(this, state, available);
      }
    }
    catch(Throwable t)
    { Debug.exception(this, "fireMainStatusEvents", t, true);
    }
  }
}

/**
 * Hot key names are prefixed with the module's class name, so two modules can use the same key
 * name. The module must already have been added. Returns null where the platform has no hot keys.
 */
public ManagedHotKey registerHotKey(Module module, String name, String desc,
                                     Runnable run, int key, int mod)
{
  synchronized(modules)
  {
    ModInfo info = getModInfo(module);
    name = info.prefix + "." + name;
  }
  return(registerHotKey( name, desc, run, key, mod));
}

private ManagedHotKey registerHotKey(String fullName, String desc,
                                     Runnable run, int key, int mod)
{
  if(Platform.hasHotKeys())
    return(hotKeyMgr.register(fullName, desc, run, key, mod));
  return(null);
}

public PrinterJob getPrintJob()
{
 return(printJob);
}

public PageFormat getPageFormat()
{
 return(pageFormat);
}

/**
 * Each earlier module with popup items occupies its items plus one separator. The result is where
 * this module's separator goes.
 */
private int getModulePopupIndex(ModInfo info)
{
  int idx = 0;

  for(Iterator i = modules.values().iterator(); i.hasNext(); )
  {
    ModInfo mi = (ModInfo)i.next();
    if((mi.loadOrder < info.loadOrder) && (mi.nPopupItems > 0))
      idx += (mi.nPopupItems + 1);
  }

  return(idx);
}

/**
 * Returns the index of this module's toolbar separator. With 2 session tools and one earlier
 * module holding 3 tools, that is 2 + 1 + (3 + 1) - 1 = 6.
 */
private int getModuleToolIndex(ModInfo info)
{
  int idx = nSessionTools;

  // Account for the separator between the session and module tools.
  if(nSessionTools > 0)
    idx++;

  for(Iterator i = modules.values().iterator(); i.hasNext(); )
  {
    ModInfo mi = (ModInfo)i.next();
    if((mi.loadOrder < info.loadOrder) && (mi.nToolbarItems > 0))
      idx += (mi.nToolbarItems + 1);
  }
  if(idx > 0)
    idx--;

  return(idx);
}

/**
 * Counts module tools plus one separator per module that has any; session tools are not included.
 */
private int getModuleToolCount()
{
  int count = 0;

  for(Iterator i = modules.values().iterator(); i.hasNext(); )
  {
    ModInfo mi = (ModInfo)i.next();
    if(mi.nToolbarItems > 0)
      count += (mi.nToolbarItems + 1);
  }

  return(count);
}

private ModInfo getLastModule()
{
  ModInfo last = null;

  for(Iterator i = modules.values().iterator(); i.hasNext(); )
  {
    ModInfo mi = (ModInfo)i.next();
    if(last == null)
      last = mi;
    else if(mi.loadOrder > last.loadOrder)
      last = mi;
  }

  return(last);
}

public void updateUI()
{
  // Do nothing; look and feel changes are applied explicitly.
}

/**
 * null restores the bare prefix; otherwise the title follows " - ".
 */
public void setAppTitle(String title)
{
  if(title == null)
    setTitle(TitlePrefix);
  else
    setTitle(TitlePrefix + " - " + title);
}

public void setModuleTitle(Module module, String title)
{
  Debug.lockEnter(this, "setModuleTitle", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(module);
    if(info != null)
    {
      info.title = title;
      // The title change runs later on the event thread with the current annotation, which is
      // appended after a space.
      moduleRun(new SetTitleUI(module, info.frame, info.border, info.panel, info.dialog, info.title, info.note));
    }
  }
  Debug.lockLeave(this, "setModuleTitle", "modules", modules);
}

public void setModuleMnemonic(Module module, char mnemonic)
{
  Debug.lockEnter(this, "setModuleMnemonic", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(module);
    if(info != null)
    {
      info.mnemonic = new Character(mnemonic) ;
      moduleRun(new SetMnemonicUI(info));
    }
  }
  Debug.lockLeave(this, "setModuleMnemonic", "modules", modules);
}

public void setModuleTitleAndMnemonic(Module module, String title, char mnemonic)
{
  setModuleTitle(module, title);
  setModuleMnemonic(module, mnemonic);
}

public void setModuleTitleAndMnemonic(Module module, String mixed)
{
  setModuleTitleAndMnemonic(module, Mnemonic.getText(mixed), Mnemonic.getMnemonic(mixed));
}

public void setModuleDisplayAnnotation(Module module, String note)
{
  Debug.lockEnter(this, "setModuleDisplayAnnotation", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(module);
    if(info != null)
    {
      info.note = note;
      moduleRun(new SetAnnotationUI(info.frame, info.border, info.panel, info.dialog, info.title, info.note));
    }
  }
  Debug.lockLeave(this, "setModuleDisplayAnnotation", "modules", modules);
}

/**
 * Type 1 modules are never visible and type 3 modules always are. Types 2 and 4 to 7 report the
 * recorded flag, so the module must have been added. Other types report false.
 */
public boolean isModuleVisible(Module mod)
{
  boolean visible = false;

  switch(mod.getModuleType())
  {
    case MOD_HIDDEN:
      visible = false;
      break;

    case MOD_PARTICIPANT:
    case MOD_CONTENT:
    case MOD_INTERACTION:
    case MOD_MULTIMEDIA:
    case MOD_INDEPENDENT:
      Debug.lockEnter(this, "isModuleVisible", "modules", modules);
      synchronized(modules)
      {
        ModInfo info = getModInfo(mod);
        visible = info.visible;
      }
      Debug.lockLeave(this, "isModuleVisible", "modules", modules);
      break;

    case MOD_STATUS:
      visible = true;
      break;
  }

  return(visible);
}

public void setModuleVisible(Module mod, boolean visible)
{
  Debug.lockEnter(this, "setModuleVisible", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(mod);
    if(info != null)
    {
      // Shows the frame if there is one, otherwise the dialog, otherwise the bare component. The
      // flag changes at once, while the actual show runs later on the event thread.
      Component comp = info.frame;
      if( comp == null ) {
        comp = info.dialog;
      }
      if( comp == null ) {
        comp = info.component;
      }
      // No-op when there is nothing to show or the state is unchanged.
      if((comp == null) || (info.visible == visible))
      {
        Debug.lockLeave(this, "setModuleVisible", "modules", modules);
        return;
      }
      info.visible = visible;
      moduleRun(new ShowModuleUI(comp, mod.getModuleType(), visible));
    }
  }
  Debug.lockLeave(this, "setModuleVisible", "modules", modules);
}

/**
 * Requests that a module be resized to a certain size.  The application
 * may ignore this request, or constrain the size such that it will fit
 * into the current view.
 *
 * @param mod   module to check the size for.
 * @param dft   true if the desired operation is to reset the size.
 * @param size  the size to resize to.
 * @param keepInFront   true to attempt to keep the window in front of other windows.
 */

public void requestSize(Module mod, boolean dft, Dimension size, boolean keepInFront)
{
  requestSize(mod, dft, size, keepInFront, null);
}

/**
 * Only transient modules can be resized. The first non-default request records the current bounds,
 * and later requests keep that record. A default request restores the record once and clears it.
 */
public void requestSize(Module mod, boolean dft, Dimension size, boolean keepInFront, ModularAppSizeNegotiator negotiator)
{
  Rectangle resize = null;
  JInternalFrame frm = null;
  JDialog dlg = null;
  int layer = JLayeredPane.DEFAULT_LAYER.intValue();

  // Non-transient compnents should not have their size managed by the main
  // window.
  if(!mod.isTransient())
    return;

  // Figure out where the window would wind up if it were sized to the new
  // size.
  Debug.lockEnter(this, "requestSize", "modules", modules);
  synchronized(modules)
  {
    ModInfo info = getModInfo(mod);
    if(info != null)
    {
      if(dft)
      {
        if(info.dftBounds != null)
        {
          frm = info.frame;
          dlg = info.dialog;
          resize = info.dftBounds;
          layer = JLayeredPane.DEFAULT_LAYER.intValue();
          info.dftBounds = null;
        }
      }
      else
      {
        if(info.dftBounds == null)
        {
          if(info.frame != null)
            info.dftBounds = info.frame.getBounds();
          else if(info.dialog != null)
            info.dftBounds = info.dialog.getBounds();
          else
          {
            Debug.lockLeave(this, "requestSize", "modules", modules);
            return;
          }
        }
        info.sizeNegotiator = negotiator;
        info.reqSize = new Dimension(size);
        frm = info.frame;
        dlg = info.dialog;
        // Dialogs take the requested content size plus their decoration, at their current location.
        // Frames are trimmed to the content area and raised one layer above the default.
        if(frm == null)
          resize = new Rectangle(dlg.getLocation(), new Dimension(
            size.width + dlg.getWidth() - dlg.getContentPane().getWidth(),
            size.height + dlg.getHeight() - dlg.getContentPane().getHeight()));
        else
        {
          layoutMgr.getLayoutRegion();
          Point location = info.frame.getLocation();

          resize = new Rectangle(location, getTrimmedSize(info, size));

          layer = JLayeredPane.DEFAULT_LAYER.intValue() + 1;
        }
      }
    }
  }
  Debug.lockLeave(this, "requestSize", "modules", modules);

  // If a rectangle is set at this point, request that it be moved to the
  // new position.
  if((resize != null) && (frm != null))
    moduleRun(new ResizeUI(frm, resize, layer));
  else if((resize != null) && (dlg != null))
    moduleRun(new ResizeUI(dlg, resize));
}

public void setNonLinear(boolean nLinear)
{
  nonlinear = nLinear;
  Debug.lockEnter(this, "setNonLinear", "modules", modules);
  synchronized(modules)
  {
    for(Iterator i = modules.values().iterator(); i.hasNext(); )
    {
      ModInfo info = (ModInfo)i.next();
      info.module.setNonLinear(nonlinear);
    }
  }
  Debug.lockLeave(this, "setNonLinear", "modules", modules);
}

public boolean isNonLinear()
{
  return(nonlinear);
}


public void reset()
{
  Debug.lockEnter(this, "reset", "modules", modules);
  synchronized(modules)
  {
    for(Iterator i = modules.values().iterator(); i.hasNext(); )
    {
      ModInfo info = (ModInfo)i.next();
      info.module.reset();
    }
  }
  Debug.lockLeave(this, "reset", "modules", modules);
}

/**
 * Everything changed on behalf of modules goes through here, so module callbacks may come from any
 * thread. Queueing errors are logged.
 */
private void moduleRun(Runnable action)
{
  try
  { Debug.swingInvokeLater(action);
  }
  catch(Exception ex)
  { Debug.exception(this, "moduleRun", ex, true);
  }
}

/**
 * A separator is shown only when a visible item has come since the last separator, so leading and
 * repeated separators are hidden. The menu flips left or up when it would cross the screen edge:
 * with a 200-wide menu and a click at screen x 1800 on a 1920-wide screen, it opens at x 1600.
 */
public void showContextMenu(Component c, MouseEvent e)
{
  int nVisible = 0;
  int nComponents = contextMenu.getComponentCount();
  boolean haveSeparator = true;

  if(nComponents == 0)
    return;

  for(int i = 0; i < nComponents; i++)
  {
    Component child = contextMenu.getComponent(i);
    if(child instanceof JPopupMenu.Separator)
    {
      child.setVisible(!haveSeparator);
      haveSeparator = true;
    }
    else if(child.isVisible())
    {
      haveSeparator = false;
      nVisible++;
    }
  }

  if(nVisible > 0)
  {
    int x = e.getX();
    int y = e.getY();
    Point p = c.getLocationOnScreen();
    Rectangle scr = Compatibility.getDeviceBounds(p.x + x, p.y + y, c);
    Dimension size = contextMenu.getPreferredSize();

    if(p.x + x + size.width >= scr.x + scr.width)
      x -= size.width;
    if(p.y + y + size.height >= scr.y + scr.height)
      y -= size.height;

    contextMenu.show(c, x, y);
  }
}

void toolsProxy_actionPerformed(ActionEvent e)
{
  String url = props.getProperty(PROXY_PROP);
  URLString proxy = null;
  if(url != null)
  {
    try
    { proxy = new URLString(url);
    } catch(MalformedURLException ex) {}
  }
  proxy = ProxyDialog.showProxyDialog(this, i18n.getString("VClass.proxyDialogTitle"), proxy, true);
  // A null result removes the stored override, and null is passed on to applyProxy.
  if(proxy == null)
    props.remove(PROXY_PROP);
  else
    props.put(PROXY_PROP, proxy.toString());
  ProxyDialog.applyProxy(proxy);
}

/**
 * When MAC_GET_LOC_BUG is set, the location comes from the screen position. If that can't be read,
 * the stored location is kept.
 */
public Rectangle getBounds()
{
  Rectangle bounds = super.getBounds();

  if (MAC_GET_LOC_BUG)
  {
    try
    {
      Point screenLoc = getLocationOnScreen();
      bounds.setLocation(screenLoc);
    }
    catch (Throwable t) {}
  }
  return bounds;
}

public Point getLocation()
{
  if (MAC_GET_LOC_BUG)
  {
    try
    {
      return super.getLocationOnScreen();
    }
    catch (Throwable t) {}
  }
  return super.getLocation();
}

/**
 * Static entry point. It configures VM-wide settings, builds the module list from branding and
 * arguments, shows the splash, then creates the main window on the event queue. A bad argument
 * shows a message and returns without creating the window.
 */
public static void launch(String[] args, I18n branding)
{
  // Set up a special I18n object for localization use.
  I18n i18n = new I18n(new Object()
  {
  });

  String    trying = null;

  String session = null;
  ArrayList modules = new ArrayList();
  ArrayList argList  = new ArrayList();
  URL       extraURL = null;
  VClass    vClass = null;

  // Remove the security manager.

  try
  { System.setSecurityManager(null);
  }
  catch(Throwable e){}

  // Compute the timer resolution.
  TimerResolution.compute();

  // Adjust tool tip properties.

  ToolTipManager ttMgr = ToolTipManager.sharedInstance();
  // Tool tip handling differs per OS code. The system properties read here are booleans that
  // default to false.
  if(Platform.getOS() == 201)
  {
    boolean noTips = Boolean.getBoolean("vclass.disableTips");
    ttMgr.setEnabled(!noTips);
    boolean allowLWTips = Boolean.getBoolean("vclass.allowLightTips");
    if(!allowLWTips)
      ttMgr.setLightWeightPopupEnabled(false);
  }
  else if(Platform.getOS() == 202)
  {
    // Before Java 1.4, tool tips are only enabled on request, and the
    // window fix is installed.
    if(!Platform.checkJavaVersion("1.4+"))
    {
      boolean allowTips = Boolean.getBoolean("vclass.allowTips");
      ttMgr.setEnabled(allowTips);
      if(allowTips)
        ttMgr.setReshowDelay(0);

      new MacWindowFix();
    }
  }
  else
  {
    // Enable tool tips if running under Java 1.3.1+, otherwise leave
    // disabled.
    boolean enableToolTips = Platform.checkJavaVersion("1.3.1+");
    ttMgr.setEnabled(enableToolTips);
  }

  // Install the Swing exception handler and the thread display mask.
  System.getProperties().put("sun.awt.exception.handler", "com.dormelio.util.DebugSwing");
  Debug.setShowThreadMask(Debug.MSG_ALL);

  // Configure the Look and Feel.
  try
  {
    // "default" picks a value per platform code. "system" or "native" means the system look and
    // feel, "java" or "metal" the cross-platform one, and any other value is used as a class name.
    // The look and feel is switched only when the class differs from the current one.
    String defaultName = System.getProperty("com.dormelio.elive.laf", "default");
    if(defaultName.equalsIgnoreCase("default"))
    {
      switch(Platform.getPlatform())
      {
        case Platform.WINDOWS:
          defaultName = "native";
          break;

        case 2:
          if(Platform.getOS() == 201)
            defaultName = "metal";
          else
            defaultName = "native";
          break;

        default:
          defaultName = "metal";
          break;
      }
    }
    if(defaultName.equalsIgnoreCase("system") ||
       defaultName.equalsIgnoreCase("native"))
    {
      defaultName = UIManager.getSystemLookAndFeelClassName();
    }
    else if(defaultName.equalsIgnoreCase("java") ||
            defaultName.equalsIgnoreCase("metal"))
    {
      defaultName = UIManager.getCrossPlatformLookAndFeelClassName();
    }
    if(! defaultName.equalsIgnoreCase("default"))
    {
      LookAndFeel currentLAF = UIManager.getLookAndFeel();
      String currentName = "???";

      if(currentLAF != null)
        currentName = currentLAF.getClass().getName();

      if(!currentName.equals(defaultName))
      {
        try
        { UIManager.setLookAndFeel(defaultName);
        }
        catch(Throwable t)
        { Debug.exception(VClass.class, "launch", t, true, " Changing L&F to " + defaultName + ", was " + currentName);
        }
      }
    }
  }
  catch(Throwable t)
  { Debug.exception(VClass.class, "launch", t, true, "while processing Look & Feel");
  }

  // If the look and feel is Metal, apply the common PlatformTheme.
  LookAndFeel laf = UIManager.getLookAndFeel();
  // Setting the theme and re-installing the same look and feel makes the shared theme take effect
  // before any window exists.
  if(laf instanceof MetalLookAndFeel)
  {
    MetalLookAndFeel metal = (MetalLookAndFeel)laf;
    MetalLookAndFeel.setCurrentTheme(theme);
    try
    { UIManager.setLookAndFeel(metal);
    }
    catch(Throwable t)
    { Debug.exception(VClass.class, "launch", t, true, " Changing Theme");
    }

    if(Platform.getPlatform() == 2)
      MacCommonBase.setDefaultKeyBindings();
  }

  // Apply default modules.
  modules.add(new LoadInfo("Online", false, MOD_TYPE_SESSION));
  // The session entry must stay at index 0, since the session argument replaces that slot.
  modules.add(new LoadInfo("Participant", false, MOD_TYPE_PARTICIPANT));
  try
  {
    // Comma-separated names, trimmed. A "+" prefix marks a standard module, a "-" prefix a
    // transient one, and no mark means standard, so "Audio, -Hand" gives Audio standard and Hand
    // transient. If the resource can't be read, the fixed list below is used.
    String modList = branding.getString("VClass.defaultModules");
    StringTokenizer parser = new StringTokenizer(modList, ",");
    while(parser.hasMoreTokens())
    {
      String token = parser.nextToken().trim();
      boolean isTransient = false;
      if(token.startsWith("+"))
      {
        isTransient = false;
        token = token.substring(1);
      }
      else if(token.startsWith("-"))
      {
        isTransient = true;
        token = token.substring(1);
      }
      modules.add(new LoadInfo(token, isTransient, MOD_TYPE_NORMAL));
    }
  }
  catch(Exception ex)
  {
    modules.add(new LoadInfo("Hand", true, MOD_TYPE_NORMAL));
    modules.add(new LoadInfo("Audio", false, MOD_TYPE_NORMAL));
    modules.add(new LoadInfo("DirectMsg", false, MOD_TYPE_NORMAL));
    modules.add(new LoadInfo("Whiteboard", false, MOD_TYPE_NORMAL));
    modules.add(new LoadInfo("Chair", false, MOD_TYPE_NORMAL));
    modules.add(new LoadInfo("Recorder", false, MOD_TYPE_NORMAL));
    modules.add(new LoadInfo("StartTime", false, MOD_TYPE_NORMAL));
    modules.add(new LoadInfo("Polling", false, MOD_TYPE_NORMAL));
  }

  // Show the splash screen.  The main window isn't created until the
  // other processing needed for start up has been completed.
  VClassSplash splash = new VClassSplash(branding);
  splash.show();

  // Default the ExTRA notification URL.
  try
  { extraURL = new URL(branding.getString("VClass.ExTRA_URL"));
  }
  catch(Exception ex)
  { Debug.exception(null, "launch", ex, false);
  }

  // Process command line arguments.  Arguments not handled here are passed
  // to the attendee service, and any remaining ones are kept for the
  // modules.
  try
  {
    // Options that take a value read args[++i], so a missing value ends in
    // ArrayIndexOutOfBoundsException and the missing-argument message. trying names the option
    // being processed for those messages.
    for(int i = 0; i < args.length; i++)
    {
      // Arguments and debug commands for here.
      if(args[i].equals(i18n.getString("VClass.traceArg")))
      {
        trying = i18n.getString("VClass.tryingTraceFlag");
        i++;
        DebugFlag flg = Debug.getDebugFlag(args[i]);
        flg.setEnabled(true);
      }
      else if(args[i].equals(i18n.getString("VClass.logArg")))
      {
        trying = i18n.getString("VClass.tryingLogFile");
        FileOutputStream str = new FileOutputStream(args[++i]);
        PrintStream      print = new PrintStream(str);

        Debug.setLogStream(print);
      }
      else if(args[i].equals(i18n.getString("VClass.loadArg")))
      {
        trying = i18n.getString("VClass.tryingModuleName");
        // Modules added by argument are transient, and names already in the list are skipped.
        StringTokenizer parser = new StringTokenizer(args[++i], ",");
        while(parser.hasMoreTokens())
        {
          String mod = parser.nextToken();
          boolean dup = false;

          for(Iterator m = modules.iterator(); m.hasNext(); )
          {
            LoadInfo li = (LoadInfo)m.next();
            if(li.name.equals(mod))
            {
              dup = true;
              break;
            }
          }
          if(!dup)
            modules.add(new LoadInfo(mod, true, MOD_TYPE_NORMAL));
        }
      }
      else if(args[i].equals(i18n.getString("VClass.unloadArg")))
      {
        trying = i18n.getString("VClass.tryingModuleName");
        StringTokenizer parser = new StringTokenizer(args[++i], ",");
        while(parser.hasMoreTokens())
        {
          String mod = parser.nextToken();
          for(Iterator m = modules.iterator(); m.hasNext(); )
          {
            LoadInfo li = (LoadInfo)m.next();
            if(li.name.equals(mod))
            {
              m.remove();
              break;
            }
          }
        }
      }
      else if(args[i].equals(i18n.getString("VClass.sessionArg")))
      {
        trying = i18n.getString("VClass.tryingSessionName");
        // Replaces whatever is at index 0, which is the session entry unless it was unloaded
        // earlier.
        modules.set(0, new LoadInfo(args[++i], false, MOD_TYPE_SESSION));
      }
      else if(args[i].equals(i18n.getString("VClass.extraOffArg")))
      {
        extraURL = null;
      }
      else if(args[i].equals(i18n.getString("VClass.extraURLArg")))
      {
        trying = i18n.getString("VClass.tryingExtraURL");
        extraURL = new URL(args[++i]);
      }
      else if(args[i].equals(i18n.getString("VClass.statusURLArg")))
      {
        trying = i18n.getString("VClass.tryingStatusURL");
        new StatusNotifier(new URL(args[++i])).start();
      }

      // This gets the list of any common arguments.
      else
      {
        // A negative result means the attendee service didn't take the argument, which is then
        // kept for VClass and its modules. Otherwise, the loop carries on at the index after the
        // one returned.
        int newIndex = AttendeeService.processArguments(args, i);
        if(newIndex < 0)
        { // Argument isn't handled here, add it to the arg list for
          // future resolution.
          argList.add(args[i]);
        }
        else
        { // Update the loop index to skip the params
          i = newIndex;
        }
      }
    }
  }
  catch(ArrayIndexOutOfBoundsException ex)
  {
    splash.setVisible(false);
    ModalDialog.showMessageDialog(
      null,
      i18n.getString("VClass.missingArgument", trying),
      i18n.getString("VClass.badArgTitle"),
      JOptionPane.ERROR_MESSAGE
    );
    System.exit(2);
  }
  catch(Exception ex)
  {
    splash.setVisible(false);
    ModalDialog.showMessageDialog(
      null,
      i18n.getString("VClass.invalidArgument", trying),
      i18n.getString("VClass.badArgTitle"),
      JOptionPane.ERROR_MESSAGE
    );
    System.exit(2);
  }

  ExTRA.init(extraURL, branding.getString("VClass.name"));
  ExTRA.setMessageResource(branding.getString("VClass.ExTRAmessage"));
  ExTRA.setIcon(branding.getIcon("VClass.appIcon"));
  // The full argument list, one argument per line, is attached to the ExTRA fields.
  StringBuffer cmdLine = new StringBuffer();
  for(int i = 0; i < args.length; i++)
  {
    cmdLine.append(args[i])
           .append("\n");
  }
  ExTRA.setField("args", cmdLine.toString());
  // A clock at or before 1 ms after the epoch is treated as unset. The user may exit or continue,
  // and continue is the default choice.
  if(System.currentTimeMillis() <= 1)
  { Date today = new Date();
    Debug.message(VClass.class, "launch", "System clock is invalid: " + System.currentTimeMillis() + " " + today);
    String[] options = new String[2];
    int which;
    options[0] = i18n.getString("VClass.badClockExit");
    options[1] = i18n.getString("VClass.badClockContinue");
    which = ModalDialog.showOptionDialog(null,
                                       i18n.getString("VClass.badClockMsg", today),
                                       i18n.getString("VClass.badClockTitle"),
                                       JOptionPane.DEFAULT_OPTION,
                                       JOptionPane.WARNING_MESSAGE,
                                       null,
                                       options,
                                       options[1]);
    if(which == 0)
    { System.exit(0);
      return;
    }
    Debug.message(VClass.class, "launch", "Running with clock: " + System.currentTimeMillis() + " " + today);
    if(System.currentTimeMillis() <= 1)
      Debug.message(VClass.class, "launch", "***** Clock setting still invalid *****");
  }

  // Create the main window on the event queue.
  Debug.swingInvokeLater(new ShowUI(splash, modules, argList, branding));
}

/**
 * Run on the event queue by launch. Builds, shows and starts the main window.
 */
private static class ShowUI implements Runnable
{
  private VClassSplash splash;
  private ArrayList    modules;
  private ArrayList    argList;
  private I18n         branding;

  public ShowUI(VClassSplash splash, ArrayList modules, ArrayList argList,
                I18n branding)
  {
    this.splash = splash;
    this.modules = modules;
    this.argList = argList;
    this.branding = branding;
  }

  public void run()
  {
    // The frame is shown and registered with Platform before applicationInit runs, and start
    // runs last, queued behind the module set-up that the constructor queued.
    final VClass vClass = new VClass(splash, modules, argList, branding);
    vClass.show();
    Platform.setApplication(vClass);
    Platform.applicationInit();
    Debug.swingInvokeLater(new Runnable()
    {
      public void run()
      {
        vClass.start();
      }
    });
  }
}

//****************************************************************************
// Module id code.
//****************************************************************************

class FrameworkModule extends ModuleAdapter
{
  /**
   * The built-in module that owns the framework menu items, the layout buttons and the memory
   * monitor.
   */
  MemoryMonitor mem = null;
  LayoutIMP layoutImp;

  public FrameworkModule (I18n branding)
  {
    super(branding.getString("VClass.name"));
    layoutImp = new LayoutIMP(getModuleName());
    // Makes LayoutAPI available to plug-ins as soon as the framework module exists.
    Imps.provideAPI(LayoutAPI.class, layoutImp);

    registerModuleType(ModularApp.MOD_HIDDEN);

    registerInterfaceItem(ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, currentLayoutBtn);
    registerInterfaceItem(ModularApp.UI_TOOLBAR, ModularApp.UI_ACTION_ITEM, layoutMenuBtn);

    // Static built in menu items.
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_FILE_ITEM, fileNew);
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_FILE_ITEM, fileSave);
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_FILE_ITEM, fileOpen);
    // Print items appear only when a print job was obtained.
    if(printJob != null)
    {
      registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_FILE_ITEM, new JPopupMenu.Separator());
      registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_FILE_ITEM, filePrintSetup);
      registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_FILE_ITEM, filePrint);
    }
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_FILE_ITEM, new JPopupMenu.Separator());
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_FILE_ITEM, menuFileExit);

    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_VIEW_ITEM, layoutSubmenu);
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_VIEW_ITEM, viewLocked);

    // The theme choice is offered only under Metal, and only when the platform theme differs from
    // the common one.
    if(UIManager.getLookAndFeel() instanceof MetalLookAndFeel && !Platform.getTheme().isCommonTheme())
    {
      registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_VIEW_ITEM, new JPopupMenu.Separator());
      registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_VIEW_ITEM, themeSubmenu);
    }
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_VIEW_ITEM, new JPopupMenu.Separator());

    if(isAuxiliaryAvailable())
    {
      registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_VIEW_ITEM, showAuxConItem);
      registerHotKey("auxConToggleKey", VClass.this.i18n.getString("VClass.auxConHotKeyDesc"), new Runnable()
      {
        public void run()
        {
          // Ignored while the main window is disabled, as it is during startup.
          if(VClass.this.isEnabled())
            toggleAuxiliary();
        }
      }, KeyEvent.VK_F9, InputEvent.CTRL_MASK);
    }
    registerInterfaceItem(
      ModularApp.UI_MENU, UI_FRAMEWORK_SESSION_ITEM, new JPopupMenu.Separator()
    );
    registerInterfaceItem(
      ModularApp.UI_MENU, UI_FRAMEWORK_SESSION_ITEM, toolsProxy
    );
    // Hot key configuration is offered only where the platform supports hot keys.
    if(Platform.hasHotKeys())
    {
      registerInterfaceItem(
        ModularApp.UI_MENU, UI_FRAMEWORK_CONFIG_ITEM, toolsHotKey
      );
      registerInterfaceItem(
        ModularApp.UI_MENU, UI_FRAMEWORK_CONFIG_ITEM, new JPopupMenu.Separator()
      );
    }

    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_HELP_ITEM, menuChairHelp);
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_HELP_ITEM, menuParticipantHelp);
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_HELP_ITEM, menuHelpSupport);
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_HELP_ITEM, new JPopupMenu.Separator());
    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_HELP_ITEM, menuHelpDebug);

    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_HELP_ITEM, new JPopupMenu.Separator());

    registerInterfaceItem(ModularApp.UI_MENU, UI_FRAMEWORK_HELP_ITEM, menuHelpAbout);

    // Add the "return to main window" button to the auxiliary controller.
    registerInterfaceItem(ModularApp.UI_AUX_CON, ModularApp.UI_ACTION_ITEM, showMainWindowBtn);
  }

  /**
   * Called before the module is installed; perform any initialization at this
   * time.
   */

  public void configure()
  {}

  /**
   * Called before the module is installed; perform any initialization at this
   * time.
   *
   * @param client  client that the module is associated with.
   * @param top     the top level window for modules having dialogs or other
   *                windows.
   */

  public void configure(Client client, Frame top)
  {}

  /**
   * Determines whether or not the module is configured for use.
   *
   * @return  always true.
   */

  public boolean isConfigured() { return(true); }

  /**
   * The memory monitor exists only between start and stop.
   */
  public void start()
  {
    mem = new MemoryMonitor(this);
  }

  public void stop()
  {
    // Cleared before shutdown, so a second stop does nothing.
    MemoryMonitor mTmp = mem;
    mem = null;
    if(mTmp != null)
     mTmp.shutdown();
  }

  private static final String AUX_CORNER_PROP = ".auxControllerCorner";

  /**
   * The controller corner is stored as a decimal string under the module's prefix.
   */
  public void savePersistentProperties(Properties props, String prefix)
  {
    super.savePersistentProperties(props, prefix);
    if(auxcon != null)
    {
      props.put(
        prefix + AUX_CORNER_PROP,
        "" + auxcon.getCorner()
      );
    }
  }

  public void loadPersistentProperties(Properties props, String prefix)
  {
    super.loadPersistentProperties(props, prefix);
    if(auxcon != null)
    {
      // A missing or unparsable value means corner 3.
      String cornerStr = props.getProperty(prefix + AUX_CORNER_PROP, "3");
      int val;
      try
      {
        val = Integer.parseInt(cornerStr);
      }
      catch(Throwable t)
      {
        val = AuxiliaryController.CORNER_DEFAULT;
      }
      auxcon.setCorner(val);
    }
  }
}

/**
 * A layout with its localized name, icons, tip, menu entry and popup entry. Both entries apply it
 * through doLayout and make it current.
 */
class LayoutInfo implements ActionListener
{
  public String name;
  public String localName;
  public ImageIcon smallIcon;
  public ImageIcon largeIcon;
  public String tip;
  public JMenuItem menu;
  public JMenuItem tool;
  public VClassLayout layout;
  public char dockMode;
  public Rectangle size;

  /**
   * Resources are looked up by the layout name, so they must exist for every name that is defined.
   */
  public LayoutInfo(String nm, VClassLayout lo, char dm)
  {
    name = nm;
    layout = lo;
    dockMode = dm;
    localName = i18n.getString("VClass." + name + "LayoutMenu");
    smallIcon = i18n.getIcon("VClass." + name + "SmallLayoutIcon");
    largeIcon = i18n.getIcon("VClass." + name + "LayoutIcon");
    tip = i18n.getString("VClass." + name + "LayoutTip");
    menu = new CMenuItem(localName);
    tool = new CMenuItem(localName);
    menu.setIcon(smallIcon);
    tool.setIcon(smallIcon);
    menu.setToolTipText(tip);
    tool.setToolTipText(tip);
    menu.addActionListener(this);
    tool.addActionListener(this);
  }

  public void actionPerformed(ActionEvent e)
  {
    doLayout(name, true);
  }
}

class ShowModuleUI implements Runnable
{
  Component component;
  int       type;
  boolean   visible;

  public ShowModuleUI(Component component, int type, boolean visible)
  {
    this.component = component;
    this.type = type;
    this.visible = visible;
  }

  public void run()
  {
    // Type 2 components become participant list status panes once that list exists. Types 4 to 7
    // are shown or hidden directly, with the main window restored first if needed. Other types are
    // ignored.
    switch(type)
    {
      case ModularApp.MOD_PARTICIPANT:
        if(participantList != null)
        {
          if(visible)
            participantList.addStatusPane(component);
          else
            participantList.removeStatusPane(component);
        }
        break;

      case ModularApp.MOD_CONTENT:
      case ModularApp.MOD_INTERACTION:
      case ModularApp.MOD_MULTIMEDIA:
      case ModularApp.MOD_INDEPENDENT:
        if(component instanceof Window)
        {
          if(isAncestorOf(component) && !isShown())
            showPrimary();
        }
        component.setVisible(visible);
        if(visible)
          component.repaint();
        break;
    }
  }
}

//****************************************************************************
// Other support classes.
//****************************************************************************

private static class LoadInfo
{
  /**
   * One entry of the module load list; kind is one of the MOD_TYPE constants.
   */
  public String  name;
  public boolean isTransient;
  public byte    kind;

  public LoadInfo(String nm, boolean trans, byte type)
  {
    name = nm;
    isTransient = trans;
    kind = type;
  }
}

private static class SubmenuInfo
{
  public Menu menu;
  public int  nItems;
}

/**
 * Per-module record, guarded by the modules lock. It also listens to the module's frame or dialog
 * and turns window events into module status events.
 */
class ModInfo
  implements ActionListener, WindowListener, InternalFrameListener
{
  public Module module;
  public String title = null;
  public Character mnemonic = null;
  public String note = null;
  public ModInternalFrame frame = null;
  public JPanel            panel = null;
  public ModMediaFrame     dialog = null;
  public LabeledBorder     border = null;
  public Component component = null;
  public boolean visible = false;
  public Rectangle dftBounds = null;
  public Dimension reqSize = null;
  public ModularAppSizeNegotiator sizeNegotiator = null;
  /**
   * -1 until the module is registered.
   */
  public int loadOrder = -1;
  /**
   * The module's class name, shared by all instances of that class.
   */
  public String prefix = null;
  /**
   * Starts at 1 and is raised past any existing instance of the same class.
   */
  public int instance = 1;
  public int nToolbarItems = 0;
  public int nPopupItems = 0;
  public Component popupSeparator = null;
  public ArrayList uiItems = new ArrayList();
  public Component toolbarSeparator = null;
  public ParticipantInfoColumn column = null;
  public JMenuItem newMenu = null;
  public JMenuItem openMenu = null;
  public JMenuItem saveMenu = null;
  public JMenuItem printMenu = null;
  public HashMap hotKeys = new HashMap();
  /**
   * The last non-activation state reported; activation is tracked separately in active.
   */
  private int prevContainerState;
  private int prevParentState;
  private boolean active = false;
  private boolean parentActive = false;

  public ModInfo(ModInternalFrame frm, Component cmp, Module mod)
  {
    frame = frm;
    component = cmp;
    module = mod;
    title = mod.getModuleName();
    popupSeparator = new JPopupMenu.Separator();
    prevContainerState = 0;
    prevParentState = 0;
  }

  /**
   * The isUsing checks look at where the component currently sits, since locking moves it between
   * frame and panel. Events from a container that doesn't hold the component are ignored.
   */
  boolean isUsingPanel()
  {
    if(panel == null)
      return(false);
    if(component == null)
      return(false);

    return(panel.isAncestorOf(component));
  }

  boolean isUsingFrame()
  {
    if(frame == null)
      return(false);
    if(component == null)
      return(false);

    return(frame.getContentPane().isAncestorOf(component));
  }

  boolean isUsingDialog()
  {
    if(dialog == null)
      return(false);
    if(component == null)
      return(false);

    return(dialog.getContentPane().isAncestorOf(component));
  }

  // ---------------------------------------------------------------------------------
  // ActionListener interface methods.
  // ---------------------------------------------------------------------------------

  public void actionPerformed(ActionEvent e)
  {
    // Brings the frame forward and selects it; a veto is ignored.
    if(frame != null)
    {
      try
      {
        frame.setIcon(false);
        frame.setSelected(true);
      } catch(PropertyVetoException e1) {}
      frame.toFront();
    }
  }

  // ---------------------------------------------------------------------------------
  // WindowListener interface methods (for Dialog support).
  // ---------------------------------------------------------------------------------

  public void windowOpened(WindowEvent e)
  {}

  public void windowClosing(WindowEvent e)
  {
    if(isUsingDialog())
      module.requestClose();
  }

  public void windowClosed(WindowEvent e)
  {}

  public void windowIconified(WindowEvent e)
  {
    if(isUsingDialog())
      fireContainerStatusEvent(e.getWindow(), ModuleUIStatusEvent.STATE_ICONIFIED, false);
  }

  public void windowDeiconified(WindowEvent e)
  {
    if(isUsingDialog())
      fireContainerStatusEvent(e.getWindow(), ModuleUIStatusEvent.STATE_DETACHED, true);
  }

  /**
   * Activation is reported only while the dialog is showing and not iconified.
   */
  public void windowActivated(WindowEvent e)
  {
    if(isUsingDialog())
    {
      Window win = e.getWindow();
      boolean avail = win.isShowing();
      if(avail && win instanceof Frame && Platform.checkJavaVersion("1.2+"))
      {
        int frameState = Compatibility.getFrameState((Frame)win);
        if(frameState == Frame.ICONIFIED)
          avail = false;
      }
      if(avail)
        fireContainerStatusEvent(win, ModuleUIStatusEvent.STATE_ACTIVE, true);
    }
  }

  public void windowDeactivated(WindowEvent e)
  {
    if(isUsingDialog())
    {
      Window win = e.getWindow();
      boolean avail = win.isShowing();
      if(avail && win instanceof Frame && Platform.checkJavaVersion("1.2+"))
      {
        int frameState = Compatibility.getFrameState((Frame)win);
        if(frameState == Frame.ICONIFIED)
          avail = false;
      }
      // Deactivation is always reported, marked unavailable when the dialog is hidden or
      // iconified.
      fireContainerStatusEvent(win, ModuleUIStatusEvent.STATE_INACTIVE, avail);
    }
  }

  // ---------------------------------------------------------------------------------
  // Internal frame interface methods (for management of windows).
  // ---------------------------------------------------------------------------------

  public void internalFrameOpened(InternalFrameEvent e)
  {
  }

  public void internalFrameClosing(InternalFrameEvent e)
  {
    if(isUsingFrame())
      module.requestClose();
  }

  public void internalFrameClosed(InternalFrameEvent e)
  {
  }

  public void internalFrameIconified(InternalFrameEvent e)
  {
    if(isUsingFrame())
      fireContainerStatusEvent(e.getSource(), ModuleUIStatusEvent.STATE_ICONIFIED, false);
  }

  public void internalFrameDeiconified(InternalFrameEvent e)
  {
    if(isUsingFrame())
      fireContainerStatusEvent(e.getSource(), ModuleUIStatusEvent.STATE_UNLOCKED, true);
  }

  public void internalFrameActivated(InternalFrameEvent e)
  {
    if(isUsingFrame())
    {
      JInternalFrame frm = (JInternalFrame)e.getSource();
      if(!frm.isClosed() && !frm.isIcon())
        fireContainerStatusEvent(frm, ModuleUIStatusEvent.STATE_ACTIVE, true);
    }
  }

  /**
   * Deactivation of a closed or iconified frame is reported as unavailable.
   */
  public void internalFrameDeactivated(InternalFrameEvent e)
  {
    if(isUsingFrame())
    {
      JInternalFrame frm = (JInternalFrame)e.getSource();
      fireContainerStatusEvent(frm, ModuleUIStatusEvent.STATE_INACTIVE, !frm.isClosed() && !frm.isIcon());
    }
  }

  // ---------------------------------------------------------------------------------
  // Internal support methods.
  // ---------------------------------------------------------------------------------

  /**
   * Fires a ModuleUIStatusEvent in response to changes in the state of the
   * window containing the module.
   *
   * @param src     the object sourcing this event.
   * @param state   the new window state after the event.
   * @param available true if and only if the interface element is available
   *                (visible, in this case).
   */

  private void fireContainerStatusEvent(Object src, int state, boolean available)
  {
    // If the state isn't changing, ignore it.
    if(state == prevContainerState)
      return;

    // Only pass on activation when inactive, and deactivation when active.
    if((state == ModuleUIStatusEvent.STATE_ACTIVE) && active)
      return;

    if((state == ModuleUIStatusEvent.STATE_INACTIVE) && !active)
      return;

    // Only fire if there are listeners.
    if((module != null) && module.hasModuleUIStatusListeners())
    {
      // For the sequence 4, 7, 8, 11 the events go 0→4, 4→7, 4→8, 4→11, because activation states
      // never replace prevContainerState. A repeated 7 while active, or 8 while inactive, is
      // dropped. Events are reported on element 1, and state is still tracked when there are no
      // listeners.
      ModuleUIStatusEvent ev = new ModuleUIStatusEvent(src, prevContainerState, state,
        ModuleUIStatusEvent.CONTAINER_ELEMENT, available);
      module.fireModuleUIStatusListener(ev);
    }

    // Track active/inactive state.
    if(state == ModuleUIStatusEvent.STATE_ACTIVE)
      active = true;
    else if(state == ModuleUIStatusEvent.STATE_INACTIVE)
      active = false;
    else
      prevContainerState = state;
  }

  /**
   * Fires a ModuleUIStatusEvent in response to changes in the state of the
   * hosting application's main window.
   *
   * @param src     the object sourcing this event.
   * @param state   the new window state after the event.
   * @param available true if and only if the interface element is available
   *                (visible, in this case).
   */

  private void fireParentStatusEvent(Object src, int state, boolean available)
  {
    // If the state isn't changing, ignore it.
    if(state == prevParentState)
      return;

    // Only pass on activation when inactive, and deactivation when active.
    if((state == ModuleUIStatusEvent.STATE_ACTIVE) && parentActive)
      return;

    if((state == ModuleUIStatusEvent.STATE_INACTIVE) && !parentActive)
      return;

    // No listeners means that nothing gets called.
    if((module != null) && module.hasModuleUIStatusListeners())
    {
      // Same rules for the main window's state, reported on element 2 with separate tracking.
      ModuleUIStatusEvent ev = new ModuleUIStatusEvent(src, prevParentState, state,
        ModuleUIStatusEvent.PARENT_ELEMENT, available);
      module.fireModuleUIStatusListener(ev);
    }

    // Track active/inactive state.
    if(state == ModuleUIStatusEvent.STATE_ACTIVE)
      parentActive = true;
    else if(state == ModuleUIStatusEvent.STATE_INACTIVE)
      parentActive = false;
    else
      prevParentState = state;
  }
}

/**
 * Dialog that reports being shown (state 3) and hidden (state 12) to its module while it holds the
 * component. showNoEvent and hideNoEvent skip the report.
 */
private class ModMediaFrame extends MultimediaFrame
{
  private ModInfo info = null;

  public ModMediaFrame(Frame parent, String title)
  {
    super(parent, title);
  }

  void setModuleInfo(ModInfo info)
  {
    this.info = info;
  }

  void showNoEvent()
  {
    super.show();
  }

  void hideNoEvent()
  {
    super.hide();
  }

  public void show()
  {
    if((info != null) && !isVisible() && info.isUsingDialog())
      info.fireContainerStatusEvent(this, ModuleUIStatusEvent.STATE_DETACHED, true);
    super.show();
  }

  public void hide()
  {
    boolean wasShowing = isVisible();
    super.hide();
    if((info != null) && wasShowing && info.isUsingDialog())
      info.fireContainerStatusEvent(this, ModuleUIStatusEvent.STATE_CLOSED, false);
  }
}

/**
 * Internal frame with the same reporting, using state 4 when shown.
 */
private class ModInternalFrame extends JInternalFrame
{
  private ModInfo info = null;

  public ModInternalFrame(String title, boolean resizable, boolean closable,
                          boolean maximizable, boolean iconifiable)
  {
    super(title, resizable, closable, maximizable, iconifiable);
  }

  void setModuleInfo(ModInfo info)
  {
    this.info = info;
  }

  void showNoEvent()
  {
    super.show();
  }

  void hideNoEvent()
  {
    super.hide();
  }

  public void show()
  {
    if((info != null) && !isVisible() && info.isUsingFrame())
      info.fireContainerStatusEvent(this, ModuleUIStatusEvent.STATE_UNLOCKED, true);
    super.show();
  }

  public void hide()
  {
    boolean wasShowing = isVisible();
    super.hide();
    if((info != null) && wasShowing && info.isUsingFrame())
      info.fireContainerStatusEvent(this, ModuleUIStatusEvent.STATE_CLOSED, false);
  }

  /**
   * From Java 1.3 the normal close applies. Before that, the closing event is fired and the close
   * itself is vetoed, so the frame stays open and the module decides through requestClose.
   */
  public void setClosed(boolean close) throws PropertyVetoException
  {
    if(Platform.checkJavaVersion("1.3+"))
    {
      super.setClosed(close);
      return;
    }
    // Before Java 1.3, report the close request and veto the close itself.
    super.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    throw new PropertyVetoException("none",
      new PropertyChangeEvent(this, "closed", new Boolean(isClosed), new Boolean(close)));
  }
}

/**
 * Runs on the event thread after participantList is set.
 */
class AddColumnUI implements Runnable
{
  ParticipantInfoColumn col;
  int                   idx;

  public AddColumnUI(ParticipantInfoColumn col, int idx)
  {
    this.col = col;
    this.idx = idx;
  }

  public void run()
  {
    participantList.addColumn(col, idx);
  }
}

class RemoveColumnUI implements Runnable
{
  ParticipantInfoColumn col;

  public RemoveColumnUI(ParticipantInfoColumn col)
  {
    this.col = col;
  }

  public void run()
  {
    participantList.removeColumn(col);
  }
}

class ResizeUI implements Runnable
{
  JInternalFrame frame = null;
  JDialog        dialog = null;
  Rectangle      bounds;
  int            layer;

  public ResizeUI(JInternalFrame frame, Rectangle bounds, int layer)
  {
    this.frame = frame;
    this.bounds = bounds;
    this.layer = layer;
  }

  public ResizeUI(JDialog dialog, Rectangle bounds)
  {
    this.dialog = dialog;
    this.bounds = bounds;
  }

  public void run()
  {
    if(frame != null)
    {
      // The layer is set before the bounds, then the frame is brought to the front of that layer.
      layers.setLayer(frame, layer);
      frame.setBounds(bounds);
      frame.moveToFront();
    }
    else if(dialog != null)
    {
      dialog.setBounds(bounds);
    }
  }
}

class SetTitleUI implements Runnable
{
  Module module;
  ModInternalFrame frame;
  LabeledBorder labeledBorder;
  JPanel  panel;
  ModMediaFrame dialog;
  String  title;
  String  annotation;

  public SetTitleUI(Module module, ModInternalFrame frame, LabeledBorder labeledBorder, JPanel panel, ModMediaFrame dialog, String title, String annotation)
  {
    this.module = module;
    this.frame = frame;
    this.labeledBorder = labeledBorder;
    this.panel = panel;
    this.dialog = dialog;
    this.title = title;
    this.annotation = annotation;
  }

  public void run()
  {
    // A null title falls back to the module name.
    if(title == null)
      title = module.getModuleName();
    String info = title + (annotation == null ? "" : " " + annotation);
    if(frame != null)
      frame.setTitle(info);
    if(labeledBorder != null)
    {
      labeledBorder.setTitle(info);
      if(panel != null)
        panel.repaint();
    }
    if(dialog != null)
      dialog.setTitle(info);
  }
}

class SetMnemonicUI implements Runnable
{
  ModInfo info;

  SetMnemonicUI(ModInfo info)
  {
    this.info = info;
  }

  public void run()
  {
    // Applies the module's mnemonic to its partition in the tools menu.
    menuTools.setPartitionMnemonic(info.module, info.mnemonic.charValue());
  }
}

class SetAnnotationUI implements Runnable
{
  ModInternalFrame frame;
  LabeledBorder labeledBorder;
  JPanel  panel;
  ModMediaFrame dialog;
  String  title;
  String  annotation;

  public SetAnnotationUI(ModInternalFrame frame, LabeledBorder labeledBorder, JPanel panel, ModMediaFrame dialog, String title, String annotation)
  {
    this.frame = frame;
    this.labeledBorder = labeledBorder;
    this.panel = panel;
    this.dialog = dialog;
    this.title = title;
    this.annotation = annotation;
  }

  public void run()
  {
    // title is used as given; ModInfo starts it as the module name.
    String info = title + (annotation == null ? "" : " " + annotation);
    if(frame != null)
      frame.setTitle(info);
    if(labeledBorder != null)
    {
      labeledBorder.setTitle(info);
      if(panel != null)
        panel.repaint();
    }
    if(dialog != null)
      dialog.setTitle(info);
  }
}

class ModuleMenuAdd implements Runnable
{
  Component c;
  Container cont;
  Module module;

  public ModuleMenuAdd( Module module, Container cont, Component c )
  {
    this.cont = cont;
    this.c = c;
    this.module = module;
  }

  public void run()
  {
    // Items go into their module's partition of the tools menu; a null module is used for
    // framework items.
    menuTools.add( module, c );
  }
}

class ModuleMenuRemove implements Runnable
{
  Component c;
  Container cont;
  Module module;

  public ModuleMenuRemove( Module module, Container cont, Component c )
  {
    this.cont = cont;
    this.c = c;
    this.module = module;
  }

  public void run()
  {
    menuTools.remove( module, c );
  }
}

}
