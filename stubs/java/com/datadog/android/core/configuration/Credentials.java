// Stand-in: Datadog's Credentials (com.datadog.android.core.configuration.Credentials): client
// token, environment, variant, RUM application id.
package com.datadog.android.core.configuration;

public final class Credentials {
    public final String clientToken;
    public final String envName;
    public final String variant;
    public final String rumApplicationId;

    public Credentials(String clientToken, String envName, String variant, String rumApplicationId) {
        this.clientToken = clientToken;
        this.envName = envName;
        this.variant = variant;
        this.rumApplicationId = rumApplicationId;
    }
}
