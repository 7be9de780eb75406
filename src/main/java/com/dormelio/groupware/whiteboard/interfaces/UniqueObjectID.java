package com.dormelio.groupware.whiteboard.interfaces;

/**
 * This interface is for those dataModel objects that keep an object ID and
 * revision.
 */
public interface UniqueObjectID
{
   public Long getObjectID();

   public void setObjectID(Long objectID);

   /**
    * The revision is a short, kept together with the object ID.
    */
   public short getRevision();

   public void setRevision(short revision);
}
