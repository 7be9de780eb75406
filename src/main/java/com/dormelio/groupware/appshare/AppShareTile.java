package com.dormelio.groupware.appshare;

/**
 * One 16x16 tile of a shared screen: its column and row in the tile grid of the host's screen
 * (pixel x = col * 16) and its 256 ARGB pixels, row by row.
 */
public final class AppShareTile
{
    public int col;
    public int row;
    public int[] pixels;

    public AppShareTile(int col, int row, int[] pixels)
    {
        this.col = col;
        this.row = row;
        this.pixels = pixels;
    }
}
