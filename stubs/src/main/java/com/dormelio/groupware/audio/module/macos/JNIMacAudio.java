package com.dormelio.groupware.audio.module.macos;

/**
 * STAND-IN for the JNI wrapper of the native Mac OS X sound library that {@link MacAudioSupport}
 * plays and records through, which cannot be had. It declares the calls MacAudioSupport makes;
 * with no library behind them they throw UnsatisfiedLinkError. The audio engine tries the Mac
 * support only on a Mac and then goes on to the Java Sound support.
 */
final class JNIMacAudio
{
    private JNIMacAudio()
    {
    }

    static native void initialize();

    static native String[] getWaveInDevList();

    static native String getWaveInDevName();

    static native String[] getWaveInSourceList(String device);

    static native String getWaveInSourceName(String device);

    static native int getWaveInSourceIndex(String device, String source);

    static native int getBestWaveInRate(String device, int sourceIdx, int desiredRate);

    static native void openWaveIn(String device, int sourceIdx, int rate, int bufferCnt, int bufferSize);

    static native boolean isWaveInOpen();

    static native int readWaveIn(short[] samples, int off, int cnt);

    static native int getWaveInBuffered();

    static native void flushWaveIn();

    static native void closeWaveIn();

    static native void openWaveOut(int rate, int bufferCnt, int bufferSize);

    static native boolean isWaveOutOpen();

    static native int writeWaveOut(short[] samples, int off, int cnt);

    static native int getWaveOutBuffered();

    static native void flushWaveOut();

    static native void closeWaveOut();

    static native int getMikeLevel();

    static native void setMikeLevel(int level);

    static native int getSpeakerLevel();

    static native void setSpeakerLevel(int level);
}
