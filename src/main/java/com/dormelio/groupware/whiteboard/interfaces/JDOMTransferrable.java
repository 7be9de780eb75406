package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

/**
 * Implemented by templates that can read and write themselves from a JDOM
 * element.
 */
public interface JDOMTransferrable
{
   /**
    * Transform a JDOM structure into the object.
    * 
    * @param startElement
    *           The element that contains the object.
    * @param progress
    *           The progress update
    * @return The registered Template that is represented by the XML.
    */
   public RegisteredTemplate elementToObject(WBElement startElement,
         ProgressUpdate progress) throws Exception;

   /**
    * Transform an object into an JDOM element.
    * 
    * @param startElement
    *           The newly created JDOM element.
    * @param progress
    *           The progress update
    * @throws Exception
    */
   public WBElement objectToElement(WBElement startElement,
         ProgressUpdate progress) throws Exception;
}
