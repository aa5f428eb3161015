// Stand-in: Datadog's tracking-consent enum (com.datadog.android.privacy.TrackingConsent).
package com.datadog.android.privacy;

public enum TrackingConsent {
    GRANTED, NOT_GRANTED, PENDING
}
