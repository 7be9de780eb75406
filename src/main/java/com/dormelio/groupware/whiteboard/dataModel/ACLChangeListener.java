package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.acl.ACLTerm;

/**
 * Told when an ACL term of a node changes its result.
 */
public interface ACLChangeListener
{
    public void onACLChange(ACLTerm aclTerm);
}
