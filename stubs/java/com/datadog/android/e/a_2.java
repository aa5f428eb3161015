// Stand-in: Datadog's tracking-consent enum (TrackingConsent) under the minified name the app uses.
package com.datadog.android.e;

public enum a_2 {
    GRANTED, NOT_GRANTED, PENDING
}
