package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/***
 * This API provides the capability for the interface to modify
 * its data providers list when streaming media is available
 * and to notify the data providers of any state from the client needed
 * in the stream.  Two basic states are provided, the streaming
 * media provider and the quality of service.
 *
 * Tier: 3
 *
 * @see InitialTier
 */
public interface StreamingMediaAPI extends ImpsAPI
{
    /***
     * Adds a listener that should receive STATE_CHANGE events from this provider.
     * @param sml the listener to add.
     */
    public void addStreamingMediaListener(StreamingMediaListener sml);

    /***
     * Gets the display provider name.
     * @return the display provider name.
     */
    public String getProvider();

    /***
     * Gets the tier.
     * @return the tier of this streaming provider
     */
    public byte getTier();

    /***
     * Gets a flag saying this streaming component is capable of
     * rendering visual streams.
     * @return <b>true</b> if the streaming component can render
     * visual streams.
     */
    public boolean isVideo();

    /***
     * Removes a listener that should receive STATE_CHANGE events from this provider.
     * @param sml the listener to remove.
     */
     public void removeStreamingMediaListener(StreamingMediaListener sml);
}
