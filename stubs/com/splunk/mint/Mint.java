/*
 * Stand-in for the crash-report service Mint (not served by any registry): keeps the extra pairs
 * that go with the next crash report.
 */
package com.splunk.mint;

import java.util.HashMap;
import java.util.Map;

public class Mint {
    static final Map<String, String> extraData = new HashMap<>();

    public static void addExtraData(String key, String value) {
        extraData.put(key, value);
    }
}
