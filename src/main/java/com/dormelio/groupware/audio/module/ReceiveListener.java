package com.dormelio.groupware.audio.module;

import com.dormelio.jinx.ChannelDataEvent;

import java.util.EventListener;

/**
 * The listener of a {@link ReceiveQueue}: handed the received channel data in order, on the
 * queue's thread.
 */
public interface ReceiveListener extends EventListener
{
    /**
     * A received event is taken from the queue.
     *
     * @param cde the channel data
     */
    void onReceive(ChannelDataEvent cde);
}
