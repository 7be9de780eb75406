package com.dormelio.groupware.video;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.DefaultProtocolResponder;

/**
 * Protocol responder for the video protocol.
 */
public class VideoResponder extends DefaultProtocolResponder implements ChannelDataListener
{
    /**
     * Creates a new VideoResponder object.
     */
    public VideoResponder()
    {
        super(new VideoProtocol());
        // The responder registers itself as its own channel data listener, so data for the video
        // protocol arrives in onChannelData below.
        setChannelDataListener(this);
    }

    //~ Methods ----------------------------------------------------

    /**
     * Answers selected video commands on the first channel.
     *
     * @param  e  the channel data event
     */
    public void onChannelData(ChannelDataEvent e)
    {

        ChannelDataEvent             event;
        Channel                      chnl;

        // Only commands 9 and 68 to 71 get an answer; every other command is ignored. Each answer
        // goes out on the channel at index 0, to the member that sent the command.
        switch (e.getCommand())
        {
            case VideoProtocol.QUERY_STATE :
                chnl    = (Channel) channels.get(0);
                event   = ChannelDataEvent.getInstance(this, e.getSourceAddress(),
                                                VideoProtocol.QUALITY_FC);
                chnl.onChannelData(event, Channel.URGENT_DATA);
                break;

            // These four commands all share one reply.
            case VideoProtocol.VIDEO_FRAME_MIDDLE_NEED_ACK :
            case VideoProtocol.VIDEO_FRAME_END_NEED_ACK :
            case VideoProtocol.VIDEO_FRAME_START_NEED_ACK :
            case VideoProtocol.VIDEO_FRAME_NEED_ACK :
                chnl    = (Channel) channels.get(0);
                event   = ChannelDataEvent.getInstance(this, e.getSourceAddress(),
                                                VideoProtocol.VIDEO_DATA_ACK);
                chnl.onChannelData(event, Channel.URGENT_DATA);
                break;
        }
    }
}
