/*
 * Steps a multi-frame image through its frames on a timer. After each render the caller reports
 * through imageRendered. If the image has more than one frame, the last update time has passed and
 * nothing is pending, the inner runnable is registered with a shared TimedExecution at a time one
 * frame-animation-time from now. When run, the runnable advances frameNumber under the instance
 * lock, wrapping to zero, and asks the subclass to redraw that frame's rectangle. stopAnimation
 * zeroes the counters and withdraws the pending runnable.
 */
package com.dormelio.util.gifProcessing;

import com.dormelio.util.TimedExecution;

import java.util.Date;

/**
 * AnimationInstance provides animation functionality for an ImageObject.
 *
 */
public abstract class AnimationInstance {
    /**
     * One scheduler is shared by every instance; each runnable registers itself and is removed by
     * the same reference in stop.
     */
    private static final TimedExecution timedExecution = new TimedExecution();

    private int frameCount;
    private int width;
    private int height;

    private long baseTime = 0L;
    private int lastImageIndex = 0;
    private long lastImageEnd = 0L;

    /**
     * True from scheduling until the runnable starts or is stopped, so repeated renders do not
     * schedule the same frame twice.
     */
    private boolean waiting = false;

    private int frameNumber = 0;

    private AnimateRunnable animateRunnable = null;

    /**
     * imageRendered schedules nothing before this time; the epoch value lets the first call pass.
     */
    private Date frameUpdateTime = new Date(0);

    protected AnimationInstance(ImageObject imgInfo) {
        frameCount = imgInfo.getFrameCount();
        width = imgInfo.getWidth();
        height = imgInfo.getHeight();
        baseTime = System.currentTimeMillis();
        frameNumber = 0;
    }

    public AnimationFrame getAnimationFrame(ImageObject imgInfo) {
        return imgInfo == null ? null : imgInfo.getAnimationFrame(frameNumber);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Called by the Image being animated when the current image has been rendered; this allows
     * us to set the time when the next image is displayed
     */
    public boolean imageRendered(ImageObject imgInfo) {
        boolean result = false;
        synchronized (this) {
            long now = System.currentTimeMillis();
            // Once stopAnimation sets frameCount to 0, this check fails on every later call.
            if (frameCount > 1 && now >= frameUpdateTime.getTime() && !waiting) {
                if (animateRunnable == null) {
                    animateRunnable = new AnimateRunnable();
                }
                animateRunnable.scheduleFrame(imgInfo.getAnimationFrame(frameNumber));
                result = true;
            }
        }
        return result;
    }

    public void stopAnimation() {
        synchronized (this) {
            frameNumber = 0;
            frameCount = 0;
            if (animateRunnable != null) {
                animateRunnable.stop();
            }
            animateRunnable = null;
            frameUpdateTime = new Date(0);
            waiting = false;
        }
    }

    protected abstract boolean canAnimate();

    protected abstract void animate(int x, int y, int width, int height);

    protected abstract AnimationFrame getFrame();

    class AnimateRunnable implements Runnable {
        AnimateRunnable() {
        }

        public void run() {
            // Cleared before canAnimate, so a false result still lets the next render schedule
            // again.
            waiting = false;
            if (!canAnimate()) {
                return;
            }

            AnimationFrame frame = null;
            synchronized (AnimationInstance.this) {
                // With frameCount 3 and frameNumber 2, the increment gives 3, which is not below
                // 3, so it wraps to 0.
                if (++frameNumber >= frameCount) {
                    frameNumber = 0;
                }
                frame = getFrame();
            }

            if (frame != null) {
                animate(frame.getLeftOffset(),
                        frame.getTopOffset(),
                        frame.getWidth(),
                        frame.getHeight());
            }
        }

        public void stop() {
            timedExecution.removeRunnable(this);
            waiting = false;
        }

        public void scheduleFrame(AnimationFrame frame) {
            waiting = true;
            long now = System.currentTimeMillis();
            // An animation time of 100 ms at now 1000 gives 1100, the earliest moment
            // imageRendered may schedule again.
            frameUpdateTime = new Date(now + frame.getAnimationTime());
            timedExecution.addRunnable(AnimationInstance.this.frameUpdateTime, this, this);
        }
    }
}
