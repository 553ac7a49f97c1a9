package com.elbedor.lib.license;

/**
 * Stand-in for the portal server's licence check: there is no licence here, so there is never a serial.
 */
public class LicenseChecker {

	public static String getSerial() {
		return null;
	}
}
