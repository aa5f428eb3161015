// Stand-in for Datadog's GlobalRum (not served): holds the registered monitor and global attributes.
package com.datadog.android.rum;

import java.util.HashMap;
import java.util.Map;

public final class GlobalRum {
    private static RumMonitor monitor;
    private static final Map<String, Object> ATTRIBUTES = new HashMap<>();

    private GlobalRum() {
    }

    public static synchronized boolean registerIfAbsent(RumMonitor rumMonitor) {
        if (monitor != null) {
            return false;
        }
        monitor = rumMonitor;
        return true;
    }

    public static synchronized void addAttribute(String key, Object value) {
        ATTRIBUTES.put(key, value);
    }
}
