/*
 * Decides whether one ACL rule applies to the local client. A rule holds a client selector, a
 * group selector and a role, and it matches only when all three accept the local client for the
 * given owner. Group selectors may be relative to the owner's screen root, and roles are checked
 * against the context's chair, online, access and client state.
 */
package com.dormelio.groupware.whiteboard.acl;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ACLList;

/**
 * One rule of an ACL term: which clients, in which groups, with which role it names.
 * Clients and groups take a client/group id or one of the constants below; roles are constants.
 */
public class ACLEntry
{
    /**
     * ALL_CLIENTS and ALL_GROUPS share the value -1; which one is meant depends only on the field
     * it is stored in.
     */
    public static final Short ALL_CLIENTS = new Short((short)-1);
    public static final Short ALL_GROUPS = new Short((short)-1);
    /** The main (class) group: no breakout group. */
    public static final Short NULL_GROUP = new Short((short)0);
    /**
     * These are relative selectors, resolved against the owner's screen root at match time rather
     * than against a fixed group id.
     */
    public static final Short CURRENT_GROUP = new Short((short)-2);
    public static final Short NOT_CURRENT_GROUP = new Short((short)-3);
    /**
     * Role values are the case labels of matchesRole; a value with no case there, such as
     * ALL_ROLES, matches everyone.
     */
    public static final Short ALL_ROLES = new Short((short)0);
    public static final Short CHAIR_ROLE = new Short((short)1);
    public static final Short CHAIR_OF_RECORD_ROLE = new Short((short)2);
    public static final Short GROUP_CREATOR_ROLE = new Short((short)3);
    public static final Short OFFLINE_ROLE = new Short((short)4);
    /** Roles of ACLTerm's fixed entries: a client without the whiteboard floor, the recorder. */
    static final Short NOT_ACCESSIBLE_ROLE = new Short((short)5);
    static final Short RECORDER_ROLE = new Short((short)6);

    private Short clients;
    private Short groups;
    private String application;
    private Short roles;

    public ACLEntry(WhiteboardContext context, Short clients, Short groups, String application, Short roles)
    {
        this.clients = clients;
        this.groups = groups;
        this.application = application;
        this.roles = roles;
    }

    /** Does this entry name the local client, for a term of the given owner? */
    boolean matches(WhiteboardContext context, ACLList owner)
    {
        // Evaluated left to right with short-circuiting, so the group and role checks run only for
        // a matching client.
        return matchesClient(context) && matchesGroup(context, owner) && matchesRole(context, owner);
    }

    private boolean matchesClient(WhiteboardContext context)
    {
        return clients.equals(ALL_CLIENTS) || clients.equals(context.getIDProcessor().getMyId());
    }

    private boolean matchesGroup(WhiteboardContext context, ACLList owner)
    {
        if (groups.equals(ALL_GROUPS))
            return true;
        Short myGroup = context.getIDProcessor().getMyGroupId();
        if (groups.equals(CURRENT_GROUP) || groups.equals(NOT_CURRENT_GROUP))
        {
            ScreenRoot root = rootOf(owner);
            // A term with no screen root, or on a private root, counts as the current group.
            // Otherwise the root's group must equal the local one: with local group 3 and root
            // group 3, CURRENT_GROUP matches and NOT_CURRENT_GROUP fails.
            boolean current = root == null || root.isPrivate() || root.getGroupID() == myGroup.shortValue();
            return groups.equals(CURRENT_GROUP) ? current : !current;
        }
        // Any other value is a concrete group id compared with the local group, so NULL_GROUP
        // matches only clients in the main group.
        return groups.equals(myGroup);
    }

    private boolean matchesRole(WhiteboardContext context, ACLList owner)
    {
        switch (roles.shortValue())
        {
            case 1:
            case 2:
                return context.isChair();
            case 3:
                ScreenRoot root = rootOf(owner);
                // Group creator: on a private root anyone qualifies; on a shared root, or with no
                // root, only the chair does.
                return root == null ? context.isChair() : (root.isPrivate() || context.isChair());
            case 4:
                return !context.isOnline();
            case 5:
                return !context.isAccessible();
            case 6:
                // The recorder role holds in a server context, where isClient is false.
                return !context.isClient();
            default:
                return true;
        }
    }

    private static ScreenRoot rootOf(ACLList owner)
    {
        // Only WBNode owners whose root is a ScreenRoot have a group; any other owner yields null.
        if (owner instanceof WBNode)
        {
            ScreenModel root = ((WBNode)owner).getRoot();
            if (root instanceof ScreenRoot)
                return (ScreenRoot)root;
        }
        return null;
    }

    public String toString()
    {
        return "ACLEntry(clients=" + clients + ", groups=" + groups + ", app=" + application + ", roles=" + roles + ")";
    }
}
