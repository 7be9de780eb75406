package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;

/**
 * Decodes the tiles a host encodes (see {@link AppShareTileDefn} for the form) one at a time,
 * keeping the tile history the host's duplicates refer to.
 */
public final class AppShareTileDecoder
{
    /** The tile history. */
    private final History history = new History();

    /** The background colour as ARGB. */
    private final int background;

    /** Tiles and bytes decoded, by type. */
    private final long[] tiles = new long[AppShareTileDefn.RAW + 1];
    private final long[] bytes = new long[AppShareTileDefn.RAW + 1];

    /**
     * @param format the encoding version; -1 for the current one, the only one there is
     * @param historyCount the size of the tile history in bytes
     * @param bg15 the background colour, 15-bit
     */
    public AppShareTileDecoder(int format, int historyCount, short bg15)
    {
        background = expandColor(bg15);
        setCacheSize(historyCount);
    }

    /**
     * Expands a 15-bit colour to opaque ARGB, each 5-bit channel widened by repeating its top
     * bits (31 becomes 255).
     */
    public static int expandColor(short rgb15)
    {
        int argb = 0xff000000;

        for (int i = 0; i < 3; ++i) {
            int chnl = (rgb15 >> (i * 5)) & 0x1f;

            argb |= ((chnl << 3) | (chnl >> 2)) << (i * 8);
        }
        return argb;
    }

    /**
     * Decodes the tile at the offset into the tile given.
     *
     * @param buf the encoded tiles
     * @param off where the tile starts
     * @param len where the data ends (an index into buf)
     * @param desc filled with the tile's definition, or null
     * @param tile receives the tile's place and pixels
     * @return the bytes the tile took; 0 at the end of the data
     * @throws IllegalStateException if the data is cut short or names an unknown type or an
     *         empty history slot
     */
    public int decodeTileDefn(byte[] buf, int off, int len, AppShareTileDesc desc,
                              AppShareTile tile)
    {
        if (off >= len) {
            return 0;
        }
        AppShareTileDefn defn = desc != null ? desc.defn : new AppShareTileDefn();
        int pos = off;

        check(buf, pos, len, AppShareTileDefn.HEADER_SIZE);
        defn.type = buf[pos];
        defn.col = readShort(buf, pos + 1) & 0xffff;
        defn.row = readShort(buf, pos + 3) & 0xffff;
        defn.slot = -1;
        pos += AppShareTileDefn.HEADER_SIZE;
        tile.col = defn.col;
        tile.row = defn.row;

        int[] px = tile.pixels;

        switch (defn.type) {
            case AppShareTileDefn.BACKGROUND:
                java.util.Arrays.fill(px, background);
                break;

            case AppShareTileDefn.SOLID:
                check(buf, pos, len, 2);
                java.util.Arrays.fill(px, expandColor(readShort(buf, pos)));
                pos += 2;
                break;

            case AppShareTileDefn.DUPLICATE:
                check(buf, pos, len, 2);
                defn.slot = readShort(buf, pos);
                pos += 2;
                System.arraycopy(history.get(defn.slot), 0, px, 0, px.length);
                break;

            case AppShareTileDefn.RUNS: {
                check(buf, pos, len, 3);
                defn.slot = readShort(buf, pos);
                int runs = (buf[pos + 2] & 0xff) == 0 ? 256 : buf[pos + 2] & 0xff;
                int at = 0;

                pos += 3;
                check(buf, pos, len, runs * 3);
                for (int r = 0; r < runs; r++, pos += 3) {
                    int n = (buf[pos] & 0xff) == 0 ? 256 : buf[pos] & 0xff;

                    if (at + n > px.length) {
                        throw new IllegalStateException("Tile runs overflow at " + pos);
                    }
                    java.util.Arrays.fill(px, at, at + n, expandColor(readShort(buf, pos + 1)));
                    at += n;
                }
                if (at != px.length) {
                    throw new IllegalStateException("Tile runs short at " + pos);
                }
                history.put(defn.slot, px);
                break;
            }

            case AppShareTileDefn.RAW:
                check(buf, pos, len, 2 + 2 * px.length);
                defn.slot = readShort(buf, pos);
                pos += 2;
                for (int i = 0; i < px.length; i++, pos += 2) {
                    px[i] = expandColor(readShort(buf, pos));
                }
                history.put(defn.slot, px);
                break;

            default:
                throw new IllegalStateException("Unknown tile type " + defn.type + " at " + off);
        }
        tiles[defn.type]++;
        bytes[defn.type] += pos - off;
        return pos - off;
    }

    private static void check(byte[] buf, int pos, int len, int n)
    {
        if (pos + n > len || pos + n > buf.length) {
            throw new IllegalStateException("Tile data cut short at " + pos);
        }
    }

    private static short readShort(byte[] buf, int pos)
    {
        return (short) ((buf[pos] << 8) | (buf[pos + 1] & 0xff));
    }

    public History getHistory()
    {
        return history;
    }

    /** Returns the size of the tile history in bytes. */
    public int getCacheSize()
    {
        return history.slots.length * AppShareTileDefn.HISTORY_BYTES;
    }

    /** Takes a new tile history size in bytes; the history is emptied. */
    public void setCacheSize(int size)
    {
        history.slots = new int[Math.max(0, size) / AppShareTileDefn.HISTORY_BYTES][];
    }

    /** Empties the tile history. */
    public void purgeHistory()
    {
        java.util.Arrays.fill(history.slots, null);
    }

    /** Returns the tiles and bytes decoded by type. */
    public String getStats()
    {
        StringBuffer buf = new StringBuffer("Tiles decoded:");

        for (int t = 0; t < tiles.length; t++) {
            buf.append(" ").append(AppShareTileDefn.typeName(t)).append("=").append(tiles[t])
               .append(" (").append(bytes[t]).append(" bytes)");
        }
        return buf.toString();
    }

    /** Logs the share of each tile type in the tiles decoded. */
    public void showHistogramData()
    {
        long total = 0;

        for (int t = 0; t < tiles.length; t++) {
            total += tiles[t];
        }
        for (int t = 0; t < tiles.length && total > 0; t++) {
            StringBuffer bar = new StringBuffer();

            for (long n = tiles[t] * 50 / total; n > 0; n--) {
                bar.append('#');
            }
            Debug.message(this, "showHistogramData",
                          AppShareTileDefn.typeName(t) + "\t" + tiles[t] + "\t" + bar);
        }
    }

    /** The tile history: pixels by slot. */
    public static final class History
    {
        int[][] slots = new int[0][];

        int[] get(int slot)
        {
            if (slot < 0 || slot >= slots.length || slots[slot] == null) {
                throw new IllegalStateException("Empty history slot " + slot);
            }
            return slots[slot];
        }

        void put(int slot, int[] pixels)
        {
            if (slot >= 0 && slot < slots.length) {
                slots[slot] = (int[]) pixels.clone();
            }
        }

        /**
         * Returns another slot holding the same pixels as the slot the definition stored or
         * repeated, or -1.
         */
        public int lookupDuplicate(AppShareTileDefn defn)
        {
            if (defn.slot < 0 || defn.slot >= slots.length || slots[defn.slot] == null) {
                return -1;
            }
            for (int i = 0; i < slots.length; i++) {
                if (i != defn.slot && java.util.Arrays.equals(slots[i], slots[defn.slot])) {
                    return i;
                }
            }
            return -1;
        }
    }
}
