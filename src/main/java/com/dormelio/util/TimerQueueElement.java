/*
 * One node of a doubly linked list, holding a scheduled time, a matching id and the Runnable to
 * run. Its links start null and change only through the setters.
 */
package com.dormelio.util;

import java.util.Date;

public class TimerQueueElement
{
	private Date date;
	private Object id;
	private Runnable run;
	/**
	 * When both links are null, the node is either unlinked or alone in its list.
	 */
	private TimerQueueElement nextElement = null;
	private TimerQueueElement prevElement = null;
		
	public TimerQueueElement(Date time, Object UID, Runnable runIt)
	{
		date = time;
		id = UID;
		run = runIt;
	}

	public Date getDate()
	{
		return date;
	}
		
	public Object getID()
	{
		return id;
	}

	public Runnable getRunnable()
	{
		return run;
	}

	public TimerQueueElement next()
	{
		return nextElement;
	}

	public void setNext(TimerQueueElement next)
	{
		nextElement = next;
	}

	public TimerQueueElement prev()
	{
		return prevElement;
	}

	public void setPrev(TimerQueueElement prev)
	{
		prevElement = prev;
	}
}
