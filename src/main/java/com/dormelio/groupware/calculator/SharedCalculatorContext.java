package com.dormelio.groupware.calculator;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * The calculator context shared by the session on the "calculator" channel. Each change made here
 * is sent to the other members on the channel (SET_FUNCTION, SET_COORD_SPACE, SET_GRID, SET_MARK,
 * CLEAR_MARK, each led by the sender's address, in the layout CalculatorProtocol.messageToString
 * reads), and the changes they send are applied. The chair sends the whole context to each member
 * that comes onto the channel. Only the chair and members given calculator access may change it.
 */
public class SharedCalculatorContext extends LocalCalculatorContext
    implements ChannelDataListener, ParticipantListener
{
  private Channel channel = null;
  private ClientList clients = null;

  /**
   * Connects the context to the calculator channel of the session.
   *
   * @param channel the "calculator" channel
   * @param clients the members of the session
   */
  public void connect(Channel channel, ClientList clients)
  {
    this.channel = channel;
    this.clients = clients;
    channel.addParticipantListener(this);
  }

  public boolean isWritable()
  {
    ClientInfo me = (clients == null) ? null : clients.getMyClient();

    if (me == null)
      return false;
    return ChairProtocol.getChair(clients).isMe()
        || me.getProperty(CalculatorProtocol.ACCESS_PROPERTY, false);
  }

  public void setCoordSpace(CoordSpace space)
  {
    super.setCoordSpace(space);
    send(JinxAddress.BROADCAST_OTHERS, CalculatorProtocol.SET_COORD_SPACE, 0);
  }

  public void setFunctionName(int index, String name)
      throws ParseException
  {
    super.setFunctionName(index, name);
    send(JinxAddress.BROADCAST_OTHERS, CalculatorProtocol.SET_FUNCTION, index);
  }

  public void setGridSpacing(double spacing)
  {
    super.setGridSpacing(spacing);
    send(JinxAddress.BROADCAST_OTHERS, CalculatorProtocol.SET_GRID, 0);
  }

  public void setMark(CoordPair mark)
  {
    super.setMark(mark);
    send(JinxAddress.BROADCAST_OTHERS, (mark == null) ? CalculatorProtocol.CLEAR_MARK : CalculatorProtocol.SET_MARK, 0);
  }

  /**
   * Applies a change sent by another member.
   */
  public void onChannelData(ChannelDataEvent e)
  {
    DataInputStream in = e.read();

    try
    {
      in.readShort(); // the sender's address
      switch (e.getCommand())
      {
        case CalculatorProtocol.SET_FUNCTION:
        {
          int index = in.readByte();
          String name = in.readUTF();
          boolean enabled = in.readBoolean();

          setFunctionColor(index, new Color(in.readShort(), in.readShort(), in.readShort()));
          super.setFunctionName(index, enabled ? name : "");
          break;
        }
        case CalculatorProtocol.SET_COORD_SPACE:
          super.setCoordSpace(new CoordSpace(in.readDouble(), in.readDouble(),
                                             in.readDouble(), in.readDouble()));
          break;
        case CalculatorProtocol.SET_GRID:
          super.setGridSpacing(in.readDouble());
          break;
        case CalculatorProtocol.SET_MARK:
          super.setMark(new CoordPair(in.readDouble(), in.readDouble()));
          break;
        case CalculatorProtocol.CLEAR_MARK:
          super.setMark(null);
          break;
      }
    }
    catch (Exception ex)
    {
      Debug.exception(this, "onChannelData", ex, true);
    }
  }

  /**
   * The chair brings a member that comes onto the channel up to date.
   */
  public void joinChannel(ParticipantEvent e)
  {
    short to = e.getAddress();

    if (to == clients.getMyAddress() || !ChairProtocol.getChair(clients).isMe())
      return;
    send(to, CalculatorProtocol.SET_FUNCTION, 0);
    send(to, CalculatorProtocol.SET_FUNCTION, 1);
    send(to, CalculatorProtocol.SET_COORD_SPACE, 0);
    send(to, CalculatorProtocol.SET_GRID, 0);
    if (getMark() != null)
      send(to, CalculatorProtocol.SET_MARK, 0);
  }

  public void leaveChannel(ParticipantEvent e)
  {
  }

  /**
   * Sends one command with the context's current value for it.
   *
   * @param to    the address to send to (-2: all the others on the channel)
   * @param cmd   the command
   * @param index the formula slot, for SET_FUNCTION
   */
  private void send(short to, byte cmd, int index)
  {
    if (channel == null || !channel.isUp())
      return;

    ChannelDataEvent e = ChannelDataEvent.getInstance(this, to, cmd);

    try
    {
      DataOutputStream out = e.write();

      out.writeShort(clients.getMyAddress());
      switch (cmd)
      {
        case CalculatorProtocol.SET_FUNCTION:
        {
          Color c = getFunctionColor(index);

          out.writeByte(index);
          out.writeUTF(getFunctionName(index));
          out.writeBoolean(getFunction(index) != null);
          out.writeShort(c.getRed());
          out.writeShort(c.getGreen());
          out.writeShort(c.getBlue());
          break;
        }
        case CalculatorProtocol.SET_COORD_SPACE:
        {
          CoordSpace s = getCoordSpace();

          out.writeDouble(s.getMinX());
          out.writeDouble(s.getMaxX());
          out.writeDouble(s.getMinY());
          out.writeDouble(s.getMaxY());
          break;
        }
        case CalculatorProtocol.SET_GRID:
          out.writeDouble(getGridSpacing());
          break;
        case CalculatorProtocol.SET_MARK:
          out.writeDouble(getMark().getX());
          out.writeDouble(getMark().getY());
          break;
      }
      out.close();
      channel.onChannelData(e);
    }
    catch (IOException ex)
    {
      e.dispose();
      Debug.exception(this, "send", ex, true);
    }
  }
}
