package com.amazon.device.ads;

import java.util.Arrays;
import java.util.List;

import com.amazon.device.ads.Metrics.MetricName;

/* Stand-in for a piece of the ads SDK that the project's com.amazon.device.ads classes use; the SDK is not served here. */
class MetricsSet {
    private final String prefix;
    private final List<MetricEntry> entries;

    MetricsSet(String prefix, MetricEntry... entries) {
        this.prefix = prefix;
        this.entries = Arrays.asList(entries);
    }

    String getPrefix() {
        return prefix;
    }

    List<MetricEntry> getEntries() {
        return entries;
    }

    static class MetricEntry {
        final MetricName name;

        MetricEntry(MetricName name) {
            this.name = name;
        }
    }

    static class TimerStartMetric extends MetricEntry {
        final long timestamp;

        TimerStartMetric(MetricName name, long timestamp) {
            super(name);
            this.timestamp = timestamp;
        }
    }

    static class TimerStopMetric extends MetricEntry {
        final long timestamp;

        TimerStopMetric(MetricName name, long timestamp) {
            super(name);
            this.timestamp = timestamp;
        }
    }

    static class LongMetric extends MetricEntry {
        final long value;

        LongMetric(MetricName name, long value) {
            super(name);
            this.value = value;
        }
    }

    static class CountMetric extends MetricEntry {
        final int count;

        CountMetric(MetricName name, int count) {
            super(name);
            this.count = count;
        }
    }

    static class DoubleMetric extends MetricEntry {
        final double value;

        DoubleMetric(MetricName name, double value) {
            super(name);
            this.value = value;
        }
    }
}
