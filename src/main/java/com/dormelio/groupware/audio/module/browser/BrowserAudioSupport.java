package com.dormelio.groupware.audio.module.browser;

import com.dormelio.groupware.audio.module.AudioSupport;

import java.awt.Component;

/**
 * The audio support while capturing attendee data for browser attendees: no sound device. The
 * received audio goes to the attendee service and nothing is played; the microphone gives
 * silence, and there are no level controls.
 */
public class BrowserAudioSupport implements AudioSupport
{
    public BrowserAudioSupport()
    {
    }

    public void initialize()
    {
    }

    public int openMike(int bitrate)
    {
        return bitrate;
    }

    public void readMike(short[] buf, int boff, int bsize)
    {
        java.util.Arrays.fill(buf, boff, boff + bsize, (short) 0);
    }

    public void flushMike()
    {
    }

    public void closeMike()
    {
    }

    public int openSpkr(int bitrate)
    {
        return bitrate;
    }

    public void writeSpkr(short[] data, int offset, int size)
    {
    }

    public void flushSpkr()
    {
    }

    public void closeSpkr()
    {
    }

    public void terminate()
    {
    }

    public void setMikeBoost(int boost)
    {
    }

    public int getMikeBoost()
    {
        return -1;
    }

    public void setMikeGain(int gain)
    {
    }

    public int getMikeGain()
    {
        return -1;
    }

    public int getSpkrVolume()
    {
        return -1;
    }

    public void setSpkrVolume(int level)
    {
    }

    public boolean supportsFullDuplex()
    {
        return true;
    }

    public boolean isSourceSelectionSupported()
    {
        return false;
    }

    public void setSource(String source)
    {
    }

    public String getSource()
    {
        return null;
    }

    public void selectAudioSource(Component owner)
    {
    }

    public void setOwner(Component comp)
    {
    }
}
