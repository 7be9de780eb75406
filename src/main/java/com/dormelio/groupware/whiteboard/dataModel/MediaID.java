package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.util.Debug;

import java.util.zip.CRC32;

/**
 * MediaID is a data structure that represents a unique media object.<br>
 * The identifier consists of a 31-bit length and a 32-bit CRC, and a high
 * order field set flag.<br>
 * These three fields are used to form a unique identifier stored in a
 * 64-bit Long:<br>
 * <pre>
 *   bit  63     flag
 *   bits 32-62  length
 *   bits 0-31   crc
 * </pre>
 */
public class MediaID implements Comparable
{
    /** Masks for the length and CRC fields, and the flag identifying a Long ID as a MediaID */
    public static final long MEDIA_LENGTH_MASK = 0x7fffffffL;
    /**
     * CRC values must fit in these 32 bits. Wider values passed to the constructor would overlap
     * the length field in the Long form.
     */
    public static final long MEDIA_CRC_MASK = 0xffffffffL;
    public static final long MEDIA_ID_FLAG = 0x8000000000000000L;

    /** CRC of the media */
    protected Long mediaCRC = new Long(0L);
    /** Length of the media */
    protected int mediaLength = -1;

    /** our hasher */
    private static CRC32 mediaHasher = new CRC32();

   /** Long that represents the object */
    Long mediaIDLong = null;

   /**
    * Constructor.
    *
    * @param mediaObject The Media to ID
    */
    public MediaID(byte[] mediaObject)
    {
        // With null data the length stays -1 and the CRC stays 0.
        if (mediaObject != null)
        {
            this.mediaCRC = new Long(calculateMediaHash(mediaObject));
            this.mediaLength = mediaObject.length;
        }
        calculateMediaIDLong();
    }

    /**
     * MediaID with Length, CRC.
     *
     * @param mediaLength The length of the media
     * @param mediaCRC    The CRC of the media
     */
    public MediaID(int mediaLength, long mediaCRC)
    {
        this.mediaLength = mediaLength;
        this.mediaCRC = new Long(mediaCRC);
        calculateMediaIDLong();
    }

    /**
     * MediaID with Long encoded ID.
     *
     * @param mediaID Long encoded MediaID
     */
    public MediaID(Long mediaID)
    {
        // The shift and mask drop flag bit 63 and keep the 31 length bits.
        this.mediaLength = (int)((mediaID >> 32) & MEDIA_LENGTH_MASK);
        this.mediaCRC = new Long(mediaID.longValue() & MEDIA_CRC_MASK);
        calculateMediaIDLong();
    }

    /**
     * Generate the Long form of the ID
     */
    private void calculateMediaIDLong()
    {
        // For example, length 10 with CRC 0x1234 gives 0x8000000A00001234. A length of -1 sets all
        // of bits 32 to 63.
        long len = ((long)this.mediaLength) << 32;
        this.mediaIDLong = new Long(len | this.mediaCRC.longValue() | MEDIA_ID_FLAG);
    }


    /**
     * getCRC - get the CRC for this id
     */
    public long getCRC()
    {
        return mediaCRC;
    }

    /**
     * getLength - get the length for this id
     */
    public int getLength()
    {
        return mediaLength;
    }

   /**
    * Enocde the ID as a Long
    *
    * @return The Long encoded MediaID
    */
    public Long getMediaIDLong()
    {
        return mediaIDLong;
    }


   /**
    * Static function to calculate the hash value for an Object.
    *
    * @param mediaObject  The Object to hash
    * @return The hash value
    */
    synchronized public static long calculateMediaHash(byte[] mediaObject)
    {
        // Null data hashes as empty input, which yields 0.
        mediaHasher.reset();

        if (mediaObject != null)
        {
            mediaHasher.update(mediaObject);
        }

        return mediaHasher.getValue();
    }

    /**
     * Test for equivalence.
     *
     * @param o Object to test (must be a MediaID).
     * @return True if objects are equivalent.
     */
    public boolean equals(Object o)
    {
        boolean eq = false;
        if (o instanceof MediaID)
        {
            // Two IDs with the same length and CRC are equal whatever their source bytes.
            eq = compareTo(o) == 0;
        }
        return eq;
    }


    public int hashCode()
    {
        // Uses the CRC alone, which stays consistent with equals because equal IDs share a CRC.
        return mediaCRC.hashCode();
    }

     /**
      *  Convert a MediaID to a String.
      *
      * @return The string
      */
    public String toString()
    {
        return "MediaID: length=" + mediaLength + ", CRC=" + Long.toHexString(mediaCRC.longValue());
    }


   /**
    * Comparison function that can be used to sort a list of MediaIDs.
    * <p/>
    * Meets criteria:
    * sgn(x.compareTo(y)) == -sgn(y.compareTo(x))
    * (x.compareTo(y)>0 and y.compareTo(z)>0)  implies x.compareTo(z)>0
    * x.compareTo(y)==0 implies that sgn(x.compareTo(z)) == sgn(y.compareTo(z))
    *
    * @param o - ID to test.
    * @return >0 ,if this ID is later than the one passed in.
    * <0 if it is earlier and 0 if it is the same
    */
   public int compareTo(Object o)
   {
      if (o instanceof MediaID)
      {
         //
         // Compare length then CRC
         //
         if (this.mediaLength != ((MediaID) o).mediaLength) return this.mediaLength - ((MediaID) o).mediaLength;
         // Both CRCs are 32-bit unsigned values, so the long difference cannot overflow. Only its
         // sign is returned, since it may not fit an int.
         final long result = this.mediaCRC - ((MediaID) o).mediaCRC;
         if (result < 0) return -1;
         else if (result > 0) return 1;
         return 0;
      }
      else
      {
         throw new ClassCastException("Cannot compare '" + this.getClass().getName() + "' to '" + o.getClass().getName() + "'");
      }
   }


   /**
    * Stream in a MediaID.
    *
    * @param  istr stream
    * @return MediaID
    * @throws Exception on stream error
    */
    public static MediaID streamToObject(final WBInputStream istr) throws Exception
    {
        int length = WBUtils.readInt(istr, "MediaID read length");
        long crc = WBUtils.readInt(istr, "MediaID reads CRC") & MEDIA_CRC_MASK;
        // The writer sets the high bit of the length, so it is masked off here.
        return new MediaID(length & (int) MEDIA_LENGTH_MASK, crc);
    }


   /**
    * Stream out a MediaID.
    *
    * @param  ostr stream
    * @throws Exception   on stream error
    */
    public void objectToStream(final WBOutputStream ostr) throws Exception
    {
        // Sets the high bit of the length on the wire. streamToObject strips it again.
        ostr.writeInt(mediaLength | 0x80000000);
        ostr.writeInt((int) (mediaCRC & MEDIA_CRC_MASK));
    }


   /**
    * Stream in a MediaID.
    *
    * @param  istr    stream
    * @return String  The string
    */
   public String objectToString(final WBInputStream istr)
   {
       StringBuffer buf = new StringBuffer("MediaID: ");
       try
       {
           // Consumes the same eight bytes as streamToObject but only formats them. On a read
           // error the prefix is returned alone.
           int length = (int) (WBUtils.readInt(istr, "MediaID read length") & MEDIA_LENGTH_MASK);
           long crc = WBUtils.readInt(istr, "MediaID reads CRC") & MEDIA_CRC_MASK;
           buf.append("" + length + ", CRC=" + crc);
       }
       catch (Exception ex)
       {
           Debug.exception(this, "objectToString", ex, true);
       }
       return buf.toString();
   }
}
