// Stand-in: Datadog's Configuration and its Builder
// (com.datadog.android.core.configuration.Configuration). trackInteractions() and
// trackLongTasks() change nothing here; useSite(site) picks the site and build() builds.
package com.datadog.android.core.configuration;

import com.datadog.android.DatadogSite;

public final class Configuration {
    public final DatadogSite site;

    Configuration(DatadogSite site) {
        this.site = site;
    }

    public static final class Builder {
        private DatadogSite site = DatadogSite.US1;

        public Builder() {
        }

        public Builder trackInteractions() {
            return this;
        }

        public Builder trackLongTasks() {
            return this;
        }

        public Builder useSite(DatadogSite site) {
            this.site = site;
            return this;
        }

        public Configuration build() {
            return new Configuration(site);
        }
    }
}
