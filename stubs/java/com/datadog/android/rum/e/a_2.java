// Stand-in: Datadog's RumMonitor.Builder under the minified name the app uses (a() builds).
package com.datadog.android.rum.e;

import com.datadog.android.rum.RumMonitor;

public final class a_2 {
    public RumMonitor a() {
        return new RumMonitor();
    }
}
