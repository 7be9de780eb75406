/*
 * Runnable that applies the module's mnemonic from a ModInfo to its partition in the tools menu.
 */
package com.dormelio.vclass.client;

/**
 * SetMnemonicUI class.
 *
 */
class SetMnemonicUI
	implements Runnable
{
	VClass.ModInfo info;
	private final VClass vclass;

	public SetMnemonicUI(VClass vclass, VClass.ModInfo info)
	{
		this.vclass = vclass;
		this.info = info;
	}

	public void run()
	{
		vclass.menuTools.setPartitionMnemonic(info.module, info.mnemonic);
	}
}
