/*
 * Declares a JMF control that picks where trace output goes and how detailed it is.
 */
package com.garmerel.util.control;

import javax.media.Control;

/**
 * The <code>TraceControl</code> interface.
 * 
 */

public interface TraceControl extends Control {
  /**
   * Target constants 1, 2 and 4 each occupy a separate bit, with NONE as zero.
   */
  public static final int NONE = 0;
  public static final int CONSOLE = 1;
  public static final int STRACE_TXT = 2;
  public static final int JMF_LOG = 4;

  /**
   * Levels rise in detail from QUIET at -1 through ERROR at 0 to EXTRA_DEBUG at 3.
   */
  public static final int QUIET = -1;
  public static final int ERROR = 0;
  public static final int INFO = 1;
  public static final int DEBUG = 2;
  public static final int EXTRA_DEBUG = 3;

  /**
   * What the returned int holds is left to implementations.
   */
  public abstract int setTarget(int target);
  public abstract int getTarget();
  public abstract int setLevel(int level);
  public abstract int getLevel();
}
