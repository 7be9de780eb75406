package com.dormelio.groupware.web;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.StringUtils;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Recorder responder for the web tour protocol. This responder can be
 * used to read data on web tour protocols.
 */
public final class WebResponder
    extends DefaultProtocolResponder
    implements ChannelDataListener
{
    /** Internationalization helper. */
    private I18n i18n = I18n.create(this);
    /** Message used for an index entry. */
    private I18nMessage indexIcon = i18n.getMessage(StringsProperties.WEBRESPONDER_INDEXICON);
    /** Flag indicating the responder is in a browser touring state. */
    private boolean touring = false;

    /**
     * Create a new responder for the web tour protocol.
     *
     * @param protocol The protocol this responder is associated with.
     */
    public WebResponder(WebProtocol protocol)
    {
        super(protocol);

        // Registering itself routes channel data for this protocol to onChannelData.
        setChannelDataListener(this);
    }

    /**
     * {@inheritDoc}
     * <p>Implementation creates index entries for registered listeners when
     * touring channel data is encountered (denoting a different Web page is
     * being toured).</p>
     */
    @Override
    public void onChannelData(ChannelDataEvent event)
    {
        byte cmd = event.getCommand();

        // Command 2 starts a tour, command 3 ends it.
        if (cmd == 2)
        {
            // A second start command while already touring is ignored, so each tour gets only one
            // index entry until command 3 ends it.
            if (!touring)
            {
                // The flag is set before reading, so a failed read still counts as the start of a
                // tour.
                touring = true;
                // If the URL cannot be read, the index entry is still fired, with an empty label.
                String info = "";
                String urlText = null;

                try
                {
                    DataInputStream stream = event.read();
                    urlText = stream.readUTF();
                    stream.close();
                }

                catch (IOException ex)
                {
                    LogSupport.exception(this, "onChannelData", ex, true);
                    urlText = null;
                }

                if (urlText != null)
                {
                    try
                    {
                        // The text is URL-decoded before parsing, and only the host is shown in
                        // the index.
                        URL url = new URL(URLDecoder.decode(urlText, "UTF-8"));
                        info = url.getHost();
                    }

                    catch (Throwable t)
                    {
                        // If decoding or parsing fails, the label is cut at the first position
                        // search reports. A position of zero or less keeps the whole text.
                        int pos = StringUtils.search(urlText, ":/\\?#!;+");

                        if (pos > 0)
                            info = urlText.substring(0, pos);
                        else
                            info = urlText;
                    }
                }

                I18nMessage type = i18n.getMessage(StringsProperties.WEBRESPONDER_INDEXSTARTTYPE);
                VCRFile.IndexEntry indexEntry =
                    new VCRFile.IndexEntry(indexIcon, type,
                        new I18nMessage(info));
                fireNotableEventListeners("recording.index",
                    indexEntry);
            }
        }

        else if (cmd == 3)
            touring = false;
    }
}
