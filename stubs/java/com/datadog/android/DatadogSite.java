// Stand-in: Datadog's site enum (com.datadog.android.DatadogSite).
package com.datadog.android;

public enum DatadogSite {
    US1, US3, US5, EU1, US1_FED
}
