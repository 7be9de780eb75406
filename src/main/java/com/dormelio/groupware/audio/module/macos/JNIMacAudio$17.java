/*
 * Passes samples from the array, at offset sampleOff with count sampleCnt, to the native playback
 * write and keeps its return value for intResult.
 */
package com.dormelio.groupware.audio.module.macos;

import com.dormelio.platform.MacCommonBase;

class JNIMacAudio$17 extends MacCommonBase.RunnableResult {
    int result;
    private final short[] samples;
    private final int sampleOff;
    private final int sampleCnt;

    JNIMacAudio$17(final short[] samples, final int sampleOff, final int sampleCnt) {
        this.samples = samples;
        this.sampleOff = sampleOff;
        this.sampleCnt = sampleCnt;
        // Reads as 0 until run has executed.
        this.result = 0;
    }

    @Override
    public void run() {
        this.result = JNIMacAudio.nativeWriteWaveOut(this.samples, this.sampleOff, this.sampleCnt);
    }

    @Override
    public int intResult() {
        return this.result;
    }
}
