package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;

/**
 * Implemented by templates that can read and write themselves from a
 * datastream.
 */
public interface StreamableObject
{
   /**
    * Rebuilds the object from the datastream and returns the template it represents.
    */
   public RegisteredTemplate streamToObject(WBInputStream inputStream)
         throws Exception;

   /**
    * Transform an object into a datastream.
    * 
    * @param outputStream
    *           The stream the object is written to.
    * @throws Exception
    */
   public void objectToStream(WBOutputStream outputStream) throws Exception;

   /**
    * Reads from the datastream and returns a String instead of building an object.
    */
   public String streamToString(WBInputStream inputStream);
}
