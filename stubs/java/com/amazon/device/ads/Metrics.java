package com.amazon.device.ads;

/* Stand-in for a piece of the ads SDK that the project's com.amazon.device.ads classes use; the SDK is not served here. */
class Metrics {
    /** A metric's name; a prefixed name gets its set's prefix. */
    static class MetricName {
        private final String name;
        private final boolean prefixed;

        MetricName(String name, boolean prefixed) {
            this.name = name;
            this.prefixed = prefixed;
        }

        String getName() {
            return name;
        }

        boolean isPrefixed() {
            return prefixed;
        }
    }

    /** Where and under which app key metrics go, and the metrics always sent. */
    static class MetricsConfig {
        private final String appKey;
        private final String endpoint;
        private final MetricsSet metricsSet;

        MetricsConfig(String appKey, String endpoint, MetricsSet metricsSet) {
            this.appKey = appKey;
            this.endpoint = endpoint;
            this.metricsSet = metricsSet;
        }

        String getAppKey() {
            return appKey;
        }

        String getEndpoint() {
            return endpoint;
        }

        MetricsSet getMetricsSet() {
            return metricsSet;
        }
    }
}
