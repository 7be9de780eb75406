package com.dormelio.groupware.audio.module;

import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.util.TooManyListenersException;

/**
 * Passes <code>InputEvent</code>s to the transmit listener on a
 * separate queue thread instead of the caller's thread.
 *
 */
public class TransmitQueue {

    /**
     * Fires the <code>onTransmit</code> method when we're registered
     * to receive transmission events.
     */
    private TransmitListener listener = null;


    /**
     * Manages the queue of input events to be sent to the application.
     */
    private PriorityQueue queue = null;


    /**
     * Constructs a <code>TransmitQueue</code> instance.
     */
    public TransmitQueue () {
        // Events are delivered on the queue's own thread, so onTransmit never runs on the thread
        // that called queueEvent.
        queue = new PriorityQueue("Audio transmit queue",
                                  new QueuedProcessorAdapter() {
            public void process (Object object, Object context) {
                doProcess(object);
            }
        });
        queue.setThreadPriority(Thread.MAX_PRIORITY);
    }


    /**
     * Aborts this transmit queue by stopping its queue.  Objects of
     * this class will not be useable after this method is called.
     */
    public void abort () {
        queue.stop(true);
    }


    /**
     * Adds the specified transmit listener.  Used like this:
     * <tt><pre>
     *
     *    transmitQueue.addTransmitListener(new TransmitListener() {
     *        public void onTransmit (InputEvent ie) { ... }
     *    });
     *
     * </pre></tt>
     * <p>
     * @throws  TooManyListenersException  if called when there is
     *          already a transmit listener registered.
     */
    public void addTransmitListener (TransmitListener l)
            throws TooManyListenersException {
        // Only one listener may be registered. The current one must be removed before another can
        // be added.
        if (listener != null)
            throw new TooManyListenersException(
                "Too many transmit queue listeners.");
        listener = l;
    }


    /**
     * Receives notification from the queue to send this message
     * to the listener.
     */
    final void doProcess (Object event) {
        // The outer catch covers a queued object that is not an InputEvent. The inner catch logs
        // listener failures. Neither lets an exception escape into the queue's processor.
        try {
            InputEvent ie = (InputEvent) event;
            // The listener is looked up when the event is processed, not when it is queued, so
            // events queued before removal are dropped.
            if (listener != null) {
                try {
                    listener.onTransmit(ie);
                } catch (Throwable t) {
                    Debug.exception(this, "doProcess", t, true);
                }
            } else
                Debug.error(this, "doProcess", "No listener.");
        } catch (Throwable t) {
            Debug.exception(this, "doProcess", t, true);
        }
    }


    /**
     * Queues a copy of the event for later processing by the
     * listener.  If there is no registered listener when the event
     * is processed, an error is logged and the event is dropped.
     */
    public void queueEvent (InputEvent event) {
        queue.process(event.clone());
    }


    /**
     * Removes the specified transmit listener.  Used like this:
     * <tt><pre>
     *
     *    transmitQueue.removeTransmitListener(listener);
     *
     * </pre></tt>
     * If the listener is not registered then this method is a
     * no-op.
     */
    public void removeTransmitListener (TransmitListener l) {
        // Passing any other listener leaves the registered one in place.
        if (listener == l)
            listener = null;
    }
}
