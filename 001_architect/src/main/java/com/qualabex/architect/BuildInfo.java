/*
 * Builds the product's version line from the name, version and build-number constants, with an
 * optional bracketed extra tag, and offers a command-line entry point that prints it once per
 * version flag or shows a usage screen instead.
 */
package com.qualabex.architect;

/**
 * A utility class used to display the build information.
 */
public class BuildInfo {

    /**
     * Get the full version information as a string.
     */
    public static String getFullVersion() {

        // Build our version string.
        String version = BuildInfoConstants.BUILD_INFO_NAME + " version " + BuildInfoConstants.BUILD_INFO_VERSION + " (build " + BuildInfoConstants.BUILD_INFO_BUILD + ")";

        // Add on any extra info.
        if (null != BuildInfoConstants.BUILD_INFO_EXTRA) {
            // The extra tag is null for standard releases, so the brackets appear only when it is
            // set.
            version += " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]";
        }

        return version;
    }

    public static void main(String[] args) {

        if (0 < args.length) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-version") || args[i].equalsIgnoreCase("--version")) {
                    System.out.println(BuildInfo.getFullVersion());
                } else {
                    // Any other argument prints usage and stops the loop, so later arguments,
                    // version flags included, are ignored.
                    usage();
                    return;
                }
            }
        } else {
            usage();
        }

    }

    public static void usage() {
        System.out.println();
        System.out.print(System.getProperty("line.separator"));
        System.out.println("Java\u2122 pluginCommand Line");
        System.out.println(BuildInfo.getFullVersion());
        System.out.println();
        System.out.println("Usage: java " + BuildInfo.class.getName() + " [options]");
        System.out.println("Options:");
        System.out.println("-version\tDisplay version information");
        System.out.flush();
    }

}
