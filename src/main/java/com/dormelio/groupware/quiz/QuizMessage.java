package com.dormelio.groupware.quiz;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The body of a message on the quiz channel. A FAIL reply carries a QuizRequestException;
 * any other message a mask (short) naming the fields that follow: the quiz id (long), the request
 * answered (byte), the time limit and time left (two longs, ms), the quiz (as the XML of its
 * element "quiz", with the parts the mask names) and one participant's responses (the XML of
 * "responses"). XML goes as a length (int) and UTF-8 bytes.
 */
public class QuizMessage {
  // Mask bits
  public static final short ID        = 0x001;
  public static final short TITLE     = 0x002;
  public static final short QUESTIONS = 0x004;
  public static final short DATE      = 0x008;
  public static final short CORRECT   = 0x010;
  public static final short RESPONSES = 0x020;
  public static final short STATS     = 0x040;
  public static final short REQUEST   = 0x080;
  public static final short TIME      = 0x100;
  public static final short RESPONSE  = 0x200;
  public static final short ALL       = 0x7ff;
  
  private static final short QUIZ = TITLE | QUESTIONS | DATE | CORRECT | RESPONSES | STATS;
  
  private long          id        = 0;
  private byte          request   = QuizProtocol.CMD_NONE;
  private long          timeLimit = -1;
  private long          timeLeft  = -1;
  private Quiz          quiz      = null;
  private Responses     response  = null;
  private QuizException exception = null;
  
  public QuizMessage() {
  }
  
  public QuizMessage(ChannelDataEvent e) {
    this(e.getCommand(), e.read());
  }
  
  /**
   * Reads the body of a message with the given command. A body that cannot be read is logged and
   * leaves the fields it did not reach at their defaults.
   */
  public QuizMessage(byte cmd, DataInputStream in) {
    try {
      if ((cmd >= QuizProtocol.FAIL) && (cmd <= QuizProtocol.FAIL_INVALID)) {
        QuizRequestException ex = new QuizRequestException(cmd, in, true);
        
        exception = ex;
        id        = ex.id;
        request   = ex.request;
        return;
      }
      
      short mask = in.readShort();
      
      if ((mask & ID) != 0)
        id = in.readLong();
      if ((mask & REQUEST) != 0)
        request = in.readByte();
      if ((mask & TIME) != 0) {
        timeLimit = in.readLong();
        timeLeft  = in.readLong();
      }
      if ((mask & QUIZ) != 0) {
        quiz = new Quiz();
        quiz.readXML(null, readElement(in));
        quiz.setID(id);
      }
      if ((mask & RESPONSE) != 0)
        response = Responses.readXML(null, readElement(in));
      in.close();
    } catch (Exception ex) {
      Debug.exception(this, "QuizMessage", ex, true);
    }
  }
  
  public long getID() { return(id); }
  public void setID(long id) { this.id = id; }
  
  public byte getRequest() { return(request); }
  public void setRequest(byte request) { this.request = request; }
  
  public Quiz getQuiz() { return(quiz); }
  
  /**
   * Sets the quiz, and the id to the quiz's.
   */
  public void setQuiz(Quiz q) {
    quiz = q;
    id   = q.getID();
  }
  
  public boolean hasTimeLimit() { return(timeLimit > 0); }
  public long getTimeLimit() { return(timeLimit); }
  public long getTimeLeft() { return(timeLeft); }
  
  /**
   * Sets the time limit, all of it left.
   */
  public void setTimeLimit(long limit) {
    timeLimit = limit;
    timeLeft  = limit;
  }
  
  public Responses getResponse() { return(response); }
  public void setResponse(Responses r) { response = r; }
  
  /**
   * Returns the exception a FAIL reply carries, or null.
   */
  public QuizException getException() { return(exception); }
  
  /**
   * Writes the fields the mask names (those that are set) into the event.
   *
   * @return  false if it could not be written
   */
  public boolean encode(ChannelDataEvent e, short mask) {
    if (request == QuizProtocol.CMD_NONE)   mask &= ~REQUEST;
    if (timeLimit <= 0)                     mask &= ~TIME;
    if (quiz == null)                       mask &= ~QUIZ;
    if (response == null)                   mask &= ~RESPONSE;
    
    try {
      DataOutputStream out = e.write();
      
      out.writeShort(mask);
      if ((mask & ID) != 0)
        out.writeLong(id);
      if ((mask & REQUEST) != 0)
        out.writeByte(request);
      if ((mask & TIME) != 0) {
        out.writeLong(timeLimit);
        out.writeLong(timeLeft);
      }
      if ((mask & QUIZ) != 0) {
        Element q = new Element("quiz");
        
        quiz.writeXML(q, mask);
        writeElement(out, q);
      }
      if ((mask & RESPONSE) != 0)
        writeElement(out, response.writeXML());
      out.close();
      return(true);
    } catch (IOException ex) {
      Debug.exception(this, "encode", ex, true);
      return(false);
    }
  }
  
  private static void writeElement(DataOutputStream out, Element e) throws IOException {
    byte[] xml = new XMLOutputter().outputString(e).getBytes("UTF-8");
    
    out.writeInt(xml.length);
    out.write(xml);
  }
  
  private static Element readElement(DataInputStream in) throws Exception {
    int                   len   = in.readInt();
    ByteArrayOutputStream buf   = new ByteArrayOutputStream();
    byte[]                chunk = new byte[4096];
    
    while (len > 0) {
      int n = in.read(chunk, 0, Math.min(len, chunk.length));
      
      if (n < 0)
        throw new EOFException();
      buf.write(chunk, 0, n);
      len -= n;
    }
    
    SAXBuilder builder = new SAXBuilder();
    
    builder.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return(new InputSource(new StringReader("")));
      }
    });
    return(builder.build(new ByteArrayInputStream(buf.toByteArray())).getRootElement());
  }
  
  public String toString() {
    String desc = "id "+ id;
    
    if (request != QuizProtocol.CMD_NONE)   desc += ", request "+ request;
    if (timeLimit > 0)                      desc += ", time limit "+ timeLimit +" ("+ timeLeft +" left)";
    if (quiz != null)                       desc += ", quiz \""+ quiz +"\" ("+ quiz.getQuestionCount() +" questions)";
    if (response != null)                   desc += ", responses of "+ response.getResponseOwner();
    if (exception != null)                  desc += ", "+ exception;
    
    return(desc);
  }
}
