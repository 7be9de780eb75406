/*
 * Starts each registered module by iterating the values of the modules map while holding that
 * map's monitor for the whole pass. Debug.lockEnter and lockLeave bracket the synchronized block
 * so the lock can be traced.
 */
package com.dormelio.vclass.client;

import com.dormelio.util.Debug;
import com.dormelio.vclass.VClassFlags;
import java.util.Iterator;

class VClass$35 implements Runnable
{
    private final VClass vclass;

    VClass$35(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void run()
    {
        Debug.lockEnter(this, "start", "modules", vclass.modules);
        synchronized(vclass.modules)
        {
            Iterator i = vclass.modules.values().iterator();

            while(i.hasNext())
            {
                VClass.ModInfo mi = (VClass.ModInfo)i.next();

                if(VClassFlags.MODULE.show())
                    Debug.message(this, "run", "Starting: " + mi.module.getModuleName());

                try
                {
                    mi.module.start();
                } 
                catch(IllegalStateException ex)
                {
                    // An IllegalStateException from any module's start ends the JVM with status 1,
                    // and the remaining modules are not started.
                    System.exit(1);
                } 
                catch(Throwable t)
                {
                    // Any other Throwable is logged and the loop moves on to the next module.
                    Debug.exception(this, "start", t, true);
                }
            }
        }

        Debug.lockLeave(this, "start", "modules", vclass.modules);
    }
}
