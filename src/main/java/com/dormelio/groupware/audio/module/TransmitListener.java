package com.dormelio.groupware.audio.module;

import java.util.EventListener;

/**
 * The listener of a {@link TransmitQueue}: handed the microphone events in order, on the
 * queue's thread.
 */
public interface TransmitListener extends EventListener
{
    /**
     * A microphone event is taken from the queue.
     *
     * @param ie the input event
     */
    void onTransmit(InputEvent ie);
}
