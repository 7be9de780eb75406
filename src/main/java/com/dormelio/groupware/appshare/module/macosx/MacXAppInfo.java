package com.dormelio.groupware.appshare.module.macosx;

/**
 * One application that can be shared on Mac OS X, as the native application list reports it: its
 * process serial number, its name and whether it runs in the Classic environment.
 */
public class MacXAppInfo
{
   private final long processSerial;
   private final String name;
   private final boolean classic;

   public MacXAppInfo(long processSerial, String name, boolean classic)
   {
      this.processSerial = processSerial;
      this.name = name;
      this.classic = classic;
   }

   public long getProcessSerial()
   {
      return processSerial;
   }

   public boolean isClassic()
   {
      return classic;
   }

   /** The same process under the same name is the same entry of the list. */
   public boolean equals(Object o)
   {
      return o instanceof MacXAppInfo && ((MacXAppInfo) o).processSerial == processSerial
         && String.valueOf(name).equals(String.valueOf(((MacXAppInfo) o).name));
   }

   public int hashCode()
   {
      return (int) processSerial;
   }

   /** The name shown in the list of applications to share. */
   public String toString()
   {
      return name;
   }
}
