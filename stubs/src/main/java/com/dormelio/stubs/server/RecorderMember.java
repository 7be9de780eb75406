package com.dormelio.stubs.server;

import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;

import java.io.IOException;

/**
 * The recorder of a session: the member at address 1 named " recorder". What it receives is
 * written into a {@link VCRFile}, which the Player module plays back.
 */
class RecorderMember extends Member
{
	/** The recording, open for writing. */
	private final VCRFile vcr;

	/**
	 * Creates the recorder over a recording open for writing.
	 *
	 * @param vcr the recording
	 */
	RecorderMember(VCRFile vcr)
	{
		super(JinxAddress.RECORDER_ADDRESS, VCRFile.USERNAME);
		this.vcr = vcr;
	}

	/**
	 * The recorder receives what is broadcast on every channel.
	 */
	boolean isOn(byte chnl)
	{
		return true;
	}

	/**
	 * Writes a message into the recording.
	 */
	void deliver(MessageEvent msg)
	{
		try {
			vcr.writeMessage(msg);
		} catch (IOException ex) {
			Debug.exception(this, "deliver", ex, true);
		} finally {
			msg.dispose();
		}
	}

	/**
	 * Ends the recording with a disconnect marker and closes the file.
	 */
	void hangup()
	{
		try {
			vcr.writeMarker(VCRFile.VCR_DISCONNECT);
		} catch (IOException ex) {
			Debug.exception(this, "hangup", ex, true);
		}
		vcr.close();
	}
}
