package com.dormelio.util;

/**
 * A background thread of the client.  Worker threads are named and may
 * be given a priority when they are made.  They are made in the thread
 * group of their creator, so an exception that escapes their work goes
 * to that group's handler.
 */
public class WorkerThread extends Thread
{
	/**
	 * Creates a worker that runs its own {@link #run()} method.
	 *
	 * @param name the name of the thread.
	 */
	public WorkerThread(String name)
	{
		super(name);
	}

	/**
	 * Creates a worker that runs its own {@link #run()} method.
	 *
	 * @param name     the name of the thread.
	 * @param priority the priority of the thread.
	 */
	public WorkerThread(String name, int priority)
	{
		this(name);
		setPriority(priority);
	}

	/**
	 * Creates an unnamed worker for a task.
	 *
	 * @param target the task to run.
	 */
	public WorkerThread(Runnable target)
	{
		super(target);
	}

	/**
	 * Creates a worker for a task.
	 *
	 * @param target the task to run.
	 * @param name   the name of the thread.
	 */
	public WorkerThread(Runnable target, String name)
	{
		super(target, name);
	}

	/**
	 * Creates a worker for a task.
	 *
	 * @param target   the task to run.
	 * @param name     the name of the thread.
	 * @param priority the priority of the thread.
	 */
	public WorkerThread(Runnable target, String name, int priority)
	{
		this(target, name);
		setPriority(priority);
	}
}
