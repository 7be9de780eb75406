package com.dormelio.groupware.whiteboard.acl;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A named permission of an owner (a screen, the controller, the navigator). Its result for the
 * local client: a defining entry (those who may set the term) or an accept entry that matches
 * allows; else a matching deny entry forbids; else the default holds. When the result changes,
 * notifyChanged is called, which owners override to follow it.
 */
public class ACLTerm
{
    public static final ACLEntry ALL_ENTRY =
        new ACLEntry(null, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.ALL_ROLES);
    public static final ACLEntry CHAIR_ENTRY =
        new ACLEntry(null, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.CHAIR_ROLE);
    public static final ACLEntry GROUP_CREATOR_ENTRY =
        new ACLEntry(null, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.GROUP_CREATOR_ROLE);
    public static final ACLEntry NOT_ACCESSIBLE_ENTRY =
        new ACLEntry(null, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.NOT_ACCESSIBLE_ROLE);
    public static final ACLEntry RECORDER_ENTRY =
        new ACLEntry(null, ACLEntry.ALL_CLIENTS, ACLEntry.ALL_GROUPS, null, ACLEntry.RECORDER_ROLE);

    private String name;
    private ACLList owner;
    private WhiteboardContext context;
    private boolean defaultAllow;
    private ArrayList defining = new ArrayList(2);
    private ArrayList accept = new ArrayList(2);
    private ArrayList deny = new ArrayList(2);
    private Boolean lastValue = null;

    public ACLTerm(String name, ACLList owner, WhiteboardContext context, boolean defaultAllow)
    {
        this.name = name;
        this.owner = owner;
        this.context = context;
        this.defaultAllow = defaultAllow;
        if (owner != null)
            owner.addACLTerm(this);
        if (context != null)
            context.getACLManager().addTerm(this);
    }

    public String getName() { return name; }
    public ACLList getParent() { return owner; }

    public void addDefiningEntry(ACLEntry entry) { defining.add(entry); changed(); }
    public void addAcceptEntry(ACLEntry entry) { accept.add(entry); changed(); }
    public void addDenyEntry(ACLEntry entry) { deny.add(entry); changed(); }

    public void setDefaultAllow(boolean allow)
    {
        defaultAllow = allow;
        changed();
    }

    public void clearAll()
    {
        defining.clear();
        accept.clear();
        deny.clear();
        changed();
    }

    /** May the local client do what the term names? */
    public boolean allows()
    {
        if (context == null)
            return defaultAllow;
        if (anyMatch(defining) || anyMatch(accept))
            return true;
        if (anyMatch(deny))
            return false;
        return defaultAllow;
    }

    /** May the local client change this term (it is named by a defining entry)? */
    public boolean canDefine()
    {
        return context != null && anyMatch(defining);
    }

    /** Evaluates the term again and tells the owner the result, changed or not. */
    public void reEvaluateTerm(Boolean data)
    {
        lastValue = Boolean.valueOf(allows());
        notifyChanged(lastValue);
    }

    /** Evaluates the term again; tells the owner only if the result changed. */
    void changed()
    {
        Boolean value = Boolean.valueOf(allows());
        if (!value.equals(lastValue))
        {
            boolean first = lastValue == null;
            lastValue = value;
            if (!first)
                notifyChanged(value);
        }
    }

    /** Called with the new result; owners that follow the term override it. */
    public void notifyChanged(Boolean allows)
    {
    }

    private boolean anyMatch(ArrayList entries)
    {
        for (Iterator i = entries.iterator(); i.hasNext(); )
            if (((ACLEntry)i.next()).matches(context, owner))
                return true;
        return false;
    }

    public String toString()
    {
        return "ACLTerm(" + name + ", defining=" + defining + ", accept=" + accept + ", deny=" + deny
            + ", default=" + defaultAllow + ")";
    }
}
