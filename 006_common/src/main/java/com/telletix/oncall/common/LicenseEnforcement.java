/*
 * A single check that reports whether the license has run out; how that is decided is up to the
 * implementation.
 */
package com.telletix.oncall.common;

public interface LicenseEnforcement {
	
	boolean isExpired();

}
