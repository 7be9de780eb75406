/*
 * Keeps one participant's responses in a map keyed by question index, with the owner's name and a
 * complete flag, and turns them to and from a "responses" XML element. Reading rebuilds the map
 * through setResponse, so a later "response" for the same question replaces an earlier one.
 */
package com.dormelio.groupware.quiz;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * One participant's responses to a quiz, by question index. Complete once handed in.
 */
public class Responses {
  private String   owner;
  private boolean  complete  = false;
  /**
   * Keys are Short boxes of the question index; lookups box the same way to find them.
   */
  private HashMap  responses = new HashMap();
  
  public Responses(String owner) {
    this.owner = owner;
  }
  
  public String getResponseOwner() { return(owner); }
  
  public boolean isComplete() { return(complete); }
  public void setComplete(boolean complete) { this.complete = complete; }
  
  public int getResponseCount() { return(responses.size()); }
  
  public Response getResponse(short question) {
    return((Response) responses.get(new Short(question)));
  }
  
  /**
   * Sets the response to a question; null takes it back.
   */
  public void setResponse(short question, Response r) {
    // Removing rather than storing null keeps getResponseCount equal to the number of questions
    // answered.
    if (r == null)
      responses.remove(new Short(question));
    else
      responses.put(new Short(question), r);
  }
  
  /**
   * Returns the element "responses" (attributes owner, complete) with a "response" (attribute
   * question) for each response.
   */
  Element writeXML() {
    Element e = new Element("responses");
    
    e.setAttribute("owner", owner);
    e.setAttribute("complete", String.valueOf(complete));
    // HashMap order, so the "response" elements come out in no fixed question order.
    for (Iterator i = responses.entrySet().iterator(); i.hasNext();) {
      Map.Entry ent = (Map.Entry) i.next();
      Element   r = new Element("response");
      
      r.setAttribute("question", ent.getKey().toString());
      ((Response) ent.getValue()).writeXML(r);
      e.addContent(r);
    }
    
    return(e);
  }
  
  static Responses readXML(String source, Element e) throws QuizException {
    Responses resp = new Responses(e.getAttributeValue("owner"));
    
    // A missing attribute, or any value but exactly "true", reads as not complete.
    resp.complete = "true".equals(e.getAttributeValue("complete"));
    for (Iterator i = e.getChildren("response").iterator(); i.hasNext();) {
      Element r = (Element) i.next();
      
      resp.setResponse((short) Quiz.number(source, r, "question"), Response.readXML(source, r));
    }
    
    return(resp);
  }
}
