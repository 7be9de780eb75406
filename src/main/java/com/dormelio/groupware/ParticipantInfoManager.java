package com.dormelio.groupware;

import java.awt.Component;
import java.util.TooManyListenersException;

/**
 * The participant list as the application sees it: columns and status panes from the modules,
 * selection listeners and the context menu. It passes itself to selection listeners as the
 * selector.
 */
public interface ParticipantInfoManager
    extends ParticipantSelector
{
    /**
     * Adds a column at the given position; out-of-range positions are clamped.
     */
    void addColumn(ParticipantInfoColumn col, int where);

    void removeColumn(ParticipantInfoColumn col);

    /**
     * Adds a component below the list.
     */
    void addStatusPane(Component c);

    void removeStatusPane(Component c);

    void addParticipantSelectionListener(ParticipantSelectionListener lst);

    /**
     * Only one context menu listener is allowed.
     */
    void addContextMenuListener(ContextMenuListener l)
        throws TooManyListenersException;
}
