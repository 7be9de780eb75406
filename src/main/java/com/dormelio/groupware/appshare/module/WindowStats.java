package com.dormelio.groupware.appshare.module;

/**
 * Measures over a sliding interval the fraction of the time a transmit window was open, from the
 * open state sampled by setOpen.
 */
final class WindowStats
{
  private final long interval;

  /** Times (ms) and states of the samples within the interval, oldest first. */
  private final java.util.LinkedList samples = new java.util.LinkedList();

  WindowStats(long interval)
  {
    this.interval = interval;
  }

  /** Records the open state at this time. */
  synchronized void setOpen(boolean open)
  {
    long now = System.currentTimeMillis();

    samples.addLast(new long[] {now, open ? 1 : 0});
    while (now - ((long[])samples.getFirst())[0] > interval)
      samples.removeFirst();
  }

  /** Returns the fraction of the samples within the interval that found the window open. */
  synchronized double getOpenFraction()
  {
    if (samples.isEmpty())
      return 1.0;

    int open = 0;
    for (java.util.Iterator i = samples.iterator(); i.hasNext(); )
      open += (int)((long[])i.next())[1];
    return (double)open / samples.size();
  }
}
