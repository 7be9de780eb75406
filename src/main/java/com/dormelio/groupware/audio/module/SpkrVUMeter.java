package com.dormelio.groupware.audio.module;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * This class is an extension of VUMeter designed to display a remote
 * speaker's volume.  To do that it receives packets and estimates
 * when their contents are played out at the designated speaker.
 * It uses a single timer to constantly update the display.
 *
 */
public class SpkrVUMeter extends VUMeter {

    /**
     * Number of samples per milliseconds
     */
    private final static long SAMPS_PER_MILLI = 8;

    /**
     * The interval for the update timer in milliseconds
     */
    private final static long TIMER_INTERVAL = 240;

    /**
     * The number of audio channels at this speaker.
     */
    private int chanCnt = 0;


    /**
     * The map of timer interval numbers to levels constructed from
     * the <code>processSamples()</code> method
     */
    private TreeMap levelMap = null;

    /**
     * The general time when packets are scheduled to be played out
     */
    private long[] playDoneTime = null;

    /**
     * The timer instance
     */
    private LightweightTimer timer = null;

    /**
     * The time the timer started up
     */
    private long timerStartTime = 0;

    /**
     * The current value level (selected from the level map)
     */
    private int curLevel = 0;

    /**
     * The previous volume level
     */
    private int prevLevel = 0;


    /**
     * Constructs a <code>SpkrVUMeter</code> instance.
     * <p>
     * @param  chanCnt  the number of audio channels being matched to
     *                  this speaker
     * @throws  IllegalArgumentException  if <code>chanCnt</code> is
     *          less than 1
     */
    public SpkrVUMeter (int chanCnt) {
        // A meter with no channels would have an empty playDoneTime array and nothing to track.
        if (chanCnt < 1)
            throw new IllegalArgumentException("chanCnt < 1");

        //  Allocate our variables

        this.chanCnt = chanCnt;
        // Keys are interval indices compared numerically, so firstKey() in update() is always the
        // earliest interval still queued.
        levelMap = new TreeMap(new Comparator() {
            public int compare (Object o1, Object o2) {
                int iv1 = ((Integer) o1).intValue();
                int iv2 = ((Integer) o2).intValue();
                return iv1 - iv2;
            }
        });
        playDoneTime = new long[chanCnt];

        timer = new LightweightTimer(new Runnable() {
            public void run () {
                update();
            }
        });

        //  Start the repeating timer

        timerStartTime = Platform.currentTimeMillis();
        // Interval indices count 240 ms ticks from this start time. update() runs once every tick.
        timer.scheduleEvery(TIMER_INTERVAL);
    }


    /**
     * Processes samples for the specified audio channel.  This method
     * is used to add new samples to this speaker VU meter.  Samples
     * are assumed to play as soon as the channel's earlier samples
     * are done.
     *
     * @param  chan  the audio channel not less than zero and less than
     *               <code>chanCnt</code>
     * @param  samples  the samples
     * @throws  IllegalArgumentException  is thrown if the specified
     *          audio channel is less than zero, greater than or equal
     *          to <code>chanCnt</code>, or if <code>samples</code>
     *          is <code>null</code>
     */
    public void processSamples (int chan, short[] samples) {
        if (chan < 0)
            throw new IllegalArgumentException("chan < 0");
        if (chan >= chanCnt)
            throw new IllegalArgumentException("chan >= " + chanCnt);
        if (samples == null)
            throw new IllegalArgumentException("samples = null");

        //  Compute the volume level and the earliest time we might
        //  expect the samples to be played.

        int  level         = AudioBean.volumeLevel(samples);
        long now           = Platform.currentTimeMillis();
        // New samples queue behind whatever this channel is still playing. If the channel has gone
        // idle, they start now.
        long playStartTime = (playDoneTime[chan] < now) ?
                                now : playDoneTime[chan];

        //  Calculate the trimmed length of the samples then
        //  compute the time the sample will be played out.

        int trimPct = AudioEngine.getSpkrBacklogTrimPct(
                playStartTime - now);
        // Worked example: 800 samples with a 25% trim leaves 600 samples, which take 75 ms at 8
        // samples per ms.
        int trimmedLength = (samples.length * (100 - trimPct)) / 100;
        playDoneTime[chan] = playStartTime +
                             (trimmedLength / SAMPS_PER_MILLI);

        //  Add this new sample to the level map

        int intervalIdx = timerIntervalIndex(playStartTime);
        Debug.lockEnter(this, "addSamples", "levelMap", levelMap);
        synchronized (levelMap) {
            Integer curLevel = (Integer) levelMap.get(
                new Integer(intervalIdx));
            // If several packets start in the same interval, the loudest level is kept.
            if ((curLevel == null) || (curLevel.intValue() < level))
                levelMap.put(new Integer(intervalIdx), new Integer(level));
        }
        Debug.lockLeave(this, "addSamples", "levelMap", levelMap);
    }


    /**
     * Resets the volume meter back to its zero state.
     */
    public void reset () {
        Debug.lockEnter(this, "reset", "levelMap", levelMap);
        synchronized (levelMap) {
            levelMap.clear();
        }
        Debug.lockLeave(this, "reset", "levelMap", levelMap);
        for (int i = 0; i < chanCnt; ++i)
            playDoneTime[i] = 0;
    }


    /**
     * Calculates the timer interval index for the given time
     * in milliseconds.  Timer interval indices are the current
     * level map key.
     */
    private int timerIntervalIndex (long time) {
        // For example, 1000 ms after the timer started gives index 4, because 1000 / 240 truncates
        // to 4.
        return (int) ((time - timerStartTime) / TIMER_INTERVAL);
    }


    /**
     * Updates the volume for this speaker.  From an input map of
     * timestamp level pairs, we select the highest volume level
     * among samples that should be playing during the current
     * update interval.
     */
    private void update () {
        // If no entry exists for the current interval, the meter falls to zero.
        curLevel = 0;

        //  Determine the time interval number for the current
        //  time, Discard all samples that were scheduled to be
        //  played before the interval of the current time.

        int intervalIdx = timerIntervalIndex(
            Platform.currentTimeMillis());
        Debug.lockEnter(this, "update", "levelMap", levelMap);
        synchronized (levelMap) {
            // Because the map is sorted, stale intervals come off the front one by one. The loop
            // stops at the first current or future entry.
            while (levelMap.size() > 0) {
                Integer firstKey = (Integer) levelMap.firstKey();
                if (firstKey.intValue() < intervalIdx)
                    levelMap.remove(firstKey);
                else {
                    if (firstKey.intValue() == intervalIdx)
                        curLevel = ((Integer) levelMap.get(firstKey)).intValue();
                    break;
                }
            }
        }

        Debug.lockLeave(this, "update", "levelMap", levelMap);

        //  Update the display

        if (curLevel != prevLevel) {
            // setValue must run on the Swing thread. The Runnable uses the level captured
            // at this tick.
            final int newLevel = curLevel;
            prevLevel = newLevel;
            Debug.swingInvokeLater(new Runnable() {
                public void run () {
                    setValue(newLevel);
                }
            });
        }
    }
}
