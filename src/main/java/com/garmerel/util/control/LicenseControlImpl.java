/*
 * Implements the license control by forwarding both calls to static methods of License, keeping no
 * state of its own and offering no GUI component.
 */
package com.garmerel.util.control;

import java.awt.Component;

/**
 * The <code>LicenseControlImpl</code> implements the <code>LicenseControl</code>
 * interface.
 * 
 */

public class LicenseControlImpl implements LicenseControl {
  public void setCertificateCallback(
      com.garmerel.util.CertificateCallback cb) {
    // The callback goes to a static method, so this object keeps no reference to it.
    com.garmerel.util.License.setCertificateCallback(cb);
  }

  public int getCertificate(byte[] license, int type, byte[] certificate,
      long fullId, String customId) {
    return com.garmerel.util.License.nativeCertificate(license, type, certificate, fullId,
        customId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see javax.media.Control#getControlComponent()
   */
  public Component getControlComponent() {
    // Null tells JMF that this control has no visual component.
    return null;
  }
}
