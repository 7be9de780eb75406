package com.dormelio.groupware.audio.module;

import com.dormelio.gui.MediaBorder;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

/*
    A VU meter panel that draws a row of bars lit in proportion to its
    value, coloured green, yellow and red by threshold, with an optional
    peak hold indicator.
 */

import javax.swing.JPanel;

public class VUMeter extends JPanel {
    // Bar geometry

    static final int BAR_WIDTH = 3;
    static final int PEAK_BAR_WIDTH = 2;
    static final int GAP_WIDTH = 1;
    /**
     * Each bar plus its gap takes 4 px.
     */
    static final int BAR_INTERVAL = BAR_WIDTH + GAP_WIDTH;
    static final int BAR_OFFSET = 1;
    static final int MARGIN = 1;
    static final long PEAK_HOLD_TIME = 750;

    /**
     * The current display value
     */
    int value = 0;

    /**
     * The maximum display value
     */
    int range = 100;

    /**
     * The x position of the peak indicator bar
     */
    int peakX = 0;

    /**
     * The color of the peak indicator bar
     */
    Color peakColor;

    /**
     * The time associated with the peak indicator bar
     */
    long peakTime = 0;

    /**
     * Indicates whether the peak hold indicator is enabled
     */
    boolean peakHoldOn;

    /**
     * Timer that repaints the meter so the peak hold indicator is updated
     */
    LightweightTimer peakTimer = new LightweightTimer(new Runnable() {
        public void run () {
            repaint();
        }
    });

    /**
     * The fraction of bars below the yellow range
     */
    float yThreshold = 0.6f;

    /**
     * The fraction of bars below the red range
     */
    float rThreshold = 0.85f;

    // Swing UI Constants

    private static final Color backColor = Color.black;
    private static final Color unlitColor = new Color(32, 32, 32);
    private static final Color goodColor = new Color(40, 169, 64);
    private static final Color thresholdColor = new Color(255, 205, 0);
    private static final Color loudColor = new Color(255, 40, 0);

    /**
     * Constructs a <code>VUMeter</code> instance with a peak hold
     * indicator.
     */
    public VUMeter () {
        this(true);
    }

    /**
     * Constructs a <code>VUMeter</code> instance with the given
     * peak hold option.
     */
    public VUMeter (boolean peakHoldOn) {
        this.peakHoldOn = peakHoldOn;
        setBorder(new MediaBorder());
        setPreferredSize(new Dimension(100, 18));
    }

    /**
     * Paints this <code>VUMeter</code> component.
     */
    public void paintComponent (Graphics g) {
        int lastX = 0;
        Color lastColor = null;
        super.paintComponent(g);

        //  Fill the background inside the border

        Dimension s = getSize();
        Insets ins = getInsets();
        g.setColor(backColor);
        g.fillRect(
            ins.left, ins.top, s.width - ins.left - ins.right, s.height -
            ins.top - ins.bottom);
        // Worked example: width 100 gives 25 segments. Value 50 of range 100 lights 12. The yellow
        // limit is 15 and the red limit is 21. The segment count uses the full width, including
        // insets.
        int nSegments = s.width / BAR_INTERVAL;
        // range must not be zero. A value above range simply lights every segment.
        int nLit = (value * nSegments) / range;
        int yLimit = (int) (yThreshold * nSegments);
        int rLimit = (int) (rThreshold * nSegments);

        int x = ins.left + BAR_OFFSET;
        int y = ins.top + MARGIN;
        int barHeight = s.height - ins.top - ins.bottom - (2 * MARGIN);
        Color color = unlitColor;

        for (int i = 0; i < nSegments; i++) {
            if (i >= nLit) {
                color = unlitColor;
            } else {
                // The comparisons are strict, so the segment exactly at a limit keeps the lower
                // colour.
                if (i > rLimit) {
                    color = loudColor;
                } else if (i > yLimit) {
                    color = thresholdColor;
                } else {
                    color = goodColor;
                }
                // The position and colour of the rightmost lit bar are remembered for the peak
                // indicator.
                lastColor = color;
                lastX = x;
            }

            int barWidth = BAR_WIDTH;
            // The last bar is narrowed so it stops inside the right inset and margin.
            if (x + barWidth > s.width - ins.right - MARGIN) {
                barWidth = s.width - ins.right - MARGIN - x;
            }

            g.setColor(color);
            g.fillRect(x, y, barWidth, barHeight);
            x += BAR_INTERVAL;
        }

        //  Draw peak hold indicator if enabled

        if (peakHoldOn) {
            // The peak moves up at once when a higher bar lights. Once the hold time expires, it
            // drops to the current top lit bar.
            if ((lastX > peakX) || (peakTime <= System.currentTimeMillis())) {
                peakTime = System.currentTimeMillis() + PEAK_HOLD_TIME;
                peakX = lastX;
                peakColor = lastColor;
            }
            // peakX of 0 means no bar was lit, since any lit bar starts at ins.left + 1 or more.
            if (peakX > 0) {
                g.setColor(peakColor);
                g.fillRect(
                    peakX + BAR_WIDTH - PEAK_BAR_WIDTH, y, PEAK_BAR_WIDTH,
                    barHeight);
            }
            // This repaint lets the peak drop even when the value stops changing and nothing else
            // triggers a repaint.
            peakTimer.scheduleAt(peakTime);
        }
    }

    /**
     * Paints the border for this <code>VUMeter</code> component.
     */
    public void paintBorder (Graphics g) {
        super.paintBorder(g);
    }

    /**
     * Sets the display value of this VUMeter.
     * @param  newValue  the display value as a number between 0 and "range".
     */
    public void setValue (int newValue) {
        if (value != newValue) {
            value = newValue;
            repaint();
        }
    }

    /**
     * Gets the panel's display value.
     * @return  the current value.
     */
    public int getValue () {
        return value;
    }

    /**
     * Sets the highest amount supposed to show on the VU Meter.
     * @param  newRange  the new range.  The lowest is always 0.
     */
    public void setRange (int newRange) {
        range = newRange;
        // Only a shrinking range clamps the value. setValue itself does not clamp.
        if (value > range)
            value = range;
        repaint();
    }

    /**
     * Returns the highest amount supposed to show on the VU Meter.
     * @return  the range.
     */
    public int getRange () {
        return range;
    }

    /**
     * Sets the percentage where the yellow bars will start
     * <p>
     * @param percent  the percent point.
     */
    public void setYellowPercent (int percent) {
        yThreshold = percent / 100.0f;
    }

    /**
     * Returns the percentage where the yellow bars will start
     * <p>
     * @return  the percent point.
     */
    public int getYellowPercent () {
        return (int) (yThreshold * 100);
    }

    /**
     * Sets the percentage where the red bar will start
     * <p>
     * @param red  the red color percent point.
     */
    public void setRedPercent (int red) {
        rThreshold = red / 100.0f;
    }

    /**
     * Returns the percentage where the red bar will start
     * <p>
     * @return  the red percent point.
     */
    public int getRedPercent () {
        return (int) (rThreshold * 100);
    }
}
