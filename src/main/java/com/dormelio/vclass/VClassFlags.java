package com.dormelio.vclass;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * VClass Debug flags. Provides debug flags for use in the VClass library.
 */
public class VClassFlags
{
  /** Debug About */
  public static final DebugFlag ABOUT = Debug.getDebugFlag("vclass.about");

  /** Debug Auxiliary Connections */
  public static final DebugFlag AUXCON = Debug.getDebugFlag("vclass.auxcon");

  /** General Debug Information */
  public static final DebugFlag DEBUG = Debug.getDebugFlag("vclass.debug");

  /** Debug DockPane */
  public static final DebugFlag DOCK = Debug.getDebugFlag("vclass.dock");

  /** Debug Memory Usage */
  public static final DebugFlag MEMORY = Debug.getDebugFlag("vclass.memory");

  /** Debug Module Control */
  public static final DebugFlag MODULE = Debug.getDebugFlag("vclass.module");

  /** Debug Room Layout */
  public static final DebugFlag LAYOUT = Debug.getDebugFlag("vclass.layout");

  /** Debug Licencing */
  public static final DebugFlag LICENSE = Debug.getDebugFlag("vclass.license");
} // end class VClassFlags
