package com.dormelio.util;

import com.dormelio.platform.Platform;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Properties;

/**
 * Static class for handling types of conditional debug/log output.
 */
public final class Debug
{
  /* The name of the flag which controls whether debug output occurs
   * for the lock enter or leave status of the app.
   */
  public static final String DEBUG_LOCKS = "debug.locks";

  /* Special sentinel value for specifying that the lockNm parameter
   * to the lockEnter or lockLeave methods should be derived from
   * calling toString() on the lock itself.
   */
  public static final String USE_LOCK_STRING = "use lock.toString()";


  /* Default maximum log length. A value of 0 or less means that
   * no log rotation will occur (rotation only applies to a real file).
   */
  public static final long DFT_LOG_LENGTH = 2000000;

  /* Constants used to specify timestamping options. */
  public static final byte TS_OFF = 0x00;
  /**
   * These are distinct values, not bits, so only one timestamp kind applies at a time.
   */
  public static final byte TS_TIME = 0x01;
  public static final byte TS_DATETIME = 0x02;
  public static final byte TS_MILLISECONDS = 0x03;

  /* Constants used to specify when to prefix a message with the
   * name of the currently active thread. Used in setShowThreadMask
   * as an argument value, and internally to this class as a mask
   * indicating the types of message that qualify.
   */
  public static final byte MSG_NONE = 0x00;
  public static final byte MSG_LOG = 0x01;
  public static final byte MSG_DEBUG = 0x02;
  public static final byte MSG_ERROR = 0x04;
  public static final byte MSG_EXCEPTION = 0x08;
  public static final byte MSG_LOCK = 0x10;
  /**
   * The combined masks are MSG_ERRORS 0x0C, MSG_NON_LOG 0x1E and MSG_ALL 0x1F.
   */
  public static final byte MSG_ERRORS = MSG_ERROR | MSG_EXCEPTION;
  public static final byte MSG_NON_LOG = (MSG_DEBUG | MSG_ERROR
                                          | MSG_EXCEPTION | MSG_LOCK);
  public static final byte MSG_ALL = (MSG_NON_LOG | MSG_LOG);

  /* Padding used to indent the continuation lines of a message */
  private static final String WHITESPACE = "                                ";

  /* The default history buffer size. */
  private static final int DFT_HISTORY_LEN = 50;


  private static HashMap flags = new HashMap();
  private static HistoryBuffer history = new HistoryBuffer(DFT_HISTORY_LEN);
  private static PrintStream log = System.err;
  private static File file = null;
  private static byte timestamp = TS_OFF;
  private static String fileSuffix = null;
  /**
   * A value of -1 means no rotation until setLogFile supplies a file and a positive length.
   */
  private static long maxlen = -1;
  /**
   * By default only MSG_LOCK entries get a thread or group prefix.
   */
  private static byte showThreadGroup = MSG_LOCK;
  private static byte showThread = MSG_LOCK;
  private static boolean showLocks = false;          // follows the DEBUG_LOCKS flag
  private static LockInfo liveLocks = null;
  private static LockInfo freeLocks = null;
  private static int lastID = 1;
  private static boolean extraInit = false;
  private static Class extraCls = null;
  private static Method extraPost = null;


  /**
   * The showLocks field is updated whenever the debugEnabled property of the DEBUG_LOCKS flag
   * changes. lockEnter and lockLeave test this cached field instead of looking up the flag.
   */
  static
  {
    /* A flag to control the lock enter/leave debugging. When this flag
     * is set to true, extra information about lock acquisition and release
     * will be generated.
     */
    DebugFlag debugLocks = getDebugFlag(Debug.DEBUG_LOCKS);
    debugLocks.addPropertyChangeListener("debugEnabled",
                                         new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e)
      {
        DebugFlag dbLocks=(DebugFlag)e.getSource();
        Debug.showLocks = dbLocks.isEnabled();
      }
    });
    showLocks = debugLocks.isEnabled();
  }


  /**
   * Returns the debug flag associated with a specific name. If there is
   * no extant flag associated with the name in question, a new debug flag
   * is created. The flag's initial value is set false and no particular
   * listener is installed on it.
   * @param name the name of the debug flag to create or return. This
   * string MUST NOT contain any whitespace characters.
   * @return a non-null debug flag reflecting the current state of the
   * extant flag (or the newly created flag).
   */
  public static DebugFlag getDebugFlag(String name)
  {
    return getDebugFlag(name, false, null);
  }


  /**
   * Returns the debug flag associated with a specific name. If there is
   * no extant flag associated with that name, a new debug flag is created
   * and its state is initialized according to the <code>initState</code>
   * argument. A new flag is also enabled if the system property
   * <code>com.dormelio.debugFlag.</code><i>name</i> is true.
   * If <code>initState</code> is true, the user is notified via an audit
   * message written to the log stream by way of the <code>message()</code>
   * method.
   * @param name the name of the debug flag to create or return. This
   * string MUST NOT contain any whitespace characters.
   * @param initState the default state of the flag. This value is used to
   * determine the initial state of the flag if and only if there is no
   * current flag known by <code>name</code>.
   * @return a non-null debug flag reflecting the current state of the
   * extant flag (or the newly created flag).
   */
  public static DebugFlag getDebugFlag(String name, boolean initState)
  {
    return getDebugFlag(name, initState, null);
  }


  /**
   * Returns the debug flag associated with a specific name. If there is
   * no extant flag associated with that name, a new debug flag is created
   * and its state is initialized according to the <code>initState</code>
   * argument. A new flag is also enabled if the system property
   * <code>com.dormelio.debugFlag.</code><i>name</i> is true.
   * If <code>initState</code> is true, the user is notified via an audit
   * message written to the log stream by way of the <code>message()</code>
   * method.
   * @param name the name of the debug flag to create or return. This
   * string MUST NOT contain any whitespace characters.
   * @param initState the default state of the flag. This value is used to
   * determine the initial state of the flag if and only if there is no
   * current flag known by <code>name</code>.
   * @param lst the property change listener that is to be notified when
   * the debug state of the debug flag changes. This argument may be
   * <b>null</b>, in which case no listener is added.
   * @return a non-null debug flag reflecting the current state of the
   * extant flag (or the newly created flag).
   */
  public static DebugFlag getDebugFlag(String name, boolean initState,
                                       PropertyChangeListener lst)
  {
    DebugFlag flag=null;

    /* Retrieve or create the boolean state node associated with
     * the given name.
     */
    synchronized (flags) {
      if (flags.containsKey(name)) {
        flag=(DebugFlag)flags.get(name);
      }
      else {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case.
        boolean override=Boolean.getBoolean("com.dormelio.debugFlag."
                                            + name);
        flag=new DebugFlag(name);

        // The new flag ends up enabled if either initState or the system property is true.
        // setEnabled is called only when initState is set or the property differs from the flag's
        // current state.
        if (initState || (override != flag.isEnabled())) {
          flag.setEnabled(initState || override);
        }

        flags.put(name,flag);
      }
    }

    if (lst != null) {
      flag.addPropertyChangeListener(lst);
    }

    /* A flag requested with an initial state of true is echoed to the
     * console together with the stack trace of the caller.
     */
    if (initState) {
      message(Debug.class,
              "getDebugFlag",
              "Flag '" + name + "' is initialized to " + initState + "\n" +
              getStackTrace(new Exception()));
    }

    return flag;
  }



  /**
   * Predicate indicating whether a particular flag name has been set
   * (true) or not (false).
   * @param flag the flag name to query
   * @return true if the debug flag in quesiton has been set, and false
   * otherwise
   */
  public static boolean exists(String flag)
  {
    boolean exists=false;

    synchronized (flags) {
      exists = flags.containsKey(flag);
    }

    return exists;
  }



  /**
   * Clears all presently known debug flags back to false. The net effect
   * of this method on many debug flags is that their output is suppressed.
   */
  public static void clearAllDebugFlags()
  {
    synchronized (flags) {
      for (Iterator i = flags.values().iterator(); i.hasNext(); ) {
        DebugFlag flag=(DebugFlag)i.next();
        flag.setEnabled(false);
      }
    }
  }


  /**
   * Sets the timestamp type. This simple but static property of the
   * Debug class causes all subsequent log output entries to be prefixed
   * by timestamps which are appropriate for the given type.
   * @param kind the kind of timestamp to prepend to log messages.
   * See the <code>TS_</code> constants.
   */
  public static void setTimestampType(byte kind)
  {
    timestamp = kind;
  }


  /**
   * Returns the timestamp type which applies to this class. See the
   * <code>TS_</code> constants for the possible meanings of the return values.
   * @return the log entry timestamp type which applies to this class.
   */
  public static byte getTimestampType()
  {
    return timestamp;
  }


  /**
   * Sets the thread name show mask. The arugment is a bitmap mask
   * it "yes"/"no" values of the possible message types. For example,
   * to show the current thread's name for debug messages and thrown
   * runtime exceptions call this method with
   * <pre>Debug.setShowThreadMask((byte)(MSG_DEBUG | MSG_EXCEPTION));
   * </pre>
   *
   * @param show a mask value as specified above
   */
  public static void setShowThreadMask(byte show)
  {
    showThread = show;
  }


  /**
   * Returns the thread name show mask.
   */
  public static byte getShowThreadMask()
  {
    return showThread;
  }


  /**
   * Sets the thread group name show mask. The arugment is a bitmap mask
   * it "yes"/"no" values of the possible message types. For example,
   * to show the current thread's group name for debug messages and thrown
   * runtime exceptions call this method with
   * <pre>Debug.setShowThreadGroupMask((byte)(MSG_DEBUG | MSG_EXCEPTION));
   * </pre>
   *
   * @param show a mask value as specified above
   */
  public static void setShowThreadGroupMask(byte show)
  {
    showThreadGroup = show;
  }


  /**
   * Returns the thread group name show mask.
   */
  public static byte getShowThreadGroupmask()
  {
    return showThreadGroup;
  }


  /**
   * Returns an interator over all known global state flags.
   * @return an interator over all known flag state values
   */
  public static Iterator iterator()
  {
    return flags.values().iterator();
  }


  /**
   * Sets the <code>PrintStream</code> used to receive debug output. If
   * this method is called, log rotation services are no longer available.
   * Log rotation services will again be available after the next call to
   * {@link #setLogFile}.
   * @param stream the print stream to receive debug output
   */
  public static synchronized void setLogStream(PrintStream stream)
  {
    // Clearing file and maxlen turns rotation off, because rotateLogs returns early when file is
    // null.
    file = null;
    log = stream;
    maxlen = -1;
  }


  /**
   * Returns the <code>PrintStream</code> used to receive logging entries.
   *
   * @return the stream being used for log output as a <code>PrintStream</code>
   */
  public static PrintStream getLogStream()
  {
    return log;
  }


  /**
   * Pipes the entire message history onto the given stream.
   * @param stream the stream onto which the recent messages should
   * be written.
   */
  public static void replayHistory(PrintStream stream)
  {
    replayHistory(stream, history.getLength());
  }


  /**
   * Pipes up to <code>count</code> recent messages onto the given stream.
   * If <code>count</code> exceeds the number of messages currently in the
   * internal history buffer, the entire message buffer is written to
   * <code>stream</code>.
   * @param stream the stream onto which the recent messages should
   * be written.
   * @param count the number of recent messages to write to
   * <code>stream</code>.
   */
  public static void replayHistory(PrintStream stream, int count)
  {
    String[] messages = history.getRecent(count);

    for (int ix = 0; ix < messages.length; ix++) {
      stream.println(messages[ix]);
    }
  }


  /**
   * Returns a string array of all of the messages in code's recent
   * history buffer.
   */
  public static String[] getHistory()
  {
    return history.getRecent(history.getLength());
  }


  /**
   * Returns a string array of recent messages in code's recent
   * history buffer. Up to <code>len</code> messages are returned
   * if at least that much history exists.
   * @param len the maximum length of the history to return
   */
  public static String[] getHistory(int len)
  {
    return history.getRecent(len);
  }



  /**
   * Sets the file which receives debug output. This method uses
   * a default maximum log length about which up to this many bytes
   * will end up in the log file before the log is rotated
   * (by renaming the log to a version whose suffix is incremented).
   * @param logFile the file to receive debug output
   * @exception IOException if <code>logFile</code> cannot be opened
   * for user debug output
   */
  public static void setLogFile(File logFile)
    throws IOException
  {
    setLogFile(logFile,DFT_LOG_LENGTH);
  }


  /**
   * Sets the file which receives debug output. Up to
   * <code>maxlength</code> bytes will end up in the log file before the
   * log is rotated (by renaming the log to a version whose suffix is
   * incremented).
   * @param logFile the file to receive debug output
   * @param maxlength when a log being written to the log file would
   * reach this value (in a line-buffered sense), it is rotated. A value
   * of 0 or less disables rotation
   * @exception IOException if <code>logFile</code> cannot be opened
   * for user debug output
   */
  public static synchronized void setLogFile(File logFile, long maxlength)
    throws IOException
  {
    // The new stream is opened before any field is assigned. If opening throws, the previous log
    // stream and rotation settings stay in effect.
    FileOutputStream fileStream=
      new FileOutputStream(logFile.getCanonicalPath(),true);
    PrintStream printStream = new PrintStream(fileStream);
    String name = logFile.getName();
    // The suffix is taken after the last dot: "debug.log" gives "log", and "debug" gives null.
    int dot = name.lastIndexOf('.');
    PrintStream oldLog = (file != null) ? log : null;

    log = printStream;
    file = new File(logFile.getAbsolutePath());
    maxlen = maxlength;

    if (oldLog != null && oldLog != printStream) {
      oldLog.close();
    }

    if (dot >= 0) {
      fileSuffix = name.substring(dot + 1);
    } else {
      fileSuffix = null;
    }
  }


  /**
   * Gets the file which receives debug output.
   * @return the log file, or <b>null</b> if output goes to a stream
   */
  public static File getLogFile()
  {
    return file;
  }


  /**
   * Writes a <code>MSG_LOG</code> entry to the log stream.
   * @param msg the message to output
   */
  public static void log(String msg)
  {
    println(MSG_LOG, msg);
  }


  /**
   * Writes a <code>MSG_LOG</code> entry to the log stream, prefixed by
   * the class and method generating it.
   * @param obj the object generating the message
   * @param method the method generating the message
   * @param msg the message to output
   */
  public static void log(Object obj, String method, String msg)
  {
    println(MSG_LOG,
            getClassName(obj) + '.' + method + ": " + msg);
  }


  /**
   * Writes a <code>MSG_DEBUG</code> entry to the log stream.
   * @param msg the message to output
   */
  public static void message(String msg)
  {
    println(MSG_DEBUG,msg);
  }


  /**
   * Writes a <code>MSG_DEBUG</code> entry to the log stream, prefixed by
   * the class and method generating it.
   * @param obj the object generating the message
   * @param method the method generating the message
   * @param msg the message to output
   */
  public static void message(Object obj, String method, String msg)
  {
    println(MSG_DEBUG,
            getClassName(obj) + '.' + method + ": " + msg);
  }


  /**
   * Send an application level error message to the active log stream.
   * Note that there is no default stack trace (see {@link #getStackTrace}),
   * and there is no error listener notification (see
   * {@link #addExceptionListener}).
   * @param msg free-form error text
   */
  public static void error(String msg)
  {
    println(MSG_ERROR,"Application Error: " + msg);
  }


  /**
   * Send an application level error message to the active log stream.
   * Note that there is no default stack trace (see {@link #getStackTrace}),
   * and there is no error listener notification (see
   * {@link #addExceptionListener}).
   * @param obj the object emitting the error message. Typically
   * <code>this</code>
   * @param method the name of the method catching the error
   * @param msg free-form error text
   */
  public static void error(Object obj, String method, String msg)
  {
    println(MSG_ERROR,
            "Application error in " + getClassName(obj) + '.' + method +
            ": " + msg);
  }


  /**
   * Reports a throwable without an additional narrative.
   * @see #exception(Object, String, Throwable, boolean, String)
   */
  public static void exception(Object catch_obj, String catch_method,
                               Throwable t, boolean showTrace)
  {
    exception(catch_obj, catch_method, t, showTrace, null);
  }


  /**
   * Send an appliation level error message relating to a specific throwable
   * object to the active log steam and notify the exception listeners.
   * If <code>catch_method</code> is <b>null</b>, the location of the catch
   * is not reported.
   * @param catch_obj the object catching the exception. Typically
   * <code>this</code>
   * @param catch_method the name of the method catching the exception. Pass
   * null if the exact catch point is unknown
   * @param t the exception thrown by <code>catch_method</code>
   * @param showTrace true if the stack trace of the exception is to appear
   * on the log stream
   * @param errMsg free-form narrative, may be <b>null</b>
   */
  public static void exception(Object catch_obj, String catch_method,
                               Throwable t, boolean showTrace,
                               String errMsg)
  {
    StringBuffer entry = new StringBuffer("Application Exception");
    String where = null;

    if (catch_method != null) {
      where = getClassName(catch_obj)+'.'+catch_method;

      entry.append(" in ").append(where);
    }

    if (errMsg != null) {
      entry.append("\n").append(errMsg);
    }

    entry.append(": ");

    boolean hasValidTrace = false;

    if (showTrace) {
      String stackTrace = getStackTrace(t);

      // A usable trace has an "at" frame line after its first line.
      // Otherwise the reporting location is appended below.

      int linePos = stackTrace.indexOf('\n');

      // A trace counts as usable only if an "at" frame appears after its first line. When it does
      // not, the caller's own stack is appended below as "Reported by".
      hasValidTrace=(linePos >= 0) &&
        ((stackTrace.indexOf(" at ",linePos)>=0) ||
         (stackTrace.indexOf("\tat ",linePos)>=0));

      entry.append(stackTrace);
    }
    else {
      entry.append(t);
    }

    // An out-of-memory report also carries the platform's memory status.
    if (t instanceof OutOfMemoryError) {
      entry.append("\n").append(Platform.getExtendedMemoryStatus());
    }

    if (showTrace && !hasValidTrace) {
      entry.append("\nReported by: ").append(getStackTrace(new Throwable()));
    }

    // The history is captured before this report is printed. The "console" text therefore holds
    // only the messages that came before the exception, with blank entries dropped.
    String[] consoleHistory = getHistory();
    StringBuffer consoleText = new StringBuffer(1024);

    for (int ix = 0; ix < consoleHistory.length; ix++) {
      if (consoleHistory[ix] != null &&
          consoleHistory[ix].trim().length() != 0) {
        if (consoleText.length() > 0) {
          consoleText.append('\n');
        }

        consoleText.append(consoleHistory[ix]);
      }
    }

    Debug.println(MSG_EXCEPTION,entry.toString());

    // Any properties the listeners fill in are reused for the external post. The "console" entry
    // is added to that same object only after all listeners have returned.
    Properties extraProps = fireExceptionListeners(where,t);

    if (consoleText.length() > 0) {
      if (extraProps == null) {
        extraProps = new Properties();
      }

      extraProps.put("console",consoleText.toString());
    }

    // The reflective lookup is tried only once. extraInit is set even when the class or method is
    // missing, so a failed lookup is never retried and extraPost stays null.
    if (!extraInit) {
      try {
        Class[] signature = {
          String.class,
          Throwable.class,
          String.class,
          Map.class
        };

        extraCls = Class.forName("com.dormelio.util.ExTRA");
        extraPost = extraCls.getMethod("postException",signature);
      }
      catch (Throwable e) { }

      extraInit = true;

    }

    if (extraPost != null) {
      Object[] args = {where, t, errMsg, extraProps};

      try {
        // The method is invoked as a static method with a null receiver. Any failure is logged as
        // a debug message rather than thrown to the reporter of the original exception.
        extraPost.invoke(null, args);
      }
      catch (Throwable t2) {
        message(Debug.class,
                "exception", t2.toString());
      }
    }
  }


  /**
   * A listener which is notified of throwables reported through the
   * exception methods on <code>Debug</code>.
   */
  public static interface ExceptionListener extends EventListener
  {
    /**
     * Called when an exception has been reported vai one of the
     * exception methods on <code>Debug</code>.
     * @param ev an event describing where the exception was caught and
     * what was thrown.
     */
    void exceptionReported(ExceptionEvent ev);
  }


  static class SwingDebugWrapper implements Runnable
  {
    Runnable r;
    long timestamp;

    public SwingDebugWrapper(Runnable r)
    {
      this.r = r;
      // The creation time is recorded so that toString can report how long the runnable has waited
      // since it was queued.
      timestamp = System.currentTimeMillis();

      if (UtilDebug.SWING_INVOKE.show()) {
        Debug.message(this,"<init>","Queuing: "+this);
      }
    }


    /**
     * Forwards the <code>run</code> method to the inner wrapped runnable
     * so that the debugging layer is invisible.
     */
    public void run()
    {
      try {
        if (UtilDebug.SWING_INVOKE.show()) {
          Debug.message(this,"run","Starting: "+this);
        }

        r.run();
      }
      catch (Throwable t) {
        // A throwable from the wrapped runnable is reported with its trace and is not rethrown.
        // The "Finished" message is still written.
        Debug.exception(r,"run",t,true);
      }

      finally {
        if (UtilDebug.SWING_INVOKE.show()) {
          Debug.message(this,"run","Finished: "+this);
        }
      }
    }


    /**
     * Returns a string describing the runnable's age and the embedded
     * inner <code>Runnable</code>.
     * @return a string describing the runnable and its age
     */
    public String toString()
    {
      return ("age=" + (System.currentTimeMillis() - timestamp) + " " +
              r.getClass().getName() + "@" + System.identityHashCode(r));
    }
  }


  /**
   * A wrapper for <code>invokeLater</code> that tracks the time
   * it takes for the <code>Runnable</code> to be run. Used in
   * conjuction with a method of tracking <code>Runnable</code>s
   * through the system, this can help to diagnose performance
   * problems introduced by system locks and blocking methods in
   * ordinary AWT event dispatching tasks.
   *
   * @param r the <code>Runnable</code> to be run
   */
  public static void swingInvokeLater(Runnable r)
  {
    Swing.invokeLater(new SwingDebugWrapper(r));
  }


  /**
   * A wrapper for <code>invokeAndWait</code> that tracks the time
   * it takes for the <code>Runnable</code> to be run. Used in
   * conjuction with a method of tracking <code>Runnable</code>s
   * through the system, this can help to diagnose performance
   * problems introduced by system locks and blocking methods in
   * ordinary AWT event dispatching tasks.
   *
   * @param r the <code>Runnable</code> to be run
   */
  public static void swingInvokeAndWait(Runnable r)
  {
    Swing.invokeAndWait(new SwingDebugWrapper(r));
  }

  public static class ExceptionEvent extends java.util.EventObject
  {
    private String catcher;
    private Throwable exception;
    private Properties extraProps;

    /**
     * Creates new exception event for use by exception report listeners.
     * @param where name of routine reporting the exception
     * @param exc the exception that was thrown
     * @param props extra information about the context of the exception
     */
    public ExceptionEvent(String where, Throwable exc, Properties props)
    {
      // The throwable is the event source.
      super(exc);
      catcher = where;
      exception = exc;
      extraProps = props;
    }


    /**
     * Queries the function that reported the exception.
     * @return the function name as given to the <code>Debug</code> method.
     */
    public String getCatcher() {
      return catcher;
    }


    /**
     * Returns the thrown exception
     * @return the thrown exception as given to the <code>Debug</code> reporting
     * method.
     */
    public Throwable getException() {
      return exception;
    }


    /**
     * Queries the extra information about the context of the exception (if any)
     * @return additional properties about occurance of the reported
     * exception. May be <b>null</b>
     */
    public Properties getExtraProperties() {
      return extraProps;
    }


    /**
     * Provides a String version of this exception event.
     * @return a description of the exception in the context caught
     */
    public String toString()
    {
      return (catcher +
              " caught " + exception.getClass().getName() + ": " +
              exception.getMessage());
    }
  }

  static private ArrayList exceptionListenerList = new ArrayList();
  static private final Object exceptionListenerLock = new Object();

  /**
   * Adds an exception listener.
   * @param l the <code>ExceptionListener</code> to add
   * @.threadsafe This method is safe to call from any thread.
   */
  public static void addExceptionListener(ExceptionListener l)
  {
    // Copy-on-write: a modified clone replaces the list instead of changing it in place.
    // fireExceptionListeners can then iterate without holding the lock, because it always sees a
    // list that is never changed afterwards. Adding a duplicate listener is ignored.
    synchronized (exceptionListenerLock) {
      if (!exceptionListenerList.contains(l))  {
        ArrayList neoList=(ArrayList)exceptionListenerList.clone();

        neoList.add(l);
        exceptionListenerList=neoList;
      }
    }
  }


  /**
   * Removes an exception listener.  If <code>l</code> is not currently
   * registered, nothing happens.
   * @param l the <code>ExceptionListener</code> to remove
   * @.threadsafe This method is safe to call from any thread.
   */
  public static void removeExceptionListener(ExceptionListener l)
  {
    synchronized (exceptionListenerLock) {
      if (exceptionListenerList.contains(l)) {
        ArrayList neoList=(ArrayList)exceptionListenerList.clone();

        neoList.remove(l);
        exceptionListenerList=neoList;
      }
    }
  }

  static Properties fireExceptionListeners(String where, Throwable t)
  {
    ExceptionEvent ev=null;
    Properties props=null;

    // The properties and the event are created lazily, so this returns null when no non-null
    // listener is registered. All listeners receive the same event and the same Properties object.
    for (Iterator it=exceptionListenerList.iterator(); it.hasNext(); ) {
      ExceptionListener l=null;

      try {
        l=(ExceptionListener)it.next();

        if (l==null) continue;

        if (props==null) {
          props=new Properties();
        }

        if (ev==null) {
          ev=new ExceptionEvent(where,t,props);
        }

        l.exceptionReported(ev);
      }
      catch (Throwable ex2) {
        error(Debug.class,
              "fireExceptionListeners",
              "Exception while procesing exception listener "+l+": "+
              getStackTrace(ex2));
      }
    }

    return props;
  }

  /**
   * Dumps lock acquisition info to the active log stream. Processing
   * for this method is guarded with an early out if the system wide lock
   * debug flag is set to false.
   * @param srcObj the source object entering the lock or null if not applicable
   * @param srcMethod the name of the method from which this call was made,
   * or the name of what is being entered if srcObj is null
   * @param lockNm the name of the lock being entered
   * @param lock the lock object itself
   */
  public static void lockEnter(Object srcObj, String srcMethod,
                               String lockNm, Object lock)
  {
    if (!showLocks) return;

    // The identity hash is appended to the lock name, so two locks with the same name can be told
    // apart in the output.
    int id=System.identityHashCode(lock);
    String srcDesc;

    if (srcObj == null) {
      srcDesc=srcMethod;
    }
    else {
      srcDesc=getClassName(srcObj)+"."+srcMethod;
    }

    String lockDesc;

    if (lockNm == null) {
      lockDesc="@"+id;
    }
    else if (lockNm == USE_LOCK_STRING) {
      lockDesc=lock+"@"+id;
    }
    else {
      lockDesc=lockNm+"@"+id;
    }

    println(MSG_LOCK,srcDesc+" - ACQUIRE "+lockDesc);
  }


  /**
   * Dumps lock release info to the active log stream. Processing
   * for this method is guarded with an early out if the system wide lock
   * debug flag is set to false.
   * @param srcObj the source object leaving the lock or null if not applicable
   * @param srcMethod the name of the method from which this call was made,
   * or the name of what is being left if srcObj is null
   * @param lockNm the name of the lock being released
   * @param lock the lock object itself
   */
  public static void lockLeave(Object srcObj, String srcMethod,
                               String lockNm, Object lock)
  {
    if (!showLocks) return;

    int id=System.identityHashCode(lock);
    String srcDesc;

    if (srcObj == null) {
      srcDesc=srcMethod;
    }
    else {
      srcDesc=getClassName(srcObj)+"."+srcMethod;
    }

    String lockDesc;

    if (lockNm == null) {
      lockDesc="@"+id;
    }
    else if (lockNm == USE_LOCK_STRING) {
      lockDesc=lock+"@"+id;
    }
    else {
      lockDesc=lockNm+"@"+id;
    }

    println(MSG_LOCK,srcDesc+" - RELEASE "+lockDesc);
  }

  /**
   * Returns the name of the class in question. The package information
   * is truncated.
   * @param src a source object, a class, or a class name; may be null
   * @return the name of the class for this source object, truncated to
   * lose any package information, or "N/A" for null
   */
  private static String getClassName(Object src)
  {
    if (src == null) {
      return "N/A";
    }

    // Accepts a class name string, a Class, or any other object, and keeps the text after the last
    // dot. For example, "com.dormelio.util.Debug" becomes "Debug". A name without a dot is
    // returned whole, and a nested class keeps its "Outer$Inner" form.
    String full = ((src instanceof String)?
                   ((String)src) :
                   ((src instanceof Class) ?
                    ((Class)src).getName() :
                    src.getClass().getName()));
    int loc = full.lastIndexOf(".");
    return full.substring(loc + 1);
  }


  /**
   * Prints a message with a preamble. If the given msg contains newlines,
   * the message is broken into individual lines and placed in sequence
   * on the output stream.
   * @param type the type of the message to write
   * @param msg the text of the message to print on the log stream
   */
  private static synchronized void println(byte type, String msg)
  {
    // The time is read once, so every line of a multi-line message carries the same timestamp.
    long now=System.currentTimeMillis();
    StringBuffer buf=new StringBuffer();

    switch (timestamp) {
      case TS_TIME: {
        Date date = new Date(now);
        // A new SimpleDateFormat is built for each message because that class must not be shared
        // between threads. TS_OFF and unknown kinds add no timestamp.
        DateFormat fmt = new SimpleDateFormat("HH:mm:ss SSS");
        buf.append(fmt.format(date));
        buf.append(" ");
        break;
      }

      case TS_DATETIME: {
        Date date = new Date(now);
        DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        buf.append(fmt.format(date));
        buf.append(" ");
        break;
      }

      case TS_MILLISECONDS: {
        buf.append(now);
        buf.append(' ');
        break;
      }
    }

    // The thread prefix needs the type bit in both masks to print "group.thread: ". If the bit is
    // only in the group mask, only the group name is printed. If it is only in the thread mask,
    // only the thread name is printed. With the default masks, MSG_LOCK entries get "group.thread:
    // " and every other type gets nothing.
    if ((showThreadGroup & showThread & type) != 0) {
      Thread thr = Thread.currentThread();
      ThreadGroup grp = thr.getThreadGroup();
      String gName = null;
      String tName = thr.getName();

      if (grp != null) {
        gName = grp.getName();

        if (gName != null && gName.equals("")) {
          gName = null;
        }
      }

      if (gName != null) {
        buf.append(gName);
        buf.append('.');
      }

      buf.append(tName);
      buf.append(": ");

    } else if ((showThreadGroup & type) != 0) {
      ThreadGroup grp = Thread.currentThread().getThreadGroup();

      if (grp != null) {
        String name = grp.getName();

        if (name != null && !name.equals("")) {
          buf.append(name);
          buf.append(": ");
        }
      }
    } else if ((showThread & type) != 0) {
      String name = Thread.currentThread().getName();

      if (name != null && !name.equals("")) {
        buf.append(name);
        buf.append(": ");
      }
    }

    // get the offset of the text message including the optional
    // timestamp and thread information
    //
    int prefixlen = buf.length();
    // Rotation is checked before any line of the message is written, so all lines of one message
    // land in the same file.
    rotateLogs(msg, prefixlen);
    int prev = 0;
    int nl = 0;

    // Each line of a multi-line message is printed and stored in the history as its own entry.
    // Continuation lines are indented by prefixlen spaces so their text lines up under the first
    // line. For example, a TS_TIME prefix "12:00:01 123 " is 13 characters, so each later line
    // starts with 13 spaces. A message ending in "\n" produces a final line that holds only the
    // padding.
    while ((nl = msg.indexOf('\n', prev)) >= 0) {
      buf.append(msg.substring(prev, nl));
      log.println(buf);
      history.append(buf.toString());
      buf.setLength(0);
      int i = prefixlen;

      // WHITESPACE is only 32 spaces, so longer prefixes are built in chunks. A 40-character
      // prefix becomes 32 spaces plus 8.
      while (i > 0) {
        if (i > WHITESPACE.length()) {
          buf.append(WHITESPACE);
          i -= WHITESPACE.length();
        } else {
          buf.append(WHITESPACE.substring(0, i));
          i = 0;
        }
      }

      prev = nl + 1;
    }

    buf.append(msg.substring(prev));
    log.println(buf);
    history.append(buf.toString());
    log.flush();
  }


  /**
   * Utility function that formats a full stack trace for a given exception.
   * @param t the exception to trace
   * @return a string representation of the causal stack trace following a
   * throw of <code>t</code>
   */
  public static String getStackTrace(Throwable t)
  {
    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);

    printWriter.print("Exception Trace - ");
    t.printStackTrace(printWriter);

    // For wrapper throwables, the trace of the wrapped exception is appended after the wrapper's
    // own trace.
    if (t instanceof InvocationTargetException) {
      InvocationTargetException ite = (InvocationTargetException) t;
      Throwable enc = ite.getTargetException();

      printWriter.print("Target Exception Trace - ");
      enc.printStackTrace(printWriter);
    }
    else if (t instanceof ExceptionInInitializerError) {
      ExceptionInInitializerError err = (ExceptionInInitializerError)t;
      Throwable enc = err.getException();

      printWriter.print("Target Exception Trace - ");
      enc.printStackTrace(printWriter);
    }

    printWriter.flush();
    return writer.toString();
  }


  /**
   * Estimates the length of a message about to be written and rotates
   * the log file if writing it would reach the maximum log length. Does
   * nothing when output does not go to a file or rotation is disabled.
   * @param msg the message to write next
   * @param prefix_len the length of the prefix that is now appended to this
   * message content by this class
   */
  private static void rotateLogs(String msg, int prefix_len)
  {
    if (file == null) {
      return;
    }

    if (maxlen <= 0) {
      return;
    }

    int len=msg.length();
    int mcount=1;

    for (int last = msg.indexOf('\n'); (last >= 0);
         last = msg.indexOf("\n", last + 1)) {
      mcount++;
    }

    // The size estimate adds the prefix and one line separator to every line. For example,
    // "ab\ncd" has length 5 and 2 lines; with a 13-character prefix the estimate is 5 + 2 * 14 =
    // 33. The real padding and separator may differ, so this is only an estimate.
    len+=(mcount * (prefix_len+1));

    // Rotate only once the estimated size reaches the limit.

    if ((file.length()+len)<maxlen) {
      return;
    }

    // The stream is closed before the file is renamed. The same path is then reopened in append
    // mode, which starts a fresh file.
    log.close();
    rename(file, 1, fileSuffix);

    try {
      FileOutputStream fileStream=
        new FileOutputStream(file.getCanonicalPath(), true);
      log = new PrintStream(fileStream);
    }
    catch (Exception ex) {
      // If reopening fails, output falls back to System.err and both rotation and the file
      // reference are cleared. Later messages are then never rotated.
      System.err.println("Unable to reopen log file after rotation.\n  "+
                         ex.getMessage());
      log = System.err;
      maxlen = -1;
      file = null;
    }
  }


  /**
   * Renames an existing file by inserting an incremented counter before
   * its suffix. For example, "log.txt" becomes "log.1.txt"; an existing
   * "log.1.txt" is first moved on to "log.2.txt", and so on.
   * @param logfile the file to rename
   * @param index the rename index
   * @param fileSuffix the file name suffix, or null if there is none
   */
  private static void rename(File logfile, int index, String fileSuffix)
  {
    String name = logfile.getName();
    String base;

    if (fileSuffix != null) {
      String suffix = "." + fileSuffix;

      if (name.endsWith(suffix)) {
        base = name.substring(0, name.length() - suffix.length());
      } else {
        base = name;
        // A name that does not end in the recorded suffix is numbered as if it had no suffix, so
        // "log" becomes "log.1".
        fileSuffix = null;
      }
    } else {
      base = name;
    }

    // On a recursive call the previous counter is stripped from the base. This turns "log.1" into
    // "log", so the next name is "log.2.txt" and not "log.1.2.txt".
    if (index > 1) {
      String prev = "." + (index - 1);

      if (base.endsWith(prev)) {
        base = base.substring(0, base.length() - prev.length());
      }
    }

    String nextName;

    if (fileSuffix != null) {
      nextName = base + "." + index + "." + fileSuffix;
    } else {
      nextName = base + "." + index;
    }

    File nextFile = new File(logfile.getParent(), nextName);

    // Existing numbered files are shifted first, recursively, so the oldest log always ends with
    // the highest number. For example, with log.txt and log.1.txt present, log.1.txt becomes
    // log.2.txt before log.txt becomes log.1.txt.
    if (nextFile.exists()) {
      rename(nextFile, index + 1, fileSuffix);
    }

    // A failed rename is only reported on System.err. Writing continues, and reopening appends to
    // the original, unrenamed file.
    if (!logfile.renameTo(nextFile)) {
      System.err.println("rename failed");
    }
  }


  static class HistoryBuffer
  {
    private String[] buf = null;
    private int pos = -1;
    private int len = 0;

    HistoryBuffer(int maxLen)
    {
      // A positive capacity is required because append indexes the buffer modulo its length.
      if (maxLen <= 0) {
        throw new IllegalArgumentException("History length must be positive: "+
                                           maxLen);
      }

      buf = new String[maxLen];
    }


    int getLength()
    {
      return len;
    }

    void append(String s)
    {
      if (s == null) {
        return;
      }

      // Empty lines are not stored. With no timestamp and no thread prefix, a blank line inside a
      // message is printed but missing from the history.
      if (s.length() < 1) {
        return;
      }

      if (len == 0) {
        pos = 0;
      }
      else {
        // pos always indexes the newest entry. Once the buffer is full, the modulo wraps it around
        // so the oldest entry is overwritten.
        pos = (pos + 1) % buf.length;
      }

      buf[pos] = s;

      if (len < buf.length) {
        len++;
      }
    }

    String[] getRecent(int count)
    {
      ArrayList result = new ArrayList(count);

      if (count > len) {
        count = len;
      }

      // Entries are returned oldest first. For example, with capacity 50 after 53 appends, pos is
      // 2 and len is 50; getRecent(5) starts at 2 - 5 + 1 + 50 = 48 and returns slots 48, 49, 0, 1
      // and 2.
      int start = pos - count + 1;

      if (start < 0) {
        start += buf.length;
      }

      for (int ix = 0; ix < count; ix++) {
        String s = buf[(start + ix) % buf.length];

        if (s != null) {
          result.add(s);
        }
      }

      return (String[]) result.toArray(new String[result.size()]);
    }

  }


  static class LockInfo
  {
    public Object obj;
    public int id;
    public int ref;
  }

}
