/*
 * Steps the user through testing the speaker and the microphone in a dialog of cards: a
 * prerecorded clip is played, the user records and replays their voice, picks the
 * mute-when-talking option, and then the confirmed speaker volume and mike gain are written to the
 * engine. Requests to play, record, replay, stop or close, the engine's microphone callbacks and
 * the watchdog all become event codes passed to updateState, a state machine guarded by stateLock
 * that logs each event in a circular history. Playback runs through audioQueue, a list of encoded
 * frames filled either from the prerecorded resource or by encoding microphone samples, which
 * playTimerTask decodes and hands to the engine on a repeating timer. A watchdog timer bounds
 * microphone requests, microphone releases and recording length. A terminating flag lets a close
 * request wait until a pending mike operation or playback has ended. run must supply the engine
 * before any slider or state handler can use it.
 */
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
import java.util.Iterator;
import java.util.LinkedList;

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

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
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
 * Audio setup wizard.
 */
public class AudioSetupWizard extends EasyDialog implements InputListener
{
    // These numeric equates MUST match the following name arrays.
    private final static int ST_IDLE = 0;
    private final static int ST_AWAITING_MIKE = 1;
    private final static int ST_PLAYING = 2;
    private final static int ST_RECORDING = 3;
    private final static int ST_RELEASING_MIKE = 4;
    private final static int ST_REPLAYING = 5;

    // These numeric equates MUST match the following name arrays.
    private final static int EV_MIKE_SAMPLES = 0;
    private final static int EV_MIKE_STARTED = 1;
    private final static int EV_MIKE_STOPPED = 2;
    private final static int EV_PLAYING_DONE = 3;
    private final static int EV_START_PLAYING = 4;
    private final static int EV_START_RECORDING = 5;
    private final static int EV_START_REPLAYING = 6;
    private final static int EV_STOP_PLAYING = 7;
    private final static int EV_STOP_RECORDING = 8;
    private final static int EV_STOP_REPLAYING = 9;
    private final static int EV_TERMINATE = 10;
    private final static int EV_TIMEOUT = 11;

    /**
     * Indexed by the EV_ codes, so getEventName(EV_TIMEOUT), code 11, returns the twelfth entry; a
     * new event needs its name added at the same position.
     */
    private final static String[] DECODE_EVENT = new String[] {
        "EV_MIKE_SAMPLES", "EV_MIKE_STARTED", "EV_MIKE_STOPPED",
        "EV_PLAYING_DONE", "EV_START_PLAYING", "EV_START_RECORDING",
        "EV_START_REPLAYING", "EV_STOP_PLAYING", "EV_STOP_RECORDING",
        "EV_STOP_REPLAYING", "EV_TERMINATE", "EV_TIMEOUT" };

    /**
     * Indexed by the ST_ codes in the same way; getStateName falls back to "State #n" for codes
     * outside the array.
     */
    private final static String[] DECODE_STATE = new String[] {
        "ST_IDLE", "ST_AWAITING_MIKE", "ST_PLAYING", "ST_RECORDING",
        "ST_RELEASING_MIKE", "ST_REPLAYING" };

    /**
     * Shared by the static labels and icons below, which are looked up once when the class loads,
     * and by the card builders for their titles and texts.
     */
    private static I18n i18n = new I18n(AudioSetupWizard.class);
    private final static String CANCEL_BTN_LABEL = i18n.getString(
        "AudioSetupWizard.cancelBtnLabel");

    private final static String NO_BTN_LABEL = i18n.getString(
        "AudioSetupWizard.noBtnLabel");

    private final static String OK_BTN_LABEL = i18n.getString(
        "AudioSetupWizard.okBtnLabel");

    private final static ImageIcon PLAY_BTN_ICON = i18n.getIcon(
        "AudioSetupWizard.playBtnIcon");

    private final static String PLAY_BTN_LABEL = i18n.getString(
        "AudioSetupWizard.playBtnLabel");

    private final static ImageIcon RECORD_BTN_ICON = i18n.getIcon(
        "AudioSetupWizard.recordBtnIcon");

    final static String RECORD_BTN_LABEL = i18n.getString(
        "AudioSetupWizard.recordBtnLabel");

    private final static String RECORD_BTN_WAIT_LABEL = i18n.getString(
        "AudioSetupWizard.recordBtnWaitLabel");

    private final static ImageIcon StopBtnIcon = i18n.getIcon(
        "AudioSetupWizard.stopBtnIcon");

    private final static String STOP_BTN_LABEL = i18n.getString(
        "AudioSetupWizard.stopBtnLabel");

    private final static String TRY_AGAIN_BTN_LABEL = i18n.getString(
        "AudioSetupWizard.tryAgainBtnLabel");

    private final static String YES_BTN_LABEL = i18n.getString(
        "AudioSetupWizard.yesBtnLabel");

    /**
     * Length of the circular buffer in which <code>updateState()</code>
     * records the events it receives.
     */
    private final static int EVENT_HIST_LEN = 100;

    /**
     * Time the class was loaded; formatEventHistory prints the oldest retained event relative to
     * it, so the first history line reads as milliseconds since load.
     */
    private final static long LOAD_TIME = Platform.currentTimeMillis();

    /**
     * How long to wait for the microphone to be granted or released.
     */
    private final static int MAX_MIKE_WAIT_MILLIS = 5000;

    /**
     * If the record {@link #recordStopBtn} does not get clicked by this amount
     * of time, we call {@link #updateState(int, InputEvent)} to have the
     * recording automatically stopped.
     */
    private final static int MAX_RECORD_MILLIS = 10000;

    /**
     * Samples per millisecond for telephone-quality audio, needed to compute
     * playing progression.
     */
    private final static int SAMPS_PER_MILLI = 8;

    /**
     * Meter channel used for the speaker.
     */
    private final static int SPKR_CHN = 0;

    /**
     * Time allowed for a microphone request or release to complete before
     * the watchdog timer fires.
     */
    private final static int WATCHDOG_DELAY = 5000;

    /**
     * Sequence number put in front of each state debug message; it advances only when such
     * messages are actually shown.
     */
    private volatile int msgNumber = 1;
    /**
     * Set while playTimerTask runs, so that a tick arriving before the previous one has returned
     * exits at once instead of working on the queue a second time.
     */
    private volatile boolean playTimerTaskActive = false;
    /**
     * Set when a close is requested while an operation is pending; each handler that returns to
     * ST_IDLE checks it and re-sends EV_TERMINATE, so the dialog hides only once the mike and
     * playback have settled. Only run clears it.
     */
    private volatile boolean terminating = false;
    /**
     * Set when the watchdog fires in ST_RELEASING_MIKE; an EV_MIKE_STOPPED arriving afterwards is
     * ignored because the state machine has already moved on.
     */
    private volatile boolean timedOutReleasingMike = false;
    /**
     * Set when the watchdog fires in ST_AWAITING_MIKE; a late EV_MIKE_STARTED is then ignored, and
     * the completed release leads to HelpRecord instead of Replay.
     */
    private volatile boolean timedOutRequestingMike = false;
    /**
     * Set by EV_STOP_RECORDING so that one more batch of microphone samples arriving in
     * ST_RELEASING_MIKE is still encoded; accepting that batch clears it.
     */
    private boolean acceptLateMikeSamples = false;
    /**
     * Encoded audio frames waiting to be played: the pieces of the prerecorded clip during the
     * Play step, or the frames encoded from the microphone for the Replay step. playTimerTask
     * removes frames as it plays them, and emptying the list is how playback is stopped.
     */
    private LinkedList audioQueue = new LinkedList();
    /**
     * All wizard buttons, gathered by the card builders so the constructor can give them one
     * common preferred size.
     */
    private LinkedList buttonList = new LinkedList();
    private CardLayout cardLayout;
    /**
     * One codec both decodes queued frames for playback and encodes microphone samples; run opens
     * both directions and closes them in its finally block.
     */
    ECELPCodec codec = new ECELPCodec();
    private Container content;
    /**
     * Set by run; the slider listeners and the state handlers call it, so none of them may run
     * before run has assigned it.
     */
    private AudioEngine engine = null;
    /**
     * Number of events recorded since run began; taken modulo EVENT_HIST_LEN it gives the next
     * slot, written at the same index in all three history arrays.
     */
    private int eventHistCnt = 0;
    private int[] eventHistEvents = new int[EVENT_HIST_LEN];
    private int[] eventHistStates = new int[EVENT_HIST_LEN];
    private long[] eventHistTimes = new long[EVENT_HIST_LEN];
    /**
     * Set by quenchWatchdog and cleared by startWatchdog; while set, an EV_TIMEOUT that still
     * arrives is treated as stale and ignored.
     */
    private boolean ignoreTimeOut = false;
    /**
     * Mike gain confirmed with Yes on CheckReplay, or the engine's value read in run; written to
     * the engine at the end of run, overriding any slider moves the user did not confirm.
     */
    private int mikeFinalGain = 0;
    private JSlider mikeGainSlider = null;
    private VUMeter mikeVUMeter = null;
    private JCheckBox muteWhenTalkingChkBox = null;
    private Frame parent = null;
    /**
     * False while playback is under way; playTimerTask sets it once the queue is empty and the
     * audio already sent should have finished.
     */
    private boolean playComplete = true;
    /**
     * Decoded samples handed to the engine since playback started; divided by SAMPS_PER_MILLI it
     * gives the length of audio sent, in milliseconds.
     */
    private int playSampleCnt = 0;
    JToggleButton playStartBtn = null;
    /**
     * Wall-clock time of the first playTimerTask tick of a playback; zero means that tick has not
     * happened yet.
     */
    private long playStartTime = 0;
    JButton playStopBtn = null;
    private LightweightTimer playTimer = null;
    /**
     * Running maximum of every button's preferred width and height, built up by
     * updatePreferredBtnSize while the cards are created.
     */
    private Dimension preferredBtnSize = new Dimension(0, 0);
    JToggleButton recordStartBtn = null;
    JButton recordStopBtn = null;
    JToggleButton replayStartBtn = null;
    JButton replayStopBtn = null;
    /**
     * Cache of the prerecorded clip, already split into pieces; filled on the first Play and
     * copied into audioQueue on each Play.
     */
    private LinkedList setupAudio = null;
    /**
     * Speaker volume confirmed with Yes on CheckPlay, or the engine's value read in run; written
     * to the engine at the end of run.
     */
    private int spkrFinalVol = 0;
    private JSlider spkrVolSlider = null;
    SpkrVUMeter spkrVUMeter = null;
    private JLabel spkrTitle = null, mikeTitle = null;
    /**
     * Current ST_ code; read and changed only while stateLock is held.
     */
    private int state = ST_IDLE;
    /**
     * Serializes updateState and setState, which are reached from button handlers, onInput and the
     * timer tasks. Java monitors are reentrant, so updateState can call itself and setState while
     * holding it.
     */
    private Object stateLock = new Object();
    /**
     * One-shot timer whose task posts EV_TIMEOUT; startWatchdog arms it for mike requests, mike
     * releases and the recording limit.
     */
    private LightweightTimer watchdogTimer = null;

    /**
     * Constructor
     *
     * @param parent parent frame
     */
    public AudioSetupWizard(Frame parent)
    {
        super(parent, i18n.getString("AudioSetupWizard.title"));

        this.parent = parent;

        // One card per wizard step; showCard switches among them by the names given below.
        content = new JPanel();
        cardLayout = new CardLayout();
        content.setLayout(cardLayout);
        setContent(content);

        // All nine cards are built before the sizing below, because the builders fill buttonList
        // and preferredBtnSize and create the titles, sliders and meters that the following lines
        // resize.
        content.add(createPlayCard(), "Play");
        content.add(createCheckPlayCard(), "CheckPlay");
        content.add(createHelpPlayCard(), "HelpPlay");
        content.add(createRecordCard(), "Record");
        content.add(createReplayCard(), "Replay");
        content.add(createCheckReplayCard(), "CheckReplay");
        content.add(createHelpRecordCard(), "HelpRecord");
        content.add(createMuteWhenTalkingCard(), "MuteWhenTalking");
        content.add(createFinaleCard(), "Finale");

        // Force all buttons to the same preferred size.
        Iterator iterator = buttonList.iterator();
        // Runs only after all cards exist, so every button gets the final largest width and height
        // rather than a value from part way through.
        while (iterator.hasNext())
        {
            AbstractButton button = (AbstractButton) iterator.next();
            button.setPreferredSize(preferredBtnSize);
        }

        // Give the titles, meters and sliders the same width, twice that of
        // a button, while keeping their natural heights.

        int preferredWidth = 2 * preferredBtnSize.width;

        // With a 95-pixel button width this makes the titles, sliders and meters 190 pixels wide;
        // setting the maximum as well keeps BoxLayout from stretching them past that.
        Dimension prefSize = new Dimension(preferredWidth,
            spkrTitle.getPreferredSize().height);
        spkrTitle.setPreferredSize(prefSize);
        spkrTitle.setMaximumSize(prefSize);

        prefSize = new Dimension(preferredWidth,
            spkrVolSlider.getPreferredSize().height);
        spkrVolSlider.setPreferredSize(prefSize);
        spkrVolSlider.setMaximumSize(prefSize);

        prefSize = new Dimension(preferredWidth,
            spkrVUMeter.getPreferredSize().height);
        spkrVUMeter.setPreferredSize(prefSize);
        spkrVUMeter.setMaximumSize(prefSize);

        prefSize = new Dimension(preferredWidth,
            mikeTitle.getPreferredSize().height);
        mikeTitle.setPreferredSize(prefSize);
        mikeTitle.setMaximumSize(prefSize);

        prefSize = new Dimension(preferredWidth,
            mikeGainSlider.getPreferredSize().height);
        mikeGainSlider.setPreferredSize(prefSize);
        mikeGainSlider.setMaximumSize(prefSize);

        prefSize = new Dimension(preferredWidth,
            mikeVUMeter.getPreferredSize().height);
        mikeVUMeter.setPreferredSize(prefSize);
        mikeVUMeter.setMaximumSize(prefSize);

        // The window does not close by itself; closing goes through EV_TERMINATE, which may first
        // wait for a pending mike request, mike release or playback to end before hiding the
        // dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                updateState(EV_TERMINATE, null);
            }
        });
        // Escape is treated like the close box whenever focus is anywhere inside the dialog.
        getRootPane().registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateState(EV_TERMINATE, null);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Drives playback: playAudioQueue schedules it every 150 ms and playTimerTask cancels it
        // once playback is done.
        playTimer = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                playTimerTask();
            }
        });

        // The task only reports EV_TIMEOUT; what a time-out means is decided by the state it
        // arrives in.
        watchdogTimer = new LightweightTimer(new Runnable()
        {
            public void run()
            {
                updateState(EV_TIMEOUT, null);
            }
        });
    }

    /**
     * Middle section of each card, framed by an empty titled border.
     */
    private JPanel createCenterPanel()
    {
        JPanel panel = new JPanel();
        panel.setBorder(new TitledBorder(""));
        return panel;
    }

    /**
     * Bottom row of each card: buttons centered with 6-pixel horizontal and 10-pixel vertical
     * gaps, inside an empty titled border.
     */
    private JPanel createButtonPanel()
    {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 10));
        panel.setBorder(new TitledBorder(""));
        return panel;
    }

    /**
     * Create centered label component.
     *
     * @param labelI18nTag
     * @return new instance of centered label component
     */
    private JPanel createCenteredLabel(String labelI18nTag)
    {
        // Placing the label in the center of a BorderLayout lets it span the card's width, so its
        // centered text sits in the middle of the card.
        JLabel label = new JLabel(i18n.getString(labelI18nTag),
            SwingConstants.CENTER);

        JPanel panel = new JPanel(new BorderLayout(0, 0));
        panel.add(label, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Create "CheckPlay" card.
     *
     * @return new instance of "CheckPlay" card.
     */
    private JPanel createCheckPlayCard()
    {
        // Same frame as every card: title at the top, framed text body in the middle and the
        // button row at the bottom, with 6 pixels between rows.
        JPanel checkPlayCard = new JPanel();
        checkPlayCard.setLayout(new BorderLayout(0, 6));

        checkPlayCard.add(createCenteredLabel("AudioSetupWizard.checkPlayTitle"),
            BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        checkPlayCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        checkPlayCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel("AudioSetupWizard.checkPlayText");
        body.add(text);

        // Yes confirms the speaker test: the current slider value becomes the volume run applies
        // at the end, and the mike meter is zeroed before the Record step.
        final JButton yesBtn = new JButton(YES_BTN_LABEL);
        buttonPanel.add(yesBtn);
        buttonList.add(yesBtn);
        updatePreferredBtnSize(yesBtn);
        yesBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                spkrFinalVol = spkrVolSlider.getValue();
                mikeVUMeter.setValue(0);
                showCard("Record");
            }
        });

        // No leads to HelpPlay, whose Try Again returns to Play.
        JButton noBtn = new JButton(NO_BTN_LABEL);
        buttonPanel.add(noBtn);
        buttonList.add(noBtn);
        updatePreferredBtnSize(noBtn);
        noBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showCard("HelpPlay");
            }
        });

        // Runs on every visit to the card, not just the first, so focus returns to Yes each time.
        checkPlayCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                yesBtn.requestFocus();
            }
        });
        return checkPlayCard;
    }

    /**
     * Create "CheckReplay" card.
     *
     * @return new instance of "CheckReplay" card.
     */
    private JPanel createCheckReplayCard()
    {
        JPanel checkReplayCard = new JPanel();
        checkReplayCard.setLayout(new BorderLayout(0, 6));

        checkReplayCard.add(createCenteredLabel("AudioSetupWizard.checkReplayTitle"),
            BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        checkReplayCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        checkReplayCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel("AudioSetupWizard.checkReplayText");
        body.add(text);

        final JButton yesBtn = new JButton(YES_BTN_LABEL);
        buttonPanel.add(yesBtn);
        buttonList.add(yesBtn);
        updatePreferredBtnSize(yesBtn);
        // Yes confirms the recording test: the current gain becomes the value run applies at the
        // end, and the flow continues to MuteWhenTalking.
        yesBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                mikeFinalGain = mikeGainSlider.getValue();
                showCard("MuteWhenTalking");
            }
        });

        JButton noBtn = new JButton(NO_BTN_LABEL);
        buttonPanel.add(noBtn);
        buttonList.add(noBtn);
        updatePreferredBtnSize(noBtn);
        // No sends the user to HelpRecord, which leads back to Record.
        noBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showCard("HelpRecord");
            }
        });

        checkReplayCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                yesBtn.requestFocus();
            }
        });
        return checkReplayCard;
    }

    /**
     * Create "Finale" card.
     *
     * @return new instance of "Finale" card.
     */
    private JPanel createFinaleCard()
    {
        JPanel finaleCard = new JPanel();
        finaleCard.setLayout(new BorderLayout(0, 6));

        finaleCard.add(createCenteredLabel("AudioSetupWizard.finaleTitle"),
            BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        finaleCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        finaleCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel("AudioSetupWizard.finaleText");
        body.add(text);

        final JButton okBtn = new JButton(OK_BTN_LABEL);
        buttonPanel.add(okBtn);
        buttonList.add(okBtn);
        updatePreferredBtnSize(okBtn);
        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // This card follows replay, after which the state machine is back in ST_IDLE, so
                // the dialog is hidden directly instead of through EV_TERMINATE.
                setVisible(false);
            }
        });

        finaleCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                okBtn.requestFocus();
            }
        });
        return finaleCard;
    }

    /**
     * Create "HelpPlay" card.
     *
     * @return new instance of "HelpPlay" card.
     */
    private JPanel createHelpPlayCard()
    {
        JPanel helpPlayCard = new JPanel();
        helpPlayCard.setLayout(new BorderLayout(0, 6));

        helpPlayCard.add(createCenteredLabel("AudioSetupWizard.helpPlayTitle"),
            BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        helpPlayCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        helpPlayCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel("AudioSetupWizard.helpPlayText");
        body.add(text);

        final JButton tryAgainBtn = new JButton(TRY_AGAIN_BTN_LABEL);
        buttonPanel.add(tryAgainBtn);
        buttonList.add(tryAgainBtn);
        updatePreferredBtnSize(tryAgainBtn);
        // Try Again returns to Play, whose shown handler resets the decoder, the buttons and the
        // speaker meter.
        tryAgainBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showCard("Play");
            }
        });

        JButton cancelBtn = new JButton(CANCEL_BTN_LABEL);
        buttonPanel.add(cancelBtn);
        buttonList.add(cancelBtn);
        updatePreferredBtnSize(cancelBtn);
        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Cancel goes through the state machine like closing the window; HelpPlay follows
                // a finished playback, so the state is normally ST_IDLE and the dialog hides at
                // once.
                updateState(EV_TERMINATE, null);
            }
        });

        helpPlayCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                tryAgainBtn.requestFocus();
            }
        });
        return helpPlayCard;
    }

    /**
     * Create "HelpRecord" card.
     *
     * @return new instance of "HelpRecord" card.
     */
    private JPanel createHelpRecordCard()
    {
        JPanel helpRecordCard = new JPanel();
        helpRecordCard.setLayout(new BorderLayout(0, 6));

        helpRecordCard.add(createCenteredLabel("AudioSetupWizard.helpRecordTitle"),
            BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        helpRecordCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        helpRecordCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel("AudioSetupWizard.helpRecordText");
        body.add(text);

        final JButton tryAgainBtn = new JButton(TRY_AGAIN_BTN_LABEL);
        buttonPanel.add(tryAgainBtn);
        buttonList.add(tryAgainBtn);
        updatePreferredBtnSize(tryAgainBtn);
        tryAgainBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Zeroes the mike meter before Record reappears; Record's shown handler then
                // resets the encoder and the record buttons.
                mikeVUMeter.setValue(0);
                showCard("Record");
            }
        });

        JButton cancelBtn = new JButton(CANCEL_BTN_LABEL);
        buttonPanel.add(cancelBtn);
        buttonList.add(cancelBtn);
        updatePreferredBtnSize(cancelBtn);
        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Each path to HelpRecord sets ST_IDLE first, so cancelling here normally hides
                // the dialog at once.
                updateState(EV_TERMINATE, null);
            }
        });

        helpRecordCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                tryAgainBtn.requestFocus();
            }
        });
        return helpRecordCard;
    }

    /**
     * Create "MuteWhenTalking" card.
     *
     * @return new instance of "MuteWhenTalking" card.
     */
    private JPanel createMuteWhenTalkingCard()
    {
        JPanel muteWhenTalkingCard = new JPanel();

        muteWhenTalkingCard.setLayout(new BorderLayout(0, 6));

        muteWhenTalkingCard.add(createCenteredLabel("AudioSetupWizard.muteWhenTalkingTitle"),
            BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        muteWhenTalkingCard.add(body, BorderLayout.CENTER);

        JPanel buttonPanel = createButtonPanel();
        muteWhenTalkingCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel("AudioBean.muteWhenTalkingMsg");
        body.add(text);

        muteWhenTalkingChkBox = new JCheckBox(i18n.getString(
            "AudioBean.muteWhenTalking"));
        // Glue above and below centers the checkbox vertically in the body.
        muteWhenTalkingChkBox.setAlignmentX(Component.CENTER_ALIGNMENT);
        body.add(Box.createGlue());
        body.add(muteWhenTalkingChkBox);
        body.add(Box.createGlue());

        final JButton okBtn = new JButton(OK_BTN_LABEL);
        buttonPanel.add(okBtn);
        buttonList.add(okBtn);
        updatePreferredBtnSize(okBtn);
        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only full-duplex engines take the choice; otherwise run has forced the box on
                // and disabled it, and the engine's setting is left as it was.
                if (engine.supportsFullDuplex())
                {
                    engine.setMuteWhenTalking(muteWhenTalkingChkBox.isSelected());
                }
                showCard("Finale");
            }
        });

        muteWhenTalkingCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                okBtn.requestFocus();
            }
        });
        return muteWhenTalkingCard;
    }

    /**
     * Create "Play" card.
     *
     * @return new instance of "Play" card.
     */
    private JPanel createPlayCard()
    {
        JPanel playCard = new JPanel();
        playCard.setLayout(new BorderLayout(0, 6));

        playCard.add(createCenteredLabel("AudioSetupWizard.playTitle"),
            BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        playCard.add(body, BorderLayout.CENTER);

        JPanel buttonPanel = createButtonPanel();
        playCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel("AudioSetupWizard.playText");
        body.add(text);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

        // Title, meter and slider are stacked and centered; the constructor later gives them a
        // common width.
        spkrTitle = new JLabel(i18n.getString("AudioBean.speakerBorder"),
            SwingConstants.CENTER);
        spkrTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        controlPanel.add(spkrTitle);
        controlPanel.add(Box.createVerticalStrut(6));
        // Fed by playTimerTask with each decoded frame on channel SPKR_CHN, so it moves while the
        // clip plays.
        spkrVUMeter = new SpkrVUMeter(1);
        controlPanel.add(spkrVUMeter);

        // Largest magnitude of a 16-bit sample.
        spkrVUMeter.setRange(32768);
        controlPanel.add(Box.createVerticalStrut(6));
        spkrVolSlider = new JSlider();
        controlPanel.add(spkrVolSlider);

        // Volume changes reach the engine at once so the user hears them during playback; the
        // value kept in the end is only what Yes on CheckPlay stores.
        spkrVolSlider.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                engine.setSpkrVolume(spkrVolSlider.getValue());
            }
        });
        body.add(Box.createGlue());
        body.add(controlPanel);
        body.add(Box.createGlue());

        playStartBtn = new JToggleButton(PLAY_BTN_LABEL);
        buttonPanel.add(playStartBtn);
        buttonList.add(playStartBtn);
        playStartBtn.setIcon(PLAY_BTN_ICON);
        updatePreferredBtnSize(playStartBtn);
        // Item events fire on selection and on deselection; only selection starts playback, so the
        // shown handler's setSelected(false) starts nothing. Disabling the toggle keeps it from
        // being pressed again until the card is next shown.
        playStartBtn.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (playStartBtn.isSelected())
                {
                    playStartBtn.setEnabled(false);
                    updateState(EV_START_PLAYING, null);
                    playStopBtn.setEnabled(true);
                    playStopBtn.requestFocus();
                }
            }
        });

        playStopBtn = new JButton(STOP_BTN_LABEL);
        buttonPanel.add(playStopBtn);
        buttonList.add(playStopBtn);
        playStopBtn.setIcon(StopBtnIcon);
        updatePreferredBtnSize(playStopBtn);
        playStopBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Stop disables itself and asks the state machine to empty the queue; the card
                // changes to CheckPlay when playTimerTask reports EV_PLAYING_DONE.
                playStopBtn.setEnabled(false);
                updateState(EV_STOP_PLAYING, null);
            }
        });

        // Each visit to Play starts with a reset decoder, an enabled and unselected Play toggle, a
        // disabled Stop and a zeroed meter.
        playCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                codec.resetDecoder();
                playStartBtn.setEnabled(true);
                playStartBtn.setSelected(false);
                playStartBtn.requestFocus();
                playStopBtn.setEnabled(false);
                spkrVUMeter.setValue(0);
            }
        });
        return playCard;
    }

    /**
     * Create "Record" card.
     *
     * @return new instance of "Record" card.
     */
    private JPanel createRecordCard()
    {
        JPanel recordCard = new JPanel();
        recordCard.setLayout(new BorderLayout(0, 6));

        recordCard.add(createCenteredLabel("AudioSetupWizard.recordTitle"),
            BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        recordCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        recordCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel recordCardText = createTextPanel("AudioSetupWizard.recordText");
        body.add(recordCardText);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));

        mikeTitle = new JLabel(i18n.getString("AudioBean.mikeBorder"),
            SwingConstants.CENTER);
        mikeTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        controlPanel.add(mikeTitle);
        controlPanel.add(Box.createVerticalStrut(6));
        mikeVUMeter = new VUMeter();
        controlPanel.add(mikeVUMeter);

        // Largest magnitude of a 16-bit sample.
        mikeVUMeter.setRange(32768);
        controlPanel.add(Box.createVerticalStrut(6));
        mikeGainSlider = new JSlider();
        controlPanel.add(mikeGainSlider);
        // Gain changes are applied to the engine immediately so the mike meter reflects them while
        // recording; the final value is what Yes on CheckReplay stores.
        mikeGainSlider.addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e){
                engine.setMikeGain(mikeGainSlider.getValue());
            }
        });
        body.add(Box.createGlue());
        body.add(controlPanel);
        body.add(Box.createGlue());

        recordStartBtn = new JToggleButton(RECORD_BTN_LABEL);
        buttonPanel.add(recordStartBtn);
        buttonList.add(recordStartBtn);
        recordStartBtn.setIcon(RECORD_BTN_ICON);
        updatePreferredBtnSize(recordStartBtn);
        // Selecting Record shows the waiting label and asks for the microphone; the label is
        // restored and Stop enabled only when EV_MIKE_STARTED arrives.
        recordStartBtn.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (recordStartBtn.isSelected())
                {
                    recordStartBtn.setEnabled(false);
                    recordStartBtn.setText(RECORD_BTN_WAIT_LABEL);
                    updateState(EV_START_RECORDING, null);
                }
            }
        });

        recordStopBtn = new JButton(STOP_BTN_LABEL);
        buttonPanel.add(recordStopBtn);
        buttonList.add(recordStopBtn);
        recordStopBtn.setIcon(StopBtnIcon);
        updatePreferredBtnSize(recordStopBtn);
        recordStopBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Disabling Stop before sending EV_STOP_RECORDING also tells the recording-limit
                // time-out, which checks isEnabled, not to click it again.
                recordStopBtn.setEnabled(false);
                updateState(EV_STOP_RECORDING, null);
            }
        });

        // Each visit to Record resets the encoder and the buttons; Stop stays disabled until the
        // microphone is granted.
        recordCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                codec.resetEncoder();
                recordStartBtn.setEnabled(true);
                recordStartBtn.setSelected(false);
                recordStartBtn.setText(RECORD_BTN_LABEL);
                recordStartBtn.requestFocus();
                recordStopBtn.setEnabled(false);
            }
        });
        return recordCard;
    }

    /**
     * Create "Replay" card.
     *
     * @return new instance of "Replay" card.
     */
    private JPanel createReplayCard()
    {
        JPanel replayCard = new JPanel();
        replayCard.setLayout(new BorderLayout(0, 6));

        replayCard.add(createCenteredLabel("AudioSetupWizard.replayTitle"),
            BorderLayout.NORTH);

        JPanel body = createCenterPanel();
        replayCard.add(body, BorderLayout.CENTER);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel buttonPanel = createButtonPanel();
        replayCard.add(buttonPanel, BorderLayout.SOUTH);

        JPanel text = createTextPanel("AudioSetupWizard.replayText");
        body.add(text);

        replayStartBtn = new JToggleButton(PLAY_BTN_LABEL);
        buttonPanel.add(replayStartBtn);
        buttonList.add(replayStartBtn);
        replayStartBtn.setIcon(PLAY_BTN_ICON);
        updatePreferredBtnSize(replayStartBtn);
        // Replay plays whatever audioQueue holds, which after a recording is the frames encoded
        // from the microphone.
        replayStartBtn.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (replayStartBtn.isSelected())
                {
                    replayStartBtn.setEnabled(false);
                    updateState(EV_START_REPLAYING, null);
                    replayStopBtn.setEnabled(true);
                    replayStopBtn.requestFocus();
                }
            }
        });

        replayStopBtn = new JButton(STOP_BTN_LABEL);
        buttonPanel.add(replayStopBtn);
        buttonList.add(replayStopBtn);
        replayStopBtn.setIcon(StopBtnIcon);
        updatePreferredBtnSize(replayStopBtn);
        replayStopBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // As with Play, stopping empties the queue and CheckReplay follows once
                // EV_PLAYING_DONE is reported.
                replayStopBtn.setEnabled(false);
                updateState(EV_STOP_REPLAYING, null);
            }
        });

        replayCard.addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                // Resetting the decoder on each visit makes decoding of the recorded frames start
                // from a fresh decoder state.
                codec.resetDecoder();
                replayStartBtn.setEnabled(true);
                replayStartBtn.setSelected(false);
                replayStartBtn.requestFocus();
                replayStopBtn.setEnabled(false);
            }
        });
        return replayCard;
    }

    /**
     * Create text label component that wraps in a box layout.
     *
     * @param textI18nTag
     * @return new instance of text label component
     */
    private JPanel createTextPanel(String textI18nTag)
    {
        // In a FlowLayout the label keeps its preferred size and is centered horizontally; the
        // glue above and below centers it vertically in the body.
        MultilineLabel label = new MultilineLabel(i18n.getString(textI18nTag));

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        innerPanel.add(label);

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
        outerPanel.add(Box.createGlue());
        outerPanel.add(innerPanel);
        outerPanel.add(Box.createGlue());

        return outerPanel;
    }

    /**
     * Format the recorded event history, oldest event first, for diagnostics.
     *
     * @return string describing the recent events and the states they
     *         arrived in.
     */
    private String formatEventHistory()
    {
        String msg = "Recent Event History:\n";
        // Walks the circular buffer from oldest entry to newest; until the buffer wraps, the
        // oldest entry is slot 0.
        int oldestIdx = 0;
        long prevTime = 0;
        int retainedCnt = eventHistCnt;

        // Once more than EVENT_HIST_LEN events were recorded, the oldest is the slot that would be
        // overwritten next. With 250 events, slot 50 is oldest and slots 50 to 99 then 0 to 49 are
        // printed; with exactly 100, slot 0 is still oldest.
        if (retainedCnt > EVENT_HIST_LEN)
        {
            oldestIdx = eventHistCnt % EVENT_HIST_LEN;
            retainedCnt = EVENT_HIST_LEN;
        }

        int histIdx = oldestIdx;
        for (int retainedIdx = 0; retainedIdx < retainedCnt; retainedIdx++)
        {
            msg = msg + "  ";

            // The first line gives milliseconds since LOAD_TIME; each later line gives the gap
            // from the previous event, such as +15.
            if (retainedIdx == 0)
            {
                msg = msg + (eventHistTimes[histIdx] - LOAD_TIME);
            }else{
                msg = msg + "+" + (eventHistTimes[histIdx] - prevTime);
            }
            msg = msg + ": " + getEventName(eventHistEvents[histIdx]) + " in " +
                getStateName(eventHistStates[histIdx]) + "\n";

            prevTime = eventHistTimes[histIdx];
            histIdx = (histIdx + 1) % EVENT_HIST_LEN;
        }
        return msg;
    }

    /**
     * Discard all queued audio.
     */
    private void flushAudioQueue()
    {
        Debug.lockEnter(this, "flushAudioQueue", "audioQueue", audioQueue);
        // Locks audioQueue because playTimerTask removes frames from it under the same lock from
        // its timer task.
        synchronized (audioQueue)
        {
            audioQueue.clear();
        }
        Debug.lockLeave(this, "flushAudioQueue", "audioQueue", audioQueue);
    }

    /**
     * Get the symbolic name of the specified event code.
     *
     * @param event event code
     * @return symbolic name of event code
     */
    private String getEventName(int event)
    {
        // Codes outside the table, such as -1 or 12, come back as "Event #-1" or "Event #12"
        // instead of throwing.
        return (event >= 0 && event < DECODE_EVENT.length)? DECODE_EVENT[event]:
            "Event #" + event;
    }

    /**
     * Get the symbolic name of the specified state code.
     *
     * @param state state code
     *
     * @return symbolic name of state code
     */
    private String getStateName(int state)
    {
        return (state >= 0 && state < DECODE_STATE.length)? DECODE_STATE[state]:
            "State #" + state;
    }

    /**
     * Load prerecorded setup audio.
     */
    private void loadSetupAudio()
    {
        final byte ECELP_DATA_FMT = 1;
        final int ECELP_ENCODE_FRAME_SIZE = 18,
            ECELP_FRAME_MILLIS = 24;

        // The resource is read and split only on the first call. setupAudio is created before the
        // try, so after a load failure it stays an empty list, later calls do not retry, and
        // playback finds nothing to play.
        if (setupAudio == null)
        {
            setupAudio = new LinkedList();

            try
            {
                byte[] audio = new Resource(this, i18n.getString(
                    "AudioSetupWizard.setupAudio")).load();

                // A missing resource becomes an exception so the catch below logs it like any
                // other failure.
                if (audio == null)
                {
                    throw new RuntimeException(
                        "Cannot find setup prerecorded audio");
                }
                // Split the audio into pieces of at most MaxPieceSize bytes.
                final int MaxPieceSize = 180;
                // A 400-byte clip, for example, gives pieces of 180, 180 and 40 bytes;
                // playTimerTask decodes each piece as one frame.
                for (int i = 0; i < audio.length; i += MaxPieceSize)
                {
                    int pieceSize = audio.length - i;

                    if (pieceSize > MaxPieceSize)
                    {
                        pieceSize = MaxPieceSize;
                    }
                    byte[] piece = new byte[pieceSize];
                    System.arraycopy(audio, i, piece, 0, pieceSize);
                    setupAudio.addLast(piece);
                }
            }
            catch (Throwable t)
            {
                Debug.exception(this, "loadSetupAudio", t, false);
            }
        }
        // Refilled from the cache each time because playback removes the frames it plays; the same
        // byte arrays are put back in, not copies.
        audioQueue.clear();

        Iterator iterator = setupAudio.iterator();
        while (iterator.hasNext())
        {
            audioQueue.addLast(iterator.next());
        }
    }

    /**
     * Receive microphone input
     *
     * @param ie input event
     */
    public void onInput(InputEvent ie)
    {
        // Engine input kinds 3, 4 and 5 become the samples, mike-started and mike-stopped events;
        // any other kind is logged and changes no state.
        switch (ie.getKind())
        {
            default :
                String msg = "Invalid InputEvent kind: " + ie.getKind();
                Debug.exception(this, "onInput", new RuntimeException(msg), false);
                break;
            case 3 :
                updateState(EV_MIKE_SAMPLES, ie);
                break;
            case 4 :
                updateState(EV_MIKE_STARTED, ie);
                break;
            case 5 :
                updateState(EV_MIKE_STOPPED, ie);
                break;
        }
    }

    /**
     * Start playing the queued audio. This returns at once; the audio is
     * fed to the engine a bit at a time by {@link #playTimerTask()}, so the
     * user can click stop meanwhile.
     */
    private void playAudioQueue()
    {
        // Resets the playback counters; playStartTime stays zero so the first timer tick records
        // the start time.
        playComplete = false;
        playSampleCnt = 0;
        playStartTime = 0;
        engine.flushOutput();

        // A tick every 150 ms is frequent enough to keep the engine topped up within the
        // half-second lead that playTimerTask allows.
        playTimer.scheduleEvery(150);
    }

    /**
     * Periodic task that sends the queued audio to the engine, keeping about
     * half a second ahead of real time. Once the queue is empty and the
     * audio sent should have finished playing, the state is updated.
     */
    private void playTimerTask()
    {
        // Skips a tick that arrives while an earlier one is still running.
        if (playTimerTaskActive)
        {
            return;
        }
        playTimerTaskActive = true;

        Debug.lockEnter(this, "playAudioQueue", "audioQueue", audioQueue);
        synchronized (audioQueue)
        {
            if (playStartTime == 0)
            {
                playStartTime = Platform.currentTimeMillis();
            }
            // Sends frames while the audio already sent ends no more than 500 ms after now. On the
            // first tick start equals now, so frames are decoded until the count exceeds 4000
            // samples, 500 ms at 8 samples per millisecond; later ticks top up as time passes.
            while (!audioQueue.isEmpty() && playStartTime + playSampleCnt / SAMPS_PER_MILLI <=
                Platform.currentTimeMillis() +  5 * 100)
            {
                        byte[] ecelpData = (byte[]) audioQueue.removeFirst();
                        short[] samples = codec.decode(ecelpData);
                        spkrVUMeter.processSamples(SPKR_CHN, samples);
                        engine.playCustomSound(samples);
                        playSampleCnt += samples.length;
            }
            // Playback counts as done half a second after the sent audio should have ended: 80000
            // samples are 10000 ms, so done comes more than 10500 ms after the start. A queue that
            // is empty on the first tick finishes about 500 ms after it.
            if (audioQueue.isEmpty())
            {
                playComplete = Platform.currentTimeMillis() > playStartTime +
                    playSampleCnt / SAMPS_PER_MILLI + 5 * 100;
            }
        }

        Debug.lockLeave(this, "playAudioQueue", "audioQueue", audioQueue);

        // The repeating ticks are stopped before EV_PLAYING_DONE is reported; the state machine
        // then moves on to CheckPlay or CheckReplay.
        if (playComplete)
        {
            // Inform this class when we think the audio is done.
            playTimer.cancel();
            ignoreTimeOut = false;
            updateState(EV_PLAYING_DONE, null);
        }
        playTimerTaskActive = false;
    }

    /**
     * Quench watchdog timer task. This method is called by
     * {@link #updateState updateState()} to cancel the watchdog timer when
     * the awaited event has arrived. To be very safe, we also set a boolean
     * we check in the timed-out code.
     */
    private void quenchWatchdog()
    {
        ignoreTimeOut = true;

        // The result of cancel only picks the debug message; ignoreTimeOut is what makes a late
        // time-out harmless.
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
     * Ask the engine to release the microphone and start the watchdog timer,
     * so that a release that never completes is reported by a time-out. The
     * {@link AudioDebug} options can suppress, stall or delay the release
     * for testing.
     */
    private void releaseMike()
    {
        // Cleared for each release, so only a time-out of this release causes its EV_MIKE_STOPPED
        // to be ignored.
        timedOutReleasingMike = false;
        // The engine is not asked to release, so the watchdog fires after 5000 ms and the
        // ST_RELEASING_MIKE time-out path runs.
        if (AudioDebug.SUPPRESS_MIKE_RELEASE.isEnabled())
        {
            startWatchdog(WATCHDOG_DELAY);
            stateMessage("Suppressing engine.stopInput()");
        }
        else if (AudioDebug.STALL_MIKE_RELEASE.isEnabled())
        {
            // stopInput is called at 5100 ms, 100 ms after the 5000 ms watchdog, so the time-out
            // is handled first and the late EV_MIKE_STOPPED is ignored.
            startWatchdog(WATCHDOG_DELAY);
            new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    stateMessage("Calling engine.stopInput()");
                    engine.stopInput();
                }
            }).scheduleIn(WATCHDOG_DELAY + 100);
        }
        else if (AudioDebug.DELAY_MIKE_RELEASE.isEnabled())
        {
            // The watchdog is stretched to 10000 ms while stopInput runs at 5000 ms, so the
            // release completes inside the window, only slowly.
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
            // The watchdog is armed before stopInput: were the release reported before the timer
            // was set, startWatchdog would then arm a timer that no handler quenches, and its
            // EV_TIMEOUT would reach ST_IDLE.
            startWatchdog(WATCHDOG_DELAY);
            stateMessage("Calling engine.stopInput()");
            engine.stopInput();
        }
    }

    /**
     * Request the mike from the engine and set a watchdog timer. If the
     * microphone is not granted within WATCHDOG_DELAY milliseconds, the
     * state machine releases the mike and tells the user. The
     * {@link AudioDebug} options can suppress, deny, stall or delay the
     * request for testing.
     */
    private void requestMike()
    {
        // Cleared for each request, so a late grant is ignored only when this request itself timed
        // out.
        timedOutRequestingMike = false;
        // No request is made; the watchdog fires after 5000 ms in ST_AWAITING_MIKE, which starts a
        // release and shows the request-failure message.
        if (AudioDebug.SUPPRESS_MIKE_REQUEST.isEnabled())
        {
            startWatchdog(WATCHDOG_DELAY);
            stateMessage("Suppressing engine.startInput()");
        }
        else if (AudioDebug.DENY_MIKE_REQUEST.isEnabled())
        {
            // A fake denial comes at 2500 ms, half the watchdog delay, and follows the
            // EV_MIKE_STOPPED path to HelpRecord, which quenches the watchdog.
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
            // startInput runs at 5100 ms, 100 ms after the watchdog, so the time-out wins and the
            // late EV_MIKE_STARTED is dropped.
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
            // The watchdog is stretched to 10000 ms while startInput runs at 5000 ms, so a slow
            // grant still arrives in time.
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
     * Begin running the sound setup wizard.
     *
     * @param engine AudioEngine used during setup.
     */
    public void run(AudioEngine engine)
    {
        // Assigned first because the setValue calls below fire the slider listeners, which call
        // the engine.
        this.engine = engine;

        try
        {
            // Resets the per-run flags and history so a wizard run again starts fresh; audioQueue
            // and the cached clip carry over, and Play reloads the queue anyway.
            eventHistCnt = 0;
            terminating = false;
            timedOutReleasingMike = false;
            timedOutRequestingMike = false;
            setState(ST_IDLE);

            // A failure to open either codec direction is thrown to the catch below, which logs
            // it; the finally block still removes the listener and closes the codec.
            if (!codec.openDecoder())
            {
                throw new RuntimeException("Cannot open decoder");
            }

            if (!codec.openEncoder())
            {
                throw new RuntimeException("Cannot open encoder");
            }
            // The engine's current values become the defaults, so leaving without confirming
            // writes them back unchanged at the end.
            mikeFinalGain = engine.getMikeGain();
            mikeGainSlider.setValue(mikeFinalGain);
            spkrFinalVol = engine.getSpkrVolume();
            spkrVolSlider.setValue(spkrFinalVol);

            // Without full duplex the mute option is fixed on and greyed out, and the
            // MuteWhenTalking OK button then leaves the engine's setting alone.
            if (engine.supportsFullDuplex())
            {
                muteWhenTalkingChkBox.setSelected(engine.muteWhenTalking());
            }
            else
            {
                muteWhenTalkingChkBox.setSelected(true);
                muteWhenTalkingChkBox.setEnabled(false);
            }
            // From here on, onInput turns the engine's microphone callbacks into state events.
            engine.addInputListener(this);
            // Showing Finale first means Play goes from hidden to shown, so its componentShown
            // handler resets the decoder and buttons even if Play was the card last shown in an
            // earlier run.
            showCard("Finale");
            showCard("Play");
            setVisible(true);

            // Apply the settings the user confirmed in the wizard.
            engine.setMikeGain(mikeFinalGain);
            engine.setSpkrVolume(spkrFinalVol);
        }
        catch(Throwable t)
        {
            Debug.exception(this, "run", t, true);
        }
        finally
        {
            // Runs on success and on failure, so the wizard stops receiving input and releases the
            // codec when run returns.
            engine.removeInputListener(this);
            codec.closeDecoder();
            codec.closeEncoder();
        }
    }

    /**
     * Change the state of this class, logging the transition.
     *
     * @param newState new state
     */
    private void setState(int newState)
    {
        Debug.lockEnter(this, "setState", "stateLock", stateLock);
        // Also reached from updateState, which already holds stateLock; the lock is reentrant, so
        // this nests. Each transition is logged as old -> new.
        synchronized (stateLock)
        {
            stateMessage(getStateName(state) + " -> " + getStateName(newState));
            state = newState;
        }
        Debug.lockLeave(this, "setState", "stateLock", stateLock);
    }

    /**
     * Show card specified by name.
     *
     * @param cardName card name
     */
    public void showCard(final String cardName)
    {
        // On the Swing thread the card is switched directly; from any other thread, such as a
        // timer task running a state handler, the switch is posted to the Swing thread.
        if (SwingUtilities.isEventDispatchThread())
        {
            cardLayout.show(content, cardName);
        }
        else
        {
            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    cardLayout.show(content, cardName);
                }
        });
    }
    }

    /**
     * Start watchdog timer task.
     *
     * @param delay watchdog timer delay in milliseconds
     */
    private void startWatchdog(final int delay){

        // A zero or negative delay does nothing, and a watchdog still scheduled keeps its earlier
        // deadline rather than restarting; callers wanting a fresh deadline quench it first.
        if (delay > 0)
        {
            if (!watchdogTimer.isScheduled())
            {
                    // Clearing the flag makes the time-out of this newly armed timer count.
                    ignoreTimeOut = false;
                    watchdogTimer.scheduleIn(delay);
                    stateMessage("Watchdog timer set at " + delay);
            }
        }
    }

    /**
     * State change debug message that updates the message number.
     *
     * @param msg message
     * @return current message number
     */
    private int stateMessage(String msg)
    {
        // Returns 0 when state messages are off, without using up a message number.
        int msgNum = 0;

        if (AudioDebug.STATE.show())
        {
            Debug.message("AudioSetupWizard." + (msgNum = msgNumber++) + ": " + msg);
        }
        return msgNum;
    }

    /**
     * Update preferred button size.
     *
     * @param button button used to evaluate preferred button size.
     */
    private void updatePreferredBtnSize(AbstractButton button)
    {
        // Width and height are maximized separately: buttons of 80x25 and 95x22 give 95x25.
        Dimension buttonSize = button.getPreferredSize();

        if (preferredBtnSize.width < buttonSize.width)
        {
            preferredBtnSize.width = buttonSize.width;
        }

        if (preferredBtnSize.height < buttonSize.height)
        {
            preferredBtnSize.height = buttonSize.height;
        }
    }

    /**
     * Receives all events for this state machine. Every event is recorded
     * in the event history and then handled according to the current state.
     * Events that are not expected in the current state are reported
     * together with the event history.
     *
     * @param eventCode event code
     * @param ie input event
     */
    final void updateState(final int eventCode, InputEvent ie)
    {
        Debug.lockEnter(this, "updateState", "stateLock", stateLock);
        synchronized (stateLock)
        {
            // Each event is logged with the state it arrived in before it is handled.
            String operation = "Got " + getEventName(eventCode) + " in " +
                getStateName(state);
            stateMessage(operation);

            // Record the event, the current state and the time in the
            // circular history buffer.
            int histIdx = eventHistCnt++ % EVENT_HIST_LEN;
            // The three arrays are written at the same index, so one slot holds the event, the
            // state it arrived in and its time.
            eventHistEvents[histIdx] = eventCode;
            eventHistStates[histIdx] = state;
            eventHistTimes[histIdx] = Platform.currentTimeMillis();

            switch (eventCode)
            {
                // Codes outside EV_MIKE_SAMPLES to EV_TIMEOUT are logged with the history and
                // otherwise ignored.
                default:
                    String diagnostic = "Invalid event index: " + eventCode;
                    Debug.exception(this, "updateState",
                        new IllegalArgumentException(diagnostic), false,
                        formatEventHistory());
                    break;

                // Microphone samples arrived; keep them while recording.
                case EV_MIKE_SAMPLES:

                    switch (state)
                    {
                        // A state outside the table stops input and logs the history.
                        default:

                            // Unexpected state: release the microphone and
                            // report the problem.
                            engine.stopInput();
                            Debug.exception(this, "updateState",
                                new IllegalStateException(operation), false,
                                formatEventHistory());
                            break;
                        // ST_AWAITING_MIKE is in this group, so samples reported before
                        // EV_MIKE_STARTED are not recorded.
                        case ST_IDLE:
                        case ST_AWAITING_MIKE:
                        case ST_PLAYING:
                        case ST_REPLAYING:

                            // Samples are not wanted here; release the mike.
                            engine.stopInput();
                            break;

                        case ST_RELEASING_MIKE:

                            // After the user stopped recording, one late set
                            // of samples is still accepted; later ones are
                            // dropped.
                            if (acceptLateMikeSamples)
                            {
                                // Clearing the flag and falling through to ST_RECORDING encodes
                                // this one batch; a second batch reaches the break below instead.
                                acceptLateMikeSamples = false;
                            }
                            else
                            {
                                break;
                            }

                        case ST_RECORDING:

                            // Encode the samples and append them to the
                            // queue that is replayed later.
                            final short[] samples = (short[]) ie.getData();

                        // Get volume level of uncompressed mike samples to
                        // display in the mike VU meter.
                        final int level = AudioBean.volumeLevel(samples);

                        // Update the meter on the Swing event dispatching
                        // thread.
                        Debug.swingInvokeLater(new Runnable(){
                            public void run(){
                                mikeVUMeter.setValue(level);
                    }
                });

                        // Frames are appended in arrival order, so playTimerTask later plays the
                        // recording from front to back.
                        byte[] ecelpData = codec.encode(samples);
                audioQueue.addLast(ecelpData);
                    break;
            }
            break;

                // The engine granted the microphone.
                case EV_MIKE_STARTED:

                    // A grant after a request time-out is dropped, since the time-out path has
                    // already started a release and told the user.
                    if (timedOutRequestingMike)
                    {
                        stateMessage(
                            "Ignoring EV_MIKE_STARTED due to mike request timeout");
                    }
                    else if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled())
                    {
                        // Debug option for testing the watchdog: the grant is discarded, so the
                        // request times out.
                        stateMessage("Ignoring EV_MIKE_STARTED");
                    }
                    else
                    {
                        switch (state)
                        {
                            // A grant in any other state is unexpected; input is stopped and the
                            // history logged.
                            default:
                                engine.stopInput();
                                Debug.exception(this, "updateState",
                                    new IllegalStateException(operation), false,
                                    formatEventHistory());
                                break;
                            case ST_RELEASING_MIKE:

                                // The grant came too late; the release is
                                // already under way.
                                break;
                            case ST_AWAITING_MIKE:
                                // The grant answers the pending request, so its watchdog is
                                // cancelled before anything else happens.
                                quenchWatchdog();

                                // A close requested while waiting is handled now by releasing at
                                // once, without recording.
                                if (terminating)
                                {
                                    setState(ST_RELEASING_MIKE);
                                    releaseMike();
                                }
                                else
                                {
                                    setState(ST_RECORDING);
                                    // The watchdog doubles as the recording limit: after
                                    // MAX_RECORD_MILLIS, 10000 ms, EV_TIMEOUT in ST_RECORDING
                                    // clicks Stop. quenchWatchdog has just cancelled the request
                                    // timer, which startWatchdog needs, as it skips a timer still
                                    // scheduled.
                                    startWatchdog(MAX_RECORD_MILLIS);

                                    // The button changes are posted to the Swing thread because
                                    // this handler runs on whichever thread delivered the grant.
                                    Debug.swingInvokeLater(new Runnable()
                                    {
                                        public void run()
                                        {
                                            recordStartBtn.setText(RECORD_BTN_LABEL);
                                            recordStopBtn.setEnabled(true);
                                            recordStopBtn.requestFocus();
                                }
                            });
                                }
                                break;
                        }
                    }
                    break;

                // The microphone has been released or the request was denied.
                case EV_MIKE_STOPPED:

                    // A release confirmation after a release time-out is dropped; the time-out
                    // path has already gone back to ST_IDLE.
                    if (timedOutReleasingMike)
                    {
                        stateMessage(
                            "Ignoring EV_MIKE_STOPPED due to mike release timeout");
                    }
                    else if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled())
                    {
                        stateMessage("Ignoring EV_MIKE_STOPPED");
                    }
                    else
                    {
                        switch (state)
                        {
                            default:
                                // Unexpected state: only the history is logged, and unlike the
                                // other events input is not stopped here.
                                Debug.exception(this, "updateState",
                                    new IllegalStateException(operation), false,
                                    formatEventHistory());
                                break;
                            // A stop report while playing, replaying or idle needs no action.
                            case ST_PLAYING:
                            case ST_REPLAYING:
                            case ST_IDLE:

                                break;
                            case ST_AWAITING_MIKE:

                                // The request was denied.
                        quenchWatchdog();
                        setState(ST_IDLE);

                                if (terminating)
                                {
                                    // Re-sending EV_TERMINATE now that the state is ST_IDLE hides
                                    // the dialog; the nested call reenters stateLock on the same
                                    // thread.
                                    updateState(EV_TERMINATE, null);
                                }
                                else
                                {
                                    showCard("HelpRecord");
                                }
                                break;
                            case ST_RECORDING:

                                // The microphone was taken away while
                                // recording.
                        quenchWatchdog();
                        setState(ST_IDLE);

                                if (terminating)
                                {
                                    updateState(EV_TERMINATE, null);
                                }
                                else
                                {
                                    showCard("HelpRecord");
                                }
                                break;
                            case ST_RELEASING_MIKE:

                                // The release we asked for has completed.
                        quenchWatchdog();
                        setState(ST_IDLE);

                                if (terminating)
                                {
                                    updateState(EV_TERMINATE, null);
                                }
                                else
                                {
                                    // After a request time-out the release only cleaned up and
                                    // there is nothing to play, so the user goes to HelpRecord;
                                    // after a normal stop the recording is ready for Replay.
                                    if (timedOutRequestingMike)
                                    {
                                        showCard("HelpRecord");
                                }else{
                                    showCard("Replay");
                                }
                                }
                                break;
                        }
                    }
                    break;

                case EV_PLAYING_DONE:

                    // Sent by playTimerTask() once the queued audio has
                    // been played.
                    switch (state)
                    {
                        default:
                            // EV_PLAYING_DONE outside playback stops input and logs the history.
                            engine.stopInput();
                            Debug.exception(this, "updateState",
                                new IllegalStateException(operation), false,
                                formatEventHistory());
                            break;
                        case ST_PLAYING:

                            // Playback of the setup clip has ended, whether it ran out or Stop
                            // emptied the queue; next the user is asked whether it was heard.
                            setState(ST_IDLE);

                            if (terminating)
                            {
                                updateState(EV_TERMINATE, null);
                            }
                            else
                            {
                                showCard("CheckPlay");
                            }
                            break;
                        case ST_REPLAYING:

                            // Same for the replayed recording, which leads to CheckReplay.
                            setState(ST_IDLE);

                            if (terminating)
                            {
                                updateState(EV_TERMINATE, null);
                            }
                            else
                            {
                                showCard("CheckReplay");
                            }
                            break;
                    }
                    break;

                case EV_START_PLAYING:

                    // Play the prerecorded setup audio.
                    switch (state)
                    {
                        default:
                            Debug.exception(this, "updateState",
                                new IllegalStateException(operation), false,
                                formatEventHistory());
                            break;
                        case ST_IDLE:
                            // Playback starts only from idle, so a second start while playing is
                            // logged as unexpected. loadSetupAudio fills the queue before the
                            // timer begins.
                            setState(ST_PLAYING);
                            loadSetupAudio();
                            playAudioQueue();
                            break;
                    }
                    break;

                case EV_START_RECORDING:
                    switch (state)
                    {
                        default:
                            Debug.exception(this, "updateState",
                                new IllegalStateException(operation), false,
                                formatEventHistory());
                            break;
                        case ST_IDLE:
                            // Old frames are discarded so the recording fills an empty queue. The
                            // state changes to ST_AWAITING_MIKE before requestMike, so a grant
                            // arriving through updateState finds the state it expects.
                            flushAudioQueue();
                            setState(ST_AWAITING_MIKE);
                            requestMike();
                            break;
                    }
                    break;

                case EV_START_REPLAYING:
                    switch (state)
                    {
                        default:
                            Debug.exception(this, "updateState",
                                new IllegalStateException(operation), false,
                                formatEventHistory());
                            break;
                        case ST_IDLE:
                            // Nothing is loaded here: the queue already holds the frames encoded
                            // while recording.
                            setState(ST_REPLAYING);
                            playAudioQueue();
                            break;
                    }
                    break;

                case EV_STOP_PLAYING:
                    switch (state)
                    {
                        default:
                            Debug.exception(this, "updateState",
                                new IllegalStateException(operation), false,
                                formatEventHistory());
                            break;
                        case ST_PLAYING:

                            // Emptying the queue ends playback;
                            // playTimerTask() then reports EV_PLAYING_DONE.
                            flushAudioQueue();
                            break;
                    }
                    break;

                case EV_STOP_RECORDING:
                    switch (state)
                    {
                        default:
                            Debug.exception(this, "updateState",
                                new IllegalStateException(operation), false,
                                formatEventHistory());
                            break;
                        case ST_RECORDING:
                            // Stopping allows one late sample batch and cancels the
                            // recording-limit timer, so releaseMike can arm a fresh 5000 ms
                            // release watchdog.
                            acceptLateMikeSamples = true;
                        quenchWatchdog();
                        setState(ST_RELEASING_MIKE);
                            releaseMike();
                            break;
                    }
                    break;

                case EV_STOP_REPLAYING:
                    switch (state)
                    {
                        default:
                            Debug.exception(this, "updateState",
                                new IllegalStateException(operation), false,
                                formatEventHistory());
                            break;
                        case ST_REPLAYING:

                            // Emptying the queue ends playback;
                            // playTimerTask() then reports EV_PLAYING_DONE.
                            flushAudioQueue();
                            break;
                    }
                    break;

                case EV_TERMINATE:
                    switch (state)
                    {
                        default:
                            Debug.exception(this, "updateState",
                                new IllegalStateException(operation), false,
                                formatEventHistory());
                            break;
                        case ST_IDLE:
                            // Idle with nothing pending: the dialog is hidden directly on the
                            // Swing thread, or the hiding is posted to it.
                            if (SwingUtilities.isEventDispatchThread())
                            {
                                setVisible(false);
                            }
                            else
                            {
                                Debug.swingInvokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        setVisible(false);
                                    }
                                });
                            }
                            break;
                        case ST_AWAITING_MIKE:
                        case ST_RELEASING_MIKE:

                            // Finish once the pending mike request or release
                            // has completed.
                            terminating = true;
                        break;
                        case ST_PLAYING:
                        case ST_REPLAYING:
                            // Emptying the queue lets playTimerTask report EV_PLAYING_DONE, whose
                            // handler goes to ST_IDLE and re-sends EV_TERMINATE.
                            terminating = true;
                        flushAudioQueue();
                        break;
                        case ST_RECORDING:
                            // Recording is cut short and the mike released; this path does not set
                            // acceptLateMikeSamples, and the completed release re-sends
                            // EV_TERMINATE.
                            terminating = true;
                        quenchWatchdog();
                        setState(ST_RELEASING_MIKE);
                        releaseMike();
                        break;
                    }
                    break;

                // The watchdog timer fired.
                case EV_TIMEOUT:

                    // A time-out arriving after the watchdog was quenched is dropped here; the
                    // next startWatchdog clears the flag again.
                    if (ignoreTimeOut)
                    {
                        stateMessage("Ignoring false time-out");
                    }
                    else
                    {
                        switch (state)
                        {
                            default:
                                // A time-out in ST_IDLE, ST_PLAYING or ST_REPLAYING is logged as
                                // unexpected.
                                Debug.exception(this, "updateState",
                                    new IllegalStateException(operation), false,
                                    formatEventHistory());
                                break;
                            case ST_AWAITING_MIKE:

                                // The microphone was not granted in time.
                                timedOutRequestingMike = true;
                        // The flag set above makes a late grant be ignored and routes the
                        // completed release to HelpRecord.
                        setState(ST_RELEASING_MIKE);
                                releaseMike();
                                ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT,
                                        parent, i18n.getString("AudioSetupWizard.mikeReqFailMsg"),
                                        i18n.getString("AudioSetupWizard.errorCap"), ModalDialog.ERROR_MESSAGE);
                                break;
                            case ST_RECORDING:
                                // The click runs on the Swing thread through the Stop button's own
                                // listener, so the stop takes the same EV_STOP_RECORDING path as a
                                // user's click.
                                Debug.swingInvokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        // Recording ran too long; stop it
                                        // unless the user already did.
                                        if (recordStopBtn.isEnabled())
                                        {
                                            recordStopBtn.doClick();
                                        }
                                    }
                                });
                                break;
                            case ST_RELEASING_MIKE:
                                timedOutReleasingMike = true;
                                // The microphone was not released in time.
                                if (!timedOutRequestingMike)
                                {
                                    // One error message per attempt: if the request had already
                                    // timed out, its message was shown and this release was only
                                    // cleanup.
                                    ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT,
                                            parent, i18n.getString("AudioSetupWizard.mikeRelFailMsg"),
                                            i18n.getString("AudioSetupWizard.errorCap"), ModalDialog.ERROR_MESSAGE);
                                }
                        // The state returns to idle without any confirmation that the microphone
                        // was released.
                        setState(ST_IDLE);

                                if (terminating)
                                {
                                    updateState(EV_TERMINATE, null);
                                }
                                else
                                {
                                    showCard("HelpRecord");
                                }
                        break;
                    }
                }
                    break;
            }
        }
        Debug.lockLeave(this, "updateState", "stateLock", stateLock);
    }
}
