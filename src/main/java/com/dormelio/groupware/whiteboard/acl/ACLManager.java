package com.dormelio.groupware.whiteboard.acl;

import com.dormelio.jinx.ClientEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the ACL terms of a whiteboard and evaluates them again when what they rest on changes
 * (the chair, the floor, the online state, the clients present).
 */
public class ACLManager
{
    private ArrayList terms = new ArrayList();

    void addTerm(ACLTerm term)
    {
        terms.add(new WeakReference(term));
    }

    /** Every live term is evaluated again; those whose result changed tell their owners. */
    public void reEvaluate()
    {
        for (Iterator i = new ArrayList(terms).iterator(); i.hasNext(); )
        {
            WeakReference ref = (WeakReference)i.next();
            ACLTerm term = (ACLTerm)ref.get();
            if (term == null)
                terms.remove(ref);
            else
                term.changed();
        }
    }

    public void addClient(short address)
    {
        reEvaluate();
    }

    public void removeClient(ClientEvent event)
    {
        reEvaluate();
    }
}
