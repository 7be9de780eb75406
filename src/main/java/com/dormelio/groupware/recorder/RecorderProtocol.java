package com.dormelio.groupware.recorder;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * The RecorderProtocol class defines the protocol elements common to
 * the JinxRecorderModule and JinxRecorder and also initializes the
 * properties used to enable/disable recording.  The recording has
 * its own channel and one channel command for clearing the recording in
 * the case of a failure of the command.
 */
public class RecorderProtocol extends JinxProtocolAdapter
{
    /** Debug flag for this class or package */
    public static final DebugFlag DEBUG =
        Debug.getDebugFlag("recorder");

    /** Property name for recorder status */
    public static final String ENABLED_PROPERTY = "recorder.enabled";
    /** Property name for inability to control recorder status */
    public static final String FORCED_PROPERTY = "recorder.forced";

    // channels

    /** Channel to use for sending Record commands to the Recorder. */
    public static final String CHANNEL = "recorder";
    /** Priority of the recorder channel */
    public static final byte PRIORITY = 2;

    // commands

    /** Clear the current recording */
    public static final byte CLEAR_RECORDING = 1;
    /** Error clearing a recording */
    public static final byte CLEAR_ERROR = 2;

    /**
     * Creates the RecorderProtocol with unforced and disabled record property
     * and a channel for recorder commands
     */
    public RecorderProtocol()
    {
        // Defaults to not forced and not enabled, so nothing is recorded at connect time and the
        // Chair can start recording by hand.
        this(false,false);
    }

    /**
     * Creates a RecorderProtocol with the given recording initial state and a
     * channel for recorder commands.
     *
     * @param force   if true, then the Chair cannot start/stop the recording
     * @param enabled if true, then recording commences at the start of the
     *                connection
     */
    public RecorderProtocol(boolean force, boolean enabled)
    {
        // CLEAR_RECORDING requests and CLEAR_ERROR replies travel on this channel.
        defineChannel(CHANNEL, PRIORITY);
        // Readers fall back to false when this property is absent, so recording stays off until it
        // is set true.
        defineProperty(ENABLED_PROPERTY, ControlProtocol.GLOBAL_SCOPE,
                        enabled ? Boolean.TRUE : Boolean.FALSE);
        // Readers fall back to true when this property is absent, which hides the Chair's
        // recording controls.
        defineProperty(FORCED_PROPERTY, ControlProtocol.GLOBAL_SCOPE,
                        force ? Boolean.TRUE : Boolean.FALSE);
    }
}
