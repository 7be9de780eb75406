package com.dormelio.groupware;

import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.util.LightweightTimer;
import java.util.Iterator;

/**
 * Helper for tracking client activity for a session. When a particular
 * client becomes active, a particular boolean state property is set to
 * <CODE>true</CODE> and a timer is started to disable that property
 * sometime in the future. If activity takes place again before the timer
 * expires, it is reset to wait it's configured duration from the most
 * recent activity notification.
 * <p>Notification of activity is achieved by calling
 * {@link #activity(short)}.
 */
public class ActivityTimer implements ClientListener {
  ClientList clients;
  /**
   * Default hold time of one second.
   */
  long delay = 1000L;
  String property;
  String timerProp;

  /**
   * Action that performs the necessary reset of a client's activity
   * property.
   */
  private class ResetAction implements Runnable {
    private short addr;
    
    public ResetAction(short addr) {
      this.addr = addr;
    }

    /**
     * The client may have left before the timer fires. In that case there is nothing to reset.
     */
    public void run() {
      ClientInfo ci = clients.get(addr);
      if (ci != null) ci.setProperty(property, false);
    }
  }
  
  /**
   * Construct a new activity tracker for the specified client list
   * using the specified <CODE>property</CODE> for the activity boolean
   * state.
   */
  public ActivityTimer(ClientList cList, String prop) {
    clients = cList;
    property = prop;
    // Each client's timer is stored as its own property, for example "active" gives "activeTimer".
    timerProp = property + "Timer";
    clients.addClientListener(this);
  }
  
  /**
   * Stop listening for client events. The timer properties that have been
   * added to clients currently in the session will be removed.
   */
  public void shutdown() {
    // Deleting the timer property means a later activity call builds a fresh timer for that
    // client.
    clients.removeClientListener(this);
    for (Iterator i = clients.iterator(); i.hasNext();) {
      ClientInfo ci = (ClientInfo)i.next();
      ci.deleteProperty(timerProp);
    }
  }
  
  /**
   * Perform the appropriate operations for notifying that activity has
   * taken place for the specified <CODE>addr</CODE>.
   * 
   * @param addr client address
   */
  public void activity(short addr) {
    ClientInfo ci = clients.get(addr);
    if (ci == null) return;
    ci.setProperty(property, true);
    // Each client keeps one reusable timer. Rescheduling it on every call keeps the property true
    // until delay ms after the latest activity.
    LightweightTimer timer = (LightweightTimer)ci.getProperty(timerProp);
    if (timer == null) {
      timer = new LightweightTimer(new ResetAction(addr));
      ci.setProperty(timerProp, timer);
    }
    timer.scheduleIn(delay);
  }
  
  /**
   * Define the duration of time that is used after any activity notifications
   * to sustain a client's <CODE>true</CODE> property state. Any outstanding
   * timers are not changed. Any client already in the session whose timers
   * are not yet expired takes the old duration.
   * 
   * @param duration duration in milliseconds
   */
  public void setDuration(long duration) {
    // Each client picks up the new value at its next activity call, because scheduleIn reads delay
    // at that moment.
    this.delay = duration;
  }
  
  /**
   * Retrieve the duration of time that will be used after any activity
   * notifications to sustain a client's <CODE>true</CODE> property state.
   * 
   * @return duration in milliseconds
   */
  public long getDuration() {
    return delay;
  }
  
  // onAddClient --------------------------------------------------------------
  
  /**
   * @inheritDoc
   */
  public void onAddClient(ClientEvent e) {
  }
  
  // onRemoveClient -----------------------------------------------------------

  /**
   * @inheritDoc
   */
  public void onRemoveClient(ClientEvent e) {
    // Cancels the pending reset for a departing client. If the client is no longer in the list,
    // nothing is cancelled.
    ClientInfo ci = clients.get(e.getAddress());
    if (ci == null) return;
    LightweightTimer timer = (LightweightTimer)ci.getProperty(timerProp);
    if (timer != null) timer.cancel();
  }
}
