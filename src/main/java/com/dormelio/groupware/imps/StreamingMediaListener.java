package com.dormelio.groupware.imps;

import java.awt.Image;

/***
 * Listener for streaming data
 * 
 */
public interface StreamingMediaListener
{
    /***
     * Gets a description that goes with the component, such as a filename.
     * This can be the same as the component's short name.
     * @return the description of this item's content.
     */
    public String getDescription();

    /***
     * Set the specified image into the display area.
     *
     * @param img the image to display in this object.
     */
    public void imageUpdate(Image img);

    /***
     * Set the specified component into the display area.
     *
     * @param srcComp the component to render in this object.
     */
    public void imageUpdate(StreamableComponent srcComp);
    
    /**
     * Sets the audio to the specified SUN 8000Hz WAV format
     * @param audioData contains the audio stream in SUN/WAV 8000Hz format
     * @param startingOffset index in audioData[] to start drawing from
     * @param length number of valid data elements in the buffer
     */
    public void audioUpdate(short[] audioData,
                            int startingOffset,
                            int length);
    
    /***
     * Stops/starts showing the component.
     * @param visible Set <b>true</b> if the component should be showing.
     */
    public void setVisible(boolean visible);
}
