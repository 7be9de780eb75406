package com.dormelio.gui;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.CPropertyChangeSupport;

import java.beans.PropertyChangeListener;

/**
 * This class implements a binding between a keystroke and an action to the
 * current input focus of the application. This mechanism allows the enabled
 * state of the hot keys to change instead of having to dispose of an unused
 * one and re-create when needed.
 *
 * @see HotKeyManager
 */
public class ManagedHotKey implements HotKey
{
    /**
     * The hot key property name for a key stroke change.  The old and new
     * property values will be human-readable {@link String}s such as
     * "Ctrl+Alt+I".
     *
     * @see #getKeyDesc
     */
    public static final String KEYSTROKE_PROP = "HotKey.Keystroke";

    /**
     * The hot key property name for a "hot key is enabled" change.  The old and
     * new property values will both be a {@link Boolean} value.
     *
     * @see #isEnabled
     */
    public static final String ENABLED_PROP = "HotKey.Enabled";

    /**
     * The actual hot key for this managed hot key.  When no key is present, this
     * variable is {@code null}.
     */
    private HotKey actual = null;

    /**
     * The key code for this hot key.
     */
    private int keyCode = -1;

    /**
     * The modifier code for this hot key.
     */
    private int keyMod = -1;

    /**
     * The hot key action to run.  Available even when this hot key is
     * inactive.
     */
    private Runnable action = null;

    /**
     * The current enabled status of this hot key.
     */
    private boolean enabled = true;

    /**
     * The property change support for this hot key.
     */
    private CPropertyChangeSupport propChange = null;

    /**
     * Set once the manager has released the platform key through mgrDispose.
     */
    private boolean disposed = false;

    /**
     * Create a managed hot key instance for the given information.
     *
     * @param    key the virtual key for the hot key to be managed
     * @param    mod the logical OR of <em>shift</em>, <em>control</em>, and
     *          <em>alt</em> key status (where defined to have an effect on the
     *          system).
     * @param    run the run the action to associate with the hot key
     */
    ManagedHotKey(int key, int mod, Runnable run)
    {
        keyCode = key;
        keyMod = mod;
        action = run;

        // The platform may return null. This object then keeps the key, modifiers and action
        // itself and answers from those fields.
        actual = Platform.createHotKey(keyCode, keyMod, action);

        // Starting from the platform key's state keeps the local flag in step with it.
        if (actual != null)
            enabled = actual.isEnabled();

        propChange = new CPropertyChangeSupport(this);
    }

    /**
     * Change the key associated with this hot key.  Any existing actual hot key
     * is disposed and a new one reinstated for the specified key combination.
     * This functionality is only available for the manager.
     *
     * @param    key the new virtual key for this hot key
     * @param    mod the new modifiers for this hot key
     *
     * @return {@code true} if successful, {@code false} otherwise
     */
    boolean mgrChangeKey(int key, int mod)
    {
        // The description is read before disposal, so the event's old value names the previous
        // key.
        String prevDesc = getKeyDesc();

        // Remove the current hot key first, if any.
        if (actual != null)
        {
            // The field is cleared before dispose is called, so this object never holds a key that
            // is being disposed.
            HotKey tmp = actual;
            actual = null;

            tmp.dispose();
        }

        // Create the new hot key.
        HotKey candidate = Platform.createHotKey(key, mod, action);

        // The key code and modifiers are stored even when creation failed. The getters then report
        // the requested combination.
        actual = candidate;
        keyCode = key;
        keyMod = mod;

        // The new platform key inherits the current enabled state, so a key disabled before the
        // change stays disabled.
        if (actual != null)
            actual.setEnabled(enabled);

        // A keystroke event is fired even when no platform key could be created.
        propChange.firePropertyChange(KEYSTROKE_PROP, prevDesc, getKeyDesc());

        // A false result still leaves this object holding the new key and the action.
        return (candidate != null);
    }


    /**
     * Dispose of the hot key information managed here.  This is a manager-only
     * method.  Clients should use the manager to dispose of specific hot keys
     * or all hot keys.
     */
    void mgrDispose()
    {
        // A platform key that is already disposed stays referenced, so isDisposed keeps reporting
        // true.
        if ((actual != null) && !actual.isDisposed())
        {
            HotKey tmp = actual;
            actual = null;

            tmp.dispose();
            disposed = true;
        }
    }


    /////////////////////////
    // PropertyChangeSupport
    /////////////////////////

    /**
     * Add a property change listener to this hot key.  Currently, the two
     * properties supported are {@link #KEYSTROKE_PROP} and {@link
     * #ENABLED_PROP},
     *
     * @param l the property change listener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        propChange.addPropertyChangeListener(l);
    }


    /**
     * Add a property change listener for a specific property on this hot key.
     * The currently supported properties are {@link #KEYSTROKE_PROP} and {@link
     * #ENABLED_PROP}.
     *
     * @param property the property to add the listener for
     * @param l       the property change listener to add
     */
    public void addPropertyChangeListener(String property,
        PropertyChangeListener l)
    {
        propChange.addPropertyChangeListener(property, l);
    }


    /**
     * Remove a property change listener from this hot key.  Currently, the two
     * properties supported are {@link #KEYSTROKE_PROP} and {@link
     * #ENABLED_PROP}.
     *
     * @param l the property change listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        propChange.removePropertyChangeListener(l);
    }


    /**
     * Remove a property change listener for a specific property on this hot key.
     * The currently supported properties are {@link #KEYSTROKE_PROP} and {@link
     * #ENABLED_PROP}.
     *
     * @param property the property to remove the listener for
     * @param l       the property change listener to remove
     */
    public void removePropertyChangeListener(String property,
        PropertyChangeListener l)
    {
        propChange.removePropertyChangeListener(property, l);
    }


    /////////////////////
    // HotKey interface
    /////////////////////

    /**
     * Fetch the virtual key code for this hot key instance.  For example, the
     * {@link KeyEvent#VK_I} virtual key for {@code <ctrl>-<alt>-I} on a
     * US keyboard.  If the hot key has been {@linkplain #dispose disposed}, then
     * the returned value will be the key that was most recently specified.
     *
     * @return the virtual key specification for this hot key
     */
    public int getKeyCode()
    {
        // Without a platform key, the stored values answer, including after mgrDispose.
        if (actual != null)
            return actual.getKeyCode();
        else
            return keyCode;
    }


    /**
     * Fetch the modifiers specified for this hot key instance.  For example, the
     * {@code ALT_MASK} |
     * {@code CONTROL_MASK} for {@code <ctrl>-<alt>-I}.
     * If the hot key has been
     * {@linkplain #dispose disposed}, then the returned value will be the
     * modifiers that were most recently specified.
     *
     * @return the logical OR of the modifiers specified for this event.
     *        Possible modifiers are {@link InputEvent#ALT_MASK ALT_MASK}, {@link
     *        InputEvent#CTRL_MASK CTRL_MASK}, and {@link InputEvent#SHIFT_MASK
     *        SHIFT_MASK}.
     */
    public int getModifiers()
    {
        if (actual != null)
            return actual.getModifiers();
        else
            return keyMod;
    }


    /**
     * Fetch the textual key description for this hot key instance.  For
     * example, the {@code ALT_MASK} |
     * {@code CONTROL_MASK} for {@code <ctrl>-<alt>-I} would
     * result in the text {@code Ctrl+Alt+I} for use anywhere that
     * you might want to display this string.
     *
     * @return the human-readable string of this hot key
     */
    public String  getKeyDesc()
    {
        if (actual != null)
            return actual.getKeyDesc();
        else
            return Platform.getKeystrokeText(keyCode, keyMod);
    }


    /**
     * Check to see if this hot key has an action bound to it.
     *
     * @return {@code true} if this hot key has an action
     */
    public boolean hasAction()
    {
        if (actual != null)
            return actual.hasAction();
        else
            return action != null;
    }


    /**
     * Set the action for this hot key.
     *
     * @param    run the run the action to associate with the hot key.  This parameter
     *          may be {@code null} which effectively clears any existing
     *          action.
     */
    public void setAction(Runnable run)
    {
        // The action is also kept locally so that mgrChangeKey can rebuild the platform key with
        // the current action.
        if (actual != null)
            actual.setAction(run);

        action = run;
    }

    /**
     * Run the action of this hot key.  Without an actual hot key, the action
     * is only run when this hot key is enabled.
     */
    public void runAction()
    {
        // With a platform key, the enabled check is left to that key. Without one, the local flag
        // gates the action.
        if (actual != null)
            actual.runAction();
        else if (action != null && enabled)
            action.run();
    }

    /**
     * Check to see if this hot key event is currently enabled and responding to
     * key events.
     *
     * @return {@code true} if this hot key event is enabled
     */
    public boolean isEnabled()
    {
        if (actual != null)
            return actual.isEnabled();
        else
            return enabled;
    }


    /**
     * Enable/disable this hot key event.  This method may be called from a
     * modal dialog process to disable a hot key event without needing to
     * dispose of it.  By default a hot key is enabled.
     *
     * @param enable {@code false} to disable, {@code true} to enable the
     *        hot key
     */
    public void setEnabled(boolean enable)
    {
        // The old value comes from the local flag, not from the platform key.
        boolean prevEnabled = enabled;

        if (actual != null)
            actual.setEnabled(enable);

        enabled = enable;
        propChange.firePropertyChange(ENABLED_PROP, prevEnabled, enabled);
    }


    /**
     * Check to see if this hot key is still in force.
     *
     * @return {@code true} if this hot key still has an active registration
     */
    public boolean isValid()
    {
        // With no platform key, this object is never valid.
        if (actual != null)
            return actual.isValid();
        else
            return false;
    }


    /**
     * Check to see if this hot key has been disposed.
     *
     * @return {@code true} if this hot key has been disposed
     */
    public boolean isDisposed()
    {
        // With no platform key, this reports whether mgrDispose has released one.
        if (actual != null)
            return actual.isDisposed();
        else
            return disposed;
    }


    /**
     * Dispose of this hot key information. The actual hook mechanism of
     * disposal must be handled by the {@link HotKeyManager} to as to not
     * interfere with other registered hot keys.
     */
    public void dispose()
    {
        // This always throws. Disposal goes only through mgrDispose, called by the manager.
        throw new RuntimeException(
            "Managed hot keys may only be "
                + "disposed by the hot key manager.");
    }
}
