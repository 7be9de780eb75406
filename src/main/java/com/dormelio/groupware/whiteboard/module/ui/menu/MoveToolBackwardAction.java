/*
 * Moves each selected whiteboard tool one step down the stacking order within its own parent
 * container, past the nearest tool below it unless that tool is also selected. setScreen works out
 * from the current selection whether the action is enabled and gathers the distinct parent
 * containers into a set. actionPerformed then works only on those containers, so it reflects the
 * selection as of the last setScreen call. On a screen the movable range starts at its first
 * foreground tool, while any other container starts at index 0.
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

public class MoveToolBackwardAction extends WBAbstractAction
{
       /**
        * Screen whose selection drives the action; it also supplies the first foreground tool and
        * reselects each tool after it moves.
        */
       private ScreenModel screen;
       /**
        * Distinct parent containers of the selected tools, refilled by each setScreen call; a set,
        * so several selected tools sharing a parent cause only one pass over it.
        */
       private HashSet containers = new HashSet();
      
       public MoveToolBackwardAction(WhiteboardContext context, Object bean, ScreenModel screen)
       {
               super(context, bean, "MoveToolBackwardAction");
               setScreen(screen);
       }
       /**
        * Enables the action if at least one selected tool can go lower. A tool directly on the
        * screen qualifies only when the screen has more foreground tools than selected tools and
        * the tool sits above the first foreground tool. A tool in any other container qualifies
        * when its index is above 0. An empty selection leaves the action disabled.
        */
       public void setScreen(ScreenModel screen)
       {
               boolean         enabled = false;
              
               this.screen = screen;
               // Cleared first so containers from an earlier selection are not processed again.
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
                       // Recorded even when this tool cannot move, since another selected tool may
                       // still enable the action.
                       containers.add(tool.getParent());
               }
               setEnabled(enabled);
       }
       /**
        * Walks each container from its lowest movable index upward and moves each selected tool to
        * the slot of the nearest tool below it.
        */
       public void actionPerformed(ActionEvent event)
       {
               ArrayList toolList = screen.getSelectedToolList();
               Iterator iter = containers.iterator();
               WBNode container;
              
               while (iter.hasNext())
               {
                       container = (WBNode) iter.next();
                       int index, newIndex;
                       int firstIndex;
                       // On a screen, items below the first foreground tool are never visited or
                       // targeted; other containers let tools drop to index 0.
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
                               Object object = container.getToolAt(index);
                               if (object instanceof AbstractToolModel)
                               {
                                       AbstractToolModel tool = (AbstractToolModel) object;      
                                      
                                       if (toolList.contains(object))
                                       {
                                               // Find the nearest tool below this one
                                               for (newIndex = tool.getIndex() - 1; newIndex > firstIndex && !(container.getToolAt(newIndex) instanceof AbstractToolModel); newIndex--);
                                              
                                               // Example: a selected tool at 3 with a non-tool at 2
                                               // and a tool at 1 gets newIndex 1. The search stops
                                               // at firstIndex, so with firstIndex 0 and a non-tool
                                               // at 0 the target is 0. A selected tool already at
                                               // firstIndex gets firstIndex - 1 and is skipped
                                               // here.
                                               if (newIndex >= firstIndex)
                                               {
                                                       Object objectBelow = container.getToolAt(newIndex);
                                                       // A selected neighbour below blocks the move, so a
                                                       // selected tool never jumps over another selected
                                                       // one.
                                                       if (!(objectBelow instanceof AbstractToolModel) || !((AbstractToolModel)objectBelow).isSelected())
                                                       {
                                                               if (newIndex != tool.getIndex())
                                                               {
                                                                       // The z-order value and the container slot are both
                                                                       // set to newIndex, and the screen then reselects the
                                                                       // tool.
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
}
