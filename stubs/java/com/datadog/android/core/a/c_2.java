// Stand-in: Datadog's Credentials under the minified name the app uses (client token, environment,
// variant, RUM application id).
package com.datadog.android.core.a;

public final class c_2 {
    public final String clientToken;
    public final String envName;
    public final String variant;
    public final String rumApplicationId;

    public c_2(String clientToken, String envName, String variant, String rumApplicationId) {
        this.clientToken = clientToken;
        this.envName = envName;
        this.variant = variant;
        this.rumApplicationId = rumApplicationId;
    }
}
