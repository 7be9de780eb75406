/*
 * STAND-IN for com.dormelio.browser.jdic.JDICBrowserPaneImpl, the project's adapter to JDIC's
 * native embedded web browser, which BrowserPane loads by name on this platform (the web tour and
 * the multimedia module show pages in it) and which cannot be had or run here. It shows pages with
 * Swing's JEditorPane, the JDK's HTML renderer. openURL loads an http, https or file page off the
 * calling thread; a clicked link opens its page. Each page opened joins a back/forward history and
 * is told to the navigation listeners (onNavigate) and the UI listeners (back and forward enabled,
 * current URL, then the page title once loaded); stop drops a page still loading and tells onStop.
 * Content that is not HTML or text (media) shows one plain line naming its URL and type: nothing
 * plays. It has no frames.
 */
package com.dormelio.browser.jdic;

import com.dormelio.browser.BrowserPaneImplAdapter;
import com.dormelio.util.WorkerThread;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLDocument;

public class JDICBrowserPaneImpl extends BrowserPaneImplAdapter implements HyperlinkListener
{
    private final JEditorPane editor = new JEditorPane();
    private final JScrollPane scroll = new JScrollPane(editor);

    /** The pages opened, and the index of the one shown. */
    private final List<String> history = new ArrayList<String>();
    private int current = -1;

    /** Counts the loads begun (and stops); a load shows its page only if none began after it. */
    private int loads = 0;

    public JDICBrowserPaneImpl()
    {
        editor.setEditable(false);
        editor.addHyperlinkListener(this);
    }

    public Component getComponent()
    {
        return scroll;
    }

    public byte getInitState()
    {
        return INIT_OK;
    }

    public void openURL(String url)
    {
        synchronized (this) {
            history.subList(current + 1, history.size()).clear();
            history.add(url);
            current++;
        }
        navigate(url);
    }

    public void goBack()
    {
        move(-1);
    }

    public void goForward()
    {
        move(1);
    }

    public void stop()
    {
        synchronized (this) {
            loads++;
        }
        fireStop();
    }

    public void dispose()
    {
        synchronized (this) {
            loads++;
        }
        editor.removeHyperlinkListener(this);
    }

    /** A clicked link opens its page. */
    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            openURL(e.getURL() != null ? e.getURL().toString() : e.getDescription());
        }
    }

    private void move(int by)
    {
        String url;

        synchronized (this) {
            if (current + by < 0 || current + by >= history.size()) {
                return;
            }
            current += by;
            url = history.get(current);
        }
        navigate(url);
    }

    /** Tells the listeners the page now in the history and loads it. */
    private void navigate(final String url)
    {
        final int load;
        boolean back;
        boolean fwd;

        synchronized (this) {
            load = ++loads;
            back = current > 0;
            fwd = current < history.size() - 1;
        }
        fireSetBackEnabled(back);
        fireSetFwdEnabled(fwd);
        fireSetCurrentURL(url);
        fireOnNavigate(url);

        WorkerThread t = new WorkerThread(new Runnable() {
            public void run()
            {
                final EditorKit[] kit = new EditorKit[1];
                final Document doc = read(url, kit);

                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        synchronized (JDICBrowserPaneImpl.this) {
                            if (load != loads) {
                                return;
                            }
                        }
                        editor.setEditorKit(kit[0]);
                        editor.setDocument(doc);
                        editor.setCaretPosition(0);
                        Object title = doc.getProperty(Document.TitleProperty);
                        fireSetPageTitle(title != null ? title.toString() : url);
                    }
                });
            }
        }, "Browser page load");
        t.setDaemon(true);
        t.start();
    }

    /** JEditorPane fills its kit registry on first use without a lock, so loads ask it in turn. */
    private static synchronized EditorKit kit(String type)
    {
        return JEditorPane.createEditorKitForContentType(type);
    }

    /**
     * Reads the page into a document of the kit it needs (given back in kit[0]): HTML, plain text,
     * or the one line that names the URL and the content type (or the error) of anything else.
     */
    private static Document read(String url, EditorKit[] kit)
    {
        kit[0] = kit("text/plain");
        String line;

        try {
            URLConnection c = new URL(url).openConnection();
            String type = String.valueOf(c.getContentType());
            String mime = type.split(";")[0].trim().toLowerCase();
            int cs = type.toLowerCase().indexOf("charset=");

            if (mime.startsWith("text/")) {
                if (mime.equals("text/html")) {
                    kit[0] = kit(mime);
                }
                Document doc = kit[0].createDefaultDocument();
                doc.putProperty(Document.StreamDescriptionProperty, c.getURL());
                doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
                if (doc instanceof HTMLDocument) {
                    ((HTMLDocument) doc).setBase(c.getURL());
                }
                // an HTTP error shows the server's error page
                InputStream body = (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400)
                    ? ((HttpURLConnection) c).getErrorStream() : c.getInputStream();
                try (InputStreamReader in = new InputStreamReader(body,
                        cs < 0 ? "UTF-8" : type.substring(cs + 8).split(";")[0].trim().replace("\"", ""))) {
                    kit[0].read(in, doc, 0);
                }
                return doc;
            }
            c.getInputStream().close();
            line = url + " (" + mime + ")";
        } catch (Exception ex) {
            kit[0] = kit("text/plain");
            line = url + ": " + ex;
        }

        Document doc = kit[0].createDefaultDocument();
        try {
            doc.insertString(0, line, null);
        } catch (javax.swing.text.BadLocationException ex) {
            throw new IllegalStateException(ex);
        }
        return doc;
    }
}
