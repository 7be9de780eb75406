package com.dormelio.groupware.appshare.module;

import java.util.EventObject;

/**
 * Encoded tiles from a host, or (flushBufferedTiles) the word that buffered tiles are dropped,
 * with an acknowledgement when the host flushed its tile history.
 */
public class TilesEncodingEvent extends EventObject
{
  private final byte[] encoding;
  private final boolean acknowledge;

  public TilesEncodingEvent(Object src, byte[] encoding)
  {
    this(src, encoding, false);
  }

  public TilesEncodingEvent(Object src, byte[] encoding, boolean acknowledge)
  {
    super(src);
    this.encoding = encoding;
    this.acknowledge = acknowledge;
  }

  public byte[] getEncoding()
  {
    return encoding;
  }

  public boolean getAcknowledge()
  {
    return acknowledge;
  }
}
