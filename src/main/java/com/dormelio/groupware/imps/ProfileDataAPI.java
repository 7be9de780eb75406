package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.awt.Image;

/***
 *  This is the interface to the API for getting Identity Profile data.
 *
 *  Tier: 3
 *  @see InitialTier
 */
public interface ProfileDataAPI extends ImpsAPI
{
  /***
   *  Gets the string containing all HTML profile data for a particular
   *  client.
   *
   *  @param  clientID  The client ID.
   *
   *  @return   The concatenated text of all HTML profile values.  null
   *            is returned if no data is available.
   */
  String getProfileHTML(short clientID);

  /***
   *  Gets a flag specifying whether this instance of MeetingImpl has Profile
   *  data.
   *
   *  @param  clientid  The client ID.
   *
   *  @return   true  This instance of MeetingImpl has Profile data.
   *            false  This instance of MeetingImpl does not have Profile data.
   */
  boolean hasProfile(short clientid);

  /***
   *  Gets a flag specifying whether this instance of MeetingImpl has a particular value in the Profile data.
   *
   *  @param  clientid  The client ID.
   *  @param  type      The name of the stored value
   *  @return   true  This instance of MeetingImpl has the value in its Profile data.
   *            false  This instance of MeetingImpl does not have the value.
   */
  boolean hasProfileInfo(short clientid, String type);
  
  /***
   *  Gets the mime type for the specified value.
   *
   *  @param clientid  The client ID.
   *  @param type  The type of the value for which a mime type descriptor is
   *   requested.
   *
   *  @return the mime type associated with the specified value.
   */
  String getMimeType(short clientid, String type);

  /***
   *  Gets the String containing the profile data of a specified type
   *  for a particular client.
   *
   *  @param  clientid  The client ID.
   *  @param  type  The name of the stored value
   *
   *  @return The text of the profile value.  null is returned if no data
   *   is available.
   */
  String getProfileText(short clientid, String type);

  /***
   *  Gets the profile image of a specified type for a particular
   *  client.
   *
   *  @param  clientid  The client ID.
   *  @param  type  The name of the stored value
   *
   *  @return The profile image.  null is returned if no data is available.
   */
  java.awt.Image getProfileImage(short clientid, String type);
  
}
