package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.multimedia.MultimediaDebug;
import com.dormelio.groupware.multimedia.StreamCache;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.HttpRequest;
import com.dormelio.util.HttpResponse;
import com.dormelio.util.WorkerThread;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * The local web server the browser (embedded or the system's) plays the media from. On this
 * machine's loopback address it serves the item playing here: its data as
 * <code>/id&lt;N&gt;.&lt;suffix&gt;</code>, streamed from the item's cache as it comes, and the
 * player pages <code>wmp_wrapper.html</code>, <code>real_wrapper.html</code>,
 * <code>qt_wrapper.html</code> and <code>swf_wrapper.html</code> with <code>?id=&lt;N&gt;</code>,
 * which embed it. Once the item stops, its data is no longer served.
 */
public class MediaServer implements Runnable
{
    /** The player pages, resources beside this class. */
    private static final String[] WRAPPERS = {
        "/wmp_wrapper.html", "/real_wrapper.html", "/qt_wrapper.html", "/swf_wrapper.html"
    };

    private ClientMediaLibrary lib;

    /** The embedded browser's component, whose size the player pages take; or null. */
    private Component component = null;

    private EndpointListener listener = null;

    public MediaServer(ClientMediaLibrary lib)
    {
        this.lib = lib;
    }

    public void setComponent(Component c)
    {
        component = c;
    }

    /**
     * Starts listening on a free port, unless listening already.
     */
    public synchronized void start() throws IOException
    {
        if (listener != null)
            return;
        listener = new EndpointListener("direct", 0, 50, InetAddress.getLoopbackAddress());
        WorkerThread t = new WorkerThread(this, "MediaServer");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop()
    {
        if (listener != null)
        {
            listener.closeForce();
            listener = null;
        }
    }

    public synchronized int getPort()
    {
        return listener.getLocalPort();
    }

    /**
     * Takes requests until stopped, each on a thread of its own.
     */
    public void run()
    {
        EndpointListener l;
        synchronized (this)
        {
            l = listener;
        }
        while (l != null && !l.isClosed())
        {
            final Endpoint ep;
            try
            {
                ep = l.accept();
            }
            catch (IOException ex)
            {
                continue;
            }
            WorkerThread t = new WorkerThread(new Runnable()
            {
                public void run()
                {
                    serve(ep);
                }
            }, "MediaServer request");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Answers one request and closes the connection.
     */
    private void serve(Endpoint ep)
    {
        try
        {
            HttpRequest req = new HttpRequest(new DataInputStream(ep.getInputStream()),
                MultimediaDebug.WEB_SERVER_HTTP.show());
            DataOutputStream ostr = new DataOutputStream(ep.getOutputStream());
            String uri = req.getURI();
            int q = uri.indexOf('?');
            String path = (q < 0) ? uri : uri.substring(0, q);
            MediaLibraryEntry ent = null;
            byte[] page = null;

            if (path.startsWith("/id"))
            {
                int dot = path.indexOf('.');
                ent = playing(path.substring(3, (dot < 0) ? path.length() : dot));
            }
            else if (q >= 0 && uri.startsWith("id=", q + 1) && isWrapper(path))
            {
                ent = playing(uri.substring(q + 4));
                if (ent != null)
                    page = wrapper(path, ent);
            }
            if (ent == null)
            {
                new HttpResponse(404, "Not found", 0, true, req.getHttpVersion(), false).send(ostr);
            }
            else if (page != null)
            {
                HttpResponse resp = new HttpResponse(200, "OK", page.length, true,
                    req.getHttpVersion(), false);
                resp.setHeader("Content-Type", "text/html");
                resp.send(ostr);
                ostr.write(page);
            }
            else
            {
                HttpResponse resp = new HttpResponse(200, "OK", (int) ent.getLength(), true,
                    req.getHttpVersion(), false);
                resp.setHeader("Content-Type", ent.getMimeType());
                resp.send(ostr);
                stream(ent, ostr);
            }
            ostr.flush();
        }
        catch (IOException ex)
        {
            if (MultimediaDebug.WEB_SERVER.show())
                Debug.exception(this, "serve", ex, true);
        }
        finally
        {
            ep.closeForce();
        }
    }

    /**
     * Returns the item of the given ID if it is the one playing, else null.
     */
    private MediaLibraryEntry playing(String id)
    {
        try
        {
            int n = Integer.parseInt(id);
            return lib.isPlaying(n) ? lib.get(n) : null;
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    private static boolean isWrapper(String path)
    {
        for (int i = 0; i < WRAPPERS.length; i++)
        {
            if (WRAPPERS[i].equals(path))
                return true;
        }
        return false;
    }

    /**
     * Returns the player page for the item: {0} in it becomes the item's address, {1} and {2}
     * the player's width and height.
     */
    private byte[] wrapper(String path, MediaLibraryEntry ent) throws IOException
    {
        InputStream in = MediaServer.class.getResourceAsStream(path.substring(1));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n = in.read(b); n >= 0; n = in.read(b))
            buf.write(b, 0, n);
        in.close();
        String width = (component == null) ? "100%" : Integer.toString(component.getWidth());
        String height = (component == null) ? "100%" : Integer.toString(component.getHeight());
        String page = buf.toString("UTF-8")
            .replace("{0}", "id" + ent.getID() + "." + Platform.getSuffix(ent.getMimeType()))
            .replace("{1}", width).replace("{2}", height);
        return page.getBytes("UTF-8");
    }

    /**
     * Sends the item's data as it comes, while it plays.
     */
    private void stream(MediaLibraryEntry ent, DataOutputStream ostr) throws IOException
    {
        StreamCache cache = ent.getCache();
        byte[] b = new byte[4096];
        long pos = 0;
        while (lib.isPlaying(ent.getID()))
        {
            int n = cache.read(pos, b, 0, b.length);
            if (n < 0)
                break;
            ostr.write(b, 0, n);
            pos += n;
        }
    }
}
