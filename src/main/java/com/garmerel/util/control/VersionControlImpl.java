/*
 * Reports a fixed version from constants, with no state and no GUI component.
 */
package com.garmerel.util.control;

import java.awt.Component;

/**
 * The <code>VersionControlImpl</code> implements <code>VersionControl</code>
 * interface.
 * 
 */

public class VersionControlImpl implements VersionControl {
  public int getMajor() {
    return 2;
  }

  public int getMinor() {
    return 0;
  }

  public int getBuild() {
    // Together the three getters read as version 2.0.19.
    return 19;
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.media.Control#getControlComponent()
   */
  public Component getControlComponent() {
    return null;
  }
}
