package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

/**
 * Interface for adding, deleting and disconnecting tools.
 */
public interface ToolAddDel
{
   /**
    * Used for tool addition to the context.
    * 
    * @param tool
    *           The tool that is being added.
    */
   public void addTool(AbstractToolModel tool) throws Exception;

   /**
    * Used for tool deletion.
    * 
    * @param tool
    *           The tool that is being removed.
    */
   public void delTool(AbstractToolModel tool) throws Exception;

   /**
    * Disconnect a tool.
    * 
    * @param tool
    *           The tool that is being removed.
    */
   public void disconnectTool(AbstractToolModel tool) throws Exception;
}
