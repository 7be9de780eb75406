package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/***
 * 
 * This API takes control of the toolbar so it cannot be used.
 * It also allows the toolbar buttons to change text for stepped away.
 *  
 * Tier: 3
 *
 * @see InitialTier
 */
public interface SteppedAwayAPI extends ImpsAPI
{
	/***
	 * Signals to the user that a meeting has their microphone setup.
	 * 
	 * @param isActive a flag for the interface
	 */
	void setSettingUpAudio(boolean isActive);
    
	/***
	 * Tells the API to make its stepped away state true or false.
	 * @param stepped Occupies the interface if true, releases it if false
	 */
    void setSteppedAway(boolean stepped);
    
    /**
     * Gets the state of the API taking over the interface.
     * 
     * @return <b>true</b> if taking over the interface
     */
    boolean isSteppedAway();
    
    /**
     * Occupies the interface and stores any current state.
     */
    void takeControl();
    
    /**
     * Realeses the interface and restores any previous state for the interface.
     */
    void releaseControl();
}
