// Stand-in: Datadog's site enum (DatadogSite) under the minified name the app uses.
package com.datadog.android;

public enum c_2 {
    US1, US3, US5, EU1, US1_FED
}
