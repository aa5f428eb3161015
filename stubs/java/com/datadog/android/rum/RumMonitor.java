// Stand-in for Datadog's RUM monitor (not served): nothing is recorded.
package com.datadog.android.rum;

public class RumMonitor {
}
