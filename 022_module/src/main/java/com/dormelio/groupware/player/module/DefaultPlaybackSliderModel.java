package com.dormelio.groupware.player.module;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The default implementation of PlaybackSliderModel. This implementation
 * performs no internal validation other than to check for differences in state
 * and resynchronization between the desired and playing times.
 */
public class DefaultPlaybackSliderModel implements PlaybackSliderModel {

  /**
   * Reusable state-changed event record
   */
  private ChangeEvent changeEvent = null;

  /**
   * The duration
   */
  private long duration = 0L;

  /**
   * The buffered time
   */
  private long tBuffer = 0L;

  /**
   * The playing time
   */
  private long tPlaying = 0L;

  /**
   * the desired time
   */
  private long tDesired = 0L;

  /**
   * true when the user is adjusting
   */
  private boolean adjusting = false;

  /**
   * true when a delta exists between adjusted and playing (in sync, false
   * otherwise)
   */
  private boolean resyncing = false;

  /**
   * the event registered listeners
   */
  private ArrayList listeners = new ArrayList();

  /**
   * @see PlaybackSliderModel#setDuration(long)
   */
  public void setDuration(long millis)
  {
    duration = millis;
    fireStateChanged();
  }

  /**
   * @see PlaybackSliderModel#getDuration()
   */
  public long getDuration()
  {
    return (duration);
  }

  /**
   * @see PlaybackSliderModel#setBufferedTime(long)
   */
  public void setBufferedTime(long millis)
  {
    tBuffer = millis;
    fireStateChanged();
  }

  /**
   * @see PlaybackSliderModel#getBufferedTime()
   */
  public long getBufferedTime()
  {
    return (tBuffer);
  }

  /**
   * @see PlaybackSliderModel#setPlayingTime(long)
   */
  public void setPlayingTime(long millis)
  {
    // Resync ends only when playing time reaches or passes the desired time from at or before it.
    // With desired 5000 and playing 4800, an update to 5100 clears it and desired follows to 5100.
    if (resyncing && (tPlaying <= tDesired) && (millis >= tDesired))
      resyncing = false;
    tPlaying = millis;
    // While resyncing, desired time stays where it was set and does not track playback.
    if (!resyncing)
      tDesired = millis;
    fireStateChanged();
  }

  /**
   * @see PlaybackSliderModel#getPlayingTime()
   */
  public long getPlayingTime()
  {
    return (tPlaying);
  }

  /**
   * @see PlaybackSliderModel#setDesiredTime(long)
   */
  public void setDesiredTime(long millis)
  {
    tDesired = millis;
    // Setting desired equal to the current playing time leaves the model synchronized.
    resyncing = tDesired != tPlaying;
    fireStateChanged();
  }

  /**
   * @see PlaybackSliderModel#getDesiredTime()
   */
  public long getDesiredTime()
  {
    return (tDesired);
  }

  /**
   * @see PlaybackSliderModel#setAdjusting(boolean)
   */
  public void setAdjusting(boolean moving)
  {
    adjusting = moving;
    fireStateChanged();
  }

  /**
   * @see PlaybackSliderModel#isAdjusting()
   */
  public boolean isAdjusting()
  {
    return (adjusting);
  }

  /**
   * @see PlaybackSliderModel#isSynchronized()
   */
  public boolean isSynchronized()
  {
    return (!resyncing);
  }

  /*
   * @see PlaybackSliderModel#addChangeListener(javax.swing.event.ChangeListener)
   */
  public void addChangeListener(ChangeListener l)
  {
    if (!listeners.contains(l))
    {
      // Copy-on-write: fireStateChanged iterates the old list, so adding or removing a listener
      // during a notification does not disturb that loop. A listener already present is not added
      // again.
      ArrayList newListeners = (ArrayList)listeners.clone();
      newListeners.add(l);
      listeners = newListeners;
    }
  }

  /*
   * @see PlaybackSliderModel#removeChangeListener(javax.swing.event.ChangeListener)
   */
  public void removeChangeListener(ChangeListener l)
  {
    // Removing a listener that is not registered just swaps in an equal copy.
    ArrayList newListeners = (ArrayList)listeners.clone();
    newListeners.remove(l);
    listeners = newListeners;
  }

  /**
   * Fires a state change to all registered listeners
   */
  protected void fireStateChanged()
  {
    for (Iterator i = listeners.iterator(); i.hasNext(); )
    {
      ChangeListener cl = (ChangeListener)i.next();
      // One event is created lazily and reused for every notification; none is built while there
      // are no listeners.
      if (changeEvent == null)
        changeEvent = new ChangeEvent(this);
      cl.stateChanged(changeEvent);
    }
  }
}
