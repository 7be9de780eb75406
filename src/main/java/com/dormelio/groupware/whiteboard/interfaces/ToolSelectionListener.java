package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

/**
 * Watcher for a tool selection event.
 */
public interface ToolSelectionListener
{
   /**
    * Selection event.
    * 
    * @param model
    *           The tool model that is being selected.
    */
   public void onSelectTool(AbstractToolModel model);

   /**
    * Deselection event.
    * 
    * @param model
    *           The tool model that is being deselected.
    */
   public void onDeSelectTool(AbstractToolModel model);
}
