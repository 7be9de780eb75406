package com.dormelio.jinx;

import com.dormelio.util.Debug;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A store of named properties. A property is local, or shared: a shared
 * property carries an ID given by the server, and a change to it is sent to
 * the server through a {@link PropertyChangeSet} and applied on every
 * client. A store has a scope (0 client, 1 conference, 2 group) and an owner
 * (the client address or group ID), which are written with every shared
 * change. Subclasses deliver the change events.
 */
public abstract class AbstractPropertyStore
{
    /** The next ID handed out by {@link #declareSharedProperty}. */
    private static short nextID = 1;

    /** The connection the shared properties are sent through; may be null. */
    private Connection connection;

    /** The scope of this store: 0 client, 1 conference, 2 group. */
    private byte scope;

    /** The owner of this store: client address or group ID. */
    private short owner;

    /** The properties by name. */
    private HashMap props = new HashMap();

    /** The shared properties by ID. */
    private HashMap byID = new HashMap();

    /** The default values of the shared properties by name. */
    private HashMap defaults = new HashMap();

    /** Text naming this store in debug messages. */
    protected String dbWhich;

    /**
     * Create a conference-scope store.
     *
     * @param connection the connection for shared properties; may be null.
     */
    public AbstractPropertyStore(Connection connection) {
        this(connection, ControlProtocol.GLOBAL_SCOPE, JinxAddress.NULL_ADDRESS);
    }

    /**
     * Create a store of the given scope and owner.
     *
     * @param connection the connection for shared properties; may be null.
     * @param scope the scope: 0 client, 1 conference, 2 group.
     * @param addr the owner: client address or group ID.
     */
    public AbstractPropertyStore(Connection connection, byte scope,
            short addr) {
        this.connection = connection;
        this.scope = scope;
        this.owner = addr;
        dbWhich = "[" + scope + ":" + addr + "]";
    }

    /**
     * @return the connection of this store; may be null.
     */
    public Connection getConnection() {
        return connection;
    }

    //-------------------------------------------------------------------------
    //  Listeners
    //-------------------------------------------------------------------------

    /**
     * Deliver a change event to the listeners of this store.
     *
     * @param e the change.
     */
    protected abstract void firePropertyChange(PropertyChangeEvent e);

    /**
     * Register a listener for changes of any property.
     *
     * @param lst the listener.
     */
    public abstract void addPropertyChangeListener(PropertyChangeListener lst);

    /**
     * Register a listener for changes of one property.
     *
     * @param prop the property name.
     * @param lst the listener.
     */
    public abstract void addPropertyChangeListener(String prop,
            PropertyChangeListener lst);

    /**
     * Remove a listener for changes of any property.
     *
     * @param lst the listener.
     */
    public abstract void removePropertyChangeListener(
            PropertyChangeListener lst);

    /**
     * Remove a listener for changes of one property.
     *
     * @param prop the property name.
     * @param lst the listener.
     */
    public abstract void removePropertyChangeListener(String prop,
            PropertyChangeListener lst);

    //-------------------------------------------------------------------------
    //  Definitions
    //-------------------------------------------------------------------------

    /**
     * @param name the property name.
     * @return <code>true</code> if the store holds the property.
     */
    public boolean contains(String name) {
        synchronized (props) {
            return props.containsKey(name);
        }
    }

    /**
     * @param name the property name.
     * @return <code>true</code> if the property is shared.
     */
    public boolean isShared(String name) {
        Property p = find(name);
        return (p != null) && p.isShared();
    }

    /**
     * Declare a new shared property, giving it a new ID.
     *
     * @param name the property name.
     * @param dft the default value.
     * @return the ID of the property.
     */
    short declareSharedProperty(String name, Serializable dft) {
        short id;

        synchronized (AbstractPropertyStore.class) {
            id = nextID++;
        }
        defineSharedProperty(name, id, dft);
        return id;
    }

    /**
     * Define a shared property with the ID given by the server. A property
     * of that name held before is replaced; listeners hear of the value.
     *
     * @param name the property name.
     * @param id the property ID.
     * @param value the value.
     */
    void defineSharedProperty(String name, short id, Serializable value) {
        Property p = new Property(name, value, id);
        Property old;

        synchronized (props) {
            old = (Property) props.put(name, p);
            if (old != null && old.isShared()) {
                byID.remove(ShortList.get(old.getID()));
            }
            byID.put(ShortList.get(id), p);
            defaults.put(name, value);
        }

        Object was = (old == null) ? null : old.getValue();

        if (!same(was, value)) {
            firePropertyChange(new PropertyChangeEvent(this, name, was, value));
        }
    }

    /**
     * Set the access controller of a property.
     *
     * @param name the property name.
     * @param ctl the controller.
     */
    public void setAccessController(String name, PropertyAccessController ctl) {
        Property p = find(name);

        if (p != null) {
            p.setAccessController(ctl);
        }
    }

    /**
     * Copy the properties of this store that the target lacks into the
     * target.
     *
     * @param to the target store.
     */
    public void copy(AbstractPropertyStore to) {
        ArrayList list;

        synchronized (props) {
            list = new ArrayList(props.values());
        }

        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Property p = (Property) i.next();

            synchronized (to.props) {
                Property has = (Property) to.props.get(p.getName());

                if (has != null && has.getID() == p.getID()) {
                    continue;
                }
                Property c = (Property) p.clone();

                to.props.put(p.getName(), c);
                if (has != null && has.isShared()) {
                    to.byID.remove(ShortList.get(has.getID()));
                }
                if (c.isShared()) {
                    to.byID.put(ShortList.get(c.getID()), c);
                    Object dft = defaults.get(p.getName());
                    to.defaults.put(p.getName(),
                            (dft != null) ? dft : p.getValue());
                }
            }
        }
    }

    /**
     * Set every shared property back to its default value.
     */
    void resetProperties() {
        ArrayList list;

        synchronized (props) {
            list = new ArrayList(byID.values());
        }

        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Property p = (Property) i.next();
            Object dft;

            synchronized (props) {
                dft = defaults.get(p.getName());
            }

            if (!same(p.getValue(), dft)) {
                p.set(this, JinxAddress.SERVER_ADDRESS, dft);
            }
        }
    }

    //-------------------------------------------------------------------------
    //  Coding
    //-------------------------------------------------------------------------

    /**
     * Write the definitions of the shared properties, with their current
     * values.
     *
     * @param out the stream to write to.
     * @return the number of definitions written.
     */
    int encodePropertyDefs(ObjectOutputStream out) {
        int count = 0;

        for (Iterator i = sharedList().iterator(); i.hasNext(); ) {
            Property p = (Property) i.next();

            connection.encodePropertyDef(out, p.getName(), p.getID(), scope,
                    (Serializable) p.getValue());
            count++;
        }
        return count;
    }

    /**
     * Write the shared properties whose values differ from those of a store
     * of defaults.
     *
     * @param out the stream to write to.
     * @param dfts the store of default values.
     * @return the number of values written.
     */
    int encodeProperties(ObjectOutputStream out, AbstractPropertyStore dfts) {
        int count = 0;

        for (Iterator i = sharedList().iterator(); i.hasNext(); ) {
            Property p = (Property) i.next();

            if (!same(p.getValue(), dfts.getProperty(p.getName()))) {
                connection.encodeProperty(out, scope, owner, p.getID(),
                        (Serializable) p.getValue());
                count++;
            }
        }
        return count;
    }

    /**
     * Apply a shared property value received from the network. An accepted
     * change is added to the change set, if one is given, for relay.
     *
     * @param changeSet the set collecting accepted changes; may be null.
     * @param id the property ID.
     * @param from the address the change came from.
     * @param value the new value.
     */
    void onSetProperty(PropertyChangeSet changeSet, short id, short from,
            Object value) {
        Property p;

        synchronized (props) {
            p = (Property) byID.get(ShortList.get(id));
        }

        if (p == null) {
            Debug.error(this, "onSetProperty" + dbWhich,
                    "Unknown property id " + id + " from " + from);
            return;
        }

        if (p.set(this, from, value) && changeSet != null) {
            changeSet.encodeProperty(scope, owner, id, (Serializable) value);
        }
    }

    //-------------------------------------------------------------------------
    //  Values
    //-------------------------------------------------------------------------

    /**
     * @param name the property name.
     * @return the value of the property, or <code>null</code>.
     */
    public Object getProperty(String name) {
        Property p = find(name);
        return (p == null) ? null : p.getValue();
    }

    /**
     * @param name the property name.
     * @param dft the value if the property is not a boolean.
     * @return the value of the property.
     */
    public boolean getProperty(String name, boolean dft) {
        Object v = getProperty(name);
        return (v instanceof Boolean) ? ((Boolean) v).booleanValue() : dft;
    }

    /**
     * @param name the property name.
     * @param dft the value if the property is not a number.
     * @return the value of the property.
     */
    public byte getProperty(String name, byte dft) {
        Object v = getProperty(name);
        return (v instanceof Number) ? ((Number) v).byteValue() : dft;
    }

    /**
     * @param name the property name.
     * @param dft the value if the property is not a number.
     * @return the value of the property.
     */
    public short getProperty(String name, short dft) {
        Object v = getProperty(name);
        return (v instanceof Number) ? ((Number) v).shortValue() : dft;
    }

    /**
     * @param name the property name.
     * @param dft the value if the property is not a number.
     * @return the value of the property.
     */
    public int getProperty(String name, int dft) {
        Object v = getProperty(name);
        return (v instanceof Number) ? ((Number) v).intValue() : dft;
    }

    /**
     * @param name the property name.
     * @param dft the value if the property is not a character.
     * @return the value of the property.
     */
    public char getProperty(String name, char dft) {
        Object v = getProperty(name);
        return (v instanceof Character) ? ((Character) v).charValue() : dft;
    }

    /**
     * @param name the property name.
     * @param dft the value if the property is not a string.
     * @return the value of the property.
     */
    public String getProperty(String name, String dft) {
        Object v = getProperty(name);
        return (v instanceof String) ? (String) v : dft;
    }

    /**
     * Set a property; a shared one is sent to the server at once.
     *
     * @param name the property name.
     * @param value the new value.
     */
    public void setProperty(String name, Object value) {
        PropertyChangeSet cs = (connection == null) ? null
                : connection.getPropertyChangeSet();

        setProperty(cs, name, value);

        if (cs != null) {
            cs.commit();
        }
    }

    /**
     * Set a property; a change to a shared one is added to the change set.
     * A property not held yet is added as a local property.
     *
     * @param cs the change set collecting shared changes; may be null.
     * @param name the property name.
     * @param value the new value.
     */
    public void setProperty(PropertyChangeSet cs, String name, Object value) {
        Property p;
        boolean added = false;

        synchronized (props) {
            p = (Property) props.get(name);

            if (p == null) {
                p = new Property(name, value);
                props.put(name, p);
                added = true;
            }
        }

        if (added) {
            firePropertyChange(new PropertyChangeEvent(this, name, null, value));
            return;
        }

        short who = (connection == null) ? JinxAddress.NULL_ADDRESS
                : connection.getAddress();

        if (p.set(this, who, value) && p.isShared() && cs != null) {
            cs.encodeProperty(scope, owner, p.getID(), (Serializable) value);
        }
    }

    /**
     * Remove a local property; listeners hear of its value going to
     * <code>null</code>. Shared properties stay.
     *
     * @param name the property name.
     */
    public void deleteProperty(String name) {
        Property p;

        synchronized (props) {
            p = (Property) props.get(name);

            if (p == null || p.isShared()) {
                return;
            }
            props.remove(name);
        }

        if (p.getValue() != null) {
            firePropertyChange(new PropertyChangeEvent(this, name,
                    p.getValue(), null));
        }
    }

    //-------------------------------------------------------------------------
    //  Helpers
    //-------------------------------------------------------------------------

    /** @return the property of the given name, or null. */
    private Property find(String name) {
        synchronized (props) {
            return (Property) props.get(name);
        }
    }

    /** @return a snapshot of the shared properties. */
    private ArrayList sharedList() {
        synchronized (props) {
            return new ArrayList(byID.values());
        }
    }

    /** @return true if both values are null or equal. */
    private static boolean same(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
