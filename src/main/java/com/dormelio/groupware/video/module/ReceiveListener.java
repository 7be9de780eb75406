package com.dormelio.groupware.video.module;

import com.dormelio.jinx.ChannelDataEvent;

/**
 * Takes the video channel data that a {@link ReceiveQueue} hands on from its own thread.
 */
public interface ReceiveListener
{
    /**
     * Processes one received channel data event.
     *
     * @param  event  the channel data event
     */
    public void onReceive(ChannelDataEvent event);
}
