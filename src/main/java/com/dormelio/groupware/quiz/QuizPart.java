package com.dormelio.groupware.quiz;

import com.dormelio.util.Debug;
import java.util.ArrayList;
import java.util.Iterator;

import java.util.StringTokenizer;

/**
 * Events fired by a part climb the parent chain and are delivered only by the root part's
 * listeners.
 */
public class QuizPart implements QuizListener, Cloneable {
  private String        text          = null;
  private String        html          = null;
  private QuizPart parent        = null;
  /**
   * Stays -1 until setIndex is called.
   */
  private short         index         = -1;
  
  /**
   * Copy-on-write, guarded by listenerLock. fireQuizChangeLocal iterates whichever list was
   * current when it started.
   */
  private ArrayList     listeners     = new ArrayList();
  private Object        listenerLock  = new Object();
  
  public QuizPart() {
  }

  public QuizPart getParent() { return(parent); }
  protected void setParent(QuizPart parent) { this.parent = parent; }
  
  public short getIndex() { return(index); }
  public void  setIndex(short idx) { index = idx; }
  
  /**
   * Delegates up the chain. A part without a parent throws NullPointerException here unless a
   * subclass overrides this.
   */
  public short getStatsTotal() {
    return(parent.getStatsTotal());
  }
  
  public short getStatsCount() { return(0); }
  
  public boolean hasText() { return(text != null); }
  
  protected void clearHtml() {
    html = null;
  }
  
  /**
   * Sets the text for this item. Previously generated HTML is
   * cleared and fireTextChanged() is called.
   *
   * @param text  text for this part
   */
  public void setText(String text) {
    this.text = text;
    // The cache is cleared before listeners are told, so a listener calling getHtml sees the new
    // text.
    clearHtml();
    fireTextChanged();
  }
  
  public String getText() { return(text); }
  
  /**
   * Returns a simple HTML representation of this quiz item. One thing
   * to note is that each linefeed gets converted to a "<br>" tag,
   * so the text isn't treated as a single long string of HTML.
   *
   * @return  the HTML version of the text
   */
  public String getHtml() { return(getHtml(null, null)); }
  
  /**
   * Returns a simple HTML representation of this quiz item. One thing
   * to note is that each linefeed gets converted to a "<br>" tag,
   * so the text isn't treated as a single long string of HTML.
   * Unlike the other getHtml() method, this one inserts the specified
   * prefix and postfix strings. This allows subclasses to include
   * additional HTML before or after the text.
   *
   * @param  prefix   string to insert before the text
   * @param  postfix  string to insert after the text
   * @return  the HTML version of the text
   */
  public String getHtml(String prefix, String postfix) {
    String txt = getText();
    
    // The result is cached, so prefix and postfix only count on the first build after a text
    // change. Null or empty text returns "" and caches nothing.
    if ((html == null) && (txt != null) && !txt.equals("")) {
      StringBuffer buf = new StringBuffer();
      
      buf.append("<html>\n  <head></head>\n  <body>\n");
      if (prefix != null) buf.append(prefix);
      textToHtml(buf, txt, "    ");
      if (postfix != null) buf.append(postfix);
      buf.append("  </body>\n</html>\n");
      
      html = buf.toString();
    }
    
    return((html != null) ? html : "");
  }
  
  /**
   * Returns a simple HTML representation of the given text. Each
   * linefeed gets converted to a "<br>" tag. The whole text is NOT
   * treated as a single long string of HTML - a "<br>" is only
   * kept if there was a linefeed in the original text.
   *
   * @param  text  the text to convert
   * @return  the HTML version of the text
   */
  public static String textToHtml(String text) {
    StringBuffer buf = new StringBuffer();
    
    textToHtml(buf, text, "");
    
    return(buf.toString());
  }
  
  /**
   * Convert text to HTML. Each linefeed gets converted to a "<br>"
   * tag. The whole text is NOT treated as a single long string of
   * HTML - a "<br>" is only kept if there was a linefeed in the
   * original text. Each line of text is prepended by the given prefix,
   * and a linefeed is appended after each line.
   *
   * @param  buf     buffer to append the converted text to
   * @param  text    the text to convert
   * @param  prefix  string to insert before each line
   */
  public static void textToHtml(StringBuffer buf, String text, String prefix) {
    // StringTokenizer skips empty tokens, so "A\n\nB" gives the same output as "A\nB", and leading
    // or trailing linefeeds add nothing. Text must not be null.
    StringTokenizer parser = new StringTokenizer(text, "\n");
    String          brk = null;
    
    while (parser.hasMoreTokens()) {
      String line = parser.nextToken();
      
      buf.append(prefix);
      
      // "<br>" starts every line after the first. For example, "A\nB" with prefix "  " gives "
      // A\n  <br>B\n".
      if (brk != null) {
        buf.append(brk);
      }
      buf.append(line);
      buf.append("\n");
      
      brk = "<br>";
    }
  }
  
  /**
   * Adds a listener.
   *
   * @param  lst  listener to add
   */
  public void addQuizListener(QuizListener lst) {
    Debug.lockEnter(this, "addQuizListener", "listenerLock", listenerLock);
    synchronized (listenerLock) {
      // A listener that is already registered is ignored, so each one is called at most once per
      // event.
      if (!listeners.contains(lst)) {
        ArrayList newList = new ArrayList(listeners);
        
        newList.add(lst);
        listeners = newList;
      }
    }
    Debug.lockLeave(this, "addQuizListener", "listenerLock", listenerLock);
  }
  
  /**
   * Removes a listener.
   *
   * @param  lst  listener to remove
   */
  public void removeQuizListener(QuizListener lst) {
    Debug.lockEnter(this, "removeQuizListener", "listenerLock", listenerLock);
    synchronized (listenerLock) {
      if (listeners.contains(lst)) {
        ArrayList newList = new ArrayList(listeners);
        
        newList.remove(lst);
        listeners = newList;
      }
    }
    Debug.lockLeave(this, "removeQuizListener", "listenerLock", listenerLock);
  }

  protected void fireQuizChange(byte action, byte detail, short qIdx, short arg) {
    fireQuizChange(new QuizEvent(this, action, detail, qIdx, arg));
  }

  protected void fireQuizChange(byte action, short qIdx, short arg) {
    fireQuizChange(new QuizEvent(this, action, qIdx, arg));
  }
  
  protected void fireQuizChange(byte action, short qIdx) {
    fireQuizChange(new QuizEvent(this, action, qIdx));
  }
  
  protected void fireQuizChange(byte action) {
    fireQuizChange(new QuizEvent(this, action));
  }
  
  /**
   * Sends a quiz event to the next listener up the chain. If
   * there's no parent, this event is sent to local listeners.
   *
   * @param  e  event to fire
   */
  protected void fireQuizChange(QuizEvent e) {
    // Listeners registered on a part that has a parent are never reached through this path.
    if (parent != null)
      parent.fireQuizChange(e);
    else
      fireQuizChangeLocal(e);
  }

  /**
   * Sends a quiz event to all registered listeners. Exceptions
   * that are thrown by the listeners are caught and reported
   * via Debug.
   *
   * @param  e the event to fire
   */
  protected void fireQuizChangeLocal(QuizEvent e) {
    for (Iterator i = listeners.iterator(); i.hasNext();) {
      QuizListener lst = (QuizListener) i.next();
      
      try {
        lst.onQuizChange(e);
      } catch (Throwable t) {
        Debug.exception(this, "fireQuizChanged", t, true, "while calling "+ lst);
      }
    }
  }

  /**
   * Stub to notify listeners that the text has been changed.
   */
  public void fireTextChanged() { }
  
  /**
   * Stub for listening for change events from a contained item.
   *
   * @param  e the event
   */
  public void onQuizChange(QuizEvent e) { }
  
  /**
   * Creates a copy of this part. Copies reference the parent
   * of the original, but have no listeners registered with them.
   */
  public Object clone() {
    try {
      // The copy is shallow: text, cached html, parent and index are shared, and so is
      // listenerLock, so the copy and the original synchronize on the same object.
      QuizPart part = (QuizPart) super.clone();
      
      // Since the clone's listener list is still a reference to
      // listeners and it probably belongs to something else,
      // we should create a new (empty) listener list.
      
      part.listeners = new ArrayList();
      
      return(part);
    } catch (CloneNotSupportedException ex) {
      // Not reached for this class or its subclasses, since QuizPart implements Cloneable.
      return(null);
    }
  }
}
