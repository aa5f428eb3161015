// Stand-in for Datadog's RUM monitor (not served): nothing is recorded. Builder().build() makes one.
package com.datadog.android.rum;

public class RumMonitor {

    public static final class Builder {
        public RumMonitor build() {
            return new RumMonitor();
        }
    }
}
