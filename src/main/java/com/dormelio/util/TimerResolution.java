package com.dormelio.util;

/**
 * Measures the effective timer resolution in milliseconds on a daemon thread. get blocks until a
 * measurement is ready.
 */
public class TimerResolution
{

    static class Resolver implements Runnable
	{
	    private Thread computeThread = null;
	    private long resolution = -1;

	    
	    public Resolver()
	    {
			computeThread = new Thread(this);
			computeThread.setDaemon(true);
			computeThread.start();
	    }
	    
	    public void run()
	    {
		// Assume at least 100 msecs of resolution to start with
		long clockResolution = 100;
		int msec [] = new int[128];
		Object lock = new Object();
		
		// Clock resolution computation - 3 times looking for the least
		// difference between two distinct clock readings.
		for (int i = 0; i < 3; i++)
		{
		    // Spins until the clock value changes. The smallest step over three tries is kept,
		    // capped at 100.
		    long start = System.currentTimeMillis(), now = start;
		    while (now == start) now = System.currentTimeMillis();
		    long delta = (now - start);
		    if (delta < clockResolution)
		    {
			clockResolution = delta;
		    }
		}
		
		while (true)
		{
		    // We are going to sleep on a lock.  This will give us an idea 
		    // of the accuracy of a wait/notify type system, and the 
		    // measured delays are used to find the effective timer 
		    // resolution.
		    int delta;
		    
		    synchronized (lock)
		    {			
			long start = System.currentTimeMillis();
			try { lock.wait(1); } catch (InterruptedException ex) { }
			delta = (int)(System.currentTimeMillis() - start);
		    }
		    
		    // Ignore nothingness
		    if (delta <= 0) continue;
		    // Clamped so every delay fits the 128-slot histogram.
		    if (delta > 127) delta = 127;
		    
		    msec[delta]++;
		    
		    // Once one delay has been seen more than 64 times, it is taken
		    // as the computed timer resolution.
		    if (msec[delta] > 64)
		    {
			// The most frequent delay is our effective timer 
			// resolution, but never less than the millisecond 
			// clock resolution.

			long waitResolution = (long)delta;
			
			synchronized (this)
			{
			    // For example, a 10 ms wait delay with a 16 ms clock step gives 16.
			    resolution = Math.max(waitResolution, clockResolution);
			    notifyAll();
			}
			return;
		    }
		}
	    }
	    
	    public long getResolution()
	    {
		// This is still the initialization value...wait for our 
		// resolution computation thread to finish
		while (resolution <= 0)
		{
		    synchronized (this)
		    {
			if (resolution <= 0)
			{
			    try { wait(100); } catch (InterruptedException e) { }
			}
		    }
		}

		return resolution;
	    }
	}
    
    private static Resolver resolver = null;
    
    
    private TimerResolution()
    {
    }
    
    public static long get()
    {
	// Created lazily on first use.
	if (resolver==null) resolver = new Resolver();
	
	return resolver.getResolution();
    }
    
    /**
     * This forces a re-computation of the timer resolution.
     */
    public static void compute()
	{
	    // Later calls to get wait for the new measurement.
	    resolver = new Resolver();
	}
	
}
