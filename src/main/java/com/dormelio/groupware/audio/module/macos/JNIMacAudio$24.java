package com.dormelio.groupware.audio.module.macos;

import com.dormelio.platform.MacCommonBase;

import java.util.Vector;

class JNIMacAudio$24 extends MacCommonBase.RunnableResult {
    Vector result;
    private final String devName;

    JNIMacAudio$24(final String devName) {
        this.devName = devName;
        // The capacity of 32 is only a sizing hint. An empty Vector, never null, comes back when
        // no names arrive, and calling run() again appends to it.
        this.result = new Vector(32);
    }

    @Override
    public void run() {
        // The native call returns one source name per call and null when the list is exhausted.
        String src;
        while ((src = JNIMacAudio.nativeGetWaveInSourceList(this.devName)) != null) {
            this.result.addElement(src);
        }
    }

    @Override
    public Object objResult() {
        return this.result;
    }
}
