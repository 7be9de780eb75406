package com.dormelio.groupware.profile;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * The profile protocol: the "profile" channel, on which members send their profiles to the
 * server and the server passes them on, and the chair's distribution setting
 * "profile.distribution" (0 none, 1 the moderators' profiles, 3 all profiles).
 */
public class ProfileProtocol extends JinxProtocolAdapter
{
    public ProfileProtocol()
    {
        super("profile", (byte) 4, "profile.distribution", ControlProtocol.GLOBAL_SCOPE, Byte.valueOf((byte) 3));
    }
}
