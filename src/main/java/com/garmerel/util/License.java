/*
 * Holds one process-wide certificate callback and offers two ways to get a license certificate:
 * through that callback, or through the native sjmf library. The library loads when the class
 * initializes. If it cannot be found, the search path is traced and initialization fails, so no
 * method here can be used. The public methods all synchronize on the class, which serializes
 * setting the callback, calling it, and calling the native bridge.
 */
package com.garmerel.util;

/**
* Control license certificate acquisition, using native code.
 */
public class License
{
	// Application-supplied certificate callback.
	private static CertificateCallback callback = null;
	
	/**
	 * Native code bridge for retrieving a certificate.
	 */
	private native static int get_certificate( byte[] buf, int nBufLen, byte[] nError, long nErrorLength, String gui);

	/**
	 * Set the application-supplied callback for retrieving a certificate.
	 * @param callback	Object implementing CertificateCallback to acquire license certificate.
	 */
	public synchronized static void setCertificateCallback( CertificateCallback callback) {
		License.callback = callback;
	}
	
	/**
	 * Get a certificate through the callback; returns 0 if no callback is set.
	 */
	public synchronized static int getCertificate( byte buf[], int nBufLen, byte[] nError, long nErrorLength) {
		return (callback != null ? callback.getCertificate( buf, nBufLen, nError, nErrorLength) : 0);
	}

	static {
		try {
			System.loadLibrary( "sjmf");
		} catch (UnsatisfiedLinkError ule) {
			Trace.write( "Can't load necessary libraries, check java.library.path: "+System.getProperty("java.library.path"));
			ule.printStackTrace();
			// Once static initialization fails this way, later uses of License in the same class
			// loader throw NoClassDefFoundError.
			throw new ExceptionInInitializerError(ule.getMessage());
		}
	}
	
	public synchronized static int nativeCertificate( byte[] buf, int nBufLen, byte[] nError, long nErrorLength, String gui) {
		// The arguments go straight to the native bridge, and its return value is passed back
		// unchanged.
		int retval = get_certificate( buf, nBufLen, nError, nErrorLength, gui);
		return retval;
	}
}
