/*
 * Keeps a back/forward list of visited screen IDs (Long) with a cursor. visitScreen moves the
 * cursor one step forward and appends the ID when the cursor passes the end of the list.
 * getScreenUID reads entries by position.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.util.LinkedList;

public class ScreenHistory
{
    private LinkedList screenHistory = new LinkedList();
    /**
     * -1 means nothing has been visited; clearScreenHistory puts it back to that value.
     */
    private int historyIndex = -1;

    public int getHistoryIndex()
    {
        return historyIndex;
    }

    public int getHistorySize()
    {
        return screenHistory.size();
    }

    public void clearScreenHistory()
    {
        screenHistory.clear();
        historyIndex = -1;
    }

    public Long getScreenUID(int index)
    {
        // Any index outside the list, including -1, gives null.
        if (index >= 0 && index < screenHistory.size())
        {
            return (Long) screenHistory.get(index);
        }
        return null;
    }

    public void visitScreen(Long id)
    {

        historyIndex++;
        if (historyIndex < screenHistory.size())
        {
            // Visiting the ID already stored at the next position only moves the cursor forward.
            if (!id.equals(screenHistory.get(historyIndex)))
            {
                screenHistory = (LinkedList) screenHistory.subList(0,historyIndex-1);
                screenHistory.add(id);
            }

        }
        else
        {
            screenHistory.add(id);
        }
    }
}
