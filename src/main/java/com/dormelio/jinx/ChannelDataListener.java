package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Interface for an object receiving the data delivered on a {@link Channel}.
 */
public interface ChannelDataListener extends EventListener
{
    /**
     * Data has arrived on the channel.
     *
     * @param e the channel data.
     */
    public void onChannelData(ChannelDataEvent e);
}
