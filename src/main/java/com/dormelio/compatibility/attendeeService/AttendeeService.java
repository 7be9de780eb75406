/*
 * Models one feed: private constructors record its name, a type byte, icon, panel mode, layer and
 * optional container, and the instance getters hand those values back. The static register
 * methods, lookups and flags return fixed values whatever their input, so callers must cope with
 * null feeds, index -1 and capture reported as off. The instance methods that take text, audio,
 * tiles, sizes or condition data change no state. processArguments is the only method whose result
 * depends on its input.
 */
package com.dormelio.compatibility.attendeeService;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.ImageIcon;

public class AttendeeService
        implements BacklogCallback
{
    private String myFeedName;
    /**
     * Set once in the constructor: 1 when the feed is built without a container, 0 when built with
     * one; getFeedType returns it unchanged.
     */
    private byte myType;

    private AttendeeService(String feedName, ImageIcon iconImage, byte panelMode, byte layer)
            throws java.io.IOException
    {
        // Chains to the full constructor with type 1 and a null container.
        this(feedName, (byte)1, iconImage, panelMode, layer, null);
    }

    private AttendeeService(String feedName, Container serviceContainer, ImageIcon feedIcon, byte panelMode, byte layer)
            throws java.io.IOException
    {
        // Chains with type 0 and keeps the supplied container.
        this(feedName, (byte)0, feedIcon, panelMode, layer, serviceContainer);
    }

    private AttendeeService(String feedName, byte type, ImageIcon feedIcon, byte panelMode, byte layer, Container serviceContainer)
            throws java.io.IOException
    {
        myFeedName = feedName;
        myType = type;
        // The this. prefix is required because the parameter feedIcon shadows the field; without
        // it the field would stay null.
        this.feedIcon = feedIcon;
        feedPanelMode = panelMode;
        feedLayer = layer;
        myContainer = serviceContainer;
    }

    public static AttendeeService registerImageModule(String feedName, Container serviceContainer, ImageIcon feedIcon, byte panelMode, byte layer)
    {
        return null;
    }

    public static AttendeeService registerTextModule(String feedName, BacklogCallback backlogCallback, AttendeeTextInput textInput, ImageIcon feedIcon, byte panelMode, byte layer)
    {
        return null;
    }

    public static AttendeeService registerAudioModule(String feedName, ImageIcon feedIcon, byte panelMode, byte layer)
    {
        return null;
    }

    public void unregisterModule()
    {
    }

    public String getFeedName()
    {
        return myFeedName;
    }

    public Short getFeedIndex()
    {
        // Each call builds a new Short, so callers should compare results with equals rather than
        // ==.
        return new Short((short)0);
    }

    public byte getFeedType()
    {
        return myType;
    }

    public ImageIcon getFeedIcon()
    {
        return feedIcon;
    }

    public byte getPanelMode()
    {
        return feedPanelMode;
    }

    public byte getFeedLayer()
    {
        return feedLayer;
    }

    public static short getFeedIndex(String feedName)
    {
        return -1;
    }

    public static short getFeedType(String feedName)
    {
        return -1;
    }

    public static AttendeeService getFeed(short feedIndex)
    {
        // Returns null for any index, as the other getFeed overload does for any name.
        return null;
    }

    public static AttendeeService getFeed(String feedName)
    {
        return null;
    }

    public static String getFeedName(short feedIndex)
    {
        return "1.1.8 does not have feeds";
    }

    public static boolean isCapturingData()
    {
        return false;
    }

    public static boolean isEchoingData()
    {
        return true;
    }

    public static void addClient(ClientConnection clientConnection)
    {
    }

    public void setConditionData(byte[] conditionData)
    {
    }

    public void fireCallbacks(FeedSubscription feedSubscription)
    {
    }

    public static void subscribeFeed(String feedName, ClientConnection clientConnection, boolean startOutput)
    {
    }

    public static void unsubscribeFromFeed(String feedName, ClientConnection clientConnection)
    {
    }

    public void backlogCallback(FeedSubscription subscriber)
    {
    }

    public void acceptSubscriberTextInput(String message)
    {
    }

    public void setTitle(String title)
    {
    }

    public void setText(String text)
    {
    }

    public void sendAudio(byte[] codedAudio)
    {
    }

    public void sendImageTiles(Tile[] tileArray)
    {
    }

    public LogicalImageRoot getImageRoot()
    {
        return null;
    }

    public void setSizeChanged(Dimension newSize)
    {
    }

    public void setFeedVisible(boolean visibility)
    {
    }

    public static void iconifyIfEchoing(Frame frame)
    {
    }

    public static int processArguments(String[] arguments, int position)
    {
        // Minus one means the argument at position is not one of the four recognised flags; a
        // match returns position itself.
        int offset = -1;
        // arguments[position] must exist and be non-null, or the indexing or equalsIgnoreCase
        // throws. Matching ignores case: for {"-SERVER"} and position 0 the first branch sets
        // offset to 0, while for {"-debug"} no branch matches and -1 is returned.
        if(arguments[position].equalsIgnoreCase("-server"))
        {
            offset = position;
        } else
        if(arguments[position].equalsIgnoreCase("-noServer"))
        {
            offset = position;
        } else
        if(arguments[position].equalsIgnoreCase("-serverEcho"))
        {
            offset = position;
        } else
        if(arguments[position].equalsIgnoreCase("-noServerEcho"))
        {
            offset = position;
        }
        return offset;
    }

    /**
     * Declared after the methods but set by the six-argument constructor; visible starts true and
     * myConditionData starts null.
     */
    private Container myContainer;
    private byte feedPanelMode;
    private byte feedLayer;
    private boolean visible = true;
    private ImageIcon feedIcon;
    private byte[] myConditionData;
}
