package com.dormelio.groupware.profile;

import com.dormelio.util.I18n;
import java.util.HashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Names one kind of profile datum. There is one instance per name, so IDs may be compared by
 * identity and used as map keys. The address parts are named by their address with the part
 * appended, e.g. "address.home.street".
 */
public class ProfileItemID {

    private static final I18n i18n = new I18n(ProfileItemID.class);

    /** The IDs by name. */
    private static final HashMap ids = new HashMap();

    public static final ProfileItemID FIRST_NAME = new ProfileItemID("name.first");
    public static final ProfileItemID LAST_NAME = new ProfileItemID("name.last");
    public static final ProfileItemID FULL_NAME = new ProfileItemID("name.full");
    public static final ProfileItemID TITLE = new ProfileItemID("title");
    public static final ProfileItemID COMPANY = new ProfileItemID("company");
    public static final ProfileItemID HOME_PHONE = new ProfileItemID("phone.home");
    public static final ProfileItemID WORK_PHONE = new ProfileItemID("phone.work");
    public static final ProfileItemID CELL_PHONE = new ProfileItemID("phone.cell");
    public static final ProfileItemID HOME_EMAIL = new ProfileItemID("email.home");
    public static final ProfileItemID WORK_EMAIL = new ProfileItemID("email.work");
    public static final ProfileItemID URL = new ProfileItemID("url");
    public static final ProfileItemID PHOTO = new ProfileItemID("photo");

    static {
        String[] addresses = {"address.home", "address.work"};
        String[] parts = {".street", ".locality", ".region", ".postal", ".country"};

        for (int a = 0; a < addresses.length; a++)
        {
            for (int p = 0; p < parts.length; p++)
            {
                new ProfileItemID(addresses[a] + parts[p]);
            }
        }
    }

    private String name;


    private ProfileItemID(String name) {
        this.name = name;
        ids.put(name, this);
    }


    /**
     * Returns the ID of a given name.
     *
     * @param name The name, e.g. "email.home"
     * @return The ID, or null if there is none of that name
     */
    public static ProfileItemID get(String name) {
        return (ProfileItemID) ids.get(name);
    }


    /**
     * Reads an ID written by send.
     *
     * @return The ID, or null if the name read is unknown
     */
    public static ProfileItemID read(DataInputStream input)
            throws IOException {
        return get(input.readUTF());
    }


    public void send(DataOutputStream output)
            throws IOException {
        output.writeUTF(name);
    }


    public String getName() {
        return name;
    }


    /**
     * Returns the label shown for this datum.
     */
    public String getLabel() {
        return i18n.getString("ProfileItemID." + name);
    }
}
