package com.dormelio.groupware;

import java.util.EventObject;

/**
 * Tells a ParticipantSelectionListener that a selector was added (type 1), removed (type 2), or
 * that its selection changed (type 3).
 */
public class ParticipantSelectionEvent
    extends EventObject
{
    private int type;
    private ParticipantSelector selector;

    /**
     * Creates a new ParticipantSelectionEvent object.
     *
     * @param src      the source of the event
     * @param type     1 added, 2 removed, 3 selection changed
     * @param selector the selector the event is about
     */
    public ParticipantSelectionEvent(Object src, int type, ParticipantSelector selector)
    {
        super(src);
        this.type = type;
        this.selector = selector;
    }

    public int getType()
    {
        return type;
    }

    public ParticipantSelector getParticipantSelector()
    {
        return selector;
    }
}
