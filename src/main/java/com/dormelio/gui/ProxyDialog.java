/*
 * Builds a proxy-selection panel and keeps the JVM's proxy system properties in step with a chosen
 * configuration. showProxyDialog fills the panel from a URLString, preselects the matching combo
 * entry, and reopens a modal dialog until the input validates, returning a new URLString.
 * applyProxy then writes that configuration into the system properties, clearing earlier proxy
 * keys first. The static saved flag is shared state: the first call to setSaved, which every
 * static entry point makes, copies the existing proxy properties under SAVE_PREFIX keys, and that
 * copy is what getSaved reports and applySaved restores.
 */
package com.dormelio.gui;

import java.awt.GridBagConstraints;
import com.dormelio.net.EndpointCaller;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.URLString;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class encapsulates a proxy configuration dialog.  Alternatively, the
 * class provides methods for applying the current dialog configuration using
 * the system properties.
*/
public class ProxyDialog extends JPanel
{
    /** Constant for inheritance mode. */
    public final static String INHERIT = "inherit";
    /** Constant for direct connections. */
    public final static String DIRECT = "direct";
    /** Constant for socks protocol. */
    public final static String SOCKS = "socks";
    /** Constant for https protocol. */
    public final static String HTTPS = "https";
    /** Constant for http protocol. */
    public final static String HTTP = "http";

    /** Default hostname for a proxy. */
    public final static String DEFAULT_HOST = "proxy";
    /** Default port for a SOCKS proxy. */
    public final static int SOCKS_PORT = 1080;
    /** Default port for an HTTPS proxy. */
    public final static int HTTPS_PORT = 8080;
    /** Default port for an HTTP proxy. */
    public final static int HTTP_PORT = 8080;

    /** Proxy property for socks hostname. */
    public final static String SOCKS_HOST_PROP = "socksProxyHost";
    /** Proxy property for socks port. */
    public final static String SOCKS_PORT_PROP = "socksProxyPort";
    /** Proxy property for https hostname. */
    public final static String HTTPS_HOST_PROP = "https" + ".proxyHost";
    /** Proxy property for https port. */
    public final static String HTTPS_PORT_PROP = "https" + ".proxyPort";
    /** Proxy property for https options. */
    public final static String HTTPS_OPTS_PROP = "https" + ".proxyOptions";
    /** Proxy property for http hostname. */
    public final static String HTTP_HOST_PROP = "http" + ".proxyHost";
    /** Proxy property for http port. */
    public final static String HTTP_PORT_PROP = "http" + ".proxyPort";
    /** Proxy property for http options. */
    public final static String HTTP_OPTS_PROP = "http" + ".proxyOptions";
    /** Proxy property for old https hostname. */
    public final static String OLD_HOST_PROP = "proxyHost";
    /** Proxy property for old https port. */
    public final static String OLD_PORT_PROP = "proxyPort";
    /** Proxy property for old https enable. */
    public final static String OLD_SET_PROP = "proxySet";
    /** Proxy property for old socks hostname. */
    public final static String FW_HOST_PROP = "firewallHost";
    /** Proxy property for old socks port. */
    public final static String FW_PORT_PROP = "firewallPort";
    /** Proxy property for old socks enable. */
    public final static String FW_SET_PROP = "firewallSet";

    /** Proxy property to override proxy configuration. */
    public final static String OVERRIDE_PROP = "proxyOverride";

    /**
     * Every property that applyProxy may write and clearProps removes; setSaved copies each one
     * that is present, and applySaved restores each one or removes it if it was absent at snapshot
     * time. Adding a name here brings it into all three operations; OVERRIDE_PROP is handled
     * separately.
     */
    private final static String[] PROXY_PROPS =
              { HTTPS_HOST_PROP, HTTPS_PORT_PROP, HTTPS_OPTS_PROP,
                HTTP_HOST_PROP, HTTP_PORT_PROP, HTTP_OPTS_PROP,
                SOCKS_HOST_PROP, SOCKS_PORT_PROP,
                OLD_HOST_PROP, OLD_PORT_PROP, OLD_SET_PROP,
                FW_HOST_PROP, FW_PORT_PROP, FW_SET_PROP };

    /**
     * Prepended to a property name to form its snapshot key, so the value socksProxyHost held at
     * snapshot time is kept under "ProxyDialog.save.socksProxyHost" in the system properties
     * themselves.
     */
    private final static String SAVE_PREFIX = "ProxyDialog.save."; // save.xxx

    /**
     * Shared by all panels and by ActualDialog for labels, button text and error messages.
     */
    static I18n i18n = new I18n(new Object(){});

    /** Set to <code>true</code> once the old settings have been saved. */
    static boolean saved = false;

    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel proxyMethodLabel = new JLabel();
    JLabel proxyHostLabel = new JLabel();
    JTextField proxyHost = new JTextField();
    JLabel proxyPortLabel = new JLabel();
    JTextField proxyPort = new JTextField();
    /**
     * Entries are added in a fixed order that showProxyDialog relies on for indexes: direct 0,
     * SOCKS 1, HTTPS 2 if available, then plain HTTP, half-duplex HTTP, direct HTTP and direct
     * half-duplex HTTP; the inherit entry, when present, is inserted at 0 and shifts all of them
     * by one.
     */
    JComboBox proxyType = new JComboBox();

    /**
     * Localized entry labels; selections are recognised by comparing the chosen item to these
     * strings with equals, so each label must be distinct.
     */
    String useInherit;
    String overrideDirect;
    String overrideHTTPS;
    String overrideHTTP;
    String overrideHalfHTTP;
    String overrideDirectHTTP;
    String overrideDirectHalfHTTP;
    String overrideSOCKS;

    /**
     * Create a new instance of this dialog.
    */
    public ProxyDialog()
    {
        // Any exception from building the panel is reported through Debug rather than thrown, so a
        // caller may receive a partly built panel.
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "ProxyDialog", ex, true);
        }
    }

    private void jbInit() throws Exception
    {
        String saved = getSaved();

        useInherit = i18n.getString("ProxyDialog.inherit", saved);
        overrideDirect = i18n.getString("ProxyDialog.direct");
        overrideHTTPS = i18n.getString("ProxyDialog.httpsProxy");
        overrideHTTP = i18n.getString("ProxyDialog.httpProxy");
        overrideHalfHTTP = i18n.getString("ProxyDialog.halfHttpProxy");
        overrideDirectHTTP = i18n.getString("ProxyDialog.directHttpProxy");
        overrideDirectHalfHTTP = i18n.getString("ProxyDialog.directHalfHttpProxy");
        overrideSOCKS = i18n.getString("ProxyDialog.socks4Proxy");

        setLayout(gridBagLayout1);
        proxyMethodLabel.setText(i18n.getString("ProxyDialog.methodLabel"));
        proxyHostLabel.setText(i18n.getString("ProxyDialog.serverLabel"));
        proxyPortLabel.setText(i18n.getString("ProxyDialog.portLabel"));
        // Placeholder values only; showProxyDialog overwrites both fields before the dialog is
        // shown.
        proxyHost.setText(DEFAULT_HOST);
        proxyPort.setText("0");
        proxyType.addItem(overrideDirect);
        proxyType.addItem(overrideSOCKS);

        // The HTTPS entry exists only when that tunnel method is available, which is why
        // showProxyDialog places plain HTTP at index 3 or 2.
        if (EndpointCaller.isTunnelMethodAvailable(HTTPS))
            proxyType.addItem(overrideHTTPS);

        if (EndpointCaller.isTunnelMethodAvailable(HTTP))
        {
            proxyType.addItem(overrideHTTP);
            proxyType.addItem(overrideHalfHTTP);
            proxyType.addItem(overrideDirectHTTP);
            proxyType.addItem(overrideDirectHalfHTTP);
        }

        // The listener re-runs enableItems on every selection change so the host and port fields
        // follow the chosen entry.
        proxyType.setEditable(false);
        proxyType.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                proxyType_itemStateChanged(e);
            }
        });

        // Row 0 holds the method label and the combo spanning columns 1 to 3; row 1 holds host
        // label, host field, port label and port field, with both fields weighted 1.0 so they
        // share extra width.
        add(proxyMethodLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        add(proxyType,
            new GridBagConstraints(1, 0, 3, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 6, 0, 0), 0, 0));

        add(proxyHostLabel,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0), 0, 0));
        add(proxyHost,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 0, 0), 0, 0));
        add(proxyPortLabel,
            new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 0), 0, 0));
        add(proxyPort,
            new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 0, 0), 0, 0));

    }

    /**
     * Sets whether or not the "Use Defaults" item is present in the
     * configuration dialog.  By default, this item is not shown.
     *
     * @param inherit <code>true</code> to include the inherit item in the
     * selection list
     *
     * @see #INHERIT
    */
    void setInheritOK(boolean inherit)
    {
        // Returns early when already in the requested state, so repeated calls neither insert a
        // second inherit entry nor remove a real one.
        if (inherit == isInheritOK())
        {
            return;
        }

        if (inherit)
        {
            proxyType.insertItemAt(useInherit, 0);
        }
        else
        {
            // Removing index 0 is correct only because isInheritOK has just confirmed that the
            // inherit entry is first.
            proxyType.removeItemAt(0);
        }
    }

    /**
     * Returns whether or not the dialog will include the "Use Defaults" item
     * in its selection list.
     *
     * @return <code>true</code> if the inherit option is present
     *
     * @see #INHERIT
    */
    boolean isInheritOK()
    {
        // The inherit entry is only ever inserted at index 0, so checking the first item is enough
        // to detect it.
        String first = (String) proxyType.getItemAt(0);

        return first.equals(useInherit) ? true : false;
    }

    void enableItems()
    {
        // Host and port are disabled for entries that need no server: inherit, direct, and the two
        // route=direct HTTP variants; labels and fields get the same flag.
        String which = (String) proxyType.getSelectedItem();
        boolean enabled = true;

        if (which.equals(useInherit) || which.equals(overrideDirect) ||
            which.equals(overrideDirectHTTP) ||
            which.equals(overrideDirectHalfHTTP))
        {
            enabled = false;
        }

        proxyHostLabel.setEnabled(enabled);
        proxyHost.setEnabled(enabled);

        proxyPortLabel.setEnabled(enabled);
        proxyPort.setEnabled(enabled);
    }

    void proxyType_itemStateChanged(ItemEvent e)
    {
        enableItems();
    }

    /**
     * Shows the dialog and returns with the modified proxy configuration if
     * the Ok button is clicked.  When the dialog is canceled, the current
     * configuration is returned; when the inherit option is chosen, the
     * return value is <code>null</code>.
     *
     * @param parent parent component
     * @param title dialog title
     * @param current current (old) proxy configuration, or <code>null</code>
     * to use the system proxy configuration properties
     * @param canInherit <code>true</code> for the dialog to include the
     * "Inherit" option
     *
     * @return result, <code>null</code> for "Inherit", or the current
     * configuration if canceled
    */
    public static URLString showProxyDialog(Component parent, String title,
        URLString current, boolean canInherit)
    {
        // A fresh panel per call, so nothing carries over between dialogs except the static
        // snapshot state.
        ProxyDialog panel = new ProxyDialog();

        // The snapshot is taken before anything can change the properties, and the inherit entry
        // is set up before index 0 or any computed index is selected, since it shifts every
        // position.
        setSaved();
        panel.setInheritOK(canInherit);

        String proto, hName, pName;

        // With no current configuration, index 0 is inherit or direct; when inherit is not
        // allowed, a direct URLString is made so that cancelling returns non-null, while with
        // inherit allowed a cancel returns null just like choosing inherit.
        if (current == null)
        {
            panel.proxyType.setSelectedIndex(0);
            if (!canInherit)
                current = new URLString(DIRECT, DEFAULT_HOST, -1, null);
            proto = canInherit ? INHERIT : DIRECT;
            hName = DEFAULT_HOST;
            pName = "0";
        }
        else
        {
            proto = current.getProtocol();
            hName = current.getHost();
            hName = (hName == null) ? "" : hName;
            // A port of zero or below shows as an empty field.
            pName = current.getPort() > 0 ?
                Integer.toString(current.getPort()) : "";

            int idx = 0;

            // Maps the protocol and options to a combo index. For HTTP with both tunnel methods
            // available and options "duplex=half,route=direct", the base is 3, adjust is 0x01|0x02
            // = 3, giving 6, the direct half-duplex entry, or 7 when inherit is shown. Unknown
            // options are ignored and repeated ones change nothing because bits are ORed.
            if (proto.equals(SOCKS))
            {
                idx = 1;
            }
            else if (proto.equals(HTTPS) &&
                EndpointCaller.isTunnelMethodAvailable(HTTPS))
            {
                idx = 2;
            }
            else if (proto.equals(HTTP) &&
                EndpointCaller.isTunnelMethodAvailable(HTTP))
            {
                String opts = current.getName();

                idx = EndpointCaller.isTunnelMethodAvailable(HTTPS) ? 3 : 2;

                if (opts != null)
                {
                    StringTokenizer parser = new StringTokenizer(opts, ",");
                    int adjust = 0;

                    while (parser.hasMoreTokens())
                    {
                        String option = parser.nextToken();

                        if (option.equalsIgnoreCase("duplex=half"))
                            adjust |= 0x01;
                        else if (option.equalsIgnoreCase("route=direct"))
                            adjust |= 0x02;
                    }

                    idx += adjust;
                }
            }
            else
            {
                // Any other protocol, including direct or a protocol whose tunnel method is
                // unavailable, selects the direct entry.
                idx = 0;
            }

            // Shifts past the inherit entry at the top of the list.
            if (canInherit)
                idx++;

            panel.proxyType.setSelectedIndex(idx);
        }

        panel.proxyHost.setText(hName);
        panel.proxyPort.setText(pName);

        // Called explicitly because setSelectedIndex fires the listener only when the selection
        // actually changes, as it does not when index 0 is already selected.
        panel.enableItems();

        Object[] message =
        {
            panel
        };

        // Each invalid input shows an error and reopens a new dialog around the same panel,
        // keeping the user's entries; only cancel, inherit or a valid configuration leave the
        // loop.
        while (true)
        {
            ActualDialog dlg = new ActualDialog(parent, title);

            dlg.setContent(panel);
            dlg.pack();
            dlg.show();

            // Cancel hands back the configuration passed in, or the direct one made above.
            if (dlg.isCanceled())
                return current;

            // Defaults for entries that never read the fields; the direct entries then set port 1.
            String host = "none";
            int port = -1;
            String selected = (String) panel.proxyType.getSelectedItem();
            String options = null;
            boolean directOption = false;

            if (selected.equals(panel.useInherit))
            {
                return null;
            }
            else if (selected.equals(panel.overrideDirect))
            {
                proto = DIRECT;
                host = "none";
                port = 1;
            }
            else if (selected.equals(panel.overrideHTTPS))
            {
                proto = HTTPS;
            }
            else if (selected.equals(panel.overrideHTTP))
            {
                proto = HTTP;
            }
            else if (selected.equals(panel.overrideHalfHTTP))
            {
                proto = HTTP;
                options = "duplex=half";
            }
            else if (selected.equals(panel.overrideDirectHTTP))
            {
                proto = HTTP;
                host = "none";
                port = 1;
                directOption = true;
                options = "route=direct";
            }
            else if (selected.equals(panel.overrideDirectHalfHTTP))
            {
                proto = HTTP;
                host = "none";
                port = 1;
                directOption = true;
                options = "duplex=half,route=direct";
            }
            else if (selected.equals(panel.overrideSOCKS))
            {
                proto = SOCKS;
            }

            // Only entries that use a server, namely SOCKS, HTTPS, plain HTTP and half-duplex
            // HTTP, read and validate the port and host fields.
            if (proto != DIRECT && !directOption)
            {
                try
                {
                    port = Integer.parseInt(panel.proxyPort.getText());
                }
                catch (NumberFormatException ex)
                {
                    ModalDialog.showMessageDialog(parent, i18n.getString(
                        "ProxyDialog.invalidProxyPort",
                        panel.proxyPort.getText()),
                        i18n.getString("ProxyDialog.invalidProxyTitle"),
                        JOptionPane.ERROR_MESSAGE);
                    continue;
                }

                // Accepts 1 to 65535, so the placeholder "0" set when there is no current
                // configuration is rejected until the user enters a real port.
                if (port < 1 || port > 65535)
                {
                    ModalDialog.showMessageDialog(parent, i18n.getString(
                        "ProxyDialog.invalidProxyPort",
                        panel.proxyPort.getText()),
                        i18n.getString("ProxyDialog.invalidProxyTitle"),
                        JOptionPane.ERROR_MESSAGE);
                    continue;
                }

                host = panel.proxyHost.getText();

                // An empty host is rejected and the dialog reopens.
                if (host == null || host.equals(""))
                {
                    ModalDialog.showMessageDialog(parent, i18n.getString(
                        "ProxyDialog.invalidProxyHost", host),
                        i18n.getString("ProxyDialog.invalidProxyTitle"),
                        JOptionPane.ERROR_MESSAGE);
                    continue;
                }
            }

            // For example half-duplex HTTP with host "gw" and port 3128 gives URLString(HTTP,
            // "gw", 3128, "duplex=half"); the options come back through getName() when this value
            // is shown again or applied.
            return new URLString(proto, host, port, options);
        }
    }

    /**
     * Gets the type of proxy currently selected in the system configuration
     * properties.  The value to be returned relies on the existence of these
     * properties as well as support from the runtime JVM.
     *
     * @return one of {@link #DIRECT}, {@link #SOCKS}, {@link #HTTPS}, or
     * {@link #HTTP}
    */
    public static String getCurrentProxyType()
    {
        // Checks in order SOCKS, HTTPS, HTTP, each needing both host and port properties; HTTP is
        // also reported when only the HTTP options property is set, which is what applyProxy
        // writes for a route=direct configuration.
        Properties props = System.getProperties();

        // Runs the one-time snapshot first so that on runtimes reporting a 1.1 version the legacy
        // properties have already been translated into the ones read here.
        setSaved();

        if (props.getProperty(SOCKS_HOST_PROP) != null &&
            props.getProperty(SOCKS_PORT_PROP) != null)
        {
            return SOCKS;
        }
        else if (props.getProperty(HTTPS_HOST_PROP) != null &&
            props.getProperty(HTTPS_PORT_PROP) != null &&
            EndpointCaller.isTunnelMethodAvailable(HTTPS))
        {
            return HTTPS;
        }
        else if (props.getProperty(HTTP_HOST_PROP) != null &&
            props.getProperty(HTTP_PORT_PROP) != null &&
            EndpointCaller.isTunnelMethodAvailable(HTTP))
        {
            return HTTP;
        }
        else if (props.getProperty(HTTP_OPTS_PROP) != null &&
            EndpointCaller.isTunnelMethodAvailable(HTTP))
        {
            return HTTP;
        }
        else
        {
            return DIRECT;
        }
    }

    /**
     * Checks the proxy override status.
     *
     * @return <code>true</code> if proxy override is active
     *
     * @see #OVERRIDE_PROP
    */
    public static boolean isOverride()
    {
        // A missing property counts as "false"; "true" matches in any letter case.
        String override = System.getProperty(OVERRIDE_PROP, "false");

        return override.equalsIgnoreCase("true");
    }

    /**
     * Runs its body once per JVM, guarded by the static flag: on a 1.1 runtime it first maps
     * legacy settings onto the newer names, then copies every present property in PROXY_PROPS to
     * its SAVE_PREFIX key.
     */
    static void setSaved()
    {
        Properties props = System.getProperties();

        if (!saved)
        {
            // A missing java.version defaults to "1.1.8", so it is treated as a 1.1 runtime;
            // legacy proxySet settings feed both HTTP and HTTPS, and firewallSet settings feed
            // SOCKS, only when both host and port are present.
            if (System.getProperty("java.version", "1.1.8").startsWith("1.1."))
            {
                if (props.getProperty(OLD_SET_PROP, "false")
                    .equalsIgnoreCase("true"))
                {
                    String host = props.getProperty(OLD_HOST_PROP);
                    String port = props.getProperty(OLD_PORT_PROP);

                    if (host != null && port != null)
                    {
                        props.put(HTTP_HOST_PROP, host);
                        props.put(HTTP_PORT_PROP, port);
                        props.put(HTTPS_HOST_PROP, host);
                        props.put(HTTPS_PORT_PROP, port);
                    }
                }

                if (props.getProperty(FW_SET_PROP, "false")
                    .equalsIgnoreCase("true"))
                {
                    String host = props.getProperty(FW_HOST_PROP);
                    String port = props.getProperty(FW_PORT_PROP);

                    if (host != null && port != null)
                    {
                        props.put(SOCKS_HOST_PROP, host);
                        props.put(SOCKS_PORT_PROP, port);
                    }
                }
            }

            // Only properties present now are copied, so an absent one has no snapshot key, which
            // applySaved reads as "remove".
            for (int i = 0; i < PROXY_PROPS.length; i++)
            {
                String value = props.getProperty(PROXY_PROPS[i]);

                if (value != null)
                    props.put(SAVE_PREFIX + PROXY_PROPS[i], value);
            }

            // Set the saved flag only if we have already attempted the save.

            saved = true;
        }
    }

    static String getSaved()
    {
        Properties props = System.getProperties();

        setSaved();

        String host = props.getProperty(SAVE_PREFIX + HTTPS_HOST_PROP);
        String port = props.getProperty(SAVE_PREFIX + HTTPS_PORT_PROP);

        if (host != null)
            return HTTPS + "://" + host + (port == null ? "" : ":" + port);

        host = props.getProperty(SAVE_PREFIX + SOCKS_HOST_PROP);
        port = props.getProperty(SAVE_PREFIX + SOCKS_PORT_PROP);

        if (host != null)
            return SOCKS + "://" + host + (port == null ? "" : ":" + port);

        host = props.getProperty(SAVE_PREFIX + HTTP_HOST_PROP);
        port = props.getProperty(SAVE_PREFIX + HTTP_PORT_PROP);

        if (host != null)
            return HTTP + "://" + host + (port == null ? "" : ":" + port);

        return DIRECT;
    }

    /**
     * Restores every listed property from the snapshot and removes those absent at snapshot time,
     * so values written by applyProxy since then do not linger; the override property is set to
     * "false".
     */
    static void applySaved()
    {
        Properties props = System.getProperties();

        setSaved();

        for (int i = 0; i < PROXY_PROPS.length; i++)
        {
            String value = props.getProperty(SAVE_PREFIX + PROXY_PROPS[i]);

            if (value == null)
                props.remove(PROXY_PROPS[i]);
            else
                props.put(PROXY_PROPS[i], value);
        }

        props.put(OVERRIDE_PROP, "false");
    }

    /**
     * Removes every listed property and marks the override as active; applyProxy calls this before
     * writing a new protocol so settings from an earlier call never mix with the new ones.
     */
    static void clearProps()
    {
        Properties props = System.getProperties();

        for (int i = 0; i < PROXY_PROPS.length; i++)
        {
            props.remove(PROXY_PROPS[i]);
        }

        props.put(OVERRIDE_PROP, "true");
    }

    /**
     * Replaces system properties with the specified proxy configuration.  When
     * the input proxy is <code>null</code>, the previous set of proxy properties
     * are restored.  Before the first change, the current proxy settings are
     * always saved.
     *
     * @param proxy new proxy configuration
    */
    public static void applyProxy(URLString proxy)
    {
        Properties props = System.getProperties();
        String proxyProto, proxyHost, proxyPort, proxyOpts;

        setSaved();

        // A null configuration means inherit: the snapshot taken before the first change is
        // restored.
        if (proxy == null)
        {
            applySaved();
            return;
        }
        else
        {
            proxyProto = proxy.getProtocol();
            proxyHost = proxy.getHost();
            proxyOpts = proxy.getName();
        }

        // SOCKS writes both the current and the firewall property names; a negative port becomes
        // 1080.
        if (proxy.getProtocol().equals(SOCKS))
        {
            clearProps();
            proxyPort = (proxy.getPort() < 0) ? Integer.toString(SOCKS_PORT) :
                Integer.toString(proxy.getPort());

            /* new properties */
            props.put(SOCKS_HOST_PROP, proxyHost);
            props.put(SOCKS_PORT_PROP, proxyPort);

            /* old properties */
            props.put(FW_HOST_PROP, proxyHost);
            props.put(FW_PORT_PROP, proxyPort);
            props.put(FW_SET_PROP, "true");
        }
        else if (proxy.getProtocol().equals(HTTPS) &&
            EndpointCaller.isTunnelMethodAvailable(HTTPS))
        {
            clearProps();
            // A negative port becomes 8080; options are written only when present, and the legacy
            // proxyHost, proxyPort and proxySet names are written too.
            proxyPort = (proxy.getPort() < 0) ? Integer.toString(HTTPS_PORT) :
                Integer.toString(proxy.getPort());

            /* new properties */
            props.put(HTTPS_HOST_PROP, proxyHost);
            props.put(HTTPS_PORT_PROP, proxyPort);

            if (proxyOpts != null)
                props.put(HTTPS_OPTS_PROP, proxyOpts);

            /* old properties */
            props.put(OLD_HOST_PROP, proxyHost);
            props.put(OLD_PORT_PROP, proxyPort);
            props.put(OLD_SET_PROP, "true");
        }
        else if (proxy.getProtocol().equals(HTTP) &&
            EndpointCaller.isTunnelMethodAvailable(HTTP))
        {
            clearProps();
            proxyPort = (proxy.getPort() < 0) ? Integer.toString(HTTP_PORT) :
                Integer.toString(proxy.getPort());

            // A route=direct option, matched in any case, means only the options property is
            // written with no host or port, which getCurrentProxyType still reports as HTTP; the
            // scan stops at the first match.
            boolean setHost = true;

            if (proxyOpts != null)
            {
                props.put(HTTP_OPTS_PROP, proxyOpts);

                StringTokenizer st = new StringTokenizer(proxyOpts, ",");

                for ( ; st.hasMoreTokens(); )
                {
                    String option = st.nextToken();

                    if (option.equalsIgnoreCase("route=direct"))
                    {
                        setHost = false;
                        break;
                    }
                }
            }

            if (setHost)
            {
                /* new properties */
                props.put(HTTP_HOST_PROP, proxyHost);
                props.put(HTTP_PORT_PROP, proxyPort);

                /* old properties */
                props.put(OLD_HOST_PROP, proxyHost);
                props.put(OLD_PORT_PROP, proxyPort);
                props.put(OLD_SET_PROP, "true");
            }
        }
        else if (proxy.getProtocol().equals(DIRECT))
        {
            // Direct leaves no proxy properties set and the override active.
            clearProps();
        }
        else
        {
            // Unknown protocols and HTTPS or HTTP without tunnel support fall back to the
            // snapshot, with the override reset to "false".
            applySaved();
        }
    }

    /**
     * Wraps the panel with OK and cancel buttons; canceled starts true and only the OK button
     * clears it, so any other way of closing reads as cancel.
     */
    static class ActualDialog extends EasyDialog
    {
        boolean canceled = true;

        public ActualDialog(Component owner, String title)
        {
            super(owner, title);

            JButton cancelBtn = new JButton(i18n.getString(
                "ProxyDialog.cancelBtn"));

            cancelBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    dispose();
                }
            });

            addCancelButton(cancelBtn);

            JButton okBtn = new JButton(i18n.getString(
                "ProxyDialog.okBtn"));

            okBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The flag is set before dispose so it is already in place when the caller
                    // reads isCanceled after show returns.
                    canceled = false;
                    dispose();
                }
            });

            addActionButton(okBtn, true);
        }

        public boolean isCanceled()
        {
            return canceled;
        }
    }
}
