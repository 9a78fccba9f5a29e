/*
 * Declares a JMF control for registering a certificate callback and requesting a certificate from
 * a byte buffer plus tag values.
 */
package com.garmerel.util.control;

import com.garmerel.util.CertificateCallback;

import javax.media.Control;

/**
 * The <code>LicenseControl</code> interface.
 * 
 */
public interface LicenseControl extends Control {
  public abstract void setCertificateCallback(CertificateCallback cb);
  public abstract int getCertificate(byte[] certificate, int tag1, byte[] tag2, long tag3, String tag4);
}
