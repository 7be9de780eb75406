package com.dormelio.groupware.whiteboard.module.presentations.macos;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.groupware.whiteboard.module.presentations.PowerPointLoader;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Resource;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class is used to load a PowerPoint presentation on a Mac.
 * <p/>
 * An AppleScript is used to export the presentation to a directory of image
 * files, one for each PowerPoint slide.
 */
public class MacPPTLoader implements PowerPointLoader
{
	/** Image type flags as used in the AppleScript resource */
	private static final String[] EXPORT_IMAGE_TYPE = new String[]{"faster", "better"};
	/**
	 * Creator code passed to findAppByCreator to locate the PowerPoint application.
	 */
	private static final String PPT_CREATOR_CODE = "PPT3";
	/**
	 * Resource name resolved through Resource relative to this class.
	 */
	private static final String IMPORT_SCRIPT = "PPTImporter.scpt";

	/** Flag to indicate whether the native JNI library has been loaded */
	private static boolean loadedOK = false;
	/** Flag to indicate whether PowerPoint is available on the system */
	private static boolean hasPPT = false;
	/** The native path to the PowerPoint application on a MacOS X system */
	private static String pptAppNative = null;

	/**
	 * The class initializer establishes the loadedOK flag, which is read by the
	 * isAvailable() method.
	 */
	static
	{
		// Record whether the native code is available, then look for
		// PowerPoint by its creator code.
		if (Platform.getOS() == 202)
		{
			// Catching Throwable also covers UnsatisfiedLinkError. A failed load is only logged
			// and leaves loadedOK false.
			try
			{
				System.loadLibrary("pptexportmac");
				loadedOK = true;
			}
			catch (Throwable t)
			{
				loadedOK = false;
				if (WhiteboardDebug.POWERPOINT.show())
				{
					Debug.message(MacPPTLoader.class, "<clinit>",
						"Failed to load native library: " + t);
				}
			}

			File pptApp = MacCommonBase.findAppByCreator(PPT_CREATOR_CODE);
			// pptAppNative stays null unless the application was both found and exists.
			hasPPT = pptApp != null && pptApp.exists();
			if (hasPPT)
			{
				pptAppNative = Platform.getNativePath(pptApp);
			}
		}
	}

	/**
	 * Determine if a PowerPoint import is available on this system. This
	 * requires a Mac OS 10.2 or higher system (10.0 and 10.1 only with
	 * PowerPoint debugging on), the JNI library, AppleScript and PowerPoint.
	 *
	 * @return true if import is available
	 */
	public boolean isAvailable()
	{
		// Version 10 releases 0 and 1 pass only while POWERPOINT debugging is on.
		if (Platform.getPlatform() != 2)
		{
			return false;
		}
		if (Platform.getVersion() < 10)
		{
			return false;
		}
		if (Platform.getVersion() == 10 && Platform.getRelease() < 2 &&
			!WhiteboardDebug.POWERPOINT.show())
		{
			return false;
		}
		// The native check runs only when both flags are true, so it is never called when the
		// library failed to load.
		return hasPPT & loadedOK && nativeHasAppleScript();
	}

	/**
	 * Load (convert) the given PowerPoint file. The converted images are placed
	 * into the given export directory.
	 *
	 * @param exportPath the directory for converted images
	 * @param pptFile the PowerPoint source file
	 * @param metaData the target metadata file for the export process
	 * @param slideType either one or two, selecting the export image type
	 * @param wbWidth the width of the import whiteboard image
	 * @param wbHeight the height of the import white board image
	 */
	public void load(File exportPath, File pptFile, File metaData,
		int slideType, int wbWidth, int wbHeight)
	{
		// A failed mkdirs is caught by the check below, which also rejects an existing regular
		// file.
		if (!exportPath.exists())
		{
			exportPath.mkdirs();
		}
		if (!exportPath.isDirectory())
		{
			throw new IllegalArgumentException("Invalid export directory: " + exportPath);
		}
		if (Platform.getOS() == 202)
		{
			// Stays -1 if an exception occurs before the script runs, and that value is what gets
			// logged.
			int err = -1;

			// Load the AppleScript to be executed
			Resource scriptRsrc = new Resource(this, IMPORT_SCRIPT);
			try
			{
				byte[] scriptData = scriptRsrc.load();
				// Resource.load returns null for a missing resource, which is treated as fatal.
				if (scriptData == null)
				{
					throw new RuntimeException("Missing resource, PPT import " +
						"AppleScript: " + scriptRsrc.getPath());
				}

				String presNative = Platform.getNativePath(pptFile.getAbsolutePath());
				String expNative = Platform.getNativePath(exportPath.getAbsolutePath());
				String metaNative = Platform.getNativePath(metaData.getAbsolutePath());

				if (WhiteboardDebug.POWERPOINT.show())
				{
					Debug.message(this, "load", "PPT Import: " + pptAppNative +
						"\n\t" + presNative + "\n\t" + expNative + "\n\t" +
						metaNative + "\n\t" + EXPORT_IMAGE_TYPE[slideType - 1] +
						" " + wbWidth + " " + wbHeight);
				}
				// slideType must be 1 ("faster") or 2 ("better"). Any other value indexes outside
				// the array. Dimensions are passed as decimal strings, e.g. 800 becomes "800".
				err = nativeExportPPT(scriptData, pptAppNative, presNative,
					expNative, metaNative, EXPORT_IMAGE_TYPE[slideType - 1],
					"" + wbWidth, "" + wbHeight);
			}
			catch (IOException ex)
			{
				throw new RuntimeException("Error loading AppleScript resource " +
					scriptRsrc.getPath() + ":\n" + Debug.getStackTrace(ex));
			}
			finally
			{
				// Runs on failure as well, so the script's exportlog.txt is dumped even when the
				// export threw.
				if (WhiteboardDebug.POWERPOINT.show())
				{
					File exportLog = new File(exportPath, "exportlog.txt");
					if (exportLog.exists())
					{
						Debug.message(this, "load", "Contents of " + exportLog);
						FileReader fr = null;
						BufferedReader br = null;
						try
						{
							fr = new FileReader(exportLog);
							br = new BufferedReader(fr);
							String text;
							while (true)
							{
								text = null;
								try
								{
									// readLine signals the end with null. EOFException is handled
									// the same way.
									text = br.readLine();
								}
								catch (EOFException e)
								{
									break;
								}
								if (text == null)
								{
									break;
								}
								Debug.message(text);
							}
						}
						catch (Throwable t)
						{
							Debug.message("Error processing export log: " +
									Debug.getStackTrace(t));
						}
						finally
						{
							if (br != null)
							{
								try
								{
									br.close();
								}
								catch (Throwable t)
								{
									// Ignore
								}
							}
							if (fr != null)
							{
								try
								{
									fr.close();
								}
								catch (Throwable t)
								{
									// Ignore
								}
							}
						}
					}
					Debug.message(this, "load", "AppleScript exit code: " + err);
				}
			}
			// Any non-zero AppleScript result is treated as a failed export.
			if (err != 0)
			{
				throw new RuntimeException("Error calling AppleScript " +
					scriptRsrc.getPath() + ": " + err);
			}
		}
		else if (Platform.getOS() == 201)
		{
			throw new RuntimeException("Unsupported Mac OS: " +
				Platform.getInfo());
		}
		else
		{
			throw new RuntimeException("Unrecognized Mac platform: " +
				Platform.getInfo());
		}
	}

	/**
	 * A native check that AppleScript is available.
	 *
	 * @return true if the native code determines AppleScript is available
	 */
	private static native boolean nativeHasAppleScript();

	/**
	 * Run an AppleScript to export images from a PowerPoint file. The arguments
	 * passed to this method provide the four file system locations required
	 * by the AppleScript:
	 * <ol>
	 *   <li>Location of the PowerPoint application.</li>
	 *   <li>Location of the PowerPoint presentation file to be exported.</li>
	 *   <li>Location of the export directory.</li>
	 *   <li>Location of the metadata file.</li>
	 * </ol>
	 * In addition to these paths, the numeric value of the export image
	 * dimensions is also required.
	 *
	 * @param scriptData the PowerPoint import AppleScript
	 * @param pptApp the native path to the PowerPoint application
	 * @param file the native path to the PowerPoint presentation file
	 * @param exDir the native path to the PowerPoint export target directory
	 * @param metaDataFile the native path to a scratch metadata file used by
	 *     the AppleScript
	 * @param exportImageType either "faster" or "better"
	 * @param width the width of the image to be exported
	 * @param height the height of the image to be exported
	 * @return the return code from AppleScript
	 */
	private static native int nativeExportPPT(byte[] scriptData, String pptApp,
		String file, String exDir, String metaDataFile,
		String exportImageType, String width, String height);
}
