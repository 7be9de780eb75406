package com.dormelio.util;

import edu.stanford.ejalbert.BrowserLauncher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

/**
 * This is a basic class for browsing URLs in a platform independent way.
 * If SUN's JNLP API is found to be available that will be used to access
 * the browser otherwise BrowserLauncher is used instead.
 */
public class BrowserUtil
{
	/** The JNLP basic service of the application's runtime, if any. */
	private static Object basicService = null;

	static
	{
		// Any failure leaves basicService null: a missing class, a missing method or a failing
		// lookup.
		try
		{
			//
			// Dynamically load the SUN JNLP class files so that we
			// do not have a link-time dependency on them.
			//
			Class serviceManagerClass =
				Class.forName("javax.jnlp.ServiceManager");
			Method lookupMethod =
				serviceManagerClass.getMethod("lookup", new Class[]{String.class});

			// lookup is static, so it is invoked with a null receiver.
			basicService = lookupMethod.invoke(
				null, new Object[]{"javax.jnlp.BasicService"});
		}
		catch(Throwable t)
		{
			//
			// No JNLP basic service is available, BrowserLauncher
			// will be used instead.
			//
			basicService = null;
		}
	}


	//***************************************************************************
	//*
	//*  Methods
	//*
	//***************************************************************************

	/**
	 * The hidden constructor to make sure that no instances can be created.
	 */
	private BrowserUtil() {}


	/**
	 * This method will launch the default web browser on the client,
	 * and pass the string passed in as 'URL' to the browser for
	 * parsing and processing.
	 *
	 * @param address the URL to open a web browser on.
	 *
	 * @throws IOException if the URL cannot be shown.
	 */
	public static final void gotoURL(String address)
		throws IOException
	{
		//
		// If a basic service is available, then we will use the
		// JNLP API to show the URL in a browser
		//
		if (basicService != null)
		{
			//
			// First try to load the URL and then display the
			// WEB page via the basic service.
			//
			URL url = null;
			try
			{
				// MalformedURLException is an IOException. A non-https address that cannot be
				// parsed is therefore thrown to the caller after the https check below.
				url = new URL(address);
			}
			catch(Throwable t)
			{
				//
				// An https address that could not be turned into a
				// URL is handed to BrowserLauncher directly.
				//
				URLString ustr = new URLString(address);
				// An https address that fails to parse is still opened through BrowserLauncher
				// instead of failing.
				if (ustr.getProtocol().equalsIgnoreCase("https"))
				{
					launch(address);
					return;
				}

				//
				// This isn't a good URL, there is no point in
				// trying to show it in the web browser
				//
				if (t instanceof IOException)
					throw (IOException)t;

				// Other failures are only logged. url stays null and control falls through to
				// BrowserLauncher.
				Debug.exception(BrowserUtil.class, "gotoURL", t, true);
			}

			//
			// We have a valid URL, let's show it using the basic
			// service
			//
			if (url != null)
			{
				try
				{
					Class basicServiceClass = basicService.getClass();
					Method method =
						basicServiceClass.getMethod("showDocument", new Class[]{URL.class});
					// Method.invoke wraps anything thrown by showDocument in
					// InvocationTargetException. That is not an IOException, so such failures are
					// logged and fall back to BrowserLauncher.
					method.invoke(basicService, new Object[]{url});
					// Returns whatever showDocument reports, so a false result does not trigger
					// the fallback.
					return;
				}
				catch(Throwable t)
				{
					//
					// Pass on I/O problems, report anything else and
					// fall back to BrowserLauncher.
					//
					if (t instanceof IOException)
						throw (IOException)t;

					Debug.exception(BrowserUtil.class, "gotoURL", t, true);
				}
			}
		}

		//
		// We are either running in an application that does not
		// use the JNLP API or something must have gone wrong with
		// showing the web page in the basic service. Use
		// BrowserLauncher as backup.
		//
		Debug.message("Launching '" + address + "' using BrowserLauncher");
		launch(address);
	}

	/**
	 * Shows an address with BrowserLauncher, whose failures count as I/O
	 * problems.
	 *
	 * @param address the address to show.
	 *
	 * @throws IOException if no browser could be started.
	 */
	private static void launch(String address)
		throws IOException
	{
		try
		{
			BrowserLauncher.openURL(address);
		}
		catch (edu.stanford.ejalbert.exception.UnsupportedOperatingSystemException |
			edu.stanford.ejalbert.exception.BrowserLaunchingExecutionException |
			edu.stanford.ejalbert.exception.BrowserLaunchingInitializingException ex)
		{
			IOException iox = new IOException("Unable to open " + address + " in a browser");

			iox.initCause(ex);
			throw iox;
		}
	}
}
