package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.util.Debug;

import java.io.IOException;

/**
 * An ObjectUID provides a system wide unique ID for any WhiteboardObject.
 * <p>
 * In order to guarantee a system wide ID, the UID construction depends on the
 * clientId being assigned <b>before</b> the sequence is assigned.
 * </p>
 * 
 */
public class ObjectUID {

    /** Sequence number of this object */
    private int objectSequence;

    /** Identifies the client that created this object */
    private short clientId;

    /**
     * Cached result of getUID(); both setters reset it to null so the next getUID() rebuilds it
     * from the current fields.
     */
    private Long uid = null;

    /**
     * A bit mask to decode the objectSequence from the UID.
     * 
     */
    public static final int SEQUENCE_MASK = 0x3FFFFFFF;

    /**
     * masks the clientId from the 32 bit client seed method.
     * 
     */
    public static final short SEED_MASK = 0x3FFF;

    /**
     * special clientId local to this drawing pad.
     * 
     */
    public static final short LOCAL_SEED = 0x0;

    /**
     * Constructs an ObjectUID.
     * 
     */
    public ObjectUID() {
    }

    /**
     * Constructs an ObjectUID with its value.
     * 
     * @param seq a 32 bit sequence attribute.
     * @param clientSeed clientSeed that identifies the client.
     */
    public ObjectUID(int seq, short clientSeed) {
        setSequence(seq);
        setClientId(clientSeed);
    }

    /**
     * Returns the clientId used in this ObjectUID.
     * 
     * @return the client seed at construction.
     */
    public short getClientId() {
        return clientId;
    }

    /**
     * Sets the clientId used in this ObjectUID.
     * 
     * @param clientSeed an attribute identifying the client.
     */
    public void setClientId(short clientSeed) {
        clientId = clientSeed;
        uid = null;
    }

    /**
     * Returns the 32 bit sequence ID.
     * 
     * @return the sequence number.
     */
    public int getSequenceId() {
        return objectSequence;
    }

    /**
     * Sets the 32 bit sequence number;
     * 
     * @param seq a 32 attribute of sequence associated with this ObjectUID.
     */
    public void setSequence(int seq) {
        objectSequence = seq;
        uid = null;
    }

    /**
     * Returns the 64 bit UID created out of the clientId in the upper 32 bits
     * and the sequence number in the lower 30 bits.
     * 
     * @return the 64 bit value representing a UID for WBO.
     */
    public Long getUID() {
        if (uid == null) {
            // Built lazily on first use and then reused until clientId or the sequence changes.
            uid = new Long(encodeUID(clientId, objectSequence));
        }
        return uid;
    }

    /**
     * Return just the Objects sequence number. Use for sorts by sequence.
     * 
     * @param objectId a 64 bit UID containing a ClientId and sequence.
     * @return the sequence portion of the UID.
     */
    public static int decodeSequence(long objectId) {
        // Keeps only the low 30 bits, so bits 30 and 31 of the low word are dropped, e.g.
        // 0x0000000540000007 decodes to sequence 7.
        return (int) (objectId & SEQUENCE_MASK);
    }

    /**
     * Return just the object's sequence number. Use for sorts by sequence.
     * 
     * @param objectId a 64 bit UID containing a ClientId and sequence.
     * @return the sequence portion of the UID, or -1 for a null id.
     */
    public static int decodeSequence(Long objectId) {
        if (objectId == null) {
            return -1;
        } else {
            return decodeSequence(objectId.longValue());
        }
    }

    /**
     * Return just the object's clientId number, masked to 14 bits.
     * 
     * @param objectId a 64 bit UID containing a ClientId and sequence.
     * @return the clientId portion of the UID.
     */
    public static short decodeClientId(long objectId) {
        // A negative id is only logged; the client part is still decoded and returned.
        if (objectId < 0L) {
            Debug.error(" decodeSeed of negative id: " + objectId);
        }
        // Shifts the client part down and keeps 14 bits, e.g. 0x0000000500000007 gives 5; the
        // result is never negative.
        return (short) ((int) ((objectId >> 32) & SEED_MASK));
    }

    /**
     * Return just the object's ClientId number, masked to 14 bits.
     * 
     * @param objectId a 64 bit UID containing a ClientId and sequence.
     * @return the clientId portion of the UID, or -1 for a null id.
     */
    public static short decodeClientId(Long objectId) {
        if (objectId == null) {
            return -1;
        } else {
            return decodeClientId(objectId.longValue());
        }
    }

    /**
     * Encodes a clientId and a sequence into a UID.
     * 
     * @param clientId value identifying the client, placed in the upper 32
     * bits of the UID.
     * @param objectID the sequence, of which the lower 30 bits are used.
     * @return a UID composed from the two.
     * 
     */
    public static long encodeUID(short clientId, int objectID) {
        // The sequence is masked to 30 bits so the addition cannot carry into the client part,
        // e.g. encodeUID(3, 0x40000001) is 0x0000000300000001. A negative clientId is
        // sign-extended and gives a negative UID.
        return (((long) clientId << 32) + (SEQUENCE_MASK & objectID));
    }

    /**
     * Returns an object UID read out of the istream, or null for the null UID.
     * 
     */
    public static Long objectUIDFromStream(WBInputStream istr)
            throws IOException {
        // Stays -1 if the address lookup below throws, and is still passed to conferenceToLocal.
        short receivedClient = -1;
        /* a streamed UID is a 16 bit clientId followed by a 32 bit sequence */
        short clientId = WBUtils.readShort(istr, "ObjUID clientId from stream");
        int sequence = WBUtils.readInt(istr, "ObjUID sequence from stream");

        // Client 0 with sequence 0 is the null UID that objectUIDToStream writes for null.
        if (clientId != 0 || sequence != 0) {
            // We use the address from which this object arrived.
            try {
                // Falls back to this client's own address when the stream carries no sender
                // address.
                receivedClient = istr.getAddress() == null ? istr.getContext()
                        .getIDProcessor().getMyAddress().shortValue() : istr
                        .getAddress().shortValue();
            } catch (Exception ex) {
                Debug.exception(ObjectUID.class,
                        "objectUIDFromStream",
                        ex,
                        true,
                        "Cannot get address");
            }
            // The streamed clientId is mapped through conferenceToLocal, so the returned client
            // part can differ from the one written.
            return new Long(encodeUID((istr.getContext()
                    .getIDProcessor().conferenceToLocal(clientId,
                            receivedClient)), sequence));
        } else {
            return null;
        }
    }

    /**
     * Returns an object UID read out of the istream, or null for the null UID.
     * 
     */
    public static Long longObjectUIDFromStream(WBInputStream istr)
            throws IOException {
        short receivedClient = -1;
        /* remember that a streamed UID is just two 32bit pieced together */
        int clientId = WBUtils.readInt(istr, "ObjUID clientId from stream");
        int sequence = WBUtils.readInt(istr, "ObjUID sequence from stream");

        if (clientId == 0 && sequence == 0) {
            return null;
        }
        // With the top bit set, the 32-bit client field is kept as is, untranslated, and the
        // result is negative, e.g. 0x80000001 with sequence 5 gives 0x8000000100000005.
        if ((clientId & 0x80000000) != 0) {
            long clid = (long) clientId;
            return new Long((clid << 32) | (sequence & 0xffffffffL));
        }

        // We use the address from which this object arrived.
        try {
            receivedClient = istr.getAddress() == null ? istr.getContext()
                    .getIDProcessor().getMyAddress().shortValue() : istr
                    .getAddress().shortValue();
        } catch (Exception ex) {
            Debug.exception(ObjectUID.class,
                    "objectUIDFromStream",
                    ex,
                    true,
                    "Cannot get address");
        }
        // Only the low 16 bits of the int clientId are passed on for translation.
        return new Long(encodeUID((istr.getContext().getIDProcessor()
                .conferenceToLocal((short) clientId, receivedClient)), sequence));
    }

    /**
     * Writes an object UID to an output stream.
     * 
     * @param uid Reference to be written on output stream.
     * @param ostr WBOutputStream to receive objectUID.
     * @throws IOException if problem writing on stream.
     */
    public static void objectUIDToStream(Long uid, WBOutputStream ostr)
            throws IOException {
        /* a streamed UID is a 16 bit clientId followed by a 32 bit sequence */
        if (uid == null) {// Special case of null uid
            // Six zero bytes, which objectUIDFromStream reads back as null.
            ostr.writeShort(0);
            ostr.writeInt(0);
        } else {
            // Only the 14-bit client part and 30-bit sequence are written; any higher bits are
            // lost.
            ostr.writeShort(decodeClientId(uid));
            // We just write the sequence part
            ostr.writeInt(decodeSequence(uid));
        }
    }

    /**
     * Writes an object UID to an output stream.
     * 
     * @param uid Reference to be written on output stream.
     * @param ostr WBOutputStream to receive objectUID.
     * @throws IOException if problem writing on stream.
     */
    public static void longObjectUIDToStream(Long uid, WBOutputStream ostr)
            throws IOException {
        /* remember that a streamed UID is just two 32bit pieced together */
        if (uid == null) {// Special case of null uid
            ostr.writeInt(0);
            ostr.writeInt(0);
        } else {
            // The written client part is at most 0x3FFF, so this writer never sets the top bit
            // that longObjectUIDFromStream checks for.
            ostr.writeInt(decodeClientId(uid));
            // We just write the sequence part
            ostr.writeInt(decodeSequence(uid));
        }
    }

    /**
     * Tests whether the given node belongs to me or another client in the
     * conference.
     * <p>
     * This might be called by a caller trying to decide if the specified node
     * was on local or remote conference.
     * </p>
     * @return true if am owner.
     */
    public static boolean isMyNode(WBNode node) {
        // A node counts as mine when its client part is 0, the LOCAL_SEED value.
        return decodeClientId(node.getObjectID()) == LOCAL_SEED;
    }

    /**
     * Returns a 32 bit hash value of the ObjectUID.
     * <p>
     * For distributing ObjectUID keyed nodes into hash generated callbacks.
     * </p>
     * @return a hash result of all 64 bits of uid.
     */
    public static int objectUIDHash(Long uid) {
        // uid must not be null. Each of the 8 bytes, lowest first, is mixed in, then a final
        // mixing spreads the bits. Bytes are signed, so values of 0x80 and up add negative
        // amounts.
        long hash = 0;
        long val = uid.longValue();
        for (int x = 0; x < 8; x++) {
            byte i = (byte) (val & 0xff);
            val = val >>> 8;
            hash += i;
            hash += (hash << 10);
            hash ^= (hash >> 6);
        }
        hash += (hash << 3);
        hash ^= (hash >> 11);
        hash += (hash << 15);
        // The int cast keeps the low 32 bits of the hash.
        return (int) (hash & 0xffffffff);
    }

}
