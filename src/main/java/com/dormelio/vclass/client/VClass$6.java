/*
 * Runnable with no state that prints a thread dump through ThreadDump when run.
 */
package com.dormelio.vclass.client;

import com.dormelio.util.ThreadDump;

class VClass$6 implements Runnable
{
    public void run()
    {
        ThreadDump.print();
    }
}
