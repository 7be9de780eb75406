package com.dormelio.groupware.audio.module.javasound;

import com.dormelio.groupware.audio.module.AudioSupport;

import java.awt.Component;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The audio support of the Java platform itself (javax.sound.sampled): the microphone is the
 * capture line and the speaker the playback line of the system's mixers, both 16-bit signed
 * mono. The mike level, mike boost and speaker volume are applied to the samples.
 */
public class JavaSoundAudioSupport implements AudioSupport
{
    /** The audio held by the lines' buffers, in milliseconds. */
    private static final int BUFFER_MILLIS = 4 * 240;

    /** The rates tried, in order, when the one asked for cannot be had. */
    private static final int[] TRIAL_RATES = new int[] {
        8000, 11025, 16000, 22050, 32000, 44100, 48000};

    private TargetDataLine mike = null;

    private SourceDataLine spkr = null;

    private byte[] mikeBytes = new byte[0];

    private byte[] spkrBytes = new byte[0];

    /** The mike level in percent. */
    private volatile int mikeGain = 50;

    /** The mike boost in percent; full boost doubles the level. */
    private volatile int mikeBoost = 0;

    /** The speaker volume in percent. */
    private volatile int spkrVolume = 50;

    public JavaSoundAudioSupport()
    {
    }

    public void initialize()
    {
    }

    public int openMike(int bitrate)
    {
        mike = (TargetDataLine) openLine(TargetDataLine.class, bitrate);
        return (int) mike.getFormat().getSampleRate();
    }

    public void readMike(short[] buf, int boff, int bsize)
    {
        if (mikeBytes.length < 2 * bsize)
        {
            mikeBytes = new byte[2 * bsize];
        }
        for (int got = 0; got < 2 * bsize;)
        {
            int n = mike.read(mikeBytes, got, 2 * bsize - got);

            if (n <= 0)
            {
                // The engine ends its loop on this exception with this message.
                throw Thread.currentThread().isInterrupted()
                    ? new IllegalThreadStateException("Interrupted")
                    : new IllegalStateException("The microphone line stopped");
            }
            got += n;
        }

        float gain = mikeGain / 100f * (1 + mikeBoost / 100f);

        for (int i = 0; i < bsize; i++)
        {
            int sample = (mikeBytes[2 * i] & 0xff) | (mikeBytes[2 * i + 1] << 8);

            buf[boff + i] = clip(sample * gain);
        }
    }

    public void flushMike()
    {
        mike.flush();
    }

    public void closeMike()
    {
        mike.stop();
        mike.close();
        mike = null;
    }

    public int openSpkr(int bitrate)
    {
        spkr = (SourceDataLine) openLine(SourceDataLine.class, bitrate);
        return (int) spkr.getFormat().getSampleRate();
    }

    public void writeSpkr(short[] data, int offset, int size)
    {
        if (spkrBytes.length < 2 * size)
        {
            spkrBytes = new byte[2 * size];
        }

        float gain = spkrVolume / 100f;

        for (int i = 0; i < size; i++)
        {
            short sample = clip(data[offset + i] * gain);

            spkrBytes[2 * i] = (byte) sample;
            spkrBytes[2 * i + 1] = (byte) (sample >> 8);
        }
        spkr.write(spkrBytes, 0, 2 * size);
    }

    public void flushSpkr()
    {
        spkr.flush();
    }

    public void closeSpkr()
    {
        spkr.stop();
        spkr.close();
        spkr = null;
    }

    public void terminate()
    {
        if (mike != null)
        {
            closeMike();
        }
        if (spkr != null)
        {
            closeSpkr();
        }
    }

    public void setMikeBoost(int boost)
    {
        mikeBoost = boost;
    }

    public int getMikeBoost()
    {
        return mikeBoost;
    }

    public void setMikeGain(int gain)
    {
        mikeGain = gain;
    }

    public int getMikeGain()
    {
        return mikeGain;
    }

    public int getSpkrVolume()
    {
        return spkrVolume;
    }

    public void setSpkrVolume(int level)
    {
        spkrVolume = level;
    }

    public boolean supportsFullDuplex()
    {
        return true;
    }

    /** The system's default capture line is used; there is no choice of source. */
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

    /** No dialogs are shown here. */
    public void setOwner(Component comp)
    {
    }

    /**
     * Opens and starts a line of the given kind at the rate asked for or, where that cannot be
     * had, at the first of the trial rates that can.
     */
    private DataLine openLine(Class type, int desiredRate)
    {
        LineUnavailableException failure = null;

        for (int i = -1; i < TRIAL_RATES.length; i++)
        {
            int rate = (i < 0) ? desiredRate : TRIAL_RATES[i];
            AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
            DataLine.Info info = new DataLine.Info(type, format);

            if ((i >= 0 && rate == desiredRate) || !AudioSystem.isLineSupported(info))
            {
                continue;
            }
            try
            {
                DataLine line = (DataLine) AudioSystem.getLine(info);
                int size = 2 * rate * BUFFER_MILLIS / 1000;

                if (line instanceof TargetDataLine)
                {
                    ((TargetDataLine) line).open(format, size);
                }
                else
                {
                    ((SourceDataLine) line).open(format, size);
                }
                line.start();
                return line;
            }
            catch (LineUnavailableException ex)
            {
                failure = ex;
            }
        }
        throw new IllegalStateException("No " + type.getSimpleName() + " at " + desiredRate
            + " Hz" + ((failure == null) ? "" : ": " + failure.getMessage()));
    }

    private static short clip(float sample)
    {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }
}
