// Stand-in: the Datadog SDK entry point under the minified name the app calls (b_2.a = initialize).
package com.datadog.android;

import android.content.Context;

public final class b_2 {
    private b_2() {
    }

    public static void a(Context context, com.datadog.android.core.a.c_2 credentials,
            com.datadog.android.core.a.b_2 configuration, com.datadog.android.e.a_2 consent) {
        Datadog.initialize(context, credentials, configuration, consent);
    }
}
