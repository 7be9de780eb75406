/*
 * Keeps one screen uid and one follow-instructor flag per group id in a single map. Every public
 * method is synchronized on the manager, so readers and setters share one lock.
 */
package com.dormelio.groupware.whiteboard.conference;

import java.util.HashMap;

/**
 * Per jinx group: the screen the group is on and whether its members follow the instructor.
 */
public class GroupManager
{
    private HashMap groups = new HashMap();

    public static class GroupInfo
    {
        private Long screenUID = null;
        private boolean followInstructor = false;

        public Long getScreenUID() { return screenUID; }
        public boolean isFollowInstructor() { return followInstructor; }
    }

    /**
     * Returns null for any group that no setter has touched yet.
     */
    public synchronized GroupInfo getGroupInfo(Short groupId)
    {
        return (GroupInfo)groups.get(groupId);
    }

    public synchronized Short[] getGroupIds()
    {
        return (Short[])groups.keySet().toArray(new Short[groups.size()]);
    }

    /**
     * Finds or creates the group's entry. Only the synchronized setters call it, so the map is
     * changed under the lock.
     */
    private GroupInfo info(Short groupId)
    {
        GroupInfo info = (GroupInfo)groups.get(groupId);
        if (info == null)
            groups.put(groupId, info = new GroupInfo());
        return info;
    }

    public synchronized void setScreenUID(Short groupId, Long screenUID)
    {
        info(groupId).screenUID = screenUID;
    }

    /**
     * Overwrites the screen uid even when it is null, so following with no screen drops the
     * group's earlier screen.
     */
    public synchronized void setFollowInstructor(Short groupId, Long screenUID)
    {
        GroupInfo info = info(groupId);
        info.followInstructor = true;
        info.screenUID = screenUID;
    }

    /**
     * Keeps the group's screen uid, and creates an empty entry for an unknown group.
     */
    public synchronized void clearFollowInstructor(Short groupId)
    {
        info(groupId).followInstructor = false;
    }
}
