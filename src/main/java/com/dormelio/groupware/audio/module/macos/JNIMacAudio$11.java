/*
 * Wraps the native query for the best capture sample rate, given a device, source index and
 * requested rate, as a runnable whose answer intResult returns.
 */
package com.dormelio.groupware.audio.module.macos;

import com.dormelio.platform.MacCommonBase;

class JNIMacAudio$11 extends MacCommonBase.RunnableResult {
    int result;
    private final String dev;
    private final int srcIdx;
    private final int sampleRate;

    JNIMacAudio$11(final String dev, final int srcIdx, final int sampleRate) {
        this.dev = dev;
        this.srcIdx = srcIdx;
        this.sampleRate = sampleRate;
        // Reads as -1 if intResult is called before run.
        this.result = -1;
    }

    @Override
    public void run() {
        this.result = JNIMacAudio.nativeGetBestWaveInRate(this.dev, this.srcIdx, this.sampleRate);
    }

    @Override
    public int intResult() {
        return this.result;
    }
}
