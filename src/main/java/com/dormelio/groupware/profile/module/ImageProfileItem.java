/*
 * Holds an image profile datum as encoded bytes with their MIME type, and moves it between an AWT
 * Image, a stream and a profile file element. The Image constructor draws the image onto an RGB
 * buffer and encodes it as JPEG. The other constructors keep the bytes they are given, and
 * getImage decodes them only when first asked. On a stream, send writes type byte 2, the ID, the
 * MIME type, the length and the bytes. The stream constructor reads these back after the ID; in
 * the file, the bytes are Base64 text.
 */
package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.profile.ProfileItem;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.util.Base64;
import com.dormelio.util.EncodingException;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A profile datum holding an image, kept as JPEG data. The Image is made once, so the same
 * instance is returned each time.
 */
public class ImageProfileItem extends ProfileItem {

    private byte[] data;
    private String mime;
    private Image image;


    /**
     * Makes the item of an image, encoding it as JPEG.
     */
    public ImageProfileItem(ProfileItemID id, Image image) {
        super(id);
        this.image = image;
        // This matches the "jpg" format written below.
        mime = "image/jpeg";

        // Waits for the image to load, since a scaled instance is drawn only when asked to.
        ImageIcon icon = new ImageIcon(image);
        // An image that failed to load reports a width or height below 1, which BufferedImage
        // rejects. The clamp then yields a blank 1x1 picture instead of an exception.
        BufferedImage bi = new BufferedImage(Math.max(1, icon.getIconWidth()),
                Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_RGB);
        bi.getGraphics().drawImage(icon.getImage(), 0, 0, null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            ImageIO.write(bi, "jpg", out);
        }
        catch (IOException iox)
        {
            // writes to memory only
        }
        data = out.toByteArray();
    }


    public ImageProfileItem(ProfileItemID id, byte[] jpg, String mime) {
        super(id);
        data = jpg;
        this.mime = mime;
    }


    public ImageProfileItem(ProfileItemID id, DataInputStream input)
            throws IOException {
        super(id);
        mime = input.readUTF();
        // The int length comes before the bytes, mirroring send. readFully waits for every byte or
        // throws EOFException.
        data = new byte[input.readInt()];
        input.readFully(data);
    }


    public ImageProfileItem(Element e) throws JDOMException {
        super(ProfileItemID.get(e.getAttributeValue("id")));
        mime = e.getAttributeValue("mime");

        try
        {
            data = Base64.decode(e.getTextTrim());
        }
        catch (EncodingException ex)
        {
            throw new JDOMException(ex.getMessage());
        }

        // The ID is checked after decoding, so bad Base64 is reported before an unknown ID.
        if (id == null)
        {
            throw new JDOMException("Unknown profile item " + e.getAttributeValue("id"));
        }
    }


    public String getMimeType() {
        return mime;
    }


    public byte[] getRaw() {
        return data;
    }


    /**
     * Synchronized so that two threads cannot both see null and create separate images.
     */
    public synchronized Image getImage() {
        if (image == null)
        {
            image = Toolkit.getDefaultToolkit().createImage(data);
        }

        return image;
    }


    public void send(DataOutputStream output)
            throws IOException {
        output.writeByte(2);
        id.send(output);
        output.writeUTF(mime);
        output.writeInt(data.length);
        output.write(data);
    }


    public Element getElement() {
        // Wraps the Base64 text at 76 characters; the element constructor trims surrounding
        // whitespace before decoding.
        return super.getElement().setText(Base64.encode(data, 76));
    }
}
