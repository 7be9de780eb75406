package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/***
 * Disconnection query API for the IMPS framework.  This API provides
 * information about, and control of, situations in which a normal
 * disconnection from the MeetingImpl may or may not occur.
 * 
 * Tier: 3
 * 
 * @see InitialTier
 */
public interface DisconnectQueryAPI extends ImpsAPI
{

  
  /***
   * Indicates to the invoker that it should abort disconnection. This
   * likely means that there is activity in progress which is "too
   * important to stop!"  For example part of a conference file upload
   * or download is active or synchronizing.
   */
  static final byte DISCONNECT_STOP = -1;
  
  /***
   * Indicates to the invoker that it should continue disconnection. This
   * likely means that only "safe to disconnect on" or "ok to reconnect on"
   * files are involved, but the operation should proceed with a warning
   * message, e.g. "Operation is important but you can reconnect."
   */
  static final byte DISCONNECT_OK = 0;
  
  /***
   * Indicates to the invoker that it should continue disconnection. This
   * likely means that there is no activity in progress which is "too
   * important to stop!"  For example no part of a conference upload
   * or download is active or synchronizing.
   */
  static final byte DISCONNECT_CONFIRMED = DISCONNECT_OK + 1;
  
  
  /***
   * Checks status and indicates whether disconnection should be allowed,
   * cautioned or prevented and for what reasons.
   * 
   * @return one of {@link #DISCONNECT_STOP}, {@link #DISCONNECT_OK}, or
   *         {@link #DISCONNECT_CONFIRMED}.
   */
  byte mayDisconnect();
  
}
