package com.dormelio.groupware.appshare.module;

/** Receives changes of the area of interest a host shares. */
public interface AOIChangeListener extends java.util.EventListener
{
  void AOIChanged(AOIChangeEvent e);
}
