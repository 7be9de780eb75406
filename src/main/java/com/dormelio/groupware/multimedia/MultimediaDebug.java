package com.dormelio.groupware.multimedia;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * A class to house debugging flags for the Multimedia package.
 *
 */
public class MultimediaDebug {
    /** Debug flag turns on UI diagnostics */
    public static final DebugFlag UI = Debug.getDebugFlag("Multimedia.ui");
    /** Debug flag turns on web server diagnostics */
    public static final DebugFlag WEB_SERVER =
            Debug.getDebugFlag("Multimedia.webServer");
	/** Debug flag turns on web server http connection diagnostics */
	public static final DebugFlag WEB_SERVER_HTTP =
		Debug.getDebugFlag("Multimedia.webServerHttp");
	/** Debug flag turns on web server data diagnostic messages */
	public static final DebugFlag WEB_SERVER_DATA =
		Debug.getDebugFlag("Multimedia.webServerData");
}
