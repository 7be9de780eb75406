package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import java.lang.Comparable;

/**
 * <code>ObjectIDs</code> pairs a unique id with a revision number.
 *
 */
public class ObjectIDs
   implements Comparable
{
   /**
    * Instances order by uid, then by revision. hashCode uses uid alone, which stays consistent
    * with equals; all revisions of one uid share a hash.
    */
   Long uid;
   short revision;

    public ObjectIDs(long uid, short revision)
    {
        this.uid = new Long(uid);
        this.revision = revision;
    }

    public long getUID()
    {
        return uid.longValue();
    }

    public short getRevision()
    {
        return this.revision;
    }

    public int compareTo(Object obj)
    {
        if (obj instanceof ObjectIDs)
        {
            ObjectIDs oid = (ObjectIDs)obj;
            // The signs are compared instead of narrowing the long difference to an int, which
            // could drop its high bits.
            long diff = this.uid.longValue() - oid.getUID();
            if (diff != 0)
            {
                if (diff > 0)
                    return 1;
                else if (diff < 0)
                    return -1;
                else
                    return 0;
            }
            else
                return this.revision - oid.getRevision();
        }
        // Any argument that is not an ObjectIDs is rejected, as the Comparable contract requires.
        throw new ClassCastException("cannot compare ObjectIDs to: " +
                                     obj.getClass().getName());
    }

    /**
     * Compares this <code>Object</code> to <code>obj</code> for equality.
     * Equality is true if both are ObjectIDs instances with
     * equal UID and revision fields
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof ObjectIDs)
        {
            ObjectIDs objectIDs = (ObjectIDs)obj;
            return (this.getUID() == objectIDs.getUID() &&
                    this.getRevision() == objectIDs.getRevision());
        }
        return false;
    }

   public int hashCode()
   {
       return uid.hashCode();
   }

    /**
     * Return a text string representation of the ObjectIDs
     * @return  a text string representation of the ObjectIDs
     */
    public String toString()
    {
        return new StringBuffer("UID=")
            .append(WBUtils.uniqueIDAsHex(getUID()))
            .append(", rev=")
            .append(getRevision()).toString();
    }

}
