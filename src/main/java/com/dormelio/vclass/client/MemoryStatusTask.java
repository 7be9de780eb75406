/*
 * Runnable that sets the memory monitor's text to the current Platform.getMemoryStatus() string
 * each time it runs.
 */
package com.dormelio.vclass.client;

import com.dormelio.platform.Platform;

class MemoryStatusTask
	implements Runnable
{
	private final VClass.MemoryMonitor monitor;

	MemoryStatusTask(VClass.MemoryMonitor monitor)
	{
		this.monitor = monitor;
	}

	public void run()
	{
		monitor.setText(Platform.getMemoryStatus());
	}
}
