/*
 * Wraps the native check of whether a capture device and source accept a sample rate as a
 * runnable; boolResult returns its outcome, which stays false until run has executed.
 */
package com.dormelio.groupware.audio.module.macos;

import com.dormelio.platform.MacCommonBase;

class JNIMacAudio$10 extends MacCommonBase.RunnableResult {
    boolean result;
    private final String dev;
    private final int srcIdx;
    private final int sampleRate;

    JNIMacAudio$10(final String dev, final int srcIdx, final int sampleRate) {
        this.dev = dev;
        this.srcIdx = srcIdx;
        this.sampleRate = sampleRate;
        this.result = false;
    }

    @Override
    public void run() {
        // Non-negative source indices are passed to the native side one-based.
        this.result = JNIMacAudio.nativeIsWaveInRateOkay(this.dev, (this.srcIdx >= 0) ? (this.srcIdx + 1) : this.srcIdx, this.sampleRate);
    }

    @Override
    public boolean boolResult() {
        return this.result;
    }
}
