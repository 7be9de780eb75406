package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.interfaces.UniqueObjectID;
import java.util.HashMap;

/**
 * Maps object ids to the whiteboard's objects. An object without an id gets the next local one.
 */
public class ObjectManager
{
    private HashMap objects = new HashMap();
    private int sequence = 1;

    public synchronized void setObjectInMap(UniqueObjectID object)
    {
        if (object.getObjectID() == null)
            object.setObjectID(new Long(ObjectUID.encodeUID(ObjectUID.LOCAL_SEED, sequence++)));
        objects.put(object.getObjectID(), object);
    }

    /** Maps the object under the id given (a node that came from elsewhere), replacing what had it when replace. */
    public synchronized void setObjectInMap(UniqueObjectID object, Long id, boolean replace)
    {
        object.setObjectID(id);
        if (replace || !objects.containsKey(id))
            objects.put(id, object);
    }

    public synchronized Object getObjectFromMap(Long id)
    {
        return id == null ? null : objects.get(id);
    }

    public synchronized void removeObjectFromMap(Long id)
    {
        objects.remove(id);
    }
}
