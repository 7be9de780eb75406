/*
 * Tests that the participant table shows the modules' columns only while connected. Two module
 * columns are added on the event thread, connection events are passed straight to the bean, and an
 * empty invokeAndWait lets queued changes run before the headers are read.
 */
package com.dormelio.groupware.participant.module;

import static org.junit.Assert.assertEquals;

import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionEvent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.TableColumnModel;

import org.junit.Test;

/**
 * The participant list shows the modules' columns only while the session is connected; the name
 * column is always there.
 */
public class ParticipantInfoBeanTest
{
	private ParticipantInfoBean bean;

	private List<String> headers()
	{
		// The headers are read in view order, with each view column mapped back to its model index
		// for its name.
		TableColumnModel cm = bean.tUsers.getColumnModel();
		List<String> out = new ArrayList<String>();

		for (int i = 0; i < cm.getColumnCount(); i++)
		{
			out.add(bean.tModel.getColumnName(cm.getColumn(i).getModelIndex()));
		}
		return out;
	}

	private void connection(byte action) throws Exception
	{
		// Only the action changes between calls; the other fields are the same each time.
		bean.connectionStatusChanged(new ConnectionEvent(this, (short) 2, "me", action, (byte) 0, (byte) 0, null));
	}

	@Test
	public void moduleColumnsShowWhileConnected() throws Exception
	{
		final PropertyInfoColumn hand = new PropertyInfoColumn("Hand", null, "hand.raised", Boolean.class, 20);
		final PropertyInfoColumn mic = new PropertyInfoColumn("Mic", null, "audio.talking", Boolean.class, 20);

		SwingUtilities.invokeAndWait(() -> {
			bean = new ParticipantInfoBean();
			bean.setClient(new Client());
			bean.addColumn(hand, 0);
			// Both are added at position 0, so Mic ends up before Hand.
			bean.addColumn(mic, 0);
		});
		assertEquals(List.of("Name"), headers());

		connection(ConnectionEvent.ENABLED);
		// Waits for the column changes queued on the event thread to run.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(List.of("Mic", "Hand", "Name"), headers());

		// Removing a column while connected renumbers the model columns after it.
		SwingUtilities.invokeAndWait(() -> bean.removeColumn(mic));
		assertEquals(List.of("Hand", "Name"), headers());

		connection(ConnectionEvent.DISCONNECTED);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(List.of("Name"), headers());
	}
}
