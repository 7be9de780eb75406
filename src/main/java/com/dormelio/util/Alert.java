package com.dormelio.util;

import java.util.Iterator;
import java.util.LinkedList;

import java.awt.Toolkit;

/**
 * This class allows additional actions to occur when the alert beep sounds
 * from elsewhere in the program.  You can add a method of beeping and
 * unlike java.awt.Toolkit this beep can be prevented so that other beep
 * hooks will not be allowed to beep.  Methods must be added in a LIFO
 * order and the original java.awt.Toolkit method is in the list and can
 * be the target of callNext().
 */
public class Alert
{
   /**
    * Created eagerly with the Toolkit handler already installed.
    */
   private static Alert instance = new Alert();

   private LinkedList beepHandlers = new LinkedList();


   /**
    * Instantiates a new manager for playing the alert beep.
    */
   private Alert()
   {
      // The Toolkit beep goes in first and every hook is added in front of it, so it stays at the
      // tail and is the last target reachable by callNext().
      beepHandlers.add(new Runnable()
         {
            public void run()
            {
               Toolkit.getDefaultToolkit().beep();
            }
         });
   }


   /**
    * Makes a beep.
    */
   public void beep()
   {
      // Only the newest hook runs. Older handlers run only if that hook passes control on through
      // callNext().
      Runnable playBeep = (Runnable)beepHandlers.getFirst();
      try
      {
         playBeep.run();
      }
      catch(Throwable t)
      {
         Debug.exception(this, "beep", t, true);
      }
   }


   /**
    * Adds a hook that will be put in front of the one currently assigned by
    * the framework.
    *
    * @param play the beep action to add.
    *
    * @throws IllegalArgumentException if the play action is already installed.
    */
   public void addBeepHook(Runnable play)
   {
      // contains() compares with equals(), while removeBeepHook and callNext match by identity.
      if (beepHandlers.contains(play))
         throw new IllegalArgumentException(
            "Cannot add 2 instances of the same beep hook.");
      beepHandlers.addFirst(play);
   }


   /**
    * Removes the specified hook.
    *
    * @param play the beep action to remove.
    */
   public void removeBeepHook(Runnable play)
   {
      Iterator i = beepHandlers.iterator();
      while(i.hasNext())
      {
         Runnable r = (Runnable)i.next();
         if (r == play)
         {
            i.remove();
            break;
         }
      }
   }


   /**
    * Causes the alert to call the next installed beep method.
    *
    * @param play the beep action to call the next action after.
    */
   public void callNext(Runnable play)
   {
      Iterator i = beepHandlers.iterator();
      while(i.hasNext())
      {
         Runnable r = (Runnable)i.next();
         if (r == play)
         {
            // If play is the last handler, or is not installed at all, nothing runs.
            if (i.hasNext())
            {
               Runnable next = (Runnable)i.next();
               try
               {
                  next.run();
               }
               catch(Throwable t)
               {
                  Debug.exception(this, "callNext", t, true);
               }
            }
            break;
         }
      }
   }


   /**
    * Gets the instance of the application alert object.
    *
    * @return the alert instance.
    */
   public static Alert getInstance()
   {
      return(instance);
   }
}
