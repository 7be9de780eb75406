package com.dormelio.groupware;

import com.dormelio.compatibility.CDialog;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.imps.Imps;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Resizable dialog to log events (like packet traffic) to the screen to
 * dynamically trace what's going on inside the Playback Player.
 *
 * <p>This can be enabled on an operation-by-operation basis by calling the
 * class method <code>EventLogDialog.logEvent()</code>, with a string of text
 * to be added to the log. Events will be timestamped with the current time
 * reported by the Playback Player when that API is available, otherwise with
 * the system time.</p>
 *
 * <p>The dialog will be shown automatically when <code>logEvent</code> is
 * first called.</p>
 */
public class EventLogDialog extends CDialog 
{
	/** The single dialog instance, created on first use. */
	private static volatile EventLogDialog dialog = null;

	/** Parent frame for the dialog. */
	private static Frame frame = null;

	/**
	* The name of the dialog title, which will be
	* preceded by "Event Log - " to change the
	* generic title to a more specific one.
	*/
	private static String title = "Untitled";

	/** Date formatter for "dd HH:mm:ss.SSS" display. */
	private static DateFormat formatter = null;


	/**
	* This is the switch to completely disable all event logging. To completely
	* disable all logging, set this to false.
	*/
	public static boolean showEvents = true;

	/* Private dialog labels. */
	JTextArea text; 

	private PlaybackTimeAPI timeAPI = null;

	/**
	 * This class can only be instantiated on its own 
	 */
	private EventLogDialog()
	{
		// Reads the static frame and title once, so setFrame only affects the title and parent if
		// it is called before the first logEvent.
		super(frame, "Event Log - " + title, false);
		getContentPane().setLayout(new BorderLayout());
		text = new JTextArea();
		JScrollPane scGen = new JScrollPane(text,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		getContentPane().add(scGen, BorderLayout.CENTER);
		setSize(300, 300);
	
		// Looked up once per dialog; if no PlaybackTimeAPI is found here, system time is used for
		// the rest of the run.
		timeAPI = (PlaybackTimeAPI)Imps.findBest(
			PlaybackTimeAPI.class
		);
	
		// With DO_NOTHING_ON_CLOSE below and this empty handler, the window's close control leaves
		// the dialog open.
		addWindowListener(new WindowAdapter() 
		{
			public void windowClosing(WindowEvent e) 
			{
			}
		});
	
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		validate();
	}

	/**
	 * Creates and shows the dialog through logEvent if needed, which also appends a first "Log
	 * Acquired" line.
	 */
	public static JTextArea getLog()
	{
		if(dialog == null)
			logEvent("Log Acquired\n");
		EventLogDialog current = dialog;
		return(current == null ? new JTextArea() : current.text);
	}

	/**
	 * Call before anything is logged; the constructor copies these values only once.
	 */
	public static void setFrame(Frame appFrame, String appTitle)
	{
		frame = appFrame;
		title = appTitle;
	}

	/** 
	* Appends text to the log on the event dispatch thread.
	*/
	private void loglocalEvent(final String event)
	{
		Runnable r = new Runnable() {
			public void run()
			{
				text.append(event);
			}
		};
		// Appends are queued on the event dispatch thread in call order, so logEvent may be called
		// from any thread.
		SwingUtilities.invokeLater(r);
	}

	/** 
	* Log an event (currently a String) to the Event Log window. The event will be
	* timestamped with the playback time if a PlaybackTime API is available,
	* otherwise with <code>System.currentTimeMillis()</code>.
	*/
	public static void logEvent(String event)
	{
		if(!showEvents)
			return;

		// The first call creates the dialog and shows it; later calls reuse it.
		synchronized(EventLogDialog.class)
		{
			if(dialog == null)
			{
				dialog = new EventLogDialog();
				dialog.setVisible(true);
			}
		}

		// The ": " separator marks playback time and "~ " marks system time. No newline is added,
		// so callers supply their own.
		String logString = null;
		if(dialog.timeAPI != null)
		{
			logString = decodeTime( dialog.timeAPI.getPlayingTime())+": "+ event;
		}
		else
		{
			logString = decodeTime(System.currentTimeMillis())+ "~ " + event;
		}
		dialog.loglocalEvent(logString);

	}



	/** 
	 * Turn a millisecond-based number representing time into "dd HH:mm:ss.SSS" text.
	 *
	 * @param time		The time, generally in milliseconds since 00:00:00 01/01/1970.
	 * @return				The time in "dd HH:mm:ss.SSS" text format.
	 */
	public static synchronized String decodeTime(long time) 
	{
		
		String timeString = "";
		Date date = new Date(time);
		// One formatter is created lazily and shared by all calls. The pattern shows only the day
		// of the month, so times a month apart format the same.
		if (formatter == null)
			formatter = new SimpleDateFormat("dd HH:mm:ss.SSS", Locale.US);
	
		timeString = formatter.format(date);
		return timeString;
	}

	/** 
	 * Turn a millisecond-based duration into days:HH:MM:SS.mmm text.
	 *
	 * @param time		The duration in milliseconds.
	 * @return				The time in days:HH:MM:SS.mmm text format.
	 */
	public static String decodeLocalTime(long time)
	{
		// Example: 90061001 ms gives 1 day, 1 h, 1 min, 1 s and 1 ms, shown as "1:01:01:01.001".
		// Days are not padded.
		long milliseconds, seconds, minutes, hours, days;
	
		milliseconds = time % 1000;		// 1000 ms/sec
		time /= 1000;									// 1000 ms/sec
	
		seconds = time % 60;					// 60 sec/min
		time /= 60;										// 60 sec/min
	
		minutes = time % 60;					// 60 min/hr
		time /= 60;										// 60 min/hr
	
		hours = time % 24;						// 24 hr/day
		time /= 24;										// 24 hr/day
	
		days = time;
	
		return(
			days +
			":" +
			str(hours, 2) + ":" + str(minutes, 2) + ":" + str(seconds, 2) +
			"." + str(milliseconds, 3)
		);
	}


	/**
	* Convert a number to a string at least 'digits' long.
	*
	* @param number The number to be converted to String.
	* @param digits The minimum length of the output string.
	*/
	private static String str(long number, int digits) 
	{
		// Left-pads with zeros, for example str(7, 3) gives "007". Longer values are returned
		// whole, and the pad source allows at most 14 zeros.
		String str = Long.toString(number).trim();
		if (str.length() >= digits)
			return(str);
	
		StringBuffer result = new StringBuffer(digits);
	
		// Prepend characters to output string before printing 'number'
		result.append("00000000000000".substring(0, digits - str.length()));
		result.append(str);
	
		return(result.toString());
	} 
} // end of EventLogDialog Class
