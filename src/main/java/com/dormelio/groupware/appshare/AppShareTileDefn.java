package com.dormelio.groupware.appshare;

/**
 * The header of one encoded tile and the encoding types. An encoded tile is: the type (byte), the
 * column and the row (unsigned shorts); then by type:
 * <ul>
 * <li>BACKGROUND: nothing, the tile has the background colour;</li>
 * <li>SOLID: one colour;</li>
 * <li>DUPLICATE: the history slot (short) whose tile it repeats;</li>
 * <li>RUNS: the history slot it is stored in (short, -1 for none), the number of runs (byte,
 *     0 meaning 256), then each run's length (byte, 0 meaning 256) and colour;</li>
 * <li>RAW: the history slot it is stored in, then 256 colours.</li>
 * </ul>
 * Colours are 15-bit (red in bits 10-14, green 5-9, blue 0-4) as shorts; pixels run row by row.
 * The history holds the last tiles stored, in the slots the host names; a host names only slots
 * it stored since its history was last flushed.
 */
public final class AppShareTileDefn
{
    public static final int BACKGROUND = 0;
    public static final int SOLID = 1;
    public static final int DUPLICATE = 2;
    public static final int RUNS = 3;
    public static final int RAW = 4;

    /** The bytes of the header: type, column and row. */
    public static final int HEADER_SIZE = 5;

    /** The bytes of history one tile takes (256 15-bit colours). */
    public static final int HISTORY_BYTES = 512;

    private static final String[] TYPE_NAMES = {"background", "solid", "duplicate", "runs", "raw"};

    public int type;
    public int col;
    public int row;

    /** The history slot stored to (RUNS, RAW) or repeated (DUPLICATE); -1 for none. */
    public int slot = -1;

    public static String typeName(int type)
    {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "type " + type;
    }
}
