/*
 * When run, calls toggleAuxiliary on the VClass it reaches through the FrameworkModule's this$0
 * field.
 */
package com.dormelio.vclass.client;

class VClass$3 implements Runnable
{
    private final VClass.FrameworkModule frameworkModule;

    VClass$3(VClass.FrameworkModule frameworkModule)
    {
        this.frameworkModule = frameworkModule;
    }

    public void run()
    {
        frameworkModule.this$0.toggleAuxiliary();
    }
}
