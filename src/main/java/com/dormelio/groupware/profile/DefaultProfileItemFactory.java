package com.dormelio.groupware.profile;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A factory for text items, and for proxies standing for images held elsewhere. Images
 * themselves need a factory that supports them.
 */
public class DefaultProfileItemFactory implements ProfileItemFactory {

    public ProfileItem getInstance(Element doc) throws JDOMException {
        if ("text/plain".equals(doc.getAttributeValue("mime")))
        {
            return new TextProfileItem(doc);
        }

        return null;
    }


    public ProfileItem getInstance(DataInputStream input)
            throws IOException {
        // 0 marks the end of the profile
        byte itemType = input.readByte();

        if (itemType == 0)
        {
            return null;
        }

        ProfileItemID id = ProfileItemID.read(input);

        if (itemType == 1)
        {
            return new TextProfileItem(id, input);
        }
        else if (itemType == 3)
        {
            return getProxy(id, input);
        }

        throw new IOException("Unsupported profile item type " + itemType);
    }


    public ProfileItem getInstance(ProfileItemID id, Image image) {
        return null;
    }


    public ProfileItem getInstance(ProfileItemID id, byte[] data, String mime) {
        return null;
    }


    /**
     * Makes a proxy item: an image whose data is to be asked for. It carries no data.
     */
    protected ProfileItem getProxy(ProfileItemID id, DataInputStream input)
            throws IOException {
        return new ProfileItem(id) {

            public String getMimeType() {
                return "image/proxy";
            }


            public byte[] getRaw() {
                return null;
            }


            public void send(DataOutputStream output)
                    throws IOException {
                output.writeByte(3);
                id.send(output);
            }
        };
    }
}
