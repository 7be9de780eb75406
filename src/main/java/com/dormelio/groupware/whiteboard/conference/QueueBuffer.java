package com.dormelio.groupware.whiteboard.conference;

import java.util.LinkedList;

/**
 * A queue worked off by its own thread: the worker's run() takes elements with getNextElement()
 * until it returns null (queue empty); adding to an idle queue starts the worker again. Urgent
 * elements go before the others. A Swing queue has its worker run on the event thread.
 */
public class QueueBuffer
{
    private String name;
    private Runnable worker;
    private LinkedList queue = new LinkedList();
    private int urgentCount = 0;
    private boolean running = false;
    private boolean disposed = false;
    private boolean swing;
    private boolean daemon;

    public QueueBuffer(String name, Runnable worker, boolean daemon, boolean swing)
    {
        this.name = name;
        this.worker = worker;
        this.swing = swing;
        this.daemon = daemon;
    }

    public synchronized void addElement(Object element, boolean urgent)
    {
        if (disposed)
            return;
        if (urgent)
            queue.add(urgentCount++, element);
        else
            queue.add(element);
        if (!running)
        {
            running = true;
            if (swing)
            {
                javax.swing.SwingUtilities.invokeLater(worker);
                return;
            }
            Thread t = new Thread(worker, name);
            t.setDaemon(daemon);
            t.start();
        }
    }

    public synchronized Object getNextElement()
    {
        if (queue.isEmpty() || disposed)
        {
            running = false;
            return null;
        }
        if (urgentCount > 0)
            urgentCount--;
        return queue.removeFirst();
    }

    public synchronized void dispose()
    {
        disposed = true;
        queue.clear();
    }
}
