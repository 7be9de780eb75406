/*
 * Keeps a participant's profile items keyed by ProfileItemID in a LinkedHashMap, so every output
 * lists them in the order they were first set. Items read from XML, from a stream or from a vCard
 * are made by the static factory, which can be swapped for one that supports images. The stream
 * form is a series of items written by send and ended by a 0 byte; the reading constructor loops
 * until the factory returns null, which the default factory does on that byte. vCard export and
 * import both go through the static vcard table and ADDRESS_PARTS, and changeClock is only stored,
 * copied and returned.
 */
package com.dormelio.groupware.profile;

import com.dormelio.util.Base64;
import com.dormelio.util.EncodingException;
import com.dormelio.util.I18n;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The profile of a participant: a set of items (names, contacts, addresses, photo) by ID. A
 * profile is kept in an XML file, sent in a stream, exchanged as a vCard and shown as HTML.
 */
public class Profile {

    /**
     * Supplies the messages of the IOExceptions thrown by vCard export and import.
     */
    private static final I18n i18n = new I18n(Profile.class);

    /** The factory that makes the items read; the module installs one supporting images. */
    private static ProfileItemFactory factory = new DefaultProfileItemFactory();

    /** vCard property (with its type) to item, for the items of one value. */
    private static final LinkedHashMap vcard = new LinkedHashMap();

    static {
        // Insertion order matters: export writes these properties in this order, and import takes
        // the first key whose property name matches either exactly or with the guessed type, e.g.
        // TEL with type CELL passes over the HOME and WORK keys and lands on "TEL;TYPE=CELL".
        vcard.put("FN", ProfileItemID.FULL_NAME);
        vcard.put("TITLE", ProfileItemID.TITLE);
        vcard.put("ORG", ProfileItemID.COMPANY);
        vcard.put("URL", ProfileItemID.URL);
        vcard.put("TEL;TYPE=HOME,VOICE", ProfileItemID.HOME_PHONE);
        vcard.put("TEL;TYPE=WORK,VOICE", ProfileItemID.WORK_PHONE);
        vcard.put("TEL;TYPE=CELL", ProfileItemID.CELL_PHONE);
        vcard.put("EMAIL;TYPE=INTERNET,HOME", ProfileItemID.HOME_EMAIL);
        vcard.put("EMAIL;TYPE=INTERNET,WORK", ProfileItemID.WORK_EMAIL);
    }

    /**
     * Suffixes added to "address.home" or "address.work" to form item IDs; they match vCard ADR
     * fields 2 to 6, after the post office box and extended address, hence the leading ';' on
     * export and the p + 2 offset on import.
     */
    private static final String[] ADDRESS_PARTS =
        {".street", ".locality", ".region", ".postal", ".country"};

    /** The items by ID, in the order set. */
    private LinkedHashMap items = new LinkedHashMap();
    /**
     * Never advanced by set or remove; callers keep it through getChangeClock and setChangeClock.
     */
    private int changeClock = 0;


    public Profile() {
    }


    /**
     * Copies a profile (the items themselves are not changed, only replaced, so they are shared).
     */
    public Profile(Profile p) {
        // Only the map is copied, so later set or remove on either profile does not affect the
        // other.
        items.putAll(p.items);
        changeClock = p.changeClock;
    }


    /**
     * Reads a profile saved in a file; a file not there gives an empty profile.
     */
    public Profile(File f) throws JDOMException {
        // A missing file leaves the profile empty rather than throwing.
        if (!f.exists())
        {
            return;
        }

        Document doc = new SAXBuilder().build(f);

        for (Iterator i = doc.getRootElement().getChildren().iterator(); i.hasNext();)
        {
            // The default factory returns null for any element whose mime is not text/plain, so
            // such items are skipped.
            ProfileItem item = factory.getInstance((Element) i.next());

            if (item != null)
            {
                set(item);
            }
        }
    }


    /**
     * Reads a profile written by send.
     */
    public Profile(DataInputStream input) throws IOException {
        ProfileItem item;

        // Each item read replaces any earlier one with the same ID.
        while ((item = factory.getInstance(input)) != null)
        {
            set(item);
        }
    }


    public static void setProfileItemFactory(ProfileItemFactory f) {
        // Static, so it changes the factory used by every later read, image set and vCard photo
        // import in all profiles.
        factory = f;
    }


    public void save(File f) throws IOException {
        // Each item's element becomes a child of "profile" in map order, which is the shape the
        // File constructor reads back.
        Element root = new Element("profile");

        for (Iterator i = items.values().iterator(); i.hasNext();)
        {
            root.addContent(((ProfileItem) i.next()).getElement());
        }

        OutputStream out = new FileOutputStream(f);

        try
        {
            new XMLOutputter("  ", true).output(new Document(root), out);
        }
        finally
        {
            // Closed in finally so the file handle is released even when the XML output fails.
            out.close();
        }
    }


    /**
     * Writes the items, then a 0 byte.
     */
    public void send(DataOutputStream output) throws IOException {
        for (Iterator i = items.values().iterator(); i.hasNext();)
        {
            ((ProfileItem) i.next()).send(output);
        }

        // The terminator that ends the reading loop of the DataInputStream constructor.
        output.writeByte(0);
    }


    public int getChangeClock() {
        return changeClock;
    }


    public void setChangeClock(int clock) {
        changeClock = clock;
    }


    public boolean isEmpty() {
        return items.isEmpty();
    }


    public boolean contains(ProfileItemID id) {
        return items.containsKey(id);
    }


    public String getMimeType(ProfileItemID id) {
        ProfileItem item = (ProfileItem) items.get(id);

        return (item == null) ? null : item.getMimeType();
    }


    public String getString(ProfileItemID id) {
        ProfileItem item = (ProfileItem) items.get(id);

        return (item == null) ? null : item.getString();
    }


    public Image getImage(ProfileItemID id) {
        ProfileItem item = (ProfileItem) items.get(id);

        return (item == null) ? null : item.getImage();
    }


    public byte[] getRaw(ProfileItemID id) {
        ProfileItem item = (ProfileItem) items.get(id);

        return (item == null) ? null : item.getRaw();
    }


    public void set(ProfileItem item) {
        // Replacing an existing ID keeps its original position, since LinkedHashMap order is not
        // changed by re-inserting a key.
        items.put(item.getID(), item);
    }


    public void set(ProfileItemID id, String text) {
        set(new TextProfileItem(id, text));
    }


    /**
     * Sets an image; null removes it.
     */
    public void set(ProfileItemID id, Image image) {
        // When the factory cannot make an image item (the default factory always returns null
        // here), the old item is removed instead of kept.
        ProfileItem item = (image == null) ? null : factory.getInstance(id, image);

        if (item == null)
        {
            remove(id);
        }
        else
        {
            set(item);
        }
    }


    public void remove(ProfileItemID id) {
        items.remove(id);
    }


    /**
     * Returns true if all the text is ASCII.
     */
    public boolean isAscii() {
        for (Iterator i = items.values().iterator(); i.hasNext();)
        {
            String s = ((ProfileItem) i.next()).getString();

            // Items with no string, such as images, are skipped; any char above 127 makes the
            // profile non-ASCII.
            for (int c = 0; s != null && c < s.length(); c++)
            {
                if (s.charAt(c) > 127)
                {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Returns the profile as HTML; the photo is the document base + "/photo".
     */
    public String getHTML(String base) {
        StringBuffer html = new StringBuffer("<html><table><tr>");
        String name = getString(ProfileItemID.FULL_NAME);

        if (contains(ProfileItemID.PHOTO))
        {
            html.append("<td valign=top><img src=\"").append(base).append("/photo\"></td>");
        }

        html.append("<td valign=top><b>").append(escape(name == null ? "" : name)).append("</b>");

        ProfileItemID[] shown = {ProfileItemID.TITLE, ProfileItemID.COMPANY,
            ProfileItemID.WORK_EMAIL, ProfileItemID.HOME_EMAIL, ProfileItemID.WORK_PHONE,
            ProfileItemID.HOME_PHONE, ProfileItemID.CELL_PHONE, ProfileItemID.URL};

        for (int i = 0; i < shown.length; i++)
        {
            String s = getString(shown[i]);

            if (s != null)
            {
                html.append("<br>");
                // The first two shown entries, title and company, appear bare; the others, from
                // the e-mails on, are prefixed by their label.
                if (i > 1)
                {
                    html.append(escape(shown[i].getLabel())).append(' ');
                }
                html.append(escape(s));
            }
        }

        return html.append("</td></tr></table></html>").toString();
    }


    private static String escape(String s) {
        // The ampersand is replaced first so the ampersands of the entities added afterwards are
        // not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }


    /**
     * Writes the profile as a vCard (version 3.0) in the given encoding.
     */
    public void exportVCard(File f, String enc) throws IOException {
        // PrintWriter does not throw on write errors, so failures are detected with checkError
        // after close.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), enc));

        try
        {
            out.print("BEGIN:VCARD\r\nVERSION:3.0\r\n");
            // The N line is always written; with no names it reads "N:;;;;".
            out.print("N:" + vcValue(ProfileItemID.LAST_NAME) + ";"
                + vcValue(ProfileItemID.FIRST_NAME) + ";;;\r\n");

            for (Iterator i = vcard.keySet().iterator(); i.hasNext();)
            {
                String prop = (String) i.next();
                String value = vcValue((ProfileItemID) vcard.get(prop));

                // Missing items give an empty value from vcValue and produce no line.
                if (value.length() > 0)
                {
                    out.print(prop + ":" + value + "\r\n");
                }
            }

            String[] where = {"address.home", "address.work"};

            for (int a = 0; a < where.length; a++)
            {
                // Starts with the empty post office box; each part adds ";value", so with all
                // parts empty the buffer is ";;;;;;" of length 6, and only a non-empty part makes
                // it longer and writes the line.
                StringBuffer adr = new StringBuffer(";");

                for (int p = 0; p < ADDRESS_PARTS.length; p++)
                {
                    adr.append(';').append(vcValue(ProfileItemID.get(where[a] + ADDRESS_PARTS[p])));
                }

                if (adr.length() > ADDRESS_PARTS.length + 1)
                {
                    out.print("ADR;TYPE=" + (a == 0 ? "HOME" : "WORK") + ":" + adr + "\r\n");
                }
            }

            // Only JPEG photos are exported; other photo types are left out.
            if ("image/jpeg".equals(getMimeType(ProfileItemID.PHOTO)))
            {
                // Folded: each further line starts with a space.
                String photo = "PHOTO;ENCODING=b;TYPE=JPEG:"
                    + Base64.encode(getRaw(ProfileItemID.PHOTO));

                // Cuts the line into 74-char pieces and prefixes each further piece with a space,
                // so no line exceeds 75 chars; a 160-char line gives pieces 0-73, 74-147 and
                // 148-159.
                for (int i = 0; i < photo.length(); i += 74)
                {
                    out.print((i == 0 ? "" : " ") + photo.substring(i, Math.min(i + 74, photo.length())) + "\r\n");
                }
            }

            out.print("END:VCARD\r\n");
        }
        finally
        {
            out.close();
        }

        if (out.checkError())
        {
            throw new IOException(i18n.getString("Profile.cantWrite", f.getName()));
        }
    }


    private String vcValue(ProfileItemID id) {
        String s = getString(id);

        if (s == null)
        {
            return "";
        }

        // The backslash is escaped first so the backslashes added for ';', ',' and newline are not
        // doubled.
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }


    /**
     * Reads the first vCard of a file (UTF-8) into this profile: the items it holds are set.
     */
    public void importVCard(File f) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        List lines = new ArrayList();

        try
        {
            String line;

            // Unfolds lines continued by a leading space or tab.
            while ((line = in.readLine()) != null)
            {
                // A continuation line loses its first char and joins the previous logical line;
                // blank lines are dropped, and a leading continuation with nothing before it is
                // kept as a line of its own.
                if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty())
                {
                    lines.add(lines.remove(lines.size() - 1) + line.substring(1));
                }
                else if (line.trim().length() > 0)
                {
                    lines.add(line);
                }
            }
        }
        finally
        {
            in.close();
        }

        // The first non-blank logical line must be BEGIN:VCARD, compared ignoring case.
        if (lines.isEmpty() || !((String) lines.get(0)).trim().equalsIgnoreCase("BEGIN:VCARD"))
        {
            throw new IOException(i18n.getString("Profile.notVCard", f.getName()));
        }

        for (Iterator i = lines.iterator(); i.hasNext();)
        {
            String line = (String) i.next();
            int colon = line.indexOf(':');

            // Stops at the first END:VCARD, so any later cards in the file are ignored; lines
            // without a colon are skipped.
            if (line.trim().equalsIgnoreCase("END:VCARD"))
            {
                break;
            }
            else if (colon < 0)
            {
                continue;
            }

            String[] value = split(line.substring(colon + 1));
            // Parameters are upper-cased so property and type matching ignores case.
            String params = line.substring(0, colon).toUpperCase();
            int semi = params.indexOf(';');
            String prop = (semi < 0) ? params : params.substring(0, semi);
            // CELL is checked before HOME, so "TEL;TYPE=CELL,HOME" gives CELL; with neither
            // present, including no parameters at all, the type is WORK.
            String type = params.indexOf("CELL") > 0 ? "CELL"
                : params.indexOf("HOME") > 0 ? "HOME" : "WORK";

            if (prop.equals("N"))
            {
                // N holds the family name in field 0 and the given name in field 1.
                importValue(ProfileItemID.LAST_NAME, value, 0);
                importValue(ProfileItemID.FIRST_NAME, value, 1);
            }
            else if (prop.equals("ADR"))
            {
                for (int p = 0; p < ADDRESS_PARTS.length; p++)
                {
                    importValue(ProfileItemID.get("address." + type.toLowerCase() + ADDRESS_PARTS[p]), value, p + 2);
                }
            }
            else if (prop.equals("PHOTO") && (params.indexOf("ENCODING=B") > 0))
            {
                try
                {
                    ProfileItem photo = factory.getInstance(ProfileItemID.PHOTO,
                        Base64.decode(line.substring(colon + 1)), "image/jpeg");

                    if (photo != null)
                    {
                        set(photo);
                    }
                }
                catch (EncodingException ex)
                {
                    // A decoding error aborts the import, leaving any items already set in place.
                    throw new IOException(ex.getMessage());
                }
            }
            else
            {
                for (Iterator k = vcard.keySet().iterator(); k.hasNext();)
                {
                    String key = (String) k.next();

                    if (key.equals(prop) || (key.startsWith(prop + ";") && key.indexOf(type) > 0))
                    {
                        importValue((ProfileItemID) vcard.get(key), value, 0);
                        break;
                    }
                }
            }
        }
    }


    private void importValue(ProfileItemID id, String[] value, int index) {
        // A missing or blank field leaves any existing item untouched; values are stored trimmed.
        if (index < value.length && value[index].trim().length() > 0)
        {
            set(id, value[index].trim());
        }
    }


    /**
     * Splits a vCard value at the unescaped ';' and undoes the escapes.
     */
    private static String[] split(String value) {
        List parts = new ArrayList();
        StringBuffer part = new StringBuffer();

        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);

            // A backslash takes the next char literally, except n or N which become a newline; a
            // trailing lone backslash is kept as is.
            if (c == '\\' && i + 1 < value.length())
            {
                c = value.charAt(++i);
                part.append((c == 'n' || c == 'N') ? '\n' : c);
            }
            else if (c == ';')
            {
                parts.add(part.toString());
                part.setLength(0);
            }
            else
            {
                part.append(c);
            }
        }

        // The last part is always added, so "a;" gives ["a", ""] and an empty value gives [""].
        parts.add(part.toString());
        return (String[]) parts.toArray(new String[parts.size()]);
    }
}
