package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;

/**
 * Gives access to the participants and groups the user has selected in the participant list.
 */
public interface ParticipantSelector
{
    int getSelectedParticipantCount();

    ClientInfo[] getSelectedParticipants();

    int getSelectedGroupCount();

    ClientGroup[] getSelectedGroups();
}
