// Stand-in: Datadog's Configuration and its Builder (a_2) under the minified names the app uses.
// The two static a_2.a / a_2.b calls stand for the builder's feature switches; a(site) picks the
// site and a() builds.
package com.datadog.android.core.a;

import com.datadog.android.c_2;

public final class b_2 {
    public final c_2 site;

    b_2(c_2 site) {
        this.site = site;
    }

    public static final class a_2 {
        private c_2 site = c_2.US1;

        public a_2() {
        }

        public static a_2 a(a_2 builder) {
            return builder;
        }

        public static a_2 b(a_2 builder) {
            return builder;
        }

        public a_2 a(c_2 site) {
            this.site = site;
            return this;
        }

        public b_2 a() {
            return new b_2(site);
        }
    }
}
