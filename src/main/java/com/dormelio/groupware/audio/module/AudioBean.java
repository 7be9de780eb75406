package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.audio.AudioConstants;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.module.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.SteppedAwayAPI;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This audio bean implements a state model which controls audio I/O and
 * coordinates I/O streams and user interface.
 * <p />
 * The bean also shows, for each participant, the audio status (backlog of
 * buffered speaker audio) reported in STATUS_CHANGED messages, using the
 * yellow and red status properties of the participant.
 */
public class AudioBean extends ApplicationBean implements ChannelDataListener,
        ChannelListener, InputListener, ItemListener, PropertyChangeListener,
        ReceiveListener, TransmitListener
{
	///////////////////////////////////////////////////////////////////////////
	// Fields (static)
	///////////////////////////////////////////////////////////////////////////

	// Event codes: enumerated below in the array DECODE_EVENT:
	private static final int EV_INVALID = 0;
	/**
	 * The values double as indices into DECODE_EVENT, so both must stay in the same order.
	 */
	private static final int EV_BUTTON_PRESSED = 1;
	private static final int EV_BUTTON_RELEASED = 2;
	private static final int EV_CHANNEL_DOWN = 3;
	private static final int EV_CHANNEL_UP = 4;
	private static final int EV_FLOOR_GRANTED_ME = 5;
	private static final int EV_FLOOR_GRANTED_OTHER = 6;
	private static final int EV_FLOOR_REVOKED_ME = 7;
	private static final int EV_FLOOR_REVOKED_OTHER = 8;
	private static final int EV_MIKE_SAMPLES = 9;
	private static final int EV_MIKE_STARTED = 10;
	private static final int EV_MIKE_STOPPED = 11;
	private static final int EV_SPKR_SAMPLES = 12;
	private static final int EV_TALKING_ALLOWED = 13;
	private static final int EV_TALKING_BANNED = 14;
	private static final int EV_TIMEOUT = 15;

	// Decode the eventXxx codes into strings:
	private static final String[] DECODE_EVENT = new String[] {
		"EV_INVALID",
		"EV_BUTTON_PRESSED",
		"EV_BUTTON_RELEASED",
		"EV_CHANNEL_DOWN",
		"EV_CHANNEL_UP",
		"EV_FLOOR_GRANTED_ME",
		"EV_FLOOR_GRANTED_OTHER",
		"EV_FLOOR_REVOKED_ME",
		"EV_FLOOR_REVOKED_OTHER",
		"EV_MIKE_SAMPLES",
		"EV_MIKE_STARTED",
		"EV_MIKE_STOPPED",
		"EV_SPKR_SAMPLES",
		"EV_TALKING_ALLOWED",
		"EV_TALKING_BANNED",
		"EV_TIMEOUT"
	};

	// State codes: enumerated below in the array DECODE_STATE:
	private static final int ST_INVALID = 0;
	/**
	 * The values double as indices into DECODE_STATE, so both must stay in the same order.
	 */
	private static final int ST_DISCONNECTED = 1;
	private static final int ST_CONNECTED = 2;
	private static final int ST_LISTENING = 3;
	private static final int ST_AWAITING_FLOOR = 4;
	private static final int ST_AWAITING_MIKE = 5;
	private static final int ST_TALKING = 6;
	private static final int ST_RELEASING_MIKE = 7;
	private static final int ST_RELEASING_FLOOR = 8;
	private static final int ST_CONVERSING = 9;

	// Decode the stateXxx codes into strings:
	private static final String[] DECODE_STATE = new String[] {
		"ST_INVALID",
		"ST_DISCONNECTED",
		"ST_CONNECTED",
		"ST_LISTENING",
		"ST_AWAITING_FLOOR",
		"ST_AWAITING_MIKE",
		"ST_TALKING",
		"ST_RELEASING_MIKE",
		"ST_RELEASING_FLOOR",
		"ST_CONVERSING"
	};

	/** Beep when the talk muted state changes. */
	public static final boolean BEEP_ON_MUTE_CHANGE = true;

	/** Talk width. */
	private static final int TALK_WIDTH = 46;

	/** Talk height. */
	private static final int TALK_HEIGHT = 46;

	/**
	 * Size of the circular event history kept for state-error reports.
	 */
	private static final int EVENT_HIST_LEN = 100;

	/** Should client exclude itself when counting talkers? */
	private static final boolean EXCLUDE_SELF = true;

	/** Face name for the mike and speaker label fonts. */
	private static final String HTML_FACE_NAME = "Dialog";

	/**
	 * Time of class load, used as base for the event history times.
	 */
	private static final long LOAD_TIME = System.currentTimeMillis();

	/**
	 * Maximum number of simultaneous talkers.  This defines the size of certain
	 * internal arrays.
	 */
	private static final int MAX_TALKERS_LIMIT = AudioConstants.MAX_TALKERS_LIMIT;

	/**
	 * Backlog level, in milliseconds, above which the red status is sent.
	 */
	private final int MEDIUM_BACKLOG_LIMIT = 8000;

	/** Applied to mike gain when a remote decrease is requested. */
	private static final float MIKE_DEC_FACTOR = 0.9f;

	/** Applied to mike gain when a remote increase is requested. */
	private static final float MIKE_INC_FACTOR = 1.1f;

	/**
	 * Number of consecutive silent sample buffers after which outgoing
	 * silence is suppressed.
	 */
	private static final int MIN_SILENCES_BEFORE_SUPPRESSION = 4;

	/**
	 * The level, out of a possible full scale of 65,536, below which the
	 * client suppresses outgoing audio to save band.  The scale of the level
	 * is (max-min)/2, (<i>cf.</i> {@link #volumeLevel(short[])}).
	 */
	private static final int NONSILENCE_THRESHOLD = 2000;

	/** Null client address, an illegal value for client address. */
	private static final short NULL_ADDRESS = Short.MIN_VALUE + 1;

	/** Default sample rate. */
	private static final int SAMP_RATE_DEFAULT = 44100;

	/** Supported sample rates. */
	private static final int[] SAMP_RATES = {
		8000,
		11025,
		16000,
		22050,
		32000,
		44100,
		48000
	};

	/** The number of samples per millisecond. */
	private static final int SAMPS_PER_MILLI = 8;

	/** True on the OS with code 202 running Java 1.3. */
	private static final boolean SET_HTML_TYPE_FACE =
			(Platform.getOS() == 202
			 && Platform.checkJavaVersion("1.3*"));

	/** Backlog level, in milliseconds, above which the yellow status is sent. */
	private final int SMALL_BACKLOG_LIMIT = 3000;

	/** Speaker status not yet sent. */
	private static final int STATUS_UNKNOWN = -1;

	/** HTML button labels are not used. */
	private static final boolean SUPPORTS_HTML_BTN_LABELS = false;

	/** Talk button enabled value used by setState. */
	private static final boolean TALK_ENABLED = true;

	/** Talk button selected value used by setState. */
	private static final boolean TALK_PRESSED = true;

	/** Option selectable in "audio is unavailable: try again" dialog. */
	private static final int TRY_AGAIN_OPTION = 0;

	/** Default watchdog delay in milliseconds. */
	private static final int WATCHDOG_DELAY = 5000;

	/** Internationalization services. */
	static I18n i18n = new I18n(AudioBean.class);

	///////////////////////////////////////////////////////////////////////////
	// Fields (instance)
	///////////////////////////////////////////////////////////////////////////

	// Icons, labels and tips for the buttons:
	private final ImageIcon DEC_ICON = AudioBean.i18n.getIcon("AudioBean.decIcon");
	private final String GET_FLOOR_LABEL = i18n.getString("AudioBean.getFlr");
	private final ImageIcon INC_ICON = AudioBean.i18n.getIcon("AudioBean.incIcon");
	private final ImageIcon ON_AIR_ICON = AudioBean.i18n.getIcon("AudioBean.onTheAirIcon");
	private final String RELEASE_FLOOR_LABEL = i18n.getString("AudioBean.relFlr");
	private final String SETUP_LABEL = i18n.getString("AudioBean.setupPlain");
	private final String START_LABEL = i18n.getString("AudioBean.start");
	private final String STOP_LABEL = i18n.getString("AudioBean.stop");
	private final String SETUP_TIP = i18n.getString("AudioBean.setupTip");
	/**
	 * A resource value of "null" means the talk button has no icon.
	 */
	private final ImageIcon TALK_ICON = i18n.getString("AudioBean.talkIcon").equals("null") ? null : AudioBean.i18n.getIcon("AudioBean.talkIcon");
	private final String TALK_TIP = i18n.getString("AudioBean.talkTip");
	private final String TALKING_TIP = i18n.getString("AudioBean.talkingTip");

	/** True after a floor request timed out until the floor is revoked. */
	private volatile boolean awaitingFloorRelease = false;

	/**
	 * Number of setButtonState calls which have been deferred to the swing
	 * update thread and not yet run.
	 */
	private volatile int buttonUpdatesPending = 0;

	/**
	 * Set to true when we are connected and processing data.
	 */
	private volatile boolean connected = false;
	/**
	 * Starts at 1 so that 0 can mean no message was issued.
	 */
	private volatile int msgNumber = 1;

	/**
	 * When true, silent outgoing audio is not sent while several clients
	 * are talking.
	 */
	private volatile boolean suppressSilence = true;

	/** Set to true when a mike release operation times out. */
	private volatile boolean timedOutReleasingMike = false;

	/** Set to true when a mike request operation times out. */
	private volatile boolean timedOutRequestingMike = false;

	/**
	 * Accept one more batch of mike samples after the talk button is
	 * released.
	 */
	private boolean acceptLateMikeSamples = false;

	/** Service for collecting attendee data. */
	private AttendeeService attendeeServer = null;

	/** Wizard used to set up the audio. */
	private AudioSetupWizard audioSetupWizard = null;

	/** The registered change listeners. */
	private ArrayList changeListeners = new ArrayList();

	/** Number of consecutive silent mike sample buffers. */
	private int consecutiveSilencesCnt = 0;

	/** The audio engine, or null if audio is unavailable. */
	AudioEngine engine = null;

	/**
	 * Timer which evaluates spkrStatus when a decaying backlog needs to be
	 * sampled.
	 */
	private LightweightTimer evaluateSpkrStatusTimer = null;

	/**
	 * True while evaluateSpkrStatusTimer is scheduled.
	 */
	private boolean evaluateSpkrStatusTimerRunning = false;

	/**
	 * A circular buffer storing an event history to make sense of
	 * state errors.
	 */
	private int eventHistCnt = 0;
	/**
	 * Parallel arrays indexed by eventHistCnt modulo EVENT_HIST_LEN.
	 */
	private int[] eventHistEvents = new int[EVENT_HIST_LEN];
	private int[] eventHistStates = new int[EVENT_HIST_LEN];
	private long[] eventHistTimes = new long[EVENT_HIST_LEN];

	/**
	 * Set when the mike starts, so that the first sample buffer is held
	 * back until the next transmit event.
	 */
	private boolean first = false;

	/**
	 * True while the local client holds the floor.
	 */
	private boolean haveTheFloor = false;

	/**
	 * Used to tell the watchdog timer that the user has taken action to
	 * quench the watchdog and that it should ignore any time-out.
	 */
	private boolean ignoreTimeOut = false;

	/**
	 * Last silent buffer suppressed, sent before transmission resumes.
	 */
	private short[] lastSuppressedSilence = null;

	/** Maximum number of simultaneous talkers. */
	private int maxTalkers = AudioConstants.DEFAULT_MAX_TALKERS;

	/** Upper limit of maxTalkers. */
	private int maxTalkersLimit = AudioConstants.DEFAULT_MAX_TALKERS_LIMIT;

	JSlider mikeLevel = new JSlider();

	private JPanel mikePanel = new JPanel();
	private VUMeter mikeVUMeter = new VUMeter();

	/** The mike codec compresses outgoing audio. */
	private ECELPCodec mikeCodec = new ECELPCodec();

	/** The audio module which installed this bean, or null. */
	private AudioModule module = null;

	/**
	 * Local mute (does not affect other clients) state.
	 */
	private boolean mute = false;

	/**
	 * Local mute (does not affect other clients) imposed automatically
	 * during setup
	 */
	private boolean muteForSetup = false;

	private JButton mutedButton = new JButton();

	private JLabel mikeLabel = new JLabel();
	private JLabel spkrLabel = new JLabel();

	/**
	 * Output stream for saving outgoing audio samples.  <i>Cf.</i>
	 * AudioDebug.SAVE_OUTGOING.
	 */
	private java.io.BufferedOutputStream outgoingSaveStrm = null;

	private JMenu participantMenuItem = new JMenu();

	/**
	 * Last audio status received from each participant.
	 */
	private HashMap participantStatus = new HashMap();

	/**
	 * Data for an input event that is pending.
	 */
	private InputEvent pending = null;

	/**
	 * Preferred mike sample rate, saved for persistent properties.
	 */
	private int preferredMikeSampRate = 0;

	/**
	 * Preferred speaker (spkr) sample rate, saved for persistent properties.
	 */
	private int preferredSpkrSampRate = 0;
	private AudioProtocol protocol = new AudioProtocol();

	/** Queue of received channel data. */
	private ReceiveQueue recvQ = null;

	// Remote mike adjustment state:
	private short[] remoteTalkerAddrs = new short[MAX_TALKERS_LIMIT];
	/**
	 * Set by adjustRemoteMikeGain. EV_SPKR_SAMPLES uses it to feed the chair's per-talker meters.
	 */
	private int remoteTalkerCnt = 0;
	private JButton remoteTalkerDecBtn = new JButton();
	private JButton remoteTalkerIncBtn = new JButton();
	private String[] remoteTalkerNames = new String[MAX_TALKERS_LIMIT];
	private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[MAX_TALKERS_LIMIT];
	private ParticipantSelector selector = null;

	/**
	 * Flag set while the system itself changes the state of the talk
	 * buttons, so that the resulting item events are ignored.
	 */
	private boolean settingButtonState = false;

	/**
	 * Indexed like talkerAddrs, one decoder per talker slot.
	 */
	private ECELPCodec[] spkrCodecs = new ECELPCodec[MAX_TALKERS_LIMIT];
	JSlider spkrLevel = new JSlider();
	private JPanel spkrPanel = new JPanel();

	/**
	 * Last status sent for the local speaker backlog.
	 */
	private int spkrStatus = STATUS_UNKNOWN;

	/**
	 * One channel for each talker slot.
	 */
	private SpkrVUMeter spkrVUMeter = new SpkrVUMeter(MAX_TALKERS_LIMIT);

	/**
	 * Read and written under stateLock by the state machine.
	 */
	private int state = ST_DISCONNECTED;
	private Object stateLock = new Object();
	private JToggleButton talkBtn = new JToggleButton();

	/**
	 * Array of fonts used to fit text on the talk button.
	 * talkFonts[0] is the initial font.  Additional fonts are filled in by
	 * AudioBean.setButtonState.
	 */
	private Font[] talkFonts = new Font[] { talkBtn.getFont(), null, null, null, null };

	/** True when talk button is muted while waiting for listeners. */
	private boolean talkMuted = false;

	/** Addresses of current talkers. */
	private short[] talkerAddrs = new short[MAX_TALKERS_LIMIT];
	private String talkerDesc = null;

	/**
	 * True when this client is allowed to talk.
	 */
	private boolean talkingAllowed = false;

	/**
	 * Set to the address of a client commanded to change its mike volume by
	 * the floor holder.  We maintain this entry until a VOL_ACK or a client
	 * death has canceled the operation.  If this value is NULL_ADDRESS, then
	 * no operation is pending.
	 */
	private short volAckPending = NULL_ADDRESS;

	/** Subpanel holding volume adjust popups. */
	private JPanel volPanel = new JPanel();

	// Waiting Menu Items
	private JMenuItem waitForListeners = new JMenuItem();
	private ActionListener waitForListenersListener;
	private boolean waitForSelected = false;
	private JMenuItem waitForSelectedListeners = new JMenuItem();
	private LightweightTimer watchdogTimer = null;
	private TransmitQueue xmitQ = null;
	private JPanel talkButtonPanel = new JPanel();
	private CardLayout talkButtonLayout = new CardLayout(0, 0);

	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Construct an AudioBean.
	 */
	public AudioBean()
	{
		for (int threadIdx = 0; threadIdx < MAX_TALKERS_LIMIT; threadIdx++)
		{
			// Every talker slot starts empty, and each has its own decoder, used at the same index
			// as talkerAddrs.
			spkrCodecs[threadIdx] = new ECELPCodec();
			talkerAddrs[threadIdx] = NULL_ADDRESS;
		}

		// A watchdog expiry enters the state machine as EV_TIMEOUT.
		watchdogTimer = new LightweightTimer(new Runnable()
        {
			public void run()
			{
				updateState(EV_TIMEOUT, null);
			}
		});

		try
		{
			// GUI build failures are logged, and construction still completes.
			jbInit();  // Build the GUI
		}
		catch (Exception ex)
		{
			Debug.exception(this, "AudioBean", ex, true);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////////

	public void addChangeListener (ChangeListener lst)
	{
		Debug.lockEnter(this, "addChangeListener", "changeListeners", changeListeners);

		synchronized (changeListeners)
		{
			if (!changeListeners.contains(lst))
			{
				changeListeners.add(lst);
			}
		}

		Debug.lockLeave(this, "addChangeListener", "changeListeners", changeListeners);
	}

	/**
	 * Add talkerAddr to the list of talkers on this channel.
	 *
	 * @param  talkerAddr is a client address.
	 *
	 * @return false if talkerAddr cannot be added because the talker table is
	 *   full.
	 */
	private boolean addTalker (short talkerAddr)
	{
		if (talkerAddr == NULL_ADDRESS)
		{
			throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");
		}

		// Check that it hasn't already been added.
		int talkerIdx = getTalkerIndex(talkerAddr);
		// A duplicate grant is reported as success without taking a second slot.
		if (talkerIdx >= 0)
		{
			ClientInfo ci = (ClientInfo) clients.get(talkerAddr);
			Debug.message(this, "addTalker", "Duplicate talker: "
			              + (ci == null ? "Unknown" : ci.getDisplayName()));
			return true;
		}

		// A free slot is the first entry holding NULL_ADDRESS. With all MAX_TALKERS_LIMIT slots
		// taken, the talker is refused.
		talkerIdx = getTalkerIndex(NULL_ADDRESS);
		if (talkerIdx < 0)
		{
			return false;
		}

		talkerAddrs[talkerIdx] = talkerAddr;

		// The slot's decoder and engine speaker channel are reset, so the new talker does not
		// inherit the previous talker's stream state.
		if (spkrCodecs[talkerIdx].isDecoderOpen())
		{
			spkrCodecs[talkerIdx].resetDecoder();
		}
		else
		{
			if (!spkrCodecs[talkerIdx].openDecoder())
			{
				Debug.error(this, "addTalker",
				            "Cannot open encoder " + talkerIdx);
			}
		}

		if (engine != null)
		{
			engine.resetSpkrChannel(talkerIdx);
		}
		
		updateTalkerDesc();

		return true;
	}

	/**
	 * Adjust the local mike gain.
	 *
	 * @param  mult specifies the adjustment multiplier.
	 */
	public void adjustLocalMikeGain (float mult)
	{
		// The step is at least 2 in either direction, and the result is clamped to 1..100. For
		// example, gain 5 with 0.9 gives floor(-0.5) = -1, which is raised to a step of -2, so 3.
		// Gain 15 with 1.1 gives ceil(1.5) = 2, so 17. At 100 an increase changes nothing and no
		// update is posted.
		final int gain = mikeLevel.getValue();
		int delta = 0;

		if (mult < 1)
		{
			delta = (int) Math.floor(((float) (mult - 1)) * ((float) gain));

			if (delta > -2)
			{
				delta = -2;
			}
		}
		else
		{
			delta = (int) Math.ceil(((float) (mult - 1)) * ((float) gain));

			if (delta < 2)
			{
				delta = 2;
			}
		}

		// The slider is set on the Swing thread. mikeLevel_stateChanged then passes the value to
		// the engine.
		final int adjGain = Math.min(Math.max(gain + delta, 1), 100);

		if (adjGain != gain)
		{
			Debug.swingInvokeLater(new Runnable()
				{
					public void run()
					{
						if (AudioDebug.GAIN.show())
						{
							Debug.message(this, "run", "Setting mike slider to " + adjGain);
						}

						mikeLevel.setValue(adjGain);
					}
				});
		}
	}

	/**
	 * Apply a volume adjustment. If the sender is a chair and the local
	 * client is talking, adjust the local mike gain.  Then send a VOL_ACK
	 * back to the sender.
	 *
	 * @param  src is the incoming source.
	 * @param  mult is the multiplier.
	 */
	private void adjustLocalMikeGain (short src, float mult)
	{
		boolean talking = false;

		Debug.lockEnter(this, "adjustLocalMikeGain", "stateLock", stateLock);

		synchronized (stateLock)
		{
			// The gain is adjusted only while this client owns the mike, and only when the sender
			// is a chair.
			if ((state == ST_TALKING) || (state == ST_CONVERSING))
			{
				talking = true;
			}
		}

		Debug.lockLeave(this, "adjustLocalMikeGain", "stateLock", stateLock);

		Chair chair = ChairProtocol.getChair(clients);

		if (chair.contains(src) && talking)
		{
			if (AudioDebug.GAIN.show())
			{
				Debug.message(this, "adjustLocalMikeGain", "src=" + src + ", mult=" + mult + ", gain=" + mikeLevel.getValue());
			}

			adjustLocalMikeGain(mult);
		}

		// Send VOL-ACK regardless of whether we adjusted.  This allows the chair
		// to accept the failure to adjust the microphone and reset the
		// command-locked state.
		ChannelDataEvent e = ChannelDataEvent.getInstance(this, src, AudioProtocol.VOL_ACK);
		fireChannelData(e);
	}

	/**
	 * Adjust the local speaker volume.
	 *
	 * @param  mult specifies the adjustment multiplier.
	 */
	public void adjustLocalSpkrVolume (float mult)
	{
		// Same step rule as adjustLocalMikeGain: at least 2 per call, clamped to 1..100.
		final int volume = spkrLevel.getValue();
		int delta = 0;

		if (mult < 1)
		{
			delta = (int) Math.floor(((float) (mult - 1)) * ((float) volume));

			if (delta > -2)
			{
				delta = -2;
			}
		}
		else
		{
			delta = (int) Math.ceil(((float) (mult - 1)) * ((float) volume));

			if (delta < 2)
			{
				delta = 2;
			}
		}

		final int adjVol = Math.min(Math.max(volume + delta, 1), 100);

		if (adjVol != volume)
		{
			Debug.swingInvokeLater(new Runnable()
				{
					public void run()
					{
						spkrLevel.setValue(adjVol);
					}
				});
		}
	}

	/**
	 * Send a mike gain adjustment to a remote talker.  With a single remote
	 * talker the adjustment is sent directly, otherwise a menu of the remote
	 * talkers is shown.
	 *
	 * @param  op is the adjustment command (17 increases, 18 decreases).
	 */
	public void adjustRemoteMikeGain (final byte op)
	{
		short myAddr = clients.getMyAddress();

		remoteTalkerCnt = 0;

		Debug.lockEnter(this, "adjustRemoteMikeGain", "stateLock", stateLock);
		synchronized (stateLock)
		{
			// Builds remoteTalkerAddrs and remoteTalkerNames, sorted by display name with an
			// insertion sort. The local client and talkers with no known name are skipped.
			for (int i = 0; i < talkerAddrs.length; i++)
			{
				short talkerAddr = talkerAddrs[i];
	
				if ((talkerAddr != NULL_ADDRESS) && (EXCLUDE_SELF ? (talkerAddr != myAddr) : true))
				{
					ClientInfo ci = (ClientInfo) clients.get(talkerAddr);
					String talkerName = (ci == null) ? null : ci.getDisplayName();
	
					if (talkerName != null)
					{
						int j;
	
						for (j = remoteTalkerCnt;
						                (j > 0) && (talkerName.compareTo(remoteTalkerNames[j - 1]) < 0); j--)
						{
							remoteTalkerAddrs[j] = remoteTalkerAddrs[j - 1];
							remoteTalkerNames[j] = remoteTalkerNames[j - 1];
						}
	
						remoteTalkerAddrs[j] = talkerAddr;
						remoteTalkerNames[j] = talkerName;
						remoteTalkerCnt++;
					}
				}
			}
		}
		Debug.lockLeave(this, "adjustRemoteMikeGain", "stateLock", stateLock);

		if (remoteTalkerCnt < 1)
		{
			return;
		}

		if (remoteTalkerCnt == 1)
		{
			sendVolumeAdjustment(op, remoteTalkerAddrs[0]);
		}
		else
		{
			RemoteMikeAdjustMenu menu = new RemoteMikeAdjustMenu(getAppFrame());

			for (int i = 0; i < remoteTalkerCnt; i++)
			{
				menu.add(remoteTalkerNames[i], remoteTalkerVUMeters[i]);
			}

			menu.addActionListener(new ActionListener()
			{
				public void actionPerformed (ActionEvent ae)
				{
					// The menu reports the chosen row as the event ID. It indexes the arrays as
					// they were last rebuilt, when this menu was shown.
					int idx = ae.getID();

					sendVolumeAdjustment(op, remoteTalkerAddrs[idx]);
				}
			});
			
			// The menu is placed at the button matching the op: 17 at the increase button, 18 at
			// the decrease button.
			menu.show((op == AudioProtocol.VOL_INC) ? remoteTalkerIncBtn : remoteTalkerDecBtn);
		}
	}

	void audioInit()
	    throws InstantiationException
	{
		if (AttendeeService.isCapturingData())
		{
			attendeeServer = AttendeeService.registerAudioModule(
					"Audio", i18n.getIcon("BrowserAudioSupport.thinClientIcon"),
					(byte) 1, (byte) 10);

			if (attendeeServer != null)
			{
				// Clear the title and hide the audio feed.
				attendeeServer.setTitle("");
				attendeeServer.setFeedVisible(false);
			}
		}

		engine = AudioEngine.getInstance(getAppFrame());

		if (engine == null)
		{
			// Any answer other than TRY_AGAIN_OPTION ends the process with status 2. Otherwise the
			// bean keeps running with the audio controls disabled.
			if (ModalDialog.showConfirmDialog(
				this,
				i18n.getString("AudioBean.noAudioMsg"),
				i18n.getString("AudioSystem.errorTitle"),
				ModalDialog.YES_NO_OPTION,
				ModalDialog.ERROR_MESSAGE) != TRY_AGAIN_OPTION)
			{
				System.exit(2);
			}

			talkBtn.setEnabled(false);
			
			if (module != null)
			{
				module.getAuxTalkButton().setEnabled(false);
			}
			
			mikeLevel.setEnabled(false);
			mikeLevel.setValue(0);
			spkrLevel.setEnabled(false);
			spkrLevel.setValue(0);

			return;
		}

		setState(ST_DISCONNECTED);

		try
		{
			engine.addInputListener(this);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "audioInit", ex, true);

			return;
		}

		engine.addChangeListener(
		    new AudioEngine.ChangeListener()
		{
			public void stateChanged (AudioEngine.ChangeEvent event)
			{
				Debug.swingInvokeLater(new StateChangedUI(AudioBean.this, event));
			}
		});

		try
		{
			int mikeGain = engine.getMikeGain();

			// A negative gain or volume from the engine means the control is unavailable, so its
			// slider is set to 0 and disabled.
			if (mikeGain < 0)
			{
				mikeLevel.setValue(0);
				mikeLevel.setEnabled(false);
			}
			else
			{
				mikeLevel.setValue(mikeGain);
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			int spkrVolume = engine.getSpkrVolume();

			if (spkrVolume < 0)
			{
				spkrLevel.setValue(0);
				spkrLevel.setEnabled(false);
			}
			else
			{
				spkrLevel.setValue(engine.getSpkrVolume());
			}
		}
		catch (Exception e)
		{
		}

		audioSetupWizard = new AudioSetupWizard(getAppFrame());
	}

	/**
	 * Warn the local user, once, that the service is not responding and
	 * wait for the floor to be revoked.
	 */
	private void awaitFloorRelease()
	{
		if (!awaitingFloorRelease)
		{
			awaitingFloorRelease = true;

			ModalDialog.showMessageDialogAsync(
			    ModalDialog.NEVER_TIMEOUT,
			    getAppFrame(),
			    i18n.getString("AudioBean.serviceNotResponding"),
			    i18n.getString("AudioSystem.warningTitle"),
			    ModalDialog.WARNING_MESSAGE);
		}
	}

	/**
	 * Handle the channel going up or down.
         *
         * @param  event describes the state change.
	 */
	public void channelStateChanged (ChannelEvent event)
	{
		switch (event.getState())
		{
			case ChannelEvent.UP:
				updateState(EV_CHANNEL_UP, null);

				Debug.swingInvokeLater(new Runnable()
					{
						public void run()
						{
							// A connection with address 1 plays back a recording.
							boolean playback = false;

							// A connection whose address is 1 is playing back a recording, so the
							// mike slider is disabled.
							if (getClient() != null)
							{
								playback = ((Connection) getClient()).getAddress() == JinxAddress.RECORDER_ADDRESS;
							}

							mikeLevel.setEnabled(!playback);
						}
					});

				break;

			case ChannelEvent.DOWN:
				updateState(EV_CHANNEL_DOWN, null);

				Debug.swingInvokeLater(new Runnable()
					{
						public void run()
						{
							mikeLevel.setEnabled(true);
						}
					});

				break;

			default:
			{
				String msg = "Invalid channel state: " + event.getState();
				Debug.exception(this, "channelStateChanged",
				                new RuntimeException(msg), false);
			}
		}
	}

	/**
	 * Clear all talker state as a channel or connectivity event has torn
	 * down the list.
	 */
	private void clearAllTalkers()
	{
		for (int i = 0; i < talkerAddrs.length; i++)
		{
			talkerAddrs[i] = NULL_ADDRESS;
		}

		updateTalkerDesc();
	}

	/**
	 * Clear the status indicator of each client and forget all stored
	 * status information.
	 */
	private void clearStatusIndicators()
	{
		Iterator iter = clients.iterator();

		while (iter.hasNext())
		{
			ClientInfo ci = (ClientInfo) iter.next();

			if (ci != null)
			{
				ci.setProperty("audioYellowStatus", false);
				ci.setProperty("audioRedStatus", false);
			}
		}

		participantStatus.clear();
	}

	/**
	 * Close the audio engine and detach from the module.
	 */
	public void close()
	{
		if (engine != null)
		{
			engine.close();
		}

		// Passing null detaches the listeners from the current module.
		setModule(null);
	}

	/**
	 * Close the outgoing save stream.
	 */
	private void closeOutgoingSaveFile()
	{
		if (outgoingSaveStrm != null)
		{
			try
			{
				outgoingSaveStrm.close();
			}
			catch (Throwable t)
			{
				Debug.error(this, "closeOutgoingSaveFile", "Cannot close outgoing audio file:\n" + t);
			}

			// Cleared even when close fails, so no further writes are attempted.
			outgoingSaveStrm = null;
		}
	}

	/**
	 * Count the number of audio talkers.
	 *
	 * @param  excludeSelf is true if the client should exclude itself.
	 *
	 * @return  the number of valid talker addresses in the talker table.
	 */
	private int countTalkers (boolean excludeSelf)
	{
		short myAddr = clients.getMyAddress();
		int talkerCnt = 0;

		for (int i = 0; i < talkerAddrs.length; i++)
		{
			// The local client counts only when excludeSelf is false. floorIsFull, by contrast,
			// always counts it.
			if (talkerAddrs[i] == myAddr)
			{
				if (!excludeSelf)
				{
					talkerCnt++;
				}
			}
			else if (talkerAddrs[i] != NULL_ADDRESS)
			{
				talkerCnt++;
			}
		}

		return talkerCnt;
	}

	/**
	 * Enable the menu items as appropriate given the current selection and
	 * floor ownership.
	 */
	private void enableItems()
	{
		// The wait items need the floor, and are never enabled during audio setup.
		boolean enabled = (!muteForSetup) ? haveTheFloor : false;
		boolean groupMembersSelected = false;

		if ((selector != null) && (clients.getMyClient() != null))
		{
			short group = clients.getMyClient().getGroupID();
			ClientInfo[] selectedClients = selector.getSelectedParticipants();

			for (int i = 0; i < selectedClients.length; i++)
			{
				// Selected participants count only if they are in the local client's group and
				// have an address of 2 or more.
				if ((selectedClients[i].getGroupID() == group)
				                && (selectedClients[i].getAddress()
				                    >= 2))
				{
					groupMembersSelected = true;
					break;
				}
			}
		}

		// The participant menu is installed only while this client holds the floor.
		if (haveTheFloor)
		{
			module.getApp().addInterfaceItem(module, ModularApp.UI_PARTICIPANT_MENU,
			                                 ModularApp.UI_ACTION_ITEM,
			                                 participantMenuItem);
		}
		else
		{
			module.getApp()
			      .removeInterfaceItem(module, ModularApp.UI_PARTICIPANT_MENU,
			                           ModularApp.UI_ACTION_ITEM,
			                           participantMenuItem);
		}

		waitForListeners.setEnabled(enabled);
		waitForSelectedListeners.setEnabled(
		    enabled && ((selector == null) ? false : groupMembersSelected));
	}

	/**
	 * Evaluate buffer backlog lengths and set spkrStatus appropriately.
	 */
	private synchronized void evaluateSpkrStatus()
	{
		// The backlog is engine milliseconds plus 240 ms for each event in the longest receive
		// stream. For example, 1000 ms and 10 queued events give 3400 ms, above
		// SMALL_BACKLOG_LIMIT, so status 2 is sent.
		int backlogMillis = (engine == null) ? 0 : engine.getSpkrBacklogMillis();

		if (recvQ != null)
		{
			backlogMillis += recvQ.getLongestStreamCount() * AudioConstants.AUDIO_PACKET_MILLIS;
		}

		if (backlogMillis > MEDIUM_BACKLOG_LIMIT)
		{
			sendStatus(AudioProtocol.LARGE_BACKLOG);
		}
		else if (backlogMillis > SMALL_BACKLOG_LIMIT)
		{
			sendStatus(AudioProtocol.MEDIUM_BACKLOG);
		}
		else if (backlogMillis > 0)
		{
			sendStatus(AudioProtocol.SMALL_BACKLOG);
		}
		else
		{
			sendStatus(AudioProtocol.NO_BACKLOG);
		}

		// Re-evaluate periodically while a backlog exists:
		if (backlogMillis > 0)
		{
			if (evaluateSpkrStatusTimer == null)
			{
				evaluateSpkrStatusTimer = new LightweightTimer(new Runnable()
				{
					public void run()
					{
						evaluateSpkrStatus();
					}
				});
			}

			// While a backlog exists, the status is rechecked every 500 ms, so it falls back to 0
			// as the backlog drains. The timer is created once and reused.
			if (!evaluateSpkrStatusTimerRunning)
			{
				evaluateSpkrStatusTimer.scheduleEvery(500L);
				evaluateSpkrStatusTimerRunning = true;
			}
		}
		else
		{
			// No backlog currently; stop the timer:
			if (evaluateSpkrStatusTimer != null)
			{
				evaluateSpkrStatusTimer.cancel();
				evaluateSpkrStatusTimerRunning = false;
			}
		}
	}

	/**
	 * Report state change to all change listeners.
	 */
	protected void fireChangeEvent()
	{
		Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);

		synchronized (changeListeners)
		{
			Iterator i = changeListeners.iterator();
			ChangeEvent e = new ChangeEvent(this);

			while (i.hasNext())
			{
				ChangeListener cl = (ChangeListener) i.next();

				try
				{
					cl.stateChanged(e);
				}
				catch (Exception ex)
				{
					Debug.exception(this, "fireChangeEvent", ex, true);
				}
			}
		}

		Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
	}

	/**
	 * Send a channel data event.
	 *
	 * @param  e is the event to be fired.
	 *
	 * @see  ApplicationBean#fireChannelData(com.dormelio.jinx.ChannelDataEvent)
	 */
	public void fireChannelData (ChannelDataEvent e)
	{
		super.fireChannelData(e);
	}

	/**
	 * Send a block of compressed audio.  It is sent to everybody when echo
	 * debugging is enabled.
	 *
	 * @param  data is an opaque array of bytes.
	 */
	protected void fireChannelData (byte[] data)
	{
		// Nothing is sent while the channel is down:
		if (!connected)
		{
			return;
		}

		short target;

		if (AudioDebug.ECHO.isEnabled())
		{
			target = JinxAddress.BROADCAST_ALL_IN_GROUP;
		}
		else
		{
			target = JinxAddress.BROADCAST_OTHERS_IN_GROUP;
		}

		ChannelDataEvent event = ChannelDataEvent.getInstance(this, target, AudioProtocol.ECELP_DATA, data);
		fireChannelData(event);
	}

	/**
	 * Send a single-byte (simple) command, such as the floor request (1) or
	 * the floor release (2).
	 *
	 * @param op is the command.
	 */
	protected void fireChannelData (byte op)
	{
		// Nothing is sent while the channel is down:
		if (!connected)
		{
			return;
		}

		ChannelDataEvent event = ChannelDataEvent.getInstance(
		                             this, JinxAddress.SERVER_ADDRESS, op);

		if (AudioDebug.FLOOR.show() && ((op == AudioProtocol.FLOOR_REQUEST) || (op == AudioProtocol.FLOOR_RELEASE)))
		{
			Debug.message(this, "fireChannelData", "Sent " + protocol.commandToString(op));
		}

		fireChannelData(event);
	}

	/**
	 * Determine whether the floor is full.
	 */
	private boolean floorIsFull()
	{
		int talkerCnt = 0;

		for (int i = 0; i < talkerAddrs.length; i++)
		{
			if (talkerAddrs[i] != NULL_ADDRESS)
			{
				talkerCnt++;
			}
		}

		// The local client is included here. With maxTalkers 1, one talker of any kind fills the
		// floor.
		return talkerCnt >= maxTalkers;
	}

	/**
	 * Format the recent event history for diagnostics of state errors.
	 */
	private String formatEventHistory()
	{
		String msg = "Recent Event History:\n";
		int oldestIdx = 0;
		long prevTime = 0;
		int retainedCnt = eventHistCnt;

		// Calculate starting point in circular buffer:
		if (retainedCnt > EVENT_HIST_LEN)
		{
			// Once more than EVENT_HIST_LEN events have been logged, the oldest entry is the next
			// slot to be overwritten. For example, after 250 events the oldest is slot 50 and 100
			// are shown.
			oldestIdx = eventHistCnt % EVENT_HIST_LEN;
			retainedCnt = EVENT_HIST_LEN;
		}

		int histIdx = oldestIdx;
		
		for (int retainedIdx = 0; retainedIdx < retainedCnt; retainedIdx++)
		{
			msg += "  ";
			
			// Time relative to class load, then relative to the previous event:
			if (retainedIdx == 0)
			{
				// The first line shows milliseconds since class load, and later lines show the gap
				// from the previous event.
				msg += (eventHistTimes[histIdx] - LOAD_TIME);
			}
			else
			{
				msg += "+" + (eventHistTimes[histIdx] - prevTime);
			}
			
			msg += ": " + getEventName(eventHistEvents[histIdx]) + " in "
			              + getStateName(eventHistStates[histIdx]) + "\n";
			prevTime = eventHistTimes[histIdx];
			histIdx = (histIdx + 1) % EVENT_HIST_LEN;
		}

		return msg;
	}

	/**
	 * Decode the event command into a string.
	 *
	 * @param  event is an event code.
	 *
	 * @return  a string describing the event.
	 */
	private String getEventName (int event)
	{
		return ((event >= 0) && (event < DECODE_EVENT.length)) ? DECODE_EVENT[event] : "Event #" + event;
	}

	public boolean getMikeBoost()
	{
		if (engine == null)
		{
			return false;
		}

		return engine.getMikeBoost() > 0;
	}

	/**
	 * Decode the state code into a string.
	 *
	 * @param  state is a state code.
	 *
	 * @return  a string describing the status code.
	 */
	private String getStateName (int state)
	{
		return ((state >= 0) && (state < DECODE_STATE.length))
		       ? DECODE_STATE[state] : "State #" + state;
	}

	/**
	 * Get the index corresponding to talkerAddr in talkerAddrs.
	 *
	 * @param  talkerAddr is the client address of the talker.
	 *
	 * @return  -1 if talkerAddr is not in talkerAddrs.
	 */
	private int getTalkerIndex (short talkerAddr)
	{
		for (int i = 0; i < talkerAddrs.length; i++)
		{
			if (talkerAddrs[i] == talkerAddr)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Compose the talk label string.
	 * 
	 * @param talkEnabled is true if talk is enabled.
	 *
	 * @return  the talk hot key description when talk is enabled and a hot
	 *   key is set, otherwise the plain talk label.
	 */
	private String getTalkLabel (boolean talkEnabled)
	{
		String talkKeyDesc = null;
		String label;

		if (talkEnabled)
		{
			if (module != null)
			{
				HotKey talkKey = module.getTalkHotKey();

				if (talkKey != null)
				{
					talkKeyDesc = talkKey.getKeyDesc();
					// An empty key description is treated as no hot key.
					if (talkKeyDesc.length() < 1) talkKeyDesc = null;
				}
			}
			
			if (talkKeyDesc == null)
			{
				// No hot key description: use the plain label.
				label = i18n.getString("AudioBean.talkPlain");
			}
			else
			{
				label = talkKeyDesc;
			}
		}
		else
		{
			label = i18n.getString("AudioBean.talkPlain");
		}
		
		return label;
	}

	/**
	 * Determine whether the group membership of the local client is quiesced.
	 *
	 * @return  true if a client of the client's group is present that has
	 *   indicated a non-normal status by one or more STATUS_CHANGED
	 *   notifications.
	 */
	private boolean groupListenersNotQuiesced()
	{
		LinkedList groupClientList = new LinkedList();
		ClientInfo[] who = new ClientInfo[0];
		ClientInfo ci = clients.getMyClient();
		short group = ci.getGroupID();
		Iterator iter = clients.iterator();

		while (iter.hasNext())
		{
			ClientInfo thisClient = (ClientInfo) iter.next();

			// Same filter as enableItems: the local client's group and an address of 2 or more.
			if ((thisClient.getGroupID() == group) && (thisClient.getAddress() >= 2))
			{
				groupClientList.add(thisClient);
			}
		}

		who = (ClientInfo[]) groupClientList.toArray(who);

		return waitForClients(who);
	}

	/**
	 * Returns true if the mike gain can be boosted.
	 *
	 * @return whether the mike gain can be boosted.
	 */
	public boolean hasMikeBoost()
	{
		if (engine == null)
		{
			return false;
		}

		// A negative boost from the engine means boost is not supported. Above 0 means it is on.
		return engine.getMikeBoost() >= 0;
	}

	public boolean isMuted()
	{
		return mute;
	}

	/**
	 * Returns true if the engine audio source is selectable.
	 *
	 * @return whether the source may be selected.
	 */
	public boolean isSourceSelectionSupported()
	{
		if (engine == null)
		{
			return false;
		}

		return engine.isSourceSelectionSupported();
	}

	/**
	 * Process selection changes of the talk button and the module's
	 * auxiliary talk button.
	 *
	 * @param  e is the item event.
	 */
	public void itemStateChanged (ItemEvent e)
	{
		Object item = e.getItem();
		
		if (item == talkBtn)
		{
			processTalkPushed(talkBtn.isSelected());
		}
		else if ((module != null) && (item == module.getAuxTalkButton()))
		{
			processTalkPushed(module.getAuxTalkButton().isSelected());
		}
	}

	/**
	 * Build the user interface.
	 */
	private void jbInit() throws Exception
	{
		BorderLayout beanLayout = new BorderLayout();
		JPanel northPanel = new JPanel();
		BorderLayout northLayout = new BorderLayout(6, 0);
		JPanel buttonPanel = new JPanel();
		BoxLayout buttonLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
		JPanel vuPanel = new JPanel();
		GridLayout vuLayout = new GridLayout(1, 0, 6, 0);
		BoxLayout mikeLayout = new BoxLayout(mikePanel, BoxLayout.Y_AXIS);
		BoxLayout spkrLayout = new BoxLayout(spkrPanel, BoxLayout.Y_AXIS);
		
		// Mike and speaker labels:
		mikeLabel.setHorizontalAlignment(JLabel.CENTER);
		mikeLabel.setText(i18n.getString("AudioBean.mikeBorder"));
		mikeLabel.setFont(new Font(HTML_FACE_NAME, Font.PLAIN, 11));
		mikeLabel.setLabelFor(mikeLevel);

		spkrLabel.setHorizontalAlignment(JLabel.CENTER);
		spkrLabel.setText(i18n.getString("AudioBean.speakerBorder"));
		spkrLabel.setFont(new Font(HTML_FACE_NAME, Font.PLAIN, 11));
		spkrLabel.setLabelFor(spkrLevel);

		// If Aqua look and feel:
		if (UIManager.getLookAndFeel().getID().equals("Aqua"))
		{
			talkBtn.putClientProperty("JButton.buttonType", "icon");
		}

		// Make the talk button margins symmetric:
		Insets mrgn = talkBtn.getMargin();

		// The smaller of the top and left margins is used on all four sides. For example, margin 2
		// gives a 50 by 50 button around the 46 by 46 area.
		int val = Math.min(mrgn.top, mrgn.left);

		talkBtn.setMargin(new Insets(val, val, val, val));
		talkBtn.setPreferredSize(
		    new Dimension(TALK_WIDTH + 2 * val, TALK_HEIGHT + 2 * val));

		talkBtn.setEnabled(false);

		talkBtn.setText(SETUP_LABEL);

		talkBtn.setHorizontalTextPosition(AbstractButton.CENTER);
		talkBtn.setVerticalTextPosition(AbstractButton.BOTTOM);
		talkBtn.setToolTipText(i18n.getString("AudioBean.talkTip"));
		talkBtn.addItemListener(this);

		// Set icon-text gap if Java 1.4 and higher:
		if (Platform.checkJavaVersion("1.4+"))
		{
			// setIconTextGap is reached by reflection, so the code still loads on Java versions
			// without that method.
			Method met = talkBtn.getClass().getMethod("setIconTextGap", new Class[] {Integer.TYPE});

			met.invoke(talkBtn, new Object[] { new Integer(0)} );
		}

		mutedButton.setIcon(i18n.getIcon("AudioBean.mutedIcon"));
		mutedButton.setMargin(new Insets(val, val, val, val));
		mutedButton.setPreferredSize(
			new Dimension(
				ON_AIR_ICON.getIconWidth() + 2 * val,
				ON_AIR_ICON.getIconHeight() + 2 * val));

		mutedButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setTalkMuted(false);
				}
			});

		// Mike and speaker gain sliders:
		mikeLevel.setToolTipText(i18n.getString("AudioBean.mikeLevelTip"));
		mikeLevel.addChangeListener(new ChangeListener()
			{
				public void stateChanged (ChangeEvent e)
				{
					mikeLevel_stateChanged(e);
				}
			});

		spkrLevel.setToolTipText(i18n.getString("AudioBean.spkrLevelTip"));
		spkrLevel.addChangeListener(new ChangeListener()
			{
				public void stateChanged (ChangeEvent e)
				{
					spkrLevel_stateChanged(e);
				}
			});

		// VU metering on mike input:
		mikeVUMeter.setRange(32768);
		mikeVUMeter.setMaximumSize(new Dimension(
		                               Integer.MAX_VALUE,
		                               mikeVUMeter.getPreferredSize().height));
											
		// VU metering on speaker output:
		spkrVUMeter.setRange(32768);
		spkrVUMeter.setMaximumSize(new Dimension(
		                               Integer.MAX_VALUE,
		                               spkrVUMeter.getPreferredSize().height));
												   
		// Margins of the inc/dec buttons
		Insets margin = new Insets(0, 0, 0, 0);

		// Adjust the margins for the look and feel:
		String lafID = UIManager.getLookAndFeel().getID();

		if (lafID.equals("Aqua"))
		{
			margin = new Insets(3, 3, 2, 2);
		}
		else if (lafID.equals("Windows"))
		{
			margin = new Insets(2, 2, 2, 2);
		}

		remoteTalkerDecBtn.setIcon(DEC_ICON);
		remoteTalkerDecBtn.setMargin(margin);
		remoteTalkerDecBtn.setToolTipText(i18n.getString("AudioBean.decTip"));

		if (lafID.equals("Aqua"))
		{
			remoteTalkerDecBtn.putClientProperty("JButton.buttonType", "toolbar");
		}

		remoteTalkerDecBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed (ActionEvent ae)
				{
					adjustRemoteMikeGain(AudioProtocol.VOL_DEC);
				}
			});

		remoteTalkerIncBtn.setIcon(INC_ICON);

		remoteTalkerIncBtn.setMargin(margin);
		remoteTalkerIncBtn.setToolTipText(i18n.getString("AudioBean.incTip"));

		if (lafID.equals("Aqua"))
		{
			remoteTalkerIncBtn.putClientProperty("JButton.buttonType", "toolbar");
		}

		remoteTalkerIncBtn.addActionListener(new ActionListener()
			{
				public void actionPerformed (ActionEvent ae)
				{
					adjustRemoteMikeGain(AudioProtocol.VOL_INC);
				}
			});

		for (int i = 0; i < remoteTalkerVUMeters.length; i++)
		{
			remoteTalkerVUMeters[i] = new SpkrVUMeter(1);
			remoteTalkerVUMeters[i].setRange(32768);

			Dimension preferredSize = remoteTalkerIncBtn.getPreferredSize();

			// Each remote VU meter is 3.5 times as wide as the increase button is high. For
			// example, a height of 20 gives a width of 70.
			preferredSize.width = 7 * preferredSize.height / 2;
			remoteTalkerVUMeters[i].setPreferredSize(preferredSize);
		}

		/*
		 * Set up the GUI:
		 */
		this.setLayout(beanLayout);

		northPanel.setLayout(northLayout);
		this.add(northPanel, BorderLayout.NORTH);

		buttonPanel.setLayout(buttonLayout);
		northPanel.add(buttonPanel, BorderLayout.WEST);
		buttonPanel.add(Box.createVerticalGlue());

		JPanel talkPanel = new JPanel();

		talkPanel.setLayout(new BorderLayout(6, 0));
		buttonPanel.add(talkPanel);
		buttonPanel.add(Box.createVerticalGlue());

		talkButtonPanel.setLayout(talkButtonLayout);
		// The card names match the order setTalkMuted relies on: "talk" is first and "muted" is
		// last.
		talkButtonPanel.add(talkBtn, "talk");
		talkButtonPanel.add(mutedButton, "muted");
		talkButtonLayout.first(talkButtonPanel);
		talkPanel.add(talkButtonPanel, BorderLayout.CENTER);

		// Volume adjustment arrows (inc. dec.) only visible to chair:
		volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.Y_AXIS));
		volPanel.add(Box.createVerticalGlue());
		volPanel.add(remoteTalkerIncBtn);
		volPanel.add(Box.createVerticalGlue());
		volPanel.add(remoteTalkerDecBtn);
		volPanel.add(Box.createVerticalGlue());
		volPanel.setVisible(false);
		talkPanel.add(volPanel, BorderLayout.EAST);
		talkPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, talkPanel.getPreferredSize().height));

		vuPanel.setLayout(vuLayout);
		northPanel.add(vuPanel, BorderLayout.CENTER);

		mikePanel.setLayout(mikeLayout);
		mikePanel.add(Box.createVerticalGlue());
		mikeLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		mikePanel.add(mikeLabel, null);
		mikePanel.add(Box.createVerticalStrut(1));
		mikePanel.add(mikeVUMeter, null);
		mikePanel.add(Box.createVerticalStrut(1));
		mikePanel.add(mikeLevel, null);
		mikePanel.add(Box.createVerticalGlue());
		vuPanel.add(mikePanel, null);

		spkrPanel.setLayout(spkrLayout);
		spkrLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		spkrPanel.add(Box.createVerticalGlue());
		spkrPanel.add(spkrLabel, null);
		spkrPanel.add(spkrVUMeter, null);
		spkrPanel.add(spkrLevel, null);
		spkrPanel.add(Box.createVerticalGlue());
		vuPanel.add(spkrPanel, null);		
	}

	private short loadShortField (byte[] buffer, int fieldOff)
	{
		// Big-endian 16-bit read. The high byte keeps its sign and the low byte is masked. For
		// example, 0x01 0x02 gives 258 and 0xFF 0xFE gives -2.
		return (short) ((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 0xFF));
	}

	/**
	 * Pass the mike slider's setting to the audio engine.
	 *
	 * @param  e is the change event to process.
	 */
	public void mikeLevel_stateChanged (ChangeEvent e)
	{
		if (AudioDebug.GAIN.show())
		{
			Debug.message(this, "mikeLevel_stateChanged", "Mike slider set to: " + mikeLevel.getValue() + "%");
		}

		if (engine != null)
		{
			engine.setMikeGain(mikeLevel.getValue());
		}
	}

	/**
	 * Save the module handle and listen to the talk hot key.
	 *
	 * @param  mod is the audio module.
	 */
	void moduleInstalled (AudioModule mod)
	{
		if (this.module != mod)
		{
			setModule(mod);
		}

		ManagedHotKey hk = this.module.getTalkHotKey();

		if (hk != null)
		{
			// Removing first keeps the listener from being registered twice when setModule has
			// already added it.
			hk.removePropertyChangeListener(this);
			hk.addPropertyChangeListener(this);
		}
	}

	void moduleUninstalled (AudioModule mod)
	{
	}

	public void onAddClient (ClientEvent event)
	{
	}

	/**
	 * Handle incoming channel data.
	 *
	 * @param  cde is the data receipt event.
	 *
	 * @see  #onReceive(ChannelDataEvent)
	 */
	public void onChannelData (ChannelDataEvent cde)
	{
		switch (cde.getCommand())
		{
			case AudioProtocol.VOL_INC:
				adjustLocalMikeGain(cde.getSourceAddress(), MIKE_INC_FACTOR);
				break;

			case AudioProtocol.VOL_DEC:
				adjustLocalMikeGain(cde.getSourceAddress(), MIKE_DEC_FACTOR);
				break;

			case AudioProtocol.FLOOR_GRANT:
			case AudioProtocol.FLOOR_REVOKE:
			{
				if (AudioDebug.FLOOR.show())
				{
					short address = loadShortField(cde.getContents(), 0);
					ClientInfo ci = (ClientInfo) clients.get(address);

					Debug.message(this, "onChannelData",
					              "Received " + protocol.commandToString(cde.getCommand()) + " for "
					              + ((ci == null) ? "#" + address : ci.getDisplayName()));
				}
			}
			// Note fall through.
			case AudioProtocol.ECELP_DATA:

				if (recvQ == null)
				{
					Debug.error(this, "onChannelData", "No receive queue");
				}
				else if (!mute || (cde.getCommand() < AudioProtocol.AUDIO_DATA))
				{
					// Audio data (65) is dropped while locally muted. Commands below 64, including
					// floor grants and revokes, are always queued.
					recvQ.queueEvent(cde);
				}

				break;

			case AudioProtocol.STATUS_CHANGED:
				processStatusChanged(cde);

				break;

			case AudioProtocol.STATUS_REQ:

				if ((spkrStatus != STATUS_UNKNOWN)
				                && AudioDebug.IGNORE_STATUS_REQ.isEnabled())
				{
					Debug.message(this, "onChannelData", "Ignoring STATUS_REQ");
				}
				else
				{
					// Forgetting the last sent status forces the next evaluation to send a
					// STATUS_CHANGED even if nothing changed.
					spkrStatus = STATUS_UNKNOWN;
					evaluateSpkrStatus();
				}

				break;

			case AudioProtocol.VOL_ACK:
				processVolAck(cde.getSourceAddress());

				break;

			default:
				Debug.error(this, "onChannelData", "Illegal command code: " + cde.getCommand());

				break;
		}
	}

	/**
	 * Handle an input event from the mike.  While connected, the event is
	 * queued to the transmit queue.
	 *
	 * @param  ie is the input event.
	 *
	 * @see  #onTransmit(InputEvent)
	 */
	public void onInput (InputEvent ie)
	{
		try
		{
			Debug.lockEnter(this, "onInput", "stateLock", stateLock);

			synchronized (stateLock)
			{
				// While the channel is up, mike events go through the transmit queue and reach
				// onTransmit on its thread. Only with no queue are they handled here directly. The
				// finally block leaves the debug lock record even on this return.
				if (xmitQ != null)
				{
					xmitQ.queueEvent(ie);

					return;
				}
			}
		}
		finally
		{
			Debug.lockLeave(this, "onInput", "stateLock", stateLock);
		}

		// Reached only with no transmit queue, so here the first buffer after a start is not held
		// back the way onTransmit holds it.
		switch (ie.getKind())
		{
			case 3:
				updateState(EV_MIKE_SAMPLES, ie);

				break;

			case 4:
				updateState(EV_MIKE_STARTED, null);

				break;

			case 5:
				updateState(EV_MIKE_STOPPED, null);

				break;

			default:
			{
				String msg = "Invalid input event code: " + ie.getKind();
				Debug.exception(this, "onInput", new RuntimeException(msg), false);
			}
		}
	}

	/**
	 * Handle channel data taken from the receive queue.
	 *
	 * @param  cde is the data receipt event.
	 */
	public void onReceive (ChannelDataEvent cde)
	{
		if (recvQ == null)
		{
			return;
		}

		if (AudioDebug.GENERAL.show())
		{
			Debug.message(this, "onReceive", cde.toString());
		}

		switch (cde.getCommand())
		{
			case AudioProtocol.FLOOR_GRANT:
			case AudioProtocol.FLOOR_REVOKE:
			{
				short address = loadShortField(cde.getContents(), 0);
				ClientInfo ci = (ClientInfo) clients.get(address);
				boolean isGrant = cde.getCommand() == AudioProtocol.FLOOR_GRANT;
				ClientInfo me = clients.getMyClient();

				if ((ci == me) && isGrant)
				{
					updateState(EV_FLOOR_GRANTED_ME, cde);
				}
				else if (ci == me)
				{
					updateState(EV_FLOOR_REVOKED_ME, cde);
				}
				else if  (isGrant)
				{
					updateState(EV_FLOOR_GRANTED_OTHER, cde);
				}
				else
				{
					updateState(EV_FLOOR_REVOKED_OTHER, cde);
				}

				break;
			}

			case AudioProtocol.ECELP_DATA:
				updateState(EV_SPKR_SAMPLES, cde);
				break;

			default:
			{
				String msg = "Invalid ChannelDataCommand code: "
				+ cde.getCommand();
				Debug.error(this, "onReceive", msg);
			}
		}
	}

	/**
	 * Keep up with client removals.
	 *
	 * @param  event describes the change.
	 */
	public void onRemoveClient (ClientEvent event)
	{
		short clientAddr = event.getAddress();

		// If a client leaves, process VOL_ACK even if the client didn't ACK.
		if (clientAddr == volAckPending)
		{
			// A client that leaves while a VOL_ACK is pending from it would never answer. Clearing
			// the VOL_ACK re-enables the volume buttons.
			processVolAck(clientAddr);
		}

		// If the local client is removed, clear ALL status indicators:
		if (event.isMe())
		{
			clearStatusIndicators();
		}

		ClientInfo ci = (ClientInfo) clients.get(clientAddr);

		if (ci != null)
		{
			participantStatus.remove(ci);
		}
	}

	/**
	 * Handle an input event taken from the transmit queue.
	 *
	 * @param  ie is the input event.
	 *
	 * @see  #onInput(InputEvent)
	 */
	public void onTransmit (InputEvent ie)
	{
		// A held-back buffer is always processed before the event that follows it, so samples keep
		// their order even when a stop comes next. pending is cleared before the recursive call,
		// so the recursion is one level deep.
		if (pending != null)
		{
			InputEvent held = pending;
			pending = null;
			onTransmit(held);
		}

		switch (ie.getKind())
		{
			case 3:
			{
				// Hold back the first sample buffer after the mike starts.
				if (first)
				{
					// The first sample buffer after a mike start is held until the next transmit
					// event and then processed ahead of it.
					pending = ie;
					first = false;

					break;
				}

				updateState(EV_MIKE_SAMPLES, ie);

				break;
			}

			case 4:
				first = true;
				updateState(EV_MIKE_STARTED, ie);

				break;

			case 5:
				updateState(EV_MIKE_STOPPED, ie);

				break;

			default:
				Debug.error(this, "onTransmit", "Unsupported ChannelDataEvent operation - " + ie.getKind());

				break;
		}
	}

	/**
	 * Create an outgoing save file with an unused name in the temporary
	 * directory.
	 */
	private void openOutgoingSaveFile()
	{
		if ((outgoingSaveStrm == null) && AudioDebug.SAVE_OUTGOING.isEnabled())
		{
			try
			{
				String tempDir = System.getProperty("java.io.tmpdir");
				File outgoingSaveFile = null;

				// Uses the first of outgoing.1 to outgoing.999 that does not exist. If all exist,
				// outgoing.999 is overwritten.
				for (int i = 1; i < 1000; i++)
				{
					outgoingSaveFile = new File(tempDir, "outgoing." + i);

					if (!outgoingSaveFile.exists())
					{
						break;
					}
				}

				outgoingSaveStrm = new BufferedOutputStream(new FileOutputStream(outgoingSaveFile));
			}
			catch (Throwable t)
			{
				Debug.error(this, "openOutgoingSaveFile", "Cannot create outgoing save file:\n" + t);

				outgoingSaveStrm = null;
			}
		}
	}

	/**
	 * Update status of one or more other clients.
	 *
	 * @param  cde is the data receipt event.
	 */
	private void processStatusChanged (ChannelDataEvent cde)
	{
		try
		{
			DataInputStream str = cde.read();
			short count = str.readShort();

			for (short i = 0; i < count; i++)
			{
				short address = str.readShort();
				byte status = str.readByte();
				ClientInfo ci = (ClientInfo) clients.get(address);

				if ((ci != null) && AudioDebug.STATUS.show())
				{
					Debug.message(this, "processStatusChanged", AudioProtocol.decodeStatus(status) + " received for " + ci.getDisplayName());
				}

				// The local client's entry is skipped, since sendStatus has already shown it. A
				// read error ends the loop, and entries already read stay applied.
				if ((ci != null) && (ci != clients.getMyClient()))
				{
					showStatus(ci, status);
				}
			}

			str.close();
		}
		catch (Throwable t)
		{
			Debug.exception(this, "processStatusChanged", t, true, "Processing STATUS_CHANGED");
		}
	}

	private void processTalkPushed (boolean pressed)
	{
		// Ignore changes made by the bean itself:
		if (!settingButtonState)
		{
			// While any deferred setButtonState update has not yet run, a user click is undone,
			// not acted on. The pending update decides the real button state, and the press is
			// dropped.
			if (buttonUpdatesPending < 1)
			{
				// Real button:
				if (pressed)
				{
					updateState(EV_BUTTON_PRESSED, null);
				}
				else
				{
					updateState(EV_BUTTON_RELEASED, null);
				}
			}
			else
			{
				// settingButtonState keeps the reverting setSelected calls from coming back
				// through itemStateChanged as new button events.
				settingButtonState = true;
				talkBtn.setSelected(!pressed);
				
				if (module != null)
				{
					module.getAuxTalkButton().setSelected(!pressed);
				}
				
				settingButtonState = false;
			}
		}
	}

	/**
	 * Clear the pending volume acknowledgement if it is from the given
	 * client.
	 *
	 * @param  who is a client address.
	 */
	private void processVolAck (short who)
	{
		Debug.lockEnter(this, "processVolAck", "stateLock", stateLock);

		synchronized (stateLock)
		{
			if (who == volAckPending)
			{
				volAckPending = NULL_ADDRESS;
				refreshButtonState();  // May now enable mike buttons.
			}
		}

		Debug.lockLeave(this, "processVolAck", "stateLock", stateLock);
	}

	/**
	 * Handle changes to watched properties.
	 *
	 * @param  event the property change event.
	 */
	public void propertyChange (PropertyChangeEvent event)
	{
		short addr = clients.getPropertyOwner(event.getSource());
		String pName = event.getPropertyName();

		if (GroupwareDebug.EVENTS.show())
		{
			Debug.message(this, "propertyChange", event.toString() + ": " + event.getPropertyName()
			              + "(" + event.getOldValue() + "->" + event.getNewValue() + ")");
		}

		if (pName.equals("audioFloor")
		                && (addr == clients.getMyAddress()))
		{
			ClientInfo me = clients.getMyClient();

			if (me.getProperty("audioFloor", false))
			{
				updateState(EV_TALKING_ALLOWED, null);
			}
			else
			{
				updateState(EV_TALKING_BANNED, null);
			}
		}
		else if (pName.equals("audioMaxTalkers"))
		{
			// Changing the maximum changes floorIsFull, so the talk button is recomputed.
			maxTalkers = clients.getProperty("audioMaxTalkers",
			                                 AudioConstants.DEFAULT_MAX_TALKERS);
			refreshButtonState();
		}
		else if (pName.equals("audioMaxTalkersLimit"))
		{
			maxTalkersLimit = clients.getProperty("audioMaxTalkersLimit",
			                                      AudioConstants.DEFAULT_MAX_TALKERS_LIMIT);

			// A lowered limit also clamps the current maximum to it.
			if (maxTalkers > maxTalkersLimit)
			{
				maxTalkers = maxTalkersLimit;
			}

			refreshButtonState();
		}
		else if (pName.equals("chair"))
		{
			// Chair removals:
			boolean wasOldChair = false;
			boolean isNewChair = false;
			short[] newChairs = (short[]) event.getNewValue();
			short[] oldChairs = (short[]) event.getOldValue();

			if (oldChairs != null)
			{
				for (int i = 0; i < oldChairs.length; i++)
				{
					if (clients.getMyAddress() == oldChairs[i])
					{
						wasOldChair = true;
						break;
					}
				}
			}

			if (wasOldChair)
			{
				if (newChairs != null)
				{
					for (int i = 0; i < newChairs.length; i++)
					{
						if (clients.getMyAddress() == newChairs[i])
						{
							isNewChair = true;
							break;
						}
					}
				}

				// A client that stops being a chair, and does not hold the floor, clears the
				// indicators it was showing.
				if (!isNewChair)
				{
					if (!haveTheFloor)
					{
						clearStatusIndicators();
					}
				}
			}

			Debug.swingInvokeLater(new Runnable()
				{
					public void run()
					{
						Chair chair = ChairProtocol.getChair(clients);
						// Only a chair sees the remote volume buttons.
						volPanel.setVisible(chair.isMe());
					}
				});
		}
		else if (pName.equals("HotKey.Keystroke"))
		{
			final String keyDesc = (String) event.getNewValue();

			Debug.swingInvokeLater(new Runnable()
				{
					public void run()
					{
						int st = state;

						// Only states that show the talk label are relabelled. The other states
						// show fixed labels.
						if ((st == ST_TALKING) || (st == ST_CONVERSING)
						                || (st == ST_CONNECTED)
						                || (st == ST_LISTENING))
						{
							boolean enabled = talkBtn.isEnabled();
							boolean selected = talkBtn.isSelected();
							ImageIcon icon = null;
							
							try
							{
								icon = (ImageIcon) talkBtn.getIcon();
							}
							catch (Throwable t)
							{
							}
							
							String s = getTalkLabel(enabled);
							
							setButtonState("HotKey change", enabled, selected,
											icon, s, talkBtn.getToolTipText(),
											remoteTalkerIncBtn.isEnabled());
						}
					}
				});
		}
	}

	/**
	 * Cancel the watchdog timer and ignore any time-out that still arrives.
	 */
	private void quenchWatchdog()
	{
		// ignoreTimeOut is set before the cancel, so a time-out that is already under way is
		// dropped when it reaches updateState.
		ignoreTimeOut = true;

		if (watchdogTimer.cancel())
		{
			stateMessage("Watchdog timer quenched");
		}
		else
		{
			stateMessage("Unable to quench watchdog timer");
		}
	}

	/**
	 * Reapply the current state to update the buttons.
	 */
	private void refreshButtonState()
	{
		Debug.lockEnter(this, "refreshButtonState", "stateLock", stateLock);

		synchronized (stateLock)
		{
			setState(state);
		}

		Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
	}

	/**
	 * Send the floor release and start the watchdog timer.
	 */
	private void releaseFloor()
	{
		if (AudioDebug.SUPPRESS_FLOOR_RELEASE.isEnabled())
		{
			startWatchdog(WATCHDOG_DELAY);
			stateMessage("Suppressing AudioProtocol.FLOOR_RELEASE");
		}
		else if (AudioDebug.STALL_FLOOR_RELEASE.isEnabled())
		{
			startWatchdog(WATCHDOG_DELAY);

			new LightweightTimer(new Runnable()
				{
					public void run()
					{
						stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
						fireChannelData(AudioProtocol.FLOOR_RELEASE);
					}
				}).scheduleIn(3 * WATCHDOG_DELAY);
		}
		else if (AudioDebug.DELAY_FLOOR_RELEASE.isEnabled())
		{
			// When the send is delayed, the watchdog gets twice the delay, so the release still
			// arrives in time. The stall variant sends after three delays so the timeout path
			// runs.
			startWatchdog(2 * WATCHDOG_DELAY);

			new LightweightTimer(new Runnable()
				{
					public void run()
					{
						stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
						fireChannelData(AudioProtocol.FLOOR_RELEASE);
					}
				}).scheduleIn(WATCHDOG_DELAY);
		}
		else
		{
			startWatchdog(WATCHDOG_DELAY);
			stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
			fireChannelData(AudioProtocol.FLOOR_RELEASE);
		}
	}

	/**
	 * Stop mike input and start the watchdog timer.
	 */
	private void releaseMike()
	{
		timedOutReleasingMike = false;

		if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled())
		{
			startWatchdog(WATCHDOG_DELAY);
			stateMessage("Suppressing engine.stopInput()");
		}
		else if (AudioDebug.STALL_MIKE_RELEASE.isEnabled())
		{
			startWatchdog(WATCHDOG_DELAY);

			new LightweightTimer(new Runnable()
				{
					public void run()
					{
						// Scheduled 100 ms after the watchdog delay, so the release timeout fires
						// first.
						stateMessage("Calling engine.stopInput()");
						engine.stopInput();
					}
				}).scheduleIn(WATCHDOG_DELAY + 100);
		}
		else if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled())
		{
			startWatchdog(2 * WATCHDOG_DELAY);

			new LightweightTimer(new Runnable()
				{
					public void run()
					{
						stateMessage("Calling engine.stopInput()");
						engine.stopInput();
					}
				}).scheduleIn(WATCHDOG_DELAY);
		}
		else
		{
			startWatchdog(WATCHDOG_DELAY);
			stateMessage("Calling engine.stopInput()");
			engine.stopInput();
		}

		// Close outgoing save file.
		if (outgoingSaveStrm != null)
		{
			closeOutgoingSaveFile();
		}
	}

	public void removeChangeListener (ChangeListener lst)
	{
		Debug.lockEnter(this, "removeChangeListener", "changeListeners", changeListeners);

		synchronized (changeListeners)
		{
			changeListeners.remove(lst);
		}

		Debug.lockLeave(this, "removeChangeListener", "changeListeners", changeListeners);
	}

	/**
	 * Remove talkerAddr from the list of talkers on this channel.
	 *
	 * @param  talkerAddr is the client address of the client to remove.
	 */
	private void removeTalker (short talkerAddr)
	{
		if (talkerAddr == NULL_ADDRESS)
		{
			throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");
		}

		int talkerIdx = getTalkerIndex(talkerAddr);

		if (talkerIdx < 0)
		{
			ClientInfo ci = (ClientInfo) clients.get(talkerAddr);
			Debug.message(this, "removeTalker", "Talker not found: " + (ci == null ? "Unknown" : ci.getDisplayName()));

			return;
		}

		talkerAddrs[talkerIdx] = NULL_ADDRESS;

		updateTalkerDesc();
	}

	/**
	 * Send the floor request and start the watchdog timer.
	 */
	private void requestFloor()
	{
		if (AudioDebug.SUPPRESS_FLOOR_REQUEST.isEnabled())
		{
			startWatchdog(WATCHDOG_DELAY);
			stateMessage("Suppressing AudioProtocol.FLOOR_REQUEST");
		}
		else if (AudioDebug.DENY_FLOOR_REQUEST.isEnabled())
		{
			startWatchdog(WATCHDOG_DELAY);

			// The debug denial fakes a floor revoke at half the watchdog delay, before the
			// watchdog would fire.
			new LightweightTimer(new Runnable()
				{
					public void run()
					{
						stateMessage("Faking floor request denial");
						updateState(EV_FLOOR_REVOKED_ME, null);
					}
				}).scheduleIn(WATCHDOG_DELAY / 2);
		}
		else if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled())
		{
			startWatchdog(WATCHDOG_DELAY);
		}
		else if (AudioDebug.DELAY_FLOOR_REQUEST.isEnabled())
		{
			startWatchdog(2 * WATCHDOG_DELAY);

			new LightweightTimer(new Runnable()
				{
					public void run()
					{
						stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
						fireChannelData(AudioProtocol.FLOOR_REQUEST);
					}
				}).scheduleIn(WATCHDOG_DELAY);
		}
		else
		{
			startWatchdog(WATCHDOG_DELAY);
			stateMessage("Firing AudioProtocol.FLOOR_REQUEST");
			fireChannelData(AudioProtocol.FLOOR_REQUEST);
		}
	}

	/**
	 * Start mike input and start the watchdog timer.
	 */
	private void requestMike()
	{
		timedOutRequestingMike = false;

		if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled())
		{
			startWatchdog(WATCHDOG_DELAY);
			stateMessage("Suppressing engine.startInput()");
		}
		else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled())
		{
			startWatchdog(WATCHDOG_DELAY);

			new LightweightTimer(new Runnable()
				{
					public void run()
					{
						stateMessage("Faking mike request denial");
						updateState(EV_MIKE_STOPPED, null);
					}
				}).scheduleIn(WATCHDOG_DELAY / 2);
		}
		else if (AudioDebug.STALL_MIKE_REQUEST.isEnabled())
		{
			startWatchdog(WATCHDOG_DELAY);

			new LightweightTimer(new Runnable()
				{
					public void run()
					{
						stateMessage("Calling engine.startInput()");
						engine.startInput();
					}
				}).scheduleIn(WATCHDOG_DELAY + 100);
		}
		else if (AudioDebug.DELAY_MIKE_REQUEST.isEnabled())
		{
			startWatchdog(2 * WATCHDOG_DELAY);

			new LightweightTimer(new Runnable()
				{
					public void run()
					{
						stateMessage("Calling engine.startInput()");
						engine.startInput();
					}
				}).scheduleIn(WATCHDOG_DELAY);
		}
		else
		{
			startWatchdog(WATCHDOG_DELAY);
			stateMessage("Calling engine.startInput()");
			engine.startInput();
		}
	}

	/**
	 * Restore interface state.
	 *
	 * @param props the properties to read.
	 * @param prefix the prefix to prepend before each key.
	 */
	public void restorePersistentProperties (Properties props, String prefix)
	{
		if (engine == null)
		{
			return;
		}

		// Audio source selection:
		try
		{
			String source = props.getProperty(prefix + ".source");
			engine.setPersistentAudioSource(source);
		}
		catch (Throwable t)
		{
			Debug.message(this, "restorePersistentProperties", "Cannot set audio source: " + t);
		}

		// Mike boost state:
		if (hasMikeBoost())
		{
			try
			{
				// The boost defaults to on when no value is stored.
				String mikeBoostStr = props.getProperty(prefix + ".mikeBoost", "true");
				Boolean mikeBoost = Boolean.valueOf(mikeBoostStr);

				setMikeBoost(mikeBoost.booleanValue());
			}
			catch (Throwable t)
			{
				Debug.message(this, "restorePersistentProperties", "Cannot set mike boost: " + t);
			}
		}

		// Mike gain:
		if (mikeLevel.isEnabled())
		{
			try
			{
				String mikeGainStr = props.getProperty(prefix
				                                       + ".mikeLevel", "50");
				int mikeGain = Integer.parseInt(mikeGainStr);

				mikeLevel.setValue(mikeGain);
			}
			catch (Throwable t)
			{
				Debug.message(this, "restorePersistentProperties", "Cannot set mike gain: " + t);
			}
		}

		// Full-duplex (muteWhenTalking):
		try
		{
			String muteWhenTalkingStr = props.getProperty(prefix + ".muteWhenTalking", "false");

			engine.setMuteWhenTalking(Boolean.valueOf(muteWhenTalkingStr).booleanValue());
		}
		catch (Throwable t)
		{
			Debug.message(this, "restorePersistentProperties", "Cannot set muteWhenTalking: " + t);
		}

		// Mike sample rate:
		String sampRateStr = props.getProperty(prefix + ".mikeSampRate", "" + SAMP_RATE_DEFAULT);

		// An unparsable rate, or one not in SAMP_RATES, falls back to SAMP_RATE_DEFAULT.
		preferredMikeSampRate = SAMP_RATE_DEFAULT;

		try
		{
			int sampRate = Integer.parseInt(sampRateStr);

			for (int i = 0; i < SAMP_RATES.length; i++)
			{
				if (sampRate == SAMP_RATES[i])
				{
					preferredMikeSampRate = sampRate;

					break;
				}
			}
		}
		catch (Throwable t)
		{
			Debug.message(this, "restorePersistentProperties", "Cannot set mike sample rate: " + t);
		}

		engine.setMikeSampRate(preferredMikeSampRate);

		// Speaker sample rate:
		sampRateStr = props.getProperty(prefix + ".spkrSampRate", "" + SAMP_RATE_DEFAULT);
		preferredSpkrSampRate = SAMP_RATE_DEFAULT;

		try
		{
			int sampRate = Integer.parseInt(sampRateStr);

			for (int i = 0; i < SAMP_RATES.length; i++)
			{
				if (sampRate == SAMP_RATES[i])
				{
					preferredSpkrSampRate = sampRate;

					break;
				}
			}
		}
		catch (Throwable t)
		{
			Debug.message(this, "restorePersistentProperties", "Cannot set speaker sample rate: " + t);
		}

		engine.setSpkrSampRate(preferredSpkrSampRate);

		// Speaker volume:
		if (spkrLevel.isEnabled())
		{
			try
			{
				String spkrVolStr = props.getProperty(prefix + ".spkrLevel", "50");
				int spkrVol = Integer.parseInt(spkrVolStr);
				spkrLevel.setValue(spkrVol);
			}
			catch (Throwable t)
			{
				Debug.message(this, "restorePersistentProperties", "Cannot set speaker volume: " + t);
			}
		}

		// Silence suppression:
		try
		{
			String silenceSuppressionStr = props.getProperty(prefix + ".suppressSilence", "true");
			suppressSilence = Boolean.valueOf(silenceSuppressionStr).booleanValue();
		}
		catch (Throwable t)
		{
			Debug.message(this, "restorePersistentProperties", "Cannot set silence suppression: " + t);
		}
	}

	/**
	 * Save interface state.
	 *
	 * @param props the properties to store.
	 * @param prefix the prefix to prepend before each key.
	 */
	public void savePersistentProperties (Properties props, String prefix)
	{
		if (engine == null)
		{
			return;
		}

		// Mike boost state:
		if (hasMikeBoost())
		{
			props.put(prefix + ".mikeBoost", "" + getMikeBoost());
		}

		// Mike gain:
		if (mikeLevel.isEnabled())
		{
			props.put(prefix + ".mikeLevel", "" + mikeLevel.getValue());
		}

		// Full-duplex (muteWhenTalking):
		props.put(prefix + ".muteWhenTalking", "" + engine.muteWhenTalking());

		// Mike sample rate:
		props.put(prefix + ".mikeSampRate", "" + preferredMikeSampRate);
		
		// Speaker sample rate:
		props.put(prefix + ".spkrSampRate", "" + preferredSpkrSampRate);

		// Audio source:
		if (engine.isSourceSelectionSupported())
		{
			String audioSource = engine.getPersistentAudioSource();

			if (audioSource != null)
			{
				props.put(prefix + ".source", audioSource);
			}
			else
			{
				// A stale source is removed when the engine has none, so
				// restorePersistentProperties does not reapply it.
				props.remove(prefix + ".source");
			}
		}

		// Speaker volume:
		if (spkrLevel.isEnabled())
		{
			props.put(prefix + ".spkrLevel", "" + spkrLevel.getValue());
		}

		// Silence suppression:
		props.put(prefix + ".suppressSilence", "" + suppressSilence);
	}

	/**
	 * Select a new audio source if the engine supports audio source selection.
	 */
	public void selectAudioSource()
	{
		if (engine != null)
		{
			engine.selectAudioSource(getAppFrame());
		}
	}

	/**
	 * Determine whether one or more of the selected participants are not
	 * quiescent.
	 *
	 * @return  true if one or more of the listeners indicated a non-normal
	 *   status by a STATUS_CHANGED notification.
	 */
	private boolean selectedListenersNotQuiesced()
	{
		ClientInfo[] who = null;

		if (selector == null)
		{
			// With no selector there is nothing to wait on.
			return false;
		}

		who = selector.getSelectedParticipants();

		return waitForClients(who);
	}

	public void selectionNotification (ParticipantSelectionEvent e)
	{
		enableItems();
	}

	/**
	 * If the status differs from our current set value, report it.
	 *
	 * @param  status is the new speaker status code.
	 */
	private void sendStatus (int status)
	{
		// Only changes are sent. The STATUS_REQ handler resets spkrStatus, so the next evaluation
		// sends even an unchanged value.
		if (status == spkrStatus)
		{
			// No change:
			return;
		}

		spkrStatus = status;

		// Show our own status:
		showStatus(clients.getMyClient(), status);

		// Inform server:
		try
		{
			ChannelDataEvent cde = ChannelDataEvent.getInstance(
			                           this, JinxAddress.SERVER_ADDRESS,
			                           AudioProtocol.STATUS_CHANGED);
			DataOutputStream ostr = cde.write();

			// The layout is a count, then an address (short) and a status (byte) for each entry.
			// This is the format processStatusChanged reads.
			ostr.writeShort(1);
			ostr.writeShort(((Connection) client).getAddress());
			ostr.writeByte(status);
			ostr.close();
			fireChannelData(cde);

			if (AudioDebug.STATUS.show())
			{
				Debug.message(this, "sendStatus", "Sent " + AudioProtocol.decodeStatus(status));
			}
		}
		catch (IOException ioe)
		{
			Debug.exception(this, "setStatus to server", ioe, true);
		}
	}

	/**
	 * Send the selected volume adjustment to the client specified, if the
	 * local client is a chair.
	 *
	 * @param  adjustment is one of the volume adjustments.
	 * @param  who is a client address which may or may not correspond to an
	 *   actual client.
	 */
	private void sendVolumeAdjustment (byte adjustment, short who)
	{
		Chair chair = ChairProtocol.getChair(clients);

		if (!chair.isMe())
		{
			return;
		}

		if (who != NULL_ADDRESS)
		{
			ChannelDataEvent e = ChannelDataEvent.getInstance(
			    this, who, adjustment);

			fireChannelData(e);
			// Until the matching VOL_ACK arrives, or the client leaves or gives up the floor,
			// remoteMikeAdjustAllowed is false and the volume buttons stay disabled.
			volAckPending = who;

			// Disable the volume buttons until the VOL_ACK arrives:
			refreshButtonState();
		}
	}

	/**
	 * Set button state, dispatching the update to the Swing update thread.
	 *
	 * @param context is the user impact context caused by the state
	 *   transition.
     * @param talkEnabled indicates whether the talk button is enabled.
	 * @param talkSelected indicates whether the talk button is selected.
	 * @param talkIcon is the icon for the talk button.
	 * @param talkText is the label string for the talk button.
	 * @param talkTip is the tool tip for the talk button.
	 * @param volAdjEnabled indicates whether volume adjustment should be
	 *   enabled or disabled.
	 */
	private void setButtonState (final String context,
	                             final boolean talkEnabled,
	                             final boolean talkSelected,
	                             final ImageIcon talkIcon,
	                             final String talkText, final String talkTip,
	                             final boolean volAdjEnabled)
	{
		// Incremented before the update is posted and decremented only at the end of the Runnable.
		// Until then, processTalkPushed treats clicks as stale.
		buttonUpdatesPending++;

		// Document the state transition intent to facilitate troubleshooting.
		final int deferredFrom = stateMessage(context + " InvokeLater");

		Debug.swingInvokeLater(new Runnable()
			{
				public void run()
				{
					// Document the button state transition intent to help troubleshooting:
					stateMessage("setButtonState: " + context
					             + " deferred from " + deferredFrom
					             + "\ntalkEnabled: " + talkBtn.isEnabled()
					             + " -> " + talkEnabled + "\ntalkIcon: "
					             + talkBtn.getIcon() + " -> " + talkIcon
					             + "\ntalkSelected: " + talkBtn.isSelected()
					             + " -> " + talkSelected + "\ntalkText: "
					             + talkBtn.getText() + " -> " + talkText
					             + "\nvolAdjEnabled: "
								 + remoteTalkerIncBtn.isEnabled()
								 + " -> " + volAdjEnabled);

					// A playback client plays a recording.
					boolean playingRecording =
					    getClient() != null &&
					    getClient().toString().indexOf(".PlaybackClient") >= 0;

					// While this is true, itemStateChanged and StateChangedUI ignore the events
					// that the setters below raise.
					settingButtonState = true;

					if (talkBtn.isEnabled() != (talkEnabled && !playingRecording && (engine != null)))
					{
						// The talk button is not changed while capturing attendee data.
						if (!AttendeeService.isCapturingData())
						{
							talkBtn.setEnabled(talkEnabled && !playingRecording && (engine != null));
							stateMessage("Ignore browser server talkEnabled = " + talkEnabled);
						}
						else
						{
							stateMessage("Set talkEnabled = " + talkEnabled);
						}
					}

					if (talkBtn.isSelected() != talkSelected)
					{
						talkBtn.setSelected(talkSelected);
						stateMessage("Set talkSelected = " + talkSelected);
					}

					if (talkBtn.getIcon() != talkIcon)
					{
						talkBtn.setDisabledIcon(null);
						talkBtn.setIcon(talkIcon);
						stateMessage("Set talkIcon = " + talkIcon);
					}

					// Only if the text has changed...
					if (((talkText != null) && !talkText.equals(talkBtn.getText()))
					                || ((talkBtn.getText() != null) && !(talkBtn.getText().equals(talkText))))
					{
						// Pick the largest font that fits the text in the button.
						Insets ins = new Insets(0, 0, 0, 0);
						Border brdr = talkBtn.getBorder();

						if (brdr != null)
						{
							ins = brdr.getBorderInsets(talkBtn);
						}

						Insets marg = talkBtn.getMargin();
						// The space available for text is the current button width less the border
						// and margin insets. It depends on the button's size at the moment this
						// runs.
						int maxTextWidth = talkBtn.getSize().width
						                   - ins.left- ins.right - marg.left - marg.right;
						Font base = talkFonts[0];

						// Tries talkFonts[0] to talkFonts[3], each one point smaller than the
						// base, and keeps the first in which the text fits. For example, a
						// 12-point base gives 12, 11, 10 and 9. Fonts are created on first use and
						// cached.
						for (int i = 0; i < talkFonts.length; i++)
						{
							if (talkFonts[i] == null)
							{
								// Create font if it does not yet exist:
								talkFonts[i] = new Font(base.getName(), base.getStyle(), base.getSize() - i);
							}
							
							// The last entry (base size minus 4) is used without measuring, so the
							// loop always sets some font.
							if (i == talkFonts.length - 1)
							{
								talkBtn.setFont(talkFonts[i]);
								
								break;
							}

							FontMetrics metrics = getFontMetrics(talkFonts[i]);
							int len = metrics.stringWidth(talkText);

							if (len <= maxTextWidth)
							{
								talkBtn.setFont(talkFonts[i]);
								
								break;
							}
						}

						// Set the text after the font size:
						talkBtn.setText(talkText);
						stateMessage("Set talkText = " + talkText);
					}

					String tt = talkBtn.getToolTipText();
					if (((talkTip != null) && !talkTip.equals(tt))
					                || ((tt != null) && !(tt.equals(talkTip))))
					{
						talkBtn.setToolTipText(talkTip);
						stateMessage("Set talkTip = " + talkTip);
					}
					
					// Adjust module button:
					if (module != null)
					{
						AbstractButton auxBtn = module.getAuxTalkButton();
						
						if (auxBtn.isEnabled() != (talkEnabled && (engine != null)))
						{
							auxBtn.setEnabled(talkEnabled && (engine != null));
							stateMessage("Set aux enabled = " + (talkEnabled && (engine != null)));
						}
						
						if (auxBtn.isSelected() != talkSelected)
						{
							auxBtn.setSelected(talkSelected);
							stateMessage("Set aux selected = " + talkSelected);
						}
						
						tt = auxBtn.getToolTipText();
						if (((talkTip != null) && !talkTip.equals(tt))
										|| ((tt != null) && !(tt.equals(talkTip))))
						{
							auxBtn.setToolTipText(talkTip);
							stateMessage("Set aux talkTip = " + talkTip);
						}

						// Only enable and disable these buttons when the enabled state is changing:
						if (remoteTalkerIncBtn.isEnabled() != volAdjEnabled)
						{
							remoteTalkerIncBtn.setEnabled(volAdjEnabled);
							remoteTalkerDecBtn.setEnabled(volAdjEnabled);
							stateMessage("Set volAdjEnabled = " + volAdjEnabled);
						}
					}

					// Must run on every path through this Runnable. Otherwise buttonUpdatesPending
					// never returns to 0 and every later click is reverted.
					settingButtonState = false;
					buttonUpdatesPending--;
				}
			});
	}

	/**
	 * Set button state, dispatching the update to the Swing update thread and
	 * using no icon.
	 *
	 * @param context is the user impact context caused by the state
	 *   transition.
	 * @param talkEnabled indicates whether the talk button is enabled.
	 * @param talkSelected indicates whether the talk button is selected.
	 * @param talkText is the label string for the talk button.
	 * @param talkTip is the tool tip for the talk button.
	 * @param volAdjEnabled indicates whether volume adjustment should be
	 *   enabled or disabled.
	 */
	private void setButtonState (String context, boolean talkEnabled,
	                             boolean talkSelected, String talkText,
	                             String talkTip, boolean volAdjEnabled)
	{
		setButtonState(context, talkEnabled, talkSelected, null, talkText, talkTip, volAdjEnabled);
	}

	/**
	 * Set button state, dispatching the update to the Swing update thread.
	 *
	 * @param context is the user impact context caused by the state
	 *   transition.
	 * @param talkEnabled indicates whether the talk button is enabled.
	 * @param talkSelected indicates whether the talk button is selected.
	 * @param talkIcon is the icon for the talk button.
	 * @param talkTip is the tool tip for the talk button.
	 * @param volAdjEnabled indicates whether volume adjustment should be
	 *   enabled or disabled.
	 */
	private void setButtonState (String context, boolean talkEnabled,
	                             boolean talkSelected, ImageIcon talkIcon,
	                             String talkTip, boolean volAdjEnabled)
	{
		setButtonState(context, talkEnabled, talkSelected, talkIcon, null, talkTip, volAdjEnabled);
	}

	/**
	 * Connect to the client and set up the menu items.
	 *
	 * @param theClient is the new client.
	 */
	public void setClient (Client theClient)
	{
		super.setClient(theClient, new AudioProtocol(false), this, this, this);
		clients.addPropertyChangeListener("chair", this);

		// Initialize the menu items for waiting on listeners
		waitForListeners.setText(i18n.getString("AudioBean.waitForListeners",
		                                        LabelProps.get(clients, "Label.participants")));
		waitForSelectedListeners.setText(i18n.getString("AudioBean.waitForSelectedListeners",
		                                 LabelProps.get(clients,
		                                                "Label.participants")));

		waitForListenersListener = new ActionListener()
		{
			public void actionPerformed (ActionEvent e)
			{
				if (haveTheFloor)
				{
					waitForSelected = e.getSource() == waitForSelectedListeners;

					if (waitForSelected)
					{
						setTalkMuted(selectedListenersNotQuiesced());
					}
					else
					{
						setTalkMuted(groupListenersNotQuiesced());
					}
				}
			}
		};

		waitForListeners.addActionListener(waitForListenersListener);
		waitForSelectedListeners.addActionListener(waitForListenersListener);

		participantMenuItem.setText(i18n.getString("AudioModule.menuText"));
		participantMenuItem.add(waitForListeners);
		participantMenuItem.add(waitForSelectedListeners);
	}

	/**
	 * Enable or disable controls based on floor grant or revoke.
	 *
	 * @param  haveTheFloor indicates whether the local client holds the
	 *   floor.
	 */
	private void setHaveTheFloor (boolean haveTheFloor)
	{
		boolean changed = haveTheFloor != this.haveTheFloor;
		this.haveTheFloor = haveTheFloor;

		if (changed)
		{
			// Any change of floor ownership clears the listener-wait mute and re-evaluates the
			// wait menu items.
			setTalkMuted(false);  // Unmute talk button.
			enableItems();
		}
	}

	/**
	 * Turn on and shut off mike boost.
	 *
	 * @param boost is true to boost the mike gain.
	 */
	public void setMikeBoost (boolean boost)
	{
		if (engine == null)
		{
			return;
		}

		engine.setMikeBoost(boost ? 100 : 0);

		fireChangeEvent();
	}

	/**
	 * Save the the module and add the needed listeners.
	 *
	 * @param module is the new module.
	 */
	void setModule (AudioModule module)
	{
		if (this.module == module)
		{
			return;
		}

		// The old module's hot key and auxiliary button listeners are detached before the new
		// module is stored.
		if (this.module != null)
		{
			ManagedHotKey hk = this.module.getTalkHotKey();

			if (hk != null)
			{
				hk.removePropertyChangeListener(this);
			}
			
			this.module.getAuxTalkButton().removeItemListener(this);
		}

		this.module = module;

		if (this.module != null)
		{
			module.getAuxTalkButton().addItemListener(this);
			
			ManagedHotKey hk = this.module.getTalkHotKey();

			if (hk != null)
			{
				hk.addPropertyChangeListener(this);
			}
		}
	}

	public void setMuted (boolean muted)
	{
		mute = muted;

		if (muted)
		{
			// Resetting clears the meter, which gets no more speaker samples while muted.
			spkrVUMeter.reset();
		}
	}

	/**
	 * Set the selector.
	 */
	public void setParticipantSelector (ParticipantSelector selector)
	{
		this.selector = selector;
	}

	/**
	 * Switch to the new state and update the talk and volume buttons to
	 * match it.
	 *
	 * @param newState is the new state to set, which may or may not differ from
	 *   the old one.
	 */
	private void setState (int newState)
	{
		Debug.lockEnter(this, "setState", "stateLock", stateLock);

		synchronized (stateLock)
		{
			stateMessage(getStateName(state) + " -> "
			             + getStateName(newState));

			state = newState;
			// The volume buttons are allowed only with no VOL_ACK outstanding and at least one
			// talker other than the local client.
			boolean remoteMikeAdjustAllowed =
					(volAckPending == NULL_ADDRESS) && (countTalkers(true) > 0);
			boolean talkEnabled;
			String talkLabel;
			
			switch (state)
			{
				case ST_DISCONNECTED:
					// A playback client plays a recording.
					boolean playingRecording =
					    getClient() != null &&
					    getClient().toString().indexOf(".PlaybackClient") >= 0;
					talkEnabled = !playingRecording;

					setButtonState("ST_DISCONNECTED", talkEnabled, ! TALK_PRESSED, SETUP_LABEL, SETUP_TIP, remoteMikeAdjustAllowed);

					break;

				case ST_CONNECTED:
				case ST_LISTENING:
					// Talking is offered only when the server allows it, no timed-out floor
					// request is still waiting for its revoke, and the table holds fewer than
					// maxTalkers talkers, the local one included.
					talkEnabled = (talkingAllowed && !awaitingFloorRelease && !floorIsFull());

					talkLabel = getTalkLabel(talkEnabled);
					
					if (state == ST_CONNECTED)
					{
						setButtonState("ST_CONNECTED", talkEnabled, ! TALK_PRESSED, TALK_ICON, talkLabel, TALK_TIP, remoteMikeAdjustAllowed);
					}
					else
					{
						String talkTip = (talkerDesc == null) ? null : i18n.getString("AudioBean.otherTalkingTip", talkerDesc);
						setButtonState("ST_LISTENING", talkEnabled, ! TALK_PRESSED, TALK_ICON, talkLabel, talkTip, remoteMikeAdjustAllowed);
					}

					break;

				case ST_AWAITING_FLOOR:
					setButtonState("ST_AWAITING_FLOOR", !TALK_ENABLED, TALK_PRESSED, GET_FLOOR_LABEL, null, remoteMikeAdjustAllowed);

					break;

				case ST_AWAITING_MIKE:
					setButtonState("ST_AWAITING_MIKE", !TALK_ENABLED, TALK_PRESSED, START_LABEL, null, remoteMikeAdjustAllowed);

					break;

				case ST_TALKING:

					talkLabel = getTalkLabel(true);
					setButtonState("ST_TALKING", TALK_ENABLED, TALK_PRESSED, ON_AIR_ICON, talkLabel, TALKING_TIP, remoteMikeAdjustAllowed);

					break;

				case ST_RELEASING_MIKE:
					setButtonState("ST_RELEASING_MIKE", !TALK_ENABLED, ! TALK_PRESSED, STOP_LABEL, null, remoteMikeAdjustAllowed);

					break;

				case ST_RELEASING_FLOOR:
					setButtonState("ST_RELEASING_FLOOR", !TALK_ENABLED, ! TALK_PRESSED, RELEASE_FLOOR_LABEL, null, remoteMikeAdjustAllowed);

					break;

				case ST_CONVERSING:
					talkLabel = getTalkLabel(true);
					setButtonState("ST_CONVERSING", TALK_ENABLED, TALK_PRESSED, ON_AIR_ICON, talkLabel, TALKING_TIP, remoteMikeAdjustAllowed);

					break;

				default:
				{
					String msg = "No code for state " + state;
					Debug.exception(this, "setState", new RuntimeException(msg), false);
				}
			}
		}

		Debug.lockLeave(this, "setState", "stateLock", stateLock);
	}

	/**
	 * Set talkMuted and show either the talk button or the muted button.
	 * Beeps when the muted state changes.
	 *
	 * @param  setTalkMuted is true when talk should be muted.
	 */
	private void setTalkMuted (boolean setTalkMuted)
	{
		// Beeps only on a change, not on every call.
		if (setTalkMuted != talkMuted)
		{
			AudioEngine.beep();
		}

		talkMuted = setTalkMuted;

		if (talkMuted)
		{
			// The CardLayout order follows the order cards were added in jbInit: first is the talk
			// button, last is the muted button.
			talkButtonLayout.last(talkButtonPanel);
		}
		else
		{
			talkButtonLayout.first(talkButtonPanel);
		}
	}

	/**
	 * Set up the microphones and speakers.
	 */
	public void setUpAudio()
	{
		synchronized (stateLock)
		{
			// Setup is refused while the floor or mike is requested, held or being released.
			switch (state)
			{
				case ST_AWAITING_FLOOR:
				case ST_AWAITING_MIKE:
				case ST_RELEASING_FLOOR:
				case ST_RELEASING_MIKE:
				case ST_TALKING:
				case ST_CONVERSING:
					ModalDialog.showMessageDialogAsync(
					    ModalDialog.NEVER_TIMEOUT,
					    getAppFrame(),
					    i18n.getString("AudioBean.setupWhileTalkingMsg"),
					    i18n.getString("AudioBean.audioSetupErrorCap"),
					    ModalDialog.ERROR_MESSAGE);

					return;
			}

			// muteForSetup suppresses speaker playback and disables the wait menu items until the
			// wizard returns.
			muteForSetup = true;
		}

		SteppedAwayAPI awayAPI = (SteppedAwayAPI)Imps.findBest(SteppedAwayAPI.class);

		try
		{
			if (awayAPI != null)
			{
				awayAPI.setSettingUpAudio(true);
			}

			// The input listener is removed for the wizard's run and re-added afterwards. The
			// sliders then pick up any levels the wizard changed.
			engine.removeInputListener(this);  // Don't receive mike input during setup.
			audioSetupWizard.run(engine);
			engine.addInputListener(this);
			mikeLevel.setValue(engine.getMikeGain());
			spkrLevel.setValue(engine.getSpkrVolume());
			refreshButtonState();  // Refresh the talk button.
		}
		catch (Throwable t)
		{
			Debug.exception(this, "setUpAudio", t, true);
		}
		finally
		{
			if (awayAPI != null)
			{
				awayAPI.setSettingUpAudio(false);
			}
		}

		muteForSetup = false;
	}

	/**
	 * Ask the user whether the mike gain should be boosted.
	 */
	public void showBoostMikeGainDialog()
	{
		boolean boostMikeGain = getMikeBoost();
		JCheckBox boostMikeGainChkBox = new JCheckBox(
						i18n.getString("AudioBean.boostMikeGain"), boostMikeGain);
		MultilineLabel boostMikeGainMsg = new MultilineLabel(
		                i18n.getString("AudioBean.boostMikeGainMsg"));

		Component parent = getAppFrame();
		String title = i18n.getString("AudioBean.boostMikeGainTitle");
		JPanel content = new JPanel(new BorderLayout(0, 6));

		content.add(boostMikeGainMsg, BorderLayout.NORTH);
		content.add(boostMikeGainChkBox, BorderLayout.CENTER);

		EasyDialog d = new EasyDialog(parent, title);
		d.setContent(content);

		d.addActionButton(d.makeButton(EasyDialog.OK), true);
		d.addCancelButton(d.makeButton(EasyDialog.CANCEL));

		d.setInitialFocus(boostMikeGainChkBox);
		d.show();

		if (!d.wasCanceled()
		                && (boostMikeGainChkBox.isSelected() != boostMikeGain))
		{
			// Propagate any changes if the Cancel button wasn't selected:
			setMikeBoost(!boostMikeGain);
		}
	}

	/**
	 * Ask the user for the maximum number of simultaneous talkers.
	 */
	public void showMaxTalkersDialog()
	{
		MultilineLabel blurb =
		    new MultilineLabel(i18n.getString("AudioBean.maxTalkersMsg"));
		JSlider slider = new JSlider(1, maxTalkersLimit, maxTalkers);

		// About eight major ticks are shown. For example, a limit of 4 gives spacing 1, and a
		// limit of 32 gives (31 / 8) + 1 = 4.
		slider.setMajorTickSpacing(((maxTalkersLimit - 1) / 8) + 1);
		slider.setMinorTickSpacing(1);
		slider.setPaintLabels(true);
		slider.setPaintTicks(true);
		slider.setPaintTrack(true);
		slider.setSnapToTicks(true);

		Component parent = getAppFrame();
		String title = i18n.getString("AudioBean.maxTalkersTitle");
		JPanel content = new JPanel(new BorderLayout(0, 6));

		content.add(blurb, BorderLayout.NORTH);
		content.add(slider, BorderLayout.CENTER);

		EasyDialog d = new EasyDialog(parent, title);
		d.setContent(content);
		d.addActionButton(d.makeButton(EasyDialog.OK), true);
		d.addCancelButton(d.makeButton(EasyDialog.CANCEL));
		d.setInitialFocus(slider);
		d.show();

		// Propagate any changes if the Cancel button wasn't selected.
		if (!d.wasCanceled())
		{
			int newMaxTalkers = slider.getValue();

			if (maxTalkers != newMaxTalkers)
			{
				maxTalkers = newMaxTalkers;
				// The new maximum is published as a property, and propertyChange applies it
				// through audioMaxTalkers.
				clients.setProperty(
				    "audioMaxTalkers", new Integer(maxTalkers));
			}
		}
	}

	/**
	 * Ask the user whether the speaker should be muted while talking.
	 */
	public void showMuteWhenTalkingDialog()
	{
		JCheckBox muteWhenTalkingChkBox = new JCheckBox(
		                i18n.getString("AudioBean.muteWhenTalking"),
		                engine.muteWhenTalking());

		if (!engine.supportsFullDuplex())
		{
			muteWhenTalkingChkBox.setSelected(true);
			muteWhenTalkingChkBox.setEnabled(false);
		}

		MultilineLabel muteWhenTalkingMsg = new MultilineLabel(
		                i18n.getString("AudioBean.muteWhenTalkingMsg"));

		Component parent = getAppFrame();
		String title = i18n.getString("AudioBean.muteWhenTalkingTitle");
		JPanel content = new JPanel(new BorderLayout(0, 6));

		content.add(muteWhenTalkingMsg, BorderLayout.CENTER);
		content.add(muteWhenTalkingChkBox, BorderLayout.SOUTH);

		EasyDialog d = new EasyDialog(parent, title);
		d.setContent(content);

		d.addActionButton(d.makeButton(EasyDialog.OK), true);
		d.addCancelButton(d.makeButton(EasyDialog.CANCEL));

		d.setInitialFocus(muteWhenTalkingChkBox);
		d.show();

		if (!d.wasCanceled() && engine.supportsFullDuplex())
		{
			engine.setMuteWhenTalking(muteWhenTalkingChkBox.isSelected());
		}
	}

	/**
	 * Ask the user for the mike and speaker sample rates.
	 */
	public void showSampRateDialog()
	{
		String[] sampRatesList = new String[SAMP_RATES.length];

		for (int i = 0; i < SAMP_RATES.length; i++)
		{
			sampRatesList[i] = SAMP_RATES[i] + " Hz";
		}

		JComboBox mikeSampRateComboBox = new JComboBox(sampRatesList);

		// The selection matches the "<rate> Hz" strings built above. A rate not in the list leaves
		// the default selection.
		mikeSampRateComboBox.setSelectedItem(preferredMikeSampRate + " Hz");

		JComboBox spkrSampRateComboBox = new JComboBox(sampRatesList);

		spkrSampRateComboBox.setSelectedItem(preferredSpkrSampRate + " Hz");

		Component parent = getAppFrame();
		String title = i18n.getString("AudioBean.sampRateTitle");
		JPanel content = new JPanel(new BorderLayout(0, 6));

		content.add(new MultilineLabel(i18n.getString("AudioBean.sampRateMsg")),
		            BorderLayout.NORTH);

		JPanel p = new JPanel(new BorderLayout(0, 3));

		p.add(new JLabel(i18n.getString("AudioBean.sampRateForMike")), BorderLayout.NORTH);
		p.add(mikeSampRateComboBox, BorderLayout.CENTER);
		content.add(p, BorderLayout.CENTER);

		p = new JPanel(new BorderLayout(0, 3));
		p.add(new JLabel(i18n.getString("AudioBean.sampRateForSpkr")), BorderLayout.NORTH);
		p.add(spkrSampRateComboBox, BorderLayout.CENTER);
		content.add(p, BorderLayout.SOUTH);

		EasyDialog d = new EasyDialog(parent, title);
		d.setContent(content);
		d.addActionButton(d.makeButton(EasyDialog.OK), true);
		d.addCancelButton(d.makeButton(EasyDialog.CANCEL));
		d.setInitialFocus(mikeSampRateComboBox);
		d.show();

		// Propagate any changes if the Cancel button wasn't selected:
		if (!d.wasCanceled())
		{
			int selectedIdx = mikeSampRateComboBox.getSelectedIndex();

			// A missing selection falls back to the first rate in SAMP_RATES.
			if (selectedIdx < 0)
			{
				selectedIdx = 0;
			}

			if ((preferredMikeSampRate != SAMP_RATES[selectedIdx]) && (engine != null))
			{
				preferredMikeSampRate = SAMP_RATES[selectedIdx];
				engine.setMikeSampRate(preferredMikeSampRate);
			}
		}
		
		// Repeat for speaker:
		if (!d.wasCanceled())
		{
			int selectedIdx = spkrSampRateComboBox.getSelectedIndex();

			if (selectedIdx < 0)
			{
				selectedIdx = 0;
			}

			if ((preferredSpkrSampRate != SAMP_RATES[selectedIdx]) && (engine != null))
			{
				preferredSpkrSampRate = SAMP_RATES[selectedIdx];
				engine.setSpkrSampRate(preferredSpkrSampRate);
			}
		}
	}

	/**
	 * Ask the user whether silence suppression should be used.
	 */
	public void showSilenceSuppressionDialog()
	{
		JCheckBox silenceSuppressionChkBox = new JCheckBox(
		                i18n.getString("AudioBean.suppressSilence"),
		                suppressSilence);

		MultilineLabel silenceSuppressionMsg = new MultilineLabel(
		                i18n.getString("AudioBean.silenceSuppressionMsg"));

		Component parent = getAppFrame();
		String title =
		    i18n.getString("AudioBean.silenceSuppressionTitle");
		JPanel content = new JPanel(new BorderLayout(0, 6));

		content.add(silenceSuppressionMsg, BorderLayout.NORTH);
		content.add(silenceSuppressionChkBox, BorderLayout.CENTER);

		EasyDialog d = new EasyDialog(parent, title);
		d.setContent(content);

		d.addActionButton(d.makeButton(EasyDialog.OK), true);
		d.addCancelButton(d.makeButton(EasyDialog.CANCEL));

		d.setInitialFocus(silenceSuppressionChkBox);
		d.show();

		if (!d.wasCanceled())
		{
			suppressSilence = silenceSuppressionChkBox.isSelected();
		}
	}

	/**
	 * Show the status indicator of a participant and store its status.
	 *
	 * @param  ci is a client with changed status.
	 * @param  status is the new status of the client.
	 */
	private void showStatus (ClientInfo ci, int status)
	{
		try
		{
			// Yellow is shown for status 2 or 4, and red for status 4 or 3. Status 4 shows both.
			ci.setProperty("audioYellowStatus",
			               (status == AudioProtocol.MEDIUM_BACKLOG)
			               || (status == AudioProtocol.LARGE_BACKLOG));
			ci.setProperty("audioRedStatus",
			               (status == AudioProtocol.LARGE_BACKLOG)
			               || (status == AudioProtocol.NOT_RESPONDING));

			// Store the last status received from every client:
			participantStatus.put(ci, new Short((short) status));

			// Disengage if quiescence has been reached and we are muted:
			if (talkMuted)
			{
				// Each new status re-tests quiescence, so the talk button unmutes by itself once
				// the awaited listeners report 0.
				if (waitForSelected)
				{
					setTalkMuted(selectedListenersNotQuiesced());
				}
				else
				{
					setTalkMuted(groupListenersNotQuiesced());
				}
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Pass the speaker slider's setting to the audio engine.
	 *
	 * @param  e is the change event being processed.
	 */
	void spkrLevel_stateChanged (ChangeEvent e)
	{
		if (AudioDebug.GAIN.show())
		{
			Debug.message(this, "spkrLevel_stateChanged", "Speaker slider set to: " + spkrLevel.getValue() + "%");
		}

		if (engine != null)
		{
			engine.setSpkrVolume(spkrLevel.getValue());
		}
	}

	private void startWatchdog(int delay)
	{
		// A delay of zero or less schedules nothing. If the timer is already scheduled, the first
		// deadline stands and the new delay is ignored.
		if (delay > 0)
		{		
			if (!watchdogTimer.isScheduled())
			{
				ignoreTimeOut = false;

				// Schedule timer:
				watchdogTimer.scheduleIn(delay);
	
				stateMessage("Watchdog timer set at " + delay);
			}
		}
	}

	/**
	 * Issue a numbered state machine message when state debugging is on.
	 *
	 * @return  the message number, or 0 if no message was issued.
	 */
	private int stateMessage (String msg)
	{
		if (AudioDebug.STATE.show())
		{
			// Numbers count only messages that are shown. The value returned lets a deferred
			// setButtonState name the request it came from. 0 means nothing was shown.
			int msgNumber = this.msgNumber;
			this.msgNumber++;
			Debug.message(new StringBuffer().append(msgNumber).append(": ").append(msg).toString());
			return msgNumber;
		}
	
		return 0;
	}

	/**
	 * Invoked when the talk hot key is hit to simulate pressing the talk
	 * button.
	 */
	public void talkHotKey()
	{
		Debug.swingInvokeLater(new Runnable()
			{
				public void run()
				{
					talkBtn.doClick();
				}
			});
	}

	/**
	 * Update the mike VU meter based on the peak-to-valley volume level of the
	 * recent set of audio samples.
	 *
	 * @param  samples is the sampled audio.
	 */
	private void updateMikeVUMeter (final short[] samples)
	{
		int level = volumeLevel(samples);

		if (level == mikeVUMeter.getValue())
		{
			return;
		}

		Debug.swingInvokeLater(new Runnable()
			{
				public void run()
				{
					mikeVUMeter.setValue(level);
				}
			});
	}

	/**
	 * Process an event in the state machine.  Invalid transitions are
	 * logged together with the recent event history.
	 *
	 * @param eventCode is the state machine event code that triggered this
	 *   entry.
	 * @param eventData is an object generated by the event.  Specifically,
	 *   this is either a ChannelDataEvent for reception of incoming data
	 *   or an InputEvent, for microphone related events.
	 */
	private void updateState (int eventCode, Object eventData)
	{
		Debug.lockEnter(this, "updateState", "stateLock", stateLock);

		synchronized (stateLock)
		{
			// Document the transition intent to help troubleshooting:
			String operation = "Got " + getEventName(eventCode)
								+ " in " + getStateName(state);
			stateMessage(operation);

			// Update the circular state history buffer:
			int histIdx = (eventHistCnt++) % EVENT_HIST_LEN;
			// The history is written before any transition, so a state error logged below already
			// includes the event that caused it.
			eventHistEvents[histIdx] = eventCode;
			eventHistStates[histIdx] = state;
			eventHistTimes[histIdx] = System.currentTimeMillis();

			String diagnostic;
			ChannelDataEvent cde;
			short talkerAddr;

			// Process the state table using a switch statement:
			switch (eventCode)
			{
				case EV_BUTTON_PRESSED:
					switch (state)
					{
						case ST_CONNECTED:
						case ST_LISTENING:
							setState(ST_AWAITING_FLOOR);
							requestFloor();
							break;
	
						case ST_DISCONNECTED:
							setUpAudio();
							break;

						case ST_AWAITING_FLOOR:
						case ST_AWAITING_MIKE:
						case ST_TALKING:
						case ST_RELEASING_MIKE:
						case ST_RELEASING_FLOOR:
						case ST_CONVERSING:
							diagnostic = "Button pressed in state " + getStateName(state);
							Debug.exception(this, "updateState",
											new IllegalStateException(diagnostic), false, formatEventHistory());
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				case EV_BUTTON_RELEASED:
					switch (state)
					{
						case ST_AWAITING_FLOOR:
						case ST_AWAITING_MIKE:
						case ST_CONNECTED:
						case ST_LISTENING:
							diagnostic = "Button released in state " + getStateName(state);
							Debug.exception(this, "updateState",
											new IllegalStateException(diagnostic), false, formatEventHistory());
							break;
	
						case ST_DISCONNECTED:
						case ST_RELEASING_FLOOR:
						case ST_RELEASING_MIKE:
	
							break;
	
						case ST_CONVERSING:
						case ST_TALKING:
							acceptLateMikeSamples = true;
							setState(ST_RELEASING_MIKE);
							releaseMike();
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				case EV_CHANNEL_DOWN:
				
					// The connected guard makes a repeated channel-down a no-op. The queues are
					// aborted and set to null, and the codecs are closed before the state changes.
					if (connected)
					{
						connected = false;
	
						awaitingFloorRelease = false;

						// Reset the talk state.
						talkingAllowed = false;
						haveTheFloor = false;
						clearAllTalkers();
						spkrStatus = STATUS_UNKNOWN;

						// Close queues and codecs:
						recvQ.abort();
						recvQ = null;
						xmitQ.abort();
						xmitQ = null;
						mikeCodec.closeEncoder();

						for (int i = 0; i < spkrCodecs.length; i++)
						{
							spkrCodecs[i].closeDecoder();
						}
	
						switch (state)
						{
							case ST_AWAITING_FLOOR:
							case ST_RELEASING_FLOOR:
								quenchWatchdog();
								// Drop through...
							case ST_CONNECTED:
							case ST_LISTENING:
								setState(ST_DISCONNECTED);

								break;
	
							case ST_DISCONNECTED:
							
								diagnostic = "Channel already disconnected in state "
												+ getStateName(state);
								Debug.exception(this, "updateState",
												new IllegalStateException(diagnostic), false, formatEventHistory());
								break;

							// In the mike wait states the state is left unchanged. The mike stop
							// that follows sees connected false and moves to ST_DISCONNECTED.
							case ST_AWAITING_MIKE:
							case ST_RELEASING_MIKE:
	
								break;
	
							case ST_CONVERSING:
							case ST_TALKING:
								setState(ST_RELEASING_MIKE);
								releaseMike();
								break;

							default:
								Debug.exception(this, "updateState",
												new IllegalStateException(operation), false, formatEventHistory());
						}
					}

					break;
	
				case EV_CHANNEL_UP:
				
					// The queues are built before connected is set. If building them fails, the
					// bean stays disconnected and both queues stay null.
					if (!connected)
					{
						try
						{
							// Receive and transmit queues exist only in the 'up' state:
							recvQ = new ReceiveQueue();
							recvQ.addReceiveListener(this);
							xmitQ = new TransmitQueue();
							xmitQ.addTransmitListener(this);
						}
						catch (Throwable t)
						{
							Debug.exception(this, "updateState", t, false);
							recvQ = null;
							xmitQ = null;

							break;
						}
						
						connected = true;
	
						switch (state)
						{
							case ST_DISCONNECTED:
								setState(ST_CONNECTED);
								break;
	
							case ST_AWAITING_MIKE:
							case ST_RELEASING_MIKE:
							
								break;
	
							case ST_CONNECTED:
							case ST_LISTENING:
							case ST_AWAITING_FLOOR:
							case ST_RELEASING_FLOOR:
							case ST_TALKING:
							case ST_CONVERSING:
							
								diagnostic = "Channel already connected in state " + getStateName(state);
								Debug.exception(this, "updateState",
												new IllegalStateException(diagnostic), false, formatEventHistory());
								break;
	
							default:
								Debug.exception(this, "updateState",
												new IllegalStateException(operation), false, formatEventHistory());
						}
					}
						
					break;
	
				case EV_FLOOR_GRANTED_ME:
					if (AudioDebug.IGNORE_FLOOR_GRANT.isEnabled())
					{
						stateMessage("Ignoring EV_FLOOR_GRANTED_ME");

						break;
					}

					// A grant that arrives after a floor request timed out is dropped. That floor
					// has already been released, and the flag clears only on the matching revoke.
					if (awaitingFloorRelease)
					{
						break;  // We can't grab the floor if we haven't ceded it.
					}

					// Add talker:
					cde = (ChannelDataEvent) eventData;
					talkerAddr = loadShortField(cde.getContents(), 0);

					// When the talker table is full, the failure is only logged. The local client
					// still takes the floor.
					if (!addTalker(talkerAddr))
					{
						Debug.error(this, "updateState", "Too many simultaneous talkers");
					}

					setHaveTheFloor(true);

					// Update description.
					updateTalkerDesc();

					switch (state)
					{
						case ST_AWAITING_FLOOR:
							quenchWatchdog();
							setState(ST_AWAITING_MIKE);
							requestMike();
							break;
	
						case ST_DISCONNECTED:
							break;
	
						case ST_AWAITING_MIKE:
						case ST_TALKING:
						case ST_RELEASING_FLOOR:
						case ST_RELEASING_MIKE:
						case ST_CONVERSING:
						case ST_CONNECTED:
						case ST_LISTENING:
							diagnostic = "Floor granted in state " + getStateName(state);
							Debug.exception(this, "updateState",
											new IllegalStateException(diagnostic), false, formatEventHistory());
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				case EV_FLOOR_GRANTED_OTHER:
				
					cde = (ChannelDataEvent) eventData;
					talkerAddr = loadShortField(cde.getContents(), 0);
		
					if (!addTalker(talkerAddr))
					{
						Debug.error(this, "updateState", "Too many simultaneous talkers");
					}
		
					switch (state)
					{
						case ST_CONNECTED:
						case ST_LISTENING:
							setState(ST_LISTENING);
							break;
	
						case ST_AWAITING_FLOOR:
						case ST_RELEASING_FLOOR:
							// We can get grants for others in this state.
							break;
	
						case ST_TALKING:
							setState(ST_CONVERSING);
							break;
	
						case ST_DISCONNECTED:
	
							break;
	
						case ST_AWAITING_MIKE:
						case ST_RELEASING_MIKE:
						case ST_CONVERSING:
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				case EV_FLOOR_REVOKED_ME:
					if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled())
					{
						stateMessage("Ignoring EV_FLOOR_REVOKED_ME");

						break;
					}

					boolean chair =
					                ChairProtocol.getChair(clients).isMe();

					if (!chair)
					{
						clearStatusIndicators();
					}

					cde = (ChannelDataEvent) eventData;

					// The event is null when the debug floor-denial fakes this revoke, and -1 is
					// then used as an address that is not in the table.
					talkerAddr = (cde == null) ? (short) - 1
					             : loadShortField(cde.getContents(), 0);

					// Remove talker:
					if (getTalkerIndex(talkerAddr) >= 0)
					{
						// Checked first, so a revoke for an address that is not in the table does
						// not log "Talker not found".
						removeTalker(talkerAddr);
					}

					if (haveTheFloor)
					{
						setHaveTheFloor(false);
					}

					if (awaitingFloorRelease)
					{
						awaitingFloorRelease = false;
						refreshButtonState();
					}

					switch (state)
					{
						// The watchdog is quenched before leaving the wait states, so it cannot
						// fire into the next state. The new state depends on connectivity and on
						// whether others still talk.
						case ST_AWAITING_FLOOR:
						case ST_RELEASING_FLOOR:
							quenchWatchdog();
							setState(
							    (!connected) ? ST_DISCONNECTED
							    : ((countTalkers(true) < 1) ? ST_CONNECTED
							       : ST_LISTENING));

							break;
	
						case ST_DISCONNECTED:
						case ST_CONNECTED:
						case ST_LISTENING:
						case ST_AWAITING_MIKE:
						case ST_RELEASING_MIKE:
	
							break;

						case ST_CONVERSING:
						case ST_TALKING:
							setState(ST_RELEASING_MIKE);
							releaseMike();
	
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				case EV_FLOOR_REVOKED_OTHER:
				
					cde = (ChannelDataEvent) eventData;
					talkerAddr = loadShortField(cde.getContents(), 0);
					removeTalker(talkerAddr);

					// Clear a pending VOL_ACK from this talker so that it isn't waited on.
					if (talkerAddr == volAckPending)
					{
						// A talker that gives up the floor can no longer acknowledge a volume
						// command, so the pending VOL_ACK is cleared here.
						processVolAck(talkerAddr);
					}
	
					switch (state)
					{
						case ST_CONNECTED:
						case ST_DISCONNECTED:
	
							break;
	
						case ST_AWAITING_FLOOR:
						case ST_RELEASING_FLOOR:
							// We can get revoke decrements for others in this state.
	
							break;
	
						case ST_AWAITING_MIKE:
						case ST_RELEASING_MIKE:
							// We can get revoke decrements for others in this state.
	
							break;
	
						case ST_LISTENING:
							setState((countTalkers(true) > 0) ? ST_LISTENING : ST_CONNECTED);
	
							break;
	
						case ST_TALKING:
	
							break;

						case ST_CONVERSING:
							setState((countTalkers(true) > 0) ? ST_CONVERSING : ST_TALKING);

							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				case EV_MIKE_SAMPLES:
					switch (state)
					{
						// Mike samples in any state that does not own the mike mean the input is
						// still running, and it is stopped.
						case ST_CONNECTED:
						case ST_LISTENING:
						case ST_DISCONNECTED:
						case ST_AWAITING_FLOOR:
						case ST_AWAITING_MIKE:
						case ST_RELEASING_FLOOR:
							engine.stopInput();
							break;
	
						case ST_RELEASING_MIKE:
							// Accept one batch after the button was released:
							if (!acceptLateMikeSamples)
							{
								break;
							}

							// Exactly one late batch is sent after the talk button is released.
							// acceptLateMikeSamples is set on EV_BUTTON_RELEASED and cleared here.
							acceptLateMikeSamples = false;

							// Note: Fall through:
						case ST_TALKING:
						case ST_CONVERSING:
							// Losing the floor while samples still arrive releases the mike. While
							// talkMuted is set, samples are discarded but the mike stays open.
							if (haveTheFloor)
							{
								if (!talkMuted)
								{
									// Silence is counted only when suppression is on, nothing is
									// being saved, more than one client is talking (the local one
									// included), and the level is below NONSILENCE_THRESHOLD. Any
									// other buffer resets the count.
									InputEvent ie = (InputEvent) eventData;
									short[] samples = ie.getData();
	
									// Count silences while several clients are talking:
									if (suppressSilence && (outgoingSaveStrm == null)
									                && (countTalkers(false) > 1)
									                && (volumeLevel(samples) < NONSILENCE_THRESHOLD))
									{
										consecutiveSilencesCnt++;
									}
									else
									{
										consecutiveSilencesCnt = 0;

										if (lastSuppressedSilence != null)
										{
											// Send the last suppressed silence before resuming:
											fireChannelData(mikeCodec.encode(lastSuppressedSilence));
											lastSuppressedSilence = null;
										}
									}
									
									// Buffers 1 to 4 of a silent run are still sent. From the 5th
									// on, they are withheld.
									if (consecutiveSilencesCnt > MIN_SILENCES_BEFORE_SUPPRESSION)
									{
										if (AudioDebug.SILENCE_SUPPRESSION.show())
										{
											Debug.message("Suppressed silence");
										}
				
										// Only the most recent withheld buffer is kept. It is
										// encoded and sent just before the next buffer that is not
										// suppressed.
										lastSuppressedSilence = samples;
									}
									else
									{
										updateMikeVUMeter(samples);
										byte[] ecelpData = mikeCodec.encode(samples);

										fireChannelData(ecelpData);
										writeOutgoingSaveFile(ecelpData);
									}
								}

								break;
							}
	
							setState(ST_RELEASING_MIKE);
							releaseMike();
	
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				case EV_MIKE_STARTED:

					// If we've timed-out requesting the mike, ignore AUDIO_BEGIN:
					if (timedOutRequestingMike)
					{
						// timedOutRequestingMike stays set until the next requestMike, so a late
						// start after a timeout is ignored.
						stateMessage("Ignoring AUDIO_BEGIN due to mike request timeout");

						break;
					}

					if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled())
					{
						stateMessage("Ignoring EV_MIKE_STARTED");

						break;
					}
	
					switch (state)
					{
						case ST_CONNECTED:
						case ST_DISCONNECTED:
						case ST_LISTENING:
						case ST_RELEASING_FLOOR:
						case ST_RELEASING_MIKE:
							engine.stopInput();
							break;
	
						case ST_AWAITING_FLOOR:
						case ST_TALKING:
						case ST_CONVERSING:
							engine.stopInput();
							diagnostic = "Got AUDIO_BEGIN in " + getStateName(state);
							Debug.exception(this, "updateState",
											new IllegalStateException(diagnostic), false, formatEventHistory());
							break;
	
						case ST_AWAITING_MIKE:
							quenchWatchdog();

							if (haveTheFloor)
							{
								setState((countTalkers(true) > 0)
								         ? ST_CONVERSING : ST_TALKING);

								// Open the codec just before use:
								if (mikeCodec.isEncoderOpen())
								{
									mikeCodec.resetEncoder();
								}
								else
								{
									if (!mikeCodec.openEncoder())
									{
										Debug.error(this, "updateState",
										            "Cannot open encoder");
									}
								}

								if (AudioDebug.SAVE_OUTGOING.isEnabled())
								{
									openOutgoingSaveFile();
								}
							}
							else
							{
								setState(ST_RELEASING_MIKE);
								releaseMike();
							}
							
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}

					break;

				case EV_MIKE_STOPPED:

					// If we've timed-out releasing the mike, ignore AUDIO_END:
					if (timedOutReleasingMike)
					{
						// A late stop after a release timeout is ignored. The timeout path has
						// already moved the state on.
						stateMessage("Ignoring AUDIO_END due to mike release timeout");
						
						break;
					}

					if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled())
					{
						stateMessage("Ignoring EV_MIKE_STOPPED");

						break;
					}
	
					Debug.swingInvokeLater(new Runnable()
						{
							public void run()
							{
								mikeVUMeter.setValue(0);
							}
						});
	
					switch (state)
					{
						case ST_CONNECTED:
						case ST_DISCONNECTED:
						case ST_LISTENING:
	
							break;
	
						case ST_AWAITING_FLOOR:
						case ST_RELEASING_FLOOR:
							break;
	
						case ST_AWAITING_MIKE:
						case ST_RELEASING_MIKE:
	
							// A stop in the mike wait states ends the wait. Quench the watchdog,
							// then continue as for a talking state.
							quenchWatchdog();
							// Fall through:
						case ST_TALKING:
						case ST_CONVERSING:
	
							if (haveTheFloor)
							{
								// Holding the floor means a floor release must follow the mike
								// release. The server's revoke then completes the transition.
								setState(ST_RELEASING_FLOOR);
								releaseFloor();
	
								break;
							}
	
							setState((!connected) ? ST_DISCONNECTED
							         : ((countTalkers(true) > 0) ? ST_LISTENING
							            : ST_CONNECTED));
	
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				case EV_SPKR_SAMPLES:
					cde = (ChannelDataEvent) eventData;

					// The talker slot index doubles as the decoder, VU channel and engine speaker
					// channel. Data from a source that is not in the table is dropped.
					int spkrChn = getTalkerIndex(cde.getSourceAddress());

					if (spkrChn < 0)
					{
						if (AudioDebug.GENERAL.isEnabled())
						{
							Debug.message(this, "onReceive", "Received samples from an unopen audio stream");
						}

						break;
					}

					byte[] ecelpData = cde.getContents();

					// If capturing attendee data, pass the audio data to the attendee service.
					if (AttendeeService.isCapturingData()
					                && (attendeeServer != null))
					{
						// While capturing attendee data, the compressed bytes go to the attendee
						// service and are not decoded or played here.
						attendeeServer.sendAudio(ecelpData);
					}
					else
					{
						if (engine != null)
						{
							short[] samples = null;

							// Decoding comes before the mute checks, so the talker's decoder sees
							// every queued packet even when nothing is played.
							samples = spkrCodecs[spkrChn].decode(ecelpData);

							if (!mute && !muteForSetup)
							{
								spkrVUMeter.processSamples(spkrChn, samples);

								// Set remote mike status monitors if I am the chair:
								if (ChairProtocol.getChair(clients).isMe())
								{
									short who = cde.getSourceAddress();
									
									for (int i = 0; i < remoteTalkerCnt; i++)
									{
										if (who == remoteTalkerAddrs[i])
										{
											remoteTalkerVUMeters[i].processSamples(0, samples);
										}
									}
								}

								engine.write(spkrChn, samples);
								// The backlog is re-evaluated after each write, so STATUS_CHANGED
								// follows the speaker buffer as it grows.
								evaluateSpkrStatus();
							}
						}
					}
					
					break;
	
				case EV_TALKING_ALLOWED:
					talkingAllowed = true;

					switch (state)
					{
						case ST_CONNECTED:
						case ST_LISTENING:
							refreshButtonState();
	
							break;
	
						case ST_AWAITING_FLOOR:
						case ST_RELEASING_FLOOR:
	
							break;
	
						case ST_AWAITING_MIKE:
						case ST_RELEASING_MIKE:
	
							break;
	
						case ST_DISCONNECTED:
	
							break;
	
						case ST_CONVERSING:
						case ST_TALKING:
	
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				case EV_TALKING_BANNED:
					// Remove talker:
					if (haveTheFloor)
					{
						removeTalker(clients.getMyClient().getAddress());
						setHaveTheFloor(false);
					}

					talkingAllowed = false;

					switch (state)
					{
						case ST_CONNECTED:
						case ST_LISTENING:
							refreshButtonState();
							break;
	
						case ST_AWAITING_FLOOR:
						case ST_RELEASING_FLOOR:
	
							break;
	
						case ST_AWAITING_MIKE:
						case ST_RELEASING_MIKE:
	
							break;
	
						case ST_DISCONNECTED:
	
							break;
	
						case ST_TALKING:
						case ST_CONVERSING:
							setState(ST_RELEASING_MIKE);
							releaseMike();
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				case EV_TIMEOUT:
					// quenchWatchdog sets ignoreTimeOut. A timer that had already fired when it
					// was cancelled lands here and is dropped.
					if (ignoreTimeOut)
					{
						// Ignore 'missed watchdog cancel' case as a false time-out:
						stateMessage("Ignoring false time-out");
						break;
					}
	
					switch (state)
					{
						case ST_AWAITING_FLOOR:
							// The server is not responding.
							setState(ST_RELEASING_FLOOR);

							// The debug stall sends the held request late, then the release, so
							// the server sees both in order after the timeout.
							if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled())
							{
								// Send the stalled request late, followed by the release.
								new LightweightTimer(new Runnable()
									{
										public void run()
										{
											stateMessage("Firing stalled AudioProtocol.FLOOR_REQUEST");
											fireChannelData(AudioProtocol.FLOOR_REQUEST);
											stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
											fireChannelData(AudioProtocol.FLOOR_RELEASE);
										}
									}).scheduleIn(2 * WATCHDOG_DELAY);
							}
							else
							{
								stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
								fireChannelData(AudioProtocol.FLOOR_RELEASE);
							}

							// The user is warned once. awaitingFloorRelease then keeps the talk
							// button disabled until the floor revoke arrives.
							awaitFloorRelease();
							setState(connected ? ST_CONNECTED : ST_DISCONNECTED);

							break;
	
						case ST_CONVERSING:
						case ST_TALKING:
						case ST_DISCONNECTED:
						case ST_CONNECTED:
						case ST_LISTENING:
	
							diagnostic = "Watchdog timeout in state " + getStateName(state);
							Debug.exception(this, "updateState",
											new IllegalStateException(diagnostic), false, formatEventHistory());
							break;
	
						case ST_AWAITING_MIKE:
							// The mike is not responding.
							timedOutRequestingMike = true;
							// Marks the mike request as timed out, so a late mike start is
							// ignored.
							setState(ST_RELEASING_MIKE);
							releaseMike();
	
							break;
	
						// The server never confirmed the release, so the floor and the talker
						// entry are given up locally.
						case ST_RELEASING_FLOOR:
							awaitFloorRelease();
							setHaveTheFloor(false);
							removeTalker(clients.getMyClient().getAddress());
							setState(connected ? ST_CONNECTED : ST_DISCONNECTED);
	
							break;
	
						case ST_RELEASING_MIKE:
							// Marks the release as timed out, so a late mike stop is ignored. The
							// floor is still released if held.
							timedOutReleasingMike = true;

							if (haveTheFloor)
							{
								setState(ST_RELEASING_FLOOR);
								releaseFloor();
							}
							else
							{
								setState((!connected) ? ST_DISCONNECTED
								         : ((countTalkers(true) < 1) ? ST_CONNECTED
								            : ST_LISTENING));
							}
	
							break;
	
						default:
							Debug.exception(this, "updateState",
											new IllegalStateException(operation), false, formatEventHistory());
					}
					
					break;
	
				default:
					diagnostic = "Invalid event index: " + eventCode;
					Debug.exception(this, "updateState", new IllegalArgumentException(diagnostic), false, formatEventHistory());
			}
		}

		Debug.lockLeave(this, "updateState", "stateLock", stateLock);
		return;
	}

	/**
	 * Compose a string describing the remote talkers and show it as the
	 * module display annotation.
	 */
	private void updateTalkerDesc()
	{
		String firstTalkerName = null;
		short myAddr = clients.getMyAddress();
		int talkerCnt = 0;

		// The talker count always excludes the local talker:
		for (int i = 0; i < talkerAddrs.length; i++)
		{
			// Unknown clients and the local client are not counted. One talker shows that talker's
			// name, and several show the generic description.
			if ((talkerAddrs[i] == NULL_ADDRESS)
			                || (talkerAddrs[i] == myAddr))
			{
				continue;
			}

			ClientInfo ci = (ClientInfo) clients.get(talkerAddrs[i]);

			if (ci != null)
			{
				if (talkerCnt < 1)
				{
					firstTalkerName = ci.getDisplayName();
				}

				talkerCnt++;
			}
		}

		if (talkerCnt < 1)
		{
			talkerDesc = null;
		}
		else if (talkerCnt == 1)
		{
			talkerDesc = firstTalkerName;
		}
		else
		{
			talkerDesc = i18n.getString("AudioBean.multipleTalkersDesc");
		}

		// Update the module display annotation:
		((ModuleAdapter)module).getApplication().setModuleDisplayAnnotation(
		    module, (talkerDesc == null) ? null : "- " + talkerDesc);
		
		// If capturing attendee data then update the feed title:
		if (AttendeeService.isCapturingData() && (attendeeServer != null))
		{
			attendeeServer.setTitle(talkerDesc);
		}
	}

	/**
	 * Find the volume level of the audio samples as half the difference
	 * between the largest and the smallest sample.
	 *
	 * @param  samples is an array of L16 samples.
	 *
	 * @return  the volume level.
	 */
	public static int volumeLevel (short[] samples)
	{
		// Find the range of the L16 signal.
		int maxSamp = samples[0];
		int minSamp = samples[0];

		for (int i = 1; i < samples.length; i++)
		{
			int samp = samples[i];

			if (maxSamp < samp)
			{
				maxSamp = samp;
			}

			if (minSamp > samp)
			{
				minSamp = samp;
			}
		}

		// Half the peak-to-peak range of the buffer, from 0 to 32767. For example, samples
		// spanning -1000 to 3000 give 2000, which is not below NONSILENCE_THRESHOLD. An empty
		// array throws.
		return (maxSamp - minSamp) / 2;
	}

	/**
	 * Determine whether one or more of the specified clients are not in a
	 * quiescent state.
	 *
	 * @param  who is a list of clients to test for quiescence.
	 *
	 * @return  true if a client of the local client's group has a stored
	 *   non-normal status.
	 */
	private boolean waitForClients (ClientInfo[] who)
	{
		boolean continueToMute = false;
		ClientInfo clientInfo = clients.getMyClient();
		short group = clientInfo.getGroupID();

		for (int i = 0; i < who.length; i++)
		{
			ClientInfo ci = who[i];
			Short status = (Short) participantStatus.get(ci);

			// Only clients in the local client's group count. A client that never sent a status
			// counts as quiescent.
			if ((ci.getGroupID() == group) && (status != null)
			                && (status.shortValue() != 0))
			{
				continueToMute = true;
				break;
			}
		}

		return continueToMute;
	}

	/**
	 * Write compressed samples to the outgoing save stream, closing it on
	 * error.
	 *
	 * @param compressedSamples is the audio content.
	 */
	private void writeOutgoingSaveFile (byte[] compressedSamples)
	{
		if (outgoingSaveStrm != null)
		{
			try
			{
				outgoingSaveStrm.write(compressedSamples);
			}
			catch (Throwable t)
			{
				// A write failure closes the stream and stops saving for the rest of this talk
				// spurt.
				Debug.error(this, "onTransmit", "Cannot write to outgoing audio file:\n" + t);

				try
				{
					outgoingSaveStrm.close();
				}
				catch (Throwable t2)
				{
				}

				outgoingSaveStrm = null;
			}
		}
	}
	
}
