package com.dormelio.groupware.audio.module.windows;

import java.util.EventListener;
import java.util.EventObject;

/**
 * STAND-IN for the JNI wrapper of the Windows mixer (the volume, mute, boost and recording line
 * controls of the sound card) that {@link WinAudioSupport} works, which cannot be had. It
 * declares the calls WinAudioSupport makes; with no library behind them they throw
 * UnsatisfiedLinkError.
 */
class JIWMixer
{
    /**
     * @param playbackDevName the name of the playback device whose mixer is used
     * @param recordingDevName the name of the recording device whose mixer is used
     */
    JIWMixer(String playbackDevName, String recordingDevName)
    {
    }

    native void openMixer();

    native void closeMixer();

    native String getPlaybackMixerName();

    native String getRecordingMixerName();

    /** A control's value, 0..10000, or negative where the mixer lacks it. */
    native int getControlValue(int controlIdx);

    native void setControlValue(int controlIdx, int value);

    native String[] getRecordingLineNames();

    native String getSelectedRecordingLineName();

    native void setSelectedRecordingLine(String name);

    native void setDefaultRecordingLine();

    native void addChangeListener(ChangeListener l);

    /** Told when a control of the mixer changes. */
    interface ChangeListener extends EventListener
    {
        void stateChanged(ChangeEvent event);
    }

    /** The change of a control. */
    static class ChangeEvent extends EventObject
    {
        /** The index of the control that changed. */
        final int CONTROL_IDX;

        ChangeEvent(Object src, int controlIdx)
        {
            super(src);
            CONTROL_IDX = controlIdx;
        }
    }
}
