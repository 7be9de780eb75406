package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * This class implements a mouse listener proxy for certain
 * Mac&reg; OS-specific look and feels.  Popup trigger events are discarded,
 * and <em>Command</em>-<em>Click</em> events are translated into
 * <em>Control</em>-<em>Click</em> events for listeners that are not part of
 * the Apple look and feel.
 */
public class MacMouseListenerSelectProxy implements MouseListener
{
    /**
     * The mouse listener callback peer.
     */
    private MouseListener peer = null;

    /**
     * Translate command clicks?  If true, then command clicks are translated
     * into control clicks.
     */
    private boolean xlateCmdClick = false;

    /**
     * Construct a mouse listener proxy instance.
     *
     * @param target A mouse listener that would normally be assigned directly
     *               to a given component.
     */
    protected MacMouseListenerSelectProxy(MouseListener target)
    {
        // The target must not be null, because its class is read on the next line.
        peer = target;

        String clsNm = peer.getClass().getName();

        // Listeners from the Apple look-and-feel packages get Command clicks unchanged. All other
        // listeners see them as Control clicks.
        xlateCmdClick = (!clsNm.startsWith("apple.laf.") && !clsNm
            .startsWith("com.apple.mrj.swing"));
    }

    /**
     * Fetch the mouse listener peer for this proxy.
     */
    protected MouseListener getPeer()
    {
        return peer;
    }


    /**
     * Forget the mouse listener peer for this proxy.
     */
    protected void forgetPeer()
    {
        // After this, every event is dropped, and popup triggers are still discarded.
        peer = null;
    }


    /**
     * Invoked when the mouse has been clicked on a component.
     *
     * @param e the triggering event.
     */
    public void mouseClicked(MouseEvent e)
    {
        if (peer != null)
            peer.mouseClicked(e);
    }


    /**
     * Invoked when the mouse enters a component.
     *
     * @param e the triggering event.
     */
    public void mouseEntered(MouseEvent e)
    {
        if (peer != null)
            peer.mouseEntered(e);
    }


    /**
     * Invoked when the mouse exits a component.
     *
     * @param e the triggering event.
     */
    public void mouseExited(MouseEvent e)
    {
        if (peer != null)
            peer.mouseExited(e);
    }


    /**
     * Invoked when a mouse button has been pressed on a component.
     *
     * @param e the triggering event.
     */
    public void mousePressed(MouseEvent e)
    {
        // Popup triggers are discarded on both press and release, even with no peer. Click, enter
        // and exit events are never filtered.
        if (checkPopupTrigger(e))
            return;

        if (peer != null)
        {
            // On the Mac, the Command key reports as meta.
            if (xlateCmdClick && e.isMetaDown())
                e = xlateCmdClickEvent(e);

            peer.mousePressed(e);
        }
    }


    /**
     * Invoked when a mouse button has been released on a component.
     *
     * @param e the triggering event.
     */
    public void mouseReleased(MouseEvent e)
    {
        if (checkPopupTrigger(e))
            return;

        if (peer != null)
        {
            if (xlateCmdClick && e.isMetaDown())
                e = xlateCmdClickEvent(e);

            peer.mouseReleased(e);
        }
    }


    /**
     * Check whether the mouse event is a popup trigger, in which case it is
     * discarded and not passed on to the peer.
     *
     * @param e the mouse event to test for a trigger
     *
     * @return <code>true</code> a trigger was detected, <code>false</code>
     *        not
     */
    private boolean checkPopupTrigger(MouseEvent e)
    {
        if (!Platform.isPopupTrigger(e))
            return false;

        if (GUIDebug.MOUSE_PATCH.show())
            Debug.message(this, "checkPopupTrigger",
                ("Discarding popup trigger event: " + String.valueOf(e
                    .paramString())));

        return true;
    }


    /**
     * Translate a command click event into the equivalent control click
     * event.
     *
     * @param e the mouse event to translate
     *
     * @return the translated mouse event
     */
    private MouseEvent xlateCmdClickEvent(MouseEvent e)
    {
        // Example: META_MASK | BUTTON1_MASK becomes CTRL_MASK | BUTTON1_MASK, and the other
        // modifier bits are kept.
        int mods = e.getModifiers();

        // Replace the command modifier with the control modifier.
        mods &= ~InputEvent.META_MASK;
        mods |= InputEvent.CTRL_MASK;

        // A new event is built and the original is left unchanged. Its popup-trigger flag is
        // always false, and its source must be a Component.
        MouseEvent result =
            new MouseEvent((Component)e.getSource(), e.getID(), e.getWhen(),
                mods, e.getX(), e.getY(), e.getClickCount(), false);

        if (GUIDebug.MOUSE_PATCH.show())
            Debug.message(this, "xlateCmdClickEvent", ("Translated: " + String
                .valueOf((new StringBuffer()).append(e.paramString()).append(
                    " to: ").append(result.paramString()))));

        return result;
    }
}
