/*
 * Looks up a capture source index by device name through the native call and returns it from
 * intResult, which is 0 until run has executed.
 */
package com.dormelio.groupware.audio.module.macos;

import com.dormelio.platform.MacCommonBase;

class JNIMacAudio$23 extends MacCommonBase.RunnableResult {
    int result;
    private final String devName;

    JNIMacAudio$23(final String devName) {
        this.devName = devName;
        this.result = 0;
    }

    @Override
    public void run() {
        this.result = JNIMacAudio.nativeGetWaveInSourceIndex(this.devName);
    }

    @Override
    public int intResult() {
        return this.result;
    }
}
