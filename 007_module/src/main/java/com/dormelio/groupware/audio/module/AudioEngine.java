package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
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

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TooManyListenersException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * AudioEngine is a singleton object which transports audio data between the
 * audio user interface and the low-level audio I/O subsystem
 * ({@link AudioSupport}).  In addition to this audio data transport,
 * AudioEngine coordinates the sending and receiving of various types of
 * audio-related events.
 * <p>
 * @see     AudioSupport
 * @see     InputListener
 */
public class AudioEngine implements Runnable {
    /**
     * Support classes are loaded by name, so a class that cannot be loaded just gives null and the
     * next choice is tried.
     */
    private static final String BROWSER_SUPPORT =
        "com.dormelio.groupware.audio.module.browser.BrowserAudioSupport";


    private static final String WIN_SUPPORT =
        "com.dormelio.groupware.audio.module.windows.WinAudioSupport";


    private static final String MAC_SUPPORT =
        "com.dormelio.groupware.audio.module.macos.MacAudioSupport";


    private static final String JAVA_SUPPORT =
        "com.dormelio.groupware.audio.module.javasound.JavaSoundAudioSupport";


    /**
     * Highest device rate planned for. It sizes the mike read buffer and the speaker resampling
     * buffer at 11520 samples each.
     */
    private static final int AUDIO_MAX_SAMP_RATE = 48000;


    /**
     * All queued speaker data and all delivered mike data use this rate.
     */
    private static final int CODEC_SAMP_RATE = 8000;


    private static final int DEV_CLOSED = 0;


    /**
     * Speaker write failure waiting for the user's acknowledgement. The speaker is neither fed nor
     * reopened in this state.
     */
    private static final int DEV_ERROR = -1;


    private static final int DEV_OPEN = 1;


    /**
     * The AGC factor is clamped between MIKE_AGC_MIN_GAIN and this.
     */
    private static final float MIKE_AGC_MAX_GAIN = 1.2F;


    /**
     * AGC history weight is capped near this many seconds.
     */
    private static final int MIKE_AGC_MAX_SECS = 10;


    private static final float MIKE_AGC_MIN_GAIN = 0.8F;


    /**
     * AGC applies only after this many seconds of history.
     */
    private static final int MIKE_AGC_MIN_SECS = 1;


    /**
     * Equals the software gain at 100 percent: 100 * 100 * 9 / 10000 + 1.
     */
    private static final float MIKE_EXTRA_GAIN_LIM = 10.0F;


    private static final int MIKE_REQ_CLOSE = 1;


    private static final int MIKE_REQ_NONE = 0;


    private static final int MIKE_REQ_OPEN = 2;


    /**
     * Block length: 1920 samples at 8000 Hz.
     */
    private static final int MIKE_SAMP_MILLIS = 240;


    private static final int SPKR_QUEUE_WARN_SECS = 60;


    /**
     * Consecutive speaker-open failures before the user is warned.
     */
    private static final int WARNING_TRY_CNT = 10;


    /**
     * Channels 0 to 31 carry regular audio and are trimmed when backed up; 32 is the beep.
     */
    private static final int BEEP_CHN = 32;


    /**
     * 8000 * 240 / 1000 = 1920 samples.
     */
    private static final int CODEC_SAMP_CNT =
        (CODEC_SAMP_RATE * MIKE_SAMP_MILLIS) / 1000;


    private static final int CUST_SOUND_CHN = 33;


    /**
     * 34 channels in all, numbered 0 to 33.
     */
    private static final int SPKR_CHN_CNT = CUST_SOUND_CHN + 1;


    /**
     * 60 * 8000 = 480000 samples.
     */
    private static final int SPKR_QUEUE_LIM_INC = SPKR_QUEUE_WARN_SECS *
                                                  CODEC_SAMP_RATE;

    // Input event opcodes sent when microphone input begins and ends

    private static final byte[] MIKE_BEGIN = {4};


    private static final byte[] MIKE_END = {5};


    /**
     * End followed by begin, sent when an open is requested while the mike is already open.
     */
    private static final byte[] MIKE_END_BEGIN = {5, 4};

    /** A shared synchronization object for creating the singleton instance */
    private static Object audioLock = new Object();


    private static Object changeListenerLock = new Object();


    private static ArrayList changeListenerVec = new ArrayList();


    /** The one and only AudioEngine instance */
    private static AudioEngine theEngine = null;


    /** A flag to keep track on whether theEngine has been initialized */
    private static boolean theEngineInit = false;

    /** The class which actually does the audio I/O on the current platform */
    private AudioSupport audioSupport = null;

    /** The samples for the beep sound */
    private short[] beepSamps = null;

    /** A fixed buffer which is allocated and reused for performance */
    private short[] codecSampBuf = new short[CODEC_SAMP_CNT];

    /** A flag indicating if half duplex audio is enforced */
    private boolean enforceHalfDuplex = false;

    /** Language sensitive string resources */
    private I18n i18n = new I18n(this);

    /** The synchronization lock for protecting IO thread state changes */
    private Object ioLock = new Object();

    /** The thread which is driving the audio engine I/O */
    private Thread ioThread = null;

    /** Set under ioLock by write when new speaker data is queued; cleared by waitForWork. */
    private boolean spkrDataWritten = false;

    /**
     * Long-term average amplitude used by the AGC.
     */
    private float mikeAGCAvgAmp = 0f;


    /**
     * The extra gain the AGC history was built under.
     */
    private float mikeAGCPrevExtra = 0f;


    /**
     * History weight in samples, capped at 80000.
     */
    private int mikeAGCSampCnt = 0;

    /**
     * A number greater than or equal to one which indicates how much
     * additional mike gain is to be applied in software.  It is derived
     * from the mike gain setting.
     */
    private float mikeExtraGain = 1f;


    /**
     * Written by the I/O thread and read by callers of write.
     */
    private volatile int mikeState = DEV_CLOSED;

    /** The listener for microphone input events */
    private InputListener mikeListener = null;

    /** Protects access to the mike listener */
    private Object mikeListenerLock = new Object();

    /** A resampler for the microphone stream */
    private Resampler mikeResampler = new Resampler(CODEC_SAMP_RATE, 0);

    /** The current sample rate of the microphone stream */
    private int mikeSampRate = CODEC_SAMP_RATE;

    /** The current microphone state request, or 0 for no request */
    private int mikeStateReq = MIKE_REQ_NONE;

    /** A buffer for mixing muliple audio streams together for output */
    private short[] mixedBuf = new short[CODEC_SAMP_CNT];

    /** A buffer for mixing muliple audio streams together for output */
    private int[] mixingBuf = new int[CODEC_SAMP_CNT];

    /** True when speaker output is suppressed while the microphone is open */
    private boolean muteWhenTalking = false;

    /** The component which "owns" the audio system for modal dialog reasons */
    private Component owner = null;

    /** When positive, specifies an optional preferred input sample rate */
    private int preferredMikeSampRate = 0;

    /** When positive, specifies an optional preferred output sample rate */
    private int preferredSpkrSampRate = 0;

    /** The object which serializes events for the AudioEngine object */
    private SerializerThread serializer =
        new SerializerThread("Audio Serializer Thread");

    /** A flag to ensure only one excessive backlog warning is visible */
    private volatile boolean showingBacklogWarning = false;

    /** The last time when the spkr is predicted to be done output */
    private volatile long spkrDoneTime = 0;

    /**
     * Written by the I/O thread and by the serializer thread after an error, and read by
     * flushOutput.
     */
    private volatile int spkrState = DEV_CLOSED;


    /**
     * The number of backlogged speaker samples at which a warning message
     * is displayed.
     */
    private int spkrQueueLim = SPKR_QUEUE_LIM_INC;

    /**
     * A set of queues, one per output channel, each containing speaker data
     * objects waiting for playback via the speaker.
     */
    private LinkedList[] spkrQueues = new LinkedList[SPKR_CHN_CNT];

    /** The number of samples currently queued per channel */
    private volatile int[] spkrQueuesAmt = new int[SPKR_CHN_CNT];

    /** A resampler for the speaker stream */
    private Resampler spkrResampler = new Resampler(CODEC_SAMP_RATE, 0);

    /** A resampling buffer */
    private short[] spkrResamplerBuf =
        new short[(CODEC_SAMP_RATE * MIKE_SAMP_MILLIS) / 1000 *
        (AUDIO_MAX_SAMP_RATE / CODEC_SAMP_RATE)];

    /** The current sample rate of the speaker stream */
    private int spkrSampRate = CODEC_SAMP_RATE;


    /**
     * Consecutive failed attempts to open the speaker.
     */
    private int startSpkrTryCnt = 0;

    /**
     * An array of Resampler objects used to compress an output channel
     * when it is backed up.
     */
    private Resampler[] trimResampler = new Resampler[SPKR_CHN_CNT];

    // The components used to plot the histogram

    private HistogramPanel histoPanel = null;


    private JFrame histoFrame = null;


    private final int[] histogramData = new int[16];

    /**
     * The private constructor used to create the singleton instance of
     * AudioEngine.
     */
    private AudioEngine() {
        if((audioSupport == null) &&
                (AttendeeService.isCapturingData())) {
            audioSupport =
                loadAudioSupport(BROWSER_SUPPORT,
                                 i18n.getString("AudioEngine.browserSupport"));
            // The browser support returns early, so neither the beep hook nor the histogram
            // listener is installed.
            return;
        } else if((audioSupport == null) &&
                (Platform.getPlatform() == 1)) {
            audioSupport =
                loadAudioSupport(WIN_SUPPORT,
                                 i18n.getString("AudioEngine.winSupport"));
        }

        if((audioSupport == null) &&
                (Platform.getPlatform() == 2)) {
            audioSupport =
                loadAudioSupport(MAC_SUPPORT,
                                 i18n.getString("AudioEngine.macSupport"));
        }

        // JavaSound is the last fallback. It is tried only when nothing earlier has loaded.
        if(audioSupport == null) {
            audioSupport =
                loadAudioSupport(JAVA_SUPPORT,
                                 i18n.getString("AudioEngine.javaSupport"));
        }

        if(audioSupport == null) {
            // getInstance catches this and returns null.
            throw new IllegalStateException(i18n.getString(
                    "AudioEngine.noAudioSupport"));
        }

        // Enable the playing of the beep sound in the Alert class

        Alert.getInstance().addBeepHook(new Runnable() {
                public void run() {
                    beep();
                }
            });

        // Controlling the histogram display

        AudioDebug.HISTOGRAM.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent ev) {
                    if(AudioDebug.HISTOGRAM.show()) {
                        if(histoFrame == null) {
                            // The frame is built once and reused. Hiding disposes it, and the same
                            // frame is shown again later.
                            histoPanel = new HistogramPanel(32);

                            histoFrame = new JFrame("Audio Histogram");
                            histoFrame.getContentPane().add(histoPanel);
                            histoFrame.setSize(new Dimension(288, 256));
                        }

                        histoFrame.show();
                    } else if(histoFrame != null) {
                        histoFrame.dispose();
                    }
                }
            });
    }

    /**
     * Adds a change listener object to a list of such objects which are
     * notified when events related to audio control changes occur.  If the
     * listener is already contained within the set of listeners, no action
     * is taken.
     *
     * @param listener the new ChangeListener being added.
     */
    public void addChangeListener(ChangeListener listener) {
        Debug.lockEnter(this, "addChangeListener",
            "changeListenerLock", changeListenerLock);

        synchronized(changeListenerLock) {
            if(!changeListenerVec.contains(listener)) {
                // Copy-on-write: the list is replaced rather than changed in place, so
                // controlChanged can iterate without the lock.
                ArrayList newList = (ArrayList) changeListenerVec.clone();
                newList.add(listener);
                changeListenerVec = newList;
            }
        }

        Debug.lockLeave(this, "addChangeListener",
            "changeListenerLock", changeListenerLock);
    }

    /**
     * Sets the listener to receive signals of changes in the status of
     * microphone input.  Only a single listener is supported.
     *
     * @param l the new input listener being added.
     *
     * @exception TooManyListenersException if a listener is already
     *            registered.
     */
    public void addInputListener(InputListener l)
        throws TooManyListenersException {

        Debug.lockEnter(this, "addInputListener",
            "mikeListenerLock", mikeListenerLock);

        synchronized(mikeListenerLock) {
            if(mikeListener != null) {
                Debug.error(this, "addInputListener",
                    "Too many input listeners.");
                throw new TooManyListenersException("Too many Input listeners.");
            }

            mikeListener = l;
        }

        Debug.lockLeave(this, "addInputListener",
            "mikeListenerLock", mikeListenerLock);
    }

    /**
     * Causes a single beep sound to be generated as quickly as possible.
     * If no AudioEngine instance exists, the system beep is used instead.
     */
    public static void beep() {
        if(theEngine == null) {
            Toolkit.getDefaultToolkit().beep();
        } else {
            theEngine.playBeep();
        }
    }

    /**
     * Stops the audio I/O thread, waiting up to two seconds for it to
     * finish releasing the audio system resources.
     */
    public void close() {
        // Returns after about two seconds, polling every 50 ms, whether or not the thread has
        // finished.
        ioThread.interrupt();

        long abortWaitTime = Platform.currentTimeMillis() + 2000L;

        while(ioThread.isAlive() &&
                (Platform.currentTimeMillis() < abortWaitTime)) {
            try {
                Thread.sleep(50);
            } catch(Throwable t) {
                // No action required
            }
        }
    }

    /**
     * Causes the ChangeListeners to be notified of a change in control
     * state.
     *
     * @param ctrlIdx the control index of the control that changed
     */
    public static void controlChanged(int ctrlIdx) {
        if(ctrlIdx == ChangeEvent.MIKE_GAIN) {
            try {
                int percent = theEngine.audioSupport.getMikeGain();
                // Quadratic mapping from percent to software gain: 0 gives 1, 50 gives 3.25 and
                // 100 gives 10. Any failure, including no engine existing yet, leaves the gain
                // unchanged, and the listeners are still notified.
                theEngine.mikeExtraGain = (percent * percent * 9f /
                    10000f) + 1f;
            } catch(Throwable t) {
                // No action required
            }
        }

        ChangeEvent event = new ChangeEvent(ctrlIdx);
        // Iterates whichever list was current at this moment. Later adds or removes do not affect
        // this pass.
        Iterator i = changeListenerVec.iterator();

        while(i.hasNext()) {
            ChangeListener cl = (ChangeListener) i.next();

            try {
                // A failing listener is logged, and the remaining listeners are still notified.
                cl.stateChanged(event);
            } catch(Throwable t) {
                Debug.exception(AudioEngine.class,
                    "controlChanged", t, true);
            }
        }
    }

    /**
     * Sends a single data buffer to the speaker.  Returns a value of true if
     * there was data available and written out successfully.
     *
     * @return true if there was data to output.
     */
    private boolean feedSpkr() {
        if(AudioDebug.SUPPRESS_SPKR_OUTPUT.isEnabled()) {
            return false;
        }

        // First locate the first and last queues with queued data in them

        int firstQ = -1;
        int lastQ = -1;

        // Only queues from firstQ to lastQ are mixed. Empty queues inside that range are filled
        // with silence and add nothing.
        for(int q = 0; q < spkrQueues.length; q++) {
            Debug.lockEnter(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);

            synchronized(spkrQueues[q]) {
                if(!spkrQueues[q].isEmpty()) {
                    if(firstQ < 0) {
                        firstQ = q;
                    }

                    lastQ = q;
                }
            }

            Debug.lockLeave(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);
        }

        // If there are no queues with data then bail out immediately

        if(firstQ < 0) {
            return false;
        }

        // Zero out the mixing buffer when more than one queue is mixed

        if(firstQ != lastQ) {
            // Cleared only for a real mix. With a single queue the data goes straight into
            // mixedBuf and mixingBuf is never read.
            for(int i = 0; i < CODEC_SAMP_CNT; i++) {
                mixingBuf[i] = 0;
            }
        }

        // Mix together all of the queuing buffers

        for(int q = firstQ; q <= lastQ; q++) {
            int sampleCnt = 0;

            Debug.lockEnter(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);

            synchronized(spkrQueues[q]) {
                while((sampleCnt < CODEC_SAMP_CNT) &&
                        (spkrQueues[q].size() > 0)) {

                    // Either take the rest of the data or only part of it

                    int needed = CODEC_SAMP_CNT - sampleCnt;
                    SampleData sampleData =
                        (SampleData) spkrQueues[q].getFirst();

                    // A partly used block stays at the head with its offset and length advanced.
                    // spkrQueuesAmt drops by exactly what is taken, so it always equals the sum of
                    // the queued dataLen values.
                    if(needed < sampleData.dataLen) {

                        // Only part of the data is needed this time

                        System.arraycopy(sampleData.dataBuf, sampleData.dataOff,
                            mixedBuf, sampleCnt, needed);

                        sampleData.dataOff += needed;
                        sampleData.dataLen -= needed;
                        sampleCnt += needed;
                        spkrQueuesAmt[q] -= needed;
                    } else {

                        // All of the data is needed this time and more

                        System.arraycopy(sampleData.dataBuf, sampleData.dataOff,
                            mixedBuf, sampleCnt, sampleData.dataLen);

                        sampleCnt += sampleData.dataLen;
                        spkrQueues[q].removeFirst();
                        spkrQueuesAmt[q] -= sampleData.dataLen;
                    }
                }
            }

            Debug.lockLeave(this, "feedSpkr", "spkrQueues[q]", spkrQueues[q]);

            // Pads a short channel with silence so that mixedBuf always holds a full 1920 samples.
            while(sampleCnt < CODEC_SAMP_CNT) {
                mixedBuf[sampleCnt++] = (short) 0;
            }

            // If only one channel is being mixed, don't bother copying data
            // into the mixing buffer

            if(firstQ != lastQ) {
                for(int i = 0; i < CODEC_SAMP_CNT; i++) {
                    mixingBuf[i] += mixedBuf[i];
                }
            }
        }

        // If there is more than one source channel of audio, then the mixed
        // data must be clipped and copied from the mixing buffer into the
        // output buffer

        if(firstQ != lastQ) {
            for(int i = 0; i < CODEC_SAMP_CNT; i++) {
                int sample = mixingBuf[i];
                // Branch-free clamp to the 16-bit range. When sample is below Short.MIN_VALUE,
                // clipper is positive, ~(clipper >> 31) is all ones and the add lands exactly on
                // MIN_VALUE; otherwise the mask is zero and sample is unchanged. The second pair
                // does the same against MAX_VALUE, so a mixed 40000 becomes 32767 and -40000
                // becomes -32768.
                int clipper = Short.MIN_VALUE - sample;
                sample += clipper & ~(clipper >> 31);
                clipper = Short.MAX_VALUE - sample;
                sample += clipper & (clipper >> 31);
                mixedBuf[i] = (short) sample;
            }
        }

        // Now resample and send the data to the speaker

        short[] spkrData;
        int     spkrDataCnt;
        // No resampling is needed at 8000 Hz. Otherwise the 1920 samples are converted to the
        // device rate; the buffer holds 1920 * 6 = 11520 samples, enough for up to 48000 Hz.
        if(spkrSampRate == CODEC_SAMP_RATE) {
            spkrData = mixedBuf;
            spkrDataCnt = CODEC_SAMP_CNT;
        } else {
            spkrData = spkrResamplerBuf;
            spkrDataCnt = spkrResampler.resample(
                mixedBuf, 0, CODEC_SAMP_CNT, spkrSampRate, spkrResamplerBuf, 0);
        }

        try {
            writeSpkrAndEstFinish(spkrData, 0, spkrDataCnt);
            return true;
        } catch(Throwable t) {
            audioSupport.closeSpkr();
            // DEV_ERROR stops the run loop from feeding or reopening the speaker, since feeding
            // needs DEV_OPEN and reopening needs DEV_CLOSED. The state stays here until the user
            // dismisses the dialog below and it returns to DEV_CLOSED.
            spkrState = DEV_ERROR;

            Debug.message(this, "feedSpkr", "Writing to speaker: " + t);

            // Report the error to the user and switch to the closed state

            serializer.invokeLater(new Runnable() {
                    public void run() {
                        ModalDialog.showMessageDialog(owner,
                            i18n.getString("AudioEngine.cantWriteSpkrMsg",
                            t.toString()),
                            i18n.getString("AudioSystem.errorTitle"),
                            JOptionPane.ERROR_MESSAGE);

                        spkrState = DEV_CLOSED;
                    }
                });

            return false;
        }
    }

    /**
     * Sends the given audio samples to the microphone input listener.
     *
     * @param buffer the buffer of audio samples to send to the listener.
     */
    private void fireOnInput(short[] buffer) {
        InputListener localListener = mikeListener;

        if(localListener == null) {
            Debug.error(this, "fireOnInput", "No microphone input listener.");
        } else {
            try {
                // The buffer is codecSampBuf, which the next block overwrites 240 ms later, so the
                // listener must copy anything it keeps.
                localListener.onInput(
                    new InputEvent(this, (byte) 3, buffer));
            } catch(Throwable t) {
                Debug.exception(this, "fireOnInput", t, true);
            }
        }
    }

    /**
     * Sends an event with the given opcode to the input listener.
     *
     * @param op the operation code for the InputEvent to send to the listener.
     */
    private void fireOnInput(byte op) {
        // The field is read once, so a concurrent removeInputListener cannot clear it between the
        // check and the call.
        InputListener localListener = mikeListener;

        if(localListener == null) {
            Debug.error(this, "fireOnInput", "No microphone input listener.");
        } else {
            try {
                localListener.onInput(new InputEvent(this, op, null));
            } catch(Throwable t) {
                Debug.exception(this, "fireOnInput", t, true);
            }
        }
    }

    /**
     * Flushes all of the queued output data, effectively turning off all
     * audio output as quickly as possible.  The device is left at its
     * current state.
     */
    public void flushOutput() {
        for(int q = 0; q < spkrQueues.length; q++) {
            Debug.lockEnter(this, "flushOutput", "spkrQueues[q]", spkrQueues[q]);

            synchronized(spkrQueues[q]) {
                spkrQueues[q].clear();
                spkrQueuesAmt[q] = 0;
            }

            Debug.lockLeave(this, "flushOutput", "spkrQueues[q]", spkrQueues[q]);
        }

        if(spkrState == DEV_OPEN) {
            audioSupport.flushSpkr();
        }
    }

    /**
     * Returns the AudioEngine instance after initializing it, if required.
     * If the initialization fails for any reason, null is returned.
     *
     * @param owner the component which "owns" the audio system.
     *
     * @return the AudioEngine instance.
     */
    public static AudioEngine getInstance(Component owner) {
        Debug.lockEnter(null, "getInstance", "audioLock", audioLock);

        synchronized(audioLock) {
            if(!theEngineInit) {
                try {
                    theEngine = new AudioEngine();
                    // The owner is set before initialize, so the audio support already has it.
                    theEngine.setOwner(owner);
                    theEngine.initialize();
                } catch(Throwable t) {
                    Debug.message(AudioEngine.class,
                        "getInstance",
                        "Cannot create the AudioEngine object: " + t);

                    if(AudioDebug.GENERAL.show()) {
                        Debug.message(AudioEngine.class,
                            "getInstance", Debug.getStackTrace(t));
                    }

                    theEngine = null;
                }

                // Set even when creation fails, so a failure is permanent and later calls return
                // null without retrying.
                theEngineInit = true;
            }
        }

        Debug.lockLeave(null, "getInstance", "audioLock", audioLock);
        return theEngine;
    }

    /**
     * Returns the percent mike boost currently in effect.  Valid values are
     * in the range 0 (no boost) to 100 (maximum boost).
     */
    public int getMikeBoost() {
        return (audioSupport.getMikeBoost());
    }

    /**
     * Returns a value in the range 0 (minimum) to 100 (maximum) indicating
     * the amount of microphone gain currently in effect.  If the audio
     * support reports no gain, the value is derived from the software gain.
     */
    public int getMikeGain() {
        int mikeGain = audioSupport.getMikeGain();

        if((mikeGain < 0) && (mikeExtraGain >= 1f)) {
            // Inverse of the percent-to-gain mapping, used only when the audio support reports a
            // negative gain. An extra gain of 3.25 gives sqrt(2.25 / 9) = 0.5, so 50.
            mikeGain = (int) Math.round(100d *
                Math.sqrt((mikeExtraGain - 1f) / 9f));
        }

        return (mikeGain);
    }

    /**
     * Returns the component which "owns" the audio system or null if the
     * audio system has no assigned owner.
     *
     * @return the component which owns the audio system or null.
     */
    public Component getOwner() {
        return owner;
    }

    /**
     * Returns the time to wait before the last sample in the longest backed up
     * speaker channel has been played.  This value is an estimate and should be
     * used only when nothing more precise is available.
     *
     * @return the time to wait in milliseconds.
     */
    public int getSpkrBacklogMillis() {
        int maxQueuedAmt = 0;

        for(int i = 0; i < spkrQueuesAmt.length; i++) {
            int queuedAmt = spkrQueuesAmt[i];

            if(maxQueuedAmt < queuedAmt) {
                maxQueuedAmt = queuedAmt;
            }
        }

        // The longest channel decides because the channels are mixed and play side by side. For
        // example, 16000 queued samples give 2000 ms, plus whatever the device still holds past
        // now.
        long backlog = (maxQueuedAmt * 1000L) / CODEC_SAMP_RATE;
        long spkrBuffered = spkrDoneTime - Platform.currentTimeMillis();

        if(spkrBuffered > 0L) {
            backlog += spkrBuffered;
        }

        return ((int) backlog);
    }

    /**
     * Returns the time to wait for a specified channel before all of the
     * requested audio data has been played.  The channel must be in the
     * range between 0 and SPKR_CHN_CNT-1, inclusive.
     *
     * @param spkrChn the speaker channel to query.
     *
     * @return the time to wait in milliseconds.
     */
    public int getSpkrBacklogMillis(int spkrChn) {
        // Channels 0 to 33 are valid.
        if((spkrChn < 0) || (spkrChn >= spkrQueuesAmt.length)) {
            throw new IllegalArgumentException("Invalid spkrChn: " + spkrChn);
        }

        long backlog = (spkrQueuesAmt[spkrChn] * 1000L) / CODEC_SAMP_RATE;
        long spkrBuffered = spkrDoneTime - Platform.currentTimeMillis();

        if(spkrBuffered > 0L) {
            backlog += spkrBuffered;
        }

        return ((int) backlog);
    }

    /**
     * Calculates an optimal compression ratio for audio data that is being
     * queued up for playback via the speaker are backed up by a certain amount
     * of time, as a percentage of total time.  Valid values are in the range
     * [0, 10].
     *
     * @param backlogMillis the backlog in milliseconds.
     *
     * @return the compression ratio percentage.
     */
    public static int getSpkrBacklogTrimPct(long backlogMillis) {
        int trimPct = 0;

        // Backlogs of 500 ms or less give 0. Otherwise, for example, 600 ms gives 1, 1200 gives 2,
        // 2600 gives 8 and anything over 3000 gives 10.
        if(backlogMillis > 500L) {
            if(backlogMillis > 3000L) {
                trimPct = 10;
            } else if(backlogMillis > 2500L) {
                trimPct = 8;
            } else if(backlogMillis > 2000L) {
                trimPct = 6;
            } else if(backlogMillis > 1500L) {
                trimPct = 4;
            } else if(backlogMillis > 1000L) {
                trimPct = 2;
            } else {
                trimPct = 1;
            }
        }

        return (trimPct);
    }

    /**
     * Returns value in the range 0 (minimum) to 100 (maximum) indicating the
     * amount of speaker volume currently in effect.
     */
    public int getSpkrVolume() {
        return (audioSupport.getSpkrVolume());
    }

    /**
     * Performs the initialization of this AudioEngine object.
     */
    private void initialize() {
        audioSupport.initialize();
        // Only device capability is considered here; setMuteWhenTalking can force half duplex
        // later.
        enforceHalfDuplex = !supportsFullDuplex();

        // The queues must exist before the thread starts, because run and write lock on them.
        for(int i = 0; i < spkrQueues.length; i++) {
            spkrQueues[i] = new LinkedList();
            spkrQueuesAmt[i] = 0;
            trimResampler[i] = new Resampler(CODEC_SAMP_RATE, 0);
        }

        ioThread = new Thread(this, "AudioEngine");
        // As a daemon, the thread does not keep the JVM running.
        ioThread.setDaemon(true);
        ioThread.start();
    }

    public boolean isSourceSelectionSupported() {
        return audioSupport.isSourceSelectionSupported();
    }

    public String getPersistentAudioSource() {
        if((audioSupport != null) && audioSupport.isSourceSelectionSupported()) {
            return audioSupport.getSource();
        }

        return null;
    }

    /**
     * Returns an instance of an audio class implementation for use on this
     * platform.
     *
     * @param cls the fully qualified class name of the audio support class.
     * @param desc a description of the audio support class.
     *
     * @return an implementation of AudioSupport, or null if it cannot be
     *         loaded.
     */
    private AudioSupport loadAudioSupport(String cls, String desc) {
        try {
            Class supportClass = Class.forName(cls);
            AudioSupport support = (AudioSupport) supportClass.newInstance();

            if(AudioDebug.GENERAL.show()) {
                Debug.message(this, "loadAudioSupport", "Loaded " + desc + ": " + cls);
            }

            return support;
        } catch(Throwable t) {
            Debug.message(this, "loadAudioSupport",
                i18n.getString("AudioEngine.cantLoad", desc, t.toString()));
        }

        return null;
    }

    /**
     * Indicates whether speaker output is suppressed while the microphone
     * is open.
     *
     * @return true if speaker output is suppressed while talking; false
     *         otherwise.
     */
    public boolean muteWhenTalking() {
        return (muteWhenTalking);
    }

    /**
     * Opens the microphone and sets its state to DEV_OPEN.  Returns true if
     * the microphone is open; false if an exception was thrown trying to
     * open it.  This is called on the I/O thread.
     *
     * @return true if microphone input is available.
     */
    private boolean openMike() {
        // A preference of 0 or less means 8000 Hz. The device may grant a different rate, which
        // then drives the read size and the resampler.
        int desiredSampRate = (preferredMikeSampRate > 0) ? preferredMikeSampRate : CODEC_SAMP_RATE;

        try {
            mikeSampRate = audioSupport.openMike(desiredSampRate);
            mikeState = DEV_OPEN;

            if(AudioDebug.LOG_SAMPLE_RATE.isEnabled()) {
                Debug.message(this, "openMike", "asked for " + desiredSampRate + " Hz, got " + mikeSampRate + " Hz");
            }

            mikeResampler.reset(mikeSampRate, mikeSampRate / 1000);

            return true;
        } catch(Throwable t) {
            mikeState = DEV_CLOSED;
            Debug.message(this, "openMike", "open at " + desiredSampRate + " Hz failed: " + t);
        }

        return false;
    }

    /**
     * Opens the speaker and sets its state to DEV_OPEN.  Returns true if the
     * speaker is open; false if an exception was thrown trying to open it.
     * This is called on the I/O thread.
     *
     * @return true if speaker output is available.
     */
    private boolean openSpkr() {
        int desiredSampRate = (preferredSpkrSampRate > 0) ? preferredSpkrSampRate : CODEC_SAMP_RATE;

        try {
            spkrSampRate = audioSupport.openSpkr(desiredSampRate);
            spkrState = DEV_OPEN;

            if(AudioDebug.LOG_SAMPLE_RATE.isEnabled()) {
                Debug.message(this, "openSpkr", "asked for " + desiredSampRate + " Hz, got " + spkrSampRate + " Hz");
            }

            spkrResampler.reset(CODEC_SAMP_RATE, 20);

            return true;
        } catch(Throwable t) {
            spkrState = DEV_CLOSED;
            Debug.message(this, "openSpkr", "open at " + desiredSampRate + " Hz failed: " + t);
        }

        return false;
    }

    /**
     * Places a copy of the sampled beep sound on the speaker playback queue.
     */
    public void playBeep() {
        if(beepSamps == null) {

			// Attempt to load the beep samples from an external resource

			byte[] beepBytes = null;

			try {
                Resource beepRes = new Resource(this, "beep.aud");
				beepBytes = beepRes.load();
            } catch(Throwable t) {
                Debug.exception(this, "playBeep", t, false);
            }

            // Fewer than 2000 samples means fewer than 4000 bytes.
            if((beepBytes == null) || ((beepBytes.length / 2) < 2000)) {

				// There is no resource or fewer than 2000 samples, so
				// synthesize the beep sound instead

				final int BeepAmp = 6553;
                final int BeepFreq = 784;

                // 8000 * 3 / 4 = 6000 samples, i.e. 0.75 s of a 784 Hz sine.
                beepSamps = new short[CODEC_SAMP_RATE * 3 / 4];

                for(int i = 0; i < beepSamps.length; i++) {
                    beepSamps[i] = (short) (BeepAmp * Math.sin((2 * Math.PI * i * BeepFreq) / CODEC_SAMP_RATE));
                }
            } else {
                // The recorded samples are little-endian 16-bit values

                beepSamps = new short[beepBytes.length / 2];

                for(int i = 0; i < beepSamps.length; i++) {
                    // Little-endian: the low byte is masked and the signed high byte carries the
                    // sign. Bytes 0x34, 0x12 give 4660; bytes 0x00, 0xFF give -256.
                    beepSamps[i] = (short) ((beepBytes[2 * i] & 0xFF) +
                        (256 * beepBytes[(2 * i) + 1]));
                }
            }
        }

        // Don't build up a backlog of confirmation sounds

        if(spkrQueuesAmt[BEEP_CHN] <= 0) {
            // A beep is queued only once the previous one has fully drained. The amount is read
            // without the queue lock.
            write(BEEP_CHN, beepSamps);
        }
    }

    /**
     * Enqueues a custom sound effect for playback in an audio out channel
     * distinct from other sounds.
     *
     * @param samples the unencoded PCM audio samples.
     */
    public void playCustomSound(short[] samples) {
        write(CUST_SOUND_CHN, samples);
    }

    /**
     * Processes a single buffer of input data.
     *
     * @param mikeSampBuf the sampling buffer with microphone data.
     * @param mikeSampCnt the number of samples returned in mikeSampBuf.
     * @param mikeSampRate the sample rate used for the microphone data.
     */
    private void processMikeInput(short[] mikeSampBuf, int mikeSampCnt,
        int mikeSampRate) {

        //
        //      Resample the mike stream to get the sample rate that the audio codec
        //      is expecting.
        //
        int CODEC_SAMP_CNT = mikeResampler.resample(mikeSampBuf, 0, mikeSampCnt, CODEC_SAMP_RATE, codecSampBuf, 0);

        // The resampler's output count is normally 1920. A different count is only logged, and the
        // loops below use the count that was returned.
        if(CODEC_SAMP_CNT != codecSampBuf.length) {
            Debug.error(this, "processMikeInput", "CODEC_SAMP_CNT (" + CODEC_SAMP_CNT + ") != codecSampBuf.length (" + codecSampBuf.length + ")");
        }

        //
        //      The automatic gain control keeps an average level across 1..10
        //      seconds and limits its gain factor so that normal level
        //      fluctuations don't cause large fluctuations in the outgoing levels.
        //
        if(mikeExtraGain != mikeAGCPrevExtra) {

            // The gain level has changed, so the AGC level needs to be reset

            mikeAGCSampCnt = 0;
            mikeAGCAvgAmp = 0f;
            // mikeAGCPrevExtra starts at 0 and mikeExtraGain is never below 1, so the first block
            // always takes this reset.
            mikeAGCPrevExtra = mikeExtraGain;
        }

        //
        //      Calculate the average of the absolute values of the sample data.
        //
        int avgAmp = 0;

        if(CODEC_SAMP_CNT > 0) {
            // An int is wide enough here: 1920 samples * 32768 = 62,914,560.
            int totalAmp = 0;

            for(int i = 0; i < CODEC_SAMP_CNT; i++) {
                totalAmp += (codecSampBuf[i] < 0) ? -codecSampBuf[i] : codecSampBuf[i];
            }

            avgAmp = totalAmp / CODEC_SAMP_CNT;
        }

        //
        //      Update the histogram display and log amplitude statistics when
        //      enabled.
        //
        if(AudioDebug.HISTOGRAM.show() && (histoPanel != null)) {
            histoPanel.update(codecSampBuf);
        }

        if(AudioDebug.STATS.show()) {
            long sumSqr = 0L;
            int rawSum = 0;
            int maxAmp = 0;
            int ix;

            for(ix = 0; ix < mikeSampCnt; ix++) {
                int val = (mikeSampBuf[ix] < 0) ? -mikeSampBuf[ix] : mikeSampBuf[ix];
                rawSum += val;
                sumSqr += val * val;

                if(maxAmp < val) {
                    maxAmp = val;
                }
            }

            int rawAvg = rawSum / mikeSampCnt;
            int rms = (int) (0.5 + Math.sqrt(sumSqr / mikeSampCnt));

            Debug.message(this, "processMikeInput", "Mike Data (original)  " + "Peak=" + maxAmp + " " + "RMS=" + rms + " " + "Avg=" + rawAvg);

            if(mikeSampCnt != CODEC_SAMP_CNT) {
                sumSqr = 0L;
                maxAmp = 0;

                for(ix = 0; ix < CODEC_SAMP_CNT; ix++) {
                    int val = (codecSampBuf[ix] < 0) ? -codecSampBuf[ix] : codecSampBuf[ix];
                    sumSqr += val * val;

                    if(maxAmp < val) {
                        maxAmp = val;
                    }
                }

                rms = (int) (0.5 + Math.sqrt(sumSqr / CODEC_SAMP_CNT));

                Debug.message(this, "processMikeInput", "Mike Data (resampled) " + "Peak=" + maxAmp + " " + "RMS=" + rms + " " + "Avg=" + avgAmp);
            }
        }

        //
        //      Determine the AGC gain from the ratio of the long-term average
        //      amplitude to the current one, then merge the current average into
        //      the long-term average, weighted by the number of samples in each.
        //
        float mikeAGCGain = 1f;

        // The AGC waits for at least one second of history, and the integer division means
        // mikeAGCSampCnt must reach 8000. With 1920-sample blocks the count goes 1920, 3840, 5760,
        // 7680, 9600, so the sixth block is the first one scaled. The ratio of long-term to
        // current average raises quiet blocks and lowers loud ones; for example 1000 / 500 = 2.0,
        // which is clamped to 1.2.
        if((avgAmp != 0) && ((mikeAGCSampCnt / CODEC_SAMP_RATE) >= MIKE_AGC_MIN_SECS)) {
            mikeAGCGain = mikeAGCAvgAmp / avgAmp;

            if(mikeAGCGain < MIKE_AGC_MIN_GAIN) {
                mikeAGCGain = MIKE_AGC_MIN_GAIN;
            } else if(mikeAGCGain > MIKE_AGC_MAX_GAIN) {
                mikeAGCGain = MIKE_AGC_MAX_GAIN;
            }
        }

        if(mikeAGCSampCnt == 0) {

            // We don't actually have any preceding samples

            mikeAGCAvgAmp = avgAmp;
            mikeAGCSampCnt = CODEC_SAMP_CNT;
        } else {

            // Merge the current average with the past to get the new average

            mikeAGCAvgAmp = ((mikeAGCAvgAmp * mikeAGCSampCnt) +
                (avgAmp * CODEC_SAMP_CNT)) / (mikeAGCSampCnt + CODEC_SAMP_CNT);
            mikeAGCSampCnt += CODEC_SAMP_CNT;

            // Once the count reaches 88000 (88000 / 8000 = 11 > 10), the history weight is pinned
            // at 80000 samples. Each new 1920-sample block then always counts for about 2% of the
            // average.
            if((mikeAGCSampCnt / CODEC_SAMP_RATE) > MIKE_AGC_MAX_SECS) {

                // Limit the weight of the past

                mikeAGCSampCnt = MIKE_AGC_MAX_SECS * CODEC_SAMP_RATE;
            }
        }

        //
        //      Apply all of the software gain (microphone gain plus AGC gain) as
        //      required to reach the desired level of input volume.
        //
        float mikeSoftwareGain = mikeExtraGain * mikeAGCGain;

        // Example: at 50 percent gain the extra gain is 3.25, so with the AGC range of 0.8 to 1.2
        // the applied factor is 2.6 to 3.9. At exactly 1 the buffer is left untouched.
        if(mikeSoftwareGain != 1f) {
            for(int i = 0; i < CODEC_SAMP_CNT; i++) {
                float scaledSample = codecSampBuf[i] * mikeSoftwareGain;

                // Clamping comes before the cast because a float-to-short cast wraps. For example,
                // 20000 * 3.25 = 65000 would otherwise become -536.
                if(scaledSample < Short.MIN_VALUE) {
                    scaledSample = Short.MIN_VALUE;
                } else if(scaledSample > Short.MAX_VALUE) {
                    scaledSample = Short.MAX_VALUE;
                }

                codecSampBuf[i] = (short) scaledSample;
            }
        }

        //
        //      Deliver the microphone data that has been read.
        //
        fireOnInput(codecSampBuf);
    }

    /**
     * Removes a change listener object from a list of such objects which are
     * notified when events related to audio control changes occur.  If the
     * listener does not exist within the set of listeners, no action is taken.
     *
     * @param listener the old ChangeListener being removed.
     */
    public void removeChangeListener(ChangeListener listener) {
        Debug.lockEnter(this, "removeChangeListener",
            "changeListenerLock", changeListenerLock);

        synchronized(changeListenerLock) {
            if(changeListenerVec.contains(listener)) {
                ArrayList newList = (ArrayList) changeListenerVec.clone();
                newList.remove(listener);
                changeListenerVec = newList;
            }
        }

        Debug.lockLeave(this, "removeChangeListener",
            "changeListenerLock", changeListenerLock);
    }

    /**
     * Removes the listener object from receiving signals of changes in the
     * status of microphone input.  If the listener was not previously added,
     * no action is taken.
     *
     * @param l the old input listener being removed.
     */
    public void removeInputListener(InputListener l) {
        Debug.lockEnter(this, "removeInputListener", "mikeListenerLock", mikeListenerLock);

        synchronized(mikeListenerLock) {
            if(mikeListener == l) {
                mikeListener = null;
            }
        }

        Debug.lockLeave(this, "removeInputListener", "mikeListenerLock", mikeListenerLock);
    }

    /**
     * Resets the Resampler object associated with the given channel for
     * processing new audio data.  This is used to clear out any audio data
     * that remains buffered in the Resampler from processing previous
     * blocks of audio data for the channel.
     *
     * @param spkrChn the speaker channel to reset.
     */
    public void resetSpkrChannel(int spkrChn) {
        // Channels 0 to 33 are valid; anything else throws.
        if((spkrChn >= 0) && (spkrChn < SPKR_CHN_CNT)) {
            trimResampler[spkrChn].reset(CODEC_SAMP_RATE, 8);
        } else {
            throw new IllegalArgumentException("Invalid speaker channel: " +
                spkrChn);
        }
    }

    /**
     * The I/O thread loop: plays queued output on the speaker and reads
     * input from the microphone until the thread is interrupted, then
     * releases the devices.
     */
    public void run() {

        // The target duration of one loop iteration

        long minLoopMillis = 204L;
        long oversleptMillis = 0L;

        // Bump up the thread's priority to maximize possible performance

        try {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        } catch(Throwable t) {
            Debug.message(this, "run", "Cannot increase thread priority:\n" + t);
        }

        // Allocate the buffer only once since its size is fixed

        short[] mikeSampBuf = new short[(MIKE_SAMP_MILLIS * AUDIO_MAX_SAMP_RATE) / 1000];

        // waitForWork restores the interrupt flag, so this check also ends the loop after an
        // interrupt while idle.
        while(!ioThread.isInterrupted()) {
            long loopStartTime = Platform.currentTimeMillis();

            //
            //      Change device states to the requested states
            //
            setDeviceStates();

            //
            //      Keep feeding the speaker until it has at least MIKE_SAMP_MILLIS
            //      of output buffered or there is no more data.
            //
            while((spkrState == DEV_OPEN) &&
                    ((spkrDoneTime - Platform.currentTimeMillis()) < MIKE_SAMP_MILLIS)) {
                // Keeps at least 240 ms queued ahead in the device. Stops early when feedSpkr
                // returns false because there is no data, output is suppressed or a write failed.
                if(!feedSpkr()) {
                    break;
                }
            }

            //
            //      Close the speaker once it has finished playing for more than
            //      a second.
            //
            if((spkrState == DEV_OPEN) &&
                    (Platform.currentTimeMillis() > (spkrDoneTime + 1000L))) {
                // Closes the speaker once it has been idle for more than one second past its
                // predicted end. setDeviceStates reopens it when data is queued again.
                audioSupport.closeSpkr();
                spkrState = DEV_CLOSED;
            }

            //
            //      Read a buffer of microphone data if the mike is open.
            //
            if(mikeState == DEV_OPEN) {
                String diagnostic = null;

                // Determine how many samples should be read and read them

                int mikeSampCnt = (mikeSampRate * MIKE_SAMP_MILLIS) / 1000;

                // Example: 240 ms is 1920 samples at 8000 Hz, 10584 at 44100 Hz and 11520 at 48000
                // Hz, which fills mikeSampBuf exactly. A device rate above 48000 Hz would not fit.
                try {
                    audioSupport.readMike(mikeSampBuf, 0, mikeSampCnt);
                } catch(Throwable t) {
                    // This exception is treated as shutdown: the loop leaves for the cleanup below
                    // without an error dialog.
                    if((t instanceof IllegalThreadStateException) &&
                            t.getMessage().equalsIgnoreCase("Interrupted")) {
                        break;
                    }

                    // Extract a diagnostic message from the exception

                    diagnostic = t.toString();

                    if((diagnostic == null) || (diagnostic.length() < 1)) {
                        diagnostic = "Unknown error";
                    }
                }

                if(diagnostic == null) {

                    // Deliver the microphone data that has been read

                    processMikeInput(mikeSampBuf, mikeSampCnt, mikeSampRate);
                } else {

                    // An error occurred reading from the microphone

                    audioSupport.closeMike();
                    mikeState = DEV_CLOSED;

                    // Alert the input listener and the user to the problem

                    for(int i = 0; i < MIKE_END.length; i++) {
                        // The listener learns that input ended before the user is told about the
                        // error.
                        fireOnInput(MIKE_END[i]);
                    }

                    Debug.message(this, "run", "Reading from mike: " + diagnostic);

                    ModalDialog.showMessageDialogAsync(-1,
                        owner,
                        i18n.getString("AudioEngine.cantReadMikeMsg",
                        diagnostic),
                        i18n.getString("AudioSystem.errorTitle"),
                        JOptionPane.ERROR_MESSAGE);
                }
            }

            //
            //      If nothing is open currently, then wait for more work.  Otherwise
            //      sleep the thread for the rest of the loop period.
            //
            if((mikeState != DEV_OPEN) && (spkrState != DEV_OPEN)) {
                // Blocks until startInput, stopInput or write notifies ioLock, or until
                // interrupted. Idle time is not oversleep.
                waitForWork();
                oversleptMillis = 0L;
            } else {

                // Sleep for the remainder of the loop period, less any oversleep

                long loopMillis = Platform.currentTimeMillis() - loopStartTime;
                // Example: a 50 ms pass with 10 ms overslept before sleeps 204 - 50 - 10 = 144 ms.
                long sleepMillis = minLoopMillis - loopMillis - oversleptMillis;

                if(sleepMillis > 0L) {
                    long sleepEndTime = Platform.currentTimeMillis() + sleepMillis;

                    try {
                        Thread.sleep(sleepMillis);
                    } catch(InterruptedException ie) {
                        break; // The thread has been interrupted

                    }

                    // How far the sleep overran, taken off the next sleep.
                    oversleptMillis = Platform.currentTimeMillis() - sleepEndTime;
                } else if(oversleptMillis >= minLoopMillis) {

                    // The thread is getting too little attention

                    oversleptMillis = 0L;
                }
            }
        }

        // Shut off the microphone if it is currently active

        if(mikeState == DEV_OPEN) {
            // Shutdown order: the mike is closed first, the speaker is flushed before closing so
            // that buffered audio stops at once, the queues are emptied, and the support is
            // terminated last.
            audioSupport.closeMike();
            mikeState = DEV_CLOSED;
        }

        // Immediately turn off the speaker if it is currently active

        if(spkrState == DEV_OPEN) {
            audioSupport.flushSpkr();
            audioSupport.closeSpkr();
            spkrState = DEV_CLOSED;
        }

        // Clean up remaining backlogged queues

        for(int q = 0; q < spkrQueues.length; q++) {
            Debug.lockEnter(this, "run", "spkrQueues[q]", spkrQueues[q]);

            synchronized(spkrQueues[q]) {
                spkrQueues[q].clear();
                spkrQueuesAmt[q] = 0;
            }

            Debug.lockLeave(this, "run", "spkrQueues[q]", spkrQueues[q]);
        }

        audioSupport.terminate();
    }

    /**
     * Opens the source (recording device) selection dialog if available.
     *
     * @param parent the owner for modal dialogs.
     */
    public void selectAudioSource(Component parent) {
        audioSupport.selectAudioSource(parent);
    }

    /**
     * Switches the I/O devices to the requested states.
     */
    private void setDeviceStates() {

        // If state changes are going to occur, then the event to send

        byte[] events = null;

        // Perform any parts of the mike state change that must be synchronized

        Debug.lockEnter(this, "setDeviceStates", "ioLock", ioLock);

        synchronized(ioLock) {
            // Requests are read and cleared under ioLock. startInput and stopInput overwrite each
            // other, so only the latest unhandled request takes effect.
            if(mikeStateReq == MIKE_REQ_CLOSE) {
                if(mikeState == DEV_OPEN) {
                    audioSupport.closeMike();
                    mikeState = DEV_CLOSED;
                    events = MIKE_END;
                } else {
                    // A close request when the mike is already closed still sends MIKE_END, so the
                    // listener always gets an end.
                    events = MIKE_END;
                }
            } else if(mikeStateReq == MIKE_REQ_OPEN) {
                if(mikeState == DEV_OPEN) {
                    // An open request while already open is reported as an end followed by a
                    // begin.
                    events = MIKE_END_BEGIN;
                } else {
                    // Shut down the speaker when half duplex is enforced

                    if(enforceHalfDuplex) {
                        // In half duplex, queued output is discarded and the speaker is closed
                        // before the mike opens. write drops new output while the mike stays open.
                        flushOutput();

                        if(spkrState == DEV_OPEN) {
                            audioSupport.closeSpkr();
                            spkrState = DEV_CLOSED;
                        }
                    }

                    // Attempt to open the microphone device

                    if(openMike()) {
                        events = MIKE_BEGIN;
                    } else {
                        ModalDialog.showMessageDialogAsync(-1,
                            owner,
                            i18n.getString("AudioEngine.cantConnectMikeMsg"),
                            i18n.getString("AudioSystem.errorTitle"),
                            JOptionPane.ERROR_MESSAGE);

                        // A failed open is reported as an end, just as a close is.
                        events = MIKE_END;
                    }
                }
            }

            mikeStateReq = MIKE_REQ_NONE;
        }

        Debug.lockLeave(this, "setDeviceStates", "ioLock", ioLock);

        // Now send out any events to the input listener

        if(events != null) {
            // Events are fired after ioLock is released, so a slow listener cannot block
            // startInput, stopInput or write.
            for(int i = 0; i < events.length; i++) {
                fireOnInput(events[i]);
            }
        }

        // Now reopen the speaker if it is not supposed to be shut off

        boolean mayOpenSpkr = (mikeState == DEV_CLOSED) ||
            !enforceHalfDuplex;

        // The speaker reopens only from DEV_CLOSED, not DEV_ERROR, only when duplex rules allow,
        // and only when something is queued.
        if((spkrState == DEV_CLOSED) && mayOpenSpkr && !spkrQueuesEmpty()) {

            // Reattempt connecting to the speaker as required

            if(openSpkr()) {
                startSpkrTryCnt = 0;
            } else {
                startSpkrTryCnt++;

                // The dialog appears only on the tenth consecutive failure. The count keeps rising
                // afterward, so it is not repeated until a success resets it.
                if(startSpkrTryCnt == WARNING_TRY_CNT) {
                    ModalDialog.showMessageDialogAsync(-1,
                        owner,
                        i18n.getString("AudioEngine.cantConnectSpkrMsg"),
                        i18n.getString("AudioSystem.errorTitle"),
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Changes the percent microphone boost to use for the microphone.
     * Supported values are in the range 0 (no boost) to 100 (maximum
     * boost).
     *
     * @param percent the amount of boost to use, expressed as a percentage.
     */
    public void setMikeBoost(int percent) {
        audioSupport.setMikeBoost(percent);
    }

    /**
     * Changes the percent gain currently in effect for the microphone.
     * Supported values are in the range 0 (minimum) to 100 (maximum).
     *
     * @param percent the amount of gain to use, expressed as a percentage.
     */
    public void setMikeGain(int percent) {
        int prevGain = -3;

        if(AudioDebug.GAIN.show()) {
            prevGain = audioSupport.getMikeGain();
        }

        audioSupport.setMikeGain(percent);
        // Same mapping as controlChanged: 0 percent gives 1.0, 50 gives 3.25 and 100 gives 10.0.
        // The AGC compares against this value and resets its history when it changes.
        mikeExtraGain = (percent * percent * 9f / 10000f) + 1f;

        if(AudioDebug.GAIN.show()) {
            Debug.message(this, "setMikeGain",
                "req=" + percent + "%," + "gain=" +
                audioSupport.getMikeGain() + "%," + "prev=" + prevGain + "%," +
                "extra=" + mikeExtraGain);
        }
    }

    /**
     * Changes the preferred sampling rate for microphone data.
     *
     * @param sampRate the new preferred sampling rate (in samples per second).
     */
    public void setMikeSampRate(int sampRate) {
        preferredMikeSampRate = sampRate;
        Debug.message(this, "setMikeSampRate", "Preferred mike sampling rate " + "set to " + preferredMikeSampRate);
    }

    /**
     * Sets whether speaker output is suppressed while the microphone is open.
     *
     * @param mute if true, half duplex operation is enforced; if false, it is
     *        enforced only when full duplex is not supported.
     */
    public void setMuteWhenTalking(boolean mute) {
        muteWhenTalking = mute;
        // Half duplex applies when it is requested or when the device cannot run both directions.
        enforceHalfDuplex = muteWhenTalking ||
            !supportsFullDuplex();
    }

    /**
     * Changes the component which "owns" the audio system for use in
     * modal dialogs.
     *
     * @param who the component to accept ownership, or null.
     */
    public void setOwner(Component who) {
        owner = who;

        if(audioSupport != null) {
            audioSupport.setOwner(owner);
        }
    }

    public void setPersistentAudioSource(String src) {
        if((audioSupport != null) && audioSupport.isSourceSelectionSupported()) {
            audioSupport.setSource(src);
        }
    }

    /**
     * Changes the preferred sampling rate for speaker data.
     *
     * @param sampRate the new preferred sampling rate (in samples per second).
     */
    public void setSpkrSampRate(int sampRate) {
        preferredSpkrSampRate = sampRate;
        Debug.message(this, "setSpkrSampRate", "Preferred spkr sampling rate " + "set to " + preferredSpkrSampRate);
    }

    /**
     * Changes the percent gain currently in effect for the speaker.  Valid
     * values are in the range 0 (minimum) to 100 (maximum).
     *
     * @param percent the amount of gain to use, expressed as a percentage.
     */
    public void setSpkrVolume(int percent) {
        int prevGain = -3;

        if(AudioDebug.GAIN.show()) {
            prevGain = audioSupport.getSpkrVolume();
        }

        audioSupport.setSpkrVolume(percent);

        if(AudioDebug.GAIN.show()) {
            Debug.message(this, "setSpkrVolume",
                "req=" + percent + "%," + "gain=" +
                audioSupport.getSpkrVolume() + "%," + "prev=" + prevGain);
        }
    }

    /**
     * Determines whether all speaker output queues are empty.
     *
     * @return true if all speaker output channels are empty; false otherwise.
     */
    private boolean spkrQueuesEmpty() {
        for(int q = 0; q < spkrQueues.length; q++) {
            try {
                Debug.lockEnter(this, "spkrQueuesEmpty",
                    "spkrQueues[q]", spkrQueues[q]);

                synchronized(spkrQueues[q]) {
                    if(!spkrQueues[q].isEmpty()) {
                        return false;
                    }
                }
            } finally {
                // Runs in finally so the leave is logged even on the early return.
                Debug.lockLeave(this, "spkrQueuesEmpty",
                    "spkrQueues[q]", spkrQueues[q]);
            }
        }

        return true;
    }

    /**
     * Requests that the microphone be opened for input.  This method returns
     * right away while the I/O thread opens the microphone.
     */
    public void startInput() {
        Debug.lockEnter(this, "startInput", "ioLock", ioLock);

        synchronized(ioLock) {
            mikeStateReq = MIKE_REQ_OPEN;
            // Wakes the I/O thread if it is idle in waitForWork.
            ioLock.notify();
        }

        Debug.lockLeave(this, "startInput", "ioLock", ioLock);
    }

    /**
     * Requests that the microphone be closed.  This method returns right
     * away while the I/O thread closes the microphone.
     */
    public void stopInput() {
        Debug.lockEnter(this, "stopInput", "ioLock", ioLock);

        synchronized(ioLock) {
            mikeStateReq = MIKE_REQ_CLOSE;
            ioLock.notify();
        }

        Debug.lockLeave(this, "stopInput", "ioLock", ioLock);
    }

    /**
     * Determines if the audio support hardware and software on this machine
     * support full duplex operation (audio input and output at the same time).
     *
     * @return true if full duplex audio input and output is possible on this
     *         machine; false if only half duplex audio input and output is
     *         possible on this machine.
     */
    public boolean supportsFullDuplex() {
        return (audioSupport.supportsFullDuplex());
    }

    /**
     * This method should be called only by the IO thread.  When no I/O
     * devices are open, the IO thread call this method to wait for more
     * work.
     */
    void waitForWork() {
        Debug.lockEnter(this, "waitForWork", "ioLock", ioLock);

        synchronized(ioLock) {
            try {
                if(mikeStateReq == MIKE_REQ_NONE && !spkrDataWritten) ioLock.wait();
                spkrDataWritten = false;
            } catch(InterruptedException ex) {
                // The interrupt is restored so that the run loop sees it and exits.
                Thread.currentThread().interrupt();
            }
        }

        Debug.lockLeave(this, "waitForWork", "ioLock", ioLock);
    }

    /**
     * Adds a buffer of speaker output data to the requested output queue.
     * The queues are emptied over time as they are mixed together into a
     * combined output stream.
     *
     * @param spkrChn the speaker channel to write to.
     * @param data the buffer containing the channel data which is to be written.
     */
    public void write(int spkrChn, short[] data) {

        // Verify the speaker channel requested for output

        if((spkrChn < 0) || (spkrChn >= spkrQueues.length)) {
            throw new IllegalArgumentException("spkrChn invalid: " + spkrChn);
        }

        if(data == null) {
            throw new IllegalArgumentException("data = null");
        }

        // Discard output if the microphone is sending and the speaker cannot
        // run full duplex with microphone input

        if((mikeState == DEV_OPEN) && enforceHalfDuplex) {
            // The output is dropped, not held back for later.
            return;
        }

        int sampleCnt = data.length;

        // If the channel is a speaker one (rather than an effect like a
        // confirmation sound), compress the stream when backed up

        if(spkrChn < BEEP_CHN) {
            // Only channels 0 to 31 are trimmed. The beep and custom sound channels keep their
            // full length, which also leaves the shared beepSamps array unmodified.
            long backlog = getSpkrBacklogMillis(spkrChn);
            int trimPct = getSpkrBacklogTrimPct(backlog);

            if((trimPct > 0) && AudioDebug.BACKLOG.isEnabled()) {
                Debug.message("SpkrChn #" + spkrChn + ": backlog = " + backlog + " ms, trimming " + trimPct + "%");
            }

            // trimPct 0 keeps 8000 Hz; trimPct 4 gives 8000 * 96 / 100 = 7680 Hz.
            int trimSampRate = CODEC_SAMP_RATE * (100 - trimPct) / 100;
            // Trimming resamples in place into the caller's array; the output is never longer
            // because the rate is at most 8000. At 10 percent the rate is 7200 Hz, so 1920 samples
            // shrink to about 1728. The queued SampleData holds this same array, so the caller
            // must not reuse it until it has played.
            sampleCnt = trimResampler[spkrChn].resample(data, 0, sampleCnt, trimSampRate, data, 0);
        }

        // Update the histogram display if it is showing

        if(AudioDebug.HISTOGRAM.show() && (mikeState != DEV_OPEN) &&
                (histoPanel != null)) {
            // While the mike is open, processMikeInput feeds the histogram instead.
            histoPanel.update(data, 0, sampleCnt);
        }

        SampleData sampleData = new SampleData(data, 0, sampleCnt);

        Debug.lockEnter(this, "write", "spkrQueues[spkrChn]", spkrQueues[spkrChn]);

        synchronized(spkrQueues[spkrChn]) {
            spkrQueues[spkrChn].addLast(sampleData);
            spkrQueuesAmt[spkrChn] += sampleCnt;
        }

        Debug.lockLeave(this, "write", "spkrQueues[spkrChn]", spkrQueues[spkrChn]);

        // Wake up the IO thread to process the new queue data

        Debug.lockEnter(this, "write", "ioLock", ioLock);

        synchronized(ioLock) {
            // Wakes the I/O thread if it is waiting in waitForWork.
            spkrDataWritten = true;
            ioLock.notify();
        }

        Debug.lockLeave(this, "write", "ioLock", ioLock);

        // If the speaker is backed up and a warning message needs to be
        // displayed, then serialize that presentation into the audio
        // event queue to avoid doing it in this thread

        int spkrBacklog = (int) ((getSpkrBacklogMillis() * CODEC_SAMP_RATE) /
                            1000L);

        // The millisecond backlog is converted back to samples at 8000 Hz. The limit starts at
        // 480000 samples (60 s). Yes raises it by another 60 s; No flushes everything and restores
        // 60 s. The flag is set before the dialog is queued and cleared only when it closes, so at
        // most one dialog is pending.
        if((spkrBacklog >= spkrQueueLim) && !showingBacklogWarning) {
            showingBacklogWarning = true;

            Debug.message(this, "write", "Spkr backed up " + (spkrBacklog / CODEC_SAMP_RATE) + " secs");

            // The dialog is modal, so it runs on the serializer thread and the writer returns
            // immediately.
            serializer.invokeLater(new Runnable() {
                    public void run() {
                        int selection = ModalDialog.showConfirmDialog(owner,
                                i18n.getString("AudioEngine.backlogMsg",
                                new Integer(spkrBacklog / CODEC_SAMP_RATE),
                                new Integer(spkrBacklog)),
                                i18n.getString("AudioSystem.warningTitle"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);

                        // Raise the limit or flush all output

                        if(selection == JOptionPane.YES_OPTION) {
                            spkrQueueLim += SPKR_QUEUE_LIM_INC;
                        } else {
                            flushOutput();
                            spkrQueueLim = SPKR_QUEUE_LIM_INC;
                        }

                        showingBacklogWarning = false;
                    }
                });
        }
    }

    /**
     * Sends the given audio samples to the speaker and uses the send time
     * to update the speaker queue wait time estimate.
     *
     * @param data the buffer of audio samples which are to be output.
     * @param dataOff the offset of the first element of <i>data</i> to be
     *        written out the speaker.
     * @param dataLen the number of elements to write from <i>data</i>, starting
     *        at <i>dataOff</i>.
     */
    private void writeSpkrAndEstFinish(short[] data, int dataOff, int dataLen) {
        audioSupport.writeSpkr(data, dataOff, dataLen);

        long now = Platform.currentTimeMillis();

        // If the previous estimate has already passed, counting starts from now, so idle time is
        // not credited against the new data.
        if(spkrDoneTime < now) {
            spkrDoneTime = now;
        }

        // Example: 1920 samples at 8000 Hz add 240 ms, and 11520 samples at 48000 Hz also add 240
        // ms.
        spkrDoneTime += (int) ((1000L * dataLen) / spkrSampRate);
    }

    /**
     * This class is sent when listeners are notified about changes to control
     * values such as the percent microphone boost amount and the gain level
     * to apply to the microphone or speaker data.
     */
    public static class ChangeEvent extends EventObject {

        public static final int MIKE_BOOST = 0;


        public static final int MIKE_GAIN = 1;


        public static final int SPKR_VOLUME = 2;

        /**
         * Constructs a ChangeEvent.
         *
         * @param controlIdx the index of the control which was changed.  This
         *        must be one of the values given above.
         */
        public ChangeEvent(int controlIdx) {
            // The event source is the boxed control index.
            super(Integer.valueOf(controlIdx));
        }
    }

    /**
     * This interface defines an object which receives events that correspond
     * to changes in control values such as the percent microphone boost amount
     * and the gain level to apply to the microphone or speaker data.
     */
    public interface ChangeListener extends EventListener {

        /**
         * Indicates that a change in audio control state has occurred.  The
         * identity of the control which changed can be determined from the
         * event object.
         *
         * @param event the object describing the control which changed state.
         */
        public void stateChanged(ChangeEvent event);
    }

    /**
     * A small data block representing a speaker channel data block.
     */
    private static class SampleData {
        /** The sample data buffer */
        public short[] dataBuf;

        /** The length of the sample data in the buffer */
        public int dataLen;

        /** The offset into the buffer where the sample data starts */
        public int dataOff;

        /**
         * Constructs the object.
         *
         * @param dataBuf the buffer containing the sample data.
         * @param dataOff the offset into the buffer where the sample data starts.
         * @param dataLen the length of the sample data.
         */
        public SampleData(short[] dataBuf, int dataOff, int dataLen) {
            // Holds the array by reference. feedSpkr advances dataOff and shrinks dataLen as it
            // consumes samples.
            this.dataBuf = dataBuf;
            this.dataOff = dataOff;
            this.dataLen = dataLen;
        }
    }
}
