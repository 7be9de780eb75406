package com.dormelio.groupware.video;

import com.dormelio.util.Debug;

/**
 * <p>
 * The encoding types are broken down into five classes, each having four types
 * for a total of 20 possible encodings. The encoding classes are:
 * <dl>
 * <dt>AllPixels</dt>
 * <dd>All pixels in the tile are encoded.
 * </dd>
 * <dt>ChangedPixels</dt>
 * <dd>Only pixels flagged as changed in the tile's change plane are
 * encoded. The tile is first converted to the encoding's quality.
 * </dd>
 * <dt>MapAll</dt>
 * <dd>All pixels in the tile are reconstructed from the color table and color
 * index map.
 * </dd>
 * <dt>MapChanged</dt>
 * <dd>Only pixels selected by the color index map are replaced from the color
 * table; the rest of the tile is kept.
 * </dd>
 * <dt>PointLists</dt>
 * <dd>Each color index is reconstructed by a list of pixel locations.
 * </dd>
 * </dl>
 * The encoding types are:
 * <dl>
 * <dt>CG</dt>
 * <dd>Compressed Gray
 * </dd>
 * <dt>CC</dt>
 * <dd>Compressed Color
 * </dd>
 * <dt>FG</dt>
 * <dd>Full Gray
 * </dd>
 * <dt>FC</dt>
 * <dd>Full Color
 * </dd>
 * </dl>
 * The actual number of bytes for each encoding depends on the actual data and
 * how many and the amount of pixels that have changed or are part of the list
 * or maps or colors in the maps.
 */
public class VideoDecoder
   {
   /**
    * The size of a byte in bits.
    */
   private static final int BYTE_SIZE = 8;
   /**
    * The size of a 7-bit gray scale pixel or index in bits.
    */
   private static final int GRAY7_SIZE = 7;
   /**
    * The mask to obtain a 7-bit gray scale pixel or index.
    */
   private static final int GRAY7_MASK = (1 << GRAY7_SIZE) - 1;
   /**
    * The mask to obtain a 15-bit RGB color image pixel or index.
    */
   private static final int RGB15_MASK = (1 << 15) - 1;

   /** The number of pixels in a coarse tile. */
   private static final int COARSE_LEN = 1 << 6;
   /** The number of pixels in a fine tile. */
   private static final int FINE_LEN = 1 << 8;

   /** Coarse gray quality. */
   private static final int COARSE_GRAYS = 0;
   /** Coarse color quality. */
   private static final int COARSE_COLOR = 1;
   /** Fine gray quality. */
   private static final int FINE_GRAYS = 2;
   /** Fine color quality. */
   private static final int FINE_COLOR = 3;

   /** A bitflag set for color qualities. */
   private static final int COLOR_FLAG = 0x01;
   /** A bitflag set for fine qualities. */
   private static final int FINE_FLAG = 0x02;
   /** A bitflag implying a delta encoding. */
   private static final int DELTA_FLAG = 0x80;
   /** The mask to obtain an unsigned byte value. */
   private static final int BYTE_MASK = 0xFF;

   /** An All-Pixels, Compressed-Gray Encoding. */
   private static final byte ALL_PIX_CG = 0;
   /** An All-Pixels, Compressed-Color Encoding. */
   private static final byte ALL_PIX_CC = 1;
   /** An All-Pixels, Full-Gray Encoding. */
   private static final byte ALL_PIX_FG = 2;
   /** An All-Pixels, Full-Color Encoding. */
   private static final byte ALL_PIX_FC = 3;
   /** A Changed-Pixels, Compressed-Gray Encoding. */
   private static final byte CHG_PIX_CG = 4;
   /** A Changed-Pixels, Compressed-Color Encoding. */
   private static final byte CHG_PIX_CC = 5;
   /** A Changed-Pixels, Full-Gray Encoding. */
   private static final byte CHG_PIX_FG = 6;
   /** A Changed-Pixels, Full-Color Encoding. */
   private static final byte CHG_PIX_FC = 7;
   /** A Map-All, Compressed-Gray Encoding. */
   private static final byte MAP_ALL_CG = 8;
   /** A Map-All, Compressed-Color Encoding. */
   private static final byte MAP_ALL_CC = 9;
   /** A Map-All, Full-Gray Encoding. */
   private static final byte MAP_ALL_FG = 10;
   /** A Map-All, Full-Color Encoding. */
   private static final byte MAP_ALL_FC = 11;
   /** A Map-Changed, Compressed-Gray Encoding. */
   private static final byte MAP_CHG_CG = 12;
   /** A Map-Changed, Compressed-Color Encoding. */
   private static final byte MAP_CHG_CC = 13;
   /** A Map-Changed, Full-Gray Encoding. */
   private static final byte MAP_CHG_FG = 14;
   /** A Map-Changed, Full-Color Encoding. */
   private static final byte MAP_CHG_FC = 15;
   /** A Point-Lists, Compressed-Gray Encoding. */
   private static final byte PNT_LST_CG = 16;
   /** A Point-Lists, Compressed-Color Encoding. */
   private static final byte PNT_LST_CC = 17;
   /** A Point-Lists, Full-Gray Encoding. */
   private static final byte PNT_LST_FG = 18;
   /** A Point-Lists, Full-Color Encoding. */
   private static final byte PNT_LST_FC = 19;

   /** Reference length used when computing Compressed-Gray compression ratios. */
   private static final int MAX_CG_LEN = COARSE_LEN + 1;
   /** Reference length used when computing Compressed-Color compression ratios. */
   private static final int MAX_CC_LEN = 2 * COARSE_LEN + 1;
   /** Reference length used when computing Full-Gray compression ratios. */
   private static final int MAX_FG_LEN = FINE_LEN + 1;
   /** Reference length used when computing Full-Color compression ratios. */
   private static final int MAX_FC_LEN = 2 * FINE_LEN + 1;

   /** Buffer to hold the color table built up and used during decoding. */
   private short[] colorTbl = null;
   /** Colors in the current color table being decoded. */
   private int colorCnt;

   /* Color ordinal tables and code statistics. */
   private static final short[] ColorOfOrdinal = VideoTile.ColorOfOrdinal;
   private static final short[] OrdinalOfColor = VideoTile.OrdinalOfColor;
   private static int allPixCCCnt = 0;
   private static long allPixCCCumLen = 0;
   private static int allPixCGCnt = 0;
   private static long allPixCGCumLen = 0;
   private static int allPixFCCnt = 0;
   private static int allPixFCCumLen = 0;
   private static int allPixFGCnt = 0;
   private static int allPixFGCumLen = 0;
   private static int chgPixCCCnt = 0;
   private static long chgPixCCCumLen = 0;
   private static int chgPixCGCnt = 0;
   private static long chgPixCGCumLen = 0;
   private static int chgPixFCCnt = 0;
   private static int chgPixFCCumLen = 0;
   private static int chgPixFGCnt = 0;
   private static int chgPixFGCumLen = 0;
   private static long colorTblDeltaCnt = 0;
   private static int mapAllCCCnt = 0;
   private static long mapAllCCCumLen = 0;
   private static int mapAllCGCnt = 0;
   private static long mapAllCGCumLen = 0;
   private static int mapAllFCCnt = 0;
   private static int mapAllFCCumLen = 0;
   private static int mapAllFGCnt = 0;
   private static int mapAllFGCumLen = 0;
   private static int mapChgCCCnt = 0;
   private static long mapChgCCCumLen = 0;
   private static int mapChgCGCnt = 0;
   private static long mapChgCGCumLen = 0;
   private static int mapChgFCCnt = 0;
   private static int mapChgFCCumLen = 0;
   private static int mapChgFGCnt = 0;
   private static int mapChgFGCumLen = 0;
   private static int pntLstCCCnt = 0;
   private static long pntLstCCCumLen = 0;
   private static int pntLstCGCnt = 0;
   private static long pntLstCGCumLen = 0;
   private static int pntLstFCCnt = 0;
   private static int pntLstFCCumLen = 0;
   private static int pntLstFGCnt = 0;
   private static int pntLstFGCumLen = 0;

   /**
    * A reference to the tile whose encodings this decoder will consume. Many of
    * the decoding methods require the other state data in the tile.
    */
   private VideoTile tile;

   /**
    * Create a new video tile decoder.
    *
    * @param tile a reference to the tile that this decoder is decoding
    *       encodings for.
    */
   public VideoDecoder(VideoTile tile)
      {
      this.tile = tile;
      }

   /**
    * Decode the specified encoding from the byte array <code>buf</code> which
    * is an All-Pixels type of encoding and put the results into the decoders
    * pixel buffer.
    * <p/>
    *
    * @param buf a byte array containing a decimated delivered tile encodings.
    * @param off the offset into the array where the encoding starts.
    *
    * @return int the number of bytes consumed in the encoding.
    */
   public int decodeAllPixelsEncoding(byte[] buf, int off)
      {
      int start = off;

      int encoding = buf[off++] & 0xFF;
      int quality;

      short[] pixels = tile.pixelBuf;

      switch (encoding)
         {
         case ALL_PIX_CG:
            quality = COARSE_GRAYS;
            for (int i = 0; i < COARSE_LEN; i += 1)
               pixels[i] = (short)get7BitField(buf, off, i);
            off += (COARSE_LEN * GRAY7_SIZE + GRAY7_SIZE) / BYTE_SIZE;
            allPixCGCnt += 1;
            allPixCGCumLen += off - start;
            break;

         case ALL_PIX_CC:
            quality = COARSE_COLOR;
            for (int i = 0; i < COARSE_LEN; i += 1)
               {
               int color;
               if (buf[off] < 0)
                  color = pixels[backReference(i, buf[off++])];
               else
                  {
                  color = buf[off++] << 8;
                  color |= buf[off++] & 0xFF;
                  }
               pixels[i] = (short)color;
               }
            allPixCCCnt += 1;
            allPixCCCumLen += off - start;
            break;

         case ALL_PIX_FG:
            quality = FINE_GRAYS;
            for (int i = 0; i < FINE_LEN; i += 1)
               pixels[i] = (short)get7BitField(buf, off, i);
            off += (FINE_LEN * GRAY7_SIZE + GRAY7_SIZE) / BYTE_SIZE;
            allPixFGCnt += 1;
            allPixFGCumLen += off - start;
            break;

         case ALL_PIX_FC:
            quality = FINE_COLOR;
            for (int i = 0; i < FINE_LEN; i += 1)
               {
               int color;
               if (buf[off] < 0)
                  color = pixels[backReference(i, buf[off++])];
               else
                  {
                  color = (buf[off++] & 0xFF) << 8;
                  color |= buf[off++] & 0xFF;
                  }
               pixels[i] = (short)color;
               }
            allPixFCCnt += 1;
            allPixFCCumLen += off - start;
            break;

         default:
            throw new IllegalArgumentException("Invalid encoding type");
         }

      // if the receiver can't support this rate in this encoding then
      // filter this tile down
      if ((quality & tile.desiredQuality) != quality)
         quality = tile.adjustQuality(pixels, quality, tile.desiredQuality);

      tile.trueQuality = quality;

      return(off - start);
      }

   /**
    * Decode the specified encoding from the byte array <code>buf</code> which
    * is a Changed-Pixels type of encoding and put the results into the
    * decoders pixel buffer.
    * <p/>
    *
    * @param buf a byte array containing a decimated delivered tile encodings.
    * @param off the offset into the array where the encoding starts.
    *
    * @return int the number of bytes consumed in the encoding.
    */
   public int decodeChangedPixelsEncoding(byte[] buf, int off)
      {
      int start = off;

      int encoding = buf[off++] & 0xFF;
      int mask = 0;
      int plane = off;
      int changed = 0;
      int quality;

      short[] pixels = tile.pixelBuf;

      switch (encoding)
         {
         case CHG_PIX_CG:
            if (tile.trueQuality != COARSE_GRAYS)
               {
               tile.changeQuality(pixels, tile.trueQuality, COARSE_GRAYS);
               tile.trueQuality = COARSE_GRAYS;
               }
            quality = COARSE_GRAYS;
            off += (COARSE_LEN / BYTE_SIZE);
            for (int i = 0; i < COARSE_LEN; i += 1)
               {
               mask = 0x1 << (i % BYTE_SIZE);
               if ((buf[plane + (i / BYTE_SIZE)] & mask) != 0)
                  pixels[i] = (short)get7BitField(buf, off, changed++);
               }
            off += (changed * GRAY7_SIZE + GRAY7_SIZE) / BYTE_SIZE;
            chgPixCGCnt += 1;
            chgPixCGCumLen += off - start;
            break;

         case CHG_PIX_CC:
            if (tile.trueQuality != COARSE_COLOR)
               {
               tile.changeQuality(pixels, tile.trueQuality, COARSE_COLOR);
               tile.trueQuality = COARSE_COLOR;
               }
            quality = COARSE_COLOR;
            off += (COARSE_LEN / BYTE_SIZE);
            for (int i = 0; i < COARSE_LEN; i += 1)
               {
               mask = 0x1 << (i % BYTE_SIZE);
               if ((buf[plane + (i / BYTE_SIZE)] & mask) != 0)
                  {
                  int color;
                  if (buf[off] < 0)
                     color = pixels[backReference(i, buf[off++])];
                  else
                     {
                     color = buf[off++] << 8;
                     color |= buf[off++] & 0xFF;
                     }
                  pixels[i] = (short)color;
                  }
               }
            chgPixCCCnt += 1;
            chgPixCCCumLen += off - start;
            break;

         case CHG_PIX_FG:
            if (tile.trueQuality != FINE_GRAYS)
               {
               tile.changeQuality(pixels, tile.trueQuality, FINE_GRAYS);
               tile.trueQuality = FINE_GRAYS;
               }
            quality = FINE_GRAYS;
            off += (FINE_LEN / BYTE_SIZE);
            for (int i = 0; i < FINE_LEN; i += 1)
               {
               mask = 0x1 << (i % BYTE_SIZE);
               if ((buf[plane + (i / BYTE_SIZE)] & mask) != 0)
                  pixels[i] = (short)get7BitField(buf, off, changed++);
               }
            off += (changed * GRAY7_SIZE + GRAY7_SIZE) / BYTE_SIZE;
            chgPixFGCnt += 1;
            chgPixFGCumLen += off - start;
            break;

         case CHG_PIX_FC:
            if (tile.trueQuality != FINE_COLOR)
               {
               tile.changeQuality(pixels, tile.trueQuality, FINE_COLOR);
               tile.trueQuality = FINE_COLOR;
               }
            quality = FINE_COLOR;
            off += (FINE_LEN / BYTE_SIZE);
            for (int i = 0; i < FINE_LEN; i += 1)
               {
               mask = 0x1 << (i % BYTE_SIZE);
               if ((buf[plane + (i / BYTE_SIZE)] & mask) != 0)
                  {
                  int color;
                  if (buf[off] < 0)
                     color = pixels[backReference(i, buf[off++])];
                  else
                     {
                     color = (buf[off++] & 0xFF) << 8;
                     color |= buf[off++] & 0xFF;
                     }
                  pixels[i] = (short)color;
                  }
               }
            chgPixFCCnt += 1;
            chgPixFCCumLen += off - start;
            break;
         default:
            throw new IllegalArgumentException("Invalid encoding type");
         }

      if ((quality & tile.desiredQuality) != quality)
         quality = tile.adjustQuality(pixels, quality, tile.desiredQuality);

      tile.trueQuality = quality;

      return(off - start);
      }

   /**
    * Decode the gray scale color table found in the gray scale Map-All,
    * Map-Changed and Point-Lists encodings.
    *
    * @param buf a byte array containing a decimated delivered tile encoding.
    * @param off the offset into the array where the encoding starts.
    *
    * @return int the number of bytes consumed in the encoding.
    */
   private int decodeGray7ColorTable(byte[] buf, int off)
      {
      int start = off;

      if (colorTbl == null)
         colorTbl = tile.getWorkingBuffer();

      colorCnt = 0;
      int idx;
      // a negative byte marks the last entry of the table
      do
         {
         if (colorCnt >= colorTbl.length)
            throw new IllegalArgumentException("Invalid color table length");
         colorTbl[colorCnt++] = (short)((idx = buf[off++]) & 0x7F);
         }
      while (idx >= 0);

      return(off - start);
      }

   /**
    * Decode the specified encoding from the byte array <code>buf</code> which
    * is a Map-All type of encoding and put the results into the decoders
    * pixel buffer.
    * <p/>
    *
    * @param buf a byte array containing a decimated delivered tile encodings.
    * @param off the offset into the array where the encoding starts.
    *
    * @return int the number of bytes consumed in the encoding.
    */
   public int decodeMapAllEncoding(byte[] buf, int off)
      {
      int start = off;

      int encoding = buf[off++] & 0xFF;
      int quality;

      switch (encoding)
         {
         case MAP_ALL_CG:
            quality = COARSE_GRAYS;
            off += decodeGray7ColorTable(buf, off);
            break;

         case MAP_ALL_CC:
            quality = COARSE_COLOR;
            off += decodeRGB15ColorTable(buf, off);
            break;

         case MAP_ALL_FG:
            quality = FINE_GRAYS;
            off += decodeGray7ColorTable(buf, off);
            break;

         case MAP_ALL_FC:
            quality = FINE_COLOR;
            off += decodeRGB15ColorTable(buf, off);
            break;

         default:
            throw new IllegalArgumentException("Invalid encoding type");
         }

      short[] map = tile.pixelBuf;
      int len = ((quality & FINE_FLAG) == 0 ? COARSE_LEN : FINE_LEN);

      for (int i = 0; i < len; i += 1)
         map[i] = 0;

      int omask = 0;
      int optr = 0;
      int pbuf = len;

      // each color's bit map covers only the pixels still at that color index
      for (int i = 0; i < colorCnt; i += 1)
         {
         int plen = pbuf;
         pbuf = 0;
         for (int j = 0; j < len; j += 1)
            {
            if (map[j] == i)
               {
               if (omask == 0)
                  {
                  omask = 0x80;
                  optr = buf[off++];
                  }
               if ((optr & omask) != 0)
                  {
                  map[j] = (short)(i + 1);
                  pbuf += 1;
                  }
               omask >>= 1;
               }
            }
         }

      short[] pixels = tile.pixelBuf;
      for (int i = 0; i < len; i += 1)
         pixels[i] = colorTbl[map[i]];

      switch (encoding)
         {
         case MAP_ALL_CG:
            mapAllCGCnt += 1;
            mapAllCGCumLen += off - start;
            break;

         case MAP_ALL_CC:
            mapAllCCCnt += 1;
            mapAllCCCumLen += off - start;
            break;

         case MAP_ALL_FG:
            mapAllFGCnt += 1;
            mapAllFGCumLen += off - start;
            break;

         case MAP_ALL_FC:
            mapAllFCCnt += 1;
            mapAllFCCumLen += off - start;
            break;
         }

      if ((quality & tile.desiredQuality) != quality)
         quality = tile.adjustQuality(pixels, quality, tile.desiredQuality);

      tile.trueQuality = quality;

      tile.freeWorkingBuffer(colorTbl);
      colorTbl = null;

      return(off - start);
      }

   /**
    * Decode the specified encoding from the byte array <code>buf</code> which
    * is a Map-Changed type of encoding and put the results into the decoders
    * pixel buffer.
    * <p/>
    *
    * @param buf a byte array containing a decimated delivered tile encodings.
    * @param off the offset into the array where the encoding starts.
    *
    * @return int the number of bytes consumed in the encoding.
    */
   public int decodeMapChangedEncoding(byte[] buf, int off)
      {
      int start = off;

      int encoding = buf[off++] & 0xFF;
      int quality;

      short[] pixels = tile.pixelBuf;

      switch (encoding)
         {
         case MAP_CHG_CG:
            quality = COARSE_GRAYS;
            off += decodeGray7ColorTable(buf, off);
            break;

         case MAP_CHG_CC:
            quality = COARSE_COLOR;
            off += decodeRGB15ColorTable(buf, off);
            break;

         case MAP_CHG_FG:
            quality = FINE_GRAYS;
            off += decodeGray7ColorTable(buf, off);
            break;

         case MAP_CHG_FC:
            quality = FINE_COLOR;
            off += decodeRGB15ColorTable(buf, off);
            break;

         default:
            throw new IllegalArgumentException("Invalid encoding type");
         }

      if (tile.trueQuality != quality)
         {
         tile.changeQuality(pixels, tile.trueQuality, quality);
         tile.trueQuality = quality;
         }

      short[] map = tile.getWorkingBuffer();
      int len = ((quality & FINE_FLAG) == 0 ? COARSE_LEN : FINE_LEN);

      for (int i = 0; i < len; i += 1)
         map[i] = 0;

      int omask = 0;
      int optr = 0;
      int pbuf = len;

      for (int i = 0; i < colorCnt; i += 1)
         {
         int plen = pbuf;
         pbuf = 0;
         for (int j = 0; j < len; j += 1)
            {
            if (map[j] == i)
               {
               if (omask == 0)
                  {
                  omask = 0x80;
                  optr = buf[off++];
                  }
               if ((optr & omask) != 0)
                  {
                  map[j] = (short)(i + 1);
                  pbuf += 1;
                  }
               omask >>= 1;
               }
            }
         }

      // index 0 means the pixel is unchanged
      for (int i = 0; i < len; i += 1)
         {
         int idx = map[i] - 1;
         if (idx >= 0)
            pixels[i] = colorTbl[idx];
         }

      switch (encoding)
         {
         case MAP_CHG_CG:
            mapChgCGCnt += 1;
            mapChgCGCumLen += off - start;
            break;

         case MAP_CHG_CC:
            mapChgCCCnt += 1;
            mapChgCCCumLen += off - start;
            break;

         case MAP_CHG_FG:
            mapChgFGCnt += 1;
            mapChgFGCumLen += off - start;
            break;

         case MAP_CHG_FC:
            mapChgFCCnt += 1;
            mapChgFCCumLen += off - start;
            break;
         }

      if ((quality & tile.desiredQuality) != quality)
         quality = tile.adjustQuality(pixels, quality, tile.desiredQuality);

      tile.trueQuality = quality;

      tile.freeWorkingBuffer(map);
      tile.freeWorkingBuffer(colorTbl);
      colorTbl = null;

      return(off - start);
      }

   /**
    * Decode the specified encoding from the byte array <code>buf</code> which
    * is a Point-Lists type of encoding and put the results into the decoders
    * pixel buffer.
    * <p/>
    *
    * @param buf a byte array containing a decimated delivered tile encodings.
    * @param off the offset into the array where the encoding starts.
    *
    * @return int the number of bytes consumed in the encoding.
    */
   public int decodePointListsEncoding(byte[] buf, int off)
      {
      int start = off;

      int encoding = buf[off++] & 0xFF;
      int quality;

      int p = 0;
      int len = 0;
      int pixel = 0;
      short[] pixels = tile.pixelBuf;

      switch (encoding)
         {
         case PNT_LST_CC:
         case PNT_LST_CG:
            if (encoding == PNT_LST_CC)
               {
               quality = COARSE_COLOR;
               off += decodeRGB15ColorTable(buf, off);
               }
            else
               {
               quality = COARSE_GRAYS;
               off += decodeGray7ColorTable(buf, off);
               }
            if (tile.trueQuality != quality)
               {
               tile.changeQuality(pixels, tile.trueQuality, quality);
               tile.trueQuality = quality;
               }

            for (int i = 0; i < colorCnt; i += 1)
               {
               short pix = colorTbl[i];
               if (len != 1)
                  len = get6BitField(buf, off, p++) + 1;

               for (int l = 0; l < len; l += 1)
                  {
                  pixel = get6BitField(buf, off, p++);
                  pixels[pixel] = pix;
                  }
               }
            off += (6 * p + 7) / BYTE_SIZE;
            if (encoding == PNT_LST_CC)
               {
               pntLstCCCnt += 1;
               pntLstCCCumLen += off - start;
               }
            else
               {
               pntLstCGCnt += 1;
               pntLstCGCumLen += off - start;
               }
            break;

         case PNT_LST_FC:
         case PNT_LST_FG:
            if (encoding == PNT_LST_FC)
               {
               quality = FINE_COLOR;
               off += decodeRGB15ColorTable(buf, off);
               }
            else
               {
               quality = FINE_GRAYS;
               off += decodeGray7ColorTable(buf, off);
               }
            if (tile.trueQuality != quality)
               {
               tile.changeQuality(pixels, tile.trueQuality, quality);
               tile.trueQuality = quality;
               }

            for (int i = 0; i < colorCnt; i += 1)
               {
               short pix = colorTbl[i];
               if (len != 1)
                  len = (buf[off++] & 0xFF) + 1;

               for (int l = 0; l < len; l += 1)
                  {
                  pixel = buf[off++] & 0xFF;
                  pixels[pixel] = pix;
                  }
               }
            if (encoding == PNT_LST_FC)
               {
               pntLstFCCnt += 1;
               pntLstFCCumLen += off - start;
               }
            else
               {
               pntLstFGCnt += 1;
               pntLstFGCumLen += off - start;
               }
            break;

         default:
            throw new IllegalArgumentException("Invalid encoding type");
         }

      if ((quality & tile.desiredQuality) != quality)
         quality = tile.adjustQuality(pixels, quality, tile.desiredQuality);

      tile.trueQuality = quality;

      tile.freeWorkingBuffer(colorTbl);
      colorTbl = null;

      return(off - start);
      }

   /**
    * Decode the 15-bit color table either from raw 16-bit pixels or from an
    * efficient 8-bit delta encoding.
    *
    * @param buf a byte array containing a decimated delivered tile encoding.
    * @param off the offset into the array where the encoding starts.
    *
    * @return int the number of bytes consumed in the encoding.
    */
   private int decodeRGB15ColorTable(byte[] buf, int off)
      {
      int start = off;

      int color = 0;

      if (colorTbl == null)
         colorTbl = tile.getWorkingBuffer();

      if (buf[off] < 0)
         {
         colorCnt = 1 + ((buf[off++] - 0x80) & 0xFF);
         if (colorCnt > colorTbl.length)
            throw new IllegalArgumentException("Invalid color table length");
         for (int i = 0; i < colorCnt; i += 1)
            {
            if (buf[off] < 0)
               {
               colorTblDeltaCnt += 1;
               int delta = (buf[off++] - 0x80) & 0xFF;
               color = ColorOfOrdinal[(OrdinalOfColor[color] + delta) & RGB15_MASK];
               }
            else
               {
               color = buf[off++];
               color = (color << 8) | (buf[off++] & 0xFF);
               }
            colorTbl[i] = (short)color;
            }
         }
      else
         {
         colorCnt = 0;
         do
            {
            if (colorCnt >= colorTbl.length)
               throw new IllegalArgumentException("Invalid color table length");
            color = buf[off++];
            color = (color << 8) | (buf[off++] & 0xFF);
            colorTbl[colorCnt++] = (short)(color & RGB15_MASK);
            }
         while (color >= 0);
         }

      return(off - start);
      }

   /**
    * Resolve a back reference to an earlier pixel in the tile.
    *
    * @param i the index of the pixel being decoded.
    * @param delta the negative offset to the referenced pixel.
    *
    * @return int the index of the referenced pixel.
    */
   private static int backReference(int i, int delta)
      {
      int idx = i + delta;
      if (idx < 0)
         throw new IllegalArgumentException("Invalid pixel reference");
      return(idx);
      }

   /**
    * Get a 6-bit field from the bytes at the given offset. This is used to
    * extract the color indices from the byte buffer while decoding point
    * lists encoded tiles.
    *
    * @param buf a byte array containing a decimated delivered tile encoding or
    *       a buffer formed by an overlay of a number of them.
    * @param off the offset into the array where the encoding starts.
    * @param idx index of the 6-bit field to fetched.
    *
    * @return int an integer up to 6-bits containing the index of the field
    *       requested.
    */
   private int get6BitField(byte[] buf, int off, int idx)
      {
      int result = 0;
      int index = off + ((6 * idx) / BYTE_SIZE);

      switch (idx % 4)
         {
         case 0:
            result = ((buf[index] & 0xFC) >> 2);
            break;
         case 1:
            result = ((buf[index] & 0x03) << 4) | ((buf[index + 1] & 0xF0) >> 4);
            break;
         case 2:
            result = ((buf[index] & 0x0F) << 2) | ((buf[index + 1] & 0xC0) >> 6);
            break;
         case 3:
            result = (buf[index] & 0x3F);
         }
      return(result);
      }

   /**
    * Get a 7-bit field from the bytes at the given offset. This is used to
    * extract the color indices from the byte buffer while decoding any encoding
    * which uses 7-bit gray scale colors.
    *
    * @param buf a byte array containing a decimated delivered tile encoding or
    *       a buffer formed by an overlay of a number of them.
    * @param off the offset into the array where the encoding starts.
    * @param idx index of the 7-bit field to fetched.
    *
    * @return int an integer up to 7-bits containing the index of the gray
    *       scale field requested.
    */
   private int get7BitField(byte[] buf, int off, int idx)
      {
      int result = 0;
      int index1 = off + ((7 * idx) / BYTE_SIZE);

      switch (idx % 8)
         {
         case 0:
            result = ((buf[index1] & 0xFE) >> 1);
            break;
         case 1:
            result = ((buf[index1] & 0x01) << 6) | ((buf[index1 + 1] & 0xFC) >> 2);
            break;
         case 2:
            result = ((buf[index1] & 0x03) << 5) | ((buf[index1 + 1] & 0xF8) >> 3);
            break;
         case 3:
            result = ((buf[index1] & 0x07) << 4) | ((buf[index1 + 1] & 0xF0) >> 4);
            break;
         case 4:
            result = ((buf[index1] & 0x0F) << 3) | ((buf[index1 + 1] & 0xE0) >> 5);
            break;
         case 5:
            result = ((buf[index1] & 0x1F) << 2) | ((buf[index1 + 1] & 0xC0) >> 6);
            break;
         case 6:
            result = ((buf[index1] & 0x3F) << 1) | ((buf[index1 + 1] & 0x80) >> 7);
            break;
         case 7:
            result = (buf[index1] & 0x7F);
         }
      return(result);
      }

   public static void logStatistics()
      {
      int allCCCnt = allPixCCCnt + chgPixCCCnt + mapAllCCCnt + mapChgCCCnt + pntLstCCCnt;
      int allCGCnt = allPixCGCnt + chgPixCGCnt + mapAllCGCnt + mapChgCGCnt + pntLstCGCnt;
      int allFCCnt = allPixFCCnt + chgPixFCCnt + mapAllFCCnt + mapChgFCCnt + pntLstFCCnt;
      int allFGCnt = allPixFGCnt + chgPixFGCnt + mapAllFGCnt + mapChgFGCnt + pntLstFGCnt;

      if (allCCCnt + allCGCnt + allFCCnt + allFGCnt < 1)
         return;

      long cumLen;
      String text = "VideoDecoder.AVERAGE_COMPRESSION:";

      cumLen = allPixCGCumLen + chgPixCGCumLen + mapAllCGCumLen + mapChgCGCumLen + pntLstCGCumLen;
      if (cumLen > 0)
         text += " CG=" + (((int)((((double)allCGCnt * 650) / cumLen) + .5)) / 10D);
      cumLen = allPixCCCumLen + chgPixCCCumLen + mapAllCCCumLen + mapChgCCCumLen + pntLstCCCumLen;
      if (cumLen > 0)
         text += " CC=" + (((int)((((double)allCCCnt * 1290) / cumLen) + .5)) / 10D);
      cumLen = allPixFGCumLen + chgPixFGCumLen + mapAllFGCumLen + mapChgFGCumLen + pntLstFGCumLen;
      if (cumLen > 0)
         text += " FG=" + (((int)((((double)allFGCnt * 2570) / cumLen) + .5)) / 10D);
      cumLen = allPixFCCumLen + chgPixFCCumLen + mapAllFCCumLen + mapChgFCCumLen + pntLstFCCumLen;
      if (cumLen > 0)
         text += " FC=" + (((int)((((double)allFCCnt * 5130) / cumLen) + .5)) / 10D);

      Debug.log(text);

      if (colorTblDeltaCnt > 0)
         {
         text = "VideoEncoder.colorTblDeltaCnt = " + colorTblDeltaCnt;
         Debug.log(text);

         colorTblDeltaCnt = 0;
         }

      if (allPixCCCnt + allPixCGCnt + allPixFCCnt + allPixFGCnt > 0)
         {
         text = "VideoDecoder.allPixCnt:";
         if (allPixCGCnt > 0)
            text += " CG=" + allPixCGCnt + " (" + (((int)((((double)allPixCGCnt * 1000) / allCGCnt) + .5)) / 10D) + "%)";
         if (allPixCCCnt > 0)
            text += " CC=" + allPixCCCnt + " (" + (((int)((((double)allPixCCCnt * 1000) / allCCCnt) + .5)) / 10D) + "%)";
         if (allPixFGCnt > 0)
            text += " FG=" + allPixFGCnt + " (" + (((int)((((double)allPixFGCnt * 1000) / allFGCnt) + .5)) / 10D) + "%)";
         if (allPixFCCnt > 0)
            text += " FC=" + allPixFCCnt + " (" + (((int)((((double)allPixFCCnt * 1000) / allFCCnt) + .5)) / 10D) + "%)";
         Debug.log(text);

         text = "VideoDecoder.allPixCompression:";
         if (allPixCGCnt > 0)
            text += " CG=" + (((int)((((double)allPixCGCnt * 650) / allPixCGCumLen) + .5)) / 10D);
         if (allPixCCCnt > 0)
            text += " CC=" + (((int)((((double)allPixCCCnt * 1290) / allPixCCCumLen) + .5)) / 10D);
         if (allPixFGCnt > 0)
            text += " FG=" + (((int)((((double)allPixFGCnt * 2570) / allPixFGCumLen) + .5)) / 10D);
         if (allPixFCCnt > 0)
            text += " FC=" + (((int)((((double)allPixFCCnt * 5130) / allPixFCCumLen) + .5)) / 10D);
         Debug.log(text);

         allPixCCCnt = 0;
         allPixCCCumLen = 0;
         allPixCGCnt = 0;
         allPixCGCumLen = 0;
         allPixFCCnt = 0;
         allPixFCCumLen = 0;
         allPixFGCnt = 0;
         allPixFGCumLen = 0;
         }

      if (chgPixCCCnt + chgPixCGCnt + chgPixFCCnt + chgPixFGCnt > 0)
         {
         text = "VideoDecoder.chgPixCnt:";
         if (chgPixCGCnt > 0)
            text += " CG=" + chgPixCGCnt + " (" + (((int)((((double)chgPixCGCnt * 1000) / allCGCnt) + .5)) / 10D) + "%)";
         if (chgPixCCCnt > 0)
            text += " CC=" + chgPixCCCnt + " (" + (((int)((((double)chgPixCCCnt * 1000) / allCCCnt) + .5)) / 10D) + "%)";
         if (chgPixFGCnt > 0)
            text += " FG=" + chgPixFGCnt + " (" + (((int)((((double)chgPixFGCnt * 1000) / allFGCnt) + .5)) / 10D) + "%)";
         if (chgPixFCCnt > 0)
            text += " FC=" + chgPixFCCnt + " (" + (((int)((((double)chgPixFCCnt * 1000) / allFCCnt) + .5)) / 10D) + "%)";
         Debug.log(text);

         text = "VideoDecoder.chgPixCompression:";
         if (chgPixCGCnt > 0)
            text += " CG=" + (((int)((((double)chgPixCGCnt * 650) / chgPixCGCumLen) + .5)) / 10D);
         if (chgPixCCCnt > 0)
            text += " CC=" + (((int)((((double)chgPixCCCnt * 1290) / chgPixCCCumLen) + .5)) / 10D);
         if (chgPixFGCnt > 0)
            text += " FG=" + (((int)((((double)chgPixFGCnt * 2570) / chgPixFGCumLen) + .5)) / 10D);
         if (chgPixFCCnt > 0)
            text += " FC=" + (((int)((((double)chgPixFCCnt * 5130) / chgPixFCCumLen) + .5)) / 10D);
         Debug.log(text);

         chgPixCCCnt = 0;
         chgPixCCCumLen = 0;
         chgPixCGCnt = 0;
         chgPixCGCumLen = 0;
         chgPixFCCnt = 0;
         chgPixFCCumLen = 0;
         chgPixFGCnt = 0;
         chgPixFGCumLen = 0;
         }

      if (mapAllCCCnt + mapAllCGCnt + mapAllFCCnt + mapAllFGCnt > 0)
         {
         text = "VideoDecoder.mapAllCnt:";
         if (mapAllCGCnt > 0)
            text += " CG=" + mapAllCGCnt + " (" + (((int)((((double)mapAllCGCnt * 1000) / allCGCnt) + .5)) / 10D) + "%)";
         if (mapAllCCCnt > 0)
            text += " CC=" + mapAllCCCnt + " (" + (((int)((((double)mapAllCCCnt * 1000) / allCCCnt) + .5)) / 10D) + "%)";
         if (mapAllFGCnt > 0)
            text += " FG=" + mapAllFGCnt + " (" + (((int)((((double)mapAllFGCnt * 1000) / allFGCnt) + .5)) / 10D) + "%)";
         if (mapAllFCCnt > 0)
            text += " FC=" + mapAllFCCnt + " (" + (((int)((((double)mapAllFCCnt * 1000) / allFCCnt) + .5)) / 10D) + "%)";
         Debug.log(text);

         text = "VideoDecoder.mapAllCompression:";
         if (mapAllCGCnt > 0)
            text += " CG=" + (((int)((((double)mapAllCGCnt * 650) / mapAllCGCumLen) + .5)) / 10D);
         if (mapAllCCCnt > 0)
            text += " CC=" + (((int)((((double)mapAllCCCnt * 1290) / mapAllCCCumLen) + .5)) / 10D);
         if (mapAllFGCnt > 0)
            text += " FG=" + (((int)((((double)mapAllFGCnt * 2570) / mapAllFGCumLen) + .5)) / 10D);
         if (mapAllFCCnt > 0)
            text += " FC=" + (((int)((((double)mapAllFCCnt * 5130) / mapAllFCCumLen) + .5)) / 10D);
         Debug.log(text);

         mapAllCCCnt = 0;
         mapAllCCCumLen = 0;
         mapAllCGCnt = 0;
         mapAllCGCumLen = 0;
         mapAllFCCnt = 0;
         mapAllFCCumLen = 0;
         mapAllFGCnt = 0;
         mapAllFGCumLen = 0;
         }

      if (mapChgCCCnt + mapChgCGCnt + mapChgFCCnt + mapChgFGCnt > 0)
         {
         text = "VideoDecoder.mapChgCnt:";
         if (mapChgCGCnt > 0)
            text += " CG=" + mapChgCGCnt + " (" + (((int)((((double)mapChgCGCnt * 1000) / allCGCnt) + .5)) / 10D) + "%)";
         if (mapChgCCCnt > 0)
            text += " CC=" + mapChgCCCnt + " (" + (((int)((((double)mapChgCCCnt * 1000) / allCCCnt) + .5)) / 10D) + "%)";
         if (mapChgFGCnt > 0)
            text += " FG=" + mapChgFGCnt + " (" + (((int)((((double)mapChgFGCnt * 1000) / allFGCnt) + .5)) / 10D) + "%)";
         if (mapChgFCCnt > 0)
            text += " FC=" + mapChgFCCnt + " (" + (((int)((((double)mapChgFCCnt * 1000) / allFCCnt) + .5)) / 10D) + "%)";
         Debug.log(text);

         text = "VideoDecoder.mapChgCompression:";
         if (mapChgCGCnt > 0)
            text += " CG=" + (((int)((((double)mapChgCGCnt * 650) / mapChgCGCumLen) + .5)) / 10D);
         if (mapChgCCCnt > 0)
            text += " CC=" + (((int)((((double)mapChgCCCnt * 1290) / mapChgCCCumLen) + .5)) / 10D);
         if (mapChgFGCnt > 0)
            text += " FG=" + (((int)((((double)mapChgFGCnt * 2570) / mapChgFGCumLen) + .5)) / 10D);
         if (mapChgFCCnt > 0)
            text += " FC=" + (((int)((((double)mapChgFCCnt * 5130) / mapChgFCCumLen) + .5)) / 10D);
         Debug.log(text);

         mapChgCCCnt = 0;
         mapChgCCCumLen = 0;
         mapChgCGCnt = 0;
         mapChgCGCumLen = 0;
         mapChgFCCnt = 0;
         mapChgFCCumLen = 0;
         mapChgFGCnt = 0;
         mapChgFGCumLen = 0;
         }

      if (pntLstCCCnt + pntLstCGCnt + pntLstFCCnt + pntLstFGCnt > 0)
         {
         text = "VideoDecoder.pntLstCnt:";
         if (pntLstCGCnt > 0)
            text += " CG=" + pntLstCGCnt + " (" + (((int)((((double)pntLstCGCnt * 1000) / allCGCnt) + .5)) / 10D) + "%)";
         if (pntLstCCCnt > 0)
            text += " CC=" + pntLstCCCnt + " (" + (((int)((((double)pntLstCCCnt * 1000) / allCCCnt) + .5)) / 10D) + "%)";
         if (pntLstFGCnt > 0)
            text += " FG=" + pntLstFGCnt + " (" + (((int)((((double)pntLstFGCnt * 1000) / allFGCnt) + .5)) / 10D) + "%)";
         if (pntLstFCCnt > 0)
            text += " FC=" + pntLstFCCnt + " (" + (((int)((((double)pntLstFCCnt * 1000) / allFCCnt) + .5)) / 10D) + "%)";
         Debug.log(text);

         text = "VideoDecoder.pntLstCompression:";
         if (pntLstCGCnt > 0)
            text += " CG=" + (((int)((((double)pntLstCGCnt * 650) / pntLstCGCumLen) + .5)) / 10D);
         if (pntLstCCCnt > 0)
            text += " CC=" + (((int)((((double)pntLstCCCnt * 1290) / pntLstCCCumLen) + .5)) / 10D);
         if (pntLstFGCnt > 0)
            text += " FG=" + (((int)((((double)pntLstFGCnt * 2570) / pntLstFGCumLen) + .5)) / 10D);
         if (pntLstFCCnt > 0)
            text += " FC=" + (((int)((((double)pntLstFCCnt * 5130) / pntLstFCCumLen) + .5)) / 10D);
         Debug.log(text);

         pntLstCCCnt = 0;
         pntLstCCCumLen = 0;
         pntLstCGCnt = 0;
         pntLstCGCumLen = 0;
         pntLstFCCnt = 0;
         pntLstFCCumLen = 0;
         pntLstFGCnt = 0;
         pntLstFGCumLen = 0;
         }
      }
   public int putEncoding(byte[] enc, int off)
      {
      int encoding = enc[off] & 0xFF;
      int len = 0;

      switch (encoding)
         {
         case ALL_PIX_CG:
         case ALL_PIX_CC:
         case ALL_PIX_FG:
         case ALL_PIX_FC:
            len = decodeAllPixelsEncoding(enc, off);
            break;

         case CHG_PIX_CG:
         case CHG_PIX_CC:
         case CHG_PIX_FG:
         case CHG_PIX_FC:
            len = decodeChangedPixelsEncoding(enc, off);
            break;

         case MAP_ALL_CG:
         case MAP_ALL_CC:
         case MAP_ALL_FG:
         case MAP_ALL_FC:
            len = decodeMapAllEncoding(enc, off);
            break;

         case MAP_CHG_CG:
         case MAP_CHG_CC:
         case MAP_CHG_FG:
         case MAP_CHG_FC:
            len = decodeMapChangedEncoding(enc, off);
            break;

         case PNT_LST_CG:
         case PNT_LST_CC:
         case PNT_LST_FG:
         case PNT_LST_FC:
            len = decodePointListsEncoding(enc, off);
            break;

         default:
            throw new IllegalArgumentException("Invalid encoding type");
         }

      return(len);
      }
   }
