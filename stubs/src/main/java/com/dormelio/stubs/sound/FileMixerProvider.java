/*
 * Registers one mixer that hands out a new microphone or speaker line on each request, both taking
 * only 16-bit signed little-endian mono. FileLine keeps the shared position: start sets startNanos
 * so that framesDone stays in step with the clock. The microphone paces its reads against that
 * clock. The speaker appends to one shared WAV file under a lock on the provider class and
 * rewrites the header lengths after each write.
 */
package com.dormelio.stubs.sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN for the sound device (microphone and speaker), which this machine lacks: a Java Sound
 * mixer whose lines take 16-bit signed little-endian mono at any rate.
 * <ul>
 * <li>The microphone (TargetDataLine) plays the sound file named by the system property
 *     {@code audio.standin.mike} (any kind Java Sound reads, converted to the line's format)
 *     over and over, or else a 440 Hz tone, as fast as a microphone would capture it.</li>
 * <li>The speaker (SourceDataLine) writes what it is given into the WAV file named by the system
 *     property {@code audio.standin.speaker} (made anew by the first speaker of the program;
 *     later ones add to it, at the rate of the first), or else drops it.</li>
 * </ul>
 * Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
public class FileMixerProvider extends MixerProvider
{
    private static final Mixer.Info INFO =
        new Mixer.Info("Stand-in sound device", "stubs", "Microphone and speaker on files", "1") { };

    private static final AudioFormat ANY_RATE = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
        AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false);

    private static final DataLine.Info MIKE_INFO = new DataLine.Info(TargetDataLine.class, ANY_RATE);

    private static final DataLine.Info SPKR_INFO = new DataLine.Info(SourceDataLine.class, ANY_RATE);

    private static final FileMixer MIXER = new FileMixer();

    /** Whether a speaker of this program has made its file yet. */
    private static boolean spkrFileMade = false;

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException(info.toString());
        }
        return MIXER;
    }

    /** What the mixer and its lines share: no controls, no listeners. */
    abstract static class PlainLine implements Line
    {
        public Control[] getControls()
        {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control)
        {
            return false;
        }

        public Control getControl(Control.Type control)
        {
            throw new IllegalArgumentException("No controls");
        }

        /**
         * Listeners are dropped, so no LineEvent ever reaches a caller, unlike Java Sound lines,
         * which send OPEN, CLOSE, START and STOP events.
         */
        public void addLineListener(LineListener listener)
        {
        }

        public void removeLineListener(LineListener listener)
        {
        }
    }

    /** The mixer: hands out new microphone and speaker lines. */
    static class FileMixer extends PlainLine implements Mixer
    {
        public Mixer.Info getMixerInfo()
        {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo()
        {
            return new Line.Info[] {SPKR_INFO};
        }

        public Line.Info[] getTargetLineInfo()
        {
            return new Line.Info[] {MIKE_INFO};
        }

        public Line.Info[] getSourceLineInfo(Line.Info info)
        {
            return info.matches(SPKR_INFO) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info)
        {
            return info.matches(MIKE_INFO) ? getTargetLineInfo() : new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info)
        {
            return info.matches(MIKE_INFO) || info.matches(SPKR_INFO);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException
        {
            if (info.matches(MIKE_INFO)) {
                return new MikeLine();
            }
            if (info.matches(SPKR_INFO)) {
                return new SpkrLine();
            }
            throw new IllegalArgumentException("Not supported: " + info);
        }

        public int getMaxLines(Line.Info info)
        {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * No record of open lines is kept, so this stays empty even while lines are open, unlike
         * Java Sound, which lists the mixer's open lines.
         */
        public Line[] getSourceLines()
        {
            return new Line[0];
        }

        public Line[] getTargetLines()
        {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync)
        {
            throw new IllegalArgumentException("No synchronization");
        }

        public void unsynchronize(Line[] lines)
        {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
        {
            return false;
        }

        public Line.Info getLineInfo()
        {
            return new Line.Info(Mixer.class);
        }

        public void open()
        {
        }

        public void close()
        {
        }

        /**
         * The mixer is never really opened: open and close do nothing and isOpen is always true,
         * whereas a Java Sound mixer reports false until opened.
         */
        public boolean isOpen()
        {
            return true;
        }
    }

    /** What the two lines share: format, buffer, state and the frames done. */
    abstract static class FileLine extends PlainLine implements DataLine
    {
        protected AudioFormat format = null;
        protected int bufferSize = 0;
        protected volatile boolean running = false;
        protected long startNanos = 0;
        protected long framesDone = 0;

        public void open(AudioFormat fmt) throws LineUnavailableException
        {
            open(fmt, 2 * (int) fmt.getSampleRate());
        }

        public void open(AudioFormat fmt, int size) throws LineUnavailableException
        {
            if (!fmt.matches(ANY_RATE) || fmt.getSampleRate() <= 0) {
                throw new IllegalArgumentException("Format not supported: " + fmt);
            }
            format = fmt;
            bufferSize = size - size % 2;
        }

        public void open() throws LineUnavailableException
        {
            open(new AudioFormat(8000, 16, 1, true, false));
        }

        public void close()
        {
            running = false;
            format = null;
        }

        public boolean isOpen()
        {
            return format != null;
        }

        public void start()
        {
            if (!running) {
                startNanos = System.nanoTime() - (long) (framesDone * 1e9 / format.getSampleRate());
                running = true;
            }
        }

        public void stop()
        {
            running = false;
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isActive()
        {
            return running;
        }

        /**
         * Returns at once; unlike Java Sound, which blocks until queued data has played, nothing
         * waits here, since write has already stored every byte.
         */
        public void drain()
        {
        }

        public AudioFormat getFormat()
        {
            return format;
        }

        public int getBufferSize()
        {
            return bufferSize;
        }

        public int getFramePosition()
        {
            return (int) framesDone;
        }

        public long getLongFramePosition()
        {
            return framesDone;
        }

        public long getMicrosecondPosition()
        {
            return (long) (framesDone * 1e6 / format.getSampleRate());
        }

        public float getLevel()
        {
            return AudioSystem.NOT_SPECIFIED;
        }
    }

    /** The microphone: the sound file (or the tone), paced as the clock runs. */
    static class MikeLine extends FileLine implements TargetDataLine
    {
        /** The sound file in the line's format, or null for the tone. */
        private byte[] sound = null;

        public Line.Info getLineInfo()
        {
            return MIKE_INFO;
        }

        public void open(AudioFormat fmt, int size) throws LineUnavailableException
        {
            super.open(fmt, size);
            String name = System.getProperty("audio.standin.mike");

            if (name != null) {
                try (AudioInputStream in = AudioSystem.getAudioInputStream(fmt,
                        AudioSystem.getAudioInputStream(new File(name)))) {
                    sound = in.readAllBytes();
                } catch (Exception ex) {
                    throw (LineUnavailableException) new LineUnavailableException(
                        "Cannot read " + name + ": " + ex).initCause(ex);
                }
            }
        }

        /** The frames captured since the start. */
        private long captured()
        {
            return (long) ((System.nanoTime() - startNanos) / 1e9 * format.getSampleRate());
        }

        public int available()
        {
            return running ? (int) Math.min(bufferSize, 2 * (captured() - framesDone)) : 0;
        }

        public void flush()
        {
            if (running) {
                framesDone = Math.max(framesDone, captured());
            }
        }

        /** Waits until the frames asked for are captured and gives them. */
        public int read(byte[] b, int off, int len)
        {
            int frames = len / 2;

            while (running && captured() < framesDone + frames) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (!running || Thread.currentThread().isInterrupted()) {
                return 0;
            }
            for (int i = 0; i < frames; i++, framesDone++) {
                int sample;

                if (sound == null || sound.length < 2) {
                    sample = (int) (8000 * Math.sin(2 * Math.PI * 440 * framesDone / format.getSampleRate()));
                } else {
                    int at = (int) (2 * framesDone % (sound.length - sound.length % 2));

                    sample = (sound[at] & 0xff) | (sound[at + 1] << 8);
                }
                b[off + 2 * i] = (byte) sample;
                b[off + 2 * i + 1] = (byte) (sample >> 8);
            }
            return 2 * frames;
        }
    }

    /** The speaker: a WAV file that grows with what is played. */
    static class SpkrLine extends FileLine implements SourceDataLine
    {
        private RandomAccessFile file = null;

        public Line.Info getLineInfo()
        {
            return SPKR_INFO;
        }

        public void open(AudioFormat fmt, int size) throws LineUnavailableException
        {
            super.open(fmt, size);
            String name = System.getProperty("audio.standin.speaker");

            if (name != null) {
                try {
                    synchronized (FileMixerProvider.class) {
                        file = new RandomAccessFile(name, "rw");
                        if (!spkrFileMade) {
                            file.setLength(0);
                            spkrFileMade = true;
                        }
                        if (file.length() == 0) {
                            writeHeader((int) fmt.getSampleRate());
                        }
                        file.seek(file.length());
                    }
                } catch (IOException ex) {
                    throw (LineUnavailableException) new LineUnavailableException(
                        "Cannot write " + name + ": " + ex).initCause(ex);
                }
            }
        }

        public void close()
        {
            super.close();
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException ex) {
                // nothing left to write
            }
            file = null;
        }

        public int available()
        {
            return bufferSize;
        }

        public void flush()
        {
        }

        /**
         * Returns at once without pacing, unlike a Java Sound speaker line, which blocks while its
         * buffer is full, so callers can write faster than real time.
         */
        public int write(byte[] b, int off, int len)
        {
            len -= len % 2;
            try {
                if (file != null) {
                    synchronized (FileMixerProvider.class) {
                        file.write(b, off, len);

                        long data = file.length() - 44;

                        file.seek(4);
                        file.writeInt(Integer.reverseBytes((int) data + 36));
                        file.seek(40);
                        file.writeInt(Integer.reverseBytes((int) data));
                        file.seek(file.length());
                    }
                }
            } catch (IOException ex) {
                throw new IllegalStateException("Cannot write the speaker file: " + ex);
            }
            framesDone += len / 2;
            return len;
        }

        /** The RIFF/WAVE header of 16-bit mono PCM at the rate, with no data yet. */
        private void writeHeader(int rate) throws IOException
        {
            file.writeBytes("RIFF");
            file.writeInt(Integer.reverseBytes(36));
            file.writeBytes("WAVEfmt ");
            file.writeInt(Integer.reverseBytes(16));
            file.writeShort(Short.reverseBytes((short) 1));
            file.writeShort(Short.reverseBytes((short) 1));
            file.writeInt(Integer.reverseBytes(rate));
            file.writeInt(Integer.reverseBytes(2 * rate));
            file.writeShort(Short.reverseBytes((short) 2));
            file.writeShort(Short.reverseBytes((short) 16));
            file.writeBytes("data");
            file.writeInt(0);
        }
    }
}
