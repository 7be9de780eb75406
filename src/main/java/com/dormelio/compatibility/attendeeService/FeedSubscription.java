package com.dormelio.compatibility.attendeeService;

/**
 * A FeedSubscription handles the per connection delivery of information from a feed.
 *
 */
public class FeedSubscription
{
    //---------------------------------------------------------------------------------------------
    //                                 PUBLIC METHODS
    //---------------------------------------------------------------------------------------------
    public FeedSubscription(String feedName, short feedIndex, int feedType, AttendeeService attendeeService, ClientConnection clientConnection)
    {
    }

    //---------------------------------------------------------------------------------------------

    public void setText(String text, boolean startOutput) throws java.io.IOException
    {
    }

    //---------------------------------------------------------------------------------------------

    public void startOutput()
    {
    }
}
