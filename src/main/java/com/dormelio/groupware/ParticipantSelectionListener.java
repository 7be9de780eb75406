package com.dormelio.groupware;

import java.util.EventListener;

/**
 * Listener for the participant list's selector and selection changes.
 */
public interface ParticipantSelectionListener
    extends EventListener
{
    /**
     * Type 1: a selector became available; 2: it went away; 3: the selection changed.
     */
    void participantSelectionChanged(ParticipantSelectionEvent e);
}
