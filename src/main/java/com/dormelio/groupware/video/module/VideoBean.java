/*
 * Runs one client's side of a shared video channel: previewing and transmitting camera frames,
 * showing frames that another client transmits, and providing the Swing controls for both.
 * updateState, a state machine guarded by stateLock, turns channel, floor, property, button,
 * watchdog and camera events into camera actions, floor messages and button states. Outgoing
 * frames go from the reader thread through EV_VIDEO_FRAME encoding to fireChannelData, which
 * splits them and paces them in acknowledged bursts. Incoming fragments pass through a
 * ReceiveQueue into onReceive, which reassembles, decodes and draws them. Blocking work runs on
 * serialThread, and button changes are deferred to the Swing thread.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleUIStatusListener;
import com.dormelio.groupware.video.VideoConstants;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.gui.CList;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.MediaBorder;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.PopupGestureHandler;
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.WorkerThread;
import com.dormelio.vclass.client.MultimediaFrame;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The listener interfaces are the entry points. channelStateChanged, propertyChange, onChannelData
 * and onReceive all end in updateState or in the receive path, and setClient passes this bean to
 * the superclass registration together with a VideoProtocol.
 */
public class VideoBean extends ApplicationBean implements ChannelDataListener, ChannelListener, PropertyChangeListener,
        ReceiveListener {
    /**
     * Captured once when the class loads. formatEventHistory prints the first retained event as
     * milliseconds since this moment and the later ones as deltas.
     */
    private final static long LOAD_TIME = System.currentTimeMillis();
    /**
     * Stored in filmerAddr to mean that no client is filming. isVideoAvailable and the choice
     * between ST_CONNECTED and ST_WATCHING both test against it.
     */
    private final static short NULL_ADDRESS = JinxAddress.NULL_ADDRESS;
    private static final boolean ENABLED = true;

    /**
     * Size of the ring buffer formed by eventHistEvents, eventHistStates and eventHistTimes, so
     * only the 100 most recent events survive for formatEventHistory.
     */
    private static final int EVENT_HIST_LEN = 100;
    /**
     * Event codes run consecutively from 0 and double as indexes into decodeEvent, so a new event
     * needs its name added at the same position.
     */
    private static final int EV_INVALID = 0;
    private static final int EV_CHANNEL_DOWN = 1;
    private static final int EV_CHANNEL_UP = 2;
    private static final int EV_FILMING_ALLOWED = 3;
    private static final int EV_FILMING_BANNED = 4;
    private static final int EV_FLOOR_GRANTED_ME = 5;
    private static final int EV_FLOOR_GRANTED_OTHER = 6;
    private static final int EV_FLOOR_REVOKED_ME = 7;
    private static final int EV_FLOOR_REVOKED_OTHER = 8;
    private static final int EV_PREVIEW_BUTTON_PRESSED = 9;
    private static final int EV_PREVIEW_BUTTON_RELEASED = 10;
    private static final int EV_RESUME = 11;
    private static final int EV_SUSPEND = 12;
    private static final int EV_TIMEOUT = 13;
    private static final int EV_TRANSMIT_BUTTON_PRESSED = 14;
    private static final int EV_TRANSMIT_BUTTON_RELEASED = 15;
    private static final int EV_VIDEO_BEGIN = 16;
    private static final int EV_VIDEO_END = 17;
    private static final int EV_VIDEO_FRAME = 18;

    /**
     * Ordered exactly like the EV_ codes. getEventName reads it by index and falls back to "Event
     * #n" for a code outside the array.
     */
    private static final String[] decodeEvent =
    {
            "EV_INVALID", "EV_CHANNEL_DOWN", "EV_CHANNEL_UP", "EV_FILMING_ALLOWED", "EV_FILMING_BANNED",
            "EV_FLOOR_GRANTED_ME", "EV_FLOOR_GRANTED_OTHER", "EV_FLOOR_REVOKED_ME", "EV_FLOOR_REVOKED_OTHER",
            "EV_PREVIEW_BUTTON_PRESSED", "EV_PREVIEW_BUTTON_RELEASED", "EV_RESUME", "EV_SUSPEND", "EV_TIMEOUT",
            "EV_TRANSMIT_BUTTON_PRESSED", "EV_TRANSMIT_BUTTON_RELEASED", "EV_VIDEO_BEGIN", "EV_VIDEO_END",
            "EV_VIDEO_FRAME"
    };

    /**
     * State codes run consecutively from 0 and index decodeState. The state field holds one of
     * them and changes only through setState.
     */
    private static final int ST_INVALID = 0;
    private static final int ST_DISCONNECTED = 1;
    private static final int ST_CONNECTED = 2;
    private static final int ST_PREVIEW_AWAITING_CAMERA = 3;
    private static final int ST_PREVIEWING = 4;
    private static final int ST_PREVIEW_RELEASING_CAMERA = 5;
    private static final int ST_WATCHING = 6;
    private static final int ST_AWAITING_FLOOR = 7;
    private static final int ST_AWAITING_CAMERA = 8;
    private static final int ST_FILMING = 9;
    private static final int ST_RELEASING_CAMERA = 10;
    private static final int ST_RELEASING_FLOOR = 11;
    private static final int ST_SUSPENDED = 12;

    /**
     * Ordered exactly like the ST_ codes so that getStateName can look a state up by its number.
     */
    private static final String[] decodeState =
    {
            "ST_INVALID", "ST_DISCONNECTED", "ST_CONNECTED", "ST_PREVIEW_AWAITING_CAMERA", "ST_PREVIEWING",
            "ST_PREVIEW_RELEASING_CAMERA", "ST_WATCHING", "ST_AWAITING_FLOOR", "ST_AWAITING_CAMERA", "ST_FILMING",
            "ST_RELEASING_CAMERA", "ST_RELEASING_FLOOR", "ST_SUSPENDED"
    };

    private static final int FRAME_WIDTH = VideoConstants.FRAME_WIDTH;
    private static final int FRAME_HEIGHT = VideoConstants.FRAME_HEIGHT;
    /**
     * Sizes qualityBtn and auxQualityItem, whose array index is the quality code passed to
     * setVideoQuality. setVideoQuality ignores any code outside 0 to 3.
     */
    private static final int NUM_QUALITY_LEVELS = 4;
    /**
     * Upper bound for maxFrameRate, both on the frame rate slider and when a stored value is
     * restored. It is also the length of the frameInTime and frameOutTime sample rings behind the
     * frames-per-second readout.
     */
    private static final int HIGHEST_FRAME_RATE = 30;
    /**
     * Used when no stored frame rate exists or when the stored value is not an integer from 1 to
     * 30.
     */
    private static final int DEFAULT_MAX_FRAME_RATE = 7;
    private static final int MAX_SHARPENING_LEVEL = VideoFrame.MAX_SHARPENING_LEVEL;
    /**
     * Milliseconds the watchdog waits for a floor step before posting EV_TIMEOUT. The
     * videoWatchdogDelay property replaces this value at run time, and a value of 0 or less stops
     * startWatchdog from arming the timer at all.
     */
    private static final int DEFAULT_WATCHDOG_PERIOD = 5000;
    private static final int MAX_MSG_LEN = VideoConstants.MAX_MSG_LEN;
    /**
     * Together with SEND_BURST_FRAME_LIM this bounds how much fireChannelData sends before it must
     * wait for an acknowledgement. The byte limit equals this many milliseconds of transmission at
     * the connection's maximum speed.
     */
    private static final int SEND_BURST_MILLIS = VideoConstants.SEND_BURST_MILLIS;
    private static final int SEND_BURST_FRAME_LIM = VideoConstants.SEND_BURST_FRAME_LIM;

    private static final boolean PRESSED = true;

    private final I18n i18n = new I18n(this);

    /**
     * The localised labels and icons are read once in the constructor. setState passes the labels
     * to the toggle buttons each time a state is applied.
     */
    private final String AdvancedLabel;
    private final ImageIcon AuxHideIcon;
    private final ImageIcon AuxShowIcon;
    private final String DeviceLabel;
    private final String GetFlrLabel;
    private final ImageIcon LessDlgIcon;
    private final ImageIcon MoreDlgIcon;
    private final ImageIcon OnTheAirIcon;
    private final String PreviewLabel;
    private final String RelFlrLabel;
    private final String StartLabel;
    private final String StopLabel;
    private final String TransmitLabel;
    private final ImageIcon UnzoomIcon;
    private final ImageIcon ZoomIcon;

    /**
     * Set by awaitFloorRelease after a floor step timed out. While it is set, floor grants are
     * ignored and the transmit button stays disabled in ST_CONNECTED. Only a revoke for this
     * client or a channel-down clears it.
     */
    private volatile boolean awaitingFloorRelease = false; // Flag indicating a floor release warning
    /**
     * Changed under awaitingVideoDataAckLock. It is set when the first message of a burst asks for
     * an acknowledgement, cleared by VIDEO_DATA_ACK, by a floor grant and by releaseCamera, and
     * cleared by fireChannelData itself once its wait ends.
     */
    private volatile boolean awaitingVideoDataAck = false; // Flag indicating unaccked sent video data
    /**
     * Counts button updates that have been posted to the Swing thread but not yet applied. While
     * it is above 0, the toggle buttons revert user clicks and the device and properties buttons
     * return at once, so a click cannot act on a state the buttons do not yet show.
     */
    private volatile int buttonUpdatesPending = 0; // Counter for deferred button state setting
    /**
     * True from EV_CHANNEL_UP to EV_CHANNEL_DOWN. fireChannelData(byte) drops control commands
     * while it is false, and the recovery paths choose ST_DISCONNECTED when it is false.
     */
    private volatile boolean connected = false; // Flag indicating the channel is up
    /**
     * Written only by updateFilmerAddr, which falls back to NULL_ADDRESS when the client cannot be
     * found.
     */
    private volatile short filmerAddr = NULL_ADDRESS; // Address of current filming client
    /**
     * Incremented only for lines that stateMessage actually prints, so the printed numbers stay
     * consecutive.
     */
    private volatile int msgNumber = 1; // Sequence number for stateMessage
    /**
     * suspended is set at the end of the EV_SUSPEND handling and cleared by EV_RESUME. close polls
     * it to learn when a suspension has finished.
     */
    private volatile boolean suspended = false; // Flag indicating the client has gone to minimal demand
    /**
     * Marks a suspension that was requested while a camera or floor step was under way. Each path
     * that settles in an idle state checks it and reissues EV_SUSPEND, and EV_RESUME cancels it.
     */
    private volatile boolean suspending = false; // Flag indicating the client is about to suspend

    private JButton advancedBtn = new JButton();
    private JCheckBox autoShowChkBox = new JCheckBox();
    private JMenuItem auxAdvancedMenuItem = null; // Camera properties dialog menu item
    private JMenuItem auxDeviceMenuItem = null; // Device selection dialog menu item
    private JMenuItem auxFrameMenuItem = null; // Frame rate dialog menu item
    private MouseListener auxMouseListener = null; // Listener that watches for popup gestures on the aux selector
    /**
     * Shared by the aux selector and, while the content sits in the aux container, by
     * primaryPanel. It offers the quality submenu and the device, properties and frame rate items.
     */
    private JPopupMenu auxPopupMenu = new JPopupMenu(); // Popup menu for aux selector
    private JRadioButtonMenuItem[] auxQualityItem = new JRadioButtonMenuItem[NUM_QUALITY_LEVELS]; // Quality menu items
    private JToggleButton auxSelector = new JToggleButton(); // Button showing the external window display state
    /**
     * Monitor for the acknowledgement handshake: fireChannelData waits on it and
     * setAwaitingVideoDataAck notifies it.
     */
    private Object awaitingVideoDataAckLock = new Object();
    private JPanel beanBox = new JPanel();
    private JPanel borderedVideoPane = new JPanel();
    /**
     * Measured once in jbInit, before any zoom. layoutWindow widens the preview and transmit
     * buttons so that their row matches this width.
     */
    private int borderedVideoPaneUnzoomedWidth = 0; // Width of the bordered video panel unzoomed
    private JPanel commonPanel = new JPanel();
    /**
     * The camera is first connected to the device named by currentCamera and then opened at the
     * frame size and rate. Teardown runs in reverse, closing before disconnecting, and the device
     * and properties actions read both flags to decide what they may do.
     */
    private boolean cameraIsConnected = false;
    private boolean cameraIsOpen = false;
    /**
     * Guarded by synchronizing on the list itself in fireChangeEvent and removeChangeListener.
     */
    private ArrayList changeListeners = new ArrayList();
    private boolean contentVisible = false;
    /**
     * Device name chosen by selectCamera and restored from and saved to the defaultCamera
     * property. It is null until a device is chosen or restored.
     */
    private String currentCamera = null;
    private JButton deviceBtn = new JButton();
    /**
     * Time before which the next received frame may not be drawn. onReceive sleeps until this time
     * and then sets it 33 ms ahead.
     */
    private long earliestShowTime = 0;
    /**
     * Allocated on first use at the codec's maximum encoding length. A fragment that would
     * overflow it causes the whole frame to be dropped.
     */
    private byte[] encodingInBuf = null; // Buffer for encoded frame data received
    private int encodingInLen = 0; // Number of bytes in encodingInBuf
    /**
     * Filled by EV_VIDEO_FRAME while filming and read by the reader thread, which sends
     * encodingOutLen bytes of it. A length of 0 means there is nothing to send.
     */
    private byte[] encodingOutBuf = null; // Buffer for encoded frame data to send
    private int encodingOutLen = 0; // Number of bytes in encodingOutBuf
    /**
     * True from the first fragment of a received frame until its last. While it is false, middle
     * and end fragments are discarded, so a frame whose start was missed or overflowed is skipped
     * as a whole.
     */
    private boolean encodingStarted = false;
    /**
     * Total number of events ever recorded. The slot written next is this count modulo
     * EVENT_HIST_LEN.
     */
    private int eventHistCnt = 0;
    private int[] eventHistEvents = new int[EVENT_HIST_LEN];
    private int[] eventHistStates = new int[EVENT_HIST_LEN];
    private long[] eventHistTimes = new long[EVENT_HIST_LEN];
    /**
     * Mirrors this client's videoFloor property as reported through propertyChange. The transmit
     * button is enabled in ST_CONNECTED only while this is true.
     */
    private boolean filmingAllowed = false;
    private boolean firstShowing = true;
    /**
     * Pixel buffer reused for every received frame that is drawn.
     */
    private int[] frameIn = new int[FRAME_WIDTH * FRAME_HEIGHT];
    /**
     * Counts received frames. frameInTime keeps the arrival times of the last 30 in slot count
     * modulo 30, and setVideoQuality resets the count.
     */
    private int frameInCnt = 0;
    private long[] frameInTime = new long[HIGHEST_FRAME_RATE];
    private byte[][] frameOutBuf = new byte[FRAME_HEIGHT][FRAME_WIDTH + 2]; // Last drawn frame
    /**
     * The same pair of count and time ring for locally captured frames. EV_VIDEO_BEGIN and
     * setVideoQuality reset the count.
     */
    private int frameOutCnt = 0;
    private long[] frameOutTime = new long[HIGHEST_FRAME_RATE];
    /**
     * True from a floor grant for this client until its revoke, a channel-down or a floor-release
     * timeout. fireChannelData stops sending as soon as it turns false.
     */
    private boolean haveTheFloor = false;
    boolean isAuxInstalled = false; // Flag indicating the content is shown in the aux container
    boolean parentIsAuxcon = false; // Flag indicating the parent is the AuxCon
    boolean parentIsBean = false; // Flag indicating that the module is in its own window
    /**
     * The toggle button the user pressed last. setButtonState gives it focus again when it becomes
     * enabled.
     */
    private JToggleButton lastToggledBtn = null;
    private JPanel lowerPrimaryPanel = new JPanel();
    private JPanel lowerSecondaryPanel = new JPanel();
    /**
     * Passed to VideoSupport.open. restorePersistentProperties and showFrameRateDialog keep it
     * within 1 to 30.
     */
    private int maxFrameRate = DEFAULT_MAX_FRAME_RATE;
    VideoModule module = null; // Reference to our video module
    private ModuleUIStatusListener modListener = null; // Listener for MODULE_UI_STATUS messages from the video module
    private JButton moreDlgBtn = new JButton(); // Expand/contract the control panel
    private boolean mute = false; // Flag suppressing display of received video
    /**
     * Set when a preview starts, so that received frames are decoded but not drawn over the local
     * preview. EV_VIDEO_END in a preview state and a timeout while the preview is releasing the
     * camera clear it.
     */
    private boolean muteForPreview = false; // Mutes video data processing while preview is on
    private MultimediaFrame ourFrame = null;
    private JSeparator panelSeparator1 = new JSeparator(SwingConstants.HORIZONTAL);
    private JSeparator panelSeparator2 = new JSeparator(SwingConstants.HORIZONTAL);
    /**
     * Set on channel-up when the client's string form contains ".PlaybackClient". It keeps the
     * camera controls disabled and stops savePersistentProperties from writing anything.
     */
    private boolean playingRecording = false;
    private JToggleButton previewBtn = new JToggleButton();
    /**
     * Set by startPreview and cleared by a preview button press and by EV_VIDEO_END. While it is
     * set, the preview button is neither enabled nor shown selected in ST_PREVIEWING, and captured
     * frames are drawn without previewPixels and without a frame rate.
     */
    private boolean previewForPropsDlg = false; // Indicates that the preview is in progress to allow for fiddling with
                                                // the camera properties dialog
    private JPanel previewTransmitPanel = new JPanel();
    private JPanel primaryPanel = new JPanel();
    private JRadioButton[] qualityBtn = new JRadioButton[NUM_QUALITY_LEVELS];
    /**
     * Camera reader started by requestCamera. releaseCamera interrupts it while it is alive.
     */
    private Thread readerThread = null;
    /**
     * Created on channel-up with this bean as its receive listener and aborted on channel-down.
     * onChannelData hands it every incoming event.
     */
    private ReceiveQueue recvQ = null;
    private JPanel secondaryPanel = new JPanel();
    /**
     * Bytes and whole frames sent since the last acknowledgement. fireChannelData compares them
     * with the burst limits and resets them after each wait, and a floor grant also resets them.
     */
    private int sendBurstByteCnt = 0;
    private int sendBurstFrameCnt = 0;
    /**
     * Runs camera connection, the device and properties dialogs and camera reopening one task at a
     * time, away from the Swing event thread, because these calls may block.
     */
    private SerializerThread serialThread = new SerializerThread("Video Access Thread");
    /**
     * Raised around programmatic changes to the buttons so that the item listeners do not treat
     * those changes as user presses.
     */
    private boolean settingButtonState = false;
    /**
     * Shared by lowerPrimaryPanel, videoQualityPanel and lowerSecondaryPanel, so a single
     * setColumns call in layoutWindow switches all three between one and two columns.
     */
    private GridLayout sharedGridLayout = new GridLayout(0, 1); // Grid layout shared by others
    private JLabel sharpnessLabel = new JLabel();
    private JSlider sharpnessSld = new JSlider();
    private FlowLayout sharpnessZoomSizeLayout = new FlowLayout();
    private JPanel sharpnessZoomSizePanel = new JPanel();
    private boolean showFrameRate = false;
    private boolean showMoreDlg = false;
    /**
     * Read and written under stateLock, and setState is the only writer.
     */
    private int state = ST_DISCONNECTED; // The current state of the client
    private Object stateLock = new Object();
    private JToggleButton transmitBtn = new JToggleButton();
    private JPanel upperPrimaryPanel = new JPanel();
    private JPanel upperSecondaryPanel = new JPanel();
    private JPanel videoQualityPanel = new JPanel();
    private VideoFrame videoFrame = new VideoFrame(FRAME_WIDTH, FRAME_HEIGHT); // Compressed image frame
    private VideoDisplayPanel videoPane = new VideoDisplayPanel(FRAME_WIDTH, FRAME_HEIGHT); // Display panel for local
                                                                                            // and remote frames
    private int videoQuality = VideoFrame.INVALID_QUALITY; // Quality codes: 0 = CG, 1 = CC, 2 = FG, 3 = FC
    /**
     * Platform camera access. It stays null when no support class matched or loaded, and
     * setButtonState and setState then keep the camera controls disabled.
     */
    private VideoSupport videoSupport = null;
    /**
     * Makes the missing-video-support warning in setContentVisible appear at most once per bean.
     */
    private boolean warnedNoVideoSupport = false;
    /**
     * Period used when the watchdog is armed. propertyChange updates it from the
     * videoWatchdogDelay property.
     */
    private int watchdogPeriod = DEFAULT_WATCHDOG_PERIOD; // Specific period for the watchdog timer
    /**
     * Posts EV_TIMEOUT into the state machine when it fires. startWatchdog arms it only if it is
     * not already scheduled, and quenchWatchdog cancels it.
     */
    private LightweightTimer watchdogTimer = new LightweightTimer(new Runnable() {
        public void run() {
            updateState(EV_TIMEOUT, null);
        }
    }); // Watchdog timer
    /**
     * Each press toggles zoomImage, and layoutWindow applies the new value.
     */
    private JButton zoomBtn = new JButton(); // Flip between zoomed (filling the provided space) and unzoomed (false)
                                              // image
    private boolean zoomImage = false;
        /**
         * Assigned in setClient only when AttendeeService is capturing data, and left null
         * otherwise. Every call on it is guarded by the same capture check or by a null test.
         */
        private AttendeeService attendeeServer;
        
    
    
    /**
     * Loads the localised labels, picks a platform VideoSupport by class name, builds the
     * component tree and creates the module status handler. A failure to load VideoSupport leaves
     * videoSupport null instead of failing construction.
     */
    public VideoBean() {
        AdvancedLabel = i18n.getString("VideoBean.advanced");
        AuxHideIcon = i18n.getIcon("VideoBean.auxHideIcon");
        AuxShowIcon = i18n.getIcon("VideoBean.auxShowIcon");
        DeviceLabel = i18n.getString("VideoBean.device");
        GetFlrLabel = i18n.getString("VideoBean.getFlr");
        LessDlgIcon = i18n.getIcon("VideoBean.lessDlgIcon");
        MoreDlgIcon = i18n.getIcon("VideoBean.moreDlgIcon");
        OnTheAirIcon = i18n.getIcon("VideoBean.onTheAirIcon");
        PreviewLabel = i18n.getString("VideoBean.preview");
        RelFlrLabel = i18n.getString("VideoBean.relFlr");
        StartLabel = i18n.getString("VideoBean.start");
        StopLabel = i18n.getString("VideoBean.stop");
        TransmitLabel = i18n.getString("VideoBean.transmit");
        UnzoomIcon = i18n.getIcon("VideoBean.unzoomIcon");
        ZoomIcon = i18n.getIcon("VideoBean.zoomIcon");

        /*
         * Instantiate the platform's video support
         */
        try {
            // The support class is loaded by name, so a missing class or native library surfaces
            // as a Throwable caught below. When no branch matches, cls stays null and so does
            // videoSupport.
            Class cls = null;
            if (Platform.getPlatform() == Platform.WINDOWS)
                cls = Class.forName("com.dormelio.groupware.video.module.windows.WinVideo");
            else if (Platform.getOS() == 210)
                cls = Class.forName("com.dormelio.groupware.video.module.linux.LinuxVideo");
            else if (Platform.getPlatform() == 2)
                cls = Class.forName("com.dormelio.groupware.video.module.macos.MacVideo");
            if (cls != null) {
                videoSupport = (VideoSupport) cls.newInstance();
                if (videoSupport != null) {
                    videoSupport.setDebug(VideoDebug.NATIVE.isEnabled()); // Allow for startup-only debugging
                    // Keeps the native debug flag in step with later changes to VideoDebug.NATIVE.
                    VideoDebug.NATIVE.addPropertyChangeListener(new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent e) {
                            videoSupport.setDebug(VideoDebug.NATIVE.isEnabled());
                        }
                    });
                }
            }
        } catch (Throwable t) /* in case library not on path, or other runtime error */{
            if (VideoDebug.GENERAL.show())
                Debug.message(this, "<init>", Debug.getStackTrace(t));
        }

        // A layout failure is logged, and the bean is still constructed with whatever components
        // had been assembled.
        try {
            jbInit();
        } catch (Exception ex) {
            Debug.exception(this, "VideoBean", ex, true);
        }

        // Container and aux-container changes of the module move the content and follow its
        // visibility.
        modListener = new ModuleStatusHandler(this);
    }

    /**
     * Shows a non-expiring warning that the service is not responding. The flag limits it to once
     * until a floor revoke for this client or a channel-down clears it. The watchdog timeout
     * handling calls it while the floor is being released.
     */
    private void awaitFloorRelease() {
        if (!awaitingFloorRelease) {
            awaitingFloorRelease = true;
            ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, getAppFrame(), i18n.getString("VideoBean.serviceNotResponding"),
                    i18n.getString("VideoBean.videoWarningTitle"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Only UP and DOWN reach the state machine. Any other value is logged and changes nothing.
     */
    public void channelStateChanged(ChannelEvent event) {
        switch (event.getState()) {
        case ChannelEvent.UP:
            updateState(EV_CHANNEL_UP, null);
            break;
        case ChannelEvent.DOWN:
            updateState(EV_CHANNEL_DOWN, null);
            break;
        default: {
            String msg = "Invalid channel state: " + event.getState();
            Debug.exception(this, "channelStateChanged", new RuntimeException(msg), false);
            break;
        }
        }
    }

    /**
     * Resets the videoStatus property of every client to 0, blanking the send-status indicators
     * once this client no longer holds the floor.
     */
    private void clearStatusIndicators() {
        Iterator iter = clients.iterator();

        while (iter.hasNext()) {
            ClientInfo ci = (ClientInfo) iter.next();
            ci.setProperty("videoStatus", 0);
        }
    }

    /**
     * Shuts down on a separate thread. It requests a suspension unless one is done or pending,
     * polls every 50 ms for up to 2 s until suspended turns true, and then closes and disconnects
     * the camera if either flag is still set. The wait is needed because a suspension requested in
     * a busy state only sets suspending and completes later, when the camera or floor step
     * finishes.
     */
    public void close() {
        Thread closerThread = new WorkerThread(new Runnable() {
            public void run() {
                if (!suspended && !suspending)
                    updateState(EV_SUSPEND, null);

                // Wait up to two seconds for the suspension to complete

                long start = System.currentTimeMillis();
                // If the 2-second limit passes first, the steps below still close the camera, even
                // though the suspension may still be pending.
                while (!suspended && System.currentTimeMillis() - start < 2000)
                    try {
                        Thread.sleep(50);
                    } catch (Throwable t) {
                    }

                if (cameraIsOpen)
                    try {
                        videoSupport.close();
                    } catch (Throwable t) {
                        Debug.exception(this, "close", t, false);
                    }
                if (cameraIsConnected)
                    try {
                        videoSupport.disconnect();
                    } catch (Throwable t) {
                        Debug.exception(this, "close", t, false);
                    }
            }
        }, "VideoCloser");
        // A non-daemon thread keeps the JVM running until the camera has been closed and
        // disconnected.
        closerThread.setDaemon(false);
        closerThread.start();
    }

    /**
     * Delivers one ChangeEvent to each listener while holding the list's lock. An exception from
     * one listener is logged, and the remaining listeners are still called.
     */
    protected void fireChangeEvent() {
        Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);
        synchronized (changeListeners) {
            Iterator i = changeListeners.iterator();
            ChangeEvent e = new ChangeEvent(this);

            while (i.hasNext()) {
                ChangeListener cl = (ChangeListener) i.next();
                try {
                    cl.stateChanged(e);
                } catch (Exception ex) {
                    Debug.exception(this, "fireChangeEvent", ex, true);
                }
            }
        }
        Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
    }

    /**
     * Sends one encoded frame to the server, split into messages of at most MAX_MSG_LEN bytes. It
     * returns false if the floor is lost, the wait is interrupted or a send throws, and the reader
     * thread stops on false. The division by 8000 treats the speed as bits per second and yields
     * bytes per millisecond: 64000 gives 8, so the byte limit is 8 times SEND_BURST_MILLIS. A
     * speed below 8000 gives a limit of 0, so every message waits for the previous
     * acknowledgement.
     */
    protected boolean fireChannelData(byte[] data, int dataLen) {
        int dataOff = 0; // Data offset
        int msgLen; // Message length
        byte msgType; // Message type
        ChannelDataEvent event; // Channel data event
        int xmitBytesPerMilli = ((Connection) getClient()).getMaxXmitSpeed() / 8000;
        int sendBurstByteLim = xmitBytesPerMilli * SEND_BURST_MILLIS;

        while (dataOff < dataLen) {
            if (!haveTheFloor)
                return false;

            // Once a burst reaches the byte or frame limit, sending stops until the requested
            // acknowledgement arrives or the floor is lost. The counters are then reset, so the
            // next message starts a new burst.
            if (sendBurstByteCnt >= sendBurstByteLim || sendBurstFrameCnt >= SEND_BURST_FRAME_LIM) {
                Debug.lockEnter(this, "fireChannelData", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
                synchronized (awaitingVideoDataAckLock) {
                    int status = VideoProtocol.STATUS_CLEAR;
                    long waitStart = System.currentTimeMillis();

                    // The wait times out each second so that the sender's own videoStatus can
                    // escalate with the time waited: yellow up to 5 s, yellow-red up to 15 s, then
                    // red. The property is written only when the status changes. Example: an
                    // acknowledgement arriving at 7 s leaves yellow-red, which the check below
                    // resets to clear.
                    while (awaitingVideoDataAck && haveTheFloor) {
                        long waited = System.currentTimeMillis() - waitStart;
                        int newStatus;

                        if (waited <= 5000)
                            newStatus = VideoProtocol.STATUS_YELLOW;
                        else if (waited <= 15000)
                            newStatus = VideoProtocol.STATUS_YELLOW_RED;
                        else
                            newStatus = VideoProtocol.STATUS_RED;

                        if (newStatus != status) {
                            try {
                                ((ClientInfo) clients.getMyClient()).setProperty("videoStatus", newStatus);
                                status = newStatus;
                            } catch (Throwable t) {
                            }
                        }

                        try {
                            awaitingVideoDataAckLock.wait(1000);
                        } catch (InterruptedException e) {
                            // An interrupt, such as the one releaseCamera sends, ends the frame
                            // without sending the rest.
                            return false;
                        }
                    }

                    // Restores the clear status only if the wait had raised it.
                    if (status != VideoProtocol.STATUS_CLEAR) {
                        try {
                            ((ClientInfo) clients.getMyClient()).setProperty("videoStatus", VideoProtocol.STATUS_CLEAR);
                        } catch (Throwable t) {
                        }
                    }

                    awaitingVideoDataAck = false; // should not be necessary, but be safe
                    sendBurstByteCnt = 0;
                    sendBurstFrameCnt = 0;
                }
                Debug.lockLeave(this, "fireChannelData", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
            }

            if (!haveTheFloor)
                return false;

            // Break the data into messages of at most 500 bytes apiece

            msgLen = dataLen - dataOff;
            // With a 500-byte limit, a 1200-byte frame goes out as a start of 500, a middle of 500
            // and an end of 200; the last chunk is an end because 1000 + 200 is not below 1200.
            if (msgLen > MAX_MSG_LEN)
                msgLen = MAX_MSG_LEN;

            // Message types: 67 single, 66 begin, 64 continue, 65 end. The first message of a burst
            // also carries the acknowledgement request flag (4).

            if (dataLen <= MAX_MSG_LEN) {
                // A frame counts toward SEND_BURST_FRAME_LIM only when its single or last message
                // is sent, so the frame limit counts whole frames.
                msgType = VideoProtocol.VIDEO_FRAME;
                sendBurstFrameCnt++;
            } else if (dataOff == 0)
                msgType = VideoProtocol.VIDEO_FRAME_START;
            else if (dataOff + msgLen < dataLen)
                msgType = VideoProtocol.VIDEO_FRAME_MIDDLE;
            else {
                msgType = VideoProtocol.VIDEO_FRAME_END;
                sendBurstFrameCnt++;
            }

            // Arming the acknowledgement flag before the send makes the next burst check wait for
            // this acknowledgement.
            if (sendBurstByteCnt == 0) {
                msgType |= VideoProtocol.NEED_ACK_FLAG;
                setAwaitingVideoDataAck(true);
            }

            try {
                // Messages go to the server address as non-urgent data. The offset and the burst
                // byte count advance only after the send returns, and any exception abandons the
                // rest of the frame.
                event = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, msgType, data, dataOff, msgLen);
                fireChannelData(0, event, true, Channel.NON_URGENT_DATA);
                dataOff += msgLen;
                sendBurstByteCnt += msgLen;
            } catch (Throwable t) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends a one-byte control command to the server as urgent data. While the channel is down,
     * the command is dropped without notice.
     */
    protected void fireChannelData(byte op) {
        ChannelDataEvent event; // channel data event

        if (connected) {
            event = ChannelDataEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, op);
            fireChannelData(0, event, true, Channel.URGENT_DATA);
        }
    }

    /**
     * Builds a text dump of the retained events for diagnostics. Once more than 100 events have
     * been recorded, the oldest slot is the count modulo 100: after 250 events the walk covers
     * slots 50 to 99 and then 0 to 49. The first line shows milliseconds since class load, and
     * each later line shows "+delta" from the event before it.
     */
    private String formatEventHistory() {
        String msg = "Recent Event History:\n";
        int oldestIdx = 0;
        long prevTime = 0;
        int retainedCnt = eventHistCnt;

        if (retainedCnt > EVENT_HIST_LEN) {
            oldestIdx = eventHistCnt % EVENT_HIST_LEN;
            retainedCnt = EVENT_HIST_LEN;
        }

        // histIdx wraps with the modulo, so the walk continues from slot 0 after slot 99.
        for (int retainedIdx = 0, histIdx = oldestIdx; retainedIdx < retainedCnt; retainedIdx++) {
            msg += "  ";

            if (retainedIdx == 0)
                msg += eventHistTimes[histIdx] - LOAD_TIME;
            else
                msg += "+" + (eventHistTimes[histIdx] - prevTime);

            msg += ": " + getEventName(eventHistEvents[histIdx]) + " in " + getStateName(eventHistStates[histIdx])
                    + "\n";
            prevTime = eventHistTimes[histIdx];
            histIdx = (histIdx + 1) % EVENT_HIST_LEN;
        }

        return msg;
    }

    /** Return the selector component that switches the external window on and off */

    public Component getAuxSelector() {
        return auxSelector;
    }

    /** Return a string describing an event identified by its index */

    private String getEventName(int event) {
        return event >= 0 && event < decodeEvent.length ? decodeEvent[event] : "Event #" + event;
    }

    /** Return a string describing a state identified by its index */

    private String getStateName(int state) {
        return state >= 0 && state < decodeState.length ? decodeState[state] : "State #" + state;
    }

    /** Get the frame object that includes the video component */

    public MultimediaFrame getVWFrame() {
        return ourFrame;
    }

    /** Is the auxiliary window now shown */

    public boolean isAuxSelected() {
        return auxSelector.isSelected();
    }

    /** Return the mute flag */

    public boolean isMuted() {
        return mute;
    }

    /** Return whether some client is filming */

    public boolean isVideoAvailable() {
        return filmerAddr != NULL_ADDRESS;
    }

    /** Return whether a client other than this one is filming */

    public boolean isExternVideoAvailable() {
        // Compares against the address that clients reports for this client. The result is false
        // when nobody is filming or when this client is the filmer.
        return isVideoAvailable() && filmerAddr != clients.getMyAddress();
    }

    /** Return the value of the auto-show flag */

    public boolean isShowAutomatic() {
        return autoShowChkBox.isSelected();
    }

    /**
     * Assembles the component tree once. beanBox holds commonPanel, whose primaryPanel puts the
     * bordered video pane above a grid holding the sharpness row and the preview and transmit
     * buttons. The quality choices, the auto-show option and the device and properties buttons go
     * into secondaryPanel, which layoutWindow adds only when the extra controls are shown. It also
     * builds the aux popup menu and wires the controls to the state machine or to serialThread.
     */
    private void jbInit() {
        /*
         * Set up the beanBox, a container for the components we use to control the module.
         */
        beanBox.setLayout(new BoxLayout(beanBox, BoxLayout.Y_AXIS));
        sharedGridLayout.setHgap(0);
        sharedGridLayout.setVgap(0);

        /*
         * Assemble the bordered video display
         */
        borderedVideoPane.setLayout(new BorderLayout());
        borderedVideoPane.setBorder(new MediaBorder());
        borderedVideoPane.add(videoPane, BorderLayout.CENTER);
        // Taken now, before any zoom, so that later layouts can use the unzoomed width as their
        // reference.
        borderedVideoPaneUnzoomedWidth = borderedVideoPane.getPreferredSize().width;

        upperPrimaryPanel.setLayout(new FlowLayout());
        upperPrimaryPanel.add(borderedVideoPane);

        /*
         * Set up the preview and transmit buttons (usually under videoPane)
         */
        previewBtn.setEnabled(false);
        previewBtn.setText(PreviewLabel);
        previewBtn.setToolTipText(i18n.getString("VideoBean.previewTip"));
        previewBtn.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Programmatic changes are skipped here. If a deferred button update is still
                // pending, the user's toggle is flipped back while settingButtonState is set, so
                // the flip does not re-enter this listener, and no event is posted. Otherwise the
                // change becomes a state machine event, and a user press starts an ordinary
                // preview, not one for the properties dialog.
                if (!settingButtonState) {
                    if (buttonUpdatesPending < 1) {
                        lastToggledBtn = previewBtn;
                        if (previewBtn.isSelected()) {
                            previewForPropsDlg = false;
                            updateState(EV_PREVIEW_BUTTON_PRESSED, null);
                        } else
                            updateState(EV_PREVIEW_BUTTON_RELEASED, null);
                    } else {
                        settingButtonState = true;
                        previewBtn.setSelected(!previewBtn.isSelected());
                        settingButtonState = false;
                    }
                }
            }
        });

        transmitBtn.setEnabled(false);
        transmitBtn.setText(TransmitLabel);
        transmitBtn.setToolTipText(i18n.getString("VideoBean.transmitTip"));
        transmitBtn.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Applies the same pending-update rule as the preview button. A press can start a
                // floor request from ST_CONNECTED, and a release stops filming.
                if (!settingButtonState) {
                    if (buttonUpdatesPending < 1) {
                        lastToggledBtn = transmitBtn;
                        if (transmitBtn.isSelected())
                            updateState(EV_TRANSMIT_BUTTON_PRESSED, null);
                        else
                            updateState(EV_TRANSMIT_BUTTON_RELEASED, null);
                    } else {
                        settingButtonState = true;
                        transmitBtn.setSelected(!transmitBtn.isSelected());
                        settingButtonState = false;
                    }
                }
            }
        });

        FlowLayout previewTransmitLayout = new FlowLayout();
        previewTransmitLayout.setVgap(2);
        previewTransmitPanel.setLayout(previewTransmitLayout);
        previewTransmitPanel.add(previewBtn);
        previewTransmitPanel.add(transmitBtn);

        sharpnessLabel.setText(i18n.getString("VideoBean.sharpnessLabel"));
        sharpnessLabel.setToolTipText(i18n.getString("VideoBean.sharpnessTip"));
        sharpnessLabel.setLabelFor(sharpnessSld);

        // The slider value is the sharpening level applied whenever a frame is turned into pixels
        // for display, for received frames and local ones alike.
        sharpnessSld.setMaximum(MAX_SHARPENING_LEVEL);
        sharpnessSld.setMinimum(0);
        sharpnessSld.setValue(0);
        sharpnessSld.setPaintLabels(false);
        sharpnessSld.setPaintTicks(false);
        sharpnessSld.setPaintTrack(true);
        sharpnessSld.setSnapToTicks(true);
        sharpnessSld.setToolTipText(i18n.getString("VideoBean.sharpnessTip"));

        // Both rows get the same vertical gap so that they line up in the shared grid.
        sharpnessZoomSizeLayout.setVgap(previewTransmitLayout.getVgap());
        sharpnessZoomSizePanel.setLayout(sharpnessZoomSizeLayout);
        sharpnessZoomSizePanel.add(sharpnessLabel);
        sharpnessZoomSizePanel.add(sharpnessSld);
        sharpnessZoomSizePanel.add(zoomBtn);
        sharpnessZoomSizePanel.add(moreDlgBtn);

        lowerPrimaryPanel.setLayout(sharedGridLayout);
        lowerPrimaryPanel.add(sharpnessZoomSizePanel);
        lowerPrimaryPanel.add(previewTransmitPanel);

        /*
         * Set up the primary panel: video display above, controls below
         */
        primaryPanel.setLayout(new BorderLayout());
        primaryPanel.add(upperPrimaryPanel, BorderLayout.NORTH);
        primaryPanel.add(lowerPrimaryPanel, BorderLayout.SOUTH);

        /*
         * Set up the common panel for the top part of the main UI
         */
        commonPanel.setLayout(new BorderLayout());
        commonPanel.add(primaryPanel, BorderLayout.CENTER);

        beanBox.add(commonPanel);

        // Video quality selection

        ButtonGroup qualityGrp = new ButtonGroup();
        Insets qualityMargin = new Insets(0, 0, 0, 0);

        // Builds one radio button per quality level. The button's index is the quality code, and
        // its listener finds that index by identity before calling setVideoQuality.
        for (int i = 0; i < qualityBtn.length; i++) {
            String name = i18n.getString("VideoBean.qualityDesc" + i); //$NON-NLS-1$
            qualityBtn[i] = new JRadioButton(name, false);
            qualityBtn[i].setMargin(qualityMargin);
            qualityBtn[i].setToolTipText(i18n.getString("VideoBean.qualityTip" + i)); //$NON-NLS-1$

            qualityGrp.add(qualityBtn[i]);

            qualityBtn[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int q = 0;
                    JRadioButton btn = (JRadioButton) e.getSource();

                    while (q < qualityBtn.length) {
                        if (btn == qualityBtn[q]) {
                            setVideoQuality(q);
                            break;
                        }
                        q++;
                    }
                }
            });
        }

        videoQualityPanel.setLayout(sharedGridLayout);
        for (int i = 0; i < qualityBtn.length; i++)
            videoQualityPanel.add(qualityBtn[i]);
        upperSecondaryPanel.setLayout(new BorderLayout());
        upperSecondaryPanel.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
        upperSecondaryPanel.add(new JLabel(i18n.getString("VideoBean.qualityGroupTitle")), BorderLayout.NORTH);
        upperSecondaryPanel.add(videoQualityPanel, BorderLayout.CENTER);

        /*
         * Set up the secondary panel for bean-only controls
         */
        autoShowChkBox.setText(i18n.getString("VideoBean.autoShowDesc"));
        autoShowChkBox.setToolTipText(i18n.getString("VideoBean.autoShowTip"));

        FlowLayout autoShowLayout = new FlowLayout();
        autoShowLayout.setAlignment(FlowLayout.LEFT);
        autoShowLayout.setVgap(0);

        JPanel autoShowPanel = new JPanel();
        autoShowPanel.setLayout(autoShowLayout);
        autoShowPanel.add(autoShowChkBox);

        deviceBtn.setEnabled(false);
        deviceBtn.setText(DeviceLabel);
        deviceBtn.setToolTipText(i18n.getString("VideoBean.deviceTip"));
        deviceBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // While no update is pending, the four camera buttons are disabled so that no
                // other dialog or transition can start while the chooser is open.
                if (buttonUpdatesPending > 0)
                    return; // If button update is still pending, ignore this request in case it causes
                            // trouble

                stateMessage("disabling buttons before device dialog");
                advancedBtn.setEnabled(false);
                deviceBtn.setEnabled(false);
                previewBtn.setEnabled(false);
                transmitBtn.setEnabled(false);

                // Run the device chooser in the serial thread because the device must be disconnected
                // if the selection changes.

                serialThread.invokeLater(new Runnable() {
                    public void run() {
                        String oldCamera = currentCamera;

                        // Because implicit is false, the user is asked. When the chosen device
                        // differs, a connected but unopened camera is disconnected under stateLock
                        // so that the next request connects to the new device; an open camera is
                        // left alone and reported instead.
                        if (selectCamera(deviceBtn, false) && !currentCamera.equals(oldCamera)) {
                            Debug.lockEnter(this, "actionPerformed", "stateLock", stateLock);
                            synchronized (stateLock) {
                                if (cameraIsOpen) {
                                    String diagnostic = "Camera is open";
                                    Debug.exception(this, "actionPerformed", new IllegalStateException(diagnostic),
                                            false);
                                } else if (cameraIsConnected) {
                                    try {
                                        videoSupport.disconnect();
                                        cameraIsConnected = false;
                                    } catch (Throwable t) {
                                        Debug.exception(this, "actionPerformed", t, false);
                                    }
                                }
                            }
                            Debug.lockLeave(this, "actionPerformed", "stateLock", stateLock);
                        }

                        // Afterwards the button states are recomputed from the current state on
                        // the Swing thread, which re-enables whichever of the four that state
                        // allows, and focus returns to the device button.
                        Debug.swingInvokeLater(new Runnable() {
                            public void run() {
                                stateMessage("restoring buttons after device dialog");
                                refreshButtonState(); // Put the button state back to where it belongs
                                
                                if (ourFrame != null) {
                                    ((Component)ourFrame).requestFocus();
                                    deviceBtn.requestFocus();
                                }
                            }
                        });
                    }
                });
            }
        });

        advancedBtn.setEnabled(false);
        advancedBtn.setText(AdvancedLabel);
        advancedBtn.setToolTipText(i18n.getString("VideoBean.advancedTip"));

        // Open the properties dialog in the serial thread in case the camera is not yet open

        advancedBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (buttonUpdatesPending > 0)
                    return; // If button update is still pending, ignore this request in case it causes
                            // trouble

                stateMessage("disabling buttons before properties dialog");
                advancedBtn.setEnabled(false);
                deviceBtn.setEnabled(false);
                previewBtn.setEnabled(false);
                transmitBtn.setEnabled(false);

                // On serialThread, a camera that is not yet connected is chosen without a dialog
                // where possible and then connected. Its properties dialog is shown, or a message
                // says the device has none. Connect and dialog failures appear in an error dialog.
                serialThread.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            if (!cameraIsConnected && selectCamera(advancedBtn, true)) {
                                try {
                                    videoSupport.connect(currentCamera);
                                    cameraIsConnected = true;
                                } catch (Throwable t) {
                                    ModalDialog
                                            .showMessageDialog(advancedBtn, i18n.getString(
                                                    "VideoBean.cannotConnectMsg", currentCamera, t.toString()), //$NON-NLS-1$
                                                    i18n.getString("VideoBean.videoErrorTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                                }
                            }

                            if (cameraIsConnected) {
                                if (videoSupport.havePropsDialog()) {
                                    try {
                                        videoSupport.showPropsDialog(videoPane);
                                    } catch (Throwable t) {
                                        ModalDialog.showMessageDialog(advancedBtn, i18n.getString(
                                                "VideoBean.dialogFailedMsg", currentCamera, t.toString()), //$NON-NLS-1$
                                                i18n.getString("VideoBean.videoErrorTitle"), JOptionPane.ERROR_MESSAGE);
                                    }
                                } else {
                                    ModalDialog.showMessageDialog(advancedBtn,
                                            i18n.getString("VideoBean.dialogMissingMsg", currentCamera), //$NON-NLS-1$
                                            i18n.getString("VideoBean.advanced"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
                                }
                            }
                        } catch (Throwable t) {
                            Debug.exception(this, "actionPerformed", t, false);
                        }

                        // As with the device dialog, the buttons are restored from the current
                        // state once the serialThread task ends.
                        Debug.swingInvokeLater(new Runnable() {
                            public void run() {
                                stateMessage("restoring buttons after properties dialog");
                                refreshButtonState(); // Put the button state back to where it belongs
                                
                                if (ourFrame != null) {
                                    ((Component)ourFrame).requestFocus();
                                    advancedBtn.requestFocus();
                                }
                            }
                        });
                    }
                });
            }
        });

        FlowLayout deviceAdvancedLayout = new FlowLayout();
        deviceAdvancedLayout.setVgap(autoShowLayout.getVgap());

        JPanel deviceAdvancedPanel = new JPanel();
        deviceAdvancedPanel.setLayout(deviceAdvancedLayout);
        deviceAdvancedPanel.add(deviceBtn);
        deviceAdvancedPanel.add(advancedBtn);

        lowerSecondaryPanel.setLayout(sharedGridLayout);
        lowerSecondaryPanel.add(autoShowPanel);
        lowerSecondaryPanel.add(deviceAdvancedPanel);

        secondaryPanel.setLayout(new BoxLayout(secondaryPanel, BoxLayout.Y_AXIS));
        secondaryPanel.add(panelSeparator1);
        secondaryPanel.add(upperSecondaryPanel);
        secondaryPanel.add(panelSeparator2);
        secondaryPanel.add(lowerSecondaryPanel);

        // Toggles the extra control panel and rebuilds the layout. The flag is also persisted as
        // showMoreDlg.
        moreDlgBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showMoreDlg = !showMoreDlg;
                layoutWindow();
                moreDlgBtn.requestFocus();
            }
        });

        // Toggles between the zoomed and unzoomed picture. The flag is persisted as zoomImage.
        zoomBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                zoomImage = !zoomImage;
                layoutWindow();
                zoomBtn.requestFocus();
            }
        });

        /*
         * Set up the general panel for the top part of the main UI
         */
        setLayout(new BorderLayout());
        add(beanBox, BorderLayout.CENTER);

        // The popup's quality submenu mirrors the radio buttons, and setVideoQuality selects the
        // matching entry in both groups.
        JMenu qualityMenu = new JMenu(i18n.getString("VideoBean.auxImageQualityMenu"));
        auxPopupMenu.add(qualityMenu);

        ButtonGroup auxQualityGroup = new ButtonGroup();
        // The listener handles selection and deselection events alike, passing the index of
        // whichever entry changed.
        ItemListener auxQualityListener = new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                int q = 0;
                JRadioButtonMenuItem btn = (JRadioButtonMenuItem) ev.getSource();

                while (q < auxQualityItem.length) {
                    if (btn == auxQualityItem[q]) {
                        setVideoQuality(q);
                        break;
                    }
                    q++;
                }
            }
        };

        for (int ix = 0; ix < auxQualityItem.length; ix++) {
            JRadioButtonMenuItem item = null;

            item = new JRadioButtonMenuItem(i18n.getString("VideoBean.qualityDesc" + ix));
            item.setToolTipText(i18n.getString("VideoBean.qualityTip" + ix));
            item.addItemListener(auxQualityListener);
            qualityMenu.add(item);
            auxQualityGroup.add(item);
            auxQualityItem[ix] = item;
        }

        // Runs on serialThread and refuses while the camera is open, because a device change needs
        // the camera disconnected. Otherwise a changed selection disconnects a connected camera so
        // that the next request uses the new device. Unlike the device button, this item does not
        // disable the other buttons.
        auxDeviceMenuItem = new JMenuItem(i18n.getString("VideoBean.auxDeviceMenu"));
        auxDeviceMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                final Component cmp = (Component) ev.getSource();

                serialThread.invokeLater(new Runnable() {
                    public void run() {
                        if (cameraIsOpen) {
                            String msg = i18n.getString("VideoBean.notWhenOpenMsg");
                            String title = i18n.getString("VideoBean.videoErrorTitle");
                            ModalDialog.showMessageDialog(advancedBtn, msg, title, JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        String oldCamera = currentCamera;

                        if (selectCamera(cmp, false) && !currentCamera.equals(oldCamera)) {
                            Debug.lockEnter(this, "actionPerformed", "stateLock", stateLock);
                            synchronized (stateLock) {
                                if (cameraIsConnected) {
                                    try {
                                        videoSupport.disconnect();
                                        cameraIsConnected = false;
                                    } catch (Throwable t) {
                                        Debug.exception(this, "actionPerformed", t, false);
                                    }
                                }
                            }
                            Debug.lockLeave(this, "actionPerformed", "stateLock", stateLock);
                        }
                    }
                });
            }
        });
        auxPopupMenu.add(auxDeviceMenuItem);

        auxAdvancedMenuItem = new JMenuItem(i18n.getString("VideoBean.auxAdvancedMenu"));

        // Open the properties dialog in the serial thread in case the camera is not yet open

        auxAdvancedMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The open-camera check runs on the Swing thread before anything is queued. After
                // it, the flow matches the properties button, including disabling the camera
                // buttons until the task restores them.
                if (cameraIsOpen) {
                    String msg = i18n.getString("VideoBean.notWhenOpenMsg");
                    String title = i18n.getString("VideoBean.videoErrorTitle");
                    ModalDialog.showMessageDialog(advancedBtn, msg, title, JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (buttonUpdatesPending > 0)
                    return; // If button update is still pending, ignore this request in case it causes
                            // trouble

                stateMessage("disabling buttons before properties dialog");
                advancedBtn.setEnabled(false);
                deviceBtn.setEnabled(false);
                previewBtn.setEnabled(false);
                transmitBtn.setEnabled(false);

                serialThread.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            if (!cameraIsConnected && selectCamera(advancedBtn, true)) {
                                try {
                                    videoSupport.connect(currentCamera);
                                    cameraIsConnected = true;
                                } catch (Throwable t) {
                                    String msg = i18n.getString("VideoBean.cannotConnectMsg", currentCamera,
                                            t.toString());
                                    String title = i18n.getString("VideoBean.videoErrorTitle");
                                    ModalDialog.showMessageDialog(advancedBtn, msg, title, JOptionPane.ERROR_MESSAGE);
                                }
                            }

                            if (cameraIsConnected) {
                                if (videoSupport.havePropsDialog()) {
                                    try {
                                        videoSupport.showPropsDialog(videoPane);
                                    } catch (Throwable t) {
                                        String msg = i18n.getString("VideoBean.dialogFailedMsg", currentCamera,
                                                t.toString());
                                        String title = i18n.getString("VideoBean.videoErrorTitle");
                                        ModalDialog.showMessageDialog(advancedBtn, msg, title, JOptionPane.ERROR_MESSAGE);
                                    }
                                } else {
                                    String msg = i18n.getString("VideoBean.dialogMissingMsg", currentCamera);
                                    String title = i18n.getString("VideoBean.advanced");
                                    ModalDialog.showMessageDialog(advancedBtn, msg, title, JOptionPane.INFORMATION_MESSAGE);
                                }
                            }
                        } catch (Throwable t) {
                            Debug.exception(this, "actionPerformed", t, false);
                        }

                        Debug.swingInvokeLater(new Runnable() {
                            public void run() {
                                stateMessage("restoring buttons after properties dialog");
                                refreshButtonState(); // Put the button state back to where it belongs
                                
                                if (ourFrame != null) {
                                    ((Component)ourFrame).requestFocus();
                                    advancedBtn.requestFocus();
                                }
                            }
                        });
                    }
                });
            }
        });
        auxPopupMenu.add(auxAdvancedMenuItem);

        auxFrameMenuItem = new JMenuItem(i18n.getString("VideoBean.auxFrameMenu"));
        auxFrameMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                showFrameRateDialog();
            }
        });
        auxPopupMenu.add(auxFrameMenuItem);

        auxSelector.setSelected(false);
        auxSelector.setToolTipText(i18n.getString("VideoBean.auxSelectorHiddenTip"));
        auxSelector.setIcon(AuxShowIcon);

        // Gestures pressed while the mouse is over the button bring up a configuration menu

        auxMouseListener = new PopupGestureHandler(auxPopupMenu);
        // The same handler is added to primaryPanel while the content sits in the aux container,
        // so the popup opens there too.
        auxSelector.addMouseListener(auxMouseListener);

        auxSelector.addChangeListener(new ChangeListener() {

            // A ChangeListener also fires for rollover and press changes, not only for selection.
            // showAuxContent returns early when nothing changes, so those extra calls do nothing.
            // Events that arrive before setModule are ignored because module is still null.
            public void stateChanged(ChangeEvent ev) {
                if (module == null)
                    return;

                if (auxSelector.isSelected()) {
                    showAuxContent(true);
                    auxSelector.setIcon(AuxHideIcon);
                } else {
                    showAuxContent(false);
                    auxSelector.setIcon(AuxShowIcon);
                }
            }
        });

    }

    /** Basic code to relayout the window when options are toggled */

    private void layoutWindow() {
        // Rebuilds beanBox for the current zoom and extra-panel flags. Button margins and sizes
        // are first reset to the look-and-feel defaults, so earlier custom sizes do not feed into
        // the new measurements. The result is either handed to the aux container or packed into
        // the bean's own window.
        beanBox.removeAll();

        videoPane.zoomImage(zoomImage);

        if (zoomImage) {
            sharedGridLayout.setColumns(2); // Side-by-side window
            zoomBtn.setIcon(UnzoomIcon);
            zoomBtn.setToolTipText(i18n.getString("VideoBean.unzoomTip"));
        } else {
            sharedGridLayout.setColumns(1); // Stacked window
            zoomBtn.setIcon(ZoomIcon);
            zoomBtn.setToolTipText(i18n.getString("VideoBean.zoomTip"));
        }

        previewBtn.setMargin(null);
        previewBtn.setPreferredSize(null);
        previewBtn.updateUI();
        transmitBtn.setMargin(null);
        transmitBtn.setPreferredSize(null);
        transmitBtn.updateUI();
        deviceBtn.setMargin(null);
        deviceBtn.setPreferredSize(null);
        deviceBtn.updateUI();
        advancedBtn.setMargin(null);
        advancedBtn.setPreferredSize(null);
        advancedBtn.updateUI();

        // Horizontal margins wider than 7 pixels are cut to 7 on all four buttons, while the top
        // and bottom margins stay. For example, left and right margins of 14 become 7.
        int MaxXMargin = 7;
        
        Insets btnMargin = previewBtn.getMargin();
        if (btnMargin.left > MaxXMargin || btnMargin.right > MaxXMargin) {
            btnMargin = new Insets(btnMargin.top, Math.min(btnMargin.left, MaxXMargin), btnMargin.bottom, Math.min(
                    btnMargin.right, MaxXMargin));
            previewBtn.setMargin(btnMargin);
            transmitBtn.setMargin(btnMargin);
            deviceBtn.setMargin(btnMargin);
            advancedBtn.setMargin(btnMargin);
        }

        // Preview and transmit share the larger of their two default sizes.
        Dimension preferredBtnSize = new Dimension(Math.max(previewBtn.getPreferredSize().width,
                transmitBtn.getPreferredSize().width), Math.max(previewBtn.getPreferredSize().height,
                transmitBtn.getPreferredSize().height));

        // Widen the preview and transmit buttons to take up the width of the unzoomed video pane

        preferredBtnSize.width += Math.max(0, (borderedVideoPaneUnzoomedWidth
                - previewTransmitPanel.getPreferredSize().width + 1) / 2);
        // Half the gap between the unzoomed video width and the row's width is added to each of
        // the two buttons, rounding up. Example: a 200-pixel pane over a 160-pixel row adds (200 -
        // 160 + 1) / 2 = 20 to each button, widening the row by 40. A row that is already wider
        // than the pane adds nothing.
        previewBtn.setPreferredSize(preferredBtnSize);
        transmitBtn.setPreferredSize(preferredBtnSize);

        // The zoom and more buttons become squares as tall as the preview and transmit buttons.
        zoomBtn.setPreferredSize(new Dimension(preferredBtnSize.height, preferredBtnSize.height));
        moreDlgBtn.setPreferredSize(new Dimension(preferredBtnSize.height, preferredBtnSize.height));

        // Allow the sharpening slider to expand with the width of the top panel

        Dimension preferredSharpnessSldSize = new Dimension(Math.max(
                2 * preferredBtnSize.height, // Smallest size we'll go for
                previewTransmitPanel.getPreferredSize().width // Total available width...
                        - sharpnessZoomSizeLayout.getHgap() // ...minus gap...
                        - sharpnessLabel.getPreferredSize().width // ...minus label...
                        - sharpnessZoomSizeLayout.getHgap() // ...minus gap...
                        - sharpnessZoomSizeLayout.getHgap() // ...minus gap...
                        - zoomBtn.getPreferredSize().width // ...minus zoom button...
                        - sharpnessZoomSizeLayout.getHgap() // ...minus gap...
                        - moreDlgBtn.getPreferredSize().width // ...minus "more" button...
                        - sharpnessZoomSizeLayout.getHgap() // ...minus gap.
                ), sharpnessSld.getPreferredSize().height);
        // The width computed above is what the preview and transmit row leaves after the label,
        // the two square buttons and five gaps, with twice the button height as a minimum.
        sharpnessSld.setPreferredSize(preferredSharpnessSldSize);

        // The device and properties buttons are made at least as wide as preview and transmit so
        // that the rows align, while their height comes from their own sizes.
        preferredBtnSize = new Dimension(Math.max(preferredBtnSize.width, Math.max(deviceBtn.getPreferredSize().width,
                advancedBtn.getPreferredSize().width)),
                Math.max(deviceBtn.getPreferredSize().height, advancedBtn.getPreferredSize().height));
        deviceBtn.setPreferredSize(preferredBtnSize);
        advancedBtn.setPreferredSize(preferredBtnSize);

        primaryPanel.setPreferredSize(null);
        secondaryPanel.setPreferredSize(null);
        // Widths are equalised only in the bean's own window with the extra panel showing, so that
        // the two stacked panels line up.
        if (!isAuxInstalled && showMoreDlg) {
            Dimension primarySize = primaryPanel.getPreferredSize(); // System's current understanding of the panel
                                                                        // size
            Dimension secondarySize = secondaryPanel.getPreferredSize(); // System's current understanding of the
                                                                            // secondary panel size

            // Give the primary and secondary panels the same width, the larger of the two

            if (primarySize.width < secondarySize.width) {
                primarySize.width = secondarySize.width;
                primaryPanel.setPreferredSize(primarySize);
            } else {
                secondarySize.width = primarySize.width;
                secondaryPanel.setPreferredSize(secondarySize);
            }
        }

        beanBox.add(commonPanel);
        if (showMoreDlg) {
            beanBox.add(Box.createVerticalStrut(4));
            beanBox.add(secondaryPanel);
            moreDlgBtn.setIcon(LessDlgIcon);
            moreDlgBtn.setToolTipText(i18n.getString("VideoBean.lessDlgTip")); //$NON-NLS-1$
        } else {
            moreDlgBtn.setIcon(MoreDlgIcon);
            moreDlgBtn.setToolTipText(i18n.getString("VideoBean.moreDlgTip")); //$NON-NLS-1$
        }

        beanBox.add(Box.createVerticalStrut(4));

        // In the aux container, only primaryPanel is refreshed and handed over again. Otherwise
        // the whole bean is refreshed, and its window is packed and then made non-resizable; for
        // the platform and OS codes tested here, resizing is allowed before packing.
        if (isAuxInstalled) {
            SwingUtilities.updateComponentTreeUI(primaryPanel);
            ((ModuleAdapter) module).getApplication().updateAuxContent(module, primaryPanel);
        } else {
            SwingUtilities.updateComponentTreeUI(this);

            beanBox.revalidate();

            try {
                if (ourFrame != null) {
                    if (Platform.getPlatform() == 3 && Platform.getOS() == 209) {
                        ((Dialog) ourFrame).setResizable(true);
                    }
                    ((Window) ourFrame).pack();
                    ((Dialog) ourFrame).setResizable(false);
                }
            } catch (Throwable t) {
                Debug.exception(this, "layoutWindow", t, false);
            }
        }
    }

    /** Control whether or not the module is currently shown */

    public void setContentVisible(boolean isVisible) {
        // Acts only on a change of visibility. Becoming visible either warns once that video
        // support is absent (outside playback) or, when the aux container is showing and free,
        // selects the aux selector; a suspended or suspending bean is then resumed. Becoming
        // hidden deselects the aux selector and suspends. The state events go through
        // serialThread.invokeAndWait, so the caller waits until they have been handled.
        if (contentVisible == isVisible)
            return;

        contentVisible = isVisible;
        if (isVisible) { // Is the content now visible?
            ModularApp app = ((ModuleAdapter) module).getApplication();

            if (!app.isAuxShowing()) { // Aux con not in use?
                if (!playingRecording && videoSupport == null && !warnedNoVideoSupport) { // Video support not available?
                    warnedNoVideoSupport = true;
                    ModalDialog.showMessageDialog(getAppFrame(), i18n.getString("VideoBean.noVideoSupportMsg"), i18n
                            .getString("VideoBean.noVideoSupportTitle"), JOptionPane.WARNING_MESSAGE);
                }
            } else if (!app.isAuxContentInUse() && !auxSelector.isSelected()) { // Selector not on?
                auxSelector.setSelected(true); // Button to show aux content
            }

            if (suspended || suspending) { // Suspended or suspending?
                try {
                    serialThread.invokeAndWait(new Runnable() { // Resume our operations
                        public void run() {
                            updateState(EV_RESUME, null);
                        }
                    });
                } catch (Throwable t) {
                    Debug.exception(this, "setContentVisible", t, false);
                }
            }
        } else { // We're becoming invisible
            if (auxSelector.isSelected()) {
                auxSelector.setSelected(false); // Button to hide aux content
            }

            if (!suspended && !suspending) { // Not suspended or suspending?
                try {
                    serialThread.invokeAndWait(new Runnable() { // Suspend our operations
                        public void run() {
                            updateState(EV_SUSPEND, null);
                        }
                    });
                } catch (Throwable t) {
                    Debug.exception(this, "setContentVisible", t, false);
                }
            }
        }

        // Keeps the attendee feed's visibility in step with the content.
        if (AttendeeService.isCapturingData()) attendeeServer.setFeedVisible(isVisible);

    }

    /** Handle entry of a client */

    public void onAddClient(ClientEvent event) {
    }

    /** Handle receipt of data */

    public void onChannelData(ChannelDataEvent event) {
        // Data that arrives while no queue exists, before channel-up or after channel-down, is
        // logged and dropped.
        if (recvQ == null) {
            Debug.error(this, "onChannelData", "No receive queue");
        } else
            recvQ.queueEvent(event);
    }

    /** Process incoming channel data */

    public void onReceive(ChannelDataEvent event) {
        // Dispatches one protocol message. Floor grants and revokes become state events,
        // QUERY_STATE is answered with the current quality, user status messages update a client's
        // videoStatus, acknowledgements release the sender, and video fragments are reassembled in
        // encodingInBuf and decoded when a frame ends.
        if (encodingInBuf == null) {
            encodingInBuf = new byte[videoFrame.getMaxEncodingLength()];
        }

        int contentsLen;
        byte command;

        command = event.getCommand();
        byte[] contents = null;

        switch (command) {
        case VideoProtocol.FLOOR_GRANT: // Floor granted
        case VideoProtocol.FLOOR_REVOKE: { // Floor revoked
            // Extract the client address
            contents = event.getContents();
            // Big-endian address: bytes 0x01 and 0x2C give 256 + 44 = 300. Masking keeps a low
            // byte of 128 to 255 from turning negative, while the high byte keeps its sign, as in
            // a short.
            short address = (short) (256 * contents[0] + (contents[1] & 0xFF));
            if (clients.get(address) == clients.getMyClient()) {
                // Whether the message names this client decides between the _ME and _OTHER events.
                if (event.getCommand() == VideoProtocol.FLOOR_GRANT)
                    updateState(EV_FLOOR_GRANTED_ME, new Short(address));
                else {
                    updateState(EV_FLOOR_REVOKED_ME, new Short(address));
                    // A revoke for this client also abandons any received frame that is being
                    // assembled.
                    encodingStarted = false;
                }
            } else {
                if (event.getCommand() == VideoProtocol.FLOOR_GRANT)
                    updateState(EV_FLOOR_GRANTED_OTHER, new Short(address));
                else
                    updateState(EV_FLOOR_REVOKED_OTHER, new Short(address));
            }
        }
            break;
        // Also serves setVideoQuality, which injects a synthetic query. Any quality other than the
        // three named ones, including an invalid one, is announced as QUALITY_CG.
        case VideoProtocol.QUERY_STATE: { // Quality change
            // Announce the current send quality

            switch (videoQuality) {
            case VideoFrame.COARSE_COLOR:
                stateMessage("Firing VideoProtocol.QUALITY_CC");
                fireChannelData(VideoProtocol.QUALITY_CC);
                break;

            case VideoFrame.FINE_COLOR:
                stateMessage("Firing VideoProtocol.QUALITY_FC");
                fireChannelData(VideoProtocol.QUALITY_FC);
                break;

            case VideoFrame.FINE_GRAYS:
                stateMessage("Firing VideoProtocol.QUALITY_FG");
                fireChannelData(VideoProtocol.QUALITY_FG);
                break;

            default:
                stateMessage("Firing VideoProtocol.QUALITY_CG");
                fireChannelData(VideoProtocol.QUALITY_CG);
            }

            // A suspended client also repeats SUSPEND, so one query tells the server both facts.
            if (suspended) {
                stateMessage("Firing VideoProtocol.SUSPEND");
                fireChannelData(VideoProtocol.SUSPEND);
            }
        }
            break;
        case VideoProtocol.USER_OKAY: // Status messages
        case VideoProtocol.USER_SLOW:
        case VideoProtocol.USER_VERY_SLOW:
        case VideoProtocol.USER_SUSPENDED: {
            // The IGNORE_STATUS_MSGS debug option drops these messages entirely.
            if (VideoDebug.IGNORE_STATUS_MSGS.isEnabled())
                return;

            int status;

            if (command == VideoProtocol.USER_SUSPENDED)
                status = VideoProtocol.STATUS_RED;
            else if (command == VideoProtocol.USER_OKAY)
                status = VideoProtocol.STATUS_CLEAR;
            else if (command == VideoProtocol.USER_SLOW)
                status = VideoProtocol.STATUS_YELLOW;
            else
                status = VideoProtocol.STATUS_YELLOW_RED;

            contents = event.getContents();

            // The affected client's address is decoded like the floor messages; an address that
            // clients does not know is ignored.
            short who = (short) (256 * contents[0] + (contents[1] & 0xFF));

            ClientInfo ci = (ClientInfo) clients.get(who);

            if (ci != null)
                ci.setProperty("videoStatus", status);

        }
            break;

        case VideoProtocol.VIDEO_DATA_ACK: // Video data acknowledgement
            // Wakes a sender that is waiting in fireChannelData.
            setAwaitingVideoDataAck(false);
            break;

        case VideoProtocol.VIDEO_FRAME_START: // Video data begin, without and with acknowledgement request
        case VideoProtocol.VIDEO_FRAME_START_NEED_ACK:
            // A new start discards any partly assembled frame. The fall-through then appends this
            // first fragment.
            encodingInLen = 0;
            encodingStarted = true; // Falls through to the continuation handling
        case VideoProtocol.VIDEO_FRAME_MIDDLE: // Video data continue, without and with acknowledgement request
        case VideoProtocol.VIDEO_FRAME_MIDDLE_NEED_ACK:

            // The acknowledgement is sent before the data is checked, so the sender is released
            // even when this fragment is then dropped. Testing the flag bit covers both the plain
            // and the acknowledgement-requesting case labels.
            if ((command & VideoProtocol.NEED_ACK_FLAG) != 0) {
                stateMessage("Firing VideoProtocol.VIDEO_DATA_ACK");
                fireChannelData(VideoProtocol.VIDEO_DATA_ACK);
            }

            // Each stage of the message, including begin and continue, is added to the buffer before subsequent
            // stages arrive

            if (encodingStarted) {
                contentsLen = event.size();
                // Example: with 9800 bytes already buffered in a 10000-byte buffer, a 500-byte
                // fragment exceeds the 200 bytes left, so the frame is abandoned until the next
                // start. A negative size is handled the same way.
                if (contentsLen < 0 || contentsLen > encodingInBuf.length - encodingInLen) {
                    encodingStarted = false;
                    encodingInLen = 0;
                    break;
                }
                event.getBuffer().writeTo(encodingInBuf, encodingInLen, contentsLen);
                encodingInLen += contentsLen;
            }
            break;

        case VideoProtocol.VIDEO_FRAME: // Video data single, without and with acknowledgement request
        case VideoProtocol.VIDEO_FRAME_NEED_ACK:
            // A single-message frame both starts and ends here: the buffer is reset, and the end
            // handling appends and decodes it at once.
            encodingStarted = true; // Falls through to the end handling
            encodingInLen = 0;
        case VideoProtocol.VIDEO_FRAME_END: // Video data end, without and with acknowledgement request
        case VideoProtocol.VIDEO_FRAME_END_NEED_ACK:

            if ((command & VideoProtocol.NEED_ACK_FLAG) != 0) {
                stateMessage("Firing VideoProtocol.VIDEO_DATA_ACK");
                fireChannelData(VideoProtocol.VIDEO_DATA_ACK);
            }

            if (encodingStarted) // Ignore the end of a message whose beginning was missed
            {
                encodingStarted = false;

                // Add the last stage of the message to the buffer, then decode the entire buffer into the frame

                contentsLen = event.size();
                // An overflowing last fragment drops the frame; encodingStarted has already been
                // cleared.
                if (contentsLen < 0 || contentsLen > encodingInBuf.length - encodingInLen) {
                    encodingInLen = 0;
                    break;
                }
                event.getBuffer().writeTo(encodingInBuf, encodingInLen, contentsLen);
                encodingInLen += contentsLen;

                // Muted frames skip the pacing. Otherwise the delivering thread sleeps until
                // earliestShowTime and then sets the next allowed time 33 ms later, which limits
                // drawing to about 30 frames per second. Example: a frame ending 10 ms after the
                // previous drawing waits about 23 ms.
                if (!mute && !muteForPreview) {
                    long now = Platform.currentTimeMillis();
                    long readDelay = earliestShowTime - now;

                    if (readDelay > 0) {
                        try {
                            Thread.sleep(readDelay);
                        } catch (Throwable t) {
                            /* ignore */}
                    }

                    /*
                     * The minimum display time keeps the video display from pinning the CPU.
                     */
                    int minDisplayMillis = 33; // Milliseconds between frame updates
                    earliestShowTime = Platform.currentTimeMillis() + minDisplayMillis;
                }

                try /* to translate the data into a frame */
                {
                    // Decoding happens even for frames that will not be drawn, so videoFrame keeps
                    // up with the received stream while muted. A decoding error is logged, and the
                    // frame is still counted.
                    videoFrame.putEncoding(encodingInBuf, encodingInLen);
                } catch (Throwable t) {
                    Debug.exception(this, "onChannelData", t, true);
                }

                frameInCnt++;
                frameInTime[frameInCnt % frameInTime.length] = System.currentTimeMillis();

                // Drawing is skipped while muted, during a local preview, or when no filmer is
                // known.
                if (mute || muteForPreview || filmerAddr == NULL_ADDRESS) {
                    break;
                }

                // The current sharpening level is applied as the pixels are extracted.
                videoFrame.getPixels(frameIn, sharpnessSld.getValue());
                videoPane.newFrame(frameIn);

                // At least three frames are needed. Slots are written at count modulo 30, so below
                // 30 frames slots 1 to count are filled and slot 1 is the oldest. From 30 frames
                // on, slot (count + 1) modulo 30 holds the frame that arrived 29 frames earlier.
                if (showFrameRate && frameInCnt >= 3) {
                    int sampSize = frameInTime.length;
                    int newest = frameInCnt % sampSize;
                    int oldest = 1;

                    if (frameInCnt >= sampSize)
                        oldest = (frameInCnt + 1) % sampSize;
                    else
                        sampSize = frameInCnt;

                    // There is one fewer interval than samples. Example: five frames at 0, 100,
                    // 200, 300 and 400 ms give 1000 * 4 / 400 = 10 fps.
                    float fps = 1000F * (sampSize - 1) / (frameInTime[newest] - frameInTime[oldest]);

                    // Rounds to one decimal place: 9.87 fps becomes (int) 99.2 / 10.0 = 9.9.
                    videoPane.setText(new StringBuffer().append((int) (fps * 10 + 0.5) / 10.0).append(" fps").toString());
                } else
                    videoPane.setText(null);
            }
            break;

        // Any other command is logged and otherwise ignored.
        default:
            String diagnostic = "command = " + VideoProtocol.commandName(command);
            Debug.exception(this, "onChannelData", new IllegalArgumentException(diagnostic), false);
        }
    }

    /** Handle departure of a client */

    public void onRemoveClient(ClientEvent event) {
    }

    /** Handle property changes */

    public void propertyChange(PropertyChangeEvent event) {
        // Reacts to three properties. videoStateMachine switches state-machine debugging, and
        // videoWatchdogDelay changes the period for watchdogs armed later. videoFloor, only when
        // it belongs to this client, becomes EV_FILMING_ALLOWED or EV_FILMING_BANNED. clients
        // supplies the address of the property's owner.
        short addr = clients.getPropertyOwner(event.getSource());

        if (GroupwareDebug.EVENTS.show())
            Debug.message(this, "propertyChange", event.toString() + ": " + event.getPropertyName() + "("
                    + event.getOldValue() + "->" + event.getNewValue() + ")");

        if (event.getPropertyName().equals("videoStateMachine")) {
            // Turn state machine debugging support on or off as the server-side property changes...

            VideoDebug.STATE.setEnabled(((AbstractPropertyStore) clients).getProperty("videoStateMachine", false));
        } else if (event.getPropertyName().equals("videoWatchdogDelay")) {
            // Watchdog timer value property support...

            watchdogPeriod = ((AbstractPropertyStore) clients).getProperty("videoWatchdogDelay", DEFAULT_WATCHDOG_PERIOD);
        } else if (event.getPropertyName().equals("videoFloor") && addr == clients.getMyAddress()) {
            ClientInfo me = clients.getMyClient();

            // A missing videoFloor value reads as false and bans filming.
            if (((AbstractPropertyStore) me).getProperty("videoFloor", false))
                updateState(EV_FILMING_ALLOWED, null);
            else
                updateState(EV_FILMING_BANNED, null);
        }
    }

    /** Cancel the watchdog timer */

    private void quenchWatchdog() {
        // The result only selects which debug line is written.
        if (watchdogTimer.cancel())
            stateMessage("Watchdog timer quenched");
        else
            stateMessage("Unable to quench watchdog timer");
    }

    /** Reset the state-sensitive buttons to their current needs */

    private void refreshButtonState() {
        // Reapplies the current state's button settings without changing state. Java monitors are
        // reentrant, so this also works from inside updateState, which already holds stateLock.
        Debug.lockEnter(this, "refreshButtonState", "stateLock", stateLock);
        synchronized (stateLock) {
            setState(state); // Refresh state-based buttons
        }
        Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
    }

    /** Release the camera and instruct any associated thread to end */

    private void releaseCamera() {
        // Stops the camera. When the reader thread is running, the acknowledgement wait is cleared
        // and the thread interrupted; the thread then closes the camera and posts EV_VIDEO_END on
        // its way out. Without a running reader, EV_VIDEO_END is posted at once.
        stateMessage("releasing camera");
        if (readerThread != null && readerThread.isAlive()) {
            // Clearing the flag first lets fireChannelData leave its acknowledgement wait, and the
            // interrupt then ends the reader loop.
            setAwaitingVideoDataAck(false);
            readerThread.interrupt();
        } else
            updateState(EV_VIDEO_END, null);
    }

    /** Release the floor, honouring the floor release debugging options */

    private void releaseFloor() {
        // Sends FLOOR_RELEASE and arms the watchdog, so either the server's revoke for this client
        // or the timeout ends ST_RELEASING_FLOOR. Debug options change this: suppression sends
        // nothing, stalling sends after three periods so the watchdog fires first, and delaying
        // sends after one period while giving the watchdog two.
        if (VideoDebug.SUPPRESS_FLOOR_RELEASE.isEnabled()) {
            startWatchdog(watchdogPeriod);
            stateMessage("Suppressing VideoProtocol.FLOOR_RELEASE");
        } else if (VideoDebug.STALL_FLOOR_RELEASE.isEnabled()) {
            startWatchdog(watchdogPeriod);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                    fireChannelData(VideoProtocol.FLOOR_RELEASE);
                }
            }).scheduleIn(3 * watchdogPeriod);
        } else if (VideoDebug.DELAY_FLOOR_RELEASE.isEnabled()) {
            startWatchdog(2 * watchdogPeriod);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                    fireChannelData(VideoProtocol.FLOOR_RELEASE);
                }
            }).scheduleIn(watchdogPeriod);
        } else {
            startWatchdog(watchdogPeriod);
            stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
            fireChannelData(VideoProtocol.FLOOR_RELEASE);
        }
    }

    /**
     * Removes a change listener from the list.
     * 
     * @param lst
     *            the listener to be removed
     */
    public void removeChangeListener(ChangeListener lst) {
        Debug.lockEnter(this, "removeChangeListener", "changeListeners", changeListeners);

        synchronized (changeListeners) {
            changeListeners.remove(lst);
        }
        Debug.lockLeave(this, "removeChangeListener", "changeListeners", changeListeners);
    }

    /** Connect and open the camera, then start the frame reader thread */

    private void requestCamera() {
        // Runs the blocking camera setup, normally on serialThread. It connects to the chosen
        // device (picking one without a dialog where possible), opens it at the frame size and
        // maxFrameRate, and starts the reader thread, which posts EV_VIDEO_BEGIN. Connect and open
        // failures are reported in a dialog on the Swing thread, and EV_VIDEO_END is posted so the
        // waiting state moves on.
        stateMessage("requesting camera");
        if (!cameraIsConnected && selectCamera(beanBox, true)) {
            try {
                videoSupport.connect(currentCamera);
                cameraIsConnected = true;
            } catch (Throwable t) {
                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        ModalDialog
                                .showMessageDialog(beanBox, i18n.getString("VideoBean.cannotConnectMsg", currentCamera,
                                        t.toString()), //$NON-NLS-1$
                                        i18n.getString("VideoBean.videoErrorTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                    }
                });
            }
        }

        // A camera that is already open is used as it is.
        if (cameraIsConnected && !cameraIsOpen) {
            try {
                videoSupport.open(FRAME_WIDTH, FRAME_HEIGHT, maxFrameRate);
                cameraIsOpen = true;
            } catch (Throwable t) {
                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        ModalDialog
                                .showMessageDialog(beanBox, i18n.getString("VideoBean.cannotConnectMsg", currentCamera,
                                        t.toString()), //$NON-NLS-1$
                                        i18n.getString("VideoBean.videoErrorTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                    }
                });
            }
        }

        if (cameraIsOpen) {
            readerThread = new Thread(new Runnable() {
                public void run() {
                    // One pixel array per reader, handed to every EV_VIDEO_FRAME, which draws into
                    // it.
                    int[] pixels = new int[FRAME_WIDTH * FRAME_HEIGHT];
                    long delayErr = 0;
                    long earliestSendTime = 0;

                    // The outgoing buffer is allocated once, at the codec's maximum encoding
                    // length, and then reused.
                    if (encodingOutBuf == null)
                        encodingOutBuf = new byte[videoFrame.getMaxEncodingLength()];

                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    updateState(EV_VIDEO_BEGIN, null);
                    // The loop ends on an interrupt, a read failure, an interrupted pacing sleep,
                    // or a false result from fireChannelData.
                    while (!readerThread.isInterrupted()) {
                        try {
                            // Reading under stateLock makes the reader wait while
                            // showFrameRateDialog reopens the camera or EV_SUSPEND closes it,
                            // because both hold that lock.
                            synchronized (stateLock) {
                                videoSupport.read(pixels);
                            }
                        } catch (IllegalStateException x) {
                            // An IllegalStateException is treated as a camera that is no longer
                            // open: the flag is cleared, so the close below is skipped.
                            cameraIsOpen = false;
                            break;
                        } catch (Throwable t) /* in case library not on path, or other runtime error */{
                            Debug.swingInvokeLater(new Runnable() {
                                public void run() {
                                    ModalDialog.showMessageDialog(beanBox, i18n.getString(
                                            "VideoBean.cannotReadMsg", t.toString()), //$NON-NLS-1$
                                            i18n.getString("VideoBean.videoErrorTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                                }
                            });
                            break;
                        }

                        // While filming, this leaves the encoded frame in encodingOutBuf and its
                        // length in encodingOutLen. While previewing, the length is 0 and nothing
                        // is sent.
                        updateState(EV_VIDEO_FRAME, pixels);

                        // Each frame is held back until the previous one would have finished at
                        // full transmit speed.
                        if (encodingOutLen > 0) {
                            // Pace the sending to the connection's transmit speed, carrying the
                            // difference between desired and actual sleep into the next delay.

                            long now = Platform.currentTimeMillis();

                            if (now < earliestSendTime) {
                                // Example: a requested 100 ms sleep that takes 110 ms sets
                                // delayErr to -10, which shortens the next requested delay by 10
                                // ms.
                                long desiredDelay = earliestSendTime - now + delayErr;

                                if (desiredDelay > 0) {
                                    try {
                                        Thread.sleep(desiredDelay);
                                    } catch (InterruptedException ie) {
                                        break;
                                    }

                                    long actualDelay = Platform.currentTimeMillis() - now;

                                    delayErr = desiredDelay - actualDelay;
                                }
                            }

                            // Example: 2000 bytes at 64000 bit/s give 2000 * 8000 / 64000 = 250 ms
                            // before the next frame may go out. The 8000L keeps the product in
                            // long arithmetic.
                            long sendMillis = (encodingOutLen * 8000L) / ((Connection) getClient()).getMaxXmitSpeed();

                            earliestSendTime = Platform.currentTimeMillis() + sendMillis;
                            if (!fireChannelData(encodingOutBuf, encodingOutLen))
                                break;

                        }

                        Thread.yield();
                    }

                    // Closes the camera the reader was using, unless a read failure has already
                    // marked it closed.
                    if (cameraIsOpen) {
                        try {
                            videoSupport.close();
                            cameraIsOpen = false;
                        } catch (Throwable t) {
                            Debug.exception(this, "run", t, false);
                        }
                    }

                    // Posted on every way out of the loop, which moves the state machine out of
                    // filming or previewing.
                    updateState(EV_VIDEO_END, null);
                }
            }, "VideoFrameReader");

            // A daemon thread does not on its own keep the JVM alive.
            readerThread.setDaemon(true);
            readerThread.start();
        } else
            updateState(EV_VIDEO_END, null);
    }

    /** Request the floor, honouring the floor request debugging options */

    private void requestFloor() {
        // Sends FLOOR_REQUEST and arms the watchdog, so a grant, which quenches it, or a timeout
        // ends ST_AWAITING_FLOOR. Debug options: suppression sends nothing, denial fakes a revoke
        // for this client after half a period, stalling sends nothing now and lets the timeout
        // send a late request, and delaying sends after one period while giving the watchdog two.
        if (VideoDebug.SUPPRESS_FLOOR_REQUEST.isEnabled()) {
            startWatchdog(watchdogPeriod);
            stateMessage("Suppressing VideoProtocol.FLOOR_REQUEST");
        } else if (VideoDebug.DENY_FLOOR_REQUEST.isEnabled()) {
            startWatchdog(watchdogPeriod);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Faking floor request denial");
                    updateState(EV_FLOOR_REVOKED_ME, null);
                }
            }).scheduleIn(watchdogPeriod / 2);
        } else if (VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
            startWatchdog(watchdogPeriod);
        } else if (VideoDebug.DELAY_FLOOR_REQUEST.isEnabled()) {
            startWatchdog(2 * watchdogPeriod);
            new LightweightTimer(new Runnable() {
                public void run() {
                    stateMessage("Firing VideoProtocol.FLOOR_REQUEST");
                    fireChannelData(VideoProtocol.FLOOR_REQUEST);
                }
            }).scheduleIn(watchdogPeriod);
        } else {
            startWatchdog(watchdogPeriod);
            stateMessage("Firing VideoProtocol.FLOOR_REQUEST");
            fireChannelData(VideoProtocol.FLOOR_REQUEST);
        }
    }

    /** Retrieve persistent application-specific properties */

    public void restorePersistentProperties(Properties props, String prefix) {
        // Automatic display

        boolean autoShow = props.getProperty(prefix + ".autoShow", String.valueOf(true)).equalsIgnoreCase("true");
        // Reads the settings stored under prefix, and any missing or unreadable value falls back
        // to a default. The auto-show option defaults to on.
        autoShowChkBox.setSelected(autoShow);

        // Default camera

        currentCamera = props.getProperty(prefix + ".defaultCamera", null);

        // Frame rate

        String frameRate = props.getProperty(prefix + ".defaultMaxFrameRate", "?");
        try {
            // Example: a stored "45" is out of range and the "?" default fails to parse, so both
            // leave the rate at 7.
            maxFrameRate = Integer.parseInt(frameRate);
            if (maxFrameRate < 1 || maxFrameRate > HIGHEST_FRAME_RATE)
                maxFrameRate = DEFAULT_MAX_FRAME_RATE;
        } catch (Throwable t) {
            maxFrameRate = DEFAULT_MAX_FRAME_RATE;
        }

        // Quality

        int videoQuality;
        String qualityStr = props.getProperty(prefix + ".defaultQuality", "?");

        // The two-letter codes match savePersistentProperties. Anything else, including the "?"
        // written for an invalid quality, gives coarse grays. This local shadows the field, and
        // setVideoQuality sets the field.
        if (qualityStr.equals("CC"))
            videoQuality = VideoFrame.COARSE_COLOR;
        else if (qualityStr.equals("CG"))
            videoQuality = VideoFrame.COARSE_GRAYS;
        else if (qualityStr.equals("FC"))
            videoQuality = VideoFrame.FINE_COLOR;
        else if (qualityStr.equals("FG"))
            videoQuality = VideoFrame.FINE_GRAYS;
        else
            videoQuality = VideoFrame.COARSE_GRAYS;

        // Before the channel is up, the quality announcement inside setVideoQuality sends nothing,
        // because control commands require connected.
        setVideoQuality(videoQuality);

        // Sharpening

        int sharpeningLevel;
        String sharpnessStr = props.getProperty(prefix + ".defaultSharpening", "0");

        try {
            sharpeningLevel = Integer.parseInt(sharpnessStr);
            if (sharpeningLevel < 0 || sharpeningLevel > MAX_SHARPENING_LEVEL)
                sharpeningLevel = 0;
        } catch (Throwable t) {
            sharpeningLevel = 0;
        }

        // Values outside 0 to MAX_SHARPENING_LEVEL, or values that do not parse, become 0.
        sharpnessSld.setValue(sharpeningLevel);

        // Show frame rate

        showFrameRate = props.getProperty(prefix + ".defaultShowFrameRate", "?").equalsIgnoreCase("true");

        // Show more dialog

        showMoreDlg = props.getProperty(prefix + ".showMoreDlg", String.valueOf(true)).equalsIgnoreCase("true");

        // Zoom or unzoom image

        zoomImage = props.getProperty(prefix + ".zoomImage", String.valueOf(false)).equalsIgnoreCase("true");

        // Logging

        VideoDebug.LOG_STATS.setEnabled(props.getProperty(prefix + ".logStats", "?").equalsIgnoreCase("true"));

        // showMoreDlg and zoomImage take effect at the next layoutWindow, which videoInit and
        // showInBean call. VideoSupport then reads its own settings under the same prefix.
        if (videoSupport != null) {
            videoSupport.restorePersistentProperties(props, prefix);
        }
    }

    /** Save persistent application-specific properties */

    public void savePersistentProperties(Properties props, String prefix) {
        // Skipped during playback, so the settings forced for a recording are not stored.
        if (playingRecording) {
            return;
        }

        // Automatic display

        props.put(prefix + ".autoShow", "" + autoShowChkBox.isSelected());

        // Default camera

        if (currentCamera != null) {
            // If no camera was ever chosen, an existing defaultCamera entry in props is left as it
            // is.
            props.put(prefix + ".defaultCamera", currentCamera);
        }

        // Frame rate

        props.put(prefix + ".defaultMaxFrameRate", "" + maxFrameRate);

        // Quality

        props.put(prefix + ".defaultQuality",
                videoQuality == VideoFrame.COARSE_COLOR ? "CC"
                        : videoQuality == VideoFrame.COARSE_GRAYS ? "CG"
                                : videoQuality == VideoFrame.FINE_COLOR ? "FC"
                                        : videoQuality == VideoFrame.FINE_GRAYS ? "FG" : "?");

        // Sharpening

        props.put(prefix + ".defaultSharpening", "" + sharpnessSld.getValue());

        // Show frame rate

        props.put(prefix + ".defaultShowFrameRate", "" + showFrameRate);

        // Show more dialog

        props.put(prefix + ".showMoreDlg", "" + showMoreDlg);

        // Zoom or unzoom image

        props.put(prefix + ".zoomImage", "" + zoomImage);

        // VideoSupport stores its own settings under the same prefix.
        if (videoSupport != null) {
            videoSupport.savePersistentProperties(props, prefix);
        }
    }

    /**
     * Find which camera to use. May return 'false' if the user cancelled.
     * 
     * @param parent
     *            component to use as dialog parent
     * @param implicit
     *            set to 'true' if user doesn't have to confirm selection
     * @return true if the currentCamera field was set to the selected value
     */

    public boolean selectCamera(Component parent, boolean implicit) {
        // Returns false when there is no video support or no device. With implicit set, a current
        // camera that is still listed, or the only listed device, is accepted without a dialog.
        // Otherwise a list dialog repeats until the user confirms a selection or cancels, and true
        // means currentCamera now holds the chosen name.
        if (videoSupport == null) {
            return false;
        }

        // An enumeration failure leaves the list empty, which leads to the no-sources message
        // below.
        String[] cameras = new String[0];
        try {
            cameras = videoSupport.enumerate();
        } catch (Throwable t) {
            Debug.exception(this, "selectCamera", t, false);
        }

        if (cameras.length < 1) {
            ModalDialog.showMessageDialog(parent, i18n.getString("VideoBean.noVideoSourcesMsg"), //$NON-NLS-1$
                    DeviceLabel, JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // If the currently selected camera is still installed, or just one camera is
        // available, there's no reason to bother the user

        if (implicit) // Requester expects to select a camera without user involvement?
        {
            for (int i = 0; i < cameras.length; i++) {
                if (cameras[i].equals(currentCamera))
                    return true;
            }

            if (cameras.length == 1) {
                currentCamera = cameras[0];
                return true;
            }
        }

        // Present the user with a list containing the drivers and the currently
        // selected driver.

        final CList list = new CList(cameras);
        list.setToolTipText(i18n.getString("VideoBean.deviceListTip")); //$NON-NLS-1$
        list.clearSelection();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setSelectedValue(cameras[0], true);
        list.setSelectedValue(currentCamera, true);
        // A double click on an entry presses the dialog's default (OK) button.
        list.addMouseListener(new DefaultButtonOnDoubleClick(this, list));

        // Presentation to the user

        Object[] message = { new JLabel(i18n.getString("VideoBean.deviceList")), //$NON-NLS-1$
                new JScrollPane(list) };

        int optionType = JOptionPane.OK_CANCEL_OPTION;
        int messageType = JOptionPane.PLAIN_MESSAGE;
        Icon icon = null;
        Object[] options = null;
        Object initialValue = null;

        do {
            int action = ModalDialog.showOptionDialog(parent, message, DeviceLabel, optionType, messageType, icon,
                    options, initialValue);

            // Confirming with nothing selected shows the dialog again.
            if (action == JOptionPane.CANCEL_OPTION || action == JOptionPane.CLOSED_OPTION)
                return false; // Tell caller they can't have a new driver
            else if (!list.isSelectionEmpty())
                break; // Selection made, so stop asking about it
        } while (true); // Ask again and again until a choice is made

        // Adjust the camera to be chosen

        currentCamera = (String) list.getSelectedValue();

        return true;
    }

    /** Show or hide the auxiliary window */

    public void setAuxSelected(boolean state) {
        auxSelector.setSelected(state);
    }

    /** Flag whether we're waiting for a video data acknowledgement */

    private void setAwaitingVideoDataAck(boolean value) {
        // notifyAll wakes fireChannelData's timed wait so that it rechecks the flag at once
        // instead of after up to a second.
        Debug.lockEnter(this, "setAwaitingVideoDataAck", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
        synchronized (awaitingVideoDataAckLock) {
            awaitingVideoDataAck = value;
            awaitingVideoDataAckLock.notifyAll();
        }
        Debug.lockLeave(this, "setAwaitingVideoDataAck", "awaitingVideoDataAckLock", awaitingVideoDataAckLock);
    }

    /** Set the state of the camera config button */

    private void setButtonState(final String context, final JButton button, boolean enabled) {
        // Enabling also requires video support. The counter rises before the update is posted and
        // falls only after it runs on the Swing thread, so the toggle listeners treat the update
        // as pending during that window.
        final boolean newEnabled = enabled && videoSupport != null;

        buttonUpdatesPending++;

        // The returned debug number ties the later log line to this request.
        final int deferredFrom = stateMessage(context + " InvokeLater");

        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                stateMessage("setButtonState for "
                        + (button == advancedBtn ? "advancedBtn" : "deviceBtn") + ": " + context + " deferred from "
                        + deferredFrom + "\n" + "Enabled: " + button.isEnabled() + " -> " + newEnabled);

                settingButtonState = true;
                if (button.isEnabled() != newEnabled) {
                    button.setEnabled(newEnabled);
                    stateMessage("Set enabled = " + newEnabled);
                }
                settingButtonState = false;
                buttonUpdatesPending--;
            }
        });
    }

    /** Set the state of a toggle button */

    private void setButtonState(final String context, final JToggleButton button, final boolean enabled,
            final boolean selected, final ImageIcon icon, final String text) {
        // Applies enabled, selected, icon and text on the Swing thread, changing each only when it
        // differs. All changes happen while settingButtonState is set, so the item listeners post
        // no button events for them.
        buttonUpdatesPending++;

        final int deferredFrom = stateMessage(context + " InvokeLater");

        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                stateMessage("setButtonState for "
                        + (button == transmitBtn ? "transmitBtn" : "previewBtn") + ": " + context + " deferred from "
                        + deferredFrom + "\n" + "Enabled: " + button.isEnabled() + " -> " + enabled + "\n" + "Icon: "
                        + button.getIcon() + " -> " + icon + "\n" + "Selected: " + button.isSelected() + " -> "
                        + selected + "\n" + "Text: " + button.getText() + " -> " + text);

                settingButtonState = true;

                if (button.isEnabled() != enabled) {
                    button.setEnabled(enabled);
                    stateMessage("Set enabled = " + enabled);
                    // Focus returns to the button the user last toggled once it is usable again.
                    if (enabled && button == lastToggledBtn)
                        button.requestFocus();
                }

                if (button.isSelected() != selected) {
                    button.setSelected(selected);
                    stateMessage("Set selected = " + selected);
                }

                // Swing caches a disabled icon derived from the previous icon, and clearing it
                // lets a new one be derived from the new icon.
                if (button.getIcon() != icon) {
                    button.setDisabledIcon(null);
                    button.setIcon(icon);
                    stateMessage("Set icon = " + icon);
                }

                // Handles null on either side. Example: with button text "Transmit" and a null
                // text, the second clause is true and the text is cleared.
                if (text != null && !text.equals(button.getText()) || button.getText() != null
                        && !button.getText().equals(text)) {
                    button.setText(text);
                    stateMessage("Set text = " + text);
                }

                settingButtonState = false;
                buttonUpdatesPending--;
            }
        });
    }

    /**
     * Every toggle-button call in setState uses this form, so applying a state also removes any
     * icon from those buttons.
     */
    private void setButtonState(String context, JToggleButton button, boolean enabled, boolean selected, String text) {
        setButtonState(context, button, enabled, selected, (ImageIcon) null, text);
    }

    private void setButtonState(String context, JToggleButton button, boolean enabled, boolean selected, ImageIcon icon) {
        setButtonState(context, button, enabled, selected, icon, null);
    }

    /** Set the client handle and register with the attendee service if it is capturing */

    public void setClient(Client theClient) {
        // Registers with the superclass using a VideoProtocol and this bean as the handler. Then,
        // only when AttendeeService is capturing, it registers the video pane as an image feed
        // that starts hidden; setContentVisible reports later visibility changes.
        super.setClient(theClient, new VideoProtocol(false), this, this, this);

        if (AttendeeService.isCapturingData()) {
            attendeeServer =
                AttendeeService.registerImageModule("Video", videoPane, i18n.getIcon("VideoBean.thinClientIcon"), //$NON-NLS-1$ //$NON-NLS-2$
                                                    (byte) 3, (byte) 70);
            // Non-standard modules need to track their visible status 
            attendeeServer.setFeedVisible(false);
    
            attendeeServer.setConditionData(new byte[] {0, 1});
        }
        
    }

    /** Attach to the video module, moving the UI status listener to it */

    void setModule(VideoModule module) {
        // Moves the UI status listener from the previous module to the new one, so only the
        // attached module drives it. Passing null detaches the listener.
        if (this.module != null)
            ((ModuleAdapter) this.module).removeModuleUIStatusListener(modListener);

        this.module = module;

        if (module != null)
            ((ModuleAdapter) module).addModuleUIStatusListener(modListener);
    }

    /** Set the mute flag */

    public void setMuted(boolean muted) {
        // Takes effect at the next received frame: muted frames are decoded but neither paced nor
        // drawn.
        mute = muted;
    }

    /** Set the state of the button cluster */

    private void setState(int newState) {
        // Records the new state and derives the four buttons from it and from playingRecording,
        // filmingAllowed, videoSupport, awaitingFloorRelease and previewForPropsDlg. Device and
        // properties are enabled only in ST_CONNECTED and ST_WATCHING. Transmit can be enabled
        // only in ST_CONNECTED and ST_FILMING, and preview only in ST_CONNECTED, ST_WATCHING and
        // ST_PREVIEWING. Every change is deferred to the Swing thread.
        Debug.lockEnter(this, "setState", "stateLock", stateLock);

        synchronized (stateLock) {
            stateMessage(getStateName(state) + " -> " + getStateName(newState));

            state = newState;
            switch (state) {
            case ST_CONNECTED:
                setButtonState("ST_CONNECTED", advancedBtn, !playingRecording);
                setButtonState("ST_CONNECTED", deviceBtn, !playingRecording);
                // Transmit needs the server's permission, video support and no unresolved floor
                // release.
                setButtonState("ST_CONNECTED", transmitBtn, filmingAllowed && videoSupport != null
                        && !awaitingFloorRelease && !playingRecording, false, TransmitLabel);
                setButtonState("ST_CONNECTED", previewBtn, !playingRecording && videoSupport != null, false,
                        PreviewLabel);
                break;

            case ST_DISCONNECTED:
                setButtonState("ST_DISCONNECTED", advancedBtn, false);
                setButtonState("ST_DISCONNECTED", deviceBtn, false);
                setButtonState("ST_DISCONNECTED", transmitBtn, false, false, TransmitLabel);
                setButtonState("ST_DISCONNECTED", previewBtn, false, false, PreviewLabel);
                break;

            case ST_PREVIEW_AWAITING_CAMERA:
                setButtonState("ST_PREVIEW_AWAITING_CAMERA", advancedBtn, false);
                setButtonState("ST_PREVIEW_AWAITING_CAMERA", deviceBtn, false);
                setButtonState("ST_PREVIEW_AWAITING_CAMERA", transmitBtn, false, false, TransmitLabel);
                // While waiting for the camera, the button shows as selected, except for a preview
                // started for the properties dialog.
                setButtonState("ST_PREVIEW_AWAITING_CAMERA", previewBtn, false, !previewForPropsDlg, StartLabel);
                break;

            case ST_PREVIEWING:
                setButtonState("ST_PREVIEWING", advancedBtn, false);
                setButtonState("ST_PREVIEWING", deviceBtn, false);
                setButtonState("ST_PREVIEWING", transmitBtn, false, false, TransmitLabel);
                setButtonState("ST_PREVIEWING", previewBtn, !playingRecording && videoSupport != null
                        && !previewForPropsDlg, !previewForPropsDlg, PreviewLabel);
                break;

            case ST_PREVIEW_RELEASING_CAMERA:
                setButtonState("ST_PREVIEW_RELEASING_CAMERA", advancedBtn, false);
                setButtonState("ST_PREVIEW_RELEASING_CAMERA", deviceBtn, false);
                setButtonState("ST_PREVIEW_RELEASING_CAMERA", transmitBtn, false, false, TransmitLabel);
                setButtonState("ST_PREVIEW_RELEASING_CAMERA", previewBtn, false, false, StopLabel);
                break;

            case ST_WATCHING:
                setButtonState("ST_WATCHING", advancedBtn, !playingRecording);
                setButtonState("ST_WATCHING", deviceBtn, !playingRecording);
                setButtonState("ST_WATCHING", transmitBtn, false, false, TransmitLabel); // Another client is filming
                setButtonState("ST_WATCHING", previewBtn, !playingRecording && videoSupport != null, false, PreviewLabel);
                break;

            // During the floor and camera steps, the transmit button stays pressed but disabled,
            // with a label naming the step.
            case ST_AWAITING_FLOOR:
                setButtonState("ST_AWAITING_FLOOR", advancedBtn, false);
                setButtonState("ST_AWAITING_FLOOR", deviceBtn, false);
                setButtonState("ST_AWAITING_FLOOR", transmitBtn, false, true, GetFlrLabel);
                setButtonState("ST_AWAITING_FLOOR", previewBtn, false, false, PreviewLabel);
                break;

            case ST_AWAITING_CAMERA:
                setButtonState("ST_AWAITING_CAMERA", advancedBtn, false);
                setButtonState("ST_AWAITING_CAMERA", deviceBtn, false);
                setButtonState("ST_AWAITING_CAMERA", transmitBtn, false, true, StartLabel);
                setButtonState("ST_AWAITING_CAMERA", previewBtn, false, false, PreviewLabel);
                break;

            case ST_FILMING:
                setButtonState("ST_FILMING", advancedBtn, false);
                setButtonState("ST_FILMING", deviceBtn, false);
                setButtonState("ST_FILMING", transmitBtn, !playingRecording
                        && videoSupport != null, true, TransmitLabel);
                setButtonState("ST_FILMING", previewBtn, false, false, PreviewLabel);
                break;

            case ST_RELEASING_CAMERA:
                setButtonState("ST_RELEASING_CAMERA", advancedBtn, false);
                setButtonState("ST_RELEASING_CAMERA", deviceBtn, false);
                setButtonState("ST_RELEASING_CAMERA", transmitBtn, false, false, StopLabel);
                setButtonState("ST_RELEASING_CAMERA", previewBtn, false, false, PreviewLabel);
                break;

            case ST_RELEASING_FLOOR:
                setButtonState("ST_RELEASING_FLOOR", advancedBtn, false);
                setButtonState("ST_RELEASING_FLOOR", deviceBtn, false);
                setButtonState("ST_RELEASING_FLOOR", transmitBtn, false, false, RelFlrLabel);
                setButtonState("ST_RELEASING_FLOOR", previewBtn, false, false, PreviewLabel);
                break;

            case ST_SUSPENDED:
                setButtonState("ST_SUSPENDED", advancedBtn, false);
                setButtonState("ST_SUSPENDED", deviceBtn, false);
                setButtonState("ST_SUSPENDED", transmitBtn, false, false, TransmitLabel);
                setButtonState("ST_SUSPENDED", previewBtn, false, false, PreviewLabel);
                break;

            // An unknown state is logged, and the buttons are left unchanged.
            default: {
                String msg = "No code for state " + state;
                Debug.exception(this, "setState", new RuntimeException(msg), false);
            }
                break;
            }
        }
        Debug.lockLeave(this, "setState", "stateLock", stateLock);
    }

    /** Change the image quality, if necessary, and set the menu selections appropriately */

    private void setVideoQuality(int q) {
        // Ignores levels outside 0 to 3 and the current level. Otherwise it restarts both
        // frame-rate counts, switches the codec, marks the level in both the radio group and the
        // popup menu, and runs a synthetic QUERY_STATE through onReceive so that the new level is
        // announced to the server.
        if (q < 0 || q >= NUM_QUALITY_LEVELS)
            return;

        if (q == videoQuality)
            return;

        frameInCnt = 0;
        frameOutCnt = 0;
        videoFrame.setQuality(q);
        // videoQuality is assigned before the controls are selected, so a listener calling back
        // with this same level stops at the equality check.
        videoQuality = q;

        if (!qualityBtn[q].isSelected())
            qualityBtn[q].setSelected(true);

        if (!auxQualityItem[q].isSelected())
            auxQualityItem[q].setSelected(true);

        // The synthetic event carries address 0 and is disposed after use.
        ChannelDataEvent cde = ChannelDataEvent.getInstance(this, (short) 0, VideoProtocol.QUERY_STATE);

        onReceive(cde);
        cde.dispose();
    }

    /** Add or remove the auxiliary video content */

    final void showAuxContent(boolean showAux) {
        // The flag changes at once, so repeated calls with the same value return early, while the
        // move itself runs on the Swing thread. Installing hands primaryPanel to the aux container
        // and adds the popup listener, and removing reverses both. Setting the selector inside
        // fires its change listener, which returns here because the flag already matches.
        if (showAux == isAuxInstalled)
            return;

        isAuxInstalled = showAux;
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                if (isAuxInstalled) {
                    ((ModuleAdapter) module).getApplication().setAuxContent(module, primaryPanel);
                    auxSelector.setToolTipText(i18n.getString("VideoBean.auxSelectorShownTip"));
                    auxSelector.setSelected(true);
                    primaryPanel.addMouseListener(auxMouseListener);
                } else {
                    primaryPanel.removeMouseListener(auxMouseListener);
                    ((ModuleAdapter) module).getApplication().removeAuxContent(module, primaryPanel);
                    auxSelector.setToolTipText(i18n.getString("VideoBean.auxSelectorHiddenTip"));
                    auxSelector.setSelected(false);
                }
            }
        });
    }

    /** Display the frame rate selection control in a dialog box */

    public void showFrameRateDialog() {
        // Slider to adjust the maximum frame rate

        final JSlider maxFrameRateSlider = new JSlider(0, HIGHEST_FRAME_RATE, maxFrameRate);
        // Lets the user set maxFrameRate on a 0 to 30 slider and switch the frames-per-second
        // readout. The slider is disabled without video support, and the results are read right
        // after show returns, unless the dialog was cancelled.
        maxFrameRateSlider.setEnabled(videoSupport != null);
        maxFrameRateSlider.setMajorTickSpacing(5);
        maxFrameRateSlider.setMinorTickSpacing(1);
        maxFrameRateSlider.setPaintLabels(true);
        maxFrameRateSlider.setPaintTicks(true);
        maxFrameRateSlider.setPaintTrack(true);
        maxFrameRateSlider.setSnapToTicks(true);
        maxFrameRateSlider.setToolTipText(i18n.getString("VideoBean.maxFrameRateSliderTip"));

        final JLabel maxFrameRateSliderLabel = new JLabel(i18n.getString("VideoBean.maxFrameRateSliderTitle"));
        maxFrameRateSliderLabel.setToolTipText(i18n.getString("VideoBean.maxFrameRateSliderTip"));

        final JCheckBox showFrameRateChkBox = new JCheckBox(i18n.getString("VideoBean.showFrameRateChkBoxTitle"),
                showFrameRate);
        showFrameRateChkBox.setToolTipText(i18n.getString("VideoBean.showFrameRateTip"));

        // The dialog is parented to the bean only when the module has its own window.
        Component parent = parentIsBean ? beanBox : null;
        String title = i18n.getString("VideoBean.frameRateDlgTitle");
        JPanel content = new JPanel(new BorderLayout(0, 6));

        content.add(maxFrameRateSliderLabel, BorderLayout.NORTH);
        content.add(maxFrameRateSlider, BorderLayout.CENTER);
        content.add(showFrameRateChkBox, BorderLayout.SOUTH);

        EasyDialog d = new EasyDialog(parent, title);
        d.setContent(content);
        d.addActionButton(d.makeButton(EasyDialog.OK), true);
        d.addCancelButton(d.makeButton(EasyDialog.CANCEL));
        d.setInitialFocus(maxFrameRateSlider);
        d.show();

        if (!d.wasCanceled()) {
            int oldMaxFrameRate = maxFrameRate;

            maxFrameRate = maxFrameRateSlider.getValue();
            // A slider value of 0 is stored as 1, keeping the rate within 1 to 30.
            if (maxFrameRate == 0)
                maxFrameRate = 1;
            showFrameRate = showFrameRateChkBox.isSelected();

            // A new rate reaches an open camera by closing and reopening it on serialThread under
            // stateLock, which holds off the reader's next read. If reopening fails, EV_VIDEO_END
            // is posted and an error dialog is shown.
            if (maxFrameRate != oldMaxFrameRate && cameraIsOpen)
                serialThread.invokeLater(new Runnable() {
                    public void run() {
                        Debug.lockEnter(this, "showFrameRateDialog", "stateLock", stateLock);
                        synchronized (stateLock) {
                            try {
                                videoSupport.close();
                                cameraIsOpen = false;
                                videoSupport.open(FRAME_WIDTH, FRAME_HEIGHT, maxFrameRate);
                                cameraIsOpen = true;
                            } catch (Throwable t) {
                                updateState(EV_VIDEO_END, null);
                                ModalDialog.showMessageDialog(beanBox, i18n.getString(
                                        "VideoBean.cannotConnectMsg", currentCamera, t.toString()), //$NON-NLS-1$
                                        i18n.getString("VideoBean.videoErrorTitle"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
                            }
                        }
                        Debug.lockLeave(this, "showFrameRateDialog", "stateLock", stateLock);
                    }
                });
        }
    }

    /** Prepare the component for operation in the AuxCon */

    final void showInAuxCon() {
        // Detaches primaryPanel so the aux container can hold it, and disables the extra-controls
        // button while the content is there.
        if (primaryPanel.getParent() == commonPanel)
            commonPanel.remove(primaryPanel);

        moreDlgBtn.setEnabled(false);
    }

    /** Prepare the component for operation out of the AuxCon */

    final void showInBean() {
        // Reattaches primaryPanel if needed, re-enables the extra-controls button and rebuilds the
        // layout.
        if (primaryPanel.getParent() != commonPanel)
            commonPanel.add(primaryPanel, BorderLayout.CENTER);

        moreDlgBtn.setEnabled(true);
        layoutWindow();
    }

    /** Start the transmission preview process */

    public void startPreview() {
        // Starts a preview for adjusting camera properties. With previewForPropsDlg set, the
        // preview button is neither selected nor enabled, and frames are drawn raw, without
        // previewPixels or a frame rate. The event runs on the caller's thread, and requestCamera
        // moves to serialThread only when that thread is the Swing thread.
        previewForPropsDlg = true;
        updateState(EV_PREVIEW_BUTTON_PRESSED, null);
    }

    /**
     * Set the watchdog timer, unless it is already scheduled
     * 
     * @param delay
     *            a count in milliseconds before a timeout message is posted
     */
    private void startWatchdog(int delay) {
        // An already armed timer keeps its earlier deadline. A delay of 0 or less, which a zero
        // videoWatchdogDelay property produces, arms nothing.
        if (delay > 0 && !watchdogTimer.isScheduled()) {
            watchdogTimer.scheduleIn(delay);
            stateMessage("Watchdog timer set at " + delay);
        }
    }

    /**
     * Prints a numbered trace line when STATE debugging is shown and returns its number, or
     * returns 0 when nothing is printed. setButtonState uses the number to tie a deferred update
     * to its request.
     */
    private int stateMessage(String msg) {
        int msgNum = 0;

        if (VideoDebug.STATE.show()) {
            Debug.message(new StringBuffer().append(msgNum = msgNumber++).append(": ").append(msg).toString());
        }

        return msgNum;
    }

    /** Stop the transmission preview process */

    public void stopPreview() {
        // Ends a preview. Outside ST_PREVIEWING the event is only logged as unexpected.
        updateState(EV_PREVIEW_BUTTON_RELEASED, null);
    }

    /** Set the filming client's address and update the GUI */

    private void updateFilmerAddr(short newFilmerAddr) {
        // Stores the filming client's address, falling back to NULL_ADDRESS when clients no longer
        // knows it. It then labels the module with "- name" or clears the label, retitles the
        // attendee feed, and clears the pane when nobody is filming.
        filmerAddr = newFilmerAddr;

        String filmerName = null;

        if (filmerAddr != NULL_ADDRESS) {
            ClientInfo ci = (ClientInfo) clients.get(filmerAddr);

            if (ci == null)
                filmerAddr = NULL_ADDRESS; // New client has gone away
            else
                filmerName = ci.getDisplayName();
        }

        ((ModuleAdapter) module).getApplication().setModuleDisplayAnnotation(module,
                (filmerName == null) ? null : "- " + filmerName);
        if ( this.attendeeServer != null ) {
            
            if (filmerName != null && filmerName.length()>0)
                attendeeServer.setTitle("Video - " + filmerName);
            else
                attendeeServer.setTitle("Video");
            
        }
        
        if (filmerAddr == NULL_ADDRESS)
            videoPane.clear();
    }

    /** Handle an event and take action based on the event and current state */

    private void updateState(int event, Object data) {
        // Core of the state machine. Each event is handled with stateLock held, recorded in the
        // history ring, and dispatched first by event and then by the current state. Handlers may
        // post further events recursively, such as a pending EV_SUSPEND once an idle state is
        // reached, which the reentrant monitor allows. Events that make no sense in the current
        // state are logged with the event history and otherwise ignored.
        String diagnostic;
        int[] frameOut;
        int histIdx;
        Debug.lockEnter(this, "updateState", "stateLock", stateLock);

        synchronized (stateLock) {
            String operation = "Got " + getEventName(event) + " in " + getStateName(state);

            stateMessage(operation);

            // eventHistCnt grows without bound while the slot wraps at 100, and formatEventHistory
            // reads the ring back in order.
            histIdx = eventHistCnt++ % EVENT_HIST_LEN;
            eventHistEvents[histIdx] = event;
            eventHistStates[histIdx] = state;
            eventHistTimes[histIdx] = System.currentTimeMillis();

            // The label lets EV_SUSPEND skip its shared suspension tail from inside the inner
            // switch.
            eventSwitch: switch (event) {
            case EV_FLOOR_GRANTED_ME:
                if (VideoDebug.IGNORE_FLOOR_GRANT.isEnabled()) {
                    stateMessage("Ignoring " + getEventName(event));
                    break;
                } else if (awaitingFloorRelease) // Currently awaiting floor release within a timeout...
                {
                    // A grant arriving while an earlier floor release is still outstanding is ignored

                    break;
                }

                // From here on, the floor counts as this client's in every state, including those
                // where the grant is only logged or ignored.
                haveTheFloor = true;
                updateFilmerAddr(((Short) data).shortValue());

                switch (state) {
                case ST_AWAITING_FLOOR:
                    quenchWatchdog();
                    setState(ST_AWAITING_CAMERA);
                    // The burst counters and the acknowledgement wait are reset so the first frame
                    // opens a new burst with an acknowledgement request, and videoFrame is cleared
                    // before the camera starts.
                    sendBurstByteCnt = 0;
                    sendBurstFrameCnt = 0;
                    setAwaitingVideoDataAck(false);
                    videoFrame.clear();
                    serialThread.invokeLater(new Runnable() {
                        public void run() {
                            requestCamera(); // May block, so run it in the serial thread
                        }
                    });
                    break;

                case ST_CONNECTED:
                case ST_DISCONNECTED:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEWING:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_WATCHING:
                case ST_AWAITING_CAMERA:
                case ST_FILMING:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR: {
                    diagnostic = "Floor granted in state " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                }
                    break;

                // A suspended client keeps the floor without starting the camera.
                case ST_SUSPENDED:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_FLOOR_GRANTED_OTHER:
                // In playback, or with auto-show on, another client's grant brings the video into
                // view: in the aux container when that is showing, otherwise in the video window.
                if (playingRecording || autoShowChkBox.isSelected()) {
                    if (((ModuleAdapter) module).getApplication().isAuxShowing())
                        showAuxContent(true);
                    else
                        module.showVideoWindow(true);
                }

                updateFilmerAddr(((Short) data).shortValue());

                // Idle states become ST_WATCHING. States in the middle of a preview or floor step
                // keep their state and only refresh their buttons.
                switch (state) {
                case ST_CONNECTED:
                case ST_WATCHING:
                    setState(ST_WATCHING);
                    break;

                case ST_AWAITING_CAMERA:
                case ST_FILMING: {
                    diagnostic = "Floor granted to another in state " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                }
                    break;

                case ST_AWAITING_FLOOR:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_PREVIEWING:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR:
                    refreshButtonState();
                    break;

                case ST_DISCONNECTED:
                case ST_SUSPENDED:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_FLOOR_REVOKED_ME:
                if (VideoDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
                    stateMessage("Ignoring " + getEventName(event));
                    break;
                }

                // Losing the floor clears the filmer and every client's status indicator.
                if (haveTheFloor) {
                    haveTheFloor = false;
                    updateFilmerAddr(NULL_ADDRESS);
                    clearStatusIndicators(); // Blank out video status indicators, as there'll no longer be a camera
                                                // filming
                }

                // A revoke also settles an unresolved floor release, which re-enables transmit
                // where the state allows it.
                if (awaitingFloorRelease) {
                    awaitingFloorRelease = false;
                    refreshButtonState();
                }

                switch (state) {
                // A request or release that completes here returns to an idle state and carries
                // out any suspension queued in the meantime.
                case ST_AWAITING_FLOOR:
                case ST_RELEASING_FLOOR:
                    quenchWatchdog();
                    setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
                    if (suspending)
                        updateState(EV_SUSPEND, null);
                    break;

                // Filming stops through releaseCamera. With the floor now gone, the later
                // EV_VIDEO_END moves straight to an idle state instead of releasing the floor.
                case ST_FILMING:
                    setState(ST_RELEASING_CAMERA);
                    releaseCamera();
                    break;

                case ST_DISCONNECTED:
                    diagnostic = "Floor revoked in state " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                    break;

                case ST_CONNECTED:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEWING:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_WATCHING:
                case ST_AWAITING_CAMERA:
                case ST_RELEASING_CAMERA:
                case ST_SUSPENDED:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_FLOOR_REVOKED_OTHER:
                // The event carries the address whose floor was revoked. If that was the current
                // filmer, the filmer is cleared and this client's own status indicator is reset.
                short loserAddr = ((Short) data).shortValue();

                if (loserAddr == this.filmerAddr) {
                    updateFilmerAddr(NULL_ADDRESS);
                    ((ClientInfo) clients.getMyClient()).setProperty("videoStatus", 0);
                }

                switch (state) {
                case ST_AWAITING_FLOOR:
                case ST_RELEASING_FLOOR:
                case ST_FILMING:
                case ST_AWAITING_CAMERA:
                case ST_RELEASING_CAMERA:
                case ST_SUSPENDED:
                case ST_DISCONNECTED:
                    break;

                // Idle states choose between watching and connected again, then carry out a queued
                // suspension.
                case ST_WATCHING:
                case ST_CONNECTED:
                    setState(filmerAddr == NULL_ADDRESS ? ST_CONNECTED : ST_WATCHING);
                    if (suspending)
                        updateState(EV_SUSPEND, null);
                    break;

                case ST_PREVIEWING:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEW_RELEASING_CAMERA:
                    refreshButtonState();
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_CHANNEL_UP:
                // Only the first UP after a DOWN acts. If the ReceiveQueue cannot be created, the
                // bean stays disconnected.
                if (!connected) {
                    // Create the receive queue for incoming data

                    try {
                        recvQ = new ReceiveQueue();
                        recvQ.addReceiveListener(this);
                    } catch (Throwable t) {
                        Debug.exception(this, "updateState", t, false);
                        recvQ = null;
                        break;
                    }

                    connected = true;
                    // Playback is recognised from the client's string form.
                    playingRecording = getClient() != null && getClient().toString().indexOf(".PlaybackClient") >= 0;

                    // For a recording, the last quality button is clicked, the extra panel is
                    // closed if it is open, and its button is disabled, all on the Swing thread.
                    if (playingRecording)
                        Debug.swingInvokeLater(new Runnable() {
                            public void run() {
                                qualityBtn[3].doClick();
                                if (showMoreDlg) {
                                    moreDlgBtn.doClick();
                                }
                                moreDlgBtn.setEnabled(false);
                            }
                        });

                    // A disconnected bean becomes connected or watching, depending on whether a
                    // filmer is already known. ST_AWAITING_CAMERA, ST_RELEASING_CAMERA and
                    // ST_SUSPENDED keep their state, and the other states log an unexpected UP.
                    switch (state) {
                    case ST_DISCONNECTED:
                        setState(filmerAddr == NULL_ADDRESS ? ST_CONNECTED : ST_WATCHING);
                        if (suspending)
                            updateState(EV_SUSPEND, null);
                        break;

                    case ST_AWAITING_CAMERA:
                    case ST_RELEASING_CAMERA:
                    case ST_SUSPENDED:
                        break;

                    case ST_CONNECTED:
                    case ST_PREVIEW_AWAITING_CAMERA:
                    case ST_PREVIEWING:
                    case ST_PREVIEW_RELEASING_CAMERA:
                    case ST_WATCHING:
                    case ST_AWAITING_FLOOR:
                    case ST_FILMING:
                    case ST_RELEASING_FLOOR: {
                        diagnostic = "Channel already connected in state " + getStateName(state);
                        Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                formatEventHistory());
                    }
                        break;

                    default:
                        Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                formatEventHistory());
                    }
                }
                break;

            case EV_CHANNEL_DOWN:
                // Going down drops the receive queue and every floor-related flag before the state
                // is handled, so later decisions see connected as false.
                if (connected) {
                    recvQ.abort();
                    recvQ = null;

                    connected = false;
                    awaitingFloorRelease = false;
                    filmingAllowed = false;
                    haveTheFloor = false;
                    updateFilmerAddr(NULL_ADDRESS);

                    switch (state) {
                    case ST_CONNECTED:
                    case ST_WATCHING:
                        setState(ST_DISCONNECTED);
                        break;

                    case ST_DISCONNECTED:
                        diagnostic = "Channel already disconnected in state " + getStateName(state);
                        Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                formatEventHistory());
                        break;

                    // Filming stops through releaseCamera, and the resulting EV_VIDEO_END picks
                    // ST_DISCONNECTED because connected is now false.
                    case ST_FILMING:
                        setState(ST_RELEASING_CAMERA);
                        releaseCamera();
                        break;

                    case ST_PREVIEWING:
                        setState(ST_PREVIEW_RELEASING_CAMERA);
                        releaseCamera();
                        break;

                    // A floor step that was waiting on the server is abandoned at once, since no
                    // answer can arrive.
                    case ST_AWAITING_FLOOR:
                    case ST_RELEASING_FLOOR:
                        quenchWatchdog();
                        setState(ST_DISCONNECTED);
                        break;

                    // States already in a transition are left to finish, and their completion
                    // checks connected.
                    case ST_PREVIEW_AWAITING_CAMERA:
                    case ST_AWAITING_CAMERA:
                    case ST_RELEASING_CAMERA:
                    case ST_PREVIEW_RELEASING_CAMERA:
                    case ST_SUSPENDED:
                        break;

                    default:
                        Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                                formatEventHistory());
                    }
                }
                break;

            // Enables transmit in idle states. In other states the flag takes effect at the next
            // setState.
            case EV_FILMING_ALLOWED:
                filmingAllowed = true;
                switch (state) {
                case ST_CONNECTED:
                case ST_WATCHING:
                    refreshButtonState();
                    break;

                case ST_DISCONNECTED:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEWING:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_AWAITING_FLOOR:
                case ST_AWAITING_CAMERA:
                case ST_FILMING:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR:
                case ST_SUSPENDED:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_FILMING_BANNED:
                filmingAllowed = false;
                switch (state) {
                case ST_CONNECTED:
                case ST_WATCHING:
                    refreshButtonState();
                    break;

                // A ban while filming stops the camera, and EV_VIDEO_END then releases the floor.
                case ST_FILMING:
                    setState(ST_RELEASING_CAMERA);
                    releaseCamera();
                    break;

                case ST_DISCONNECTED:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEWING:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_AWAITING_FLOOR:
                case ST_AWAITING_CAMERA:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR:
                case ST_SUSPENDED:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_PREVIEW_BUTTON_PRESSED:
                switch (state) {
                case ST_CONNECTED:
                case ST_WATCHING:
                    setState(ST_PREVIEW_AWAITING_CAMERA);
                    // Received video is muted while the local preview runs.
                    muteForPreview = true;
                    // On the Swing thread the blocking camera setup goes to serialThread. On any
                    // other thread it runs directly, still under stateLock.
                    if (SwingUtilities.isEventDispatchThread()) {
                        serialThread.invokeLater(new Runnable() {
                            public void run() {
                                requestCamera(); // May block, so run it in the serial thread
                            }
                        });
                    } else
                        requestCamera();
                    break;

                case ST_AWAITING_FLOOR:
                case ST_AWAITING_CAMERA:
                case ST_FILMING:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR:
                case ST_DISCONNECTED:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEWING:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_SUSPENDED: {
                    diagnostic = "Preview button pressed in state " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                }
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            // Only an active preview can be stopped. releaseCamera ends it, and EV_VIDEO_END
            // restores the idle state.
            case EV_PREVIEW_BUTTON_RELEASED:
                switch (state) {
                case ST_PREVIEWING:
                    setState(ST_PREVIEW_RELEASING_CAMERA);
                    releaseCamera();
                    break;

                case ST_AWAITING_FLOOR:
                case ST_AWAITING_CAMERA:
                case ST_CONNECTED:
                case ST_DISCONNECTED:
                case ST_FILMING:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_WATCHING:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_SUSPENDED: {
                    diagnostic = "Preview button released in state " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                }
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_RESUME:
                switch (state) {
                // Resuming clears the pane, tells the server, and picks the idle state from
                // whether a filmer is known, or ST_DISCONNECTED when the channel is down.
                case ST_SUSPENDED:
                    videoPane.clear();

                    suspended = false;
                    suspending = false;

                    if (connected) {
                        stateMessage("Firing VideoProtocol.RESUME");
                        fireChannelData(VideoProtocol.RESUME);

                        setState(filmerAddr == NULL_ADDRESS ? ST_CONNECTED : ST_WATCHING);
                    } else {
                        setState(ST_DISCONNECTED);
                    }
                    break;

                case ST_AWAITING_FLOOR:
                case ST_AWAITING_CAMERA:
                case ST_CONNECTED:
                case ST_WATCHING:
                case ST_DISCONNECTED:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEWING:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR:
                case ST_FILMING:
                    // A resume that arrives while a suspension is only pending cancels it. Any
                    // other resume here is unexpected and logged.
                    if (suspending)
                        suspending = false;
                    else {
                        diagnostic = "Got RESUME in " + getStateName(state);
                        Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                                formatEventHistory());
                    }
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_SUSPEND:
                // Idle states suspend at once; busy states only mark the suspension as pending
                switch (state) {
                // Idle states continue to the suspension tail below. ST_CONNECTED and ST_WATCHING
                // first tell the server, and ST_DISCONNECTED has no server to tell.
                case ST_DISCONNECTED:
                    break;

                case ST_CONNECTED:
                case ST_WATCHING:
                    stateMessage("Firing VideoProtocol.SUSPEND");
                    fireChannelData(VideoProtocol.SUSPEND);
                    break;

                // Active capture is stopped first. The path that ends the camera and floor steps
                // later reissues EV_SUSPEND, which reaches the tail from an idle state.
                case ST_FILMING:
                case ST_PREVIEWING:
                    suspending = true;
                    releaseCamera();
                    break eventSwitch;

                // States waiting on another step only mark the suspension, and whichever path
                // settles in an idle state reissues it.
                case ST_AWAITING_FLOOR:
                case ST_AWAITING_CAMERA:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR:
                    suspending = true;
                    break eventSwitch;

                case ST_SUSPENDED:
                    diagnostic = "Got SUSPEND in " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                    break eventSwitch;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                    break eventSwitch;

                }

                // The tail closes and disconnects the camera directly, under stateLock, and then
                // marks the bean suspended, which is what close waits for.
                setState(ST_SUSPENDED);

                if (cameraIsOpen) {
                    try {
                        videoSupport.close();
                        cameraIsOpen = false;
                    } catch (Throwable t) {
                        Debug.exception(this, "updateState", t, false, formatEventHistory());
                    }
                }

                if (cameraIsConnected) {
                    try {
                        videoSupport.disconnect();
                        cameraIsConnected = false;
                    } catch (Throwable t) {
                        Debug.exception(this, "updateState", t, false, formatEventHistory());
                    }
                }

                if (VideoDebug.LOG_STATS.isEnabled()) {
                    VideoFrame.logStatistics();
                }

                suspended = true;
                suspending = false;
                break;

            // Transmission starts only from ST_CONNECTED, by requesting the floor; the camera
            // waits for the grant.
            case EV_TRANSMIT_BUTTON_PRESSED:
                switch (state) {
                case ST_CONNECTED:
                    setState(ST_AWAITING_FLOOR);
                    requestFloor();
                    break;

                case ST_AWAITING_FLOOR:
                case ST_FILMING:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR:
                case ST_DISCONNECTED:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEWING:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_WATCHING:
                case ST_AWAITING_CAMERA:
                case ST_SUSPENDED: {
                    diagnostic = "Transmit button pressed in state " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                }
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            // Only filming can be stopped. The camera is released first, and the floor after
            // EV_VIDEO_END.
            case EV_TRANSMIT_BUTTON_RELEASED:
                switch (state) {
                case ST_FILMING:
                    setState(ST_RELEASING_CAMERA);
                    releaseCamera();
                    break;

                case ST_AWAITING_FLOOR:
                case ST_AWAITING_CAMERA:
                case ST_CONNECTED:
                case ST_DISCONNECTED:
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEWING:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_WATCHING:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR:
                case ST_SUSPENDED: {
                    diagnostic = "Transmit button released in state " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                }
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_VIDEO_BEGIN:
                frameOutCnt = 0;
                switch (state) {
                case ST_AWAITING_CAMERA:
                    // The camera came up, but if the floor was lost or a suspension was requested
                    // in the meantime, it is released again at once.
                    if (!haveTheFloor || suspending) {
                        setState(ST_RELEASING_CAMERA);
                        releaseCamera();
                    } else
                        setState(ST_FILMING);
                    break;

                // The preview counterpart: a suspension requested during camera start-up releases
                // the camera at once.
                case ST_PREVIEW_AWAITING_CAMERA:
                    if (suspending) {
                        setState(ST_PREVIEW_RELEASING_CAMERA);
                        releaseCamera();
                    } else
                        setState(ST_PREVIEWING);
                    break;

                case ST_AWAITING_FLOOR:
                case ST_CONNECTED:
                case ST_WATCHING:
                case ST_DISCONNECTED:
                case ST_FILMING:
                case ST_PREVIEWING:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_RELEASING_CAMERA:
                case ST_RELEASING_FLOOR:
                case ST_SUSPENDED:

                    diagnostic = "Got VIDEO_BEGIN in " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_VIDEO_END:
                // Clearing the flag here ends any properties-dialog preview, however the camera
                // stopped.
                previewForPropsDlg = false;
                switch (state) {
                case ST_PREVIEW_AWAITING_CAMERA:
                case ST_PREVIEW_RELEASING_CAMERA:
                case ST_PREVIEWING:
                    videoPane.clear();
                    // Example: with the channel up and no filmer this yields ST_CONNECTED, with a
                    // filmer ST_WATCHING, and with the channel down ST_DISCONNECTED.
                    setState(!connected ? ST_DISCONNECTED : filmerAddr == NULL_ADDRESS ? ST_CONNECTED : ST_WATCHING);
                    muteForPreview = false;
                    if (suspending)
                        updateState(EV_SUSPEND, null);
                    break;

                case ST_AWAITING_CAMERA:
                case ST_FILMING:
                case ST_RELEASING_CAMERA:
                    videoPane.clear();
                    // If this client still holds the floor, the floor has to be given back, which
                    // waits for the server's revoke or the watchdog.
                    if (haveTheFloor) {
                        setState(ST_RELEASING_FLOOR);
                        releaseFloor();
                    } else {
                        setState(!connected ? ST_DISCONNECTED : filmerAddr == NULL_ADDRESS ? ST_CONNECTED : ST_WATCHING);
                        if (suspending)
                            updateState(EV_SUSPEND, null);
                    }
                    break;

                case ST_AWAITING_FLOOR:
                case ST_CONNECTED:
                case ST_DISCONNECTED:
                case ST_RELEASING_FLOOR:
                case ST_WATCHING:
                case ST_SUSPENDED:

                    diagnostic = "Got VIDEO_END in " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            case EV_VIDEO_FRAME:
                switch (state) {
                case ST_FILMING:
                case ST_PREVIEWING:
                    // A suspension that is pending while capture runs stops the camera at the next
                    // frame instead of processing that frame.
                    if (suspending) {
                        releaseCamera();
                        break;
                    }

                    frameOut = (int[]) data;
                    frameOutCnt++;
                    frameOutTime[frameOutCnt % frameOutTime.length] = System.currentTimeMillis();

                    // When filming, the frame is encoded for sending and then decoded back into
                    // the same array with sharpening, so the local picture passes through the same
                    // videoFrame as the transmitted one.
                    if (state == ST_FILMING) {
                        videoFrame.putPixels(frameOut);

                        try {
                            encodingOutLen = videoFrame.getCompactEncoding(encodingOutBuf);
                        } catch (Throwable t) {
                            encodingOutLen = 0;
                            Debug.exception(this, "updateState", t, true);
                        }
                        videoFrame.getPixels(frameOut, sharpnessSld.getValue());
                    } else {
                        // A preview sends nothing. Unless the preview serves the properties
                        // dialog, previewPixels processes the frame with the current sharpening
                        // before it is drawn.
                        encodingOutLen = 0;
                        if (!previewForPropsDlg) {
                            videoFrame.previewPixels(frameOut, sharpnessSld.getValue());
                        }
                    }

                    videoPane.newFrame(frameOut);

                    // Same frames-per-second computation as for received frames, using the local
                    // sample ring.
                    if (showFrameRate && frameOutCnt >= 3 && !previewForPropsDlg) {
                        int sampSize = frameOutTime.length;
                        int newest = frameOutCnt % sampSize;
                        int oldest = 1;

                        if (frameOutCnt >= sampSize)
                            oldest = (frameOutCnt + 1) % sampSize;
                        else
                            sampSize = frameOutCnt;

                        float fps = 1000F * (sampSize - 1) / (frameOutTime[newest] - frameOutTime[oldest]);

                        videoPane.setText((new StringBuffer()).append((int) (fps * 10 + 0.5) / 10.0).append(" fps")
                                .toString());
                    } else
                        videoPane.setText(null);

                    break;

                case ST_DISCONNECTED:
                case ST_WATCHING:
                case ST_CONNECTED:
                case ST_SUSPENDED:
                case ST_AWAITING_FLOOR:
                case ST_AWAITING_CAMERA:
                case ST_RELEASING_FLOOR:
                case ST_PREVIEW_AWAITING_CAMERA:
                    diagnostic = "Got VIDEO_SAMPLES in " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                    break;

                // Frames that arrive before the reader notices its interrupt are dropped without
                // comment.
                case ST_RELEASING_CAMERA:
                case ST_PREVIEW_RELEASING_CAMERA:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            // Watchdog expiry: each waiting state gives up its step and moves toward idle.
            case EV_TIMEOUT:
                switch (state) {
                // A camera that did not start in time is released.
                case ST_PREVIEW_AWAITING_CAMERA:
                    setState(ST_PREVIEW_RELEASING_CAMERA);
                    releaseCamera();
                    break;

                case ST_AWAITING_CAMERA:
                    setState(ST_RELEASING_CAMERA);
                    releaseCamera();
                    break;

                case ST_PREVIEW_RELEASING_CAMERA:
                    setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
                    muteForPreview = false;
                    if (suspending)
                        updateState(EV_SUSPEND, null);
                    break;

                // The floor is released anyway, and the unresponsive-service warning is shown.
                case ST_RELEASING_CAMERA:
                    setState(ST_RELEASING_FLOOR);
                    awaitFloorRelease();
                    releaseFloor();
                    break;

                // The server never confirmed the release. The bean warns, returns to idle, gives
                // up the floor locally, clears the indicators and carries out any queued
                // suspension.
                case ST_RELEASING_FLOOR:
                    awaitFloorRelease();
                    setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
                    haveTheFloor = false;
                    updateFilmerAddr(NULL_ADDRESS);
                    clearStatusIndicators();
                    if (suspending)
                        updateState(EV_SUSPEND, null);
                    break;

                // The floor request went unanswered, so a release is sent to cancel it and the
                // bean returns to idle without waiting for confirmation. Under the stall-request
                // option, the delayed request and then the release go out two periods later.
                case ST_AWAITING_FLOOR:
                    setState(ST_RELEASING_FLOOR);
                    if (VideoDebug.STALL_FLOOR_REQUEST.isEnabled()) {
                        // Send the stalled floor request late, followed by the release

                        new LightweightTimer(new Runnable() {
                            public void run() {
                                stateMessage("Firing stalled VideoProtocol.FLOOR_REQUEST");
                                fireChannelData(VideoProtocol.FLOOR_REQUEST);
                                stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                                fireChannelData(VideoProtocol.FLOOR_RELEASE);
                            }
                        }).scheduleIn(2 * watchdogPeriod);
                    } else {
                        stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                        fireChannelData(VideoProtocol.FLOOR_RELEASE);
                    }
                    awaitFloorRelease();
                    setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
                    break;

                // States with no step under way log a timeout as unexpected.
                case ST_DISCONNECTED:
                case ST_CONNECTED:
                case ST_PREVIEWING:
                case ST_WATCHING:
                case ST_FILMING:
                case ST_SUSPENDED: {
                    diagnostic = "Watchdog timeout in state " + getStateName(state);
                    Debug.exception(this, "updateState", new IllegalStateException(diagnostic), false,
                            formatEventHistory());
                }
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(operation), false,
                            formatEventHistory());
                }
                break;

            // An event code outside the table is logged with the history.
            default:
                diagnostic = "Invalid event index: " + event;
                Debug.exception(this, "updateState", new IllegalArgumentException(diagnostic), false,
                        formatEventHistory());
            }
        }

        Debug.lockLeave(this, "updateState", "stateLock", stateLock);
    }

    /** Enable video subsystems and show the window */

    public void videoInit() {
        // Finishes setup once the bean sits in its window. It expects the parent of beanBox's root
        // pane to be the MultimediaFrame, lays the window out, makes ESC hide the video window and
        // gives VideoSupport a reference back to this bean. Any failure, such as a different
        // parent type, is logged and leaves the remaining steps undone.
        try {
            ourFrame = (MultimediaFrame) beanBox.getRootPane().getParent();
            layoutWindow();
            ourFrame.enableAutoPositioning(false);
            ((Component)ourFrame).setEnabled(false);
            ((Component)ourFrame).setEnabled(true);

            // The ESCAPE key hides the video window

            beanBox.getRootPane().registerKeyboardAction(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    module.showVideoWindow(false);
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            if (videoSupport != null) {
                videoSupport.setBean(this);
            }
        } catch (Throwable t) {
            Debug.exception(this, "videoInit", t, false);
        }
    }

    /** Allow an external request to toggle the transmission */

    void toggleTransmit() {
        // Clicks the transmit button on the Swing thread as the user would, so the request passes
        // through the same item listener and state machine. If the button is disabled, nothing
        // happens. In aux mode, the aux selector then follows the transmit button's selection.
        Debug.swingInvokeLater(new Runnable() {
            public void run() {
                if (transmitBtn == null || !transmitBtn.isEnabled())
                    return;

                transmitBtn.doClick();
                if (module.getApplication().isAuxShowing()) {
                    auxSelector.setSelected(transmitBtn.isSelected());
                }
            }
        });
    }
}
