/*
 * Holds the debug flags of the application sharing code as constants, each fetched from Debug by a
 * name made of "appShare." and the flag's subject. Other code reads these fields rather than
 * repeating the names, so each name is looked up in one place and shared.
 */
package com.dormelio.groupware.appshare;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Named debug flags for the application sharing code, each looked up once by its dotted name
 * under "appShare".
 */
public class AppShareDebug
{
    /**
     * Never instantiated; only the static fields are used.
     */
    private AppShareDebug()
    {
    }

    /**
     * Every flag is fetched during class initialization, which runs once, on the first access to
     * any of these fields; a new flag needs a field here with its own dotted name.
     */
    public static final DebugFlag AOI = Debug.getDebugFlag("appShare.aoi");
    public static final DebugFlag BUTTON = Debug.getDebugFlag("appShare.button");
    public static final DebugFlag CACHE = Debug.getDebugFlag("appShare.cache");
    public static final DebugFlag CONTROL = Debug.getDebugFlag("appShare.control");
    public static final DebugFlag CURSOR = Debug.getDebugFlag("appShare.cursor");
    public static final DebugFlag HOST = Debug.getDebugFlag("appShare.host");
    public static final DebugFlag HOST_ACTION = Debug.getDebugFlag("appShare.hostAction");
    public static final DebugFlag HOST_NOTIFY = Debug.getDebugFlag("appShare.hostNotify");
    public static final DebugFlag HOST_WIN = Debug.getDebugFlag("appShare.hostWin");
    public static final DebugFlag KEYS = Debug.getDebugFlag("appShare.keys");
    /** Set, no host is made, so this client can only view. */
    public static final DebugFlag NO_HOST = Debug.getDebugFlag("appShare.noHost");
    public static final DebugFlag REASON = Debug.getDebugFlag("appShare.reason");
    public static final DebugFlag REGION_SCALE = Debug.getDebugFlag("appShare.regionScale");
    public static final DebugFlag SCALE = Debug.getDebugFlag("appShare.scale");
    public static final DebugFlag SCROLL = Debug.getDebugFlag("appShare.scroll");
    public static final DebugFlag SHOW_GRID = Debug.getDebugFlag("appShare.showGrid");
    public static final DebugFlag SIZE = Debug.getDebugFlag("appShare.size");
    public static final DebugFlag START = Debug.getDebugFlag("appShare.start");
    public static final DebugFlag STATE = Debug.getDebugFlag("appShare.state");
    public static final DebugFlag STATS = Debug.getDebugFlag("appShare.stats");
    public static final DebugFlag TILE_INFO = Debug.getDebugFlag("appShare.tileInfo");
    public static final DebugFlag UI = Debug.getDebugFlag("appShare.ui");
}
