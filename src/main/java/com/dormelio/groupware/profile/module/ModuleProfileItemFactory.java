/*
 * Builds profile items from three sources: XML elements chosen by their mime attribute, a binary
 * stream of type-tagged records, and in-memory image data or JPEG bytes. Stream type 3 goes to the
 * inherited proxy builder, and unrecognised input yields null.
 */
package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.profile.DefaultProfileItemFactory;
import com.dormelio.groupware.profile.ProfileItem;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.groupware.profile.TextProfileItem;
import com.dormelio.util.Debug;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A factory to produce profile items instances. This is distinguished from the
 * default version in that this one includes images support.
 */

public class ModuleProfileItemFactory extends DefaultProfileItemFactory {

    public ProfileItem getInstance(Element doc) throws JDOMException {
        try {
            // Only the exact strings text/plain and image/jpeg are matched; a missing attribute or
            // any other value falls through to null.
            Attribute mime = doc.getAttribute("mime");

            if (mime == null)
            {
                return null;
            }
            else if (mime.getValue().equals("text/plain"))
            {
                return new TextProfileItem(doc);
            }
            else if (mime.getValue().equals("image/jpeg"))
            {
                return new ImageProfileItem(doc);
            }
        }
        catch (JDOMException jdExc)
        {
            // A parse failure in either constructor is logged and turned into a null result, so
            // callers never see the JDOMException.
            Debug.error(this, "getInstance", jdExc.toString());
        }

        return null;
    }


    public ProfileItem getInstance(DataInputStream input)
            throws IOException {
        byte itemType = input.readByte();

        // 0 marks the end of the profile
        if (itemType == 0)
        {
            return null;
        }

        // The ID is read only after a nonzero type byte, so an end marker consumes exactly one
        // byte.
        ProfileItemID id = ProfileItemID.read(input);

        // 1 = text, 2 = image, 3 = proxy
        if (itemType == 1)
        {
            return new TextProfileItem(id, input);
        }
        else if (itemType == 2)
        {
            return new ImageProfileItem(id, input);
        }
        else if (itemType == 3)
        {
            return super.getProxy(id, input);
        }

        // An unknown type code returns null after its ID is consumed, which a caller cannot tell
        // apart from the end marker.
        return null;
    }


    public ProfileItem getInstance(ProfileItemID id, Image image) {
        return new ImageProfileItem(id, image);
    }


    public ProfileItem getInstance(ProfileItemID id, byte[] jpg, String mime) {
        return new ImageProfileItem(id, jpg, mime);
    }

}
