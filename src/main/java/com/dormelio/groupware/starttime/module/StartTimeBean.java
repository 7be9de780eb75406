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

public class StartTimeBean
	extends ApplicationBean
	implements ChannelListener, ChannelDataListener
{
	private I18n i18n;		// internationalized string dictionary

	/**
	 * Written on the channel data thread and read by the timer action, hence volatile.
	 */
	private volatile long startTime = 0;
	private volatile LightweightTimer timer = null;
	private Runnable action = null;
	JLabel label = new JLabel();
	BorderLayout layout = new BorderLayout();

/**
 * Instantiate a new StartTimeBean.
 */
	public StartTimeBean()
	{
		i18n = new I18n(this);

		try {
			jbInit();
		} catch (Exception e) {
			Debug.exception(this, "StartTimeBean", e, true);
		}

		this.action = new Runnable() {
			// Starting at -1 makes the first run always set the label text.
			long prev_h = -1;
			long prev_m = -1;
			boolean prev_before = false;

			public void run()
			{
				long currTime = getClient().getConnectedMillis();
				// Negative before the start time, which selects the "beginsIn" text below.
				long delta = currTime - startTime;

				// Division truncates toward zero before abs, so both sides count whole minutes.
				// Example: delta -3,725,000 ms gives -62, so m=62, then h=1 and m=2.
				long m = Math.abs(delta / 60000);
				long h = m / 60;
				m = m - h * 60;

				// The timer fires every 5 seconds, but the label changes only when the shown hour
				// or minute changes, or the start passes.
				if (h != prev_h || m != prev_m || (delta < 0) != prev_before) {
					String key;
					if (delta < 0) {
						key = "beginsIn";
					} else {
						key = "inSessionFor";
					}
					label.setText(i18n.getString("StartTimeBean." + key,
							showTime(h, m)));
					prev_h = h;
					prev_m = m;
					prev_before = delta < 0;
				}
			}
		};

		timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, this.action);
	}

/**
 * See {@link ApplicationBean#setClient setClient}.  Upon a new client being
 * set, the Start Time channel listener is defined.
 *
 * @param theClient the local client instance that can communicate with the
 * server
 */
	public void setClient(Client theClient)
	{
		super.setClient(theClient, new StartTimeProtocol(), this, this, null);
	}

/**
 * See {@link ChannelListener#channelStateChanged channelStateChanged}.
 */
	public void channelStateChanged(final ChannelEvent event)
	{
		// State 2 stops the countdown and blanks the label; the label is cleared on the Swing
		// thread.
		if (event.getState() == ChannelEvent.DOWN) {
			if (timer != null) {
				timer.cancel();
			}
			Debug.swingInvokeLater(new Runnable() {
				public void run()
				{
					label.setText("");
				}
			});
		}
	}

/**
 * See {@link ChannelDataListener#onChannelData onChannelData}.
 */
	public void onChannelData(ChannelDataEvent event)
	{
		DataInputStream data = null;

		try {
			data = event.read();

			long delta = data.readLong();
			// Stored on the connected-millis clock so the timer action compares against the same
			// clock.
			startTime = super.client.getConnectedMillis() + delta;
		} catch (Exception ex) {
			Debug.exception(this, "onChannelData", ex, false);
			// On a bad payload the previous start time and timer state are left unchanged.
			return;
		} finally {
			if (data != null) {
				try { data.close(); } catch (Throwable err) { }
			}
		}

		// Only the first message starts the 5-second schedule and refreshes once at once; later
		// messages just move startTime.
		if (!timer.isScheduled()) {
			timer.scheduleEvery(5 * 1000);
			Debug.swingInvokeLater(this.action);
		}
	}

/**
 * Make a String describing a time span of hours and minutes.
 *
 * @param h how many hours the span should cover
 * @param m how many minutes the span should cover
 *
 * @return a String that is suffixed with necessary units ("hour(s)" and
 * "minute(s)"
 */
	private String showTime(long h, long m)
	{
		/* Each combination of none, one or several hours and minutes has
		   its own translated entry. */

		Integer hrs = new Integer((int)h);
		Integer min = new Integer((int)m);
		String time;

		// Each mix of none, one or several hours and minutes has its own translated key.
		if (h > 1) {
			switch ((int)m) {
				case 0:
					time = i18n.getString("StartTimeBean.hours", hrs);
					break;
				case 1:
					time = i18n.getString("StartTimeBean.hoursMinute", hrs);
					break;
				default:
					time = i18n.getString(
							"StartTimeBean.hoursMinutes", hrs, min);
					break;
			}
		} else if (h > 0) {
			switch ((int)m) {
				case 0:
					time = i18n.getString("StartTimeBean.hour");
					break;
				case 1:
					time = i18n.getString("StartTimeBean.hourMinute");
					break;
				default:
					time = i18n.getString("StartTimeBean.hourMinutes", min);
					break;
			}
		} else if (m > 1) {
			time = i18n.getString("StartTimeBean.minutes", min);
		} else if (m > 0) {
			time = i18n.getString("StartTimeBean.minute");
		} else {
			// Under one whole minute, including exactly at the start time.
			time = i18n.getString("StartTimeBean.subMinute");
		}

		return(time);
	}

	private void jbInit()
		throws Exception
	{
		label.setText("");
		this.setLayout(layout);
		this.add(label, BorderLayout.CENTER);
	}
}
