package com.dormelio.groupware.calculator;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
  * Calculator Collaboration Module's Jinx protocol object.
  */
public class CalculatorProtocol extends JinxProtocolAdapter
{
  /**
    * The CMChannel for this protocol.
    */
  public static final String CHANNEL = "calculator";
  /**
    * The priority of the channel for this protocol.
    */
  public static final byte PRIORITY = 2;
  /**
    * The name of the boolean property defining whether the user's calculator
    * may be examined by controlling participants.
    */
  public static final String ACCESS_PROPERTY = "calculatorAccess";
  /**
    * The name of the boolean property defining whether the user's calculator
    * is active.
    */
  public static final String ACTIVE_PROPERTY = "calculatorActive";
  /**
    * The name of the boolean property defining whether the user's calculator
    * is locked by a controlling participant.
    */
  public static final String LOCKED_PROPERTY = "calculatorLocked";
  /**
    * The name of the boolean property defining whether the user's calculator
    * is visible.
    */
  public static final String VISIBLE_PROPERTY = "calculatorVisible";

  /* plot commands */
  /** Supplies the plotting parser with an expression to be evaluated */
  public static final byte SET_FUNCTION = 1;
  /** Sets the coordinate space of the calculator */
  public static final byte SET_COORD_SPACE = 2;
  /** Sets the resolution of the grid in units */
  public static final byte SET_GRID = 3;
  /** Sets the position of the coordinate indicator */
  public static final byte SET_MARK = 4;
  /** Clear the coordinate indicator */
  public static final byte CLEAR_MARK = 5;

  /**
    * Default constructor.  Defaults to control access disabled.
    */
  public CalculatorProtocol()
  {
    this(false);
  }

  /**
    * Constructs the protocol.
    *
    * @param dftAccess the default control access permission flag
    */
  public CalculatorProtocol(boolean dftAccess)
  {
    defineChannel(CHANNEL, PRIORITY);
    defineProperty(ACCESS_PROPERTY, ControlProtocol.CLIENT_SCOPE,
        (dftAccess ? Boolean.TRUE : Boolean.FALSE));
    defineProperty(ACTIVE_PROPERTY, ControlProtocol.CLIENT_SCOPE,
        Boolean.FALSE);
    defineProperty(LOCKED_PROPERTY, ControlProtocol.GLOBAL_SCOPE,
        Boolean.FALSE);
    defineProperty(VISIBLE_PROPERTY, ControlProtocol.GLOBAL_SCOPE,
        Boolean.FALSE);
  }

  /**
    * Provides a displayable string for calculator protocol commands
    *
    * @param cmd      command to be displayed
    * @return string representing command
    */
  public String commandToString(byte cmd)
  {
    switch (cmd) {
      case SET_FUNCTION: return "SetFunction";
      case SET_COORD_SPACE: return "SetCoordSpace";
      case SET_GRID: return "SetGrid";
      case SET_MARK: return "SetMark";
      case CLEAR_MARK: return "ClearMark";
      // Unknown command bytes yield text rather than an exception. messageToString still reads an
      // id for them.
      default: return "Invalid calculator protocol command - " + cmd;
    }
  }

  /**
    * Translates the specified parameters into a readable representation
    *
    * @param cmd            controller protocol command
    * @param in             data stream to be translated
    * @return readable text for the parameters
    */
  public String messageToString(byte cmd, DataInputStream in)
  {
    String command = commandToString(cmd);
    try {
      // Every message starts with a short id before the command-specific fields. CLEAR_MARK
      // carries only the id, so it has no case below.
      short id = in.readShort();
      command += "(" + id + ")";
      switch (cmd) {
      case SET_FUNCTION:
        // Java concatenation evaluates left to right, so these reads follow wire order: byte
        // index, UTF text, enabled flag, then three shorts for RGB. Reordering the expression
        // would misread the stream.
        command += " - #" + in.readByte() + ": '" + in.readUTF() + "' "
          + (in.readBoolean() ? "enabled" : "disabled")
          + " RGB=" + in.readShort() + "," + in.readShort() + "," + in.readShort();
        break;
      case SET_COORD_SPACE:
        // Four doubles in wire order: the two X bounds, then the two Y bounds.
        command += " - X=" + in.readDouble() + ".." + in.readDouble()
          + ", Y=" + in.readDouble() + ".." + in.readDouble();
        break;
      case SET_MARK:
        command += " - " + in.readDouble() + "," + in.readDouble();
        break;
      case SET_GRID:
        command += " - " + in.readDouble();
        break;
      }
    }
    catch (Exception ex) {
      // A truncated or malformed stream keeps the text decoded so far and appends the exception,
      // so this method never throws.
      command += " - Exception while decoding message - " + ex;
    }

    return command;
  }

}
