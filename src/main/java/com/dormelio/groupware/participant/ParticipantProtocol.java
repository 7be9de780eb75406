package com.dormelio.groupware.participant;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * ParticipantProtocol is the protocol extension for properties used by
 * the Participant Module.
 */
public class ParticipantProtocol extends JinxProtocolAdapter
{
    /**
     * The "away" state property.
     */
    public static final String AWAY_PROPERTY = "participant.steppedAway";

    /**
     * The "setting up audio" state property.
     */
    public static final String SETTING_UP_AUDIO_PROPERTY =
        "participant.settingUpAudio";

    /**
     * Creates a ParticipantProtocol object.
     */
    public ParticipantProtocol()
    {
        // Both state properties start as false. needsRepaint and the listener registration in
        // NameInfoColumn match on these exact name strings.
        defineProperty(AWAY_PROPERTY, ControlProtocol.CLIENT_SCOPE, Boolean.FALSE);
        defineProperty(SETTING_UP_AUDIO_PROPERTY, ControlProtocol.CLIENT_SCOPE,
            Boolean.FALSE);
    }
}
