package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener that runs the JVM garbage collector.
 */
class GcListener
	implements ActionListener
{
	public void actionPerformed(ActionEvent e)
	{
		// System.gc is only a request, and the JVM may not collect right away.
		System.gc();
	}
}
