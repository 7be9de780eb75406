/*
 * Moves the selected whiteboard tools to the bottom of the stacking order in each of their parent
 * containers, keeping their relative order. setScreen decides enablement and collects the parent
 * containers from the current selection, and actionPerformed works on those containers only. On a
 * screen the bottom is the first foreground tool's index; elsewhere it is index 0.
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

public class MoveToolBottomAction extends WBAbstractAction
{
   /**
    * Screen supplying the selection and the first foreground tool; it also reselects each moved
    * tool.
    */
   ScreenModel screen;
   /**
    * Distinct parents of the selected tools, rebuilt on every setScreen call.
    */
   HashSet         containers = new HashSet();
  
   public MoveToolBottomAction(WhiteboardContext context, Object bean, ScreenModel screen)
   {
         super(context, bean, "MoveToolBottomAction");
         setScreen(screen);
   }
   /**
    * Same enable test as the one-step backward move: a tool on the screen needs more foreground
    * tools than selected tools and a position above the first foreground tool. Any other tool
    * needs an index above 0.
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
                     (tool.getIndex() > screen.getFirstForegroundTool().getIndex());
               }
               else
               {
                     enabled |= tool.getIndex() > 0;
               }
               containers.add(tool.getParent());
         }
         setEnabled(enabled);
   }
  
   /**
    * firstIndex doubles as the next free bottom slot. Each selected tool met while walking upward
    * is placed there and the slot advances, so the first selected tool found ends at the bottom
    * and later ones stack above it.
    */
   public void actionPerformed(ActionEvent event)
   {
         ArrayList       toolList = screen.getSelectedToolList();
         Iterator        iter = containers.iterator();
         WBNode         container;
        
         while (iter.hasNext())
         {
               container = (WBNode) iter.next();
               int             index;
               int firstIndex;
               if (container instanceof ScreenModel)
               {
                     firstIndex = screen.getFirstForegroundTool().getIndex();
               }
               else
               {
                     firstIndex = 0;
               }
              
               for (index = firstIndex; index < container.getToolCount(); index++)
               {
                     Object         object = container.getToolAt(index);
                     if (object instanceof AbstractToolModel)
                     {
                           AbstractToolModel tool = (AbstractToolModel) object;
                          
                           if (toolList.contains(object))
                           {
                                 Object objectBelow = container.getToolAt(firstIndex);
                                 // The tool itself occupying the slot counts as a match, so
                                 // selected tools already at the bottom keep their places. With
                                 // selected tools at 0 and 1 and firstIndex 0, neither is inserted
                                 // and firstIndex ends at 2.
                                 if (objectBelow == tool || !(objectBelow instanceof AbstractToolModel) || !((AbstractToolModel)objectBelow).isSelected())
                                 {
                                       if (firstIndex != tool.getIndex())
                                       {
                                             tool.setZOrder(firstIndex);
                                             container.insert(tool, firstIndex);
                                             screen.selectTool(tool);
                                       }
                                       // Advanced only once a tool has claimed the slot; when the
                                       // slot holds another selected tool, the current one stays
                                       // where it is.
                                       firstIndex++;
                                 }
                           }
                     }
               }
         }
   }
}
