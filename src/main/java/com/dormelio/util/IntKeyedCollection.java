package com.dormelio.util;

import java.util.Collection;
import java.util.Iterator;

import java.lang.reflect.Array;

/**
 * A <tt>HashMap</tt> like collection for use with keyed objects (implementors
 * of <tt>IntKeyedCollection.Element</tt>).  The keys are integers that
 * identify elements in the list, <I>but the integer is not the actual
 * location of the item in the collection</I>.  Elements are kept sorted by
 * key and looked up with a binary search.
 *
 * <P>It implements the basic <tt>Collection</tt> operations to the point that
 * it can be passed in or returned where an <tt>Collection</tt> is
 * required.</P>
 *
 * <P>Set-based collection operations like <tt>addAll</tt>, etc. are implemented
 * by iterating over the elements of the input collection.</P>
 */
public final class
IntKeyedCollection
    implements Cloneable, Collection
{
    //  Constants:

    /** Default container allocation. */
    private static final int DFT_CAPACITY = 16;

    //  Interfaces:

    /**
     * A collection element must implement this interface.  It defines what
     * is required of each element in the collection -- that it has a key
     * based on an integer.
     */
    public static interface
    Element
    {
        /**
         * Returns an integer based key for the collection element.
         *
         * @return  key value for element.
         */
        public int getKey();
    }

    //  Instance variables:

    /** Number of elements used in the collection. */
    int nUsed = 0;

    /** Container for elements. */
    Element[] data = null;

    //  Constructors:

    /**
     * Default constructor.  This constructs an empty collection.
     */
    public
    IntKeyedCollection()
    {
        //  Nothing specifically needs to be set to 0 or null...
    }

    /**
     * Specialized constructor.  This constructs an empty collection with the
     * given starting <I>capacity</I> for elements.
     *
     * @param   capacity    the starting capacity.
     */
    public
    IntKeyedCollection(int capacity)
    {
        reserve(capacity);
    }

    /**
     * Returns a duplicate of this object.  This is a shallow clone; elements
     * within this collection are not re-cloned.  <I>Only the storage within the
     * collection itself is duplicated.</I>
     *
     * @return  <tt>this</tt> collection's double.
     *
     * @see     Object#clone()
     */
    public Object
    clone()
    {
        IntKeyedCollection doppleganger = null;

        //  Copy this, then copy the contents and return the result:
        try {
            doppleganger = (IntKeyedCollection) super.clone();

            if (data != null) {
                int newLen = data.length;

                // The copy gets room for at least one more element. For example, a full array of
                // 16 becomes 17.
                if (newLen < (nUsed + 1)) {
                    newLen = nUsed + 1;
                }

                //  Give the copy its own storage:
                doppleganger.data = null;
                // The clone's data is nulled first because super.clone() shares the array. With a
                // non-null data, reserve would keep or copy from the shared array instead of
                // allocating fresh storage.
                doppleganger.reserve(newLen);
                System.arraycopy(data, 0, doppleganger.data, 0, nUsed);
            }
        } catch (CloneNotSupportedException e) {
        }

        return doppleganger;
    }

    /**
     * Returns the number of elements in the collection.  Implements
     * <tt>Collection</tt>.
     *
     * @return  number of elements in the list.
     */
    public int
    size()
    {
        return nUsed;
    }

    /**
     * Returns true if the collection is empty.  Implements <tt>Collection</tt>.
     *
     * @return  true if collection is empty.
     */
    public boolean
    isEmpty()
    {
        return nUsed == 0;
    }

    /**
     * Returns the number of elements the collection can accept before needing
     * to realloc the container.
     *
     * @return  capacity before growth.
     */
    public int
    capacity()
    {
        return (data == null) ? 0 : data.length;
    }

    /**
     * Obtain the item at a specific index.
     *
     * @param   ix      index to obtain, >= 0.
     */
    public Object
    elementAt(int ix)
    {
        // ix is not checked against size(). Slots from size() to capacity()-1 hold null.
        return data[ix];
    }

    //---------------------------------------------------------
    // Collection support:
    //---------------------------------------------------------

    /**
     * Returns an iterator of the collection.  This iterator is of the
     * single-use sort and does not provide <tt>Remove</tt> capabilities.
     *
     * @return  iterator over collection elements.
     *
     * @see     Iterator#remove()
     */
    public Iterator
    iterator()
    {
        return new Iterator() {
            private int pos = 0;

            public boolean
            hasNext()
            {
                // Positions are read live, so an add or remove during iteration can skip or repeat
                // elements.
                return pos < nUsed;
            }

            public Object
            next()
            {
                if (pos >= nUsed) {
                    throw new RuntimeException("Element " + pos + " / " +
                        nUsed);
                }

                return data[pos++];
            }

            public void
            remove()
            {
                throw new java.lang.UnsupportedOperationException();
            }
        };
    }

    /**
     * Changes the number of elements that can be placed in the collection
     * before size must be increased.  A capacity not larger than the current
     * one leaves the container unchanged.
     *
     * @param   capacity    the number of elements that should fit before
     *      resize.
     */
    public void
    reserve(int capacity)
    {
        //  Allocate container for this capacity:
        if ((data == null) || (capacity > data.length)) {
            // Only the first nUsed elements are copied. A negative capacity throws
            // NegativeArraySizeException.
            Element[] tmp = new Element[capacity];

            if (data != null) {
                System.arraycopy(data, 0, tmp, 0, nUsed);
            }

            data = tmp;
        }
    }

    /**
     * Returns the element identified by the given key if it exists in the
     * collection.
     *
     * @param   key     key of the element to find.
     *
     * @return  the element, or <tt>null</tt> if it does not exist in the
     *          collection.
     */
    public Object
    get(int key)
    {
        int pos = locate(key);

        if (pos >= nUsed) {
            return null;
        }

        Element e = data[pos];

        // locate may return the slot of the next larger key, so the key is checked again.
        return (e.getKey() == key) ? e : null;
    }

    /**
     * Returns true if an element with the object's key is in this list.
     *
     * @param   obj     object to test for it's presence in the collection.
     *
     * @return  true if object exists in this collection.
     */
    public boolean
    contains(Object obj)
    {
        // Only keys are compared: a different object with the same key counts as present. A
        // non-Element argument throws ClassCastException.
        int key = ((Element) obj).getKey();
        int pos = locate(key);

        if (pos >= nUsed) {
            return false;
        }

        return (data[pos].getKey() == key);
    }

    /**
     * Returns true if all elements of the given collection are in this list.
     * Implements <tt>Collection</tt>.
     *
     * @param   col     collection to test against this collection.
     *
     * @return  true if all elements in the input are within this collection.
     */
    public boolean
    containsAll(Collection col)
    {
        //  Each element in the input collection must be found in this
        //  collection.
        if (col == null) {
            // A null collection is treated as empty, so the result is true.
            return true;
        } else {
            Iterator it = col.iterator();

            do {
                if (!it.hasNext()) {
                    return true;
                }

                if (!contains(it.next())) {
                    return false;
                }
            } while (true);
        }
    }

    /**
     * Adds the given object to the collection, replacing any element with the
     * same key.  Implements <tt>Collection</tt>.
     *
     * @param   obj     object to add to the collection.
     *
     * @return  <tt>true</tt> if the collection changed, <tt>false</tt> if
     *      <I>obj</I> was already in the collection.
     */
    public boolean
    add(Object obj)
    {
        Element e = (Element) obj;

        if (data == null) {
            reserve(DFT_CAPACITY);
        }

        //  Find element key in the list and if it exists replace.  If it
        //  doesn't insert at the proper location:
        int pos = locate(e.getKey());

        if ((pos < nUsed) && (data[pos].getKey() == e.getKey())) {
            // The same instance gives no change. A different object with the same key replaces the
            // stored one and counts as a change.
            if (data[pos] == e) {
                return false;
            }

            data[pos] = e;

            return true;
        }

        //  Expand storage if there's no more room.  Then insert at the proper
        //  size position:
        if (nUsed >= data.length) {
            // Capacity doubles, for example from 16 to 32 when full. A zero-length array, from
            // reserve(0), grows straight to DFT_CAPACITY.
            reserve((nUsed > 0) ? (nUsed * 2) : DFT_CAPACITY);
        }

        // For keys [2,5,9], adding 7 gives pos 2, so 9 slides to index 3 before 7 is stored.
        if (pos < nUsed) {
            //  Slide elements up by one:
            System.arraycopy(data, pos, data, pos + 1, nUsed - pos);
        }

        data[pos] = e;
        nUsed++;

        return true;
    }

    /**
     * Adds the non-<tt>null</tt> elements of the given collection to the list.
     * This may cause the list to grow.  Implements <tt>Collection</tt>.  A
     * return result of <tt>false</tt> implies that no changes were made to
     * this collection -- the input elements were all already contained in this
     * collection.
     *
     * @param   col     add all elements from this collection to the list.
     *
     * @return  <tt>true</tt> if this collection actually changed.
     */
    public boolean
    addAll(Collection col)
    {
        if (col == null) {
            return false;
        }

        //  Add each element of the input collection one at a time.
        boolean changed = false;
        Iterator it = col.iterator();

        while (it.hasNext()) {
            Object cur = it.next();

            // Null elements are skipped. For the rest, add replaces by key.
            if ((cur != null) && add(cur)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Removes the object with a given key from the collection, if it exists.
     *
     * @param   key     id of object to remove.
     *
     * @return  <tt>true</tt> if the object was removed, <tt>false</tt> if it
     *      was not found in the collection.
     */
    public boolean
    remove(int key)
    {
        //  Simple retrieve...
        int pos = locate(key);

        if (pos >= nUsed) {
            return false;
        }

        if (data[pos].getKey() != key) {
            return false;
        }

        //  The element is in this list at the position where it should be.
        //  Remove it...
        removeAt(pos);

        return true;
    }

    /**
     * Removes the element with the given object's key from the collection.
     * Implements <tt>Collection</tt>.
     *
     * @param   obj     object to remove from the collection.
     *
     * @return  <tt>true</tt> if the object was removed from the collection,
     *      <tt>false</tt> if <I>obj</I> was <tt>null</tt> or was not in the
     *      collection.
     */
    public boolean
    remove(Object obj)
    {
        return (obj == null) ? false : remove(((Element) obj).getKey());
    }

    /**
     * Removes all Objects from this collection.
     */
    public void
    clear()
    {
        for (int ix = 0; ix < nUsed; ix++) {
            data[ix] = null;
        }

        nUsed = 0;
    }

    /**
     * Removes all elements of this collection that are contained in the given
     * collection (<tt>set difference</tt>).  This may cause the list to
     * shrink.  Implements <tt>Collection</tt>.  A return result of
     * <tt>false</tt> implies that no changes were made to this collection.
     *
     * @param   col     remove all elements of this collection in common with
     *      the input.
     *
     * @return  <tt>true</tt> if this collection actually changed.
     */
    public boolean
    removeAll(Collection col)
    {
        if (col == null) {
            return false;
        }

        //  Remove each element of the input collection one at a time.
        boolean changed = false;
        Iterator it = col.iterator();

        while (it.hasNext()) {
            Object cur = it.next();

            if ((cur != null) && remove(cur)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Removes all elements of this collection that are <I>not</I> contained in
     * the given collection (<tt>intersection</tt>).  This may cause the list to
     * shrink.  Implements <tt>Collection</tt>.  A return result of
     * <tt>false</tt> implies that no changes were made to this collection.
     *
     * @param   col     all elements in this collection not in <I>col</I> will
     *      be removed.
     *
     * @return  <tt>true</tt> if this collection actually changed.
     */
    public boolean
    retainAll(Collection col)
    {
        // A null collection is treated as empty, so everything is removed.
        if (col == null) {
            //  This is the easy case, as we just remove all...
            boolean wasEmpty = nUsed == 0;
            clear();

            return !wasEmpty;
        } else {
            boolean changed = false;

            //  Scan from the last element down, removing stuff not in the
            //  retainer set:
            for (int ix = nUsed - 1; ix >= 0; ix--) {
                // The scan runs downward so that removeAt's shift moves only elements already
                // checked. Membership uses col's own contains.
                if (!col.contains(data[ix])) {
                    removeAt(ix);
                    changed = true;
                }
            }

            return changed;
        }
    }

    /**
     * Returns a simple array holding a copy of the elements in this collection.
     * This implementation creates a new array and copies the elements into it.
     * Implements <tt>Collection</tt>.
     *
     * @return  array of length <tt>size()</tt> holding pointers to the elements
     *      in this collection.
     */
    public Object[]
    toArray()
    {
        // The returned array's runtime type is Element[], not Object[].
        Object[] result = new Element[nUsed];

        if (data != null) {
            System.arraycopy(data, 0, result, 0, nUsed);
        }

        return result;
    }

    /**
     * Returns a typed array holding a copy of the elements in this collection.
     * This implementation creates a new array of the same type as the output
     * if needed and copies the elements into it.  Implements
     * <tt>Collection</tt>.
     *
     * @param   output  a pre-allocated array.
     *
     * @return  array holding pointers to the elements in this collection.
     */
    public Object[]
    toArray(Object[] output)
    {
        Object[] result;

        if (output.length >= nUsed) {
            result = output;

            // The null after the last element marks the end when the caller's array is larger.
            if (result.length > nUsed) {
                result[nUsed] = null;
            }
        } else {
            //  Allocate output array of specified type:
            Class cls = output.getClass().getComponentType();
            // The new array is exactly nUsed long, with the same component type as output.
            result = (Object[]) Array.newInstance(cls, nUsed);
        }

        if (data != null) {
            System.arraycopy(data, 0, result, 0, nUsed);
        }

        return result;
    }

    //---------------------------------------------------------
    // Misc:
    //---------------------------------------------------------

    /**
     * Returns a printable representation of this list.
     *
     * @return  a human readable string.
     */
    public String
    toString()
    {
        StringBuffer result = new StringBuffer(1024);

        //  For each item append its key and value to the result:
        for (int ix = 0; ix < nUsed; ix++) {
            if (result.length() > 0) {
                result.append(",");
            }

            // The output lists elements in key order, for example "[3=a,7=b]".
            result.append(data[ix].getKey() + "=" + data[ix].toString());
        }

        return "[" + result.toString() + "]";
    }

    //---------------------------------------------------------
    // Internal Container Manipulation:
    //---------------------------------------------------------

    /**
     * Removes an object within the collection.  This method exists mainly for
     * internal use cases that involve traversals.  The item is assumed to exist
     * at the specified position within the collection.
     *
     * @param   pos     position of item to remove, >= 0.
     */
    protected void
    removeAt(int pos)
    {
        //  Reduce the number used and shift elements as needed into the
        //  element gap:
        nUsed--;
        // nUsed is decremented first, so it now indexes the last old element. With nUsed 4 and pos
        // 1, data[2..3] moves to [1..2] and data[3] is cleared.
        data[pos] = null;

        if (pos < nUsed) {
            //  Slide elements down by one to fill the block:
            System.arraycopy(data, pos + 1, data, pos, nUsed - pos);
            data[nUsed] = null;
        }
    }

    /**
     * Returns the location where a key would be inserted, or exists in the
     * collection.
     *
     * @param   key     key of item to find.
     *
     * @return  position of item having key.
     */
    private int
    locate(int key)
    {
        //  Position of element with given int key.  Since the container is
        //  kept sorted by key, a binary search finds it.  The value returned
        //  is either the position of the key in the container, or the
        //  position where the key should be added:
        int lo = 0;
        // Invariant: data[0..nUsed) holds unique keys in strictly ascending order, and slots from
        // nUsed up are null. locate, add and removeAt all depend on this.
        int hi = nUsed - 1;

        // The result is the key's index, or where it would be inserted. For keys [2,5,9], key 7
        // gives 2 and key 12 gives 3 (== nUsed). An empty collection gives 0.
        while (hi >= lo) {
            // lo + (hi - lo) / 2 cannot overflow the way lo + hi could.
            int mid = lo + ((hi - lo) / 2);
            int cur = data[mid].getKey();

            if (cur == key) {
                return mid;
            } else if (cur < key) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }

        //  Reached the end of the search -- lo will be the correct
        //  insertion or access point:
        return lo;
    }
}
