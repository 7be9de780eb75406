/*
 * When run, calls initialLayout on the VClass passed to the constructor.
 */
package com.dormelio.vclass.client;

class VClass$34 implements Runnable
{
    private final VClass vclass;

    VClass$34(VClass vclass)
    {
        this.vclass = vclass;
    }

    public void run()
    {
        vclass.initialLayout();
    }
}
