package com.dormelio.util;

import com.dormelio.platform.VersionSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Keeps the version information of the program: the product, the
 * components (modules and main window) that register themselves as they
 * start, and the outside libraries the program uses.
 * <p>
 * The information comes from the <code>Strings</code> resources.  For the
 * product and each component the keys <code>VersionManager.productName</code>,
 * <code>VersionManager.version</code> and <code>VersionManager.copyright</code>
 * are looked up first in the resources of the registered object (so that
 * branding can set them) and then in those of this package; a component
 * without a version of its own has the product's.  The libraries are the
 * comma list <code>VersionManager.libraries</code>, each with the keys
 * <code>VersionManager.</code><i>name</i><code>.version</code>,
 * <code>.infoURL</code> and <code>.copyright</code>, the last two optional.
 */
public class VersionManager
{
	private static final String PREFIX = "VersionManager.";

	private static VersionManager instance = null;

	/** This package's resources. */
	private I18nText i18n = new I18nText(VersionManager.class);

	/** The registered product, or null. */
	private Object product = null;

	/** The registered components, keyed by name. */
	private TreeMap components = new TreeMap(new StringComparator());

	/** The library names, in the order of the resources. */
	private List libraries = null;

	private VersionManager()
	{
	}

	/**
	 * Gets the one version manager.
	 */
	public static synchronized VersionManager getInstance()
	{
		if (instance == null)
			instance = new VersionManager();
		return instance;
	}

	/**
	 * Registers the product: the object that starts the program.
	 *
	 * @param obj the product object.
	 */
	public synchronized void registerProduct(Object obj)
	{
		product = obj;
		if (UtilDebug.VERSION.show())
			Debug.message(this, "registerProduct", getProductName() + " " + getVersionString(null));
	}

	/**
	 * Registers a component of the program.  It is listed under the short
	 * name of its class.
	 *
	 * @param obj the component.
	 */
	public synchronized void registerComponent(Object obj)
	{
		String name = obj.getClass().getName();

		components.put(name.substring(name.lastIndexOf('.') + 1), obj);
		if (UtilDebug.VERSION.show())
			Debug.message(this, "registerComponent", name);
	}

	/**
	 * Gets the name of the product.
	 */
	public synchronized String getProductName()
	{
		return lookup(product, "productName");
	}

	/**
	 * Gets the copyright notice of the product.
	 */
	public synchronized String getCopyrights()
	{
		return lookup(product, "copyright");
	}

	/**
	 * Gets a version.
	 *
	 * @param name the name of a component or library, or null for the
	 *     product.
	 *
	 * @return the version, or null if the name is unknown.
	 */
	public synchronized String getVersionString(String name)
	{
		if (name == null)
			return lookup(product, "version");
		if (components.containsKey(name))
		{
			String own = ownLookup(components.get(name), "version");

			return (own != null) ? own : lookup(product, "version");
		}
		if (getLibraries().contains(name))
			return lookup(null, name + ".version");
		return null;
	}

	/**
	 * Tells whether the product is of a later version than the one given.
	 *
	 * @param version a version such as "1.2".
	 */
	public synchronized boolean isNewerThan(String version)
	{
		String current = getVersionString(null);

		return VersionSupport.matchVersion(current, version + "+") &&
			!VersionSupport.matchVersion(current, version);
	}

	/**
	 * Gets the product version and the version of each component, one per
	 * line, for reports.
	 */
	public synchronized String getVersions()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(getProductName()).append(' ').append(getVersionString(null));
		for (Iterator i = components.keySet().iterator(); i.hasNext(); )
		{
			String name = (String) i.next();

			buf.append('\n').append(name).append(' ').append(getVersionString(name));
		}
		return buf.toString();
	}

	/**
	 * Iterates over the names of the registered components, in order of
	 * name.
	 */
	public synchronized Iterator componentIterator()
	{
		return new ArrayList(components.keySet()).iterator();
	}

	/**
	 * Iterates over the names of the libraries.
	 */
	public synchronized Iterator libraryIterator()
	{
		return getLibraries().iterator();
	}

	/**
	 * Tells whether a library has a web page.
	 */
	public synchronized boolean hasInfoURL(String lib)
	{
		return getInfoURL(lib) != null;
	}

	/**
	 * Gets the address of a library's web page, or null.
	 */
	public synchronized String getInfoURL(String lib)
	{
		return lookup(null, lib + ".infoURL");
	}

	/**
	 * Tells whether a library has a copyright notice.
	 */
	public synchronized boolean hasCopyright(String lib)
	{
		return getCopyright(lib) != null;
	}

	/**
	 * Gets the copyright notice of a library, or null.
	 */
	public synchronized String getCopyright(String lib)
	{
		return lookup(null, lib + ".copyright");
	}

	/**
	 * Reads the library names from the resources, once.
	 */
	private List getLibraries()
	{
		if (libraries == null)
		{
			libraries = new ArrayList();

			String list = lookup(null, "libraries");

			if (list != null)
			{
				for (StringTokenizer st = new StringTokenizer(list, ","); st.hasMoreTokens(); )
				{
					String name = st.nextToken().trim();

					if (name.length() > 0)
						libraries.add(name);
				}
			}
			libraries = Collections.unmodifiableList(libraries);
		}
		return libraries;
	}

	/**
	 * Looks a version key up in the resources of an object, then in this
	 * package's.
	 *
	 * @param owner the object, or null for this package only.
	 * @param key   the key without the "VersionManager." prefix.
	 *
	 * @return the value, or null if there is none.
	 */
	private String lookup(Object owner, String key)
	{
		String value = ownLookup(owner, key);

		if (value != null)
			return value;
		try
		{
			return i18n.getString(PREFIX + key);
		}
		catch (MissingResourceException ex)
		{
			return null;
		}
	}

	/**
	 * Looks a version key up in the resources of an object only.
	 *
	 * @param owner the object, or null.
	 * @param key   the key without the "VersionManager." prefix.
	 *
	 * @return the value, or null if there is none.
	 */
	private String ownLookup(Object owner, String key)
	{
		if (owner == null)
			return null;
		try
		{
			return new I18nText(owner).getString(PREFIX + key);
		}
		catch (MissingResourceException ex)
		{
			return null;
		}
	}
}
