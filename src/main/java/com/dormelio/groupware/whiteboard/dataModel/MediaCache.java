package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The images (media) the whiteboard's tools use, once each, by id (length and CRC of the bytes).
 * A whiteboard file keeps them in its _MediaCache element (one media element each, the bytes in
 * Base64), after the screens whose image tools name them; an item no image uses is pruned.
 * In a session an image tool streams its item's bytes with it (emitMedia/readMedia).
 */
public class MediaCache
{
    private HashMap items = new HashMap();
    private long cacheSize = 0;
    private long maxImageCache = 32 * 1024 * 1024;

    public long getCacheSize() { return cacheSize; }
    public long getMaxImageCache() { return maxImageCache; }
    public boolean isCacheFull() { return cacheSize > maxImageCache; }

    public synchronized MediaItem getMediaItem(MediaID id) { return (MediaItem)items.get(id); }

    /** The item of these bytes, added when new. */
    public synchronized MediaItem putMedia(byte[] bytes)
    {
        MediaID id = new MediaID(bytes);
        MediaItem item = (MediaItem)items.get(id);
        if (item == null)
        {
            item = new MediaItem(id, bytes);
            items.put(id, item);
            cacheSize += bytes.length;
        }
        return item;
    }

    /** Drops the items that no image uses. */
    public synchronized void pruneUnreferenced()
    {
        for (Iterator i = items.values().iterator(); i.hasNext(); )
        {
            MediaItem item = (MediaItem)i.next();
            if (item.getReferences() <= 0)
            {
                cacheSize -= item.getBytes().length;
                i.remove();
            }
        }
    }

    /** Adds a _MediaCache element holding the items of mediaSet to parent. */
    public void emitMediaCache(WBElement parent, Set mediaSet, ProgressUpdate progress)
    {
        WBElement cache = new WBElement("_MediaCache");
        for (Iterator i = mediaSet.iterator(); i.hasNext(); )
        {
            MediaItem item = (MediaItem)i.next();
            if (item == null)
                continue;
            WBElement media = new WBElement("media");
            media.setAttribute("id", Long.toHexString(item.getMediaID().getMediaIDLong().longValue()));
            media.setText(Base64.getEncoder().encodeToString(item.getBytes()));
            cache.addContent(media);
            if (progress != null)
                progress.setValue(progress.getValue() + 1);
        }
        if (!mediaSet.isEmpty())
            parent.addContent(cache);
    }

    /** Reads the items of a _MediaCache element; the images of the file then take them by id. */
    public void elementToMediaCache(WBElement element, ProgressUpdate progress)
    {
        for (Iterator i = element.getChildren("media").iterator(); i.hasNext(); )
            putMedia(Base64.getDecoder().decode(((WBElement)i.next()).getTextTrim()));
    }

    /** Streams the bytes of an item (readMedia puts them into the receiver's cache). */
    public void emitMedia(MediaID id, WBOutputStream ostr) throws IOException
    {
        byte[] bytes = getMediaItem(id).getBytes();
        ostr.writeInt(bytes.length);
        ostr.write(bytes);
    }

    public MediaItem readMedia(WBInputStream istr) throws IOException
    {
        byte[] bytes = new byte[istr.readInt()];
        istr.readFully(bytes);
        return putMedia(bytes);
    }

    public void emitDefinedMedia(WBOutputStream ostr) throws IOException { ostr.writeInt(0); }

    public HashMap readDefinedMedia(WBInputStream istr) throws IOException
    {
        istr.readInt();
        return new HashMap();
    }
}
