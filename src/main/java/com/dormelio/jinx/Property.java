/*
 * Holds one named value for a property store, with an optional id that marks it as shared and an
 * optional access controller. Set consults the controller, stores the new value and then asks the
 * store to fire the change event.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;

class Property implements Cloneable {
    public static final short NullID = -1;

    private short id = NullID; //local property (no shared id)
    private String name = null;
    private PropertyAccessController access = null;
    private Object value = null;

    Property(String name, Object value, short id) {
        this.name = name;
        this.value = value;
        this.id = id;
    }

    public Property(String name, Object value) {
        this(name, value, NullID);
    }

    /**
     * With no controller every change is allowed. A refused change returns false and leaves the
     * value untouched. The event is built first, so it carries the value held before the update.
     */
    public boolean set(AbstractPropertyStore store, short who, Object newValue) {
	Object old = value;
	PropertyChangeEvent evt = new PropertyChangeEvent(store, name, old, newValue);

	// first, see if property may change
	if ((access != null) && !access.propertyChangeAllowed(who, evt))
	    // illegal operation
	    return false;

        // update value
	if (id > 0) {              // shared property must be serializable
	    // For an id above zero the cast throws ClassCastException on a value that is not
	    // Serializable, before the value is replaced or any event fires.
	    Serializable s = (Serializable) newValue;
	    value  = s;
	    store.firePropertyChange(evt);
	} else {                   // local property
	    value = newValue;
	    store.firePropertyChange(evt);
	}

	return true;
    }

    public boolean isShared() {
        return (id != NullID);
    }

    public String getName() {
        return name;
    }

    public short getID() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    public void setAccessController(PropertyAccessController ctl) {
        access = ctl;
    }

    /**
     * Object.clone gives a shallow copy, so the clone shares the name, value and controller
     * objects.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (Exception ex) {
            Debug.exception(this, "clone", ex, true);
        }

        return null;
    }
}
