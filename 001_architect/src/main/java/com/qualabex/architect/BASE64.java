package com.qualabex.architect;

import java.util.Base64;

/**
 * Standard Base64 encoding, as used for HTTP basic authentication.
 */
public class BASE64 {

    /**
     * Make sure we can't create an instance.
     */
    private BASE64() {
    }

    /**
     * Encodes the bytes in standard Base64.
     */
    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
