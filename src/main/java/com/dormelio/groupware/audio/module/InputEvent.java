package com.dormelio.groupware.audio.module;

import java.util.EventObject;

/**
 * A microphone event of the {@link AudioEngine}: a buffer of samples (kind 3), or the input
 * beginning (kind 4) or ending (kind 5), which carry no samples.
 */
public class InputEvent extends EventObject
{
    /** What the event tells: 3 samples, 4 input begun, 5 input ended. */
    private byte kind;

    /** The samples (16-bit, at the codec rate), or null. */
    private short[] data;

    /**
     * Constructs an input event.
     *
     * @param src the engine sending the event
     * @param kind 3 for samples, 4 for input begun, 5 for input ended
     * @param data the samples, or null
     */
    public InputEvent(Object src, byte kind, short[] data)
    {
        super(src);
        this.kind = kind;
        this.data = data;
    }

    public byte getKind()
    {
        return kind;
    }

    public short[] getData()
    {
        return data;
    }

    /**
     * Returns a copy with its own samples, so it may be handled later on another thread while
     * the engine reuses its buffer.
     */
    public Object clone()
    {
        return new InputEvent(getSource(), kind, (data == null) ? null : data.clone());
    }
}
