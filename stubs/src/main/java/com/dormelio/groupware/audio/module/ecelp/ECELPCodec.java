package com.dormelio.groupware.audio.module.ecelp;

/**
 * STAND-IN for the ECELP speech codec of the audio module (8000 Hz speech in 24 ms frames of 18
 * bytes), which no library serves. It keeps the codec's interface but codes each 16-bit sample
 * as one byte by mu-law companding (ITU-T G.711), so a block of 1920 samples (240 ms) becomes
 * 1920 bytes, and n bytes decode to n samples. The setup wizard's prerecorded clip is coded
 * the same way.
 */
public class ECELPCodec
{
    private boolean encoderOpen = false;

    private boolean decoderOpen = false;

    public boolean openEncoder()
    {
        encoderOpen = true;
        return true;
    }

    public boolean openDecoder()
    {
        decoderOpen = true;
        return true;
    }

    public boolean isEncoderOpen()
    {
        return encoderOpen;
    }

    public boolean isDecoderOpen()
    {
        return decoderOpen;
    }

    /** Mu-law keeps no state between blocks: nothing to reset. */
    public void resetEncoder()
    {
    }

    public void resetDecoder()
    {
    }

    public void closeEncoder()
    {
        encoderOpen = false;
    }

    public void closeDecoder()
    {
        decoderOpen = false;
    }

    /**
     * Codes samples, one byte each.
     *
     * @param samples 16-bit samples at 8000 Hz
     * @return the coded bytes
     */
    public byte[] encode(short[] samples)
    {
        byte[] coded = new byte[samples.length];

        for (int i = 0; i < samples.length; i++)
        {
            int sample = samples[i];
            int sign = (sample < 0) ? 0x80 : 0;

            sample = Math.min(Math.abs(sample), 32635) + 0x84;

            int exponent = 7;

            for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
            {
                exponent--;
            }
            coded[i] = (byte) ~(sign | (exponent << 4) | ((sample >> (exponent + 3)) & 0x0F));
        }
        return coded;
    }

    /**
     * Decodes bytes coded by {@link #encode}.
     *
     * @param coded the coded bytes
     * @return 16-bit samples at 8000 Hz, one a byte
     */
    public short[] decode(byte[] coded)
    {
        short[] samples = new short[coded.length];

        for (int i = 0; i < coded.length; i++)
        {
            int u = ~coded[i] & 0xFF;
            int sample = ((((u & 0x0F) << 3) + 0x84) << ((u >> 4) & 7)) - 0x84;

            samples[i] = (short) (((u & 0x80) != 0) ? -sample : sample);
        }
        return samples;
    }
}
