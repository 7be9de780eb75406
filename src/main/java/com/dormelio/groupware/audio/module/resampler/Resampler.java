package com.dormelio.groupware.audio.module.resampler;

/**
 * Converts a stream of 16-bit samples from its sampling rate to another rate, one buffer at a
 * time; each call carries on the stream of the calls before it. Each output sample is
 * interpolated from the input samples around its place with a windowed sinc kernel that cuts off
 * below half the lower of the two rates, and that reaches a given number of input samples to
 * either side; with none, it is a straight line between the two neighbouring samples. The
 * output lags the input by that reach (at least one sample), so that n input samples give
 * n * outRate / inRate output samples, counted over the whole stream.
 */
public class Resampler
{
    /** Kernel values per input sample in the kernel table. */
    private static final int STEPS = 64;

    /** The sampling rate of the input. */
    private int inRate;

    /** The reach of the kernel to either side, in input samples (1 for straight lines). */
    private int reach;

    /** Whether the kernel is a windowed sinc (else a straight line). */
    private boolean sinc;

    /** The last input samples of the calls before (2 * reach), oldest first. */
    private short[] history;

    /**
     * The place of the next output sample, in 1/outRate input samples, from the start of the
     * next input buffer.
     */
    private long phase;

    /** The output rate of the last call; 0 before the first. */
    private int lastOutRate;

    /** The kernel from -reach to +reach, STEPS values per input sample. */
    private float[] kernel;

    /** The history and the input of a call together. */
    private short[] work = new short[0];

    /**
     * Constructs a resampler.
     *
     * @param inRate the sampling rate of the input
     * @param reach the reach of the kernel to either side, in input samples; 0 for straight
     *     lines between neighbouring samples
     */
    public Resampler(int inRate, int reach)
    {
        reset(inRate, reach);
    }

    /**
     * Starts a new stream.
     *
     * @param inRate the sampling rate of the input
     * @param reach the reach of the kernel to either side, in input samples; 0 for straight
     *     lines between neighbouring samples
     */
    public void reset(int inRate, int reach)
    {
        this.inRate = inRate;
        this.sinc = reach > 0;
        this.reach = sinc ? reach : 1;
        history = new short[2 * this.reach];
        lastOutRate = 0;
        kernel = null;
    }

    /**
     * Resamples the next buffer of the stream. The output may be written over the input.
     *
     * @param in the input samples
     * @param inOff where they start
     * @param inCnt how many there are
     * @param outRate the sampling rate of the output
     * @param out the array the output samples are written to
     * @param outOff where they start
     * @return the number of output samples written
     */
    public int resample(short[] in, int inOff, int inCnt, int outRate, short[] out, int outOff)
    {
        if (lastOutRate == 0)
        {
            phase = -(long) reach * outRate;
        }
        else if (outRate != lastOutRate)
        {
            phase = Math.floorDiv(phase * outRate, lastOutRate);
        }
        if (outRate != lastOutRate)
        {
            makeKernel(outRate);
            lastOutRate = outRate;
        }

        int h = history.length;

        if (work.length < h + inCnt)
        {
            work = new short[h + inCnt];
        }
        System.arraycopy(history, 0, work, 0, h);
        System.arraycopy(in, inOff, work, h, inCnt);

        int outCnt = 0;
        long end = (long) (inCnt - reach) * outRate;

        for (; phase < end; phase += inRate)
        {
            long whole = Math.floorDiv(phase, outRate);
            double frac = (double) (phase - whole * outRate) / outRate;
            double sum = 0;
            double weights = 0;

            for (long k = whole - reach + 1; k <= whole + reach; k++)
            {
                float w = kernel[(int) Math.round((whole - k + frac + reach) * STEPS)];

                sum += w * work[(int) k + h];
                weights += w;
            }

            int sample = (int) Math.round(sum / weights);

            out[outOff + outCnt++] =
                (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
        }
        phase -= (long) inCnt * outRate;
        System.arraycopy(work, inCnt, history, 0, h);

        return outCnt;
    }

    /**
     * Tabulates the kernel for the given output rate.
     */
    private void makeKernel(int outRate)
    {
        double cutoff = Math.min(1.0, (double) outRate / inRate);

        kernel = new float[2 * reach * STEPS + 1];
        for (int i = 0; i < kernel.length; i++)
        {
            double t = (double) i / STEPS - reach;

            if (!sinc)
            {
                kernel[i] = (float) (1 - Math.abs(t));
            }
            else
            {
                double x = Math.PI * cutoff * t;
                double window = 0.5 + 0.5 * Math.cos(Math.PI * t / reach);

                kernel[i] = (float) (((x == 0) ? 1 : Math.sin(x) / x) * window);
            }
        }
    }
}
