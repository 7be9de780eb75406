package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/***
 * An API that allows objects to suspend playback time compression
 * (play at normal speed) until some operation or event occurs such as image
 * or application/plugin loading.
 * 
 * Tier: 3
 *
 * @see InitialTier
 */
public interface PlaybackTimeAPI extends ImpsAPI
{
  /***
   * Suspend time compression with a suggestion to play at normal
   * speed for an extended period.  At least one entity should always
   * want normal speed.  AI objects that need time to load can control
   * their own "wants."
   */
  void suspendTimeCompression(Object key);
  
  
  /***
   * Informs the interface that the object no longer wants time to be
   * slowed down or is done loading plugins/applications/content.
   */
  void resumeTimeCompression(Object key);
  
  
  /***
   * Gets the current Meeting Play Back Time in milliseconds
   * 
   * @return the current play back time in ms
   */
  long getPlayingTime();
  
}
