package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * JINX protocol extension for communicating presentation "Chair" privileges
 * from one client to another.
 *
 */
public class ChairProtocol 
// ----------------------------------------------------------------------------
  extends JinxProtocolAdapter
{
  //
  // PUBLIC CONSTANTS
  //
  
  /**
   * A command for requesting that a participant should be taken out of
   * the session.
   */
  public static final byte REMOVE_PARTICIPANT = 1;
  /**
   * String constant for referencing the client property <B>chair</B>.
   */
  public static final String PROPERTY = "chair";
  /**
   * String constant for referencing the client property
   * <B>chairOfRecord</B>.
   */
  public static final String CHAIR_OF_RECORD = "chairOfRecord";
  /**
   * String constant for referencing the client property
   * <B>chair.locked</B>.
   */
  public static final String LOCKED_PROPERTY = PROPERTY + ".locked";
  /**
   * String constant for referencing the chair channel.
   */
  public static final String CHANNEL = "chair";
  /** Standard channel priority constant */
  public static final byte PRIORITY = 2;

  //
  // PRIVATE CONSTANTS
  //
  
  // Text messages for each command
  private static final String [] CMDS = new String[] {
    "RemoveParticipant",
  };
  
  
  // CONSTRUCTORS
  //

  /**
   * Construct the JINX protocol block for the client based chair protocol.
   */
  public ChairProtocol()
  {
    // Channels
    defineChannel(CHANNEL, PRIORITY);

    // Client properties
    defineProperty(PROPERTY, ControlProtocol.GLOBAL_SCOPE, new short[0]);
    // Both address lists default to empty arrays, which Chair treats as having no chairs.
    defineProperty(CHAIR_OF_RECORD, ControlProtocol.GLOBAL_SCOPE, new short[0]);
    defineProperty(LOCKED_PROPERTY, ControlProtocol.GLOBAL_SCOPE, Boolean.FALSE);
  }
  
  
  
  // IMPLEMENTATION
  //

  /**
   * Text name of the specified command.
   */
  public String commandToString(byte cmd)
  {
    // Command 1 maps to index 0. Any other value, including 0 and negatives, falls outside the
    // array and yields the invalid text.
    try
    { return CMDS[cmd-1]; }
    catch (Exception ex)
    { return "[ invalid chair protocol command - " + cmd + " ]"; }
  }
  
  
  
  /**
   * Text representation of this command and its details.
   */
  public String messageToString(byte cmd, DataInputStream str)
  {
    String desc = commandToString(cmd);
    // REMOVE_PARTICIPANT carries one short address and consumes two bytes of the stream. Address
    // 12 gives "RemoveParticipant(12)". A stream that is too short appends "[missing address]".
    if (cmd == REMOVE_PARTICIPANT)
    {
      try
      { 
        short addr = str.readShort();
        desc += "(" + addr + ")";
      }
      catch (Exception ex)
      { desc += "[missing address]"; }
    }
    return desc;
  }
  
  
  
  /**
   * Return a Chair instance for the specified <CODE>connection</CODE>.
   */
  public static Chair getChair (Connection connection)
  {
    // Each call reads the property afresh into a new Chair. On the server, whose address is 0,
    // construction also prunes chairs that have left.
    return new Chair (connection, PROPERTY);
  }
  
  
  /**
   * Return a Chair instance for the <CODE>clients</CODE> list.
   */
  public static Chair getChair (ClientList clients)
  {
    // A null list gives a Chair with no connection, whose contains is false for every address.
    Connection connection = null;
    if (clients != null) connection = clients.getConnection ();
    return new Chair (connection, PROPERTY);
  }
  
  
  /**
   * Return a chair-of-record instance for the specified <CODE>connection</CODE>.
   */
  public static Chair getChairOfRecord (Connection connection)
  {
    return new Chair (connection, CHAIR_OF_RECORD);
  }
  
  
  /**
   * Return a chair-of-record instance for the <CODE>clients</CODE> list.
   */
  public static Chair getChairOfRecord (ClientList clients)
  {
    // Unlike the matching getChair overload, this one requires a non-null client list.
    return new Chair (clients.getConnection (), CHAIR_OF_RECORD);
  }
  
  
}
