// Stand-in: Datadog's Logger under the minified names the app uses (not served): a = info,
// b = error, the static a(logger, message, attributes) = info with its defaults; a_3 is the
// Builder (b..e its switches, a(name) the service name, a() builds). Logs go to android.util.Log.
package com.datadog.android.c;

import android.util.Log;

import java.util.Map;

public final class a_2 {
    private final String serviceName;

    a_2(String serviceName) {
        this.serviceName = serviceName;
    }

    public void a(String message, Map<String, ?> attributes) {
        Log.i(serviceName, message + " " + attributes);
    }

    public void b(String message, Map<String, ?> attributes) {
        Log.e(serviceName, message + " " + attributes);
    }

    public static void a(a_2 logger, String message, Map<String, ?> attributes) {
        logger.a(message, attributes);
    }

    public static final class a_3 {
        private String serviceName = "datadog";

        public a_3 b() {
            return this;
        }

        public a_3 c() {
            return this;
        }

        public a_3 d() {
            return this;
        }

        public a_3 e() {
            return this;
        }

        public a_3 a(String name) {
            serviceName = name;
            return this;
        }

        public a_2 a() {
            return new a_2(serviceName);
        }
    }
}
