/*
 * Stand-in for com.tioatum.framework.util.Base64 (not served by any package registry):
 * hands on to the JDK's URL-safe ("web-safe") Base64 decoder.
 */
package com.tioatum.framework.util;

public class Base64 {

    public static byte[] decodeWebSafe(String source) {
        return java.util.Base64.getUrlDecoder().decode(source);
    }
}
