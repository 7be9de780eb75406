package com.dormelio.groupware.whiteboard.dataModel;

/**
 * Interface definition class for objects that are tracking who they were
 * last delivered from (for purposes of echo-filtering)
 */

public interface ModifiedByInformation
{
    /**
     * Get the user id of the user who last altered this object.
     *
     * @return user id
     */
    public Short getModfiedById();

    /**
     * Sets the modified by information to the origin id
     *
     * @param id Short indicating who modified this object
     */
    public void setModifiedById(Short id);
}
