package com.qualabex.architect;

/**
 * This class stores version information about the plugin.
 */
class BuildInfoConstants {
	/**
	 * Holds only constants, so it is never instantiated.
	 */
	private BuildInfoConstants() {}
	
	public static final String BUILD_INFO_NAME = "Java™ plugin";
	public static final String BUILD_INFO_VERSION = "9.9";
	/**
	 * Leaving this null makes getFullVersion omit the bracketed suffix.
	 */
	public static final String BUILD_INFO_EXTRA = null;
	public static final int BUILD_INFO_BUILD = 176;
}
