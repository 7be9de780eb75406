package com.dormelio.groupware.profile;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Makes profile items from the profile file, from a stream and from image data.
 */
public interface ProfileItemFactory {

    /**
     * Makes the item held in an element of the profile file; null if it is of no known type.
     */
    ProfileItem getInstance(Element doc) throws JDOMException;


    /**
     * Reads the next item of a profile from a stream; null at the end of the profile.
     */
    ProfileItem getInstance(DataInputStream input) throws IOException;


    /**
     * Makes an image item; null if images are not supported.
     */
    ProfileItem getInstance(ProfileItemID id, Image image);


    /**
     * Makes an image item from encoded image data; null if images are not supported.
     */
    ProfileItem getInstance(ProfileItemID id, byte[] data, String mime);
}
