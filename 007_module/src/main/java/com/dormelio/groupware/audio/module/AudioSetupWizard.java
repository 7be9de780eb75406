package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.ecelp.ECELPCodec;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Resource;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The wizard that guides the user through initial setup of the audio facilities. Prerecorded audio is first played and the user
 * requested to verify playback is occurring. If not, simple diagnostic information is presented and another opportunity to
 * successfully play audio is provided. Next, the mike (audio recorder) is activated and the user requested to verify whether or
 * not recording is occurring. If not, simple diagnostic information is presented and another opportunity to successfully record
 * is provided.
 * 
 */
public class AudioSetupWizard extends EasyDialog implements InputListener
{
	/**
	 * State machine events and state machine states
	 */
	private static final int EV_MIKE_SAMPLES = 0;
	private static final int EV_MIKE_STARTED = 1;
	private static final int EV_MIKE_STOPPED = 2;
	private static final int EV_PLAYING_DONE = 3;
	private static final int EV_START_PLAYING = 4;
	private static final int EV_START_RECORDING = 5;
	private static final int EV_START_REPLAYING = 6;
	private static final int EV_STOP_PLAYING = 7;
	private static final int EV_STOP_RECORDING = 8;
	private static final int EV_STOP_REPLAYING = 9;
	private static final int EV_TERMINATE = 10;
	private static final int EV_TIMEOUT = 11;
	private static final String[] DECODE_EVENT = new String[] {
			"EV_MIKE_SAMPLES", "EV_MIKE_STARTED", "EV_MIKE_STOPPED", "EV_PLAYING_DONE", "EV_START_PLAYING",
			"EV_START_RECORDING", "EV_START_REPLAYING", "EV_STOP_PLAYING", "EV_STOP_RECORDING",
			"EV_STOP_REPLAYING", "EV_TERMINATE", "EV_TIMEOUT" };

	private static final int ST_IDLE = 0;
	private static final int ST_AWAITING_MIKE = 1;
	private static final int ST_PLAYING = 2;
	private static final int ST_RECORDING = 3;
	private static final int ST_RELEASING_MIKE = 4;
	private static final int ST_REPLAYING = 5;
	private static final String[] DECODE_STATE = new String[] {
			"ST_IDLE", "ST_AWAITING_MIKE", "ST_PLAYING", "ST_RECORDING", "ST_RELEASING_MIKE", "ST_REPLAYING" };

	/**
	 * localizer
	 */
	private static I18n i18n = new I18n(AudioSetupWizard.class);

	/*
	 * localizer constants
	 */
	private static final String CANCEL_BTN_LABEL = i18n.getString("AudioSetupWizard.cancelBtnLabel");
	private static final String NO_BTN_LABEL = i18n.getString("AudioSetupWizard.noBtnLabel");
	private static final String OK_BTN_LABEL = i18n.getString("AudioSetupWizard.okBtnLabel");
	private static final ImageIcon PLAY_BTN_ICON = i18n.getIcon("AudioSetupWizard.playBtnIcon");
	private static final String PLAY_BTN_LABEL = i18n.getString("AudioSetupWizard.playBtnLabel");
	private static final ImageIcon RECORD_BTN_ICON = i18n.getIcon("AudioSetupWizard.recordBtnIcon");
	static final String RECORD_BTN_LABEL = i18n.getString("AudioSetupWizard.recordBtnLabel");
	private static final String RECORD_BTN_WAIT_LABEL = i18n.getString("AudioSetupWizard.recordBtnWaitLabel");
	private static final ImageIcon StopBtnIcon = i18n.getIcon("AudioSetupWizard.stopBtnIcon");
	private static final String STOP_BTN_LABEL = i18n.getString("AudioSetupWizard.stopBtnLabel");
	private static final String TRY_AGAIN_BTN_LABEL = i18n.getString("AudioSetupWizard.tryAgainBtnLabel");
	private static final String YES_BTN_LABEL = i18n.getString("AudioSetupWizard.yesBtnLabel");

	/**
	 * constants
	 */
	private static final int EVENT_HIST_LEN = 100; // number of event history entries retained
	private static final long LOAD_TIME = Platform.currentTimeMillis(); // base time for event history
	private static final int MAX_MIKE_WAIT_MILLIS = 5000; // maximum time to wait for mike request/release
	private static final int MAX_RECORD_MILLIS = 10000; // maximum time allowed for recording
	/**
	 * 8 samples per ms is 8000 samples per second. Playback pacing and the completion time are
	 * both derived from this.
	 */
	private static final int SAMPS_PER_MILLI = 8; // audio samples per milli-second (nominal)
	private static final int SPKR_CHN = 0; // speaker channel
	private static final int WATCHDOG_DELAY = 5000; // initial watchdog delay

	/**
	 * instance variables
	 */
	private volatile int msgNumber = 1; // unique number for various messages
	private volatile boolean playTimerTaskActive = false; // true if playTimerTask() active
	private volatile boolean terminating = false; // set when terminate sequence is in progress
	private volatile boolean timedOutReleasingMike = false; // set if timeout occurred releasing mike
	private volatile boolean timedOutRequestingMike = false; // set if timeout occurred requesting mike
	private boolean acceptLateMikeSamples = false; // set if we should accept samples following mike stop
	private LinkedList audioQueue = new LinkedList(); // the audio queue
	private LinkedList buttonList = new LinkedList(); // list of wizard buttons
	private CardLayout cardLayout; // the content panel layout
	ECELPCodec codec = new ECELPCodec(); // the codec used to encode and decode audio
	private Container content; // the content panel
	private AudioEngine engine = null; // the audio engine in use
	private int eventHistCnt = 0; // the total number of states/events
	private int[] eventHistEvents = new int[EVENT_HIST_LEN];// the most recent events (ring buffer)
	private int[] eventHistStates = new int[EVENT_HIST_LEN];// the states prior to each event (ring buffer)
	private long[] eventHistTimes = new long[EVENT_HIST_LEN];// time at which each state/event occurred
	/**
	 * true means the next EV_TIMEOUT is dropped. It is set when the watchdog is cancelled and
	 * cleared when it is armed.
	 */
	private boolean ignoreTimeOut = false; // set if time-out processing should be suppressed
	private int mikeFinalGain = 0; // mike gain restored when the wizard closes
	private JSlider mikeGainSlider = null; // slider controlling mike gain
	private VUMeter mikeVUMeter = null; // mike level VUMeter
	private JCheckBox muteWhenTalkingChkBox = null; // the mute when talking checkbox
	private Frame parent = null; // the parent Frame
	private boolean playComplete = true; // set when playback completes
	private int playSampleCnt = 0; // number of samples played back
	JToggleButton playStartBtn = null; // wizard Play start button
	private long playStartTime = 0; // millis when playback started
	JButton playStopBtn = null; // wizard Play stop button
	private LightweightTimer playTimer = null; // repeating timer that provides periodic play service
	private Dimension preferredBtnSize = new Dimension( 0, 0 ); // max width & height of all wizard buttons
	JToggleButton recordStartBtn = null; // wizard Record start button
	JButton recordStopBtn = null; // wizard Record stop button
	JToggleButton replayStartBtn = null; // wizard Replay start button
	JButton replayStopBtn = null; // wizard Replay stop button
	private LinkedList setupAudio = null; // the setup audio played to the user
	private int spkrFinalVol = 0; // speaker volume restored when the wizard closes
	private JSlider spkrVolSlider = null; // slider controlling speaker volume
	SpkrVUMeter spkrVUMeter = null; // speaker level VUMeter
	private JLabel spkrTitle = null; // the speaker control label
	private JLabel mikeTitle = null; // the mike control label
	private int state = ST_IDLE; // the current state machine state
	private Object stateLock = new Object(); // the state machine lock
	private LightweightTimer watchdogTimer = null; // activated to handle stalls

	/**
	 * Constructs an instance of the <code>AudioSetupWizard</code> class.
	 * 
	 * @param parent
	 *          the parent frame
	 */
	public AudioSetupWizard(Frame parent){
		super(parent, i18n.getString("AudioSetupWizard.title"));
		this.parent = parent;

		/*
		 * create the top-level JPanel with card layout manager
		 */
		content = new JPanel();
		cardLayout = new CardLayout();
		content.setLayout(cardLayout);
		setContent(content);

		/*
		 * populate the top-level JPanel with the defined cards
		 */
		content.add(createPlayCard(), "Play");
		content.add(createCheckPlayCard(), "CheckPlay");
		content.add(createHelpPlayCard(), "HelpPlay");
		content.add(createRecordCard(), "Record");
		content.add(createReplayCard(), "Replay");
		content.add(createCheckReplayCard(), "CheckReplay");
		content.add(createHelpRecordCard(), "HelpRecord");
		content.add(createMuteWhenTalkingCard(), "MuteWhenTalking");
		content.add(createFinaleCard(), "Finale");

		/*
		 * set the preferred size of all wizard buttons to the max width and height of all buttons
		 */
		for(Iterator i = buttonList.iterator(); i.hasNext(); ){
			// Every button gets the same Dimension: the largest width and height seen over all
			// cards. This loop must run after all the cards are created.
			AbstractButton button = (AbstractButton)i.next();
			button.setPreferredSize(preferredBtnSize);
		}

		/*
		 * set the preferred (and maximum) size of the speaker controls to two button widths
		 */
		int preferredWidth = 2 * preferredBtnSize.width;
		// The speaker and mike controls are sized to two button widths. Setting the maximum too
		// stops BoxLayout from stretching them across the card.
		Dimension prefSize = new Dimension(preferredWidth, spkrTitle.getPreferredSize().height);
		spkrTitle.setPreferredSize(prefSize);
		spkrTitle.setMaximumSize(prefSize);
		prefSize = new Dimension(preferredWidth, spkrVolSlider.getPreferredSize().height);
		spkrVolSlider.setPreferredSize(prefSize);
		spkrVolSlider.setMaximumSize(prefSize);
		prefSize = new Dimension(preferredWidth, spkrVUMeter.getPreferredSize().height);
		spkrVUMeter.setPreferredSize(prefSize);
		spkrVUMeter.setMaximumSize(prefSize);

		/*
		 * set the preferred (and maximum) size of the mike controls to two button widths
		 */
		prefSize = new Dimension(preferredWidth, mikeTitle.getPreferredSize().height);
		mikeTitle.setPreferredSize(prefSize);
		mikeTitle.setMaximumSize(prefSize);
		prefSize = new Dimension(preferredWidth, mikeGainSlider.getPreferredSize().height);
		mikeGainSlider.setPreferredSize(prefSize);
		mikeGainSlider.setMaximumSize(prefSize);
		prefSize = new Dimension(preferredWidth, mikeVUMeter.getPreferredSize().height);
		mikeVUMeter.setPreferredSize(prefSize);
		mikeVUMeter.setMaximumSize(prefSize);

		/*
		 * take control of the windows close process
		 */
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		// Closing the window is routed through the state machine, so playback or an open mike is
		// shut down before the dialog hides.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				updateState(EV_TERMINATE, null);
			}
		});

		/*
		 * handle keyboard ESC key as close request
		 */
		getRootPane().registerKeyboardAction(new ActionListener(){
			// Esc takes the same path as closing the window.
			public void actionPerformed(ActionEvent e){
				updateState(EV_TERMINATE, null);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		/*
		 * create the play timer task timer
		 */
		playTimer = new LightweightTimer(new Runnable(){
			public void run(){ 
				playTimerTask();
			}
		});

		/*
		 * create the watchdog timer
		 */
		watchdogTimer = new LightweightTimer(new Runnable(){
			public void run(){ 
				updateState(EV_TIMEOUT, null);
			}
		});
	}

	/**
	 * Creates the central panel included in all cards.
	 */
	private JPanel createCenterPanel()
	{
		JPanel panel = new JPanel();
		panel.setBorder( new TitledBorder( "" ) );
		return panel;
	}

	/**
	 * Creates the button panel included in all cards.
	 */
	private JPanel createButtonPanel()
	{
		JPanel panel = new JPanel( new FlowLayout( FlowLayout.CENTER, 6, 10 ) );
		panel.setBorder( new TitledBorder( "" ) );
		return panel;
	}

	/**
	 * Creates a panel containing the specified message text centered within it.
	 * 
	 * @param labelI18nTag
	 *          the i18n tag identifying the message
	 */
	private JPanel createCenteredLabel(String labelI18nTag)
	{
		JLabel label = new JLabel( i18n.getString( labelI18nTag ), SwingConstants.CENTER );
		JPanel panel = new JPanel( new BorderLayout( 0, 0 ) );
		panel.add( label, BorderLayout.CENTER );
		return panel;
	}

	/**
	 * Creates the check play audio card.
	 */
	private JPanel createCheckPlayCard()
	{
		JPanel checkPlayCard = new JPanel();
		checkPlayCard.setLayout( new BorderLayout( 0, 6 ) );
		checkPlayCard.add( createCenteredLabel( "AudioSetupWizard.checkPlayTitle" ), BorderLayout.NORTH );

		JPanel body = createCenterPanel();
		checkPlayCard.add( body, BorderLayout.CENTER );
		body.setLayout( new BoxLayout( body, BoxLayout.Y_AXIS ) );

		JPanel buttonPanel = createButtonPanel();
		checkPlayCard.add( buttonPanel, BorderLayout.SOUTH );

		JPanel text = createTextPanel( "AudioSetupWizard.checkPlayText" );
		body.add( text );

		final JButton yesBtn = new JButton( YES_BTN_LABEL );
		buttonPanel.add( yesBtn );
		buttonList.add( yesBtn );
		updatePreferredBtnSize( yesBtn );

		yesBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The slider value is kept as the final speaker volume only after the user
				// confirms they heard the audio.
				spkrFinalVol = spkrVolSlider.getValue();
				// The level meter is cleared before the Record card so that a reading from a
				// previous attempt is not shown.
				mikeVUMeter.setValue( 0 );
				showCard( "Record" );
			}
		} );

		JButton noBtn = new JButton( NO_BTN_LABEL );
		buttonPanel.add( noBtn );
		buttonList.add( noBtn );
		updatePreferredBtnSize( noBtn );

		noBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showCard( "HelpPlay" );
			}
		} );

		checkPlayCard.addComponentListener( new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				yesBtn.requestFocus();
			}
		} );

		return checkPlayCard;
	}

	/**
	 * Creates the check replay audio card.
	 */
	private JPanel createCheckReplayCard()
	{
		JPanel checkReplayCard = new JPanel();
		checkReplayCard.setLayout( new BorderLayout( 0, 6 ) );
		checkReplayCard.add( createCenteredLabel( "AudioSetupWizard.checkReplayTitle" ), BorderLayout.NORTH );

		JPanel body = createCenterPanel();
		checkReplayCard.add( body, BorderLayout.CENTER );
		body.setLayout( new BoxLayout( body, BoxLayout.Y_AXIS ) );

		JPanel buttonPanel = createButtonPanel();
		checkReplayCard.add( buttonPanel, BorderLayout.SOUTH );

		JPanel text = createTextPanel( "AudioSetupWizard.checkReplayText" );
		body.add( text );

		final JButton yesBtn = new JButton( YES_BTN_LABEL );
		buttonPanel.add( yesBtn );
		buttonList.add( yesBtn );
		updatePreferredBtnSize( yesBtn );

		yesBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The mike gain is kept only once the user confirms the replay was heard.
				mikeFinalGain = mikeGainSlider.getValue();
				showCard( "MuteWhenTalking" );
			}
		} );

		JButton noBtn = new JButton( NO_BTN_LABEL );
		buttonPanel.add( noBtn );
		buttonList.add( noBtn );
		updatePreferredBtnSize( noBtn );

		noBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showCard( "HelpRecord" );
			}
		} );

		checkReplayCard.addComponentListener( new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				yesBtn.requestFocus();
			}
		} );

		return checkReplayCard;
	}

	/**
	 * Creates the Finale card.
	 */
	private JPanel createFinaleCard()
	{
		JPanel finaleCard = new JPanel();
		finaleCard.setLayout( new BorderLayout( 0, 6 ) );
		finaleCard.add( createCenteredLabel( "AudioSetupWizard.finaleTitle" ), BorderLayout.NORTH );

		JPanel body = createCenterPanel();
		finaleCard.add( body, BorderLayout.CENTER );
		body.setLayout( new BoxLayout( body, BoxLayout.Y_AXIS ) );

		JPanel buttonPanel = createButtonPanel();
		finaleCard.add( buttonPanel, BorderLayout.SOUTH );

		JPanel text = createTextPanel( "AudioSetupWizard.finaleText" );
		body.add( text );

		final JButton okBtn = new JButton( OK_BTN_LABEL );
		buttonPanel.add( okBtn );
		buttonList.add( okBtn );
		updatePreferredBtnSize( okBtn );

		okBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible( false );
			}
		} );

		finaleCard.addComponentListener( new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				okBtn.requestFocus();
			}
		} );

		return finaleCard;
	}

	/**
	 * Creates the help play audio failed card.
	 */
	private JPanel createHelpPlayCard()
	{
		JPanel helpPlayCard = new JPanel();
		helpPlayCard.setLayout( new BorderLayout( 0, 6 ) );
		helpPlayCard.add( createCenteredLabel( "AudioSetupWizard.helpPlayTitle" ), BorderLayout.NORTH );

		JPanel body = createCenterPanel();
		helpPlayCard.add( body, BorderLayout.CENTER );
		body.setLayout( new BoxLayout( body, BoxLayout.Y_AXIS ) );

		JPanel buttonPanel = createButtonPanel();
		helpPlayCard.add( buttonPanel, BorderLayout.SOUTH );

		JPanel text = createTextPanel( "AudioSetupWizard.helpPlayText" );
		body.add( text );

		final JButton tryAgainBtn = new JButton( TRY_AGAIN_BTN_LABEL );
		buttonPanel.add( tryAgainBtn );
		buttonList.add( tryAgainBtn );
		updatePreferredBtnSize( tryAgainBtn );

		tryAgainBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				showCard( "Play" );
			}
		} );

		JButton cancelBtn = new JButton( CANCEL_BTN_LABEL );
		buttonPanel.add( cancelBtn );
		buttonList.add( cancelBtn );
		updatePreferredBtnSize( cancelBtn );

		cancelBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// If playback is still draining, the dialog hides only after EV_PLAYING_DONE.
				updateState( EV_TERMINATE, null );
			}
		} );

		helpPlayCard.addComponentListener( new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				tryAgainBtn.requestFocus();
			}
		} );

		return helpPlayCard;
	}

	/**
	 * Creates the help record audio failed card.
	 */
	private JPanel createHelpRecordCard()
	{
		JPanel helpRecordCard = new JPanel();
		helpRecordCard.setLayout( new BorderLayout( 0, 6 ) );
		helpRecordCard.add( createCenteredLabel( "AudioSetupWizard.helpRecordTitle" ), BorderLayout.NORTH );

		JPanel body = createCenterPanel();
		helpRecordCard.add( body, BorderLayout.CENTER );
		body.setLayout( new BoxLayout( body, BoxLayout.Y_AXIS ) );

		JPanel buttonPanel = createButtonPanel();
		helpRecordCard.add( buttonPanel, BorderLayout.SOUTH );

		JPanel text = createTextPanel( "AudioSetupWizard.helpRecordText" );
		body.add( text );

		final JButton tryAgainBtn = new JButton( TRY_AGAIN_BTN_LABEL );
		buttonPanel.add( tryAgainBtn );
		buttonList.add( tryAgainBtn );
		updatePreferredBtnSize( tryAgainBtn );

		tryAgainBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				mikeVUMeter.setValue( 0 );
				showCard( "Record" );
			}
		} );

		JButton cancelBtn = new JButton( CANCEL_BTN_LABEL );
		buttonPanel.add( cancelBtn );
		buttonList.add( cancelBtn );
		updatePreferredBtnSize( cancelBtn );

		cancelBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				updateState( EV_TERMINATE, null );
			}
		} );

		helpRecordCard.addComponentListener( new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				tryAgainBtn.requestFocus();
			}
		} );

		return helpRecordCard;
	}

	/**
	 * Creates the mute when talking card.
	 */
	private JPanel createMuteWhenTalkingCard()
	{
		JPanel muteWhenTalkingCard = new JPanel();
		muteWhenTalkingCard.setLayout( new BorderLayout( 0, 6 ) );
		muteWhenTalkingCard.add( createCenteredLabel( "AudioSetupWizard.muteWhenTalkingTitle" ), BorderLayout.NORTH );

		JPanel body = createCenterPanel();
		body.setLayout( new BoxLayout( body, BoxLayout.Y_AXIS ) );
		muteWhenTalkingCard.add( body, BorderLayout.CENTER );

		JPanel buttonPanel = createButtonPanel();
		muteWhenTalkingCard.add( buttonPanel, BorderLayout.SOUTH );

		JPanel text = createTextPanel( "AudioBean.muteWhenTalkingMsg" );
		body.add( text );

		muteWhenTalkingChkBox = new JCheckBox( i18n.getString( "AudioBean.muteWhenTalking" ) );
		muteWhenTalkingChkBox.setAlignmentX( Component.CENTER_ALIGNMENT );
		body.add( Box.createGlue() );
		body.add( muteWhenTalkingChkBox );
		body.add( Box.createGlue() );

		final JButton okBtn = new JButton( OK_BTN_LABEL );
		buttonPanel.add( okBtn );
		buttonList.add( okBtn );
		updatePreferredBtnSize( okBtn );

		okBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The choice is applied only to engines that support full duplex, matching the
				// disabled checkbox otherwise.
				if( engine.supportsFullDuplex() ) {
					engine.setMuteWhenTalking( muteWhenTalkingChkBox.isSelected() );
				}

				showCard( "Finale" );
			}
		} );

		muteWhenTalkingCard.addComponentListener( new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				okBtn.requestFocus();
			}
		} );

		return muteWhenTalkingCard;
	}

	/**
	 * Creates the play audio card.
	 */
	private JPanel createPlayCard()
	{
		JPanel playCard = new JPanel();
		playCard.setLayout( new BorderLayout( 0, 6 ) );
		playCard.add( createCenteredLabel( "AudioSetupWizard.playTitle" ), BorderLayout.NORTH );

		JPanel body = createCenterPanel();
		body.setLayout( new BoxLayout( body, BoxLayout.Y_AXIS ) );
		playCard.add( body, BorderLayout.CENTER );

		JPanel buttonPanel = createButtonPanel();
		playCard.add( buttonPanel, BorderLayout.SOUTH );

		JPanel text = createTextPanel( "AudioSetupWizard.playText" );
		body.add( text );

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout( new BoxLayout( controlPanel, BoxLayout.Y_AXIS ) );

		spkrTitle = new JLabel( i18n.getString( "AudioBean.speakerBorder" ), SwingConstants.CENTER );
		spkrTitle.setAlignmentX( Component.CENTER_ALIGNMENT );
		controlPanel.add( spkrTitle );
		controlPanel.add( Box.createVerticalStrut( 6 ) );

		spkrVUMeter = new SpkrVUMeter( 1 );
		controlPanel.add( spkrVUMeter );
		// 32768 is the largest magnitude of a 16-bit sample.
		spkrVUMeter.setRange( 32768 );
		controlPanel.add( Box.createVerticalStrut( 6 ) );

		spkrVolSlider = new JSlider();
		controlPanel.add( spkrVolSlider );

		spkrVolSlider.addChangeListener( new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				engine.setSpkrVolume( spkrVolSlider.getValue() );
			}
		} );

		body.add( Box.createGlue() );
		body.add( controlPanel );
		body.add( Box.createGlue() );

		playStartBtn = new JToggleButton( PLAY_BTN_LABEL );
		buttonPanel.add( playStartBtn );
		buttonList.add( playStartBtn );
		playStartBtn.setIcon( PLAY_BTN_ICON );
		updatePreferredBtnSize( playStartBtn );

		playStartBtn.addItemListener( new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// Item events fire on deselection too, including the reset on card show. Only
				// selection starts playback, and disabling the button first blocks a second start.
				if( playStartBtn.isSelected() ) {
					playStartBtn.setEnabled( false );
					updateState( EV_START_PLAYING, null );
					playStopBtn.setEnabled( true );
					playStopBtn.requestFocus();
				}
			}
		} );

		playStopBtn = new JButton( STOP_BTN_LABEL );
		buttonPanel.add( playStopBtn );
		buttonList.add( playStopBtn );
		playStopBtn.setIcon( StopBtnIcon );
		updatePreferredBtnSize( playStopBtn );

		playStopBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				playStopBtn.setEnabled( false );
				updateState( EV_STOP_PLAYING, null );
			}
		} );

		playCard.addComponentListener( new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				// This is called each time the card is shown, so a repeat attempt starts with Play
				// enabled and Stop disabled.
				playStartBtn.setSelected( false );
				playStartBtn.setEnabled( true );
				playStopBtn.setEnabled( false );
				playStartBtn.requestFocus();
			}
		} );

		return playCard;
	}

	/**
	 * Creates the record audio card.
	 */
	private JPanel createRecordCard()
	{
		JPanel recordCard = new JPanel();
		recordCard.setLayout( new BorderLayout( 0, 6 ) );
		recordCard.add( createCenteredLabel( "AudioSetupWizard.recordTitle" ), BorderLayout.NORTH );

		JPanel body = createCenterPanel();
		recordCard.add( body, BorderLayout.CENTER );
		body.setLayout( new BoxLayout( body, BoxLayout.Y_AXIS ) );

		JPanel buttonPanel = createButtonPanel();
		recordCard.add( buttonPanel, BorderLayout.SOUTH );

		JPanel recordCardText = createTextPanel( "AudioSetupWizard.recordText" );
		body.add( recordCardText );

		JPanel controlPanel = new JPanel();
		controlPanel.setLayout( new BoxLayout( controlPanel, BoxLayout.Y_AXIS ) );

		mikeTitle = new JLabel( i18n.getString( "AudioBean.mikeBorder" ), SwingConstants.CENTER );
		mikeTitle.setAlignmentX( Component.CENTER_ALIGNMENT );
		controlPanel.add( mikeTitle );
		controlPanel.add( Box.createVerticalStrut( 6 ) );

		mikeVUMeter = new VUMeter();
		controlPanel.add( mikeVUMeter );
		mikeVUMeter.setRange( 32768 );
		controlPanel.add( Box.createVerticalStrut( 6 ) );

		mikeGainSlider = new JSlider();
		controlPanel.add( mikeGainSlider );

		mikeGainSlider.addChangeListener( new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				engine.setMikeGain( mikeGainSlider.getValue() );
			}
		} );

		body.add( Box.createGlue() );
		body.add( controlPanel );
		body.add( Box.createGlue() );

		recordStartBtn = new JToggleButton( RECORD_BTN_LABEL );
		buttonPanel.add( recordStartBtn );
		buttonList.add( recordStartBtn );
		recordStartBtn.setIcon( RECORD_BTN_ICON );
		updatePreferredBtnSize( recordStartBtn );

		recordStartBtn.addItemListener( new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if( recordStartBtn.isSelected() ) {
					recordStartBtn.setEnabled( false );
					// The Stop button stays disabled until EV_MIKE_STARTED grants the mike. The
					// wait label is replaced at that point.
					recordStartBtn.setText( RECORD_BTN_WAIT_LABEL );
					updateState( EV_START_RECORDING, null );
				}
			}
		} );

		recordStopBtn = new JButton( STOP_BTN_LABEL );
		buttonPanel.add( recordStopBtn );
		buttonList.add( recordStopBtn );
		recordStopBtn.setIcon( StopBtnIcon );
		updatePreferredBtnSize( recordStopBtn );

		recordStopBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				recordStopBtn.setEnabled( false );
				updateState( EV_STOP_RECORDING, null );
			}
		} );

		recordCard.addComponentListener( new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				// Restores the Record label, which may have been left on the wait text by a failed
				// or timed-out request.
				recordStartBtn.setSelected( false );
				recordStartBtn.setText( RECORD_BTN_LABEL );
				recordStartBtn.setEnabled( true );
				recordStopBtn.setEnabled( false );
				recordStartBtn.requestFocus();
			}
		} );

		return recordCard;
	}

	/**
	 * Creates the replay audio card.
	 */
	private JPanel createReplayCard()
	{
		JPanel replayCard = new JPanel();
		replayCard.setLayout( new BorderLayout( 0, 6 ) );
		replayCard.add( createCenteredLabel( "AudioSetupWizard.replayTitle" ), BorderLayout.NORTH );

		JPanel body = createCenterPanel();
		replayCard.add( body, BorderLayout.CENTER );
		body.setLayout( new BoxLayout( body, BoxLayout.Y_AXIS ) );

		JPanel buttonPanel = createButtonPanel();
		replayCard.add( buttonPanel, BorderLayout.SOUTH );

		JPanel text = createTextPanel( "AudioSetupWizard.replayText" );
		body.add( text );

		replayStartBtn = new JToggleButton( PLAY_BTN_LABEL );
		buttonPanel.add( replayStartBtn );
		buttonList.add( replayStartBtn );
		replayStartBtn.setIcon( PLAY_BTN_ICON );
		updatePreferredBtnSize( replayStartBtn );

		replayStartBtn.addItemListener( new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if( replayStartBtn.isSelected() ) {
					replayStartBtn.setEnabled( false );
					updateState( EV_START_REPLAYING, null );
					replayStopBtn.setEnabled( true );
					replayStopBtn.requestFocus();
				}
			}
		} );

		replayStopBtn = new JButton( STOP_BTN_LABEL );
		buttonPanel.add( replayStopBtn );
		buttonList.add( replayStopBtn );
		replayStopBtn.setIcon( StopBtnIcon );
		updatePreferredBtnSize( replayStopBtn );

		replayStopBtn.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				replayStopBtn.setEnabled( false );
				updateState( EV_STOP_REPLAYING, null );
			}
		} );

		replayCard.addComponentListener( new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				replayStartBtn.setSelected( false );
				replayStartBtn.setEnabled( true );
				replayStopBtn.setEnabled( false );
				replayStartBtn.requestFocus();
			}
		} );

		return replayCard;
	}

	/**
	 * Creates a panel containing the specified message text.
	 * 
	 * @param textI18nTag
	 *          the i18n tag identifying the message text
	 */
	private JPanel createTextPanel(String textI18nTag)
	{
		MultilineLabel label = new MultilineLabel( i18n.getString( textI18nTag ) );
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
		innerPanel.add( label );

		JPanel outerPanel = new JPanel();
		outerPanel.setLayout( new BoxLayout( outerPanel, BoxLayout.Y_AXIS ) );
		outerPanel.add( Box.createGlue() );
		outerPanel.add( innerPanel );
		outerPanel.add( Box.createGlue() );

		return outerPanel;
	}

	/**
	 * Formats a history of recent events and the states in which they occurred.
	 */
	private String formatEventHistory()
	{
		String msg = "Recent Event History:\n";
		int oldestIdx = 0;
		long prevTime = 0;
		int retainedCnt = eventHistCnt;

		// Once the ring has wrapped, the oldest entry is the next slot to be overwritten. For
		// example, with 105 events, index 5 is the oldest and 100 entries are listed.
		if( retainedCnt > EVENT_HIST_LEN ) {
			oldestIdx = eventHistCnt % EVENT_HIST_LEN;
			retainedCnt = EVENT_HIST_LEN;
		}

		int histIdx = oldestIdx;

		for( int retainedIdx = 0; retainedIdx < retainedCnt; retainedIdx++ ) {
			msg += "  ";

			if( retainedIdx == 0 ) {
				// The first line shows milliseconds since class load. Each later line shows the
				// gap since the previous entry.
				msg += (eventHistTimes[histIdx] - LOAD_TIME);
			} else {
				msg += ("+" + (eventHistTimes[histIdx] - prevTime));
			}

			msg += (": " + getEventName( eventHistEvents[histIdx] ) + " in "
					+ getStateName( eventHistStates[histIdx] ) + "\n");
			prevTime = eventHistTimes[histIdx];
			histIdx = (histIdx + 1) % EVENT_HIST_LEN;
		}

		return msg;
	}

	/**
	 * Flushes the audio queue following an audio stop event.
	 */
	private void flushAudioQueue()
	{
		Debug.lockEnter( this, "flushAudioQueue", "audioQueue", audioQueue );

		synchronized( audioQueue ) {
			audioQueue.clear();
		}

		Debug.lockLeave( this, "flushAudioQueue", "audioQueue", audioQueue );
	}

	/**
	 * Returns the event name for a given event code.
	 * 
	 * @param event
	 *          the event code
	 */
	private String getEventName(int event)
	{
		// Out-of-range codes are named by their number, so the history listing never fails on a
		// bad entry.
		return ((event >= 0) && (event < DECODE_EVENT.length)) ? DECODE_EVENT[event] : ("Event #" + event);
	}

	/**
	 * Returns the state name for a given state code.
	 * 
	 * @param state
	 *          the state code
	 */
	private String getStateName(int state)
	{
		return ((state >= 0) && (state < DECODE_STATE.length)) ? DECODE_STATE[state] : ("State #" + state);
	}

	/**
	 * Loads the setup audio into the audio queue. The prerecorded audio is read only once and kept for later plays.
	 */
	private void loadSetupAudio()
	{
		final byte ECELP_DATA_FMT = 1;
		final int ECELP_ENCODE_FRAME_SIZE = 18;
		final int ECELP_FRAME_MILLIS = 24;

		// The resource is read and split only once, on first use. If loading fails, the list stays
		// empty and is never retried, so every later play ends about 500 ms after it starts.
		if( setupAudio == null ) {
			setupAudio = new LinkedList();

			try {
				byte[] audio = new Resource( this, i18n.getString( "AudioSetupWizard.setupAudio" ) ).load();

				if( audio == null ) {
					throw new RuntimeException( "Cannot find setup prerecorded audio" );
				}

				// ten codec frames per piece
				final int MaxPieceSize = ECELP_ENCODE_FRAME_SIZE * 10;

				// This splits the data into pieces of ten 18-byte codec frames (180 bytes). The
				// last piece may be shorter; for example, 1000 bytes gives five 180-byte pieces
				// and one of 100.
				for( int i = 0; i < audio.length; i += MaxPieceSize ) {
					int pieceSize = audio.length - i;

					if( pieceSize > MaxPieceSize ) {
						pieceSize = MaxPieceSize;
					}

					byte[] piece = new byte[pieceSize];
					System.arraycopy( audio, i, piece, 0, pieceSize );
					setupAudio.addLast( piece );
				}
			} catch( Throwable t ) {
				Debug.exception( this, "loadSetupAudio", t, false );
			}
		}

		// The queue is refilled with the same piece arrays each time. The queue gets rebuilt on
		// each play, and the byte arrays are not copied.
		audioQueue.clear();

		for( Iterator i = setupAudio.iterator(); i.hasNext(); ) {
			audioQueue.addLast( i.next() );
		}
	}

	/**
	 * Handles an InputEvent from the engine.
	 * 
	 * @param ie
	 *          the input event
	 */
	public void onInput(InputEvent ie)
	{
		// Only these three kinds are expected from the engine. Any other kind is logged and
		// ignored.
		switch( ie.getKind() ) {
			case 3: // mike samples available
				updateState( EV_MIKE_SAMPLES, ie );
				break;

			case 4: // mike input started
				updateState( EV_MIKE_STARTED, ie );
				break;

			case 5: // mike input stopped
				updateState( EV_MIKE_STOPPED, ie );
				break;

			default:
				String msg = "Invalid InputEvent kind: " + ie.getKind();
				Debug.exception( this, "onInput", new RuntimeException( msg ), false );
				break;
		}
	}

	/**
	 * Plays the audio that is currently in the audio queue.
	 */
	private void playAudioQueue()
	{
		// The play state is reset and the engine's pending output is flushed before the 150 ms
		// timer starts. This keeps earlier output from counting toward this play.
		playComplete = false;
		playSampleCnt = 0;
		playStartTime = 0;
		engine.flushOutput();
		playTimer.scheduleEvery( 150 );
	}

	/**
	 * This is the playAudioQueue() timer task, which is scheduled to run every 150 milliseconds. If there is audio in the queue,
	 * it is played until 500 milliseconds of samples beyond the current time has been sent. Once the queue is empty, playing is
	 * complete 500 milliseconds after the time at which the last sample should have been played. Then, a PLAYING_DONE event is
	 * sent to the FSM.
	 */
	private void playTimerTask()
	{
		// A run that finds a previous run still in progress returns without doing anything, so two
		// timer runs never decode from the queue at once.
		if( playTimerTaskActive ) {
			// don't nest calls to this method
			return;
		}

		playTimerTaskActive = true;

		Debug.lockEnter( this, "playAudioQueue", "audioQueue", audioQueue );

		// Decoded audio is sent at most 500 ms ahead of real time, at a nominal 8 samples per ms.
		// For example, 4000 samples played equals 500 ms of audio, so at start+0 the condition
		// start+500 <= now+500 still admits one more piece.
		synchronized( audioQueue ) {
			// establish playback start time
			if( playStartTime == 0 ) {
				// A start time of zero means "not yet started". playAudioQueue resets it so that
				// the first timer run stamps it, and the pacing is measured from then.
				playStartTime = Platform.currentTimeMillis();
			}

			// play samples if there is audio remaining in the audio queue
			while( !audioQueue.isEmpty() && ((playStartTime + (playSampleCnt / SAMPS_PER_MILLI)) <= (Platform.currentTimeMillis() + 500)) ) {
				byte[] ecelpData = (byte[])audioQueue.removeFirst();
				short[] samples = codec.decode( ecelpData );
				spkrVUMeter.processSamples( SPKR_CHN, samples );
				engine.playCustomSound( samples );
				playSampleCnt += samples.length;
			}

			// Playback counts as complete 500 ms after the last queued sample's nominal end. For
			// example, 24000 samples is 3000 ms, so completion comes after start+3500. An empty
			// queue from the start completes after start+500.
			if( audioQueue.isEmpty() ) {
				// if the last sample has been played, set playComplete
				playComplete = (Platform.currentTimeMillis() > (playStartTime + (playSampleCnt / SAMPS_PER_MILLI) + 500));
			}
		}

		Debug.lockLeave( this, "playAudioQueue", "audioQueue", audioQueue );

		// EV_PLAYING_DONE is the only path from ST_PLAYING or ST_REPLAYING back to ST_IDLE. Stop
		// requests just empty the queue and let this timer report completion.
		if( playComplete ) {
			playTimer.cancel();
			ignoreTimeOut = false;
			updateState( EV_PLAYING_DONE, null );
		}

		playTimerTaskActive = false;
	}

	/**
	 * Quenches the watchdog timer (if it's active).
	 */
	private void quenchWatchdog()
	{
		// Set before cancelling so that a watchdog callback already past its schedule is discarded
		// as a false time-out in updateState. startWatchdog clears the flag again.
		ignoreTimeOut = true;

		if( watchdogTimer.cancel() ) {
			stateMessage( "Watchdog timer quenched" );
		} else {
			stateMessage( "Unable to quench watchdog timer" );
		}
	}

	/**
	 * Releases the mike so that it is available for use by other devices.
	 */
	private void releaseMike()
	{
		timedOutReleasingMike = false;

		if( AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled() ) {
			// In every variant, the watchdog is armed before stopInput is called, so a release
			// that never completes still ends in EV_TIMEOUT.
			startWatchdog( MAX_MIKE_WAIT_MILLIS );
			stateMessage( "Suppressing engine.stopInput()" );
		} else if( AudioDebug.STALL_MIKE_RELEASE.isEnabled() ) {
			startWatchdog( MAX_MIKE_WAIT_MILLIS );

			// stopInput is called 100 ms after the watchdog fires, so the release always times out
			// first.
			new LightweightTimer( new Runnable()
			{
				public void run()
				{
					stateMessage( "Calling engine.stopInput()" );
					engine.stopInput();
				}
			} ).scheduleIn( MAX_MIKE_WAIT_MILLIS + 100 );
		} else if( AudioDebug.DELAY_MIKE_RELEASE.isEnabled() ) {
			// The watchdog is extended by the same 5000 ms as the delayed call, so the delayed
			// release still completes in time.
			startWatchdog( MAX_MIKE_WAIT_MILLIS + 5000 );

			new LightweightTimer( new Runnable()
			{
				public void run()
				{
					stateMessage( "Calling engine.stopInput()" );
					engine.stopInput();
				}
			} ).scheduleIn( 5000 );
		} else {
			startWatchdog( MAX_MIKE_WAIT_MILLIS );
			stateMessage( "Calling engine.stopInput()" );
			engine.stopInput();
		}
	}

	/**
	 * Requests the mike (if it's available). Once the request has been granted, recording begins.
	 */
	private void requestMike()
	{
		timedOutRequestingMike = false;

		if( AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled() ) {
			startWatchdog( MAX_MIKE_WAIT_MILLIS );
			stateMessage( "Suppressing engine.startInput()" );
		} else if( AudioDebug.DENY_MIKE_REQUEST.isEnabled() ) {
			startWatchdog( MAX_MIKE_WAIT_MILLIS );

			// A denial is faked as EV_MIKE_STOPPED after 2500 ms, which is within the 5000 ms
			// watchdog.
			new LightweightTimer( new Runnable()
			{
				public void run()
				{
					stateMessage( "Faking mike request denial" );
					updateState( EV_MIKE_STOPPED, null );
				}
			} ).scheduleIn( 2500 );
		} else if( AudioDebug.STALL_MIKE_REQUEST.isEnabled() ) {
			startWatchdog( MAX_MIKE_WAIT_MILLIS );

			new LightweightTimer( new Runnable()
			{
				public void run()
				{
					stateMessage( "Calling engine.startInput()" );
					engine.startInput();
				}
			} ).scheduleIn( MAX_MIKE_WAIT_MILLIS + 100 );
		} else if( AudioDebug.DELAY_MIKE_REQUEST.isEnabled() ) {
			// The watchdog is extended by the 5000 ms delay, so the late startInput still lands
			// before the time-out.
			startWatchdog( MAX_MIKE_WAIT_MILLIS + 5000 );

			new LightweightTimer( new Runnable()
			{
				public void run()
				{
					stateMessage( "Calling engine.startInput()" );
					engine.startInput();
				}
			} ).scheduleIn( 5000 );
		} else {
			startWatchdog( MAX_MIKE_WAIT_MILLIS );
			stateMessage( "Calling engine.startInput()" );
			engine.startInput();
		}
	}

	/**
	 * Runs the <code>AudioSetupWizard</code>.
	 */
	public void run(AudioEngine engine)
	{
		// The engine must be set before the sliders are given values below, because their change
		// listeners call into it.
		this.engine = engine;

		try {
			// initialize the state machine
			eventHistCnt = 0;
			terminating = false;
			timedOutReleasingMike = false;
			timedOutRequestingMike = false;
			// Run before the listener is registered, so every run starts from ST_IDLE with no
			// pending close or time-out flags.
			setState( ST_IDLE );

			// open the codec
			if( !codec.openDecoder() ) {
				throw new RuntimeException( "Cannot open decoder" );
			}

			if( !codec.openEncoder() ) {
				throw new RuntimeException( "Cannot open encoder" );
			}

			// save existing control settings and show them in the sliders
			mikeFinalGain = engine.getMikeGain();
			// Setting the slider fires its change listener, which writes the same gain back to the
			// engine.
			mikeGainSlider.setValue( mikeFinalGain );

			spkrFinalVol = engine.getSpkrVolume();
			spkrVolSlider.setValue( spkrFinalVol );

			// initialize mute when talking checkbox
			if( engine.supportsFullDuplex() ) {
				muteWhenTalkingChkBox.setSelected( engine.muteWhenTalking() );
			} else {
				// Without full duplex, mute-when-talking is shown as fixed on. The OK handler of
				// that card never passes it to the engine in that case.
				muteWhenTalkingChkBox.setSelected( true );
				muteWhenTalkingChkBox.setEnabled( false );
			}

			// register the engine input listener
			engine.addInputListener( this );

			// show the Finale card before the first card
			showCard( "Finale" );

			// present the first card and display ourself
			showCard( "Play" );
			// Finale is shown just before Play so that the Play card goes from hidden to shown.
			// That fires its componentShown handler, which resets the buttons and focus. Showing a
			// card that is already visible fires no such event, for example on a second run after
			// closing from the Play card.
			setVisible( true );

			// restore the final controls settings
			engine.setMikeGain( mikeFinalGain );
			// The final values are updated only by the Yes buttons on the CheckPlay and
			// CheckReplay cards. After a No, Cancel or close, the settings found at start are put
			// back.
			engine.setSpkrVolume( spkrFinalVol );
		} catch( Throwable t ) {
			Debug.exception( this, "run", t, true );
		}

		finally {
			// unregister the engine input listener
			engine.removeInputListener( this );

			// close the codec
			codec.closeDecoder();
			// This is reached even if opening the codec failed partway.
			codec.closeEncoder();
		}
	}

	/**
	 * Changes the current state within the locked FSM.
	 */
	private void setState(int newState)
	{
		Debug.lockEnter( this, "setState", "stateLock", stateLock );

		synchronized( stateLock ) {
			stateMessage( getStateName( state ) + " -> " + getStateName( newState ) );
			state = newState;
		}

		Debug.lockLeave( this, "setState", "stateLock", stateLock );
	}

	/**
	 * Arranges to show the panel with the given name. If this call is made in Swing's event-dispatch thread, the change will occur
	 * immediately. Otherwise, the request is queued with Swing and occurs asynchronously when the event dispatching thread next
	 * runs.
	 * 
	 * @param cardName
	 *          name that identifies the card to be displayed
	 */
	public void showCard(final String cardName)
	{
		// Off the event thread, the card change runs later. Callers must not assume the card is
		// showing when this returns.
		if( SwingUtilities.isEventDispatchThread() ) {
			cardLayout.show( content, cardName );
		} else {
			Debug.swingInvokeLater( new Runnable()
			{
				public void run()
				{
					cardLayout.show( content, cardName );
				}
			} );
		}
	}

	/**
	 * Starts the watchdog for the given tolerance interval.
	 * 
	 * @param delay
	 *          the watch delay in milliseconds
	 */
	private void startWatchdog(int delay)
	{
		// A watchdog that is already pending keeps its original deadline, and a delay of zero or
		// less is ignored. This means a new delay only takes effect after quenchWatchdog has
		// cancelled the old one.
		if( (delay > 0) && !watchdogTimer.isScheduled() ) {
			ignoreTimeOut = false;
			watchdogTimer.scheduleIn( delay );
			stateMessage( "Watchdog timer set at " + delay );
		}
	}

	/**
	 * Conditionally displays the specified state message.
	 * 
	 * @param msg
	 *          the message to be displayed
	 */
	private int stateMessage(String msg)
	{
		int msgNum = 0;

		if( AudioDebug.STATE.show() ) {
			// The message number is taken only when state messages are shown. Otherwise 0 is
			// returned, and the counter does not advance.
			Debug.message( "AudioSetupWizard." + (msgNum = msgNumber++) + ": " + msg );
		}

		return msgNum;
	}

	/**
	 * Updates the preferred size of the buttons.
	 * 
	 * @param button
	 *          the button with the desired preferred size
	 */
	private void updatePreferredBtnSize(AbstractButton button)
	{
		Dimension buttonSize = button.getPreferredSize();

		if( preferredBtnSize.width < buttonSize.width ) {
			preferredBtnSize.width = buttonSize.width;
		}

		if( preferredBtnSize.height < buttonSize.height ) {
			preferredBtnSize.height = buttonSize.height;
		}
	}

	/**
	 * Updates the state machine. Handles events.
	 * 
	 * @param eventCode
	 *          the index of the event that has occurred
	 * @param ie
	 *          the input event associated with a mike samples available event (EV_MIKE_SAMPLES)
	 */
	final void updateState(int eventCode, InputEvent ie)
	{
		Debug.lockEnter( this, "updateState", "stateLock", stateLock );

		synchronized( stateLock ) {
			String operation = "Got " + getEventName( eventCode ) + " in " + getStateName( state );
			stateMessage( operation );

			// save the state/event in the event history table
			int histIdx = (eventHistCnt++) % EVENT_HIST_LEN;
			// Records the state before the event, not after. The buffer keeps the last
			// EVENT_HIST_LEN entries, indexed by count modulo the length.
			eventHistEvents[histIdx] = eventCode;
			eventHistStates[histIdx] = state;
			eventHistTimes[histIdx] = Platform.currentTimeMillis();

			fsm: switch( eventCode ) {
				case EV_MIKE_SAMPLES:
					// samples are only queued while recording, or once after a stop request
					switch( state ) {
						case ST_RECORDING:
							break;

						case ST_RELEASING_MIKE:
							// Late samples are kept only once after a stop request. Without this
							// check, every batch that arrives while the mike is being released
							// would be appended to the replay audio.
							if( !acceptLateMikeSamples ) {
								break fsm;
							}

							acceptLateMikeSamples = false;
							break;

						case ST_IDLE:
						case ST_AWAITING_MIKE:
						case ST_PLAYING:
						case ST_REPLAYING:
							// Input that arrives when no recording is wanted is shut off at the
							// engine, and the samples are dropped.
							engine.stopInput();
							break fsm;

						default:
							engine.stopInput();
							Debug.exception( this, "updateState",
									new IllegalStateException( operation ), false, formatEventHistory() );
							break fsm;
					}

					final short[] samples = (short[])ie.getData();
					final int level = AudioBean.volumeLevel( samples );

					Debug.swingInvokeLater( new Runnable()
					{
						public void run()
						{
							mikeVUMeter.setValue( level );
						}
					} );

					// Recorded audio is kept encoded in audioQueue, in arrival order. The Replay
					// card later plays it from there.
					byte[] ecelpData = codec.encode( samples );
					audioQueue.addLast( ecelpData );
					break;

				case EV_MIKE_STARTED:
					if( timedOutRequestingMike ) {
						stateMessage( "Ignoring EV_MIKE_STARTED due to mike request timeout" );
					} else if( AudioDebug.IGNORE_MIKE_GRANT.isEnabled() ) {
						stateMessage( "Ignoring EV_MIKE_STARTED" );
					} else {
						switch( state ) {
							case ST_RELEASING_MIKE:
								break;

							case ST_AWAITING_MIKE:
								quenchWatchdog();

								// A close that arrived while the mike was awaited is honoured by
								// releasing the just-granted mike instead of recording.
								if( terminating ) {
									setState( ST_RELEASING_MIKE );
									releaseMike();
								} else {
									setState( ST_RECORDING );
									// Caps recording at MAX_RECORD_MILLIS (10 s). The record Stop
									// button is enabled only now that the mike is granted, not
									// when Record is pressed.
									startWatchdog( MAX_RECORD_MILLIS );

									Debug.swingInvokeLater( new Runnable()
									{
										public void run()
										{
											recordStartBtn.setText( RECORD_BTN_LABEL );
											recordStopBtn.setEnabled( true );
											recordStopBtn.requestFocus();
										}
									} );
								}

								break;

							default:
								engine.stopInput();
								Debug.exception( this, "updateState",
										new IllegalStateException( operation ), false, formatEventHistory() );
								break;
						}
					}

					break;

				case EV_MIKE_STOPPED:
					if( timedOutReleasingMike ) {
						stateMessage( "Ignoring EV_MIKE_STOPPED due to mike release timeout" );
					} else if( AudioDebug.IGNORE_MIKE_REVOKE.isEnabled() ) {
						stateMessage( "Ignoring EV_MIKE_STOPPED" );
					} else {
						switch( state ) {
							case ST_IDLE:
							case ST_PLAYING:
							case ST_REPLAYING:
								break;

							case ST_AWAITING_MIKE:
								quenchWatchdog();
								setState( ST_IDLE );

								if( terminating ) {
									// The recursive call is allowed because the monitor on
									// stateLock is reentrant. After setState(ST_IDLE),
									// EV_TERMINATE lands in the ST_IDLE case and hides the dialog.
									// That finishes a close request that was deferred while the
									// mike was being requested.
									updateState( EV_TERMINATE, null );
								} else {
									showCard( "HelpRecord" );
								}

								break;

							case ST_RECORDING:
								quenchWatchdog();
								setState( ST_IDLE );

								if( terminating ) {
									updateState( EV_TERMINATE, null );
								} else {
									showCard( "HelpRecord" );
								}

								break;

							case ST_RELEASING_MIKE:
								quenchWatchdog();
								setState( ST_IDLE );

								if( terminating ) {
									updateState( EV_TERMINATE, null );
								} else if( timedOutRequestingMike ) {
									// Reached when the release followed a request time-out. No
									// recording took place, so there is nothing to replay.
									showCard( "HelpRecord" );
								} else {
									showCard( "Replay" );
								}

								break;

							default:
								Debug.exception( this, "updateState",
										new IllegalStateException( operation ), false, formatEventHistory() );
								break;
						}
					}

					break;

				case EV_PLAYING_DONE:
					switch( state ) {
						case ST_PLAYING:
							setState( ST_IDLE );

							if( terminating ) {
								updateState( EV_TERMINATE, null );
							} else {
								showCard( "CheckPlay" );
							}

							break;

						case ST_REPLAYING:
							setState( ST_IDLE );

							if( terminating ) {
								updateState( EV_TERMINATE, null );
							} else {
								showCard( "CheckReplay" );
							}

							break;

						default:
							engine.stopInput();
							Debug.exception( this, "updateState",
									new IllegalStateException( operation ), false, formatEventHistory() );
							break;
					}

					break;

				case EV_START_PLAYING:
					switch( state ) {
						case ST_IDLE:
							// The state is set before playback is scheduled, so the timer's
							// EV_PLAYING_DONE finds ST_PLAYING. The timer also blocks on stateLock
							// until this call returns.
							setState( ST_PLAYING );
							loadSetupAudio();
							playAudioQueue();
							break;

						default:
							Debug.exception( this, "updateState",
									new IllegalStateException( operation ), false, formatEventHistory() );
							break;
					}

					break;

				case EV_START_RECORDING:
					switch( state ) {
						case ST_IDLE:
							setState( ST_AWAITING_MIKE );
							flushAudioQueue();
							requestMike();
							break;

						default:
							Debug.exception( this, "updateState",
									new IllegalStateException( operation ), false, formatEventHistory() );
							break;
					}

					break;

				case EV_START_REPLAYING:
					switch( state ) {
						case ST_IDLE:
							setState( ST_REPLAYING );
							// Plays whatever the recording left in audioQueue without reloading
							// it. Playback consumes the queue, so it is empty afterwards.
							playAudioQueue();
							break;

						default:
							Debug.exception( this, "updateState",
									new IllegalStateException( operation ), false, formatEventHistory() );
							break;
					}

					break;

				case EV_STOP_PLAYING:
					switch( state ) {
						case ST_PLAYING:
							// Emptying the queue is enough: the play timer then sees no audio left
							// and posts EV_PLAYING_DONE within about 500 ms.
							flushAudioQueue();
							break;

						default:
							Debug.exception( this, "updateState",
									new IllegalStateException( operation ), false, formatEventHistory() );
							break;
					}

					break;

				case EV_STOP_RECORDING:
					switch( state ) {
						case ST_RECORDING:
							// This lets exactly one EV_MIKE_SAMPLES batch that arrives after the
							// stop request still be queued. The flag is cleared when that batch is
							// taken in ST_RELEASING_MIKE, and any later batches are dropped.
							acceptLateMikeSamples = true;
							quenchWatchdog();
							setState( ST_RELEASING_MIKE );
							releaseMike();
							break;

						default:
							Debug.exception( this, "updateState",
									new IllegalStateException( operation ), false, formatEventHistory() );
							break;
					}

					break;

				case EV_STOP_REPLAYING:
					switch( state ) {
						case ST_REPLAYING:
							flushAudioQueue();
							break;

						default:
							Debug.exception( this, "updateState",
									new IllegalStateException( operation ), false, formatEventHistory() );
							break;
					}

					break;

				case EV_TERMINATE:
					switch( state ) {
						case ST_IDLE:
							if( SwingUtilities.isEventDispatchThread() ) {
								setVisible( false );
							} else {
								Debug.swingInvokeLater( new Runnable()
								{
									public void run()
									{
										setVisible( false );
									}
								} );
							}

							break;

						case ST_AWAITING_MIKE:
						case ST_RELEASING_MIKE:
							// In these states the close is deferred. Each path that later reaches
							// ST_IDLE checks terminating and re-issues EV_TERMINATE.
							terminating = true;
							break;

						case ST_PLAYING:
						case ST_REPLAYING:
							terminating = true;
							flushAudioQueue();
							break;

						case ST_RECORDING:
							// An active recording is cut short. The mike is released first, and
							// the dialog closes once EV_MIKE_STOPPED or the release time-out
							// returns to ST_IDLE.
							terminating = true;
							quenchWatchdog();
							setState( ST_RELEASING_MIKE );
							releaseMike();
							break;

						default:
							Debug.exception( this, "updateState",
									new IllegalStateException( operation ), false, formatEventHistory() );
							break;
					}

					break;

				case EV_TIMEOUT:
					if( ignoreTimeOut ) {
						stateMessage( "Ignoring false time-out" );
					} else {
						switch( state ) {
							case ST_AWAITING_MIKE:
								// This flag makes a later EV_MIKE_STARTED be ignored, and it sends
								// the release result to the HelpRecord card instead of Replay.
								timedOutRequestingMike = true;
								setState( ST_RELEASING_MIKE );
								releaseMike();

								ModalDialog.showMessageDialogAsync( -1,
										parent, i18n.getString( "AudioSetupWizard.mikeReqFailMsg" ),
										i18n.getString( "AudioSetupWizard.errorCap" ), JOptionPane.ERROR_MESSAGE );

								break;

							case ST_RECORDING:
								// The time-out is routed through a Stop click on the event thread,
								// so the button state and EV_STOP_RECORDING follow the same path
								// as a user stop. The click is skipped if Stop was already pressed
								// and disabled.
								Debug.swingInvokeLater( new Runnable()
								{
									public void run()
									{
										if( recordStopBtn.isEnabled() ) {
											recordStopBtn.doClick();
										}
									}
								} );

								break;

							case ST_RELEASING_MIKE:
								// This flag makes a later EV_MIKE_STOPPED be ignored, because the
								// machine has already returned to ST_IDLE here.
								timedOutReleasingMike = true;

								// When the request itself already timed out, the user has seen the
								// request-failure message, so the release-failure message is not
								// shown as well.
								if( !timedOutRequestingMike ) {
									ModalDialog.showMessageDialogAsync( -1,
											parent, i18n.getString( "AudioSetupWizard.mikeRelFailMsg" ),
											i18n.getString( "AudioSetupWizard.errorCap" ), JOptionPane.ERROR_MESSAGE );
								}

								setState( ST_IDLE );

								if( terminating ) {
									updateState( EV_TERMINATE, null );
								} else {
									showCard( "HelpRecord" );
								}

								break;

							default:
								Debug.exception( this, "updateState",
										new IllegalStateException( operation ), false, formatEventHistory() );
								break;
						}
					}

					break;

				default:
					String diagnostic = "Invalid event index: " + eventCode;
					Debug.exception( this, "updateState",
							new IllegalArgumentException( diagnostic ), false, formatEventHistory() );
					break;
			}
		}

		Debug.lockLeave( this, "updateState", "stateLock", stateLock );
	}
}
