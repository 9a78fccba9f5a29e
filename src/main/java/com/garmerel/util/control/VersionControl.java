/*
 * Declares a JMF control that reports a version split into major, minor and build numbers.
 */
package com.garmerel.util.control;

import javax.media.Control;

/**
 * The <code>VersionControl</code> interface.
 * 
 */

public interface VersionControl extends Control {
  public abstract int getMajor();
  public abstract int getMinor();
  public abstract int getBuild();
}
