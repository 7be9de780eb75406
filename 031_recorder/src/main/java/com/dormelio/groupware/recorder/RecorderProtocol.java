package com.dormelio.groupware.recorder;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

public class RecorderProtocol
    extends JinxProtocolAdapter
{
    /** Debugging flag */
    public static final DebugFlag DEBUG = Debug.getDebugFlag("recorder");
    /** Channel name constant */
    public static final String CHANNEL = "recorder";
    /** Property name constant */
    public static final String ENABLED_PROPERTY = "recorder.enabled";
    /** Property name constant */
    public static final String FORCED_PROPERTY = "recorder.forced";
    /** Constant for priority on the recorder channel */
    public static final byte PRIORITY = 2;
    /**
     * Command codes on the recorder channel. 1 is sent to address 0 to ask for the recording to be
     * cleared. 2 comes back from address 0 when that clear failed.
     */
    public static final byte CLEAR_RECORDING = 1;
    public static final byte CLEAR_ERROR = 2;


    /**
     * Constructor for RecorderProtocol.
     */
    public RecorderProtocol()
    {
        this(false, false);
    }


    /**
     * Constructor for RecorderProtocol.
     *
     * @param enabled  initial value of the enabled property
     * @param forcedOn initial value of the forced property
     */
    public RecorderProtocol(boolean forcedOn, boolean enabled)
    {
        defineChannel(CHANNEL, PRIORITY);
        defineProperty(ENABLED_PROPERTY, (byte) 1,
            (enabled ? Boolean.TRUE : Boolean.FALSE));
        defineProperty(FORCED_PROPERTY, (byte) 1,
            (forcedOn ? Boolean.TRUE : Boolean.FALSE));
    }
}
