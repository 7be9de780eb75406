/*
 * Callback told when something stops, with a flag for forced stops.
 */
package com.dormelio.groupware.appshare.module;

public interface StopListener
{
   public void stopped(boolean forced);
}
