package com.elbedor.api.lib.cache;

/**
 * Stand-in for the portal server's cache error: wraps the error of JCS.
 */
public class PortalCacheException extends Exception {

	private static final long serialVersionUID = 1L;

	public PortalCacheException(Throwable cause) {
		super(cause);
	}
}
