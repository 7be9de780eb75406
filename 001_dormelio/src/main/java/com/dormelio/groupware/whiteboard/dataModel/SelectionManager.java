/*
 * Tracks which tools of one screen are selected. Selecting a tool first deselects any selected
 * groups containing it. Selecting a group also deselects any selected tools nested inside it. The
 * lock order is the context data model first, then the tool list. Each actual change sets the
 * tool's selected flag, notifies the screen and fires a context selection event.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages the selected tools for a screen model.
 * 
 */
public class SelectionManager {

    WhiteboardContext context;

    ScreenModel screen;

    /**
     * Begins as the shared empty list. It is replaced by a private list on first use by
     * getSelectedToolList or selectTool, so nothing is ever added to the shared one.
     */
    ArrayList selectedTools = WhiteboardContext.EMPTY_ARRAYLIST;

    public SelectionManager(WhiteboardContext context, ScreenModel screen) {
        super();
        this.context = context;
        this.screen = screen;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getSelectedToolList() {
        synchronized (selectedTools) {
            if (selectedTools == WhiteboardContext.EMPTY_ARRAYLIST) {
                selectedTools = new ArrayList();
            }
            return selectedTools;
        }
    }

    public boolean isEmpty() {
        synchronized (selectedTools) {
            return selectedTools.isEmpty();
        }
    }

    public boolean isSelected(AbstractToolModel tool) {
        synchronized (selectedTools) {
            return selectedTools.contains(tool);
        }
    }

    public int getSelectedToolCount() {
        synchronized (selectedTools) {
            return selectedTools.size();
        }
    }

    public Iterator iterator() {
        synchronized (selectedTools) {
            return selectedTools.iterator();
        }
    }

    /**
     * Returns true if the tool was already selected and false if this call selected it.
     */
    public boolean selectTool(AbstractToolModel tool) {
        synchronized (selectedTools) {
            if (selectedTools == WhiteboardContext.EMPTY_ARRAYLIST) {
                selectedTools = new ArrayList();
            }
            if (selectedTools.contains(tool)) {
                return true;
            }
        }
        // Lock on the context data model before selectedTools.
        synchronized (context.getDataModel()) {
            Object[] tempToolList;
            synchronized (selectedTools) {
                // Checked again under the data model lock, because another thread may have
                // selected the tool after the first check.
                if (selectedTools.contains(tool)) {
                    return true;
                }
                // The snapshot lets deSelectTool change the real list while this loop runs.
                tempToolList = selectedTools.toArray();
            }
            if (tool instanceof GroupToolModel) {
                // First deselect any selected tools contained in tool
                for (int i = tempToolList.length - 1; i >= 0; i--) {
                    WBNode parent = ((WBNode) tempToolList[i]).getBoardParent();
                    if (parent instanceof GroupToolModel) { // Descendants of tool
                        
                        // Walks up each selected tool's chain of groups. If the group being
                        // selected is an ancestor at any depth, that tool is deselected. Example:
                        // group G holds group G2, which holds selected tool T, so selecting G
                        // deselects T.
                        while (parent instanceof GroupToolModel) {
                            if (parent == tool) {
                                deSelectTool((AbstractToolModel) tempToolList[i]);
                            }
                            parent = parent.getBoardParent();
                        }

                    }
                }
            }
            WBNode parent = tool.getBoardParent();
            // Every enclosing group is deselected, however deep.
            while (parent instanceof GroupToolModel) { // Groups containing tool
                deSelectTool((GroupToolModel) parent);
                parent = parent.getBoardParent();
            }

            synchronized (selectedTools) {
                selectedTools.add(tool);
                tool.setSelected(true);
            }
            // Observers are told only after the tool is in the list and flagged.
            screen.notifySelectionChange(tool, true);
            context.fireSelection(tool, true);
        }
        return false;
    }

    /**
     * Returns whether the tool was in the list; the flag, screen notice and event happen only in
     * that case.
     */
    public boolean deSelectTool(AbstractToolModel tool) {
        synchronized (context.getDataModel()) {
            boolean returnVal;
            synchronized (selectedTools) {
                returnVal = selectedTools.remove(tool);
            }
            if (returnVal) {
                tool.setSelected(false);
                screen.notifySelectionChange(tool, false);
                context.fireSelection(tool, false);
            }
            return returnVal;
        }
    }

    public void deSelectAllTools() {
        synchronized (context.getDataModel()) {
            int length;
            synchronized (selectedTools) {
                length = selectedTools.size();
            }
            if (length > 0) {
                // Copies the list so that each deSelectTool call can remove entries safely. Each
                // tool then fires its own deselection event.
                Object[] tempToolList;
                synchronized (selectedTools) {
                    tempToolList = new Object[length];
                    tempToolList = selectedTools.toArray(tempToolList);
                }
                for (int i = 0; i < tempToolList.length; i++) {
                    if (tempToolList[i] instanceof AbstractToolModel) {
                        deSelectTool((AbstractToolModel) tempToolList[i]);
                    }
                }
            }
        }
    }

    /**
     * Selects every tool in the screen's tool list.
     */
    public void selectAllTools() {
        synchronized (context.getDataModel()) {
            // Works on a copy of the screen's tool list and selects each entry through selectTool,
            // so the group rules apply to each entry.
            Object[] tempToolList = new Object[screen.toolList.size()];
            tempToolList = screen.toolList.toArray(tempToolList);
            for (int i = 0; i < tempToolList.length; i++) {
                if (tempToolList[i] instanceof AbstractToolModel) {
                    selectTool((AbstractToolModel) tempToolList[i]);
                }
            }
        }
    }

}
