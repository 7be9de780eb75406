package com.dormelio.util;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;

import java.io.File;

/**
 * Utility class to hold and respond to queries regarding mime types.
 *
 */
public class MimeUtils
{
	/**
	 * mimeTypes and extensions are parallel arrays: entry i of one pairs with entry i of the
	 * other, so both must be edited together. Duplicate types let two extensions share one type.
	 */
	private static final String[] mimeTypes =
	{
		"image/apf",         // Applix Graphics format
		"image/bmp",         // Windows native format
		"image/cur",         // Windows cursor file
		"image/gif",         // CompuServe GIF
		"image/ico",         // Windows icon
		"image/jpeg",        // JPEG
		"image/jpeg",        // JPEG
		"image/pcx",         // ZSoft Paintbrush
		"image/png",         // PNG format
		"image/psd",         // Adobe Photoshop
		"image/targa",       // Truevision Targa
		"image/tiff",        // Tagged Image File Format
		"image/tiff"         // Tagged Image File Format
	};

	private static final String[] extensions =
	{
		"apf",
		"bmp",
		"cur",
		"gif",
		"ico",
		"jpg",
		"jpeg",
		"pcx",
		"png",
		"psd",
		"tga",
		"tif",
		"tiff"
	};

	private MimeUtils()
	{
		// Stop instantiation
	}

	/**
	 * Checks for membership in the table of valid strings of mime types
	 *
	 * @param type the string to check
	 * @return true if the string type is found in the table of valid mime types
	 */
	public static boolean isValidMimeType( String type )
	{
		for( int ix = 0; ix < mimeTypes.length; ix++ )
		{
			// The table entry is the receiver, so a null type returns false instead of throwing.
			if( mimeTypes[ ix ].equals( type ) )
				return true;
		}

		return false;
	}

	/**
	 * Tests whether a mime type can be found for the indicated file and that
	 * the type is present in the table of valid mime types.
	 *
	 * @param f the file to check
	 * @return true if the mime type exists in the table of valid mime types
	 */
	public static boolean isValidFile( File f )
	{
		String type = null;

		try
		{
			// Any exception from the platform lookup makes the file count as invalid.
			type = Platform.getMimeType( f );

			return isValidMimeType( type );
		}
		catch( Exception ex )
		{
			return false;
		}
	}

	/**
	 * Checks for membership in the table of valid file extensions.
	 *
	 * @param filename A string containing the path and filename.
	 *
	 * @return true if the string is found in the table of valid extensions.
	 */
	public static boolean isValidExtension( String filename )
	{
		String localSuffix = Utils.getExtensionString("a." + filename);
		for( int ix = 0; ix < extensions.length; ix++ )
		{
			// Matching ignores case, so "PNG" and "png" both match.
			if( extensions[ ix ].equalsIgnoreCase( localSuffix ) )
				return true;
		}

		return false;
	}

	/**
	 * Returns the file extension matching the file's mime type.
	 *
	 * @param f the file to introspect
	 * @return the matching extension, or an empty string if none is known
	 */
	public static String getEquivalentExtension( File f )
	{
		// Unlike isValidFile, an exception from the platform lookup propagates from here.
		String type = Platform.getMimeType( f );

		for( int ix = 0; ix < mimeTypes.length; ix++ )
		{
			// The first match wins, so image/jpeg gives "jpg" and image/tiff gives "tif".
			if( mimeTypes[ ix ].equals( type ) )
				return extensions[ ix ];
		}

		return "";
	}

	/**
	 * Returns a mime type, given a filename.
	 */
	public static String getMimeType(String filename)
	{
		String localSuffix = Utils.getExtensionString("a." + filename);

	    for( int ix = 0; ix < extensions.length; ix++ )
	    {
	        if( extensions[ ix ].equalsIgnoreCase( localSuffix ) )
	            return mimeTypes[ ix ];
	    }

		// Returned for any extension not in the table.
		return "application/x-octet-stream";
	}
}
