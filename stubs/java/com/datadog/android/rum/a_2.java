// Stand-in: Datadog's GlobalRum under the minified name the app uses (a = registerIfAbsent).
package com.datadog.android.rum;

public final class a_2 {
    private a_2() {
    }

    public static boolean a(RumMonitor monitor) {
        return GlobalRum.registerIfAbsent(monitor);
    }
}
