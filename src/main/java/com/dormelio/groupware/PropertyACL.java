package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.PropertyAccessController;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;

/**
 * An access controller for properties that only allows modifications of properties by authorized addresses. It
 * always allows a change from address 0 (server) to support reloading of old property values and the like.
 *
 * <p>Special addresses indicate the chair and the owner.</p>
 */
public class PropertyACL
    implements PropertyAccessController
{
    //~ Static Variables / Initializers --------------------------------------------------------------------------------

    /** The address which represents the owner */
    public static final int OWNER = -100000;

    /** The address that represents chair ownership */
    public static final int CHAIR = -100001;

    /** A controller that only allows server changes */
    public static final PropertyACL ServerACL = new PropertyACL();

    /** An access controller that allows only the chair to change a property */
    public static final PropertyACL ChairACL = new PropertyACL(CHAIR);

    /** An access controller that allows only the owner to change a property */
    public static final PropertyACL OwnerACL = new PropertyACL(OWNER);

    //~ Instance Variables ---------------------------------------------------------------------------------------------

    // The addresses allowed to change the property besides the server
    private int[]  allowed;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Creates a new PropertyACL object.
     */
    public PropertyACL()
    {
        // With an empty list, only address 0, the server, can change the property.
        allowed = new int[0];
    }

    /**
     * Creates a new PropertyACL object.
     *
     * @param addr  The address allowed to change the property
     */
    public PropertyACL(int addr)
    {
        allowed = new int[1];
        allowed[0] = addr;
    }

    /**
     * Creates a new PropertyACL object.
     *
     * @param addr  One of the addresses allowed to change the property
     * @param addr2 One of the addresses allowed to change the property
     */
    public PropertyACL(
        int addr,
        int addr2)
    {
        allowed = new int[2];
        allowed[0] = addr;
        allowed[1] = addr2;
    }

    /**
     * Creates a new PropertyACL object.
     *
     * @param addr  One of the addresses allowed to change the property
     * @param addr2 One of the addresses allowed to change the property
     * @param addr3 One of the addresses allowed to change the property
     */
    public PropertyACL(
        int addr,
        int addr2,
        int addr3)
    {
        allowed = new int[3];
        allowed[0] = addr;
        allowed[1] = addr2;
        allowed[2] = addr3;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * Implements the change request protocol
     *
     * @param   from    The address of the client requesting the change
     * @param   e       The property change event describing the change
     *
     * @return  True if the change is allowed
     */
    public boolean propertyChangeAllowed(
        short              from,
        PropertyChangeEvent e)
    {
        Chair chair = null;

        // Server is always allowed
        if (from == JinxAddress.SERVER_ADDRESS)
            return true;

        // Check each allowed address (or special case)
        for (int i = 0; i < allowed.length; i++)
            switch (allowed[i])
            {
                // CHAIR and OWNER lie outside the short range, so a real address in from can never
                // match them through the default branch. They are only reached as these special
                // cases.
                case CHAIR:
                    if (checkChair(from, e))
                        return true;
                    // A failed special check moves on to the next entry rather than denying.
                    // Entries are tried in order, and the first match allows the change.
                    break;
                case OWNER:
                    if (checkOwner(from, e))
                        return true;
                    break;
                default:
                    if (from == allowed[i])
                        return true;
            }

        // Reached when no entry matched. With an empty list, as in ServerACL, every non-server
        // address ends here.
        return false;
    }

    /**
     * Get the client list for an object associated with a property change type event.
     *
     * @param   src The source object
     *
     * @return  The client list object the contains it, or <code>null</code> if none
     */
    private ClientList getClientList(Object src)
    {
        if (src instanceof ClientList)
            return (ClientList)src;
        else if (src instanceof ClientInfo)
            return ((ClientInfo)src).getClientList();
        else if (src instanceof ClientGroup)
            return ((ClientGroup)src).getClientList();
        else
            return null;
    }

    /**
     * Check for a chair value
     *
     * @param   addr    The client address of the chair to check for
     * @param   e       The event to test
     *
     * @return  True if the property change should be allowed
     */
    private boolean checkChair(
        short              addr,
        PropertyChangeEvent e)
    {
        // A source that is not a ClientList, ClientInfo or ClientGroup yields a null list here.
        ClientList clients = getClientList(e.getSource());
        Chair chair = ChairProtocol.getChair(clients);

        return chair.contains(addr);
    }

    /**
     * Check for an ownership change of an object
     *
     * @param   addr    The new address of the object
     * @param   e       The event to test
     *
     * @return  True if the property change should be allowed
     */
    private boolean checkOwner(
        short              addr,
        PropertyChangeEvent e)
    {
        boolean       allow = false;

        try
        {
            // The owner is the client whose own property is changing, so only that client's
            // address matches. Any other source type fails the cast, is logged, and the change is
            // denied.
            ClientInfo ci = (ClientInfo)e.getSource();

            allow = (addr == ci.getAddress());
        }
        catch (Exception ex)
        {
            Debug.exception(this, "checkOwner", ex, true);
        }
        return allow;
    }
}
