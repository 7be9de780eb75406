/*
 * Runs the native check of whether playback supports a sample rate and keeps the outcome for
 * boolResult, which reports false until run has executed.
 */
package com.dormelio.groupware.audio.module.macos;

import com.dormelio.platform.MacCommonBase;

class JNIMacAudio$13 extends MacCommonBase.RunnableResult {
    boolean result;
    private final int sampleRate;

    JNIMacAudio$13(final int sampleRate) {
        this.sampleRate = sampleRate;
        this.result = false;
    }

    @Override
    public void run() {
        this.result = JNIMacAudio.nativeIsWaveOutRateOkay(this.sampleRate);
    }

    @Override
    public boolean boolResult() {
        return this.result;
    }
}
