package com.dormelio.stubs.server;

import com.dormelio.groupware.recorder.RecorderProtocol;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the server side of the Recorder module (see {@link RecorderProtocol}) in the
 * stand-in session server: recording on and off follows the shared property
 * "recorder.enabled" (the recorder member at address 1 joins and leaves with it), and
 * CLEAR_RECORDING on the "recorder" channel empties the recording; when that fails, or the
 * server records nothing, the sender gets CLEAR_ERROR.
 */
class RecorderAnswers
{
	/** The server. */
	private final SessionServer server;

	/** The file the session is recorded into, or null. */
	private final File file;

	/** The server's shared properties. */
	private final SharedProperties properties;

	/** The server's channel ids (Byte) by name. */
	private final Map channels;

	/**
	 * Creates the recorder's answers of a server.
	 *
	 * @param server     the server
	 * @param file       the file the session is recorded into, or null
	 * @param properties the server's shared properties
	 * @param channels   the server's channel ids by name
	 */
	RecorderAnswers(SessionServer server, File file, SharedProperties properties, Map channels)
	{
		this.server = server;
		this.file = file;
		this.properties = properties;
		this.channels = channels;
	}

	/**
	 * The server starts recording when it has a file: "recorder.enabled" says so to everyone
	 * who joins.
	 */
	void started()
	{
		if (file != null && properties.get(RecorderProtocol.ENABLED_PROPERTY) != null) {
			properties.setValue(RecorderProtocol.ENABLED_PROPERTY, (short) 0, Boolean.TRUE);
		}
	}

	/**
	 * Values a member has set: a new "recorder.enabled" switches the recording on or off.
	 *
	 * @param set the {@link SharedProperties.Value}s stored
	 */
	void propertiesSet(List set) throws Exception
	{
		SharedProperties.Definition d = properties.get(RecorderProtocol.ENABLED_PROPERTY);

		for (Iterator i = set.iterator(); d != null && i.hasNext();) {
			SharedProperties.Value v = (SharedProperties.Value) i.next();

			if (v.id == d.id) {
				server.setRecording(Boolean.TRUE.equals(v.value));
			}
		}
	}

	/**
	 * Data a member sent to the server: CLEAR_RECORDING on the recorder channel is answered.
	 *
	 * @param from the member
	 * @param msg  the message; the caller disposes of it
	 */
	void onData(Member from, MessageEvent msg)
	{
		Byte id = (Byte) channels.get(RecorderProtocol.CHANNEL);

		if (id == null || id.byteValue() != msg.getChannel() ||
		    msg.getCommand() != RecorderProtocol.CLEAR_RECORDING) {
			return;
		}
		try {
			clear();
		} catch (Exception ex) {
			Debug.exception(this, "onData", ex, false);
			from.deliver(MessageEvent.getInstance(this, JinxAddress.SERVER_ADDRESS, from.address, from.group,
			                                      RecorderProtocol.PRIORITY, id.byteValue(),
			                                      RecorderProtocol.CLEAR_ERROR, new byte[0]));
		}
	}

	/**
	 * Empties the recording: the recorder leaves, the file is written afresh with nothing in
	 * it (VCRFile then deletes it), and the recorder comes back if "recorder.enabled" is set,
	 * starting a new recording.
	 */
	private void clear() throws Exception
	{
		if (file == null) {
			throw new IllegalStateException("The session is not recorded.");
		}
		server.setRecording(false);

		VCRFile vcr = new VCRFile(file);

		vcr.open('w');
		vcr.close();
		server.setRecording(Boolean.TRUE.equals(
				properties.getValue(RecorderProtocol.ENABLED_PROPERTY, (short) 0)));
	}
}
