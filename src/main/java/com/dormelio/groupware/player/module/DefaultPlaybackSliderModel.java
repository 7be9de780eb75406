package com.dormelio.groupware.player.module;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Default model to broker data between {@code PlaybackSlider} GUI component and
 * a backing playback engine. It allows synchronization of the slider
 * display state with its backing resources.
 *
 * <code>PlaybackSliderModel</code> naming generally derives from the
 * {@link javax.swing.BoundedRangeModel} class and thus follows similar
 * conventional expectations of naming.
 */
public class DefaultPlaybackSliderModel implements PlaybackSliderModel
{
    /** A cached value of {@code changeEvent}. */
    private ChangeEvent changeEvent = null;

    /** The duration of the playback content. */
    private long duration = 0;

    /** State of the backing buffer */
    private long tBuffer = 0;

    /** State of the backing engine */
    private long tPlaying = 0;

    /** State of the GUI explicitly or implicitly set by a request */
    private long tDesired = 0;

    /** Indicates the user is dragging the pointer */
    private boolean adjusting = false;

    /**
     * Flag used to determine when the slider's backing engine has not yet
     * synchronized with an explicit setDesiredTime() call. It is cleared once
     * the playing time reaches the desired time.
     */
    private boolean resyncing = false;

    /** Registered change listeners; replaced on every change (copy on write) */
    private ArrayList listeners = new ArrayList();

    /** Default constructor. */
    public DefaultPlaybackSliderModel()
    {
    }

    /**
     * Set the defined duration of the playback resource
     * <p>
     * We set this value blindly (without testing for change).
     *
     * @param millis the time in milliseconds for the duration
     */
    public void setDuration( long millis )
    {
        // Listeners are notified even when the value is unchanged; playbackStatus compares before
        // calling so that no redundant events are fired.
        duration = millis;
        fireStateChanged();
    }

    /**
     * Return the value of the duration of this playback engine
     *
     * @return unsigned long millisecond duration of the engine
     */
    public long getDuration()
    {
        return duration;
    }

    /**
     * Set the known state of the backing (playback engine) buffer.
     *
     * @param millis the state in milliseconds of buffer
     */
    public void setBufferedTime( long millis )
    {
        tBuffer = millis;
        fireStateChanged();
    }

    /**
     * Return the known state of the backing buffer (playback engine)
     *
     * @return unsigned long milliseconds of the buffered media
     */
    public long getBufferedTime()
    {
        return tBuffer;
    }

    /**
     * Set the known state of the backing (playback engine) position.
     * <p>
     * While resyncing, the desired time is kept until the playing time
     * passes it.
     *
     * @param millis the state in milliseconds of engine
     */
    public void setPlayingTime( long millis )
    {
        // Resync ends only when the playing time crosses the desired time from at or below it.
        // With a desired time of 5000, an update from 3000 to 5200 ends it, but 8000 to 9000 does
        // not. A target behind the playing time is reached only after the playing time has dropped
        // to 5000 or less.
        if( resyncing && tPlaying <= tDesired && millis >= tDesired )
        {
            resyncing = false;
        }

        tPlaying = millis;

        // While resyncing, the desired time is held so the slider keeps showing the requested
        // position instead of following the engine.
        if( !resyncing )
        {
            tDesired = millis;
        }

        fireStateChanged();
    }

    public long getPlayingTime()
    {
        return tPlaying;
    }

    /**
     * Set the desired time of the backing engine position.
     * <p>
     * This is (conceptually) a deferred operation for a backing engine; the
     * model is resyncing until the playing time catches up.
     *
     * @param millis the desired (deferred) position for the backing engine
     */
    public void setDesiredTime( long millis )
    {
        tDesired = millis;
        // Asking for the current playing time starts no resync.
        resyncing = tDesired != tPlaying;
        fireStateChanged();
    }

    /**
     * Returns the desired (deferred) time at which the backing engine should position
     *
     * @return the millisecond position of the desired state the backing engine
     */
    public long getDesiredTime()
    {
        return tDesired;
    }

    /**
     * Set the state of directly observed interaction
     *
     * @param moving whether the thumb is being dragged
     */
    public void setAdjusting( boolean moving )
    {
        adjusting = moving;
        fireStateChanged();
    }

    /**
     * Predicate to determine whether the slider is being adjusted
     *
     * @return true iff the slider's thumb is being dragged
     */
    public boolean isAdjusting()
    {
        return adjusting;
    }

    /**
     * Predicate to determine if slider is synchronized with its backing media.
     *
     * @return true iff the slider is not waiting for its backing media to reach the desired time
     */
    public boolean isSynchronized()
    {
        return !resyncing;
    }

    /** Common listener add with unique set semantics */
    public void addChangeListener( ChangeListener l )
    {
        // Copy on write: a notification loop already iterating the old list is not disturbed when
        // a listener adds or removes itself. A listener that is already present is not added
        // twice.
        if( !listeners.contains( l ) )
        {
            ArrayList newListeners = (ArrayList) listeners.clone();
            newListeners.add( l );
            listeners = newListeners;
        }
    }

    /** Common listener removal */
    public void removeChangeListener( ChangeListener l )
    {
        ArrayList newListeners = (ArrayList) listeners.clone();
        newListeners.remove( l );
        listeners = newListeners;
    }

    /** Notifies all listeners of a state change. */
    protected void fireStateChanged()
    {
        Iterator i = listeners.iterator();

        while( i.hasNext() )
        {
            ChangeListener cl = (ChangeListener) i.next();

            // One event is created on first use and reused for every notification, since its
            // source is always this model. With no listeners, none is created.
            if( changeEvent == null )
            {
                changeEvent = new ChangeEvent( this );
            }

            cl.stateChanged( changeEvent );
        }
    }
}
