package com.dormelio.groupware.appshare;

/**
 * Describes a decoded tile for debugging: AppShareTileDecoder.decodeTileDefn fills in the
 * definition it read.
 */
public final class AppShareTileDesc
{
    public AppShareTileDefn defn = new AppShareTileDefn();
}
