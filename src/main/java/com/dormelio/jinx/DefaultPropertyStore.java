package com.dormelio.jinx;

import com.dormelio.util.Debug;
import java.util.ArrayList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A concrete property store implementation that keeps track of the
 * property change listeners registered with it.
 */
public class DefaultPropertyStore
    extends AbstractPropertyStore
{
    /** Utility class for tracking attached listeners. */
    class ListenerInfo {

        /** Property name to which the listener will be applied. */
        public String prop;

        /** Listener for property changes. */
        public PropertyChangeListener listener;

        /**
         * Instance initializer.
         *
         * @param prop property name.
         * @param lst property change listener.
         */
        public ListenerInfo(String prop, PropertyChangeListener lst) {
            this.prop = prop;
            listener = lst;
        }

        /**
         * Instance constructor.
         *
         * @param lst property change listener.
         */
        public ListenerInfo(PropertyChangeListener lst) {
            this.prop = null;
            listener  = lst;
        }

        /** {@inheritDoc} */
        public boolean equals(Object o) {
            // Entries match only when both have no property name or equal names, and the listener
            // is the very same instance: listeners are compared by identity, not equals().
            ListenerInfo other = (ListenerInfo)o;

            if (o == null) {
                return (false);
            }

            // A null name marks an all-properties listener, so the same listener added globally
            // and for one property gives two distinct entries.
            if (prop == null) {
                if (other.prop != null) {
                    return (false);
                }
            } else if (other.prop == null) {
                return (false);
            } else if (!prop.equals(other.prop)) {
                return (false);
            }

            return (listener == other.listener);
        }

        /** {@inheritDoc} */
        public int hashCode() {
            // The identity hash is used to agree with the identity comparison in equals(); the
            // name is folded in only when present, since equals() also ignores names only when
            // both are null.
            int code = System.identityHashCode(listener) + 1;

            if (prop != null) {
                code ^= prop.hashCode();
            }

            return (code);
        }
    }

    /** Listeners added via <code>addPropertyChangeListener()</code>. */
    ArrayList listeners = new ArrayList();

    //-------------------------------------------------------------------------

    /**
     * A constructor that keeps a reference to an existing connection
     * instance.
     *
     * @param connection the connection associated with this store.
     * @param storeType the store type.
     */
    public DefaultPropertyStore(Connection connection, byte storeType) {
        super(connection, storeType, JinxAddress.ALL_GROUPS);
    }

    //-------------------------------------------------------------------------

    /** {@inheritDoc} */
    public void copy(AbstractPropertyStore to) {
        // The list stays locked for the whole loop so an add or remove on this store cannot change
        // it mid-copy. Each entry is replayed onto the target through the matching overload, so
        // per-property listeners stay per-property.
        synchronized (listeners) {
            ListenerInfo info;

            for (int i = 0; i < listeners.size(); i++) {
                info = (ListenerInfo)listeners.get(i);

                if (info.prop == null) {
                    to.addPropertyChangeListener(info.listener);
                } else {
                    to.addPropertyChangeListener(info.prop, info.listener);
                }
            }
        }

        // Listeners are attached to the target before the base class copies its own state.
        super.copy(to);
    }

    /**
     * Does nothing; this store does not fire property change events.
     *
     * @param e the event to be fired.
     */
    protected void firePropertyChange(PropertyChangeEvent e) {
    }

    //-------------------------------------------------------------------------

    /**
     * Register the specified listener so that it receives notification of
     * all changes to any property in this store.
     *
     * @param lst the change listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener lst) {
        if (DebugFlags.PROPERTIES.show()) {
            Debug.message(this, "addPropertyChangeListener",
                          "added listener " + lst);
        }

        synchronized (listeners) {
            // No duplicate check: adding the same listener twice gives two entries, and each
            // remove call drops only the first match.
            listeners.add(new ListenerInfo(lst));
        }
    }

    /**
     * Register the specified listener so that it receives notification of
     * changes to only the specified property.
     *
     * @param prop the name of the property for which notifications are
     *        desired.
     * @param lst the change listener.
     */
    public void addPropertyChangeListener(String prop, PropertyChangeListener lst) {
        if (DebugFlags.PROPERTIES.show()) {
            Debug.message(this, "addPropertyChangeListener",
                          "added listener for " + prop + ": " + lst);
        }

        synchronized (listeners) {
            listeners.add(new ListenerInfo(prop, lst));
        }
    }

    /**
     * Un-register the specified listener so that it no longer receives
     * notification of all changes to any property in this store.
     *
     * @param lst the change listener.
     */
    public void removePropertyChangeListener(PropertyChangeListener lst) {
        if (DebugFlags.PROPERTIES.show()) {
            Debug.message(this, "removePropertyChangeListener",
                          "removed listener " + lst);
        }

        synchronized (listeners) {
            // Matches only an all-properties entry; a registration made with a property name is
            // not removed by this call.
            listeners.remove(new ListenerInfo(lst));
        }
    }

    /**
     * Un-register the specified listener so that it no longer receives
     * notification of changes to only the specified property.
     *
     * @param prop the name of the property for which notifications are
     *        no longer desired.
     * @param lst the change listener.
     */
    public void removePropertyChangeListener(String             prop,
                                             PropertyChangeListener lst) {
        if (DebugFlags.PROPERTIES.show()) {
            Debug.message(this, "removePropertyChangeListener",
                          "removed listener for " + prop + ": " + lst);
        }

        synchronized (listeners) {
            // Matches by exact property name and the same listener instance; an all-properties
            // registration of the same listener is left in place.
            listeners.remove(new ListenerInfo(prop, lst));
        }
    }
}
