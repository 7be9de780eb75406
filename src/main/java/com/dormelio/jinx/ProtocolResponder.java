package com.dormelio.jinx;

//------------------------------------------------------------------------------
/** An interface for delivering both join and leave messages to an object.
  */
public interface ProtocolResponder
{
	/** Receiving a join message from the network.
	  *
	  * @param	connection	The connection this came in on.
	  * @param proto	The protocol name.
	  */
	void join (Connection connection, String proto);

	/** Receiving a leave message from the network.
	  *
	  * @param proto	The protocol name.
	  */
	void leave (String proto);
} // end ProtocolResponder
