package com.qualabex.architect;

/**
* The version info values.
*/
class BuildInfoConstants {

    /**
     * The display name of the product
     */
    public static final String BUILD_INFO_NAME = "Java\u2122 plugin";

    /**
     * The version of the product (e.g. 1.0 or 1.0a, etc.).
     */
    public static final String BUILD_INFO_VERSION = "9.3";

    /**
     * Used to indicate any extra information deemed necessary. Generally this
     * will be null for standard releases.
     */
    public static final String BUILD_INFO_EXTRA = null;

    /**
     * The build number (revision) of the running binaries.
     */
    public static final int BUILD_INFO_BUILD = 159;

    /**
     * Make sure we can't create an instance.
     */
    private BuildInfoConstants() {
    }

}
