/*
 * Drives the local microphone and speaker through the native JNIMacAudio calls and implements
 * AudioSupport. The input choice is stored as a device name plus a source name. It is offered and
 * accepted as one "device | source" string, and while blank the getters report the system default
 * input. findMike and selectAudioSource may change that choice through a confirmation or list
 * dialog, and openMike then opens the stored pair. openMike and openSpkr both fall back through a
 * fixed table of sample rates when the requested rate fails. A speaker close is handed to a
 * background thread that waits for queued output to drain, and an openSpkr call made meanwhile
 * cancels the close and reuses the open channel; the two volatile flags, changed under the
 * instance lock, carry that hand-off.
 */
package com.dormelio.groupware.audio.module.macos;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.module.AudioSupport;
import com.dormelio.gui.CList;
import com.dormelio.gui.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.WorkerThread;
import java.util.ArrayList;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * Native audio (sound card) functionality (deals with the local mike and
 * speaker directly).
 */
public class MacAudioSupport implements AudioSupport
{
    // CONSTANTS
    
    private static final int BufferCnt = 32;
    /**
     * Seconds of audio the whole set of native buffers should hold. Each buffer gets rate *
     * BufferedSecs / BufferCnt samples, e.g. 44100 * 4 / 32 = 5512 after integer division.
     */
    private static final int BufferedSecs = 4;
    /**
     * Fallback sample rates, kept in ascending order because the retry loops in openMike and
     * openSpkr walk them upward first and then backward through the same array.
     */
    private static final int[] TrialRates = new int[] {
        11025, 22050, 44100, 48000
    };

    /**
     * Joins a device name and a source name into the single string that getSources lists and
     * selectSource parses; selectSource splits at its first occurrence.
     */
    private static final String SOURCE_SEPARATOR = " | ";

    // INSTANCE VARIABLES
    
    /** The shared internationalization handler. */
    private I18n i18n;

    /** Currently selected input device name. */
    private String inputDevice = "";

    /** Currently selected input source name. */
    private String inputSource = "";
    
    /** Owning component, used for parenting dialogs. */
    private java.awt.Component owningComponent = null;

    /**
     * Cached microphone level on the native 0..65536 scale, where 0x10000 is 100%. setMikeGain
     * sets it, and it is pushed to the device whenever the mike is opened.
     */
    private int mikeVolume = 0;
    /**
     * Rate the speaker channel was last opened at; left unchanged when openSpkr reclaims a channel
     * whose close was pending.
     */
    private int speakerSampleRate = 0;
    /**
     * Cached speaker level on the native 0..1024 scale, applied on each openSpkr.
     */
    private int speakerVolume = 0;

    /**
     * True between a successful openSpkr and the next closeSpkr. It is volatile because the close
     * waiter thread polls it without holding the lock.
     */
    private volatile boolean speakerOpen = false;
    /**
     * Set by closeSpkr while the waiter drains output. Clearing it, as openSpkr does, tells the
     * waiter not to close the native channel.
     */
    private volatile boolean speakerClosePending = false;

    // CONSTRUCTORS

    /**
     * Constructs a new instance.
     */
    public MacAudioSupport()
    {
        i18n = new I18n(this);
        // Native setup runs here, before initialize or any other JNIMacAudio call this class
        // makes.
        JNIMacAudio.initialize();
    }

    /**
     * Seeds the cached levels from the current native settings, so getMikeGain and getSpkrVolume
     * report real values before either device is opened or a setter is called.
     */
    public void initialize()
    {
        mikeVolume = JNIMacAudio.getMikeLevel();
        speakerVolume = JNIMacAudio.getSpeakerLevel();
    }

    /**
     * Checks the current native input and proposes a better one, changing inputDevice and
     * inputSource only if the user confirms the dialog; nothing is opened here. A device matching
     * the localized USB name with an internal or external mic source is preferred. Otherwise, when
     * the current input is unusable, the first device offering an internal mic, then an external
     * mic, is proposed.
     */
    private void findMike()
    {
        // from internationalization properties...
        final String SOURCE_CD = i18n.getString("MacAudioSupport.sourceCD");
        final String SOURCE_DVD = i18n.getString("MacAudioSupport.sourceDVD");
        final String SOURCE_NONE = i18n.getString("MacAudioSupport.sourceNone");
        final String SOURCE_INT_MIC = i18n.getString("MacAudioSupport.sourceIntMic");
        final String SOURCE_EXT_MIC = i18n.getString("MacAudioSupport.sourceExtMic");
        final String DEVICE_USB = i18n.getString("MacAudioSupport.deviceUSB");

        // internal variables
        String[] devlist = JNIMacAudio.getWaveInDevList();
        String origDevice = JNIMacAudio.getWaveInDevName();
        String origSource = JNIMacAudio.getWaveInSourceName(origDevice);

        boolean hasUSB = false;
        String usbSrc = null;
        // Pre-scan that remembers a mic source on a device matching the localized USB name, so
        // both branches below can offer it.
        if (devlist != null) {
            for (int devix = 0; devix < devlist.length; devix++) {
                if (DEVICE_USB.equals(devlist[devix])) {
                    String[] srcList = JNIMacAudio.getWaveInSourceList(devlist[devix]);
                    for (int srcix = 0; srcix < srcList.length; srcix++) {
                        if (SOURCE_EXT_MIC.equals(srcList[srcix]) || SOURCE_INT_MIC.equals(srcList[srcix])) {
                            hasUSB = true;
                            usbSrc = srcList[srcix];
                            break;
                        }
                    }
                }
            }
        }

        // Only inputs that cannot capture speech are re-evaluated here: a blank device, or a CD,
        // DVD, empty or none source. A usable input falls to the else branch, which acts only when
        // an unselected USB mike exists.
        if ((origDevice.equals("") || origSource.equals(SOURCE_CD) || origSource.equals(SOURCE_DVD) || origSource.equals("")
                || origSource.equals(SOURCE_NONE)) && devlist != null) {
            String newSource = null;
            String newDevice = null;

            if (AudioDebug.NATIVE.show()) {
                com.dormelio.util.Debug.message(this,"configure", "Re-evaluating configuration: "+origDevice+SOURCE_SEPARATOR+origSource);
            }

            // move the current device to the front so it is checked first
            for (int devix = 0; devix < devlist.length; devix++) {
                // Rotates the current device to index 0 by shifting the entries before it up one
                // place. For example, [A, B, C] with C current becomes [C, A, B], so the current
                // device is searched first below.
                if (devlist[devix].equals(origDevice)) {
                    for (; devix > 0; devix--) {
                        devlist[devix] = devlist[devix - 1];
                    }
                    devlist[0] = origDevice;
                    break;
                }
            }

            // Within each device an internal mic is preferred over an external one, and the first
            // device having either ends the search. With [C, A, B], an external mic on C beats an
            // internal mic on A.
            if (!hasUSB) {
                for (int devix = 0; devix < devlist.length; devix++) {
                    if (AudioDebug.NATIVE.show()) {
                        com.dormelio.util.Debug.message(this,"configure", "Checking source list of " + devlist[devix]);
                    }

                    String[] srcList = JNIMacAudio.getWaveInSourceList(devlist[devix]);
                    for (int srcix = 0; srcix < srcList.length; srcix++) {
                        if (srcList[srcix].equals(SOURCE_INT_MIC)) {
                            newSource = SOURCE_INT_MIC;
                            newDevice = devlist[devix];
                            break;
                        }
                    }

                    // A found internal mic skips the external-mic scan of the same device.
                    if (newSource != null) {
                        break;
                    }

                    for (int srcix = 0; srcix < srcList.length; srcix++) {
                        if (srcList[srcix].equals(SOURCE_EXT_MIC)) {
                            newSource = SOURCE_EXT_MIC;
                            newDevice = devlist[devix];
                            break;
                        }
                    }

                    if (newSource != null) {
                        break;
                    }
                }
            }
            else {
                newDevice = DEVICE_USB;
                newSource = usbSrc;
            }

            // When no candidate was found there is no dialog and no change.
            if (newDevice != null && newSource != null) {
                if (AudioDebug.NATIVE.show()) {
                    com.dormelio.util.Debug.message(this,"configure", "Suggesting reconfiguration to " + newDevice + SOURCE_SEPARATOR + newSource);
                }

                // The message arguments are trimmed, but the fields assigned below keep the
                // untrimmed native names.
                String msg = i18n.getString("MacAudioSupport.switchInputDeviceMsg",
                        origDevice.trim(),
                        origSource.trim(),
                        newDevice.trim(),
                        newSource.trim());

                int selection = ModalDialog.showConfirmDialog(owningComponent, msg,
                        i18n.getString("MacAudioSystem.warningTitle"),
                        ModalDialog.YES_NO_OPTION,
                        ModalDialog.WARNING_MESSAGE);

                // Any answer other than yes leaves the stored selection as it was.
                if (selection == ModalDialog.YES_OPTION) {
                    inputDevice = newDevice;
                    inputSource = newSource;

                    if (AudioDebug.NATIVE.show()) {
                        com.dormelio.util.Debug.message(this,"configure", "Reconfigured audio from "
                                + origDevice.trim() + SOURCE_SEPARATOR + origSource.trim() +
                                " to " +
                                inputDevice.trim() + SOURCE_SEPARATOR + inputSource.trim());
                    }
                }
            }
        }
        else if (!origDevice.equals(DEVICE_USB) && hasUSB) {
            if (AudioDebug.NATIVE.show()) {
                com.dormelio.util.Debug.message(this,"configure", "Found unselected USB mike "+DEVICE_USB+SOURCE_SEPARATOR+usbSrc);
            }

            // Offered even though the current input is usable, because a USB mike was found that
            // is not the current device.
            String msg = i18n.getString("MacAudioSupport.switchToUSBMsg",
                    origDevice, origSource, DEVICE_USB, usbSrc);
            int selection = ModalDialog.showConfirmDialog(owningComponent, msg,
                    i18n.getString("MacAudioSystem.warningTitle"),
                    ModalDialog.YES_NO_OPTION,
                    ModalDialog.WARNING_MESSAGE);

            if (selection == ModalDialog.YES_OPTION) {
                inputDevice = DEVICE_USB;
                inputSource = usbSrc;

                if (AudioDebug.NATIVE.show()) {
                    com.dormelio.util.Debug.message(this,"configure", "Reconfigured audio from "
                            + origDevice.trim() + SOURCE_SEPARATOR + origSource.trim() +
                            " to " +
                            inputDevice + SOURCE_SEPARATOR + inputSource);
                }
            }
        }
    }

    public boolean isSourceSelectionSupported()
    {
        return true;
    }

    /**
     * Returns null when the stored selection is blank or equals the system default device and
     * source, so only an explicit non-default choice is reported as a "device | source" string.
     * Any native failure also yields null.
     */
    public String getSource()
    {
        String result = null;

        try {
            String dftDevice = JNIMacAudio.getWaveInDevName();
            String dftSource = JNIMacAudio.getWaveInSourceName(dftDevice);

            // A blank field counts as default because getSelectedSource substitutes the native
            // default for it.
            boolean isDftDev = inputDevice == null || inputDevice.trim().equals("") || inputDevice.equals(dftDevice);
            boolean isDftSrc = inputSource == null || inputSource.trim().equals("") || inputSource.equals(dftSource);

            if (!isDftDev || !isDftSrc) {
                result = getSelectedSource();
            }
        }
        catch (Throwable t) {
            result = null;
        }

        return result;
    }

    /**
     * Null clears the stored choice and reruns findMike, which may prompt the user; otherwise the
     * string must be in the form getSources produces. Exceptions are caught here. A malformed or
     * unknown string therefore leaves the previous choice in place, since selectSource throws
     * before assigning.
     */
    public void setSource(String src)
    {
        try {
            if (src == null) {
                inputDevice = "";
                inputSource = "";
                findMike();
            }
            else {
                selectSource(src);
            }
        }
        catch (Throwable t) {}
    }

    /**
     * Lists every source of every input device as trimmed "device | source" strings, in native
     * device order. Null devices and null sources are skipped, and no devices yields an empty
     * array.
     */
    public String[] getSources()
    {
        String[] devList = JNIMacAudio.getWaveInDevList();

        if (devList == null || devList.length == 0) {
            return new String[0];
        }

        ArrayList sourceList = new ArrayList();

        for (int devix = 0; devix < devList.length; devix++) {
            if (devList[devix] != null) {
                String[] sources = JNIMacAudio.getWaveInSourceList(devList[devix]);
                String devName = devList[devix].trim();

                for (int srcix = 0; srcix < sources.length; srcix++) {
                    if (sources[srcix] != null) {
                        sourceList.add(devName + SOURCE_SEPARATOR + sources[srcix].trim());
                    }
                }
            }
        }

        String[] result = new String[sourceList.size()];
        return (String[]) sourceList.toArray(result);
    }

    /**
     * Blank fields are filled from the native default input, so with nothing chosen this names the
     * system default. Both halves are trimmed to match the entries from getSources, which is what
     * lets selectAudioSource preselect the current entry.
     */
    public String getSelectedSource()
    {
        String curDevice = inputDevice;
        String curSource = inputSource;

        if (curDevice == null || curDevice.length() == 0) {
            curDevice = JNIMacAudio.getWaveInDevName();
        }

        if (curSource == null || curSource.length() == 0) {
            curSource = JNIMacAudio.getWaveInSourceName(curDevice);
        }

        return curDevice.trim() + SOURCE_SEPARATOR + curSource.trim();
    }

    /**
     * Parses a "device | source" string and stores the matching native names. It throws if the
     * format is wrong or no device and source pair matches.
     */
    public void selectSource(String source)
    {
        int pos = source.indexOf(SOURCE_SEPARATOR);

        // Requires at least one character before and after the separator. For "Mic | Line", pos is
        // 3 and 3 < 10 - 3 holds, while "Mic | " gives 3 < 3, which fails.
        if (pos >= 1 && pos < source.length() - SOURCE_SEPARATOR.length()) {
            String devName = source.substring(0, pos);
            String srcName = source.substring(pos + SOURCE_SEPARATOR.length());

            String[] devList = JNIMacAudio.getWaveInDevList();

            for (int devix = 0; devix < devList.length; devix++) {
                // Names are compared trimmed but stored untrimmed, which is the form openMike
                // passes back to the native source lookup.
                if (devName.equals(devList[devix].trim())) {
                    String[] srcList = JNIMacAudio.getWaveInSourceList(devList[devix]);

                    for (int srcix = 0; srcix < srcList.length; srcix++) {
                        if (srcName.equals(srcList[srcix].trim())) {
                            inputDevice = devList[devix];
                            inputSource = srcList[srcix];

                            return;
                        }
                    }
                }
            }

            // The string was well formed but no device and source pair matched; the fields are not
            // touched.
            throw new RuntimeException(i18n.getString("MacAudioSupport.unknownSourceMsg", source));
        }
        else {
            throw new RuntimeException(i18n.getString("MacAudioSupport.invalidSourceMsg", source));
        }
    }

    /**
     * Shows a single-selection list of all sources with the current one preselected, and applies
     * the choice on OK. While the mike is open it shows an error dialog instead, so the input
     * cannot change under an active capture.
     */
    public void selectAudioSource(final Component parent)
    {
        if (isMikeOpen()) {
            final String mikeOpenMsg = i18n.getString("MacAudioSupport.mikeOpenMsg");
            final String mikeOpenTitle = i18n.getString("MacAudioSupport.mikeOpenTitle");
            ModalDialog.showMessageDialog(parent, mikeOpenMsg, mikeOpenTitle, ModalDialog.ERROR_MESSAGE);
            return;
        }

        String title = i18n.getString("MacAudioSupport.selectSourceTitle");

        String[] choices = getSources();
        String current = getSelectedSource();

        JList list = new CList(choices);

        JScrollPane scrollPane = new JScrollPane(list,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        scrollPane.setPreferredSize(new Dimension(275, 175));

        // Under the Aqua look and feel, the scroll pane drops its own background and gets a
        // 2-pixel margin around its existing border.
        if (UIManager.getLookAndFeel().getID().equals("Aqua")) {
            scrollPane.setBackground(null);
            scrollPane.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2),
                    scrollPane.getBorder()));
        }

        list.clearSelection();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselects and scrolls to the current source. If that source is not in the list nothing
        // is selected, and OK with no selection then does nothing below.
        list.setSelectedValue(current, true);

        EasyDialog d = new EasyDialog(parent, title);

        d.setContent(scrollPane);
        d.addActionButton(d.makeButton(EasyDialog.OK), true);
        d.addCancelButton(d.makeButton(EasyDialog.CANCEL));
        d.setInitialFocus(list);
        d.show();

        if (d.wasCanceled()) {
            return;
        }

        if (list.isSelectionEmpty()) {
            return;
        }

        String source = (String) list.getSelectedValue();

        try {
            // Choosing the entry that is already current skips the native lookup.
            if (!source.equals(current)) {
                selectSource(source);
            }
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this,"selectAudioSource", "Error selecting sound input source: " + t);

            String failMsg = i18n.getString("MacAudioSupport.selectSourceFailed",
                    source, current);
            String failTitle = i18n.getString("MacAudioSupport.selectSourceFailedTitle");
            ModalDialog.showMessageDialog(parent, failMsg, failTitle, ModalDialog.ERROR_MESSAGE);

            // Reapplies the previous string only when the reported source no longer equals it;
            // selectSource assigns nothing when it fails.
            if (!getSelectedSource().equals(current)) {
                selectSource(current);
            }
        }
    }

    /**
     * Closes input at once; unlike the speaker, there is no drain wait.
     */
    public void closeMike()
    {
        JNIMacAudio.closeWaveIn();
    }

    /**
     * Marks the speaker closed at once and defers the native close to a daemon thread that waits
     * for queued output to play out. It throws if the speaker is not open, including a second
     * close while one is pending, because speakerOpen is already false by then.
     */
    public void closeSpkr()
    {
        Debug.lockEnter(this, "closeSpkr", "MacAudioSupport", this);

        try {
            synchronized (this) {
                if (!speakerOpen)
                    throw new RuntimeException("Speaker is not open");

                speakerOpen = false;
                speakerClosePending = true;
            }
        }
        finally {
            Debug.lockLeave(this, "closeSpkr", "MacAudioSupport", this);
        }

        // wait in the background for buffered output to drain before closing
        Thread waiter = new WorkerThread(
                new Runnable()
                {
                    public void run()
                    {
                        // The drain wait is capped at 8 seconds, about twice the 4 seconds of
                        // audio the buffers hold.
                        long endTime = System.currentTimeMillis() + 8000;

                        if (AudioDebug.NATIVE.show()) {
                            com.dormelio.util.Debug.message(this,"run (for closeSpkr)", "waiting for channel to quiesce...");
                        }

                        // Polls every 100 ms while output remains queued. A reopen (speakerOpen
                        // set or the pending flag cleared), the deadline or an interrupt ends the
                        // wait early.
                        while (JNIMacAudio.getWaveOutBuffered() > 0) {
                            try {
                                Thread.sleep(100);
                            }
                            catch (InterruptedException e) {
                                break;
                            }

                            if (speakerOpen || !speakerClosePending || System.currentTimeMillis() > endTime)
                                break;
                        }

                        if (AudioDebug.NATIVE.show()) {
                            com.dormelio.util.Debug.message(this,"run (for closeSpkr)", "channel quiescent, closing");
                        }

                        Debug.lockEnter(this, "run (for closeSpkr)", "MacAudioSupport", MacAudioSupport.this);

                        try {
                            synchronized (MacAudioSupport.this) {
                                // Rechecks under the lock. If openSpkr reclaimed the channel
                                // during the wait, doClose is false and the channel stays open for
                                // the new user; the flag is cleared in either case.
                                boolean doClose = !speakerOpen && speakerClosePending;

                                speakerClosePending = false;

                                if (doClose) {
                                    JNIMacAudio.closeWaveOut();
                                }
                            }
                        }
                        finally {
                            Debug.lockLeave(this, "run (for closeSpkr)", "MacAudioSupport", MacAudioSupport.this);
                        }

                        if (AudioDebug.NATIVE.show()) {
                            com.dormelio.util.Debug.message(this,"run (for closeSpkr)", "channel closed");
                        }
                    }
                }, "Close Speaker Task");

        // Daemon, so a pending drain does not keep the JVM alive.
        waiter.setDaemon(true);
        waiter.start();
    }

    public void flushMike()
    {
        JNIMacAudio.flushWaveIn();
    }

    public void flushSpkr()
    {
        JNIMacAudio.flushWaveOut();
    }

    public int getMikeBuffered()
    {
        return JNIMacAudio.getWaveInBuffered();
    }

    /**
     * Reads the live native level only while input is open, otherwise the cached one, and converts
     * the 0..65536 scale to a rounded percent. For example, 32768 gives 32768 * 100 / 65536 + 0.5
     * = 50.5, truncated to 50.
     */
    public int getMikeGain()
    {
        int val = mikeVolume;

        if (JNIMacAudio.isWaveInOpen()) {
            val = JNIMacAudio.getMikeLevel();
        }

        return (int) ((val * 100.0 / 65536) + 0.5);
    }

    public int getSpkrBuffered()
    {
        return JNIMacAudio.getWaveOutBuffered();
    }

    /**
     * Same conversion on the 0..1024 scale: 338 gives 33.0 + 0.5, truncated to 33.
     */
    public int getSpkrVolume()
    {
        int val = speakerVolume;

        if (JNIMacAudio.isWaveOutOpen()) {
            val = JNIMacAudio.getSpeakerLevel();
        }

        return (int) ((val * 100.0 / 1024) + 0.5);
    }

    public boolean isMikeOpen()
    {
        return JNIMacAudio.isWaveInOpen();
    }

    /**
     * Looks up the stored device and source, asks the native layer for the best rate near
     * desiredRate, and opens input there. On failure it tries the fallback table, and it returns
     * the rate actually opened, which may differ from desiredRate.
     */
    public int openMike(
            int desiredRate)
    {
        int inputIdx = JNIMacAudio.getWaveInSourceIndex(inputDevice, inputSource);

        // A negative index means the native layer found no source for the stored pair, so nothing
        // is opened.
        if (inputIdx < 0) {
            throw new RuntimeException(
                    i18n.getString("MacAudioSupport.cannotSelectSourceMsg", inputDevice + SOURCE_SEPARATOR + inputSource));
        }

        int mikeSampleRate = 0;

        int bestRate = JNIMacAudio.getBestWaveInRate(inputDevice, inputIdx, desiredRate);

        // A non-positive answer means no suggestion, so the requested rate is tried as is.
        if (bestRate <= 0) {
            bestRate = desiredRate;
        }

        try {
            JNIMacAudio.openWaveIn(inputDevice, inputIdx, bestRate, BufferCnt,
                    ((bestRate * BufferedSecs) / BufferCnt));
            mikeSampleRate = bestRate;
        }
        catch (RuntimeException x) {
            com.dormelio.util.Debug.message(this,"openMike", "Failed to open at " + bestRate + "/" + desiredRate + " Hz");

            // try higher rates first, then lower ones in descending order
            for (int i = 0; i < 2 * TrialRates.length; ++i) {
                int trialRate;

                if (i < TrialRates.length) {
                    trialRate = TrialRates[i];

                    if (trialRate <= desiredRate) {
                        continue;
                    }
                }
                else {
                    // For i from 4 to 7 the index runs 3, 2, 1, 0. With desiredRate 22050, the
                    // full order tried is 44100, 48000, then 11025. Comparisons use desiredRate,
                    // not bestRate, and a rate equal to desiredRate is skipped in both halves.
                    trialRate = TrialRates[2 * TrialRates.length - i - 1];

                    if (trialRate >= desiredRate) {
                        continue;
                    }
                }

                try {
                    com.dormelio.util.Debug.message(this,"openMike", "... trying " + trialRate + " Hz");
                    JNIMacAudio.openWaveIn(inputDevice, inputIdx, trialRate, BufferCnt,
                            ((trialRate * BufferedSecs) / BufferCnt));
                    mikeSampleRate = trialRate;
                    break;
                }
                catch (Throwable t) {
                }
            }

            // Every fallback failed, so the first failure is rethrown rather than any later one.
            if (mikeSampleRate == 0) {
                throw x;
            }
        }

        if (AudioDebug.NATIVE.show()) {
            com.dormelio.util.Debug.message(this,"openMike", "Opened device '"
                    + getSelectedSource() + "' @ " + mikeSampleRate + " Hz");
        }

        // The cached gain is reapplied to each newly opened input. A failure here is only logged
        // and the open still succeeds.
        try {
            JNIMacAudio.setMikeLevel(mikeVolume);
        }
        catch (Throwable t) {
            if (AudioDebug.NATIVE.show()) {
                com.dormelio.util.Debug.exception(this,"openMike", t, true);
            }
        }

        return mikeSampleRate;
    }

    /**
     * Opens output at desiredRate and falls back through the table as openMike does, returning the
     * rate in use. If a close is still draining, the channel is reclaimed instead of reopened, and
     * the returned rate is the one from that earlier open, not desiredRate.
     */
    public int openSpkr(
            int desiredRate)
    {
        Debug.lockEnter(this, "openSpkr", "MacAudioSupport", this);

        try {
            synchronized (this) {
                if (speakerClosePending) {
                    // reuse the still-open channel from a pending close
                    speakerClosePending = false;
                }
                else {
                    // Zero means not yet opened, so the check after the fallback loop can tell
                    // whether any rate worked.
                    speakerSampleRate = 0;

                    try {
                        JNIMacAudio.openWaveOut(desiredRate, BufferCnt,
                                ((desiredRate * BufferedSecs) / BufferCnt));
                        speakerSampleRate = desiredRate;
                    }
                    catch (RuntimeException x) {
                        com.dormelio.util.Debug.message(this,"openSpkr", "Failed to open at " + desiredRate + " Hz");

                        for (int i = 0; i < 2 * TrialRates.length; ++i) {
                            int trialRate;

                            if (i < TrialRates.length) {
                                trialRate = TrialRates[i];

                                if (trialRate <= desiredRate) {
                                    continue;
                                }
                            }
                            else {
                                trialRate = TrialRates[2 * TrialRates.length - i - 1];

                                if (trialRate >= desiredRate) {
                                    continue;
                                }
                            }

                            try {
                                com.dormelio.util.Debug.message(this,"openSpkr", "... trying " + trialRate + " Hz");
                                JNIMacAudio.openWaveOut(trialRate, BufferCnt,
                                        ((trialRate * BufferedSecs) / BufferCnt));
                                speakerSampleRate = trialRate;
                                break;
                            }
                            catch (Throwable t) {
                            }
                        }

                        if (speakerSampleRate == 0) {
                            throw x;
                        }
                    }
                }

                // Set inside the lock, together with any change to the pending flag, so the waiter
                // thread sees a consistent pair.
                speakerOpen = true;
            }
        }
        finally {
            Debug.lockLeave(this, "openSpkr", "MacAudioSupport", this);
        }

        if (AudioDebug.NATIVE.show()) {
            com.dormelio.util.Debug.message(this,"openSpkr", "Opened output @ " + speakerSampleRate
                    + " Hz, " + BufferCnt + " x "
                    + ((desiredRate * BufferedSecs) / BufferCnt)
                    + " samples");
        }

        try {
            // Applied after every open, including a reclaimed channel; failures are only logged.
            JNIMacAudio.setSpeakerLevel(speakerVolume);
        }
        catch (Throwable t) {
            if (AudioDebug.NATIVE.show()) {
                com.dormelio.util.Debug.exception(this,"openSpkr", t, true);
            }
        }

        return speakerSampleRate;
    }

    /**
     * Blocks until the native input returns at least one sample, polling every 15 ms. It returns
     * after that first non-empty read, even if it holds fewer than samplesCnt samples. A negative
     * count, more than 2 seconds without data, or an interrupt raises an exception; if input is
     * closed, the loop ends and it returns without reading.
     */
    public void readMike(short[] samples, int samplesOff, int samplesCnt)
    {
        int count = 0;
        long start = System.currentTimeMillis();

        while (JNIMacAudio.isWaveInOpen()) {
            int nread = JNIMacAudio.readWaveIn(samples, samplesOff, samplesCnt);

            if (nread < 0) {
                throw new RuntimeException(
                        i18n.getString("MacAudioSupport.micReadErrorMsg", new Integer(nread)));
            }
            else if (nread > 0) {
                if (AudioDebug.NATIVE.show()) {
                    com.dormelio.util.Debug.message(this,"readMike", "read " + nread + "/" + samplesCnt
                            + " samples");
                }

                return;
            }

            count++;

            if (System.currentTimeMillis() - start > 2000) {
                throw new RuntimeException(
                        i18n.getString("MacAudioSupport.micTimeoutMsg",
                                new Integer(count)));
            }

            try {
                Thread.sleep(15);
            }
            catch (InterruptedException ex) {
                // Restores the interrupt flag so the check below turns the interrupt into
                // IllegalThreadStateException.
                Thread.currentThread().interrupt();
            }

            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalThreadStateException("Interrupted");
            }
        }
    }

    public void setMikeGain(int percent)
    {
        if (percent >= 0 && percent <= 100) {
            // Converts a percent to the 0..65536 native scale: 50 gives 50 * 65536 / 100.0 + 0.5 =
            // 32768.5, truncated to 32768. The cached value is kept even while the mike is closed,
            // for the next openMike.
            mikeVolume = (int) (((percent * 0x10000) / 100.0) + 0.5);

            if (AudioDebug.NATIVE.show() || AudioDebug.GAIN.show()) {
                com.dormelio.util.Debug.message(this,"setMikeGain", "Setting native gain to "
                        + mikeVolume + " / " + 0x10000 + " (" + percent
                        + "%)");
            }

            if (JNIMacAudio.isWaveInOpen()) {
                try {
                    JNIMacAudio.setMikeLevel(mikeVolume);
                }
                catch (Throwable t) {
                    if (AudioDebug.NATIVE.show()) {
                        com.dormelio.util.Debug.exception(this,"setMikeGain", t, true);
                    }
                }
            }
        }
        else {
            // Out-of-range values are rejected without touching the cached level.
            throw new IllegalArgumentException(
                    i18n.getString("MacAudioSupport.invalidMicGainMsg",
                            new Integer(percent)));
        }
    }

    public void setSpkrVolume(int percent)
    {
        if (percent >= 0 && percent <= 100) {
            // Converts a percent to the 0..1024 speaker scale: 33 gives 337.92 + 0.5, truncated to
            // 338. As with the mike, the value is cached for the next openSpkr.
            speakerVolume = (int) (((percent * 0x400) / 100.0) + 0.5);

            if (JNIMacAudio.isWaveOutOpen()) {
                try {
                    JNIMacAudio.setSpeakerLevel(speakerVolume);
                }
                catch (Throwable t) {
                    if (AudioDebug.NATIVE.show()) {
                        com.dormelio.util.Debug.exception(this,"setSpkrVolume", t, true);
                    }
                }
            }
        }
        else {
            throw new IllegalArgumentException(
                    i18n.getString("MacAudioSupport.invalidSpeakerGainMsg",
                            new Integer(percent)));
        }
    }

    /**
     * Mike and speaker have independent open and close paths here, so both can run at once.
     */
    public boolean supportsFullDuplex()
    {
        return true;
    }

    public void terminate()
    {
    }

    /**
     * Writes all samplesCnt samples, looping on partial writes and sleeping 100 ms between them so
     * queued output can drain; a zero count just retries. Interrupts during the sleep are caught
     * and ignored, so this returns only when everything is written or the native call reports a
     * negative count.
     */
    public void writeSpkr(short[] samples, int samplesOff, int samplesCnt)
    {
        while (samplesCnt > 0) {
            int nWritten = JNIMacAudio.writeWaveOut(samples, samplesOff, samplesCnt);

            if (nWritten < 0) {
                throw new RuntimeException("JNIMacAudio.writeWaveOut failed: " + nWritten);
            }

            if (AudioDebug.NATIVE.show()) {
                com.dormelio.util.Debug.message(this,"writeSpkr", "wrote " + nWritten + "/" + samplesCnt
                        + " samples");
            }

            // Advances past what was accepted. For example, 1000 requested and 600 written leaves
            // 400 to write, starting at offset + 600.
            samplesCnt -= nWritten;
            samplesOff += nWritten;

            if (samplesCnt > 0) {
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
     * Returns -1 for the boost, and setMikeBoost ignores its argument.
     */
    public int getMikeBoost()
    {
        return -1;
    }

    public void setMikeBoost(int percent) {}

    /**
     * Parent for the dialogs findMike shows; until this is set, findMike passes null as the dialog
     * parent.
     */
    public void setOwner(Component owner)
    {
        this.owningComponent = owner;
    }
}
