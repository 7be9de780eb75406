package com.dormelio.groupware.directmsg.module;

import java.util.EventObject;

/**
 * Posted by SendToModel after its selection was replaced; selection is the new one.
 */
public class SelectionInvalidationEvent
    extends EventObject
{
    private Object selection;

    public SelectionInvalidationEvent(Object source, Object selection)
    {
        super(source);
        this.selection = selection;
    }

    public Object getSelection()
    {
        return selection;
    }
}
