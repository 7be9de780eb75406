package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

/**
 * Interface for associating tool with externally announce deletions.
 */
public interface DeleteProcessor
{
   /**
    * Announce the deletion of a tool.
    * 
    * @param tool
    *           The tool that was targeted.
    */
   public void announceDelete(AbstractToolModel tool);
}
