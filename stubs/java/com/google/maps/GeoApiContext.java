// Stand-in for the Google Maps web-services client's GeoApiContext: keeps the settings; the
// stand-in DirectionsApi computes routes locally and contacts no server.
package com.google.maps;

import java.util.concurrent.TimeUnit;

public class GeoApiContext {
    String apiKey;
    int queryRateLimit;
    long connectTimeoutMillis;
    long readTimeoutMillis;
    long writeTimeoutMillis;

    public GeoApiContext setApiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public GeoApiContext setQueryRateLimit(int maxQps) {
        queryRateLimit = maxQps;
        return this;
    }

    public GeoApiContext setConnectTimeout(long timeout, TimeUnit unit) {
        connectTimeoutMillis = unit.toMillis(timeout);
        return this;
    }

    public GeoApiContext setReadTimeout(long timeout, TimeUnit unit) {
        readTimeoutMillis = unit.toMillis(timeout);
        return this;
    }

    public GeoApiContext setWriteTimeout(long timeout, TimeUnit unit) {
        writeTimeoutMillis = unit.toMillis(timeout);
        return this;
    }
}
