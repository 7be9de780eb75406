package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

/**
 * Implemented by objects that hold a WhiteboardContext.
 */
public interface NeedContext
{
   public WhiteboardContext getContext();

   /**
    * Lets the context be set or replaced after construction.
    */
   public void setContext(WhiteboardContext context);
}
