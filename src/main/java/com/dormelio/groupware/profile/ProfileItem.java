package com.dormelio.groupware.profile;

import java.awt.Image;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jdom.Element;

/**
 * One datum of a profile. In a stream an item is a type byte (1 text, 2 image, 3 proxy), its
 * ID and its data; in the profile file an "item" element with "id" and "mime" attributes.
 */
public abstract class ProfileItem {

    protected ProfileItemID id;


    protected ProfileItem(ProfileItemID id) {
        this.id = id;
    }


    public ProfileItemID getID() {
        return id;
    }


    /**
     * Returns the MIME type of the data, e.g. "text/plain" or "image/jpeg".
     */
    public abstract String getMimeType();


    /**
     * Returns the data as bytes, or null if there are none here.
     */
    public abstract byte[] getRaw();


    /**
     * Returns the text, or null if this item is not text.
     */
    public String getString() {
        return null;
    }


    /**
     * Returns the image, or null if this item is not an image.
     */
    public Image getImage() {
        return null;
    }


    /**
     * Writes the item (type byte, ID, data) to a stream.
     */
    public abstract void send(DataOutputStream output)
            throws IOException;


    /**
     * Returns the element holding this item in the profile file.
     */
    public Element getElement() {
        Element e = new Element("item");

        e.setAttribute("id", id.getName());
        e.setAttribute("mime", getMimeType());
        return e;
    }
}
