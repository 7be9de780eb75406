/*
 * Adds listener registration to AbstractPropertyStore and routes each change it fires through a
 * CPropertyChangeSupport. Listeners can register for all properties or for one property name.
 */
package com.dormelio.jinx;

import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
  * propertyStore an observable propertystore, overrides firePropertyChange
  * to add change listener notification
  *
  */
public class PropertyStore extends AbstractPropertyStore {

    /**
     * Created with this store as its argument, one per store.
     */
    private CPropertyChangeSupport changeSupport = new CPropertyChangeSupport(this);

    public PropertyStore(Connection connection) {
        super(connection);
    }

    public PropertyStore(Connection connection, byte scope, short addr) {
        super(connection, scope, addr);
    }

    public void addPropertyChangeListener(PropertyChangeListener lst) {
        changeSupport.addPropertyChangeListener(lst);
    }

    public void addPropertyChangeListener(String prop, PropertyChangeListener lst) {
        changeSupport.addPropertyChangeListener(prop, lst);
    }

    public void removePropertyChangeListener(PropertyChangeListener lst) {
        changeSupport.removePropertyChangeListener(lst);
    }

    public void removePropertyChangeListener(String prop, PropertyChangeListener lst) {
        changeSupport.removePropertyChangeListener(prop, lst);
    }

    /**
     * Property.set calls this only after the access check passes and the new value is stored. When
     * the PROPERTIES debug flag is on, the change is logged with its old and new values before it
     * is dispatched.
     */
    protected void firePropertyChange(PropertyChangeEvent e) {
	if (DebugFlags.PROPERTIES.show()) {
	    Debug.message(this, "firePropertyChange" + dbWhich,
		"firing " + e.getPropertyName() + ": "
		+ e.getOldValue() + " -> "
		+ e.getNewValue());
	}
        changeSupport.firePropertyChange(e);
    }
}
