/*
 * Moves each selected tool to the top of its container while keeping the selected tools in their
 * relative order. setScreen stores the screen, collects the parents of the selected tools into a
 * set and enables the action when at least one tool can still rise. actionPerformed then reorders
 * only those collected containers, so setScreen must run again whenever the selection changes. On
 * the current screen, entries below the first foreground tool are left untouched.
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

/**
 * Moves every selected tool to the top of its container, keeping their relative order.
 */
public class MoveToolTopAction extends WBAbstractAction
{
       ScreenModel screen;
       /**
        * Holds the parents of the selected tools, filled by setScreen and read by actionPerformed.
        */
       HashSet         containers = new HashSet();
      
       public MoveToolTopAction(WhiteboardContext context, Object bean, ScreenModel screen)
       {
               super(context, bean, "MoveToolTopAction");
               // Running setScreen here sets the enabled state and the container set before the
               // action is first used.
               setScreen(screen);
       }
       public void setScreen(ScreenModel screen)
       {
               boolean         enabled = false;
              
               this.screen = screen;
               // Containers from an earlier screen or selection are dropped, so only the current
               // selection's parents are reordered.
               containers.clear();
              
               Iterator        iter = screen.getSelectedToolListIterator();
              
               while (iter.hasNext())
               {
                       AbstractToolModel tool = (AbstractToolModel) iter.next();             
                      
                       if (tool.getParent() == screen)
                       {
                               // With as many selected tools as foreground tools, no tool on the
                               // screen can enable the action.
                               enabled |= (screen.getForegroundToolCount() > screen.getSelectedToolCount()) &&
                               (tool.getIndex() < screen.getLastForegroundTool().getIndex());
                       }
                       else
                       {
                               // Outside the screen, a tool can move up if it is not already the
                               // last entry of its parent.
                               enabled |= tool.getIndex() < tool.getParent().getToolCount() - 1;
                       }
                       // Because this is a set, a container holding several selected tools is
                       // reordered only once.
                       containers.add(tool.getParent());
               }
               setEnabled(enabled);
       }
       public void actionPerformed(ActionEvent event)
       {
               ArrayList toolList = screen.getSelectedToolList();
               Iterator iter = containers.iterator();
               WBNode container;
              
               while (iter.hasNext())
               {
                       container = (WBNode) iter.next();
                       int index;
                       int firstIndex;
                       int lastIndex;
                       // This is an identity check against the current screen. Any other
                       // container, even another ScreenModel, is scanned down to index 0.
                       if (container == screen)
                       {
                               // Entries below the first foreground tool are never scanned, and no
                               // tool is placed there.
                               firstIndex = screen.getFirstForegroundTool().getIndex();
                       }
                       else
                       {
                               firstIndex = 0;
                       }
                       // lastIndex is the next free top slot. With six entries, the first selected
                       // tool found goes to 5 and the next to 4.
                       lastIndex = container.getToolCount() - 1;
                      
                       // The scan walks downward, so the highest selected tool is placed first and
                       // the order among the selected tools is preserved.
                       for (index = lastIndex; index >= firstIndex; index--)
                       {
                               Object         object = container.getToolAt(index);
                               if (object instanceof AbstractToolModel)
                               {
                                       AbstractToolModel tool = (AbstractToolModel) object;            
                                      
                                       // Membership is checked against the list fetched at the
                                       // start, so unselected tools are passed over.
                                       if (toolList.contains(object))
                                       {
                                               // An entry that is not a tool does not block the
                                               // move; the tool takes that slot.
                                               Object objectAbove = container.getToolAt(lastIndex);
                                               if (!(objectAbove instanceof AbstractToolModel) || !((AbstractToolModel)objectAbove).isSelected())
                                               {
                                                       tool.setZOrder(lastIndex);
                                                       // The post-decrement leaves the slot just below for
                                                       // the next selected tool.
                                                       container.insert(tool, lastIndex--);
                                                       screen.selectTool(tool);
                                               }
                                               else
                                               {
                                                       // A tool whose isSelected is true already holds this
                                                       // slot, so it stays and the next selected tool aims
                                                       // one slot lower. Example: with six entries and
                                                       // selected tools at 5 and 3, the tool at 5 keeps
                                                       // slot 5 and the tool at 3 moves to 4.
                                                       lastIndex--;
                                               }
                                       }
                               }
                       }
               }
       }

}
