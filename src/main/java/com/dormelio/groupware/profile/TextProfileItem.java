/*
 * Holds a plain-text profile datum and moves it between three forms: a stream, a profile file
 * element and raw UTF-8 bytes. On a stream, send writes type byte 1, the ID and the text. The
 * stream constructor takes an ID the caller has already read and reads only the text.
 */
package com.dormelio.groupware.profile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A profile datum of plain text.
 */
public class TextProfileItem extends ProfileItem {

    private String text;


    public TextProfileItem(ProfileItemID id, String text) {
        super(id);
        this.text = text;
    }


    public TextProfileItem(ProfileItemID id, DataInputStream input)
            throws IOException {
        this(id, input.readUTF());
    }


    public TextProfileItem(Element e) throws JDOMException {
        super(ProfileItemID.get(e.getAttributeValue("id")));
        // The super call must come first, so an ID name that get does not know is caught only
        // afterwards, as a null id.
        if (id == null)
        {
            throw new JDOMException("Unknown profile item " + e.getAttributeValue("id"));
        }
        text = e.getText();
    }


    public String getMimeType() {
        return "text/plain";
    }


    public String getString() {
        return text;
    }


    public byte[] getRaw() {
        try
        {
            return text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ux)
        {
            return text.getBytes();
        }
    }


    public void send(DataOutputStream output)
            throws IOException {
        output.writeByte(1);
        id.send(output);
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes, so
        // longer texts cannot be sent.
        output.writeUTF(text);
    }


    public Element getElement() {
        return super.getElement().setText(text);
    }
}
