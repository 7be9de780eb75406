package com.dormelio.groupware.appshare.module.x11;

import com.dormelio.groupware.appshare.AppShareDebug;

/**
 * Holds the X client ID and names reported for one shared application, and picks a display label
 * from whichever names are present.
 */
public class AppInfo
{
   private int    clientID;
   private String xName   = null;
   private String resName = null;
   private String appName = null;
   private String winName = null;

   public AppInfo(int id, String name, String res, String app, String win)
   {
      clientID = id;
      xName    = name;
      resName  = res;
      appName  = app;
      winName  = win;
   }

   public int getClientID()
   {
      return clientID;
   }

   public String getXName()
   {
      return xName;
   }

   public String getResName()
   {
      return resName;
   }

   public String getAppName()
   {
      return appName;
   }

   public String getWinName()
   {
      return winName;
   }

   public String toString()
   {
      // The hex client ID is appended to every label only when host debugging is on.
      String cid ="";
      if (AppShareDebug.HOST.show()) {
         cid = " 0x"+Integer.toHexString(clientID);
      }
      String winInfo = null;
      if (winName != null) {
         // Titles over 32 characters keep their first 31 plus "...", so a 40-character title
         // becomes 34 characters.
         if (winName.length() > 32) {
            winInfo = winName.substring(0, 31)+"...";
         } else {
            winInfo = winName;
         }
      }

      // Label priority: app basename with title or resource, then title alone, then last dotted
      // part of the X name, then resource, then the default object string.
      if (appName != null && appName.length() > 0) {
         String s = parseAfterLast(appName, '/');
         if (winInfo != null && winInfo.length() > 0) {
            return s+" ("+winInfo+")"+cid;
         } else if (resName != null && resName.length() > 0) {
            return s+" ("+resName+")"+cid;
         } else {
            return s+cid;
         }
      }

      if (winInfo != null && winInfo.length() > 0) {
         return winInfo+cid;
      }

      if (xName != null && xName.length() > 0) {
         String s = parseAfterLast(xName, '.');
         if (resName != null && resName.length() > 0) {
            return s+" ("+resName+")"+cid;
         } else {
            return s+cid;
         }
      }

      if (resName != null && resName.length() > 0) {
         String s = parseAfterLast(resName, '.');
         return s+cid;
      }

      return super.toString()+cid;
   }

   /**
    * Parses a string for the portion after the final occurrence of
    * a given delimiter character.
    *
    * @param s The string to be parsed.
    * @param c The delimiter character.
    * @return The portion following the last occurrence of c within s
    *      or "s" if it does not contain c or ends with it.
    */
   private static String parseAfterLast(String s, char c)
   {
      int pos = s.lastIndexOf(c);
      if (pos >= 0 && pos < s.length()-1) {
         return s.substring(pos+1);
      } else {
         return s;
      }
   }
}
