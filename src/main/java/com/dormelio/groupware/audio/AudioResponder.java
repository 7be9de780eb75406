package com.dormelio.groupware.audio;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.DefaultProtocolResponder;

/**
 * Answers STATUS_REQ with a STATUS_ACK, and ignores every other audio command.
 */
public class AudioResponder
    extends DefaultProtocolResponder
    implements ChannelDataListener
{
    public AudioResponder()
    {
        super(new AudioProtocol());
        setChannelDataListener(this);
    }


    public void onChannelData(ChannelDataEvent e)
    {
        switch (e.getCommand()) {

            case AudioProtocol.STATUS_REQ:
                // The reply goes back to the asker on the first channel in the inherited list, so
                // at least one channel must be registered.
                Channel chnl = (Channel) super.channels.get(0);
                ChannelDataEvent event =
                    ChannelDataEvent.getInstance(this, e.getSourceAddress(), AudioProtocol.STATUS_ACK);
                chnl.onChannelData(event, Channel.URGENT_DATA);
                break;

            default:
                break;

            //
            // Other audio commands need no response here.
            //


        }
    }
}
