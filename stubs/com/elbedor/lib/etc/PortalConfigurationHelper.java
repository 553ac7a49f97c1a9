package com.elbedor.lib.etc;

/**
 * Stand-in for the portal server's configuration: its folder is named by the system property
 * com.elbedor.portal.confpath.
 */
public class PortalConfigurationHelper {

	public static String getConfigurationPath() {
		return System.getProperty("com.elbedor.portal.confpath");
	}
}
