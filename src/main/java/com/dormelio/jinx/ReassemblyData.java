package com.dormelio.jinx;

//------------------------------------------------------------------------------
/** Container class to store information about the reassembly of a stream of
  * network packets into a single application message.
  */
class ReassemblyData
{
	//---------------------------------------------------------------------------
	/** The message ID used to recognize successive frames passed in from
	  * the network layer.
	  */
	private byte				messageID = 0;

	/** The number of fragments left to go.
	  */
	private short				remaining = 0;

	/** The message event we're building up so that it can be passed to the
	  * application when it's finished.
	  */
	private MessageEvent		msg;
	
	/** Buffer to gather blocks together.
	  */
	private ProtocolBuffer		buffer;

	//---------------------------------------------------------------------------
	/** Create a new reassembly data file.
	  *
	  * @param	packet					The message received from the
	  *									network.
	  * @param id						The message ID to use. Its negation has
	  *									to match all successive received packets
	  *									until all fragments are received.
	  * @param left						The number of fragments remaining.
	  * @param chnl						The application channel ID to use.
	  * @param cmd						The command code received in the first
	  *									packet.
	  */
	public ReassemblyData (PacketEvent packet, byte id, short left,
	  byte chnl, byte cmd)
	{
		// Every continuation packet must carry the negated id of the first packet. For example, a
		// first id of 5 means continuations must carry -5.
		messageID = (byte)-id;		// stored negated
		remaining = left;
		// The copy keeps the message data independent of the first packet's own buffer.
		buffer = (ProtocolBuffer)packet.getContent().clone ();
		// The message shares buffer with this object, so payload merged in later becomes part of
		// the message.
		msg = MessageEvent.getInstance (this, packet.getSourceAddress (),
		  packet.getDestinationAddress (), packet.getGroupID (),
		  packet.getPriority (), chnl, cmd, buffer);
	} // end ReassemblyData ()

	//---------------------------------------------------------------------------
	/** Add the data contained in the network packet to our internal data
	  * buffer, and make sure it's OK to do so in the course of verifying
	  * that it's a valid continuation of the current stream of data.
	  *
	  * @param packet					The packet we're reassembling.
	  * @param id						The message ID of the current packet.
	  *									This needs to match the stored ID
	  *									to ensure it's the same stream of data.
	  * @param left						The number of fragments now remaining.
	  * @throws JinxProtocolException	Thrown if the ID doesn't match or a
	  *									fragment is missing, directing the
	  *									receiver to discard the rest of this
	  *									packet.
	  */
	public void merge (PacketEvent packet, byte id, short left)
	  throws JinxProtocolException
	{
		if (id != messageID)
		  throw new JinxProtocolException ("Incomplete packet from " + msg.getSourceAddress ()
		  	+ "(id " + messageID + ", priority " + packet.getPriority ()
		  	+ ") discarded - " + remaining + " fragments missing.\n  Received id " + id
		  	+ ", " + left + " fragments");

		// Fragments must arrive in order with the count falling by exactly one. For example, with
		// 3 remaining only left == 2 is accepted, and a duplicate or skipped fragment throws.
		if (left != remaining - 1)
		  throw new JinxProtocolException ("Incomplete packet from " + msg.getSourceAddress ()
		  	+ " discarded - expected part " + (remaining - 1)
		  	+ ", got " + left);

		// addPayload takes over the packet content's list, which leaves that packet's buffer
		// without content.
		buffer.addPayload (packet.getContent ());
		remaining = left;
	} // end merge ()

	//---------------------------------------------------------------------------
	/** Check to see if the reassembly process is complete.
	  *
	  * @return			true if all fragments have been merged in.
	  */
	public boolean isDone ()
	{
		// A first packet created with left == 0 is done at once, without any merge.
		return (remaining == 0);
	} // end isDone ()

	//---------------------------------------------------------------------------
	/** Get the message that this object has been reassembling
	  * from a stream of packets.
	  *
	  * @return			The reassembled message.
	  */
	public MessageEvent getMessage ()
	{
		return (msg);
	} // end getMessage ()
} // end ReassemblyData
