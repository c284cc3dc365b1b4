/*
 * Stand-in for the maker's licensing, which can't be had here. It always answers that the
 * licence has expired, so every job behind the licence check stays closed.
 */
package com.telletix.stubs.license;

import com.telletix.oncall.common.LicenseEnforcement;

public class ExpiredLicenseEnforcement implements LicenseEnforcement {

	@Override
	public boolean isExpired() {
		return true;
	}
}
