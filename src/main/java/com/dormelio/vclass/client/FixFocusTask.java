/*
 * Runnable that simply calls fixFocus on the FocusFixer it was given.
 */
package com.dormelio.vclass.client;

class FixFocusTask
	implements Runnable
{
	private final FocusFixer owner;

	FixFocusTask(FocusFixer owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		owner.fixFocus();
	}
}
