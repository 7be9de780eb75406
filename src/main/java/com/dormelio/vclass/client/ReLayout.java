/*
 * Runnable that resizes through the layout manager first, then reapplies layout nm via
 * doLayout(nm, false).
 */
package com.dormelio.vclass.client;

class ReLayout
	implements Runnable
{
	String nm;

	private final VClass vclass;

	public ReLayout(VClass vclass, String nm)
	{
		this.vclass = vclass;
		this.nm = nm;
	}

	public void run()
	{
		vclass.layoutMgr.resize();
		vclass.doLayout(nm, false);
	}
}
