/*
 * Keeps the whiteboard's template registry: each RegisteredTemplate is wrapped in an envelope and
 * indexed twice, by lowercased name and by a Short id that is either supplied or taken from a
 * counter. Templates enter through register, either directly or after loadTemplate builds one from
 * a class by reflection, and leave through the removeTemplate overloads. Registrations with
 * generated ids, and all removals, go out as TemplateRegistrationEvents to the server or to the
 * other clients, and then to local listeners. The factory methods find an owner template by name
 * or by an id read from a stream, then build a new instance through one of three cached
 * constructor signatures. Every public method except the constructor holds the context's data
 * model monitor, and nested calls re-enter that same monitor, which Java allows.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.AttributeList;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.UniqueObjectID;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.util.Debug;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.TooManyListenersException;

/**
 * Handles all loading and incoming templateIds
 */ 
public class TemplateRegistry
{
   /**
    * Maps the lowercased name to its RegisteredTemplateEnvelope; contains, getEnvelope(String),
    * size and isEmpty all read this map.
    */
   private HashMap templateByNameMap;
   /**
    * Maps the Short id to the same envelope that the name map holds; register adds to both maps
    * and removeTemplateByEnvelope removes from both.
    */
   private HashMap templateByIDMap;
   private WhiteboardContext context;
   /**
    * Local listeners told of each fired TemplateRegistrationEvent; addTemplateRegistrationListener
    * refuses duplicates.
    */
   private ArrayList templateRegistrationListeners;
   
   /**
    * Constructor parameter types shared by all instances and built once by the first constructor
    * call: (WhiteboardContext) for contextSignature, (WhiteboardContext, WBElement,
    * ProgressUpdate) for elementSignature and (WhiteboardContext, WBInputStream) for
    * streamSignature.
    */
   private static Class[] contextSignature = null;
   private static Class[] elementSignature = null;
   private static Class[] streamSignature = null;
   /**
    * Next automatic id; it starts at 1 and register post-increments it whenever no id is supplied,
    * so generated ids run 1, 2, 3 in arrival order.
    */
   private short templateID;

   /**
    * create a new template register
    */
   public TemplateRegistry(WhiteboardContext context)
   {
      templateByNameMap = new HashMap();
      templateByIDMap = new HashMap();
      this.context = context;
      templateRegistrationListeners = new ArrayList();
      templateID = 1;
      // Each array is built only while still null. The Class objects come from the static fields,
      // loaded on first use by loadClassForName, whose failure surfaces as NoClassDefFoundError
      // rather than a checked exception.
      if (contextSignature == null) {
         Class[] signature = 
         {  whiteboardContextClass == null ? 
                  (whiteboardContextClass = loadClassForName("com.dormelio.groupware.whiteboard.WhiteboardContext")) : whiteboardContextClass
         };
         contextSignature = signature;
      }
      if (elementSignature == null) {
         Class[] signature = 
         {  whiteboardContextClass == null ? 
                  (whiteboardContextClass = loadClassForName("com.dormelio.groupware.whiteboard.WhiteboardContext")) : whiteboardContextClass,
                  wbElementClass == null ? (wbElementClass = loadClassForName("com.dormelio.groupware.whiteboard.xml.WBElement")) : wbElementClass
                  , progressUpdateClass == null ? (progressUpdateClass = loadClassForName("com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate")) : progressUpdateClass
         };
         elementSignature = signature;
      }
      if (streamSignature == null) {
         Class[] signature = {
                  whiteboardContextClass == null ? (whiteboardContextClass = 
                           loadClassForName("com.dormelio.groupware.whiteboard.WhiteboardContext")) : whiteboardContextClass,
                  wbInputStreamClass == null ? (wbInputStreamClass = 
                           loadClassForName("com.dormelio.groupware.whiteboard.conference.WBInputStream")) : wbInputStreamClass
         };
         streamSignature = signature;
      }
   }

   public void initialize()
   {
      // Registers a TemplateRegistrationEvent as a template through the one-argument overload, so
      // its id comes from the counter: on a fresh registry it gets id 1 and the counter moves to
      // 2. The Short 0 given to the event's constructor is not the key register uses.
      TemplateRegistrationEvent templateRegistrationEvent = 
               new TemplateRegistrationEvent(context, false, "", new Short((short)0), null);
      registerTemplate(templateRegistrationEvent);
   }

   /**
    * register a new template or returns a template that has previously
    * been registered;
    */
   public RegisteredTemplate registerTemplate(RegisteredTemplate template)
   {
      // Uses the template's own name, which register lowercases; no id is passed, so one is
      // generated and broadcast.
      return register(template, template.getName(), null);
   }

   public RegisteredTemplate registerTemplate(RegisteredTemplate template, String name)
   {
      return register(template, name, null);
   }

   /**
    * A non-null id is used as given and, unlike a generated one, is not broadcast by register.
    */
   public RegisteredTemplate registerTemplate(RegisteredTemplate template, String name, Short id)
   {
      return register(template, name, id);
   }

   /** 
    * Load a Template using the the specified Name, and classname and id.
    */
   public void loadTemplate(short id, String name, String className)
   {
      // Runs under the data model's monitor; the nested registerTemplate call takes the same
      // monitor again, which Java's reentrant locks allow.
      Debug.lockEnter(this, "loadTemplate", "DataModel", context.getDataModel());
      synchronized (context.getDataModel())
      {
         // An id of 0 means none: it becomes null, so register draws the next counter value and
         // broadcasts it. For example, loadTemplate(0, "Pen", cls) with the counter at 4 registers
         // the template as "pen" under id 4.
         Short localID = (id != 0 ? new Short(id) : null);

         // set up our classLoader
         TemplateClassLoader loaderInstance = new TemplateClassLoader();
         // load the constructor
         try
         {
            // A fresh TemplateClassLoader per call loads and links the class, which needs a public
            // constructor taking only a WhiteboardContext. Any failure here, including a missing
            // class or constructor, is logged by the catch below rather than thrown.
            Class myClass = loaderInstance.loadClass(className, true);
            Constructor con = myClass.getConstructor(contextSignature);
            Object obj = con.newInstance(new Object[]{this.context});
            if (obj != null)
            {
               // An object that is not a RegisteredTemplate is logged and dropped without being
               // registered.
               if (obj instanceof RegisteredTemplate)
               {
                  registerTemplate((RegisteredTemplate)obj, name, localID);
               } else
                  Debug.error("Class: " + className + " is not a RegisteredTemplate.");
            }
         } catch (Exception cnf)
         {
            Debug.exception(this, "loadTemplate", cnf, true, "Cannot find: " + name + ", classname: " + className
                     + ", id=" + id);
         }
      }
      Debug.lockLeave(this, "loadTemplate", "DataModel", context.getDataModel());
   }

   /**
    * remove this template
    */
   public void removeTemplate(String name)
   {
      Debug.lockEnter(this, "removeTemplate", "DataModel", context.getDataModel());
      synchronized (context.getDataModel())
      {
         // The name lookup lowercases, so removing "Pen" finds an entry registered as "pen".
         if (getEnvelope(name) == null)
         {
            Debug.error("TemplateRegistry: Attempt to remove non-existant template: " + name);
         }
         else
         {
            removeTemplateByEnvelope(getEnvelope(name));
         }
      }
      Debug.lockLeave(this, "removeTemplate", "DataModel", context.getDataModel());
   }

   /**
    * remove this template
    */
   public void removeTemplate(Short id)
   {
      Debug.lockEnter(this, "removeTemplate", "DataModel", context.getDataModel());
      synchronized (context.getDataModel())
      {
         // This overload checks the id map directly; getEnvelope(Short) then fetches the envelope
         // to remove.
         if (!templateByIDMap.containsKey(id))
         {
            Debug.error("TemplateRegistry: Attempt to remove non-existant template #" + id.shortValue());
         }
         else
         {
            removeTemplateByEnvelope(getEnvelope(id));
         }
      }
      Debug.lockLeave(this, "removeTemplate", "DataModel", context.getDataModel());
   }
   /**
    * remove this template
    */
   public void removeTemplate(RegisteredTemplate temp)
   {
      Debug.lockEnter(this, "removeTemplate", "DataModel", context.getDataModel());
      synchronized (context.getDataModel())
      {
         // The check uses the name exactly as the template reports it, while getEnvelope
         // lowercases it; for templates registered through register with a name, both forms are
         // already lowercase.
         if (!templateByNameMap.containsKey(temp.getName()))
         {
            Debug.error("TemplateRegistry: Attempt to remove non-existant template: " + temp.getName());
         }
         else
         {
            removeTemplateByEnvelope(getEnvelope(temp.getName()));
         }
      }
      Debug.lockLeave(this, "removeTemplate", "DataModel", context.getDataModel());
   }
   /**
    * Remove this template
    */
   private void removeTemplateByEnvelope(RegisteredTemplateEnvelope env)
   {
      // A null envelope is only logged and ignored, so callers can pass a lookup result without
      // checking it.
      if (env == null)
      {
         Debug.error("TemplateRegistry: attempt to remove non-existant template");
         return;
      }

      // The event is built before the maps change, with add=false, and carries the name, id and
      // template being removed.
      TemplateRegistrationEvent templateRegistrationEvent =
               new TemplateRegistrationEvent(context, false, env.getName(), env.getID(), env.getTemplate());
      // A miss in either map is only logged, and the removal event is still fired.
      if (templateByIDMap.remove(env.getID()) == null)
         Debug.message(this, "removeTemplateByEnvelope", "envelope not removed from templateByID: " + env);
      if (templateByNameMap.remove(env.getName()) == null)
         Debug.message(this, "removeTemplateByEnvelope", "envelope not removed from templateByName: " + env);

      // Removals always go out, while register broadcasts additions only for generated ids.
      fireTemplateRegistrationEvent(templateRegistrationEvent);
      env = null;
   }
   /**
    * Get the template based on the name of the class.
    */
   public RegisteredTemplate getTemplate(String name)
   {
      Debug.lockEnter(this, "getTemplate", "DataModel", context.getDataModel());
      // The return happens inside the synchronized block, so lockLeave sits in finally to run on
      // every exit.
      try
      {
      synchronized (context.getDataModel())
      {
         // A null name or an unknown name yields null.
         RegisteredTemplateEnvelope temp = getEnvelope(name);
         return temp == null ? null : temp.getTemplate();
      }
      } finally {
         Debug.lockLeave(this, "getTemplate", "DataModel", context.getDataModel());
      }
   }
   /**
    * Get the template based on the id.
    */
   public RegisteredTemplate getTemplate(Short id)
   {
      Debug.lockEnter(this, "getTemplate", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         // The id lookup is exact; a null or unknown id yields null.
         RegisteredTemplateEnvelope temp = getEnvelope(id);
         return temp == null ? null : temp.getTemplate();
      }
      } finally {
         Debug.lockLeave(this, "getTemplate", "DataModel", context.getDataModel());
      }
   }

   public boolean isEmpty()
   {
      Debug.lockEnter(this, "isEmpty", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         // Answers from the name map alone.
         return templateByNameMap.isEmpty();
      }
      } finally {
         Debug.lockLeave(this, "isEmpty", "DataModel", context.getDataModel());
      }
   }

   public void clear()
   {
      Debug.lockEnter(this, "clear", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         // Clearing fires no removal events and does not reset templateID, so ids generated after
         // a clear continue from the old counter value.
         templateByNameMap.clear();
         templateByIDMap.clear();
      }
      } finally {
         Debug.lockLeave(this, "clear", "DataModel", context.getDataModel());
      }
   }
   public boolean contains(RegisteredTemplate template)
   {
      Debug.lockEnter(this, "contains", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         // A null template or null name answers false; otherwise the name is lowercased before
         // lookup, matching how names are stored.
         return (template == null || template.getName() == null) ? false : templateByNameMap.containsKey(template.getName().toLowerCase());
      }
      } finally {
         Debug.lockLeave(this, "contains", "DataModel", context.getDataModel());
      }
   }
   public boolean contains(String name)
   {
      Debug.lockEnter(this, "contains", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         return name == null ? false : templateByNameMap.containsKey(name.toLowerCase());
      }
      } finally {
         Debug.lockLeave(this, "contains", "DataModel", context.getDataModel());
      }
   }
   public boolean contains(Short id)
   {
      Debug.lockEnter(this, "contains", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         return id == null ? false : templateByIDMap.containsKey(id);
      }
      } finally {
         Debug.lockLeave(this, "contains", "DataModel", context.getDataModel());
      }
   }
   public int size()
   {
      Debug.lockEnter(this, "size", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         return templateByNameMap.size();
      }
      } finally {
         Debug.lockLeave(this, "size", "DataModel", context.getDataModel());
      }
   }
   
   

   /**
    * get the TemplateRegistryEnvelope Class
    */
   private RegisteredTemplateEnvelope getEnvelope(String name)
   {
      // All name lookups lowercase the key, so "Pen", "PEN" and "pen" find the same envelope.
      return name == null ? null : (RegisteredTemplateEnvelope)templateByNameMap.get(name.toLowerCase());
   }
   private RegisteredTemplateEnvelope getEnvelope(Short id)
   {
      return id == null ? null : (RegisteredTemplateEnvelope)templateByIDMap.get(id);
   }
   /**
    * register a new template or returns a template that has previously
    * been registered;
    */
   private RegisteredTemplate register(RegisteredTemplate template, String name, Short id)
   {
      Debug.lockEnter(this, "register", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         // An already registered name wins: the existing template is returned and the argument is
         // ignored, with no name or id set on it. contains(null) is false, so a null name always
         // goes on.
         if (contains(name))
         {
            //The HashMap already has this object defined
            // - return this object
            return getTemplate(name);
         }

         // With a null name the template keeps its current name, and that name is used unchanged
         // as the map key below.
         if (name != null)
         {
            template.setName(name.toLowerCase());
         }
         boolean defined = false;
         //If and ID is not specified,
         // generate one based on the order it arrives
         Short localID = id;
         // Only a generated id marks the registration as defined, which later decides the
         // broadcast. For example, with templateID at 7, localID becomes 7 and the counter becomes
         // 8.
         if (id == null)
         {
            localID = new Short(templateID++);
            defined = true;
         }

         // The envelope constructor writes localID and the name back into the template through
         // setRegisteredID and setName, so the template knows its key before it is stored.
         RegisteredTemplateEnvelope envelope = new RegisteredTemplateEnvelope(template, template.getName(), localID);
         
         // A clashing id rejects the registration with null before either map is changed.
         if (templateByIDMap.containsKey(localID)) 
         {
            Debug.error("TemplateRegistry - duplicate registered id (" + localID.shortValue()  
                  + ") - Template: " + template);
            return null;
         }
         templateByIDMap.put(localID, envelope);
         // Look to see if this template already defined in the name list,
         // it should not, but just in case.
         if (templateByNameMap.put(template.getName(), envelope) != null)
         {
            // When put reports an earlier entry, the new envelope is already stored under the
            // name, and only the id entry just added is taken out before null is returned. A
            // non-null name was screened by contains above, so only a null-name call reaches this
            // path.
            if (templateByIDMap.remove(localID) == null)
               Debug.message(this, "register", "localId not removed from templateByID: " + localID);
            Debug.error("TemplateRegistry - duplicate registered name (" + template.getName() 
                  + ") - Template: " + template);
            return null;
         }
         
         // The context is set only after both maps hold the entry.
         template.setContext(context);

         // Only generated ids are broadcast, so a caller that supplies an id, such as loadTemplate
         // with a non-zero id, registers silently.
         if (defined)
            sendTemplateRegistration(true, template, localID);
         
         // A template that is also an AttributeList has each RegisteredTemplate in its attribute
         // list registered as well, under that template's own name with a generated id. Templates
         // already present by name are left as they are.
         if (template instanceof AttributeList) {
            List list = ((AttributeList)template).getAttributeList();
            Iterator itr = list.iterator();
            while(itr.hasNext()) {
               Object o = itr.next();
               if (o instanceof RegisteredTemplate) {
                  RegisteredTemplate rt = (RegisteredTemplate)o;
                  registerTemplate(rt, rt.getName());
               }
            }
         }
         return template;
      }
      } finally {
         Debug.lockLeave(this, "register", "DataModel", context.getDataModel());
      }
   }

   /**
    * Replay the registered templates to the specific address
    */
   public void replayRegisteredTemplates(short clientAddress)
   {
      Debug.lockEnter(this, "replayRegisteredTemplates", "DataModel", context.getDataModel());
      synchronized (context.getDataModel())
      {
         //The default is to add the template
         TemplateRegistrationEvent tre = null;
         // Iterates the id map in HashMap order and packs every template into one event: the first
         // template builds it and each later one is appended with add=true.
         Set keys = templateByIDMap.keySet();
         Iterator itr = keys.iterator();
         while(itr.hasNext()) {
            Short id = (Short)itr.next();
            RegisteredTemplate template = getTemplate(id);
            if (tre == null)
               tre = new TemplateRegistrationEvent(context, true, template.getName(), id, template);
            else
               tre.add(true, template.getName(), id, template);
         }
         // The event goes only to the given address and not through fireTemplateRegistrationEvent,
         // so local listeners are not told. An empty registry sends nothing and only logs a
         // message.
         if (tre != null)
            sendTemplateRegistrationEvent(tre, clientAddress);
         else
            Debug.message(this, "replayRegisteredTemplates", "Did not send to: " 
                  + clientAddress + ", " + tre);
      }
      Debug.lockLeave(this, "replayRegisteredTemplates", "DataModel", context.getDataModel());
   }
   
   //========================================================================
   // ObjectStream Factories
   //========================================================================
   static Class whiteboardContextClass;
   /**
    * Class objects behind the cached signatures, filled lazily by the constructor;
    * whiteboardContextClass, declared just above, is shared by all three signature arrays.
    */
   static Class wbInputStreamClass;
   static Class progressUpdateClass;
   static Class wbElementClass;

   public RegisteredTemplate templateLocator(DataInputStream istr)
   {
      Debug.lockEnter(this, "templateLocator", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         Short id = null;
         try
         {
            // Consumes one short from the stream as the template id; on an IOException the stack
            // is dumped, the exception logged and null returned.
            id = new Short(WBUtils.readShort(istr, "Temp reg locate id"));
         } catch (IOException ioe)
         {
            Thread.currentThread().dumpStack();
            Debug.exception(this, "TemplateLocator", ioe, true, ", for templateId: " + id);
            return null;
         }
         // The lookup goes through the context's registry; an unknown id logs an error and dumps
         // the stack but still returns null.
         RegisteredTemplate retObject = context.getTemplateRegistry().getTemplate(id);
         if (retObject == null)
         {
            Debug.error(this, "templateLocator", "Cannot locate unknown template - ID=" + id);
            Thread.currentThread().dumpStack();
         }
         return retObject;
      }
      } finally {
         Debug.lockLeave(this, "templateLocator", "DataModel", context.getDataModel());
      }
   }

   public RegisteredTemplate templateFactory(String name, WBElement element, ProgressUpdate update)
   {
      Debug.lockEnter(this, "templateFactory", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         // The owner is found by name; an owner that is not a UniqueObjectID, including a null
         // owner, returns null without building anything.
         RegisteredTemplate owner = templateLocator(name);
         if (!(owner instanceof UniqueObjectID))
            return null;
         RegisteredTemplate retObject = null;
         try
         {
            // The owner's class must offer a public (WhiteboardContext, WBElement, ProgressUpdate)
            // constructor, and the new instance is linked back to its owner with setTemplate. Any
            // reflection failure is logged and null is returned.
            Constructor con = owner.getClass().getConstructor(elementSignature);
            retObject = (RegisteredTemplate)con.newInstance(
                  new Object[]
                  {  context, element, update});
            retObject.setTemplate(owner);
         } catch (Exception e)
         {
            Debug.exception(this, "templateFactory", e, true);
         }

         return retObject;
      }
      } finally {
         Debug.lockLeave(this, "templateFactory", "DataModel", context.getDataModel());
      }
   }

   public RegisteredTemplate templateFactory(DataInputStream istr)
   {
      Debug.lockEnter(this, "templateFactory", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         // The id is read first, so the stream must be positioned at a template id; the same
         // stream is then handed to the owner class's constructor.
         RegisteredTemplate owner = templateLocator(istr);
         RegisteredTemplate retObject = null;
         if (owner != null)
         {
            try
            {
               // Reflection accepts istr for the WBInputStream parameter only if it is an instance
               // of that class. When it is not, or the constructor is missing, the exception is
               // logged with the owner's name and id and null is returned.
               Constructor con = owner.getClass().getConstructor(streamSignature);
               retObject = (RegisteredTemplate)con.newInstance(
                     new Object[]
                     {  context, istr});
               retObject.setTemplate(owner);
            } catch (Exception e)
            {
               Debug.exception(this, "templateFactory", e, true, owner.getName() + "("
                        + owner.getRegisteredID() + ") does not have a StreamSignature");
            }
         }
         return retObject;
      } 
      } finally {
         Debug.lockLeave(this, "templateFactory", "DataModel", context.getDataModel());
      }
   }

   public RegisteredTemplate templateFactory(String name)
   {
      Debug.lockEnter(this, "templateFactory", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      { RegisteredTemplate owner = templateLocator(name);
         RegisteredTemplate retObject = null;
         try
         {
            // Builds a fresh instance of the owner's class through its (WhiteboardContext)
            // constructor and ties it to the owner. Failures, including an unknown name that
            // leaves owner null, are caught, logged and give null.
            Constructor con = owner.getClass().getConstructor(contextSignature);
            retObject = (RegisteredTemplate)con.newInstance(new Object[]{context});
            retObject.setTemplate(owner);
         } catch (Exception e)
         {
            Debug.exception(this, "templateFactory", e, true);
         }

         return retObject;
      }
      } finally {
         Debug.lockLeave(this, "templateFactory", "DataModel", context.getDataModel());
      }
   }

   public RegisteredTemplate templateLocator(String name)
   {
      Debug.lockEnter(this, "templateLocator", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         // An unknown name dumps the stack and logs an error, then returns null to the caller.
         RegisteredTemplate retObject = context.getTemplateRegistry().getTemplate(name);
         if (retObject == null)
         {
            Thread.currentThread().dumpStack();
            Debug.error("TemplateLocator: Cannot locate unknown template - name=" + name);
         }
         return retObject;
      }
      } finally {
         Debug.lockLeave(this, "templateLocator", "DataModel", context.getDataModel());
      }
   }

   public void addTemplateRegistrationListener(TemplateRegistrationListener l) throws TooManyListenersException
   {
      Debug.lockEnter(this, "addTemplateRegistrationListener", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         // Adding a listener already present, as judged by its equals, throws
         // TooManyListenersException instead of adding it twice.
         if (templateRegistrationListeners.contains(l))
            throw new TooManyListenersException("addTemplateRegistrationListener");
         templateRegistrationListeners.add(l);
      }
      } finally {
         Debug.lockLeave(this, "addTemplateRegistrationListener", "DataModel", context.getDataModel());
      }
   }

   public void removeTemplateRegistrationListener(TemplateRegistrationListener l)
   {
      Debug.lockEnter(this, "removeTemplateRegistrationListener", "DataModel", context.getDataModel());
      synchronized (context.getDataModel())
      {
         // Removing a listener that is not present does nothing.
         templateRegistrationListeners.remove(l);
      }
      Debug.lockLeave(this, "removeTemplateRegistrationListener", "DataModel", context.getDataModel());
   }

   public void sendTemplateRegistration(boolean add, RegisteredTemplate temp, Short localID)
   {
      Debug.lockEnter(this, "sendTemplateRegistration", "DataModel", context.getDataModel());
      synchronized (context.getDataModel())
      {
         // register calls this with add=true for each generated id; the event goes to peers first
         // and then to local listeners.
         TemplateRegistrationEvent tre = new TemplateRegistrationEvent(context, add, temp.getName(), localID, temp);
         fireTemplateRegistrationEvent(tre);
      }
      Debug.lockLeave(this, "sendTemplateRegistration", "DataModel", context.getDataModel());
   }

   private void fireTemplateRegistrationEvent(TemplateRegistrationEvent tre)
   {
      // Without a client list nothing is sent, and local listeners are not told either.
      if (context.getClientList() == null) return;
      short myAddress = context.getClientList().getMyAddress();
      // A client sends only to the server; otherwise the event goes to every client in the list
      // except this one's own address.
      if (context.isClient()) {
         sendTemplateRegistrationEvent(tre, JinxAddress.SERVER_ADDRESS);
      } else {
         Iterator iter = context.getClientList().iterator();
         while( iter.hasNext() ) {
            ClientInfo clientInfo = (ClientInfo) iter.next();
            if (clientInfo.getAddress() != myAddress)
               sendTemplateRegistrationEvent(tre, clientInfo.getAddress());
         }
      }

      //send it to any listeners that may be interested
      Iterator itr = templateRegistrationListeners.iterator();
      // Listeners run after the network sends, on the caller's thread; every caller of this method
      // holds the data model monitor.
      while (itr.hasNext())
      {
         ((TemplateRegistrationListener)itr.next()).onTemplateRegistration(tre);
      }
   }

   private void sendTemplateRegistrationEvent(TemplateRegistrationEvent tre, short clientAddress)
   {
      // With no data processor, or with the context offline, nothing is handed over;
      // replayRegisteredTemplates can send the full set to a client later.
      if (context.getDataProcessor() != null && context.isOnline())
      {
         (context.getDataProcessor()).sendDirective((byte)1, tre, clientAddress);
      }
   }

   public String toString()
   {
      Debug.lockEnter(this, "toString", "DataModel", context.getDataModel());
      try
      {
      synchronized (context.getDataModel())
      {
         StringBuffer buf = new StringBuffer();

         // Writes one line per id entry, giving the envelope's name and the id the template itself
         // reports.
         buf.append("TemplateRegistry: " + templateByIDMap.size() + " Elements " 
                  + "(online=" + context.isOnline() + ")\n");
         Set keys = templateByIDMap.keySet();
         Iterator itr = keys.iterator();
         while(itr.hasNext())
         {
            Short id = (Short)itr.next();
            RegisteredTemplateEnvelope temp = (RegisteredTemplateEnvelope)templateByIDMap.get(id);
            buf.append("  " + id.shortValue() + "  " + temp.getName() 
                     + ", id: " + temp.getTemplate().getRegisteredID() + "\n");
         }
         return buf.toString();
      }
      } finally {
         Debug.lockLeave(this, "toString", "DataModel", context.getDataModel());
      }
   }

   /**
    * Pairs a template with the name and id it is stored under; constructing one overwrites the
    * template's own name and registered id with these values.
    */
   public class RegisteredTemplateEnvelope
   {
      private RegisteredTemplate temp;
      private Short registeredID; 
      private String registeredName;
   
      public RegisteredTemplateEnvelope(RegisteredTemplate template, String tempName, Short id)
      {
         this.temp = template;
         this.registeredName = tempName;
         this.registeredID = id;
         this.temp.setRegisteredID(id);
         this.temp.setName(tempName);
      }
      public String toString()
      {
         return "Envelope: registeredName: " + registeredName + ", id: " + registeredID + ", template: " + temp;
      }
   
      public RegisteredTemplate getTemplate()
      {
         return temp;
      }
   
      public Short getID()
      {
         return registeredID;
      }
      public String getName()
      {
         return registeredName;
      }
      public String getClassName()
      {
         // Reports the runtime class of the wrapped template.
         return temp.getClass().getName();
      }
   }
   /**
    * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the constructor's
    * signature setup needs no checked exception handling.
    */
   static Class loadClassForName(String className)
   {
      try
      {
         return Class.forName(className);
      } catch (ClassNotFoundException ex)
      {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
