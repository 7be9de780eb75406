package com.dormelio.jinx;

import com.dormelio.util.I18n;

/**
 * Defines a set of property names for accessing user interface labels
 * associated with various concepts in a session. These properties and
 * the helper methods defined here allow a single application to
 * customize its interface for different types of sessions.
 */
public class JinxLabelProps
{
    /** The property name prefix for Jinx labels. */
    public static final String PREFIX  = "Label";

    /**
     * Property name for the noun describing a session. This property
     * has values similar to "meeting" or "chat" or "conference". The
     * attributes of a conference are determined by the session and
     * include whether chat is allowed, who can join, what privileges
     * each person has and so on.
     */
    public static final String SESSION = PREFIX + ".session";

    /** Title version of the <code>SESSION</code> property name. */
    public static final String SESSION_TITLE = PREFIX + ".Session";

    /** Property name for the plural noun describing sessions. */
    public static final String SESSION_PLURAL  = PREFIX + ".sessions";

    /** Title version of the <code>SESSION_PLURAL</code> property name. */
    public static final String SESSION_PLURAL_TITLE = PREFIX + ".Sessions";

    /**
     * Property name for the noun describing a participant in a meeting.
     * This property has values similar to "user" or "attendee" or
     * "chatter". Examples sentences using this property value might
     * read "You need to have <code>PARTICIPANT</code> first, before
     * anyone can be added to a <code>GROUP</code>" or "The moderator
     * is currently assigned "1 superuser <code>PARTICIPANT</code>".
     */
    public static final String PARTICIPANT = PREFIX + ".participant";

    /** Title version of the <code>PARTICIPANT</code> property name. */
    public static final String PARTICIPANT_TITLE = PREFIX + ".Participant";

    /** Property name for the plural noun describing participants. */
    public static final String PARTICIPANT_PLURAL  = PREFIX + ".participants";

    /**
     * Title version of the <code>PARTICIPANT_PLURAL</code> property name.
     */
    public static final String PARTICIPANT_PLURAL_TITLE =
        PREFIX + ".Participants";

    /**
     * Property name for the noun describing a group in a meeting. This
     * property has values similar to "group" or "breakout" or "chat
     * group". Sentences using this property read "The moderator is
     * currently assigned to 1 superuser $PARTICIPANT, 2 $GROUP(s) and
     * 12 remaining $PARTICIPANT(s)"
     */
    public static final String GROUP   = PREFIX + ".group";

    /** Title version of the <code>GROUP</code> property name. */
    public static final String GROUP_TITLE   = PREFIX + ".Group";

    /** Property name for the plural noun describing groups in a meeting. */
    public static final String GROUP_PLURAL   = PREFIX + ".groups";

    /** Title version of the <code>GROUP_PLURAL</code> property name. */
    public static final String GROUP_PLURAL_TITLE   = PREFIX + ".Groups";

    //-------------------------------------------------------------------------

    /** The <code>I18n</code> helper for Jinx property files. */
    private static I18n i18n = new I18n(new Object() {});

    //-------------------------------------------------------------------------

    /**
     * Protected constructor; this class only offers static helpers.
     */
    protected JinxLabelProps() {
        // Does nothing
    }

    //-------------------------------------------------------------------------

    /**
     * Return the label associated with a particular property name.
     *
     * @param clients the client list to use to pick up property values.
     * @param prop the property for which a label is desired.
     *
     * @return the value of the property, or a suggestion based on the
     *      property name provided.
     */
    public static String get(ClientList clients, String prop) {
        String dft;

        // The bundle string becomes the fallback that the client list value overrides.
        try {
            dft = i18n.getString(prop);
        } catch (Exception ex) {
            // Without a bundle entry the default is derived from the name itself. Example:
            // "Label.group" gives "group" and "Label.Groups" gives "Groups". A name without the
            // "Label." prefix, including "Labelgroup", is used whole.
            if (prop.startsWith(PREFIX + ".")) {
                // PREFIX.length() + 1 is 6, which skips "Label" and the dot.
                dft = prop.substring(PREFIX.length() + 1);
            } else {
                dft = prop;
            }
        }

        return (get(clients, prop, dft));
    }

    /**
     * Return the label associated with a particular property name, allowing
     * the caller to define a default property value.
     *
     * @param clients the client list to use to pick up property values.
     * @param prop the property for which a label is desired.
     * @param dft a default value to be used if the property value cannot be
     *        determined.
     *
     * @return the label value for the property provided.
     */
    public static String get(ClientList clients, String prop, String dft) {
        // With no client list the caller's default is returned unchanged, even when it is null.
        if (clients == null) {
            return (dft);
        }

        return (clients.getProperty(prop, dft));
    }
}
