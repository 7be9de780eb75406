package com.dormelio.groupware.player.module;

import javax.swing.event.ChangeListener;

/**
 * The state that a {@code PlaybackSlider} shows and sets: the duration of the
 * playback content, how much of it is buffered, the time being played and the
 * time the user asked for. All times are in milliseconds.
 */
public interface PlaybackSliderModel
{
    /** @return the duration of the playback content */
    public long getDuration();

    /** @return the time up to which the content is buffered */
    public long getBufferedTime();

    /** @return the time the backing engine is playing */
    public long getPlayingTime();

    /**
     * Request a new playing time, as when the user moves the thumb.
     *
     * @param millis the requested time
     */
    public void setDesiredTime( long millis );

    /** @return the time last requested, or the playing time once reached */
    public long getDesiredTime();

    /**
     * Tells whether the user is dragging the thumb.
     *
     * @param moving true while the thumb is being dragged
     */
    public void setAdjusting( boolean moving );

    /** @param l the listener told of every change */
    public void addChangeListener( ChangeListener l );

    /** @param l the listener to remove */
    public void removeChangeListener( ChangeListener l );
}
