package com.dormelio.util;

/**
 * This class provides the methods for converting an array of bytes into a
 * BASE64 String representation and vice versa. It is not intended that
 * instances of this class can be created. Instead the encode and decode
 * methods are simply to be used directly like static methods.
 * </p><p>
 * In order to improve readability of long encoded values it is sometimes
 * necessary to wrap the lines of the encoded value. This Base64 encoder
 * contains various encode methods which provide a way to limit the number
 * of characters per line when encoding data. The line length is given as
 * the second parameter to the method.
 * </p><p>
 * The decoder skips blanks, tabs and line breaks when decoding the encoded
 * value. Any other non BASE64 character causes an exception.
 * </p>
 */
public class Base64
{
   //
   // Constants
   //

   /** A direct index table for the conversion from bytes to BASE64. */
   private final static char[] BASE64 =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".
         toCharArray();


   //***************************************************************************
   //*
   //*  Methods
   //*
   //***************************************************************************

   /**
    * The hidden constructor to make sure no instances can be created.
    */
   private Base64() {}


   /**
    * Converts the given BASE64 encoded string to an array of
    * bytes that represents the string's binary value.  Note that this
    * is not necessarily the same as the String-Byte array conversion.
    *
    * @param encoded is the BASE64 representation of the raw binary data.
    *
    * @return the decoded byte array.
    *
    * @throws EncodingException if there is a problem with the encoded data.
    */
   public static byte [] decode(String encoded) throws EncodingException
   {
      //
      // First determine the number of bytes represented by this BASE64 value.
      //
      int nChars = encoded.length();
      // Counts only non-whitespace characters, including '=' padding. For example "QQ==" and
      // "QQ\n==" both count 4.
      int nBase64 = 0;

      for(int i = 0; i < nChars; ++i)
      {
         char c = encoded.charAt(i);
         switch(c)
         {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
               break;
            default:
               ++nBase64;
         }
      }

      // The message reports the raw length, whitespace included.
      if ((nBase64 % 4) != 0)
         throw new EncodingException(
            "Invalid length of BASE64 encoded value: " + nChars);
      else
      {
         // Every 4 significant characters give 3 bytes, so 8 characters give 6 bytes before
         // padding is subtracted.
         int nBytes = (nBase64 / 4) * 3;
         int nWritten = 0;
         int block = 0, blockLen = 0;

         // Padding is recognised only when '=' is the very last character of the string.
         if (encoded.endsWith("=="))
            nBytes -= 2;
         else if (encoded.endsWith("="))
            --nBytes;

         byte[] raw = new byte[nBytes];
         for(int i = 0; i < nChars; ++i)
         {
            int v = 0;
            char c = encoded.charAt(i);
            switch(c)
            {
               case ' ':
               case '\t':
               case '\n':
               case '\r':
                  continue;
               default:
                  // A-Z map to 0-25, a-z to 26-51, and 0-9 to 52-61.
                  if (c >= 'A' && c <= 'Z')
                     v = c - 65;
                  else if (c >= 'a' && c <= 'z')
                     v = c - 97 + 26;
                  else if (c >= '0' && c <= '9')
                     v = c - 48 + 52;
                  else if (c == '+')
                     v = 62;
                  else if (c == '/')
                     v = 63;
                  else if (c == '=' && nWritten == nBytes)
                  {
                     // The first '=' ends decoding, but only once every expected byte has been
                     // written. An '=' earlier in the input is rejected as invalid.
                     return(raw);
                  }
                  else
                     throw new EncodingException(
                        "Invalid character '" + c + "' in BASE64 encoded value.");

                  //
                  // Add this encoded value to the in-process block.
                  //
                  block |= (v << 6 * (3 - blockLen++));

                  //
                  // Add as much raw data as we can.
                  //
                  switch(blockLen)
                  {
                     // Each character fills 6 bits of a 24-bit block, from the top down. A byte is
                     // complete after the 2nd, 3rd and 4th character. "QUJD" is 16, 20, 9, 3,
                     // which gives bytes 65, 66, 67.
                     case 2:
                        raw[nWritten++] = (byte)(0xff & (block >> 16));
                        break;
                     case 3:
                        raw[nWritten++] = (byte)(0xff & (block >> 8));
                        break;
                     case 4:
                        // Starts a fresh block for the next group of four characters.
                        blockLen = 0;
                        raw[nWritten++] = (byte)(0xff & block);
                        block = 0;
                        break;
                  }
                  break;
            }
         }

         // Reached when the input carries no padding.
         return(raw);
      }
   }


   /**
    * Converts an array of bytes into the corresponding BASE64 representation.
    *
    * @param raw is the array of bytes to be encoded.
    *
    * @return the BASE64 encoded value for the byte array.
    */
   public static String encode(byte [] raw)
   {
      StringBuffer encoded = new StringBuffer();
      Base64.encode(raw, encoded);
      return(encoded.toString());
   }


   /**
    * Converts an array of bytes into the corresponding BASE64 representation.
    * In order to limit the lines of BASE64 to a reasonable length the lines
    * are split after a given number of characters.  A value of zero or less
    * disables the line splitting.
    *
    * @param raw is the array of bytes to be encoded.
    * @param col the number of encoded characters after which a line break
    * is added.
    *
    * @return the BASE64 encoded value for the byte array.
    */
   public static String encode(byte [] raw, int col)
   {
      StringBuffer encoded = new StringBuffer();
      Base64.encode(raw, col, encoded);
      return(encoded.toString());
   }


   /**
    * Converts an array of bytes into the corresponding BASE64 representation.
    * This method makes use of the string buffer passed here so you can put
    * strings around the encoded value by creating it containing other text.
    *
    * @param raw is the array of bytes to be encoded.
    * @param encoded is the buffer to store the BASE64 encoded value in.
    */
   public static void encode(byte [] raw, StringBuffer encoded)
   {
      Base64.encode(raw, -1, encoded);
   }


   /**
    * Converts an array of bytes into the corresponding BASE64 representation.
    * This method makes use of the string buffer passed here so you can put
    * strings around the encoded value by creating it containing other text.
    * In order to limit the lines of BASE64 to a reasonable length the lines
    * are split after a given number of characters.  A value of zero or less
    * disables the line splitting.
    *
    * @param raw is the array of bytes to be encoded.
    * @param col the number of encoded characters after which a line break
    * is added.
    * @param encoded is the buffer to store the BASE64 encoded value in.
    */
   public static void encode(byte [] raw, int col, StringBuffer encoded)
   {
      int line = 0;
      for(int i = 0; i < raw.length; i += 3)
      {
         // The final group may hold only 1 or 2 bytes, which decides how much '=' padding follows.
         int left = Math.min(raw.length - i, 3);
         int block = 0;
         for(int c = 0; c < left; ++c)
         {
            // Masking stops negative bytes from sign-extending into the higher bits of the block.
            int mask = raw[i + c] & 0xff;
            // Packs the bytes big-endian into 24 bits, leaving missing bytes zero. For example
            // {65, 66} gives 0x414200, which encodes as "QUI=".
            block |= (mask << (2 - c) * 8);
         }
         switch(left)
         {
            case 1:
               encoded.append(BASE64[block >> 18 & 0x3f]);
               encoded.append(BASE64[block >> 12 & 0x3f]);
               encoded.append("==");
               break;
            case 2:
               encoded.append(BASE64[block >> 18 & 0x3f]);
               encoded.append(BASE64[block >> 12 & 0x3f]);
               encoded.append(BASE64[block >> 6 & 0x3f]);
               encoded.append("=");
               break;
            default:
               encoded.append(BASE64[block >> 18 & 0x3f]);
               encoded.append(BASE64[block >> 12 & 0x3f]);
               encoded.append(BASE64[block >> 6 & 0x3f]);
               encoded.append(BASE64[block & 0x3f]);
               break;
         }
         // The line counter grows in steps of 4, so a break comes after the first multiple of 4 at
         // or above col. With col 10 the break comes after 12 characters, and with col 76 after
         // 76. When the output ends exactly on a break, a trailing '\n' is appended. A col of 0 or
         // less never breaks.
         if ((line += 4) >= col && col > 0)
         {
            encoded.append('\n');
            line = 0;
         }
      }
   }
}
