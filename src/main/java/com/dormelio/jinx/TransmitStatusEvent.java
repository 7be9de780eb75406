package com.dormelio.jinx;

import java.util.EventObject;

/** Subclass of Java event class that notifies application code that a message has finished sending.
  */
public class TransmitStatusEvent extends EventObject
{
	//---------------------------------------------------------------------------
	/** Sender priority. */
	private byte			priority;

	/** Sender of the original message. */
	private short			srcAddr;

	/** Destination message was sent to. */
	private short			dstAddr;

	/** Channel we were sending the message on, defined by the application. */
	private byte			channel;

	/** Generic context data supplied by the application with the original message. */
	private Object			context;

	/** Set once the transmission is known to be complete. */
	private boolean		complete = false;

	//---------------------------------------------------------------------------
	/** Constructor with source and data information.
	  *
	  * @param source					The source of the event.
	  * @param pri						Priority of the message.
	  * @param from						Original sender of the message.
	  * @param to						Address of the transceiver the message was just sent to.
	  * @param id						Original channel of the message.
	  * @param info						Generic data supplied by the application.
	  */
	public TransmitStatusEvent (Object source, byte pri, short from, short to, byte id, Object info)
	{
		// EventObject rejects a null source with IllegalArgumentException.
		super (source);
		priority = pri;
		srcAddr = from;
		channel = id;
		dstAddr = to;
		context = info;
	} // end TransmitStatusEvent ()

	/** Provide read only access to the original message priority.
	  * @return			The priority.
	  */
	public byte getPriority ()
	{
		return (priority);
	} // end getPriority ()

	/** Provide read only access to the message channel.
	  * @return			The channel.
	  */
	public byte getChannel ()
	{
		return (channel);
	} // end getChannel ()

	/** Provide read only access to the application specific data we were given.
	  * @return			The context object, possibly null.
	  * @see			#context
	  */
	public Object getContext ()
	{
		return (context);
	} // end getContext ()

	/** Provide read only access to the user that sent us the message in the first place.
	  * @return			User that sent us the message.
	  */
	public short getSourceAddress ()
	{
		return (srcAddr);
	} // end getSourceAddress ()

	/** Provide read only access to the address of the transceiver we just finished transmitting the message to.
	  * @return			Destination address.
	  */
	public short getDestinationAddress ()
	{
		return (dstAddr);
	} // end getDestinationAddress ()

	/** Mutator to set the event as having been completely transmitted. This swaps the
	  * source and destination addresses, resets the priority to 0 and sets the complete flag.
	  */
	public void setTransmitComplete ()
	{
		// After the swap, the event reads as coming back from the receiver. For example, from 3 to
		// 7 becomes source 7 and destination 3. A second call swaps the addresses back while
		// complete stays true.
		short tmp = srcAddr;
		srcAddr = dstAddr;
		dstAddr = tmp;
		priority = 0;
		complete = true;
	} // end setTransmitComplete ()

	/** Accessor for the transmit complete status flag.
	  * @return			The complete flag.
	  */
	public boolean isTransmitComplete ()
	{
		return (complete);
	} // end isTransmitComplete ()
} // end TransmitStatusEvent
