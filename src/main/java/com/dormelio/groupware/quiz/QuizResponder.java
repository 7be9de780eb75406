package com.dormelio.groupware.quiz;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.util.LightweightTimer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * The server side of the quiz (at address 0). It keeps the session's quiz library and its locks:
 * a chair adds, acquires (to edit), updates, releases and deletes quizzes, and every chair is
 * sent each change (and the whole library when it becomes chair). A chair hands a library quiz
 * out: a given copy joins the library and goes to everyone (to the participants without its
 * correct responses); the test starts when every participant has acknowledged it (or after
 * START_TIME_LIMIT), and ends at the time limit or when the chair stops it, once the participants
 * asked to hand in have done so (or after STOP_TIME_LIMIT). Responses go to the chairs; the chair
 * then has the correct responses and statistics reviewed by everyone, and closes the quiz. A
 * request that cannot be carried out is answered with the FAIL code of its reason.
 */
public class QuizResponder
  extends DefaultProtocolResponder
  implements ChannelDataListener, PropertyChangeListener, ClientListener
{
  private static final short GIVE   = QuizMessage.ID | QuizMessage.TITLE | QuizMessage.QUESTIONS |
                                      QuizMessage.DATE | QuizMessage.TIME;
  private static final short REVIEW = QuizMessage.ID | QuizMessage.CORRECT | QuizMessage.STATS;
  
  private QuizLib   lib     = new QuizLib(1L);
  private short     state   = QuizProtocol.TS_IDLE;
  /** The quiz given (state other than TS_IDLE), and its time limit (ms, 0: none). */
  private Quiz      given   = null;
  private long      limit   = 0;
  /** The participants (addresses) yet to acknowledge the hand-out. */
  private ArrayList waiting = new ArrayList();
  private short[]   chairs  = new short[0];
  
  private LightweightTimer timer = new LightweightTimer(new Runnable() {
    public void run() {
      onTimer();
    }
  });
  
  public QuizResponder() {
    super(new QuizProtocol());
    setChannelDataListener(this);
  }
  
  public void join(Connection c, String chnl) {
    super.join(c, chnl);
    c.getClientList().addPropertyChangeListener(ChairProtocol.PROPERTY, this);
    c.getClientList().addClientListener(this);
  }
  
  public synchronized void onChannelData(ChannelDataEvent e) {
    byte        cmd  = e.getCommand();
    short       from = e.getSourceAddress();
    QuizMessage msg  = new QuizMessage(e);
    long        id   = msg.getID();
    
    try {
      if ((cmd != QuizProtocol.OK) && (cmd != QuizProtocol.RESPONSE) &&
          !ChairProtocol.getChair(connection).contains(from))
        throw(new QuizRequestException(QuizProtocol.FAIL_NO_ACCESS, id));
      
      switch (cmd) {
        case QuizProtocol.LIB_ADD:
          msg.getQuiz().validate();
          lib.add(msg.getQuiz());
          msg.setQuiz(msg.getQuiz());    // with the id the library gave it
          toChairs(cmd, msg);
          break;
          
        case QuizProtocol.LIB_ACQUIRE:
          lib.acquire(id, from);
          msg.setRequest(cmd);
          send(from, QuizProtocol.OK, msg, QuizMessage.ALL);
          break;
          
        case QuizProtocol.LIB_RELEASE:
          lib.release(id, from);
          break;
          
        case QuizProtocol.LIB_UPDATE:
          lib.update(id, from, msg.getQuiz());
          toChairs(cmd, msg);
          break;
          
        case QuizProtocol.LIB_DELETE:
          lib.remove(id, from);
          toChairs(cmd, msg);
          break;
          
        case QuizProtocol.HAND_OUT:
          handOut(msg);
          break;
          
        case QuizProtocol.OK:
          if ((state == QuizProtocol.TS_SETUP) && (msg.getRequest() == QuizProtocol.HAND_OUT) &&
              waiting.remove(new Short(from)) && waiting.isEmpty())
            start();
          break;
          
        case QuizProtocol.STOP:
          check(id, QuizProtocol.TS_SETUP, QuizProtocol.TS_TESTING);
          collect();
          break;
          
        case QuizProtocol.RESPONSE:
          check(id, QuizProtocol.TS_TESTING, QuizProtocol.TS_CLEANUP);
          String name = nameOf(from);
          if ((name == null) || !name.equals(msg.getResponse().getResponseOwner()) ||
              (given.getResponsesFor(name) == null))
            throw(new QuizRequestException(QuizProtocol.FAIL_NO_ACCESS, id));
          given.setResponsesFor(name, msg.getResponse());
          toChairs(cmd, msg);
          if ((state == QuizProtocol.TS_CLEANUP) && (given.getCompleteCount() == given.getParticipantCount()))
            stop();
          break;
          
        case QuizProtocol.REVIEW:
          check(id, QuizProtocol.TS_DONE, QuizProtocol.TS_REVIEW);
          state = QuizProtocol.TS_REVIEW;
          msg.setQuiz(given);
          toAll(cmd, msg, REVIEW, REVIEW);
          break;
          
        case QuizProtocol.CLOSE:
          check(id, QuizProtocol.TS_SETUP, QuizProtocol.TS_REVIEW);
          timer.cancel();
          state = QuizProtocol.TS_IDLE;
          given = null;
          toAll(cmd, msg, QuizMessage.ID, QuizMessage.ID);
          break;
      }
    } catch (QuizException ex) {
      ChannelDataEvent d = ChannelDataEvent.getInstance(this, from, ex.reason);
      
      ex.request = cmd;
      ex.encode(d.write(), true);
      channel().onChannelData(d);
    }
  }
  
  /**
   * Refuses a request about another quiz than the one given, or in a state outside first..last.
   */
  private void check(long id, short first, short last) throws QuizException {
    if ((given == null) || (id != given.getID()))
      throw(new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND, id));
    if ((state < first) || (state > last))
      throw(new QuizRequestException(QuizProtocol.FAIL_BAD_STATE, id, state));
  }
  
  /**
   * Gives a copy of a library quiz to everyone in the session.
   */
  private void handOut(QuizMessage msg) throws QuizException {
    if (state != QuizProtocol.TS_IDLE)
      throw(new QuizRequestException(QuizProtocol.FAIL_BAD_STATE, msg.getID(), state));
    
    Quiz      q = (Quiz) lib.get(msg.getID()).clone(false);
    ArrayList who = participants();
    
    q.validate();
    if (who.isEmpty())
      throw(new QuizRequestException(QuizProtocol.FAIL_NO_PARTICIPANTS, msg.getID()));
    
    q.setDateGiven(new Date());
    waiting.clear();
    for (Iterator i = who.iterator(); i.hasNext();) {
      ClientInfo ci = (ClientInfo) i.next();
      
      q.setResponsesFor(ci.getName(), new Responses(ci.getName()));
      waiting.add(new Short(ci.getAddress()));
    }
    lib.add(q);
    given = q;
    limit = msg.getTimeLimit();
    state = QuizProtocol.TS_SETUP;
    
    QuizMessage out = new QuizMessage();
    
    out.setQuiz(q);
    toChairs(QuizProtocol.LIB_ADD, out);
    out.setTimeLimit(limit);
    toAll(QuizProtocol.HAND_OUT, out, QuizMessage.ALL, GIVE);
    timer.scheduleIn(QuizProtocol.START_TIME_LIMIT);
  }
  
  private void start() {
    QuizMessage out = new QuizMessage();
    
    out.setID(given.getID());
    out.setTimeLimit(limit);
    state = QuizProtocol.TS_TESTING;
    toAll(QuizProtocol.START, out, QuizMessage.ALL, QuizMessage.ALL);
    if (limit > 0)
      timer.scheduleIn(limit);
    else
      timer.cancel();
  }
  
  /**
   * Asks the participants who have not handed in to do so.
   */
  private void collect() {
    QuizMessage out = new QuizMessage();
    
    out.setID(given.getID());
    state = QuizProtocol.TS_CLEANUP;
    for (Iterator i = participants().iterator(); i.hasNext();) {
      ClientInfo ci = (ClientInfo) i.next();
      Responses  r = given.getResponsesFor(ci.getName());
      
      if ((r == null) || !r.isComplete())
        send(ci.getAddress(), QuizProtocol.HAND_IN, out, QuizMessage.ID);
    }
    if (given.getCompleteCount() == given.getParticipantCount())
      stop();
    else
      timer.scheduleIn(QuizProtocol.STOP_TIME_LIMIT);
  }
  
  private void stop() {
    QuizMessage out = new QuizMessage();
    
    timer.cancel();
    out.setID(given.getID());
    state = QuizProtocol.TS_DONE;
    given.computeStats();
    toAll(QuizProtocol.STOP, out, QuizMessage.ID, QuizMessage.ID);
  }
  
  private synchronized void onTimer() {
    if (state == QuizProtocol.TS_SETUP)
      start();
    else if (state == QuizProtocol.TS_TESTING)
      collect();
    else if (state == QuizProtocol.TS_CLEANUP)
      stop();
  }
  
  /**
   * The members in the session who are not chair.
   */
  private ArrayList participants() {
    ArrayList list = new ArrayList();
    Chair     chair = ChairProtocol.getChair(connection);
    
    for (Iterator i = connection.getClientList().visibleIterator(); i.hasNext();) {
      ClientInfo ci = (ClientInfo) i.next();
      
      if (!chair.contains(ci.getAddress()))
        list.add(ci);
    }
    
    return(list);
  }
  
  private Channel channel() { return((Channel) channels.get(0)); }
  
  private String nameOf(short addr) {
    for (Iterator i = connection.getClientList().visibleIterator(); i.hasNext();) {
      ClientInfo ci = (ClientInfo) i.next();
      
      if (ci.getAddress() == addr)
        return(ci.getName());
    }
    return(null);
  }
  
  private void send(short to, byte cmd, QuizMessage msg, short mask) {
    ChannelDataEvent d = ChannelDataEvent.getInstance(this, to, cmd);
    
    if (msg.encode(d, mask))
      channel().onChannelData(d);
  }
  
  private void toChairs(byte cmd, QuizMessage msg) {
    short[] list = ChairProtocol.getChair(connection).getAddresses();
    
    for (int i = 0; i < list.length; i++)
      send(list[i], cmd, msg, QuizMessage.ALL);
  }
  
  /**
   * Sends to every member, the chairs with one mask, the others with another.
   */
  private void toAll(byte cmd, QuizMessage msg, short chairMask, short otherMask) {
    Chair chair = ChairProtocol.getChair(connection);
    
    for (Iterator i = connection.getClientList().visibleIterator(); i.hasNext();) {
      short to = ((ClientInfo) i.next()).getAddress();
      
      send(to, cmd, msg, chair.contains(to) ? chairMask : otherMask);
    }
  }
  
  /**
   * A new chair is sent the library.
   */
  public synchronized void propertyChange(PropertyChangeEvent e) {
    Chair   was = new Chair(connection, chairs);
    short[] now = ChairProtocol.getChair(connection).getAddresses();
    
    for (int i = 0; i < now.length; i++) {
      if (was.contains(now[i]))
        continue;
      for (Iterator q = lib.getQuizzes().iterator(); q.hasNext();) {
        QuizMessage out = new QuizMessage();
        
        out.setQuiz((Quiz) q.next());
        send(now[i], QuizProtocol.LIB_ADD, out, QuizMessage.ALL);
      }
    }
    chairs = now;
  }
  
  public void onAddClient(ClientEvent e) {
  }
  
  /**
   * A leaver's locks go, and the hand-out no longer waits for them.
   */
  public synchronized void onRemoveClient(ClientEvent e) {
    lib.releaseLockedBy(e.getAddress());
    if ((state == QuizProtocol.TS_SETUP) && waiting.remove(new Short(e.getAddress())) && waiting.isEmpty())
      start();
  }
}
