/*
 * Moves each selected whiteboard tool one step up the stacking order within its parent container,
 * past the nearest tool above it unless that tool is also selected. setScreen computes enablement
 * and the set of parent containers from the current selection, and actionPerformed processes only
 * those containers. Each container is scanned from the top down, so the upper tools of a selection
 * are handled before the lower ones.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import java.awt.event.ActionEvent;

public class MoveToolForwardAction extends WBAbstractAction
{
   /**
    * Screen whose selection is moved; it is compared against each container and reselects moved
    * tools.
    */
   ScreenModel screen;
   /**
    * Distinct parent containers of the selected tools, rebuilt by each setScreen call.
    */
   HashSet         containers = new HashSet();
  
   public MoveToolForwardAction(WhiteboardContext context, Object bean, ScreenModel screen)
   {
         super(context, bean, "MoveToolForwardAction");
         setScreen(screen);
   }
   /**
    * A tool on the screen can move when the screen has more foreground tools than selected tools
    * and the tool sits below the last foreground tool. A tool in another container can move when
    * it is not the last of its parent's tools. An empty selection leaves the action disabled.
    */
   public void setScreen(ScreenModel screen)
   {
         boolean         enabled = false;
        
         this.screen = screen;
         containers.clear();
        
         Iterator        iter = screen.getSelectedToolListIterator();
        
         while (iter.hasNext())
         {
               AbstractToolModel tool = (AbstractToolModel) iter.next();             
              
               if (tool.getParent() == screen)
               {
                     enabled |= (screen.getForegroundToolCount() > screen.getSelectedToolCount()) &&
                     (tool.getIndex() < screen.getLastForegroundTool().getIndex());
               }
               else
               {
                     enabled |= tool.getIndex() < tool.getParent().getToolCount() - 1;
               }
               containers.add(tool.getParent());
         }
         setEnabled(enabled);
   }
   public void actionPerformed(ActionEvent event)
   {
         ArrayList       toolList = screen.getSelectedToolList();
         Iterator        iter = containers.iterator();
         WBNode         container;
        
         while (iter.hasNext())
         {
               container = (WBNode) iter.next();
               int index, newIndex;
               int firstIndex;
               // An identity test against the current screen, where the backward and bottom moves
               // accept any ScreenModel. Only this screen stops the scan at its first foreground
               // tool.
               if (container == screen)
               {
                     firstIndex = screen.getFirstForegroundTool().getIndex();
               }
               else
               {
                     firstIndex = 0;
               }
              
               // The top-down order matters because each tool is judged by its upper neighbour's
               // selection flag. With two adjacent selected tools at the top, the upper one finds
               // no tool above it and the lower one is blocked by it, so both stay.
               for (index = container.getToolCount() - 1; index >= firstIndex; index--)
               {
                     Object object = container.getToolAt(index);
                     if (object instanceof AbstractToolModel)
                     {
                           AbstractToolModel tool = (AbstractToolModel) object;                  
                          
                           if (toolList.contains(object))
                           {
                                 // Find the nearest tool above this one
                                 for (newIndex = tool.getIndex() + 1; newIndex < container.getToolCount() && !(container.getToolAt(newIndex) instanceof AbstractToolModel); newIndex++);
                                
                                 // The upward search is bounded only by the container's tool
                                 // count, so a tool with no tool above it reaches the count and is
                                 // left alone. Example: a selected tool at 2 in a container of 5,
                                 // with a non-tool at 3 and a tool at 4, gets newIndex 4.
                                 if (newIndex < container.getToolCount())
                                 {
                                       Object objectAbove = container.getToolAt(newIndex);
                                       // The tool moves only past an unselected tool; a selected
                                       // one above blocks it, so selected tools never pass each
                                       // other.
                                       if (!(objectAbove instanceof AbstractToolModel) || !((AbstractToolModel)objectAbove).isSelected())
                                       {
                                             tool.setZOrder(newIndex);
                                             container.insert(tool, newIndex);
                                             screen.selectTool(tool);
                                       }
                                 }
                           }
                     }
               }
         }
   }
}
