package com.dormelio.groupware.quiz;

import org.jdom.Element;

/**
 * One response to a question: the index of the choice taken (multiple choice), or the text
 * written (short answer). A question's correct response is a Response too.
 */
public class Response {
  private String text      = null;
  private short  selection = -1;
  
  public Response(String text) {
    this.text = text;
  }
  
  public Response(short selection) {
    this.selection = selection;
  }
  
  public String getText()      { return(text); }
  public short  getSelection() { return(selection); }
  
  /**
   * Two responses are equal when they take the same choice, or write exactly the same text.
   */
  public boolean equals(Object o) {
    if (!(o instanceof Response))
      return(false);
    
    Response r = (Response) o;
    
    return((r.selection == selection) &&
           ((text == null) ? (r.text == null) : text.equals(r.text)));
  }
  
  public int hashCode() {
    return((text == null) ? selection : text.hashCode());
  }
  
  /**
   * Writes the choice as the attribute "choice", or the text as the element's text.
   */
  void writeXML(Element e) {
    if (selection >= 0)
      e.setAttribute("choice", Short.toString(selection));
    else
      e.setText(text);
  }
  
  static Response readXML(String source, Element e) throws QuizException {
    if (e.getAttribute("choice") != null)
      return(new Response((short) Quiz.number(source, e, "choice")));
    
    return(new Response(e.getText()));
  }
}
