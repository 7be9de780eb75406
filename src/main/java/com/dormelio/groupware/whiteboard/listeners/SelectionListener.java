/*
 * Callback told when a tool is selected, with a flag named includePeers.
 */
package com.dormelio.groupware.whiteboard.listeners;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

public interface SelectionListener
{
   public void onSelect(AbstractToolModel tool, boolean includePeers);
}
