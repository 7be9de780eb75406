/*
 * Reacts to any property change by keeping the thread-dump hot key in step with the DEBUG flag.
 */
package com.dormelio.vclass.client;

import com.dormelio.vclass.VClassFlags;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class VClass$5 implements PropertyChangeListener
{
    private final VClass vclass;

    VClass$5(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        // Registers Ctrl+Alt+T once, the first time DEBUG shows; the null check stops a second
        // registration on later changes.
        if(VClassFlags.DEBUG.show() && vclass.dumpHotKey==null)
        {
            vclass.dumpHotKey = vclass.hotKeyMgr.register(
                    "vclass.threadDumpKey", //$NON-NLS-1$
                    "Write thread stack traced to the log.",
                    new VClass$6()
                    ,KeyEvent.VK_T, (InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
        }
        // Once registered, the key stays in place and is enabled or disabled on each change to
        // match the flag.
        if(vclass.dumpHotKey!=null)
            vclass.dumpHotKey.setEnabled(VClassFlags.DEBUG.show());
    }
}
