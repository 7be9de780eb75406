/*
 * When run, releases the ModalDialog reveal lock whose ID was captured at construction.
 */
package com.dormelio.vclass.client;

import com.dormelio.gui.ModalDialog;

class VClass$36 implements Runnable
{
    private final int revealLockID;

    VClass$36(int revealLockID)
    {
        this.revealLockID = revealLockID;
    }

    public void run()
    {
        ModalDialog.releaseRevealLock(revealLockID);
    }
}
