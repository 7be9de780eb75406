package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import java.math.BigInteger;
import java.util.Properties;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * HotKeyMgr provides a central point for creating, managing, and destroying
 * global hot-keys (accelerators). The manager allows a tree of application
 * components to register named hot-keys for use by the application. As keys
 * or application components are added and removed, the manager manages the
 * process of adding and removing the hot-keys from the operating system.
 * <p>
 * When creating registering hot-keys, the manager will consult a
 * <code>Properties</code> instance set with
 * {@link #setPropertyStore(Properties)}, if <code>set</code>. If the property
 * item is present in the store and is parsable, that persisted key will be
 * used instead of the programmer-specified default. If <code>null</code>, no
 * property set method was set, or if no matching, parsable property item
 * exists, the specified default will be used. This allows the user's
 * preferred hot-key to be persisted across application invocations.
 * <p>
 * The hot key manager also models table data from the hot-key set for use in
 * a configuration dialog.
 */
public class HotKeyMgr implements TableModel
{
    //-----------------------------------------------------------------------
    // Constants

    private static final char SEPARATOR = '|';

    /**
     * The names form resource keys such as "HotKeyMgr.descColumn". The order must match COL_CLASS
     * and the switch in getValueAt.
     */
    private static final String[] COL_NAMES = {"desc", "keySeq", "valid"};
    private static final Class[] COL_CLASS = {String.class, String.class, Boolean.class};

    //-----------------------------------------------------------------------
    // Implementation data

    private I18n i18n = new I18n(this);
    private Properties props = null;
    private HashMap byName = new HashMap();
    private ArrayList byDesc = new ArrayList();
    private Object lock = new Object();
    private ArrayList listeners = new ArrayList();

    //-----------------------------------------------------------------------
    // Public API

    /**
     * Sets the property store used by this hot-key manager. If set, hot-keys
     * previously stored in the property set will override the programmer-set
     * defaults. These altered properties can be persisted across application
     * invocations. If <code>null</code>, this feature is inhibited.
     *
     * @param   prop    the properties store, or <code>null</code> to disable
     * property check.
     */
    public void setPropertyStore(Properties prop)
    {
        props = prop;
    }

    /**
     * Regsiters a hot-key with the specified name and default key value.
     * During hot-key creation, this method will check with the property store
     * set by {@link #setPropertyStore} for a matching property to override
     * the programmer-specified default. This allows end-users or system
     * administrators to set the hot-key independent of the application
     * defaults.
     * <p>
     * Once registered, the hot-key can not be reregistered without first
     * calling {@link #cleanup()}. Hot-key names may only be registered once
     * per uninitialized manager instance.
     *
     * @param   name    the name of the hot-key to create and register.
     * @param   desc    a description of the hot-key's use to present to the
     *          user.
     * @param   action  the action to service the hot-key when its configured
     *          key sequence is pressed.
     * @param   defKeyCode  the <code>KeyEvent</code> virtual key code to
     *          measn by default.
     * @param   defKeyMods  the <code>KeyEvent</code> modifiers the user must
     *          press in conjunction with the key code to invoke the hot-key's
     *          <code>Runnable</code>.
     * @returns the created, managed hot-key
     */
    public ManagedHotKey
        register (String name, String desc, Runnable action, int defKeyCode, int defKeyMods)
    {
        int key = defKeyCode;
        int mod = defKeyMods;
        String prop = null;

        // A duplicate name is rejected before anything is changed.
        if (byName.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate hot-key name '" + name + "'");
        }

        // Both parts of a stored property must parse. If either fails, both the key and the
        // modifiers fall back to the defaults, never a mix of stored and default values.
        if ((props != null) && ((prop = props.getProperty(name)) != null)) {
            try {
                key = decodePropKey(prop);
                mod = decodePropMod(prop);
            } catch (NumberFormatException nfe) {
                key = defKeyCode;
                mod = defKeyMods;
            }
        }

        ManagedHotKey k = new ManagedHotKey(key, mod, action);
        byName.put(name, k);
        byDesc.add(new KeyInfo(name, desc, k));

        // Rows are kept sorted by description, so every table row index and every index passed to
        // the package methods refers to this order. A registration can shift the rows that follow
        // it.
        Collections.sort(byDesc, new Comparator(){
            Comparator strcmp = new StringComparator(false);
            public int compare (Object l, Object r) {
                KeyInfo kiL = (KeyInfo)l;
                KeyInfo kiR = (KeyInfo)r;
                return strcmp.compare(kiL.desc, kiR.desc);
            }
        });

        // The effective key is written back, so the store always holds the key in use, in the same
        // format that decodePropKey reads.
        if (props != null) {
            props.put(name, encodeProp(key, mod));
        }

        fireTableChanged(new TableModelEvent(this));
        return k;
    }

    /**
     * Returns the hot-key account with the specified name or
     * <code>null</code> if there is no such hot-key registered.
     *
     * @param   name    name of the hot-key to retrieve.
     */
    public ManagedHotKey lookup(String name)
    {
        return (ManagedHotKey)byName.get(name);
    }

    /**
     * Removes all registered hot-keys and frees any associated resources.
     */
    public void cleanup()
    {
        // A failure disposing one key is logged and the loop goes on, so every key gets its chance
        // to be released before the maps are cleared.
        for (Iterator i=byDesc.iterator(); i.hasNext(); ) {
            KeyInfo info = (KeyInfo)i.next();
            try {
                info.hotKey.mgrDispose();
            } catch (Throwable t) {
                Debug.exception(this, "cleanup", t, true);
            }
        }

        byName.clear();
        byDesc.clear();

        fireTableChanged(new TableModelEvent(this));
        Platform.shutDownHotKeys();
    }

    //-----------------------------------------------------------------------
    // Package (private) API to HotKeyDialog

    int getKeyCode (int idx)
    {
        KeyInfo info = (KeyInfo)byDesc.get(idx);
        return info.hotKey.getKeyCode();
    }

    int getModifiers (int idx)
    {
        KeyInfo info = (KeyInfo)byDesc.get(idx);
        return info.hotKey.getModifiers();
    }

    String getKeyDesc (int idx)
    {
        KeyInfo info = (KeyInfo)byDesc.get(idx);
        return info.hotKey.getKeyDesc();
    }

    /**
     * Returns the previous state so the caller can restore it afterwards.
     */
    boolean setEnabled (int idx, boolean enabled)
    {
        KeyInfo info = (KeyInfo)byDesc.get(idx);
        boolean oldVal = info.hotKey.isEnabled();
        info.hotKey.setEnabled(enabled);

        return oldVal;
    }

    /**
     * @return          <code>true</code> if the requested key was successfully
     * allocated, <code>false</code> otherwise (e.g. a hot-key is in use
     * elsewhere that conflicts with the selected hot-key).
     */
    boolean changeKey (int idx, int keyCode, int keyMods)
    {
        KeyInfo info = (KeyInfo)byDesc.get(idx);
        boolean result = info.hotKey.mgrChangeKey(keyCode, keyMods);

        // The property is rewritten whatever mgrChangeKey returns.
        if (props != null) {
            props.put(info.name, encodeProp(keyCode, keyMods));
        }

        // Only the changed row is reported to listeners.
        fireTableChanged(new TableModelEvent(this, idx));
        return result;
    }

    //-----------------------------------------------------------------------
    // TableModel overrides

    public void addTableModelListener (TableModelListener lst)
    {
        // Copy-on-write: the list is replaced, never modified in place, so fireTableChanged can
        // iterate without the lock while listeners are added or removed.
        Debug.lockEnter(this, "addTableModelListener", "lock", lock);
        synchronized (lock) {
            if (!listeners.contains(lst)) {
                ArrayList newList = new ArrayList(listeners);
                newList.add(lst);
                listeners = newList;
            }
        }
        Debug.lockLeave(this, "addTableModelListener", "lock", lock);
    }

    public void removeTableModelListener (TableModelListener lst)
    {
        Debug.lockEnter(this, "addTableModelListener", "lock", lock);
        synchronized (lock) {
            ArrayList newList = new ArrayList(listeners);
            newList.remove(lst);
            listeners = newList;
        }
        Debug.lockLeave(this, "addTableModelListener", "lock", lock);
    }

    public int getRowCount()
    {
        return byDesc.size();
    }

    public int getColumnCount()
    {
        return 3;
    }

    public String getColumnName(int col)
    {
        return i18n.getString("HotKeyMgr." + COL_NAMES[col] + "Column");
    }

    public Class getColumnClass(int columnIndex)
    {
        return COL_CLASS[columnIndex];
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Any failure, such as a row index that is no longer valid after cleanup, yields null
        // instead of an exception in the table.
        try {
            KeyInfo info = (KeyInfo)byDesc.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return info.desc;
                case 1:
                    return info.hotKey.getKeyDesc();
                case 2:
                    return (info.hotKey.isValid() ? Boolean.TRUE : Boolean.FALSE);
            }
        } catch (Throwable t) {
            // Do nothing
        }

        return null;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        throw new IllegalStateException("Set called on non-ediable cell.");
    }

    //-----------------------------------------------------------------------
    // Implementation

    private void fireTableChanged(TableModelEvent e)
    {
        // One failing listener is logged and does not keep the others from being notified.
        for (Iterator i=listeners.iterator(); i.hasNext(); ) {
            TableModelListener lst = (TableModelListener)i.next();
            try {
                lst.tableChanged(e);
            } catch (Throwable t) {
                Debug.exception(this, "fireTableChanged", t, true);
            }
        }
    }

    /**
     * Produces "<key hex>|<modifiers hex>"; for example, key 65 with modifiers 2 gives "41|2".
     */
    private String encodeProp(int keyCode, int keyMods)
    {
        StringBuffer buf = new StringBuffer(20);
        encodeInt(buf, keyCode);
        buf.append(SEPARATOR);
        encodeInt(buf, keyMods);
        return buf.toString();
    }

    /**
     * Lower-case hex without leading zeros; zero is written as "0".
     */
    private void encodeInt(StringBuffer buf, int val)
    {
        boolean trim = true;

        for (int i=7; i>=0; i--) {
            int c = (val >> (4 * i)) & 0xF;
            if (!trim || (c > 0)) {
                trim = false;
                buf.append(Character.forDigit(c, 16));
            }
        }
        if (trim) {
            buf.append('0');
        }
    }

    private int decodePropKey(String prop)
        throws NumberFormatException
    {
        int sep = prop.indexOf(SEPARATOR);
        // sep > 0 requires a non-empty key part before the separator.
        if (sep > 0) {
            String keyPart = prop.substring(0, sep);
            try {
                BigInteger val = new BigInteger(keyPart, 16);
                // Only values with a bit length under 31 are accepted, so the result always fits
                // in an int.
                if (val.bitLength() < 31) {
                    return val.intValue();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        // Every parse failure ends here, so callers only have to handle NumberFormatException.
        throw new NumberFormatException("Invalid hot key encoding '" + prop + "'");
    }

    private int decodePropMod(String prop)
        throws NumberFormatException
    {
        int sep = prop.indexOf(SEPARATOR);
        // The modifier part must be non-empty, so the separator may not be the last character.
        if ((sep > 0) && (sep < prop.length() - 1)) {
            String keyPart = prop.substring(sep + 1);
            try {
                BigInteger val = new BigInteger(keyPart, 16);
                if (val.bitLength() < 31) {
                    return val.intValue();
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        throw new NumberFormatException("Invalid hot key encoding '" + prop + "'");
    }

    //-----------------------------------------------------------------------
    // Implementation classes

    /**
     * Internal data structure tracking hot-keys.
     */
    class KeyInfo
    {
        public String name;
        public String desc;
        public ManagedHotKey hotKey;

        public KeyInfo (String nam, String des, ManagedHotKey key)
        {
            name = nam;
            desc = des;
            hotKey = key;
        }
    }
}
