package com.dormelio.groupware.directmsg.module;

import java.util.EventListener;

/**
 * Told by SendToModel when its "send to" selection has been replaced because the old one no
 * longer applies.
 */
public interface SelectionInvalidationListener
    extends EventListener
{
    void selectionInvalidated(SelectionInvalidationEvent e);
}
