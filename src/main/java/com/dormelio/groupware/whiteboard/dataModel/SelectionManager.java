/*
 * Keeps the set of selected tools for one screen. Selecting or deselecting a tool changes the
 * list, sets the tool's own selected flag, tells the screen, and fires a context selection event.
 * Changes take the data-model lock first and the list lock inside it. Notifications run outside
 * the list lock but still under the data-model lock. Selecting enforces that a group and anything
 * nested inside it are never both selected.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import java.util.ArrayList;
import java.util.Iterator;

public class SelectionManager
{
   WhiteboardContext context;
   ScreenModel screen;
   /**
    * Starts as the shared empty sentinel, and each method that needs to add replaces it with a
    * private list before adding.
    */
   ArrayList selectedTools = WhiteboardContext.EMPTY_ARRAYLIST;

   public SelectionManager(WhiteboardContext context, ScreenModel screen)
   {
      this.context = context;
      this.screen = screen;
   }

   /**
    * Return an arrayList of the currently selected tools.
    */
   public ArrayList getSelectedToolList()
   {
      // Hands out the live list rather than a copy, replacing the sentinel first so the caller
      // never gets the shared instance.
      synchronized (selectedTools)
      {
         if (selectedTools == WhiteboardContext.EMPTY_ARRAYLIST)
            selectedTools = new ArrayList();
         return selectedTools;
      }
   }

   /**
    * Return true if the selectedTools set is empty.
    */
   public boolean isEmpty()
   {
      synchronized (selectedTools)
      {
        return selectedTools.isEmpty();
      }
   }

   public boolean isSelected(AbstractToolModel tool)
   {
      synchronized (selectedTools)
      {
         return selectedTools.contains(tool);
      }
   }

   public int getSelectedToolCount()
   {
      synchronized (selectedTools)
      {
         return selectedTools.size();
      }
   }

   /**
    * Return the iterator of the currently selected tools.
    */
   public Iterator iterator()
   {
      synchronized (selectedTools)
      {
         // The lock covers only creating the iterator, which walks the live list.
         return selectedTools.iterator();
      }
   }

   // -------------------------------------------------------------------------
   // Selection
   // -------------------------------------------------------------------------

   /**
    * Select a tool on this screen.
    */
   public boolean selectTool(AbstractToolModel tool)
   {
      // This quick check without the data-model lock returns early for a tool that is already
      // selected.
      synchronized (selectedTools)
      {
         if (selectedTools == WhiteboardContext.EMPTY_ARRAYLIST)
            selectedTools = new ArrayList();

         if (selectedTools.contains(tool))
            return true;
      }

      synchronized (context.getDataModel())
      {
         Object selected[];
         synchronized (selectedTools)
         {
            // Checks again under the data-model lock, since another thread may have selected the
            // tool between the two lock blocks. Returns true for already selected and false for
            // newly selected.
            if (selectedTools.contains(tool))
               return true;
            selected = selectedTools.toArray();
         }
         // Must also de-select any of our "parents", to make sure that an
         //  internal group can't be selected while also selecting its
         //  containing group.
         if (tool instanceof GroupToolModel)
         {
            // For example, with tool T selected inside group G, selecting G walks T's chain of
            // group parents, finds G, and deselects T. The snapshot in selected lets deSelectTool
            // change the list during this loop.
            for (int i = selected.length - 1; i >= 0; i--)
            {
               WBNode nextParent = ((WBNode)selected[i]).getBoardParent();
               if (nextParent instanceof GroupToolModel)
               {
                  for (; nextParent instanceof GroupToolModel; nextParent = nextParent.getBoardParent())
                     if (nextParent == tool)
                        deSelectTool((AbstractToolModel)selected[i]);
               }
            }
         }

         // The reverse case: selecting T while its enclosing group G is selected deselects G and
         // every group further up.
         for (WBNode nextParent = tool.getBoardParent(); nextParent instanceof GroupToolModel; nextParent = nextParent.getBoardParent())
            deSelectTool((GroupToolModel)nextParent);

         synchronized (selectedTools)
         {
            selectedTools.add(tool);
            tool.setSelected(true);
         }
         screen.notifySelectionChange(tool, true);
         context.fireSelection(tool, true);
      }
      return false;
   }

   /**
    * Deselect a tool on this screen.
    */
   public boolean deSelectTool(AbstractToolModel tool)
   {
      boolean ret;
      synchronized (context.getDataModel())
      {
         synchronized (selectedTools)
         {
            // Notifications below fire only when the tool was really in the list.
            ret = selectedTools.remove(tool);
         }
         if (ret)
         {
            tool.setSelected(false);
            screen.notifySelectionChange(tool, false);
            context.fireSelection(tool, false);
         }
      }

      return ret;
   }

   /**
    * Deselect all tools on this screen.
    */
   public void deSelectAllTools()
   {
      synchronized (context.getDataModel())
      {
         int length;
         Object selected[];
         synchronized (selectedTools)
         {
            length = selectedTools.size();
         }
         if (length > 0)
         {
            // The net effect sizes the array to the current count, so 3 selected tools give an
            // array of 3. The copy is needed because deSelectTool removes entries while the loop
            // runs.
            length++;
            synchronized (selectedTools)
            {
               selected = new Object[length - 1];
               selected = selectedTools.toArray(selected);
            }

            for (int i = 0; i < selected.length; i++)
            {
               if (selected[i] instanceof AbstractToolModel)
                  deSelectTool((AbstractToolModel)selected[i]);
            }
         }
         // else don't bother since we don't have any selected
      }
   }

   public void selectAllTools()
   {
      synchronized (context.getDataModel())
      {
         // Works from a snapshot of the screen's tool list. Each selectTool call may deselect
         // tools selected earlier in this loop when groups nest.
         Object toolList[] = new Object[screen.toolList.size()];
         toolList = screen.toolList.toArray(toolList);
         for (int i = 0; i < toolList.length; i++)
            if (toolList[i] instanceof AbstractToolModel)
               selectTool((AbstractToolModel)toolList[i]);
      }
   }
}
