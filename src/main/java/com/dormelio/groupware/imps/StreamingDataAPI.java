package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.awt.Image;

/***
 * Streaming data capability.
 * 
 * Tier: 3
 *
 * @see InitialTier
 */
public interface StreamingDataAPI extends ImpsAPI
{
    /***
     * A brief textual description of the object.
     * 
     * @return the description
     */
    public String getDescription();
    
    /***
     * Gets the short/display name of the object.
     * 
     * @return the name
     */
    public String getName();
    
    /***
     * Asks whether the object is currently able to accept streaming
     * data.
     * 
     * @return <b>true</b> if a data streaming role
     */
    public boolean isAccepting();
    
    /***
     * Gets the current visible state
     * 
     * @return <b>true</b> if visible
     */
    public boolean isVisible();
    
    /***
     * Signals a problem during playback from the data stream.  This can be
     * viewed as an "urgent" notice.
     * 
     * @param t the error (Throwable) caught
     */
    public void noteError(Throwable t);
    
    /***
     * Establishes the object's capability to accept data input.
     * 
     * @param accept when <b>true</b> as when the implementation calls 
     * {@link #setImage(Image)} or {@link #setWavAudio(short[], int, int)}.
     * The implementation should set <b>false</b> when it no longer expects 
     * to start another play sequence.  For example for a thin client, this 
     * may mean that data is currently being viewed.  For a thick client, this 
     * may mean that the "Play" state has started either manually or 
     * automatically.
     */
    public void setAccepting(boolean accept);
    
    /***
     * Sends an image to the client
     * 
     * @param img an image to view
     * 
     * @return <b>false</b> if the component is not visible and should not be 
     * either; <b>true</b> proper role
     */
    public boolean setImage(Image img);
    
    /***
     * Sends a visual component to the client for rendering
     * 
     * @param imgComp the component to draw
     * 
     * @return <b>false</b> if the component is not visible and should not be 
     * either; <b>true</b> proper role
     */
    public boolean setImage(StreamableComponent imgComp);
    
    /***
     * Sets the short/display name of the object.
     * 
     * @param name the name
     */
    public void setName(String name);

    /***
     * Establishes whether the object is exposed to the user and fully ready.  
     * While the data-receiving component may be at play in a mode, this 
     * property indicates to a viewer whether the participant's console has 
     * that role available for viewing.
     * 
     * @param visible when <b>true</b> the participant can view this role
     */
    public void setVisible(boolean visible);
    
    /***
     * Sends a buffer of audio data to the client
     * 
     * @param data the audio data
     * @param off offset into the buffer (normally 0)
     * @param len number of valid data elements (normally the length of the array)
     * 
     * @return <b>false</b> if the player is not visible and should not be 
     * either; <b>true</b> proper role
     */
    public boolean setWavAudio(short[] data, int off, int len);
    
    /***
     * A brief textual description of the object.
     * 
     * @param description the description
     */
    public void setDescription(String description);
}
