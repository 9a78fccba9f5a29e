package com.garmerel.util;

/**
* Interface for a callback to acquire a license certificate.
 */
public interface CertificateCallback
{
	/**
	 * Get a certificate.
	 */
	public int getCertificate( byte[] error, int nErrorLength, byte[] certificate, long length);
}
