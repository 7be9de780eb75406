/*
 * Brings the main VClass frame forward: shows it if hidden, or else restores it from iconified to
 * mainFrameState.
 */
package com.dormelio.vclass.client;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Frame;

class VClass$32 implements Runnable
{
    private final VClass vclass;

    VClass$32(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void run()
    {
        if(!vclass.isVisible())
            vclass.show();
        else if(Platform.checkJavaVersion("1.2+"))
        {
            int prevState = Compatibility.getFrameState(vclass);

            // Only an iconified frame is restored; a visible frame in any other state is left
            // untouched.
            if(prevState==Frame.ICONIFIED)
                Compatibility.setFrameState(vclass,vclass.mainFrameState);
        }
        else
            Debug.message(this,"showPrimary","Cannot show or deiconify main frame.");
    }
}
