package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.groupware.profile.Profile;
import com.dormelio.groupware.profile.ProfileItem;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.JinxAddress;
import com.dormelio.jinx.ShortList;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointListener;
import com.dormelio.util.Debug;
import com.dormelio.util.HttpRequest;
import com.dormelio.util.HttpResponse;
import com.dormelio.util.WorkerThread;
import java.util.HashMap;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * <b>Title: </b> ProfileLibrary
 * <p>
 * <b>Description: </b> Maintains a cache of profile information, and provides
 * access by both kernel internals and plug-in modules (via the ProfileDataAPI)
 * </p>
 *
 * @see com.dormelio.groupware.imps.ProfileDataAPI
 */
public class ProfileLibrary implements ProfileDataAPI {

    class Server implements Runnable {

        EndpointListener listener;


        public Server(EndpointListener endpointListener) {
            listener = endpointListener;
        }


        public void run() {
            runWebServer(listener);
        }
    }

    class Processor implements Runnable {

        Endpoint ep;


        public Processor(Endpoint endpoint) {
            this.ep = endpoint;
        }


        public void run() {
            processWebRequests(ep);
        }
    }

    /**
     * Keyed by the Short from ShortList.get(uid). Writers hold pLock.
     */
    private HashMap profiles = new HashMap();
    private String base = null;
    private Thread server = null;
    private Channel channel = null;
    private UpdateQueue updates = new UpdateQueue();
    private Object pLock = new Object();


    public ProfileLibrary() throws IOException {
        EndpointListener listener = new EndpointListener("direct", 0);
        base = new StringBuffer().append("http://127.0.0.1:").append(
                listener.getLocalPort()).append("/").toString();
        server = new WorkerThread(new Server(listener), "ProfileWebServer", 6);
        // Daemon, so the web server never keeps the JVM alive by itself.
        server.setDaemon(true);
        server.start();
    }


    public void shutdown() {
        // runWebServer checks the interrupt flag before each accept and then closes the listener.
        server.interrupt();
        server = null;
        base = null;
    }


    /**
     * Sets the channel to receive queries for missing images
     * 
     * @param channel The channel to query
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
    }


    /**
     * Internal function called when an operating Profile is available.
     * 
     * @param id The uid
     * @param p The profile data
     */
    public void addProfile(short id, Profile p) {
        synchronized (pLock) {
            Short sid = ShortList.get(id);
            Profile old = (Profile) profiles.get(sid);

            if (old != null)
            {
                // A replacement profile gets a change clock one past the old one, so readers can
                // tell it is newer. A first add keeps the clock it came with.
                p.setChangeClock(old.getChangeClock() + 1);
            }
            profiles.put(sid, p);
            // Wakes any thread blocked in updates.waitFor for this uid.
            updates.update(id);
        }
    }


    /**
     * Internal function which removes all profile information on a given uid
     * 
     * @param id The uid
     */
    public void deleteProfile(short id) {
        synchronized (pLock) {
            profiles.remove(ShortList.get(id));
            updates.remove(id);
        }
    }


    /**
     * Internal function which set or changes a single profile datum.
     * 
     * @param uid The user ID
     * @param pi The profile item (includes id and data)
     */
    public void updateProfileItem(short uid, ProfileItem pi) {
        synchronized (pLock) {
            Profile p = getProfile(uid);

            if (p != null)
            {
                p.set(pi);
            }

            // Waiters are notified even when no profile is stored for uid.
            updates.update(uid, pi.getID());
        }
    }


    /**
     * Returns the profile for a given user
     * 
     * @param uid The user ID to use
     * @return The profile, or null if not available
     */
    public Profile getProfile(short uid) {
        synchronized (pLock) {
            return (Profile) profiles.get(ShortList.get(uid));
        }
    }


    /*
     * ProfileDataAPI implementation
     * @see com.dormelio.groupware.imps.ProfileDataAPI
     */

    /**
     * Returns the tier this API implements
     * 
     * @return The profile tier
     */
    public byte getTier() {
        return 32;
    }


    /**
     * Returns a string identifying the provider of this API
     * 
     * @return "profile" (not very informative)
     */
    public String getProvider() {
        return "profile";
    }


    /**
     * Obtains a profile image. This will block if the profile info is not
     * available, but not for long.
     * 
     * @param uid The user id to use
     * @param imgName The name of the profile image to get
     * @return The image, as a Java image
     * @see com.dormelio.groupware.imps.ProfileDataAPI.getProfileImage(short,String)
     */
    public Image getProfileImage(short uid, String imgName) {
        ProfileItemID id = ProfileItemID.get(imgName);
        // The 5 second budget covers all retries. Each deferred attempt waits only for the time
        // left (t), then retries once the item is updated.
        long deadline = System.currentTimeMillis() + 5000L;
        long t;

        while ((t = deadline - System.currentTimeMillis()) > 0L)
        {
            try
            {
                // Null comes back at once, with no retry, for an unknown profile, a non-image
                // item, a missing channel or a failed request write.
                return tryGetImage(uid, id);
            }
            catch (DeferredException e)
            {
                // 2 means the wait failed
                if (updates.waitFor(uid, id, t) == UpdateQueue.DELETED)
                {
                    return null;
                }
            }
        }

        return null;
    }


    /**
     * Obtains a profile image if available. If not available, this will request
     * it from the other parties and return immediately.
     * 
     * @param uid The user id to use
     * @param id The id of the profile image to get
     * @return The image, as a Java image
     */
    private Image tryGetImage(short uid, ProfileItemID id)
            throws DeferredException {
        synchronized (pLock) {
            Profile p = getProfile(uid);

            if (p == null)
            {
                return null;
            }

            String mime = p.getMimeType(id);

            if ("image/jpeg".equals(mime))
            {
                return p.getImage(id);
            }
            else if ("image/proxy".equals(mime))
            {
                if (channel == null)
                {
                    return null;
                }

                // A proxy item means the data is held elsewhere. A request carrying uid and item
                // ID is sent on the channel, and DeferredException tells the caller to wait for
                // the update.
                ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
                        JinxAddress.SERVER_ADDRESS,
                        (byte) 2);

                try
                {
                    DataOutputStream ostr = cde.write();
                    ostr.writeShort(uid);
                    id.send(ostr);
                    ostr.close();
                    channel.onChannelData(cde, Channel.URGENT_DATA);
                    // Not an IOException, so the handler below lets it propagate to the caller.
                    throw new DeferredException();
                }
                catch (IOException ix)
                {
                    Debug.exception(this, "tryGetImage", ix, true);
                }
            }

            return null;
        }
    }


    /**
     * Obtains a raw profile string. If available, this will be returned
     * directly. Otherwise, a request to obtain same will be made, then
     * DeferredException will be thrown.
     * 
     * @param uid The user id to use
     * @param datum The data item to use
     */
    private byte[] tryGetRaw(short uid, String datum)
            throws DeferredException {
        ProfileItemID id = ProfileItemID.get(datum);

        synchronized (pLock) {
            Profile p = getProfile(uid);

            if (p == null)
            {
                return null;
            }

            String mime = p.getMimeType(id);

            if ("image/jpeg".equals(mime))
            {
                return p.getRaw(id);
            }
            else if ("image/proxy".equals(mime))
            {
                if (channel == null)
                {
                    return null;
                }

                ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
                        JinxAddress.SERVER_ADDRESS,
                        (byte) 2);

                try
                {
                    DataOutputStream ostr = cde.write();
                    ostr.writeShort(uid);
                    // Here the item is written as its UTF name rather than through
                    // ProfileItemID.send.
                    ostr.writeUTF(datum);
                    ostr.close();
                    channel.onChannelData(cde, Channel.URGENT_DATA);
                    throw new DeferredException();
                }
                catch (IOException ix)
                {
                    Debug.exception(this, "tryGetRaw", ix, true);
                }
            }

            return null;
        }
    }


    /**
     * Obtains a profile text item
     * 
     * @param uid The user id to use
     * @param textName The name of the profile item to get
     * @return The text, or null if not found
     */
    public String getProfileText(short uid, String textName) {
        ProfileItemID id = ProfileItemID.get(textName);

        synchronized (pLock) {
            Profile p = getProfile(uid);

            if (p == null)
            {
                return null;
            }

            return p.getString(id);
        }
    }


    /**
     * Gets the MIME type for a given profile item (if present)
     * 
     * @param uid The user id to use
     * @param item The profile item to query
     * @return The MIME type, or null if not found
     */
    public String getMimeType(short uid, String item) {
        ProfileItemID id = ProfileItemID.get(item);

        synchronized (pLock) {
            Profile p = getProfile(uid);

            if (p == null)
            {
                return null;
            }

            return p.getMimeType(id);
        }
    }


    /**
     * Returns true if the profile for a given uid is available
     * 
     * @param uid The user id to use
     * @return true if the uid is available
     */
    public boolean hasProfile(short uid) {
        synchronized (pLock) {
            return profiles.containsKey(ShortList.get(uid));
        }
    }


    /**
     * Returns true if the given data item is known (though not necessarily
     * loaded)
     * 
     * @param uid The user id to use
     * @param textName The name of the data item to query
     * @return true if item is known
     */
    public boolean hasProfileInfo(short uid, String textName) {
        ProfileItemID id = ProfileItemID.get(textName);

        synchronized (pLock) {
            Profile p = getProfile(uid);

            if (p == null)
            {
                return false;
            }

            return p.contains(id);
        }
    }


    /**
     * Returns an HTML version of a given profile, using a URL that will return
     * images and such.
     * 
     * @param uid The user id to use
     * @return The HTML-ized profile, or null if not yet available
     */
    public String getProfileHTML(short uid) {
        synchronized (pLock) {
            Profile p = getProfile(uid);

            if (p == null)
            {
                return null;
            }

            return p.getHTML(new StringBuffer().append(base).append(uid).toString());
        }
    }


    /**
     * The webserver. This is run in a dedicated thread.
     */
    private void runWebServer(EndpointListener lep) {
        while (!Thread.interrupted())
        {
            Thread proc;

            try
            {
                // Each accepted connection is handled on its own daemon thread. Any accept failure
                // stops the server.
                Endpoint ep = lep.accept();
                proc = new Thread(new Processor(ep), "ProfileWebRequestProcessor");
                proc.setDaemon(true);
                proc.start();
            }
            catch (InterruptedIOException ix)
            {
                break;
            }
            catch (IOException ix)
            {
                Debug.exception(this, "runWebServer", ix, true);
                break;
            }
        }

        lep.closeForce();
    }


    /**
     * Process HTTP requests.
     */
    private void processWebRequests(Endpoint ep) {
        // One connection can carry several requests. The loop ends on the first error, after
        // trying to send a 404, and the endpoint is then force-closed.
        boolean operating = true;
        DataInputStream istr = null;
        DataOutputStream ostr = null;

        try
        {
            istr = new DataInputStream(ep.getInputStream());
            ostr = new DataOutputStream(ep.getOutputStream());
        }
        catch (IOException ix)
        {
            operating = false;
        }

        while (operating)
        {
            try
            {
                HttpRequest req = new HttpRequest(istr, false);
                HttpResponse resp = null;
                String path = req.getURI();

                if (!path.startsWith("/"))
                {
                    sendError(ostr);
                    operating = false;
                    continue;
                }

                // Expected path is "/<uid>/<item>[/...]". For example "/7/photo/x.jpg" gives uid 7
                // and item "photo", and the tail is ignored.
                path = path.substring(1);
                int slash = path.indexOf('/');

                // A slash at index 0 means an empty uid, and no slash means no item. Both are
                // rejected.
                if (slash <= 0)
                {
                    sendError(ostr);
                    operating = false;
                    continue;
                }

                String ids = path.substring(0, slash);
                String item = path.substring(slash + 1);
                // Kept only when parsing fails. d then stays null, so a 404 is sent.
                short uid = JinxAddress.NULL_ADDRESS;
                byte[] d = null;
                slash = item.indexOf('/');

                if (slash > 0)
                {
                    item = item.substring(0, slash);
                }

                try
                {
                    uid = Short.parseShort(ids);
                    d = tryGetRaw(uid, item);
                }
                catch (NumberFormatException nx)
                {
                    operating = false;
                }
                catch (DeferredException e)
                {
                    // Waits up to 1 second for the requested data. Only an "updated" result
                    // re-reads the raw bytes, and anything else leaves d null and ends in a 404.
                    ProfileItemID id = ProfileItemID.get(item);

                    // 1 means the item was updated
                    if (updates.waitFor(uid, id, 1000L) == UpdateQueue.CREATED)
                    {
                        synchronized (pLock) {
                            Profile p = getProfile(uid);

                            if (p != null)
                            {
                                d = p.getRaw(id);
                            }
                        }
                    }
                }

                if (d == null)
                {
                    sendError(ostr);
                    operating = false;
                    continue;
                }

                try
                {
                    // The type is looked up again under its own lock, so it reflects the profile
                    // at this moment.
                    String mime = getMimeType(uid, item);
                    resp = new HttpResponse(200,
                            "OK",
                            d.length,
                            false,
                            req.getHttpVersion(),
                            false);
                    resp.setHeader("Content-Type", mime);
                    // Keeps clients from caching, so a changed profile image is fetched again.
                    resp.setHeader("Cache-Control", "no-store");
                    resp.send(ostr);
                    ostr.write(d);
                }
                catch (Throwable t)
                {
                    // Any failure while answering ends the connection after a 404 is attempted.
                    sendError(ostr);
                    operating = false;
                }
            }
            catch (IOException ix)
            {
                // Includes failures from sendError itself.
                operating = false;
            }
        }

        ep.closeForce();
    }


    /**
     * Send a 404 error.
     */
    private void sendError(DataOutputStream ostr)
            throws IOException {
        HttpResponse resp = new HttpResponse(404,
                "Not found",
                0,
                true,
                10,
                false);
        resp.send(ostr);
    }
}
