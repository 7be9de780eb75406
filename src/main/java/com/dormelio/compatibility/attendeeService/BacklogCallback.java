package com.dormelio.compatibility.attendeeService;

/**
 * A text feed that sends its backlog to a new subscriber.
 */
public interface BacklogCallback
{
    /**
     * Sends the text so far to a subscriber that has just joined the feed.
     *
     * @param subscriber the new subscription
     */
    void backlogCallback(FeedSubscription subscriber);
}
