/*
 * Shows in a label how long until, or since, a start time that arrives over a channel.
 * onChannelData reads a long offset and adds it to the client's connected-millis clock to fix
 * startTime. On the first data it schedules the timer every 5 seconds and also runs the action at
 * once via Debug.swingInvokeLater. The action turns the gap into whole hours and minutes, picks a
 * "beginsIn" or "inSessionFor" key by its sign, and has showTime build the wording.
 * channelStateChanged cancels the timer and blanks the label.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.starttime.StartTimeProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;

import java.awt.BorderLayout;
import java.io.DataInputStream;

import javax.swing.JLabel;

public class StartTimeBean extends ApplicationBean implements ChannelListener, ChannelDataListener
{

   private I18n i18n = new I18n(this);

   /**
    * Start moment on the client's connected-millis clock, 0 until data arrives; onChannelData
    * writes it and the timer action reads it.
    */
   private volatile long startTime = 0L;

   private volatile LightweightTimer timer = null;

   private Runnable action = null;


   JLabel label = new JLabel();

   BorderLayout layout = new BorderLayout();

   public StartTimeBean()
   {
      try
      {
         jbInit();
      }
      catch (Exception e)
      {
         Debug.exception(this, "StartTimeBean", e, true);
      }

      /** run regularly to update the label */
      action = new Runnable()
      {
         // Last hours and minutes shown; starting at -1 makes the first run always set the text.
         long prev_h = -1L, prev_m = -1L;

         public void run()
         {
            // A negative delta means the start still lies ahead.
            long delta = ((getClient().getConnectedMillis() - startTime));

            /* strip away seconds */
            long m = Math.abs(delta / 60000L);

            // Example: delta = -5,430,000 ms gives m = 90, then h = 1 and m = 30, shown with the
            // "beginsIn" key.
            long h = m / 60;
            m -= h * 60;

            // Ticks come every 5 seconds, but the text changes only when the hour or minute count
            // changes.
            if (h == prev_h && m == prev_m)
               return;

            String key;
            // A delta between -60000 and 0 gives h = m = 0 yet still selects "beginsIn".
            if (delta < 0)
            {
               key = "beginsIn";
            }
            else
            {
               key = "inSessionFor";
            }


            label.setText(i18n.getString("StartTimeBean." + key,
                  showTime(h, m)));


            prev_h = h;
            prev_m = m;

         }
      };

      timer = new LightweightTimer((byte) 2, action);
   }

   public void setClient(Client theClient)
   {
      setClient(theClient, new StartTimeProtocol(), this, this, null);
   }


   /** cancels the timer and clears the label when the channel closes.
    */
   public void channelStateChanged(ChannelEvent event)
   {
      if (event.getState() == 2)
      {
         if (timer != null)
            timer.cancel();

         Debug.swingInvokeLater(new Runnable()
         {
            public void run()
            {
               label.setText("");
            }
         });
      }

   }

   /**
    * reads the offset to the start time and starts the timer running.
    */
   public void onChannelData(ChannelDataEvent event)
   {
      DataInputStream str = null;

      try
      {
         str = event.read();
         long delta = str.readLong();

         // The offset counts from the current clock value, so startTime stays fixed while
         // getConnectedMillis keeps advancing.
         startTime = client.getConnectedMillis() + delta;
      }
      catch (Exception ex)
      {
         Debug
               .exception(this, "onChannelData", ex, false);

         // Returning here skips the scheduling below, so unreadable data leaves the timer as it
         // was.
         return;
      }
      finally
      {
         if (str != null)
         {
            try
            {
               str.close();
            }
            catch (Throwable th)
            {
            }
         }
      }

      // Later data only moves startTime, and the running timer uses the new value on its next
      // tick.
      if (!timer.isScheduled())
      {
         timer.scheduleEvery(5000L);
         Debug.swingInvokeLater(action);
      }
   }

   /** builds a localized description of the given hours and minutes */
   private String showTime(long h, long m)
   {
      final Integer hrs = new Integer((int)h);
      final Integer min = new Integer((int)m);

      String time;

      // Above one hour the keys take the hour count; at exactly one hour they do not. For example,
      // h = 2 and m = 1 selects "hoursMinute" with hrs only.
      if(h>1)
      {
         switch((int)m)
         {
            case 0:
               time = i18n.getString("StartTimeBean.hours",hrs);
               break;
            case 1:
               time = i18n.getString("StartTimeBean.hoursMinute",hrs);
               break;
            default:
               time = i18n.getString("StartTimeBean.hoursMinutes",hrs,min);
               break;
         }
      }
      else if(h>0 )
      {
         switch((int)m)
         {
            case 0:
               time = i18n.getString("StartTimeBean.hour");
               break;
            case 1:
               time = i18n.getString("StartTimeBean.hourMinute");
               break;
            default:
               time = i18n.getString("StartTimeBean.hourMinutes",min);
               break;
         }
      }
      else if(m>1)
      {
         time = i18n.getString("StartTimeBean.minutes",min);
      }
      else if(m>0)
      {
         time = i18n.getString("StartTimeBean.minute");
      }
      else
      {
         // Both counts are zero, so less than a full minute remains or has passed.
         time = i18n.getString("StartTimeBean.subMinute");
      }

      return time;
   }

   /**
    * Initializes the bean by laying out the components and adding them to the
    * bean container.
    */
   private void jbInit() throws Exception
   {
      label.setText("");
      this.setLayout(layout);
      this.add(label, BorderLayout.CENTER);
   }
}
