package com.dormelio.groupware.audio.module.windows;

/**
 * STAND-IN for the JNI wrapper of the Windows wave audio devices that {@link WinAudioSupport}
 * plays and records through, which cannot be had. It declares the calls WinAudioSupport makes;
 * with no library behind them they throw UnsatisfiedLinkError. The audio engine tries the
 * Windows support only on Windows and then goes on to the Java Sound support.
 */
final class JIWAudio
{
    private JIWAudio()
    {
    }

    static native String getWaveInDevName();

    static native String getWaveOutDevName();

    static native void openWaveIn(int rate, int bufferCnt, int bufferSamples);

    static native void readWaveIn(short[] samples, int off, int cnt);

    static native void flushWaveIn();

    static native void closeWaveIn();

    static native void openWaveOut(int rate, int bufferCnt, int bufferSamples);

    static native void writeWaveOut(short[] samples, int off, int cnt);

    static native void flushWaveOut();

    static native void closeWaveOut();

    static native int getWaveOutVolume();

    static native void setWaveOutVolume(int volume);
}
