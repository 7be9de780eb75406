package com.dormelio.groupware.participant.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dormelio.groupware.ParticipantInfoColumn;
import com.dormelio.groupware.PropertyInfoColumn;
import com.dormelio.groupware.participant.ParticipantProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.junit.Before;
import org.junit.Test;

/**
 * The participant list's table model follows the session's client list: members and groups, the
 * columns the modules add, and the selection across changes.
 */
public class ParticipantTableModelTest
{
	/** A client list changed the way the session's control messages change it. */
	static class SessionList extends ClientList
	{
		ClientManager manager()
		{
			return getManager();
		}
	}

	private SessionList list;
	private ClientManager mgr;
	private ParticipantTableModel model;

	@Before
	public void setUp()
	{
		list = new SessionList();
		mgr = list.manager();
		model = new ParticipantTableModel();
		model.addColumn(new NameInfoColumn(), 0);
		model.setClientList(list);
	}

	/** Client list events reach the model from the network thread; rows change on the event thread. */
	private static void settle() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	private List<String> names()
	{
		List<String> out = new ArrayList<String>();

		for (int r = 0; r < model.getRowCount(); r++)
		{
			out.add(String.valueOf(model.getValueAt(r, 0)));
		}
		return out;
	}

	@Test
	public void membersJoiningAndLeavingShowInTheList() throws Exception
	{
		mgr.clientAdd("bob", "Bob", (short) 3, (short) 0);
		mgr.clientAdd("ann", "Ann", (short) 2, (short) 0);
		settle();
		assertEquals(List.of("Ann", "Bob"), names());
		assertSame(list.get((short) 3), model.getClient(1));

		mgr.clientRemove((short) 2);
		settle();
		assertEquals(List.of("Bob"), names());
	}

	@Test
	public void groupsFollowTheUngroupedMembersEachWithItsOwnMembers() throws Exception
	{
		// Groups are listed by name, not by id.
		mgr.groupCreate((short) 4, "Room B", false);
		mgr.groupCreate((short) 5, "Room A", false);
		mgr.clientAdd("cy", "Cy", (short) 4, (short) 4);
		mgr.clientAdd("ann", "Ann", (short) 2, (short) 0);
		mgr.clientAdd("bob", "Bob", (short) 3, (short) 0);
		mgr.groupJoin((short) 5, (short) 3);
		settle();

		assertEquals(List.of("Ann", "Room A", "Bob", "Room B", "Cy"), names());
		assertTrue(model.getClientOrGroup(1) instanceof ClientGroup);
		// A group row, and the row after the last one, hold no client: the renderer closes a
		// group's member list there.
		assertNull(model.getClient(1));
		assertNull(model.getClient(5));

		mgr.groupDelete((short) 5);
		settle();
		assertEquals(List.of("Ann", "Bob", "Room B", "Cy"), names());
	}

	@Test
	public void columnsAreNumberedByPositionAndRepaintOnTheirProperties() throws Exception
	{
		PropertyInfoColumn hands = new PropertyInfoColumn("Hand", null, "hand.raised", Boolean.class, 20);
		ParticipantInfoColumn last = new PropertyInfoColumn("Mic", null, "audio.talking", Boolean.class, 20);
		final List<TableModelEvent> updates = new ArrayList<TableModelEvent>();

		// Out-of-range positions are clamped; later columns move down when one is removed.
		assertEquals(1, model.addColumn(hands, 7));
		assertEquals(0, model.addColumn(last, -3));
		assertEquals("Hand", model.getColumnName(2));
		model.removeColumn(last);
		assertEquals(2, model.getColumnCount());
		assertEquals("Hand", model.getColumnName(1));

		mgr.clientAdd("ann", "Ann", (short) 2, (short) 0);
		settle();
		model.addTableModelListener(e -> updates.add(e));

		// The name column shows the away state, so a change of it repaints the rows.
		list.get((short) 2).setProperty(ParticipantProtocol.AWAY_PROPERTY, Boolean.TRUE);
		list.get((short) 2).setProperty("hand.raised", Boolean.TRUE);
		list.get((short) 2).setProperty("audio.talking", Boolean.TRUE);
		settle();
		assertEquals(2, updates.size());
		assertEquals(TableModelEvent.UPDATE, updates.get(0).getType());
		assertEquals(0, updates.get(0).getFirstRow());
		assertEquals(Boolean.TRUE, model.getValueAt(0, 1));
	}

	@Test
	public void selectionStaysOnTheSameMembersWhenRowsMove() throws Exception
	{
		DefaultListSelectionModel sel = new DefaultListSelectionModel();

		model.setSelectionModel(sel);
		mgr.clientAdd("cy", "Cy", (short) 4, (short) 0);
		mgr.clientAdd("bob", "Bob", (short) 3, (short) 0);
		settle();
		sel.setSelectionInterval(1, 1);

		mgr.clientAdd("ann", "Ann", (short) 2, (short) 0);
		settle();
		assertEquals(List.of("Ann", "Bob", "Cy"), names());
		assertTrue(sel.isSelectedIndex(2) && !sel.isSelectedIndex(1) && !sel.isSelectedIndex(0));
	}
}
