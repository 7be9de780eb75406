package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.audio.AudioConstants;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.resampler.Resampler;
import com.dormelio.gui.HistogramPanel;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Alert;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Resource;
import com.dormelio.util.SerializerThread;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventListener;
import java.util.EventObject;
import java.util.TooManyListenersException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Implements an audio input and output engine with the following features:
 * <ul>
 *   <li>resamples microphone input to the codec sampling rate;</li>
 *   <li>automatic gain control (AGC);</li>
 *   <li>ability to keep the speaker silent while the microphone is open; and</li>
 *   <li>mixing of several speaker channels into one output.</li>
 * </ul>
 * The input and output is through 16-bit signed samples at 8000 Hz, buffered
 * in {@code short} arrays.
 * <p>
 * Microphone input is read on a background thread and each sample buffer is
 * pushed to the single input listener. Samples for the speaker are queued per
 * channel through {@link #write(int, short[])} and played by the same thread.
 */
public class AudioEngine
    implements Runnable
{
    /**
     * The name of the browser support class
     */
    private static final String BROWSER_SUPPORT =
        "com.dormelio.groupware.audio.module.browser.BrowserAudioSupport";

    /**
     * The name of the Windows support class
     */
    private static final String WIN_SUPPORT =
        "com.dormelio.groupware.audio.module.windows.WinAudioSupport";

    /** The name of the Macintosh OS support class */
    private static final String MAC_SUPPORT =
        "com.dormelio.groupware.audio.module.macos.MacAudioSupport";

    /** The name of the generic Java support class */
    private static final String JAVA_SUPPORT =
        "com.dormelio.groupware.audio.module.javasound.JavaSoundAudioSupport";

    /** The maximum allowed sampling rates */
    private static final int AUDIO_MAX_SAMP_RATE = 48000;

    /** The sampling rate of the codec */
    private static final int CODEC_SAMP_RATE = AudioConstants.CODEC_SAMP_RATE;

    /** The speaker and microphone is not open */
    private static final int DEV_CLOSED = 0;

    /** Something terrible happened to a speaker or microphone */
    private static final int DEV_ERROR = -1;

    /** The speaker and microphone is open */
    private static final int DEV_OPEN = 1;

    /** Maximum microphone AGC amplification */
    private static final float MIKE_AGC_MAX_GAIN = 1.2f;

    /** The most history (in seconds) to build for Automatic Gain Control */
    private static final int MIKE_AGC_MAX_SECS = 10;

    /** Minimum microphone AGC amplification */
    private static final float MIKE_AGC_MIN_GAIN = 0.8f;

    /**
     * The least history (in seconds) to build for Automatic Gain Control to
     * kick in
     */
    private static final int MIKE_AGC_MIN_SECS = 1;

    /**
     * The extra software microphone amplification applied at a gain of 100%.
     */
    private static final float MIKE_EXTRA_GAIN_LIM = 10.0f;

    /** Indicates that the microphone is to be closed. */
    private static final int MIKE_REQ_CLOSE = 1;

    /** Indicates that no change in the microphone state must be had */
    private static final int MIKE_REQ_NONE = 0;

    /** Indicates that the microphone is to be opened. */
    private static final int MIKE_REQ_OPEN = 2;

    /**
     * The way sample data is generated from the microphone is through
     * periodic sampling. This is the amount of time between the samplings.
     */
    private static final int MIKE_SAMP_MILLIS = 240;

    /** If the speaker gets backlogged longer than this, emit warning */
    private static final int SPKR_QUEUE_WARN_SECS = 60;

    /** Warnings about device open failures occur after this many tries */
    private static final int WARNING_TRY_CNT = 10;

    /** The beep channel index into spkrQueues[] */
    private static final int BEEP_CHN = CODEC_SAMP_RATE / 250;

    /** The number of samples to collect per {@link #feedSpkr()} */
    private static final int CODEC_SAMP_CNT = CODEC_SAMP_RATE * MIKE_SAMP_MILLIS / 1000;

    /** The custom sound channel index into spkrQueues[] */
    private static final int CUST_SOUND_CHN = (CODEC_SAMP_RATE / 250) + 1;

    /** The total number of speaker channels */
    private static final int SPKR_CHN_CNT = (CODEC_SAMP_RATE / 250) + 2;

    /**
     * The amount of additional size to increase the speaker queue
     * limit, if the user chooses to continue. This value is 1 minute in
     * samples.
     */
    private static final int SPKR_QUEUE_LIM_INC = SPKR_QUEUE_WARN_SECS * CODEC_SAMP_RATE;

    /** Input event value indicating audio recording has just begun */
    private static final byte[] MIKE_BEGIN = new byte[] { 4 };

    /** Input event value indicating audio recording has ended */
    private static final byte[] MIKE_END = new byte[] { 5 };

    /** Input event value indicating a mike is being switched */
    private static final byte[] MIKE_END_BEGIN = new byte[] { 5, 4 };

    /**
     * Guards creation of the singleton.
     */
    private static Object audioLock = new Object();

    private static Object changeListenerLock = new Object();

    /**
     * Copy-on-write: replaced with a new list on each change, never modified once published.
     */
    private static ArrayList changeListenerVec = new ArrayList();

    private static AudioEngine theEngine = null;

    private static boolean theEngineInit = false;

    private AudioSupport audioSupport = null;

    /**
     * The beep samples at 8000 Hz, 16 bits. Lazy loaded in
     * {@link #playBeep()}
     */
    private short[] beepSamps = null;

    /** A temporary buffer used for the codec */
    private short[] codecSampBuf = new short[CODEC_SAMP_CNT];

    /** When {@code true}, the speaker is not used while the microphone is open */
    private boolean enforceHalfDuplex = false;

    private I18n i18n = new I18n(this);

    /**
     * Guards mikeStateReq. The I/O thread waits on it when idle, and writers notify it.
     */
    private Object ioLock = new Object();

    private Thread ioThread = null;

    /** Set under ioLock by write when new speaker data is queued; cleared by waitForWork. */
    private boolean spkrDataWritten = false;

    /** The microphone AGC average amplitude */
    private float mikeAGCAvgAmp = 0.0f;

    /** The previous value of {@link #mikeExtraGain} */
    private float mikeAGCPrevExtra = 0.0f;

    /** The microphone AGC total new and old historic samples */
    private int mikeAGCSampCnt = 0;

    /** Extra microphone amplification */
    private float mikeExtraGain = 1.0f;

    /** The microphone state (DEV_CLOSED, DEV_OPEN or DEV_ERROR) */
    private volatile int mikeState = DEV_CLOSED;

    /** Our solitary listener regarding microphone input */
    private InputListener mikeListener = null;

    /** Lock guarding the microphone listener */
    private Object mikeListenerLock = new Object();

    private Resampler mikeResampler = new Resampler(CODEC_SAMP_RATE, 0);

    private int mikeSampRate = CODEC_SAMP_RATE;

    /**
     * Read and reset to MIKE_REQ_NONE by setDeviceStates on each pass. A newer request overwrites
     * one not yet handled.
     */
    private int mikeStateReq = MIKE_REQ_NONE;

    /** A temporary buffer containing mixed samples */
    private short[] mixedBuf = new short[CODEC_SAMP_CNT];

    /** A temporary buffer used when mixing samples */
    private int[] mixingBuf = new int[CODEC_SAMP_CNT];

    private boolean muteWhenTalking = false;

    private Component owner = null;

    /**
     * The preferred mike sampling rate. A zero value means don't care (8000)
     */
    private int preferredMikeSampRate = DEV_CLOSED;

    /** The preferred spkr sampling rate. A zero value means don't care (8000) */
    private int preferredSpkrSampRate = DEV_CLOSED;

    /**
     * The serializer is a thread that invokes runnables in the order in
     * which they were added
     */
    private SerializerThread serializer = new SerializerThread("Audio Serializer Thread");

    /** When {@code true}, a backlog warning is showing */
    private volatile boolean showingBacklogWarning = false;

    /**
     * The time (in absolute clock milliseconds) when the speaker input
     * queue will be completely empty if no new samples come in through
     * {@link #write(int, short[])}
     */
    private volatile long spkrDoneTime = 0;

    /**
     * DEV_ERROR marks a write failure still awaiting user acknowledgement.
     */
    private volatile int spkrState = DEV_CLOSED;

    /**
     * The maximum size for the speaker queues. If this amount of data
     * is exceeded, the user is asked whether they want to increase the limit
     * or flush the speaker queues.
     */
    private int spkrQueueLim = SPKR_QUEUE_LIM_INC;

    /** The speaker input queue. One queue per sound channel. */
    private LinkedList[] spkrQueues = new LinkedList[SPKR_CHN_CNT];

    /** The number of queued samples in each of {@link #spkrQueues} */
    private volatile int[] spkrQueuesAmt = new int[SPKR_CHN_CNT];

    private Resampler spkrResampler = new Resampler(CODEC_SAMP_RATE, 0);

    private short[] spkrResamplerBuf = new short[6 * CODEC_SAMP_CNT];

    private int spkrSampRate = CODEC_SAMP_RATE;

    /**
     * Consecutive failed speaker opens, reset on success.
     */
    private int startSpkrTryCnt = 0;

    /**
     * When the backlog of samples is too high, these resamplers are used to
     * increase the playback speed of each sound channel.
     */
    private Resampler[] trimResampler = new Resampler[SPKR_CHN_CNT];

    // The following three variables are part of the audio histogram display
    // package.
    private HistogramPanel histoPanel = null;

    private JFrame histoFrame = null;

    private final int[] histogramData = new int[16];

    private AudioEngine()
    {
        super();

        // The capture path returns early, so no beep hook and no histogram listener are registered
        // in that mode.
        if (audioSupport == null && AttendeeService.isCapturingData())
        {
            audioSupport = loadAudioSupport(BROWSER_SUPPORT, i18n
                .getString("AudioEngine.browserSupport"));
            return;
        }

        // Each step runs only if the earlier ones failed to load. loadAudioSupport returns null on
        // any failure, so this falls through to the JavaSound support. If none loads, the
        // exception makes getInstance return null.
        if (audioSupport == null && Platform.getPlatform() == Platform.WINDOWS)
        {
            audioSupport = loadAudioSupport(WIN_SUPPORT, i18n
                .getString("AudioEngine.winSupport"));
        }

        if (audioSupport == null && Platform.getPlatform() == 2)
        {
            audioSupport = loadAudioSupport(MAC_SUPPORT, i18n
                .getString("AudioEngine.macSupport"));
        }

        if (audioSupport == null)
        {
            audioSupport = loadAudioSupport(JAVA_SUPPORT, i18n
                .getString("AudioEngine.javaSupport"));
        }

        if (audioSupport == null)
        {
            throw new IllegalStateException(i18n
                .getString("AudioEngine.noAudioSupport"));
        }

        // System alerts are routed to the speaker beep channel.
        Alert.getInstance().addBeepHook(new Runnable()
        {
            public void run()
            {
                beep();
            }
        });

        AudioDebug.HISTOGRAM.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                if (AudioDebug.HISTOGRAM.show())
                {
                    if (histoFrame == null)
                    {
                        histoPanel = new HistogramPanel(32);

                        histoFrame = new JFrame("Audio Histogram");
                        histoFrame.getContentPane().add(histoPanel);
                        histoFrame.setSize(new Dimension(288, 256));
                    }

                    histoFrame.show();
                }
                else
                {
                    if (histoFrame != null) histoFrame.dispose();
                }
            }
        });
    }

    /**
     * A new listener is to be added for hearing about audio control
     * events from the low-level routines
     *
     * @param listener The audio event listener to add
     */
    public void addChangeListener(ChangeListener listener)
    {
        Debug.lockEnter(this, "addChangeListener", "changeListenerLock",
            changeListenerLock);
        synchronized (changeListenerLock)
        {
            if (!changeListenerVec.contains(listener))
            {
                // Use copy-on-write to avoid having to synchronize over controlChanged.

                ArrayList newList = (ArrayList) changeListenerVec.clone();
                newList.add(listener);
                changeListenerVec = newList;
            }
        }
        Debug.lockLeave(this, "addChangeListener", "changeListenerLock",
            changeListenerLock);
    }

    /**
     * Add a new listener for receiving input from this engine. There must only be
     * one, otherwise an exception is thrown.
     *
     * @param l The new listener to add.
     * @exception TooManyListenersException if adding this new one exceeds one
     *     listener
     */
    public void addInputListener(InputListener l) throws TooManyListenersException
    {
        Debug.lockEnter(this, "addInputListener", "mikeListenerLock", mikeListenerLock);
        synchronized (mikeListenerLock)
        {
            // Only one listener is allowed. A second add throws until the first is removed.
            if (mikeListener != null)
            {
                Debug.error(this, "addInputListener", "Too many input listeners.");
                throw new TooManyListenersException("Too many Input listeners.");
            }

            mikeListener = l;
        }
        Debug.lockLeave(this, "addInputListener", "mikeListenerLock", mikeListenerLock);
    }

    /**
     * Signal a system beep
     */
    public static void beep()
    {
        // Falls back to the toolkit beep when no engine exists, either because none was requested
        // yet or because creation failed.
        if (theEngine == null)
        {
            Toolkit.getDefaultToolkit().beep();
        }
        else
        {
            theEngine.playBeep();
        }
    }

    /**
     * Stop the audio I/O thread and flush everything out that is in the
     * speaker queue
     */
    public void close()
    {
        // The interrupt wakes the thread from sleep or wait. This waits at most 2 s, polling every
        // 50 ms, and returns even if the thread is still alive.
        ioThread.interrupt();
        
        // Wait up to 2 seconds for thread to close.  Otherwise no block
        // in case it is hung.
        long abortWaitTime = Platform.currentTimeMillis() + 2000;
        
        while (ioThread.isAlive() && Platform.currentTimeMillis() < abortWaitTime)
        {
            try { Thread.sleep(50); } catch (Throwable t) { /* ignore */ }
        }
    }

    /**
     * Tells all listeners about a change in an audio control (like microphone
     * gain or speaker gain).
     *
     * @param ctrlIdx Indicates which of the audio controls changed
     */
    public static void controlChanged(int ctrlIdx)
    {
        if (ctrlIdx == ChangeEvent.MIKE_GAIN)
        {
            try
            {
                int percent = theEngine.audioSupport.getMikeGain();
                // If there is no engine or the support fails, the exception lands in the catch
                // below, and listeners are still notified.
                theEngine.mikeExtraGain =
                    1 + ((MIKE_EXTRA_GAIN_LIM - 1) * percent * percent) / 10000;
            }
            catch (Throwable t)
            {
                // ignore error getting gain
            }
        }

        ChangeEvent event = new ChangeEvent(ctrlIdx);

        // Iterated without the lock. Add and remove never modify a published list; they swap in a
        // new copy, so this iterator walks a fixed snapshot.
        for (Iterator i = changeListenerVec.iterator(); i.hasNext();)
        {
            ChangeListener cl = (ChangeListener) i.next();
            try
            {
                cl.stateChanged(event);
            }
            catch (Throwable t)
            {
                Debug.exception(AudioEngine.class, "controlChanged", t, true);
            }
        }
    }

    /**
     * Finds the next batch of audio samples in the speaker input queue and
     * sends them to the speaker.
     *
     * @return {@code true} if samples were fed to the speaker
     */
    private boolean feedSpkr()
    {
        if (AudioDebug.SUPPRESS_SPKR_OUTPUT.isEnabled())
        {
            return false;
        }

        int firstQ = -1;
        int lastQ = -1;

        // Locate the first and last queues with data to play

        for (int q = 0; q < spkrQueues.length; q++)
        {
            Debug.lockEnter(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
            synchronized (spkrQueues[q])
            {
                if (!spkrQueues[q].isEmpty())
                {
                    if (firstQ < 0) firstQ = q;
                    lastQ = q;
                }
            }
            Debug.lockLeave(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
        }

        // If no queues found, exit without doing anything

        if (firstQ < 0) return false;

        // Mix all qualifying queues into one sound

        if (firstQ != lastQ)
        {
            // Clearing and summing are needed only when more than one queue plays. A single
            // queue's samples go straight into mixedBuf.
            for (int i = 0; i < CODEC_SAMP_CNT; i++)
            {
                mixingBuf[i] = 0;
            }
        }

        int sampleCnt;
        int needed;
        // Empty queues between the first and last still pass through this loop and add only zeros.
        for (int q = firstQ; q <= lastQ; q++)
        {
            sampleCnt = 0;

            Debug.lockEnter(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
            synchronized (spkrQueues[q])
            {
                while (sampleCnt < CODEC_SAMP_CNT && spkrQueues[q].size() > 0)
                {
                    needed = CODEC_SAMP_CNT - sampleCnt;
                    SampleData sampleData = (SampleData) spkrQueues[q].getFirst();

                    // If the head of the queue holds more than is needed to fill
                    // the sample buffer, take only what is needed.

                    if (needed < sampleData.dataLen)
                    {
                        System.arraycopy(sampleData.dataBuf,
                            sampleData.dataOff,
                            mixedBuf,
                            sampleCnt,
                            needed);

                        sampleData.dataOff += needed;
                        sampleData.dataLen -= needed;
                        sampleCnt += needed;
                        spkrQueuesAmt[q] -= needed;
                    }
                    else
                    {
                        System.arraycopy(sampleData.dataBuf,
                            sampleData.dataOff,
                            mixedBuf,
                            sampleCnt,
                            sampleData.dataLen);

                        sampleCnt += sampleData.dataLen;
                        spkrQueues[q].removeFirst();
                        spkrQueuesAmt[q] -= sampleData.dataLen;
                    }
                }
            }
            Debug.lockLeave(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);

            // If the speaker input queue didn't have enough, zero out the rest of
            // the mixing buffer

            while (sampleCnt < CODEC_SAMP_CNT)
            {
                mixedBuf[sampleCnt++] = 0;
            }

            // If another queue needs to be mixed in, do so

            if (firstQ != lastQ)
            {
                for (int i = 0; i < CODEC_SAMP_CNT; i++)
                {
                    mixingBuf[i] += mixedBuf[i];
                }
            }
        }

        // If necessary, clamp the mixing buffer and copy into the final array

        if (firstQ != lastQ)
        {
            for (int i = 0; i < CODEC_SAMP_CNT; i++)
            {
                // Branchless clamp of the mixed sum into the 16-bit range. If the sum is below
                // Short.MIN_VALUE, clipper is positive, its sign shift is 0, the mask is all ones
                // and the sum becomes exactly MIN_VALUE. Otherwise the mask is zero and the sum is
                // unchanged. The next pair does the same against MAX_VALUE: for 40000, clipper is
                // -7233, the mask is all ones and the result is 32767.
                int sample = mixingBuf[i];
                int clipper = Short.MIN_VALUE - sample;
                sample += clipper & ~(clipper >> 31); // branchless max(sample, MIN)
                clipper = Short.MAX_VALUE - sample;
                sample += clipper & (clipper >> 31); // branchless min(sample, MAX)

                mixedBuf[i] = (short) sample;
            }
        }

        // At this point, the sample buffer that needs to be played is in mixedBuf.
        // If necessary, resample it and send out to the speaker. Don't forget to
        // setup the spkrDoneTime variable so other writers know when the speaker
        // input should be almost done after the samples fed out.

        short[] spkrData;
        int spkrDataCnt;
        // Mixed audio is always at the codec rate. For other device rates it is resampled into
        // spkrResamplerBuf, which holds 6 x 1920 = 11520 samples, enough for 240 ms at 48000 Hz.
        if (spkrSampRate == CODEC_SAMP_RATE)
        {
            spkrData = mixedBuf;
            spkrDataCnt = CODEC_SAMP_CNT;
        }
        else
        {
            spkrData = spkrResamplerBuf;
            spkrDataCnt =
                spkrResampler.resample(mixedBuf, 0, CODEC_SAMP_CNT, spkrSampRate,
                    spkrResamplerBuf, 0);
        }

        try
        {
            writeSpkrAndEstFinish(spkrData, 0, spkrDataCnt);
            return true;
        }
        catch (final Throwable t)
        {
            audioSupport.closeSpkr();
            // DEV_ERROR keeps setDeviceStates from reopening the speaker. It becomes DEV_CLOSED,
            // allowing a retry, only after the user dismisses the dialog.
            spkrState = DEV_ERROR;

            Debug.message(this, "feedSpkr", "Writing to speaker: " + t);

            // The modal dialog runs on the serializer thread so the I/O thread keeps running.
            serializer.invokeLater(new Runnable()
            {
                public void run()
                {
                    ModalDialog.showMessageDialog(owner, i18n.getString(
                        "AudioEngine.cantWriteSpkrMsg", t.toString()), i18n
                        .getString("AudioSystem.errorTitle"), JOptionPane.ERROR_MESSAGE);

                    spkrState = DEV_CLOSED;
                }
            });

            return false;
        }
    }

    /**
     * Pass microphone sample buffer to the attached listener. Only one listener
     * (per class instance) is allowed.
     *
     * @param buffer The microphone sample buffer that must be passed on
     */
    private void fireOnInput(short[] buffer)
    {
        InputListener localListener = mikeListener;

        if (localListener == null)
        {
            Debug.error(this, "fireOnInput", "No microphone input listener.");
        }
        else
        {
            // Listener exceptions are logged so the I/O thread survives them.
            try
            {
                localListener.onInput(new InputEvent(this, (byte) 3, buffer));
            }
            catch (Throwable t)
            {
                Debug.exception(this, "fireOnInput", t, true);
            }
        }
    }

    /**
     * Tell the sole listener of input events that the input state has changed.
     *
     * @param op How the listener should interpret this change in input state
     */
    private void fireOnInput(byte op)
    {
        // The local copy keeps a concurrent removeInputListener between the check and the call
        // from causing a NullPointerException.
        InputListener localListener = mikeListener;

        if (localListener == null)
        {
            Debug.error(this, "fireOnInput", "No microphone input listener.");
        }
        else
        {
            try
            {
                localListener.onInput(new InputEvent(this, op, null));
            }
            catch (Throwable t)
            {
                Debug.exception(this, "fireOnInput", t, true);
            }
        }
    }

    /**
     * Delete all pending audio input sitting in the various speaker
     * queues, then flush what might be sitting in the hardware queue
     */
    public void flushOutput()
    {
        for (int q = 0; q < spkrQueues.length; q++)
        {
            Debug.lockEnter(this, "flushOutput", "spkrQueues[q]", spkrQueues[q]);
            synchronized (spkrQueues[q])
            {
                spkrQueues[q].clear();
                spkrQueuesAmt[q] = 0;
            }
            Debug.lockLeave(this, "flushOutput", "spkrQueues[q]", spkrQueues[q]);
        }

        if (spkrState == DEV_OPEN)
        {
            audioSupport.flushSpkr();
        }
    }

    /**
     * Returns the AudioEngine object singleton
     *
     * @param owner The parent of any dialogs displayed in this class
     * @return The AudioEngine object singleton
     */
    public static AudioEngine getInstance(Component owner)
    {
        Debug.lockEnter(null, "getInstance", "audioLock", audioLock);
        synchronized (audioLock)
        {
            if (!theEngineInit)
            {
                try
                {
                    // Construction is attempted only once. theEngineInit is set even on failure,
                    // so later calls return null without retrying, and only the first caller's
                    // owner is used.
                    theEngine = new AudioEngine();
                    theEngine.setOwner(owner);
                    theEngine.initialize();
                }
                catch (Throwable t)
                {
                    Debug.message(AudioEngine.class, "getInstance",
                        "Cannot create the AudioEngine object: " + t);

                    if (AudioDebug.GENERAL.show())
                    {
                        Debug.message(AudioEngine.class, "getInstance", Debug
                            .getStackTrace(t));
                    }
                    theEngine = null;
                }
                theEngineInit = true;
            }
        }
        Debug.lockLeave(null, "getInstance", "audioLock", audioLock);

        return theEngine;
    }

    /**
     * Gets the microphone boost.
     *
     * @return a percentage of the microphone boost. (0-100.)
     */
    public int getMikeBoost()
    {
        return audioSupport.getMikeBoost();
    }

    /**
     * Gets the microphone gain.
     *
     * @return a percentage of the microphone gain. (0-100.)
     */
    public int getMikeGain()
    {
        int mikeGain = audioSupport.getMikeGain();

        if (mikeGain < 0 && mikeExtraGain >= 1.0f)
        {
            // Inverse of the setMikeGain formula, used only when the support reports a negative
            // gain. For example, an extra gain of 3.25 gives sqrt(0.25) = 0.5, so 50%.
            mikeGain = (int) Math.round(100 * Math.sqrt((mikeExtraGain - 1.0f)
                / (MIKE_EXTRA_GAIN_LIM - 1)));
        }

        return mikeGain;
    }

    /**
     * Gets the parent of the dialogs displayed by this class.
     *
     * @return the parent of the dialogs displayed by this class.
     */
    public Component getOwner()
    {
        return owner;
    }

    /**
     * Returns the number of milliseconds of sound data in the fullest speaker
     * queue. This amount is the worst-case latency time in hearing that last
     * sample queued in spkrQueues.
     *
     * @return The worst-case latency time in hearing that last sample queued
     *     in spkrQueues, measured in milliseconds.
     */
    public int getSpkrBacklogMillis()
    {
        // Queue amounts are in codec samples: 16000 queued samples are 2000 ms. Only the fullest
        // queue counts because channels are mixed and play side by side. The device's remaining
        // time from spkrDoneTime is then added.
        int maxQueuedAmt = 0;
        for (int i = 0; i < spkrQueuesAmt.length; i++)
        {
            int queuedAmt = spkrQueuesAmt[i];
            if (maxQueuedAmt < queuedAmt) maxQueuedAmt = queuedAmt;
        }

        // Convert into milliseconds using the codec sample rate

        long backlog = (1000L * maxQueuedAmt) / CODEC_SAMP_RATE;

        // Consider time yet to be played by the speaker

        long spkrBuffered = spkrDoneTime - Platform.currentTimeMillis();
        if (spkrBuffered > 0) backlog += spkrBuffered;

        return (int) backlog;
    }

    /**
     * Returns the number of milliseconds of sound data in a specific speaker
     * queue. This amount is the worst-case latency time in hearing that last
     * sample queued in a specific {@link #spkrQueues} entry.
     *
     * @param spkrChn Indicates which of spkrQueues[] to get the backlog of.
     * @return The worst-case latency time in hearing that last sample queued
     *     in a specific queue in spkrQueues, measured in milliseconds.
     * @exception IllegalArgumentException If spkrChn is invalid (negative or
     *     outside the array indices).
     */
    public int getSpkrBacklogMillis(int spkrChn)
    {
        if (spkrChn < 0 || spkrChn >= spkrQueuesAmt.length)
        {
            throw new IllegalArgumentException("Invalid spkrChn: " + spkrChn);
        }

        // Convert into milliseconds using the codec sample rate

        long backlog = (1000L * spkrQueuesAmt[spkrChn]) / CODEC_SAMP_RATE;

        // Consider time yet to be played by the speaker

        long spkrBuffered = spkrDoneTime - Platform.currentTimeMillis();
        if (spkrBuffered > 0) backlog += spkrBuffered;

        return (int) backlog;
    }

    /**
     * Determines the percentage to trim from a sound channel based on how
     * much backlog exists in that channel.
     *
     * @param backlogMillis The backlog of sound in the current queue
     * @return The percentage to cut samples from the queue to bring the backlog
     *     back in order.
     */
    public static int getSpkrBacklogTrimPct(long backlogMillis)
    {
        // Trim table: up to 500 ms nothing; up to 1000 ms 1%; then 2% more for each further 500
        // ms, reaching 10% above 3000 ms.
        int trimPct = 0;
        if (backlogMillis > 500)
        {
            if (backlogMillis > 3000)
            {
                trimPct = 10;
            }
            else if (backlogMillis > 2500)
            {
                trimPct = 8;
            }
            else if (backlogMillis > 2000)
            {
                trimPct = 6;
            }
            else if (backlogMillis > 1500)
            {
                trimPct = 4;
            }
            else if (backlogMillis > 1000)
            {
                trimPct = 2;
            }
            else
            {
                trimPct = 1;
            }
        }

        return trimPct;
    }

    /**
     * Gets the speaker volume.
     *
     * @return a percentage of the speaker gain. (0-100.)
     */
    public int getSpkrVolume()
    {
        return audioSupport.getSpkrVolume();
    }

    /** Initialize the data members. Called only once by {@link #getInstance}. */
    private void initialize()
    {
        audioSupport.initialize();

        // setMuteWhenTalking can later force half duplex on even when the support allows full
        // duplex.
        enforceHalfDuplex = !supportsFullDuplex();

        // Build all speaker channel queues here so they are all ready for use
        // when the first sample is produced in run().

        for (int i = 0; i < spkrQueues.length; i++)
        {
            // Every queue user synchronizes on these elements, so all must exist before the I/O
            // thread starts or any write arrives.
            spkrQueues[i] = new LinkedList();
            spkrQueuesAmt[i] = 0;
            trimResampler[i] = new Resampler(CODEC_SAMP_RATE, 0);
        }

        // Start the audio thread.

        ioThread = new Thread(this, "AudioEngine");
        // A daemon thread, so the audio loop does not keep the JVM alive.
        ioThread.setDaemon(true);
        ioThread.start();
    }

    /**
     * Indicates if the current architecture supports the selection of an audio
     * source at the time the sound is opened.
     *
     * @return {@code true} if the audio source can be (and should be) selected
     */
    public boolean isSourceSelectionSupported()
    {
        return audioSupport.isSourceSelectionSupported();
    }

    /**
     * Gets the permanent source of audio. This should only be called after it has
     * first been verified at runtime that the underlying architecture can indeed
     * support such a permanent selection.
     *
     * @return the persistent source selected previously, or {@code null}
     */
    public String getPersistentAudioSource()
    {
        if (audioSupport != null && audioSupport.isSourceSelectionSupported())
        {
            return audioSupport.getSource();
        }

        return null;
    }

    /**
     * Loads the AudioDevice support instance
     *
     * @param cls The fully qualified name of the device architecture class
     * @param desc The symbolic name of the device architecture
     * @return The instance of the audio support class for this system
     */
    private AudioSupport loadAudioSupport(String cls, String desc)
    {
        try
        {
            Class supportClass = Class.forName(cls);
            AudioSupport support = (AudioSupport) supportClass.newInstance();

            if (AudioDebug.GENERAL.show())
            {
                Debug.message(this, "loadAudioSupport", "Loaded " + desc + ": "
                    + cls);
            }

            return support;
        }
        catch (Throwable t)
        {
            Debug.message(this, "loadAudioSupport", i18n.getString(
                "AudioEngine.cantLoad", desc, t.toString()));

            return null;
        }
    }

    /**
     * Indicates that the microphone should be and is muted while sound is being
     * played.
     * 
     * @return {@code true} if the microphone is and should be muted
     */
    public boolean muteWhenTalking()
    {
        return muteWhenTalking;
    }

    /**
     * Opens the microphone device
     *
     * @return {@code true} if successful
     */
    private boolean openMike()
    {
        // Zero or a negative preference means the codec rate of 8000 Hz.
        int desiredSampRate =
            (preferredMikeSampRate > 0) ? preferredMikeSampRate : CODEC_SAMP_RATE;

        try
        {
            mikeSampRate = audioSupport.openMike(desiredSampRate);
            mikeState = DEV_OPEN;

            if (AudioDebug.LOG_SAMPLE_RATE.isEnabled())
            {
                Debug.message(this, "openMike", "asked for " + desiredSampRate
                    + " Hz" + ", got " + mikeSampRate + " Hz");
            }

            // The input rate is the rate the device granted, which may differ from the one
            // requested.
            mikeResampler.reset(mikeSampRate, mikeSampRate / 1000);

            return true;
        }
        catch (Throwable t)
        {
            mikeState = DEV_CLOSED;

            Debug.message(this, "openMike", "open at " + desiredSampRate
                + " Hz" + " failed: " + t);

            return false;
        }
    }

    /**
     * Opens the speaker device
     *
     * @return {@code true} if successful
     */
    private boolean openSpkr()
    {
        int desiredSampRate =
            (preferredSpkrSampRate > 0) ? preferredSpkrSampRate : CODEC_SAMP_RATE;

        try
        {
            spkrSampRate = audioSupport.openSpkr(desiredSampRate);
            spkrState = DEV_OPEN;

            if (AudioDebug.LOG_SAMPLE_RATE.isEnabled())
            {
                Debug.message(this, "openSpkr", "asked for " + desiredSampRate
                    + " Hz" + ", got " + spkrSampRate + " Hz");
            }

            // Input is always the codec rate. The device rate is passed on each resample call.
            spkrResampler.reset(CODEC_SAMP_RATE, 20);

            return true;
        }
        catch (Throwable t)
        {
            spkrState = DEV_CLOSED;

            Debug.message(this, "openSpkr", "open at " + desiredSampRate
                + " Hz" + " failed: " + t);

            return false;
        }
    }

    /**
     * Play a beep through the speaker queue. Only one beep will play at a time.
     */
    public void playBeep()
    {
        byte[] beepBytes;
        if (beepSamps == null)
        {
            beepBytes = null;
            try
            {
                Resource beepRes = new Resource(this, "beep.aud");
                beepBytes = beepRes.load();
            }
            catch (Throwable t)
            {
                Debug.exception(this, "playBeep", t, false);
            }

            // A usable resource needs at least 2000 samples (4000 bytes, a quarter second).
            // Otherwise a 0.75 s tone is synthesized: 6000 samples at 784 Hz with a peak of 32767
            // / 5 = 6553.
            if (beepBytes == null || (beepBytes.length / 2) < (CODEC_SAMP_RATE / 4))
            {
                // No usable beep resource: synthesize a sine tone
                final int BeepAmp = Short.MAX_VALUE / 5;
                final int BeepFreq = 784;

                beepSamps = new short[CODEC_SAMP_RATE * 3 / 4];
                for (int i = 0; i < beepSamps.length; i++)
                {
                    beepSamps[i] =
                        (short) (BeepAmp * Math.sin(2 * Math.PI * i / CODEC_SAMP_RATE
                            * (double) BeepFreq));
                }
            }
            else
            {
                beepSamps = new short[beepBytes.length / 2];
                for (int i = 0; i < beepSamps.length; i++)
                {
                    // Little-endian 16-bit: the low byte unsigned plus the high byte signed times
                    // 256. Bytes 0x34, 0x12 give 4660; bytes 0x00, 0xFF give -256.
                    beepSamps[i] =
                        (short) ((beepBytes[2 * i] & 0xff) + (256 * beepBytes[2 * i + 1]));
                }
            }
        }

        // A beep is queued only when the beep channel is empty, so repeated beeps do not stack.
        // The cached beepSamps is reused safely because the beep channel is not below BEEP_CHN, so
        // write never resamples it in place.
        if (spkrQueuesAmt[BEEP_CHN] <= 0)
        {
            write(BEEP_CHN, beepSamps);
        }
    }

    /**
     * Play a custom sound through the speaker queue.
     *
     * @param samples The samples to play
     */
    public void playCustomSound(short[] samples)
    {
        // The custom sound channel is also above the trimmed range, so these samples are queued
        // unchanged.
        write(CUST_SOUND_CHN, samples);
    }

    /**
     * Resample and apply gain to the microphone data. Send these buffers to
     * the listener.
     *
     * @param mikeSampBuf A buffer containing the recently read sample
     * @param mikeSampCnt The number of valid samples in mikeSampBuf
     * @param mikeSampRate The sampling rate of the audio samples
     */
    private void processMikeInput(short[] mikeSampBuf, int mikeSampCnt, int mikeSampRate)
    {
        // Resample microphone input into the codec sampling rate

        final int CODEC_SAMP_CNT =
            mikeResampler.resample(mikeSampBuf, 0, mikeSampCnt, CODEC_SAMP_RATE, codecSampBuf,
                0);

        // The local CODEC_SAMP_CNT shadows the constant and holds the count actually produced. A
        // mismatch is only logged.
        if (CODEC_SAMP_CNT != codecSampBuf.length)
        {
            Debug.error(this, "processMikeInput", "CODEC_SAMP_CNT"
                + " (" + CODEC_SAMP_CNT + ")" + " != codecSampBuf.length"
                + " (" + codecSampBuf.length + ")");
        }

        // If the extra microphone gain has changed, re-build the history

        if (mikeExtraGain != mikeAGCPrevExtra)
        {
            // The history is thrown away whenever mikeExtraGain differs from the value it was
            // built under. AGC then waits another second before acting.
            mikeAGCSampCnt = 0;
            mikeAGCAvgAmp = 0.0f;
            mikeAGCPrevExtra = mikeExtraGain;
        }

        // Calculate the average signal amplitude through this buffer of samples

        int avgAmp = 0;
        // Guards against division by zero. totalAmp peaks at 1920 x 32768, about 62.9 million,
        // which fits in an int.
        if (CODEC_SAMP_CNT > 0)
        {
            int totalAmp = 0;
            for (int i = 0; i < CODEC_SAMP_CNT; i++)
            {
                totalAmp += (codecSampBuf[i] < 0) ? -codecSampBuf[i] : codecSampBuf[i];
            }

            avgAmp = totalAmp / CODEC_SAMP_CNT;
        }

        // If histogram analysis is turned on, update the histogram display

        if (AudioDebug.HISTOGRAM.show())
        {
            if (histoPanel != null)
            {
                histoPanel.update(codecSampBuf);
            }
        }

        // If statistical analysis is turned on, update the display

        if (AudioDebug.STATS.show())
        {
            long sumSqr = 0;
            int rawSum = 0;
            int val;
            int maxAmp = 0;
            for (int i = 0; i < mikeSampCnt; i++)
            {
                val = (mikeSampBuf[i] < 0) ? -mikeSampBuf[i] : mikeSampBuf[i];
                rawSum += val;
                sumSqr += val * val;

                if (maxAmp < val) maxAmp = val;
            }

            int rawAvg = rawSum / mikeSampCnt;
            int rms = (int) (Math.sqrt(sumSqr / mikeSampCnt) + 0.5);

            Debug.message(this, "processMikeInput", "Mike Data (original)  " + "Peak="
                + maxAmp + " " + "RMS=" + rms + " " + "Avg=" + rawAvg);

            if (mikeSampCnt != CODEC_SAMP_CNT)
            {
                sumSqr = 0;
                maxAmp = 0;
                for (int i = 0; i < CODEC_SAMP_CNT; i++)
                {
                    val = (codecSampBuf[i] < 0) ? -codecSampBuf[i] : codecSampBuf[i];
                    sumSqr += val * val;

                    if (maxAmp < val) maxAmp = val;
                }

                rms = (int) (Math.sqrt(sumSqr / CODEC_SAMP_CNT) + 0.5);

                Debug.message(this, "processMikeInput", "Mike Data (resampled) "
                    + "Peak=" + maxAmp + " " + "RMS=" + rms + " " + "Avg="
                    + avgAmp);
            }
        }

        // If the new buffer of samples is evenly compared to the former set of
        // samples, which had a certain amplitude, then we can easily calculate
        // a coefficient for the current buffer.

        float mikeAGCGain = 1.0f;
        if (avgAmp != 0 && (mikeAGCSampCnt / CODEC_SAMP_RATE) >= MIKE_AGC_MIN_SECS)
        {
            // AGC gain is the historic average over the current average, clamped to 0.8..1.2. With
            // a history of 1000: a buffer averaging 2000 gives 0.5, raised to 0.8; a buffer
            // averaging 500 gives 2.0, cut to 1.2. It needs at least one second (8000 codec
            // samples) of history, which with 1920-sample buffers is from the sixth buffer after a
            // reset. A silent buffer is skipped to avoid dividing by zero.
            mikeAGCGain = mikeAGCAvgAmp / avgAmp;

            if (mikeAGCGain < MIKE_AGC_MIN_GAIN)
            {
                mikeAGCGain = MIKE_AGC_MIN_GAIN;
            }
            else if (mikeAGCGain > MIKE_AGC_MAX_GAIN)
            {
                mikeAGCGain = MIKE_AGC_MAX_GAIN;
            }
        }

        // If there is no history, use the current amplitude information as the
        // first history. Otherwise, calculate the historic amplitude.

        if (mikeAGCSampCnt == 0)
        {
            mikeAGCAvgAmp = avgAmp;
            mikeAGCSampCnt = CODEC_SAMP_CNT;
        }
        else
        {
            // Weighted running mean of buffer amplitudes. The history is capped at 10 s (80000
            // samples), so a new 1920-sample buffer always weighs at least about 2.3% and the
            // average keeps adapting.
            mikeAGCAvgAmp =
                ((mikeAGCAvgAmp * mikeAGCSampCnt) + (avgAmp * CODEC_SAMP_CNT))
                    / (mikeAGCSampCnt + CODEC_SAMP_CNT);

            mikeAGCSampCnt += CODEC_SAMP_CNT;

            if ((mikeAGCSampCnt / CODEC_SAMP_RATE) > MIKE_AGC_MAX_SECS)
            {
                mikeAGCSampCnt = MIKE_AGC_MAX_SECS * CODEC_SAMP_RATE;
            }
        }

        // Check to see if the user has selected a higher gain and apply if needed

        float mikeSoftwareGain = (mikeExtraGain * mikeAGCGain);
        if (mikeSoftwareGain != 1.0f)
        {
            for (int i = 0; i < CODEC_SAMP_CNT; i++)
            {
                // Clamp before narrowing. A float cast to short wraps, so 40000f would become
                // -25536. The combined gain can reach 12 (extra gain 10 times AGC 1.2).
                float scaledSample = codecSampBuf[i] * mikeSoftwareGain;

                if (scaledSample < Short.MIN_VALUE)
                {
                    scaledSample = Short.MIN_VALUE;
                }
                else if (scaledSample > Short.MAX_VALUE)
                {
                    scaledSample = Short.MAX_VALUE;
                }

                codecSampBuf[i] = (short) scaledSample;
            }
        }

        // And pass on this buffer to our listeners

        fireOnInput(codecSampBuf);
    }

    /**
     * A listener is no longer listening for audio control events
     *
     * @param listener The audio event listener to remove
     */
    public void removeChangeListener(ChangeListener listener)
    {
        Debug.lockEnter(this, "removeChangeListener", "changeListenerLock",
            changeListenerLock);
        synchronized (changeListenerLock)
        {
            if (changeListenerVec.contains(listener))
            {
                // Use copy-on-write to avoid having to synchronize over controlChanged.

                ArrayList newList = (ArrayList) changeListenerVec.clone();
                newList.remove(listener);
                changeListenerVec = newList;
            }
        }
        Debug.lockLeave(this, "removeChangeListener", "changeListenerLock",
            changeListenerLock);
    }

    /**
     * Remove an existing listener for audio input events.
     *
     * @param l The listener to remove
     */
    public void removeInputListener(InputListener l)
    {
        Debug.lockEnter(this, "removeInputListener", "mikeListenerLock", mikeListenerLock);
        synchronized (mikeListenerLock)
        {
            // Removes only a matching listener, so a stale remove cannot detach a newer one.
            if (mikeListener == l)
            {
                mikeListener = null;
            }
        }
        Debug.lockLeave(this, "removeInputListener", "mikeListenerLock", mikeListenerLock);
    }

    /**
     * Reinitialize the trim resampler of this audio channel for a new set
     * of data.
     *
     * @param spkrChn The speaker input channel to reset. Cannot be negative
     * @exception IllegalArgumentException If spkrChn is invalid (negative or
     *     outside the array indices).
     */
    public void resetSpkrChannel(int spkrChn)
    {
        if (spkrChn < 0 || spkrChn >= SPKR_CHN_CNT)
        {
            throw new IllegalArgumentException("Invalid speaker channel: " + spkrChn);
        }

        // Call when a channel starts a new stream. The trim resampler's input rate is reset to the
        // codec rate.
        trimResampler[spkrChn].reset(CODEC_SAMP_RATE, 8);
    }

    /**
     * The main I/O loop in the background. Do the following (look at the code for
     * more detail):
     * <ol type="1">
     * <li>Open or close microphone and speaker inputs based on external requests.</li>
     * <li>Feed queued samples to the speaker.</li>
     * <li>Read microphone sample buffers into a temporary buffer. If this was
     * successful, then:
     *   <ol type="a">
     *   <li>Resample samples and apply gain.</li>
     *   <li>Pass sample to registered listeners.</li>
     *   </ol>
     * </ol>
     */
    public void run()
    {
        // 204 ms is shorter than the 240 ms buffer period, so each pass starts before the audio
        // fed in the previous pass has run out.
        final long minLoopMillis = 204;
        long oversleptMillis = 0;

        try
        {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        }
        catch (Throwable t)
        {
            Debug.message(this, "run", "Cannot increase thread priority:\n" + t);
        }

        // Sized for the highest allowed device rate: 48000 x 240 / 1000 = 11520 samples.
        final short[] mikeSampBuf = new short[AUDIO_MAX_SAMP_RATE * MIKE_SAMP_MILLIS / 1000];

        long loopStartTime;
        long loopMillis;
        long sleepMillis;
        long sleepEndTime;
        mainLoop: while (!ioThread.isInterrupted())
        {
            loopStartTime = Platform.currentTimeMillis();

            setDeviceStates();

            // Keep feeding while the speaker's predicted finish is less than one buffer period
            // away, so about 240 ms is always ahead. Stops when no queue has data or a write
            // fails.
            while (spkrState == DEV_OPEN
                && spkrDoneTime - Platform.currentTimeMillis() < MIKE_SAMP_MILLIS)
            {
                if (!feedSpkr()) break;
            }

            // Close the speaker once it has been idle for a second

            if (spkrState == DEV_OPEN
                && Platform.currentTimeMillis() > spkrDoneTime + 1000)
            {
                audioSupport.closeSpkr();
                spkrState = DEV_CLOSED;
            }

            if (mikeState == DEV_OPEN)
            {
                String diagnostic = null;
                // Samples per 240 ms at the device rate: 44100 Hz gives 10584, 8000 Hz gives 1920.
                final int mikeSampCnt = (mikeSampRate * MIKE_SAMP_MILLIS) / 1000;

                try
                {
                    audioSupport.readMike(mikeSampBuf, 0, mikeSampCnt);
                }
                catch (Throwable t)
                {
                    // An IllegalThreadStateException with the message "Interrupted" is treated as
                    // shutdown, not as a device error, and no dialog is shown.
                    if (t instanceof IllegalThreadStateException
                        && t.getMessage().equalsIgnoreCase("Interrupted"))
                    {
                        // thread interrupted
                        break mainLoop;
                    }
                    else
                    {
                        diagnostic = t.toString();
                        if (diagnostic == null || diagnostic.length() < 1)
                        {
                            diagnostic = "Unknown error";
                        }
                    }
                }

                if (diagnostic == null)
                {
                    processMikeInput(mikeSampBuf, mikeSampCnt, mikeSampRate);
                }
                else
                {
                    // Any other read failure closes the microphone and sends MIKE_END so the
                    // listener stops recording. It is reported asynchronously so the I/O thread is
                    // not blocked.
                    audioSupport.closeMike();
                    mikeState = DEV_CLOSED;

                    // Tell the listener that the audio has ended

                    for (int i = 0; i < MIKE_END.length; i++)
                    {
                        fireOnInput(MIKE_END[i]);
                    }

                    Debug.message(this, "run", "Reading from mike: " + diagnostic);

                    ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, owner, i18n.getString(
                        "AudioEngine.cantReadMikeMsg", diagnostic), i18n
                        .getString("AudioSystem.errorTitle"), JOptionPane.ERROR_MESSAGE);
                }
            }

            if (mikeState == DEV_OPEN || spkrState == DEV_OPEN)
            {
                loopMillis = Platform.currentTimeMillis() - loopStartTime;
                // Example: the pass took 30 ms and the last sleep overran by 5 ms, so this sleeps
                // 169 ms and the average period stays near 204 ms.
                sleepMillis = minLoopMillis - loopMillis - oversleptMillis;

                if (sleepMillis > 0)
                {
                    sleepEndTime = Platform.currentTimeMillis() + sleepMillis;

                    try
                    {
                        Thread.sleep(sleepMillis);
                    }
                    catch (InterruptedException ie)
                    {
                        break;
                    }

                    oversleptMillis = Platform.currentTimeMillis() - sleepEndTime;
                }
                else if (oversleptMillis >= minLoopMillis)
                {
                    // Passes that keep running long would leave a large oversleep that suppresses
                    // every sleep. Once it reaches a full period it is dropped.
                    oversleptMillis = 0;
                }
            }
            else
            {
                // Neither device is open. Block until startInput, stopInput or write notifies
                // ioLock. The oversleep is reset because this wait is unrelated to the loop
                // period.
                waitForWork();
                oversleptMillis = 0;
            }
        }

        // Shutdown cleanup. The speaker is flushed before closing so pending hardware audio is
        // discarded, and queues are cleared under their own locks. The support is terminated last,
        // after both devices are closed.
        if (mikeState == DEV_OPEN)
        {
            audioSupport.closeMike();
            mikeState = DEV_CLOSED;
        }

        if (spkrState == DEV_OPEN)
        {
            audioSupport.flushSpkr();
            audioSupport.closeSpkr();
            spkrState = DEV_CLOSED;
        }

        for (int q = 0; q < spkrQueues.length; q++)
        {
            Debug.lockEnter(this, "run", "spkrQueues[q]", spkrQueues[q]);
            synchronized (spkrQueues[q])
            {
                spkrQueues[q].clear();
                spkrQueuesAmt[q] = 0;
            }
            Debug.lockLeave(this, "run", "spkrQueues[q]", spkrQueues[q]);
        }

        audioSupport.terminate();
    }
    
    public void selectAudioSource(Component parent)
    {
        audioSupport.selectAudioSource(parent);
    }

    /**
     * Performs the open/close request for the microphone and speaker. If there was
     * a change in either the speaker or microphone, the listeners will be informed
     * of the changes: if the microphone closed, listeners will find out that audio
     * recording has ended; if the microphone opened, listeners will know that audio
     * recording has begun.
     */
    private void setDeviceStates()
    {
        byte[] events = null;
        Debug.lockEnter(this, "setDeviceStates", "ioLock", ioLock);
        synchronized (ioLock)
        {
            // Deal with the mike open/close request(s)

            if (mikeStateReq == MIKE_REQ_CLOSE)
            {
                // A close request always reports MIKE_END, even if the microphone was already
                // closed, so the listener always sees an end.
                if (mikeState == DEV_OPEN)
                {
                    audioSupport.closeMike();
                    mikeState = DEV_CLOSED;

                    events = MIKE_END;
                }
                else
                {
                    events = MIKE_END;
                }
            }
            else if (mikeStateReq == MIKE_REQ_OPEN)
            {
                // If already open, then it is a mike switch -- tell the world

                if (mikeState == DEV_OPEN)
                {
                    // An open request while open does not reopen the device. The listener gets END
                    // then BEGIN, marking a microphone switch.
                    events = MIKE_END_BEGIN;
                }
                else
                {
                    // In half duplex mode, flush and close the speaker before
                    // opening the microphone.

                    if (enforceHalfDuplex)
                    {
                        // Queued output is discarded, not deferred, while the microphone is open
                        // in half duplex.
                        flushOutput();

                        if (spkrState == DEV_OPEN)
                        {
                            audioSupport.closeSpkr();
                            spkrState = DEV_CLOSED;
                        }
                    }

                    if (openMike())
                    {
                        // Tell the world that the microphone is now open

                        events = MIKE_BEGIN;

                    }
                    else
                    {
                        ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, owner, i18n
                            .getString("AudioEngine.cantConnectMikeMsg"), i18n
                            .getString("AudioSystem.errorTitle"), JOptionPane.ERROR_MESSAGE);

                        // A failed open still reports MIKE_END so the listener does not wait for a
                        // begin that never comes.
                        events = MIKE_END;
                    }
                }
            }

            mikeStateReq = MIKE_REQ_NONE;
        }
        Debug.lockLeave(this, "setDeviceStates", "ioLock", ioLock);

        // Events are fired after ioLock is released, so listener callbacks cannot hold up
        // startInput, stopInput or write, which need that lock.
        if (events != null)
        {
            for (int i = 0; i < events.length; i++)
            {
                fireOnInput(events[i]);
            }
        }

        // Re-open the speaker if it was closed earlier, it is not closed due to
        // an error, there are samples to play, and half duplex doesn't forbid it

        boolean mayOpenSpkr = (mikeState == DEV_CLOSED) || !enforceHalfDuplex;
                
        // Reopening happens only from DEV_CLOSED. A speaker in DEV_ERROR stays shut until its
        // error dialog is dismissed.
        if (spkrState == DEV_CLOSED && mayOpenSpkr && !spkrQueuesEmpty())
        {
            // If error in opening, tell user after a few tries

            if (openSpkr())
            {
                startSpkrTryCnt = 0;
            }
            else
            {
                startSpkrTryCnt++;

                // Compared with == so the warning appears once per run of failures. The counter
                // resets only on a successful open.
                if (startSpkrTryCnt == WARNING_TRY_CNT)
                {
                    ModalDialog.showMessageDialogAsync(ModalDialog.NEVER_TIMEOUT, owner, i18n
                        .getString("AudioEngine.cantConnectSpkrMsg"), i18n
                        .getString("AudioSystem.errorTitle"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Sets the microphone boost.
     *
     * @param percent The percentage of microphone boost that should be
     *     applied (0-100.)
     */
    public void setMikeBoost(int percent)
    {
        audioSupport.setMikeBoost(percent);
    }

    /**
     * Sets the microphone gain.
     *
     * @param percent The percentage of microphone gain that should be
     *     applied (0-100.)
     */
    public void setMikeGain(int percent)
    {
        int prevGain = -3;

        if (AudioDebug.GAIN.show())
        {
            prevGain = audioSupport.getMikeGain();
        }

        audioSupport.setMikeGain(percent);

        // Quadratic map from percent to extra software gain: 0% gives 1.0, 50% gives 3.25, 100%
        // gives 10.0. The lower half of the slider changes the level gently. controlChanged uses
        // the same formula.
        mikeExtraGain =
            1 + ((MIKE_EXTRA_GAIN_LIM - 1) * percent * percent) / 10000;

        if (AudioDebug.GAIN.show())
        {
            Debug.message(this, "setMikeGain", "req=" + percent + "%,"
                + "gain=" + audioSupport.getMikeGain() + "%," + "prev=" + prevGain
                + "%," + "extra=" + mikeExtraGain);
        }
    }

    /**
     * Set the desired future microphone sampling rate. Will not take effect
     * until the next open. Set to zero for default.
     *
     * @param sampRate New sampling rate of microphone.
     */
    public void setMikeSampRate(int sampRate)
    {
        preferredMikeSampRate = sampRate;

        Debug.message(this, "setMikeSampRate", "Preferred mike sampling rate"
            + " set to " + preferredMikeSampRate);
    }

    /**
     * Determines when the microphone should be muted while sound is being played.
     * 
     * @param mute {@code true} if the microphone should be muted while playing sound 
     */
    public void setMuteWhenTalking(boolean mute)
    {
        muteWhenTalking = mute;
        // Muting forces half duplex. Turning it off restores only what the support dictates.
        enforceHalfDuplex = mute || !supportsFullDuplex();
    }

    /**
     * Sets the parent for dialogs displayed by this library.
     *
     * @param who The new parent for dialogs displayed by this library
     */
    public void setOwner(Component who)
    {
        owner = who;
        if (audioSupport != null) audioSupport.setOwner(owner);
    }

    /**
     * Sets the permanent source of audio. This should only be called after it has
     * first been verified at runtime that the underlying architecture can indeed
     * support such a permanent selection. If that support is not in the architecture,
     * this should be understood as a no-op.
     *
     * @param src the persistent source.
     */
    public void setPersistentAudioSource(String src)
    {
        if (audioSupport != null && audioSupport.isSourceSelectionSupported())
        {
            audioSupport.setSource(src);
        }
    }

    /**
     * Set the desired future speaker sampling rate. Will not take effect
     * until the next open. Set to zero for default.
     *
     * @param sampRate New sampling rate of speaker.
     */
    public void setSpkrSampRate(int sampRate)
    {
        preferredSpkrSampRate = sampRate;

        Debug.message(this, "setSpkrSampRate", "Preferred spkr sampling rate"
            + " set to " + preferredSpkrSampRate);
    }

    /**
     * Sets the speaker volume.
     *
     * @param percent The percentage of speaker gain that should be
     *     applied (0-100.)
     */
    public void setSpkrVolume(int percent)
    {
        int prevGain = -3;

        if (AudioDebug.GAIN.show())
        {
            prevGain = audioSupport.getSpkrVolume();
        }

        audioSupport.setSpkrVolume(percent);

        if (AudioDebug.GAIN.show())
        {
            Debug.message(this, "setSpkrVolume", "req=" + percent + "%,"
                + "gain=" + audioSupport.getSpkrVolume() + "%," + "prev=" + prevGain
                + "%");
        }
    }

    /**
     * See if all of the speaker queues are empty.
     * 
     * @return {@code true} if all of the queues are empty
     */
    private boolean spkrQueuesEmpty()
    {
        for (int q = 0; q < spkrQueues.length; q++)
        {
            try
            {
                Debug.lockEnter(this, "spkrQueuesEmpty", "spkrQueues[q]", spkrQueues[q]);
                synchronized (spkrQueues[q])
                {
                    if (!spkrQueues[q].isEmpty())
                    {
                        return false;
                    }
                }
            }
            finally
            {
                Debug.lockLeave(this, "spkrQueuesEmpty", "spkrQueues[q]", spkrQueues[q]);
            }
        }

        return true;
    }

    /**
     * Asks the I/O thread to start listening for audio input. It will do its
     * work asynchronously.
     */
    public void startInput()
    {
        Debug.lockEnter(this, "startInput", "ioLock", ioLock);
        synchronized (ioLock)
        {
            mikeStateReq = MIKE_REQ_OPEN;
            ioLock.notify();
        }
        Debug.lockLeave(this, "startInput", "ioLock", ioLock);
    }

    /**
     * Asks the I/O thread to stop listening for audio input. It will do its
     * work asynchronously.
     */
    public void stopInput()
    {
        Debug.lockEnter(this, "stopInput", "ioLock", ioLock);
        synchronized (ioLock)
        {
            mikeStateReq = MIKE_REQ_CLOSE;
            ioLock.notify();
        }
        Debug.lockLeave(this, "stopInput", "ioLock", ioLock);
    }

    /**
     * Determines if samples can be played on the speaker while samples
     * are being input from the microphone.
     *
     * @return {@code true} if the audio architecture supports full duplex recording.
     */
    public boolean supportsFullDuplex()
    {
        return audioSupport.supportsFullDuplex();
    }

    /**
     * Block the I/O thread until a request or new speaker data wakes it up.
     */
    void waitForWork()
    {
        Debug.lockEnter(this, "waitForWork", "ioLock", ioLock);
        synchronized (ioLock)
        {
            try
            {
                if (mikeStateReq == MIKE_REQ_NONE && !spkrDataWritten) ioLock.wait();
                spkrDataWritten = false;
            }
            catch (InterruptedException ie)
            {
                // Restore the interrupt flag so the main loop's isInterrupted test ends the thread
                // after close().
                Thread.currentThread().interrupt();
            }
        }
        Debug.lockLeave(this, "waitForWork", "ioLock", ioLock);
    }

    /**
     * Schedule samples to be later sent to the speaker. Zero-length sample
     * arrays are accepted. For channels below the beep channel the samples may
     * be resampled in place to reduce the backlog.
     *
     * This function is threadsafe. Multiple threads may invoke it at once.
     *
     * @param spkrChn Indicates which spkrQueues entry the samples are to be
     *     queued onto.
     * @param data Holds the samples (monotonic time sequenced in linear PCM
     *     form). Cannot be {@code null}, but may be empty (a zero-length array)
     * @exception IllegalArgumentException If either data is null or spkrChn is
     *     invalid (negative or outside the array indices).
     */
    public void write(int spkrChn, short[] data)
    {
        if (spkrChn < 0 || spkrChn >= spkrQueues.length)
        {
            throw new IllegalArgumentException("spkrChn invalid: " + spkrChn);
        }

        if (data == null)
        {
            throw new IllegalArgumentException("data = null");
        }

        // If we must not play, exit silently now. At this point (with half duplex
        // architectures), the microphone input is currently in progress.

        if (mikeState == DEV_OPEN && enforceHalfDuplex)
        {
            // In half duplex with the microphone open, samples are dropped, not deferred.
            return;
        }

        int sampleCnt = data.length;

        // Resample the data so the sampling rate will about match the others

        if (spkrChn < BEEP_CHN)
        {
            // Speed up playback of a backlogged channel by resampling it to a
            // slightly lower rate.

            long backlog = getSpkrBacklogMillis(spkrChn);
            int trimPct = getSpkrBacklogTrimPct(backlog);
            if (trimPct > 0 && AudioDebug.BACKLOG.isEnabled())
            {
                Debug.message("SpkrChn #" + spkrChn + ": " + "backlog = " + backlog
                    + " ms" + ", trimming " + trimPct + "%");
            }

            int trimSampRate = ((100 - trimPct) * CODEC_SAMP_RATE) / 100;

            // Resamples into the caller's own array, so for channels below the beep channel the
            // contents of data are overwritten and only the first sampleCnt entries count. With a
            // 10% trim the target rate is 7200 Hz, so 1000 queued samples shrink to about 900 and
            // the channel plays about 10% faster.
            sampleCnt =
                trimResampler[spkrChn].resample(data, 0, sampleCnt, trimSampRate, data, 0);
        }

        // If histogram analysis is turned on, update the histogram display. Don't
        // do this for the microphone. The method processMikeInput does that after
        // AGC and software gain.

        if (AudioDebug.HISTOGRAM.show() && mikeState != DEV_OPEN)
        {
            if (histoPanel != null)
            {
                histoPanel.update(data, 0, sampleCnt);
            }
        }

        // Fetch the queue associated with this channel and store the data in there.

        SampleData sampleData = new SampleData(data, 0, sampleCnt);

        // The queued SampleData holds the caller's array itself, not a copy, so the caller must
        // not change data after this call until it has been played.
        Debug.lockEnter(this, "write", "spkrQueues[spkrChn]", spkrQueues[spkrChn]);
        synchronized (spkrQueues[spkrChn])
        {
            // Add the samples to the tail of the speaker queue and also ensure
            // that the amount of queued data is sync'd with that queue.

            spkrQueues[spkrChn].addLast(sampleData);
            spkrQueuesAmt[spkrChn] += sampleCnt;
        }
        Debug.lockLeave(this, "write", "spkrQueues[spkrChn]", spkrQueues[spkrChn]);

        // Now that we have placed some samples into the speaker queue, tell the
        // thread doing the work that it needs to pull it out.

        Debug.lockEnter(this, "write", "ioLock", ioLock);
        synchronized (ioLock)
        {
            spkrDataWritten = true;
            ioLock.notify();
        }
        Debug.lockLeave(this, "write", "ioLock", ioLock);

        // If the speaker backlog exceeds the current limit, warn user.
        // Note that there is only one warning showing by this method at a time.

        final int spkrBacklog = (int) ((getSpkrBacklogMillis() * CODEC_SAMP_RATE) / 1000);

        // The backlog is converted back to codec samples and compared with the limit, which starts
        // at 60 s (480000 samples). The flag is set before queuing the dialog so concurrent
        // writers do not queue a second one.
        if (spkrBacklog >= spkrQueueLim && !showingBacklogWarning)
        {
            // Set the showing warning flag now before showing the dialog so
            // there is no chance of another dialog showing

            showingBacklogWarning = true;

            Debug.message(this, "write", "Spkr backed up " + "" + spkrBacklog
                / CODEC_SAMP_RATE + " " + "secs");

            serializer.invokeLater(new Runnable()
            {
                public void run()
                {
                    int selection =
                        ModalDialog.showConfirmDialog(owner, i18n.getString(
                            "AudioEngine.backlogMsg", new Integer(spkrBacklog
                                / CODEC_SAMP_RATE), new Integer(spkrBacklog)), i18n
                            .getString("AudioSystem.warningTitle"),
                            JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                    if (selection == JOptionPane.YES_OPTION)
                    {
                        // Yes raises the limit by another 60 s. No flushes every queue and returns
                        // the limit to 60 s.
                        spkrQueueLim += SPKR_QUEUE_LIM_INC;
                    }
                    else
                    {
                        // User wants all the audio in the input flushed.
                        flushOutput();

                        spkrQueueLim = SPKR_QUEUE_LIM_INC;
                    }

                    showingBacklogWarning = false;
                }
            });
        }
    }

    /**
     * Write audio data to the speaker. This routine also estimates the time when
     * the speaker will be done outputting the new sound data.
     *
     * @param data The new audio data to write
     * @param dataOff The start offset in {@code data} to write starting from
     * @param dataLen How many samples in {@code data} to write starting at
     *     dataOff
     */
    private void writeSpkrAndEstFinish(short[] data, int dataOff, int dataLen)
    {
        // Send the data to the speaker and then attempt to predict when the
        // speaker input will be empty.

        audioSupport.writeSpkr(data, dataOff, dataLen);

        // If the previous estimate is already in the past, the speaker has drained, so the
        // estimate restarts from now. 1920 samples at 8000 Hz add 240 ms, and so do 11520 samples
        // at 48000 Hz.
        long now = Platform.currentTimeMillis();
        if (spkrDoneTime < now)
        {
            spkrDoneTime = now;
        }

        spkrDoneTime += (int) ((1000L * dataLen) / spkrSampRate);
    }

    /**
     * Audio samples in speaker queues.
     */
    private static class SampleData
    {
        /**
         * feedSpkr advances dataOff and shrinks dataLen as the head is partly played. Change these
         * only under the owning queue's lock; dataLen is the amount still counted in
         * spkrQueuesAmt.
         */
        public short[] dataBuf;

        public int dataLen;

        public int dataOff;

        public SampleData(short[] dataBuf, int dataOff, int dataLen)
        {
            this.dataBuf = dataBuf;
            this.dataOff = dataOff;
            this.dataLen = dataLen;
        }
    }

    /**
     * These are methods that get invoked in response to an audio control change
     * event, like a user grabbing on and moving the microphone slider.
     */
    public static interface ChangeListener extends EventListener
    {
        /**
         * Tells the receiver that an audio control changed.
         *
         * @param e A structure holding information on the object that
         *     causes a change
         */
        void stateChanged(ChangeEvent e);
    }

    /**
     * An audio control change event occurs when a mixer control is moved
     * (like a slider move) changing how much attenuation, gain, etc. is applied
     * to the microphone, spkr or other audio.
     */
    public static class ChangeEvent extends EventObject
    {
        /** Microphone boost was changed */
        public static final int MIKE_BOOST = 0;

        /** Microphone gain was changed */
        public static final int MIKE_GAIN = 1;

        /** Speaker gain was changed somehow */
        public static final int SPKR_VOLUME = 2;

        /**
         * Constructs an instance of an audio event object.
         *
         * @param controlIdx The constant identifying the control change
         */
        public ChangeEvent(int controlIdx)
        {
            // The event source is an Integer holding the control index.
            super(new Integer(controlIdx));
        }
    }
}
