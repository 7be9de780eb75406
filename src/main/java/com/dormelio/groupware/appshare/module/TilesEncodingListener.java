package com.dormelio.groupware.appshare.module;

/**
 * Receives tiles encoded by a host (see AppShareTileDecoder for their form).
 */
public interface TilesEncodingListener extends java.util.EventListener
{
  /** Encoded tiles are ready. */
  void tilesEncoded(TilesEncodingEvent e);

  /** The tiles buffered so far are dropped; with an acknowledgement, the host flushed its history. */
  void flushBufferedTiles(TilesEncodingEvent e);
}
