package com.elbedor.api.lib.cache;

import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.apache.commons.jcs.access.exception.CacheException;

/**
 * Stand-in for the portal server's cache: hands on to the JCS region of that name.
 */
public class PortalCache {

	public static CacheAccess getCache(String region) throws PortalCacheException {
		try {
			return JCS.getInstance(region);
		} catch (CacheException e) {
			throw new PortalCacheException(e);
		}
	}
}
