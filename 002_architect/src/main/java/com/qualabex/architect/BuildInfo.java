/*
 * Builds a one-line version string from the build constants and serves it from the command line:
 * main prints it once per version flag, while no arguments, or any other argument, print the usage
 * text.
 */
package com.qualabex.architect;

/**
 * Utility class for checking the version of Java™ plugin.
 */
public class BuildInfo {
	
	/**
	 * Get the full version string for this build.
	 * @return Value.
	 */
	public static String getFullVersion() {
		String v = BuildInfoConstants.BUILD_INFO_NAME + " version " + BuildInfoConstants.BUILD_INFO_VERSION + " (build " + BuildInfoConstants.BUILD_INFO_BUILD + ")";
		// The bracketed suffix appears only when the extra tag is non-null.
		if (null != BuildInfoConstants.BUILD_INFO_EXTRA) {
			v += " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]";
		}
		return v;
	}
	
	public static void main(String[] args) {
		if (0 < args.length) {
			for (int i = 0; i < args.length; i++) {
				// Case is ignored; version lines printed for earlier arguments stay, and the first
				// other argument ends the loop.
				if (!args[i].equalsIgnoreCase("-version") && !args[i].equalsIgnoreCase("--version")) {
					usage();
					return;
				} else {
					System.out.println(BuildInfo.getFullVersion());
				}
			}
			return;
		} else {
			usage();
		}
	}
	
	public static void usage() {
		System.out.println();
		System.out.print(System.getProperty("line.separator"));
		System.out.println(BuildInfoConstants.BUILD_INFO_NAME + "Command Line");
		System.out.println(BuildInfo.getFullVersion());
		System.out.println();
		System.out.println("Usage: java " + BuildInfo.class.getName() + " [options]");
		System.out.println("Options:");
		System.out.println("-version\tDisplay version information");
        System.out.flush();
	}
}
