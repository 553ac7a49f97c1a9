package com.elbedor.lib.log.profilerconstants;

/**
 * The marks of the portal's request lifecycle.
 */
public class PortalLifecycleConstants {

	/**
	 * The root of each portal request.
	 */
	public static final String ELBEDOR = "Elbedor";
}
