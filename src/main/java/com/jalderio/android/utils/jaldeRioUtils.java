package com.jalderio.android.utils;

public class jaldeRioUtils {

    /**
     * Prefixes the class name, so every log line of the SDK can be filtered by one word.
     */
    public static String getLogTag(String className) {
        // For example, getLogTag("Credential") gives "jaldeRio.Credential".
        return "jaldeRio." + className;
    }
}
