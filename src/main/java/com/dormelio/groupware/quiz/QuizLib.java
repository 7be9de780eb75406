/*
 * Keeps an in-memory library of quizzes keyed by numeric id. Each quiz is paired with a
 * single-owner edit lock identified by a short client address, and registered QuizLibListeners are
 * told about additions, replacements and removals. Every read or change of the map and the id
 * counter happens inside synchronized (lock), bracketed by Debug.lockEnter and Debug.lockLeave,
 * and events are fired only after the lock is released. The edit cycle the code enforces is
 * acquire, then update or release by the same address; remove needs an unlocked entry, and
 * releaseLockedBy drops all locks one address holds.
 */
package com.dormelio.groupware.quiz;

import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The quiz library.
 */
public class QuizLib {
  /**
   * These are action codes passed in QuizLibEvent. add fires SRC_LOCAL for a new id, clear fires
   * SRC_NETWORK for each dropped quiz, and remove fires the literal 2, which has the same value.
   * Replacing an existing id, changeID and update all fire the literal 3.
   */
  protected static final byte SRC_LOCAL   = 1;
  protected static final byte SRC_NETWORK = 2;
  
  /**
   * Maps a Long id to a QuizLibEntry; read and written under lock, except in size and contains.
   */
  private HashMap  entries   = new HashMap();
  
  /**
   * Ids form a series that starts at delta and steps by delta: with delta 3, getNextID yields 3,
   * 6, 9. With delta 0 every call yields 0, so add(Quiz) keeps replacing one entry.
   */
  protected long nextID  = 1;
  protected long deltaID = 1;
  
  /**
   * Guards entries, nextID and the swapping of the listeners field; it is never held while
   * listeners run.
   */
  private Object lock = new Object();
  /**
   * Copy-on-write: add and remove build a new list and swap it in, so fireLibChanged can iterate
   * the current list without holding lock.
   */
  private ArrayList  listeners = new ArrayList();
  
  /**
   * Pairs one quiz with the address owning its edit lock. It has no synchronization of its own;
   * its lock state is only read or changed inside QuizLib's synchronized (lock) blocks.
   */
  private class QuizLibEntry {
    // -32767 marks an entry that nobody has locked
    private Quiz   quiz     = null;
    private short  lockedBy = JinxAddress.NULL_ADDRESS;
    
    public QuizLibEntry(Quiz quiz) {
      this.quiz = quiz;
    }
    
    /**
     * Succeeds only on an unlocked entry. A second lock by the same address also returns false, so
     * locking is not reentrant.
     */
    public boolean lock(short addr) {
      if (lockedBy == JinxAddress.NULL_ADDRESS) {
        lockedBy = addr;
        return true;
      }
      
      return false;
    }
    
    /**
     * Succeeds only when addr is the current owner; any other address leaves the lock unchanged.
     */
    public boolean unlock(short addr) {
      if (lockedBy == addr) {
        lockedBy = JinxAddress.NULL_ADDRESS;
        return true;
      }
      
      return false;
    }
    
    public boolean isLocked() {
      return lockedBy != JinxAddress.NULL_ADDRESS;
    }
    
    public boolean isLockedBy(short who) {
      return lockedBy == who;
    }
    
    public short getLockedBy() {
      return lockedBy;
    }
    
    public Quiz getQuiz() {
      return quiz;
    }
    
    public void setQuiz(Quiz quiz) {
      this.quiz = quiz;
    }
  }
  
  public QuizLib(long delta) {
    this.nextID  = delta;
    this.deltaID = delta;
  }
  
  public int size() { return(entries.size()); }

  public boolean contains(long id) {
    return(entries.containsKey(new Long(id)));
  }
  
  /**
   * Copies the keys under lock and wraps them read-only, so callers can iterate while other
   * threads change the library.
   */
  public Set keySet() {
    Set copy;

    synchronized (lock) {
      copy = new HashSet(entries.keySet());
    }
    return(Collections.unmodifiableSet(copy));
  }
  
  public void clear() {
    Debug.lockEnter(this, "clear", "lock", lock);
    HashMap copy;

    // Snapshots and then empties the map in one locked step. Events for the dropped quizzes are
    // sent afterwards from the snapshot, so listeners never run with the lock held.
    synchronized (lock) {
      copy = (HashMap) entries.clone();
      entries.clear();
    }
    Debug.lockLeave(this, "clear", "lock", lock);
    
    for (Iterator i = copy.values().iterator(); i.hasNext();) {
      QuizLibEntry ent = (QuizLibEntry) i.next();
      Quiz         q = ent.getQuiz();
      
      fireLibChanged(SRC_NETWORK, q.getID(), q);
    }
  }
  
  /**
   * Returns the stored quiz object itself; an unknown id throws FAIL_NOT_FOUND.
   */
  public Quiz get(long id) throws QuizException {
    Quiz quiz = null;
    
    Debug.lockEnter(this, "get", "lock", lock);
    try {
      synchronized (lock) {
        QuizLibEntry entry = (QuizLibEntry) entries.get(new Long(id));
        
        if (entry == null)
          throw(new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND, id));
        
        quiz = entry.getQuiz();
      }
    } finally {
      Debug.lockLeave(this, "get", "lock", lock);
    }
    
    return(quiz);
  }
  
  public void addQuizLibListener(QuizLibListener l) {
    Debug.lockEnter(this, "addQuizLibListener", "lock", lock);
    synchronized (lock) {
      ArrayList newList = new ArrayList(listeners);
      
      newList.add(l);
      listeners = newList;
    }
    Debug.lockLeave(this, "addQuizLibListener", "lock", lock);
  }
  
  public void removeQuizLibListener(QuizLibListener l) {
    Debug.lockEnter(this, "removeQuizLibListener", "lock", lock);
    synchronized (lock) {
      ArrayList newList = new ArrayList(listeners);
      
      newList.remove(l);
      listeners = newList;
    }
    Debug.lockLeave(this, "removeQuizLibListener", "lock", lock);
  }
  
  private void fireLibChanged(byte action, long id, Quiz q) {
    QuizLibEvent e = new QuizLibEvent(this, action, id, q);
    
    for (Iterator i = listeners.iterator(); i.hasNext();) {
      QuizLibListener l = (QuizLibListener) i.next();
      
      // Each listener call is wrapped, so an exception from one is reported via Debug and the
      // remaining listeners still get the event.
      try {
        l.libraryChanged(e);
      } catch (Throwable t) {
        Debug.exception(this, "fireLibChange", t, true);
      }
    }
  }
  
  /**
   * Reading and advancing the counter in one locked step keeps two callers from receiving the same
   * id.
   */
  public long getNextID() {
    Debug.lockEnter(this, "add", "lock", lock);
    long id;
    
    synchronized (lock) {
      id = nextID;
      nextID += deltaID;
    }
    Debug.lockLeave(this, "add", "lock", lock);
    
    return(id);
  }

  public long add(Quiz quiz) { return(add(quiz, getNextID())); }

  /**
   * Stores quiz under id, overwriting any quiz already there. The id is written into the quiz
   * first, so the stored object and its key agree.
   */
  public long add(Quiz quiz, long id) {
    byte notify = SRC_LOCAL;

    Debug.lockEnter(this, "add", "lock", lock);
    synchronized (lock) {
      Long key = new Long(id);

      quiz.setID(id);
      if (entries.containsKey(key))
      	notify = 3;

      // A new entry starts unlocked, so replacing an id also drops any edit lock held on the old
      // entry.
      entries.put(key, new QuizLibEntry(quiz));
    }
    Debug.lockLeave(this, "add", "lock", lock);

    fireLibChanged(notify, id, quiz);

    return(id);
  }
  
  /**
   * Moves the same entry, lock state included, to the new key and rewrites the quiz's id; if to is
   * already taken, the quiz stored there is overwritten. An unknown from throws FAIL_NOT_FOUND and
   * leaves the map unchanged.
   */
  public void changeID(long from, long to) throws QuizException {
    Quiz q = null;
    
    Debug.lockEnter(this, "changeID", "lock", lock);
    try {
      synchronized (lock) {
        QuizLibEntry e = (QuizLibEntry) entries.remove(new Long(from));
        if (e == null)
          throw(new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND, from));

        q = e.getQuiz();
        q.setID(to);

        entries.put(new Long(to), e);
      }
    } finally {
      Debug.lockLeave(this, "changeID", "lock", lock);
    }
    
    fireLibChanged((byte) 3, to, q);
  }

  public void remove(long id, short who) throws QuizException {
    Quiz    q = null;

    Debug.lockEnter(this, "remove", "lock", lock);
    try {
      synchronized (lock) {
        Long           key = new Long(id);
        QuizLibEntry   e = (QuizLibEntry) entries.get(key);

        if (e == null)
          throw(new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND, id));

        // Removal first takes the entry's lock for who, so it succeeds only on an unlocked entry.
        // If any address, who included, holds the lock, FAIL_LOCKED reports the holder.
        if (!e.lock(who))
          throw(new QuizRequestException(QuizProtocol.FAIL_LOCKED, id, e.getLockedBy()));

        q = e.getQuiz();
        entries.remove(key);
      }
    } finally {
      Debug.lockLeave(this, "remove", "lock", lock);
    }

    fireLibChanged((byte) 2, id, q);
  }

  /**
   * Gives who the edit lock and fires no event. It fails with FAIL_NOT_FOUND, or with FAIL_LOCKED
   * carrying the owner's address when anyone already holds the lock.
   */
  public void acquire(long id, short who) throws QuizException {
    Debug.lockEnter(this, "acquire", "lock", lock);
    try {
      synchronized (lock) {
        QuizLibEntry   e = (QuizLibEntry) entries.get(new Long(id));

        if (e == null)
          throw(new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND, id));

        if (!e.lock(who))
          throw(new QuizRequestException(QuizProtocol.FAIL_LOCKED, id, e.getLockedBy()));
      }
    } finally {
      Debug.lockLeave(this, "acquire", "lock", lock);
    }
  }

  /**
   * Only the lock owner can replace the quiz. Success both stores q and releases the lock, so each
   * further update needs a fresh acquire.
   */
  public void update(long id, short who, Quiz q) throws QuizException {
    Debug.lockEnter(this, "update", "lock", lock);
    try {
      synchronized (lock) {
        QuizLibEntry   e = (QuizLibEntry) entries.get(new Long(id));

        if (e == null)
          throw(new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND, id));

        if (!e.unlock(who))
          throw(new QuizRequestException(QuizProtocol.FAIL_NOT_LOCKED, id));

        // q takes the entry's key as its id, so a quiz built elsewhere ends up matching the
        // library key.
        q.setID(id);
        e.setQuiz(q);
      }
    } finally {
      Debug.lockLeave(this, "update", "lock", lock);
    }

    fireLibChanged((byte) 3, id, q);
  }

  /**
   * Drops who's lock without changing the quiz or firing an event; a non-owner gets
   * FAIL_NOT_LOCKED.
   */
  public void release(long id, short who) throws QuizException {
    Debug.lockEnter(this, "release", "lock", lock);
    try {
      synchronized (lock) {
        QuizLibEntry   e = (QuizLibEntry) entries.get(new Long(id));
        
        if (e == null)
          throw(new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND, id));
        
        if (!e.unlock(who))
          throw(new QuizRequestException(QuizProtocol.FAIL_NOT_LOCKED, id));
      }
    } finally {
      Debug.lockLeave(this, "release", "lock", lock);
    }
  }
  
  /**
   * Unlocks every entry owned by addr in one pass and fires no events; entries locked by other
   * addresses are untouched.
   */
  public void releaseLockedBy(short addr) {
    Debug.lockEnter(this, "releaseLockedBy", "lock", lock);
    synchronized (lock) {
      for (Iterator i = entries.values().iterator(); i.hasNext();) {
        QuizLibEntry entry = (QuizLibEntry) i.next();
        
        if (entry.isLockedBy(addr))
          entry.unlock(addr);
      }
    }
    Debug.lockLeave(this, "releaseLockedBy", "lock", lock);
  }
  
  /**
   * Returns a new list of the stored quiz objects in the map's iteration order, which HashMap does
   * not fix; the caller may change the list freely.
   */
  public ArrayList getQuizzes() {
    ArrayList list = null;
    
    Debug.lockEnter(this, "getQuizzes", "lock", lock);
    synchronized (lock) {
      list = new ArrayList(entries.size());
      for (Iterator i = entries.values().iterator(); i.hasNext();) {
        QuizLibEntry entry = (QuizLibEntry) i.next();
        
        list.add(entry.getQuiz());
      }
    }
    Debug.lockLeave(this, "getQuizzes", "lock", lock);
    
    return(list);
  }
}
