// Stand-in: Datadog's Logger (com.datadog.android.log.Logger), not served: i = info, e = error;
// Builder's switches change nothing, setServiceName(name) names the service and build() builds.
// Logs go to android.util.Log.
package com.datadog.android.log;

import android.util.Log;

import java.util.Map;

public final class Logger {
    private final String serviceName;

    Logger(String serviceName) {
        this.serviceName = serviceName;
    }

    public void i(String message, Throwable throwable, Map<String, ?> attributes) {
        // The throwable is ignored and the log goes only to Logcat, while Datadog's logger records
        // the throwable with the log.
        Log.i(serviceName, message + " " + attributes);
    }

    public void e(String message, Throwable throwable, Map<String, ?> attributes) {
        Log.e(serviceName, message + " " + attributes);
    }

    public static final class Builder {
        private String serviceName = "datadog";

        public Builder setDatadogLogsEnabled(boolean enabled) {
            return this;
        }

        public Builder setLogcatLogsEnabled(boolean enabled) {
            return this;
        }

        public Builder setNetworkInfoEnabled(boolean enabled) {
            return this;
        }

        public Builder setBundleWithTraceEnabled(boolean enabled) {
            return this;
        }

        public Builder setServiceName(String name) {
            serviceName = name;
            return this;
        }

        public Logger build() {
            return new Logger(serviceName);
        }
    }
}
