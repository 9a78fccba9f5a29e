/*
 * Implements the trace control by handing each setter and getter straight to static methods of
 * Trace, so instances hold no state of their own.
 */
package com.garmerel.util.control;

import java.awt.Component;

/**
 * The <code>TraceControlImpl</code> implements <code>TraceControl</code>
 * interface.
 * 
 */

public class TraceControlImpl implements TraceControl {
  public int setTarget(int target) {
    // The static call's result is returned unchanged to the caller.
    return com.garmerel.util.Trace.setTraceTarget(target);
  }

  public int getTarget() {
    return com.garmerel.util.Trace.getTarget();
  }

  public int setLevel(int level) {
    return com.garmerel.util.Trace.setTraceLevel(level);
  }

  public int getLevel() {
    return com.garmerel.util.Trace.getTraceLevel();
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.media.Control#getControlComponent()
   */
  public Component getControlComponent() {
    // No GUI component is offered for this control.
    return null;
  }
}
