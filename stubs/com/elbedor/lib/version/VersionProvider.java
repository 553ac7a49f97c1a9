/*
 * Reads the version property from version.properties beside this class; an IOException while
 * reading becomes an IllegalStateException.
 */
package com.elbedor.lib.version;

import java.io.IOException;
import java.util.Properties;

/**
 * Stand-in for the portal server's version: this project's own, which the build writes into version.properties.
 */
public class VersionProvider {

	public static Version getVersion() {
		Properties properties = new Properties();

		try {
			properties.load(VersionProvider.class.getResourceAsStream("version.properties"));
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read version.properties", e);
		}
		return new Version(properties.getProperty("version"));
	}

	public static class Version {

		private String version;

		Version(String version) {
			this.version = version;
		}

		public String getVersion() {
			return version;
		}

		public String getInfo() {
			return "Portal stand-in of the Profiler " + version;
		}
	}
}
