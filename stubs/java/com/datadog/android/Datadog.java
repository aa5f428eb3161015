// Stand-in for the Datadog SDK entry point (com.datadog.android.Datadog), an outside monitoring
// service that is not served. Initialisation and user info are kept; nothing is sent anywhere.
package com.datadog.android;

import android.content.Context;

import com.datadog.android.core.configuration.Configuration;
import com.datadog.android.core.configuration.Credentials;
import com.datadog.android.privacy.TrackingConsent;

public final class Datadog {
    private static boolean initialized;
    private static String userId;

    private Datadog() {
    }

    public static void initialize(Context context, Credentials credentials, Configuration configuration,
            TrackingConsent consent) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setUserInfo(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }
}
