/*
 * Builds a metrics upload request. buildRequest flattens the configured metrics set and any extra
 * set into one JSON object, encodes that object without its outer braces, and puts the app key in
 * front to form the request body. isSubmittable requires both the config app key and the app-info
 * key to pass their checks. The extra set stays in a field and is read again on every build.
 */
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

import com.amazon.device.ads.Metrics.MetricName;
import com.amazon.device.ads.Metrics.MetricsConfig;
import com.amazon.device.ads.MetricsSet.CountMetric;
import com.amazon.device.ads.MetricsSet.DoubleMetric;
import com.amazon.device.ads.MetricsSet.LongMetric;
import com.amazon.device.ads.MetricsSet.MetricEntry;
import com.amazon.device.ads.MetricsSet.TimerStartMetric;
import com.amazon.device.ads.MetricsSet.TimerStopMetric;

class MetricsSubmitter {
    public final static String TAG = MetricsSubmitter.class.getSimpleName();

    private final Logger logger;
    private final MetricsRequest.MetricsRequestBuilder eventFactory;
    private final MetricsConfig config;
    private MetricsSet extraMetrics;

    public MetricsSubmitter(final MetricsConfig config) {
        logger = new LoggerFactory().getLogger(TAG);
        eventFactory = new MetricsRequest.MetricsRequestBuilder();
        this.config = config;
    }

    /**
     * Entries are handled in list order. Timer durations are added to whatever parent already
     * holds under the same name. Counts are summed per name and written once after the loop. Long
     * and double values overwrite any earlier value.
     */
    private static void addMetrics(final JSONObject parent, final MetricsSet metrics) {
        if (metrics != null) {
            Map<MetricName, Long> timerLookup = new HashMap<MetricName, Long>();
            Map<MetricName, Integer> counterLookup = new HashMap<MetricName, Integer>();
            String prefix = metrics.getPrefix();
            // A null prefix means no name gets prefixed. Otherwise a prefix "x" becomes "x_" and
            // is added only to names whose isPrefixed() is true.
            if (prefix != null) {
                prefix = prefix + "_";
            }

            // Loops over an array copy of the entries rather than over the collection itself.
            MetricEntry[] metricsArray = metrics.getEntries().toArray(
                    new MetricEntry[metrics.getEntries().size()]);
            for (MetricEntry entry : metricsArray) {
                String entryName = entry.name.getName();

                if (prefix != null && entry.name.isPrefixed()) {
                    entryName = prefix + entryName;
                }

                if (entry instanceof TimerStartMetric) {
                    TimerStartMetric tsm = (TimerStartMetric) entry;
                    timerLookup.put(entry.name, tsm.timestamp);
                } else if (entry instanceof TimerStopMetric) {
                    TimerStopMetric tsm = (TimerStopMetric) entry;
                    // remove consumes the pending start. A stop with no pending start is skipped,
                    // and a second stop with no new start adds nothing.
                    Long startTime = timerLookup.remove(entry.name);

                    if (startTime != null) {
                        // Existing values accumulate. For example, start 100, stop 130, then start
                        // 200, stop 250 under one name writes 30 and then 30 + 50 = 80.
                        long timerFullValue = JsonUtils.getLong(parent, entryName, 0L);
                        long endTime = tsm.timestamp;
                        long duration = endTime - startTime;
                        JsonUtils.put(parent, entryName, timerFullValue + duration);
                    }
                } else if (entry instanceof LongMetric) {
                    LongMetric lm = (LongMetric) entry;
                    JsonUtils.put(parent, entryName, lm.value);
                } else if (entry instanceof CountMetric) {
                    CountMetric cm = (CountMetric) entry;
                    // Counts are summed in the lookup map, not in parent. Counts of 2 and 3 under
                    // one name give 5.
                    Integer c = counterLookup.get(entry.name);
                    if (c == null) {
                        c = cm.count;
                    } else {
                        c = c + cm.count;
                    }
                    counterLookup.put(entry.name, c);
                } else if (entry instanceof DoubleMetric) {
                    DoubleMetric dm = (DoubleMetric) entry;
                    JsonUtils.put(parent, entryName, dm.value);
                }
            }

            // Counts are written after all entries are read, so each name is written once with its
            // total. Names are prefixed the same way as in the main loop.
            Iterator<Entry<MetricName, Integer>> counterIterator = counterLookup.entrySet()
                    .iterator();
            while (counterIterator.hasNext()) {
                Entry<MetricName, Integer> entry = counterIterator.next();
                String entryName = entry.getKey().getName();

                if (prefix != null && entry.getKey().isPrefixed()) {
                    entryName = prefix + entryName;
                }
                JsonUtils.put(parent, entryName, entry.getValue().intValue());
            }
        }
    }

    public final MetricsRequest buildRequest() {
        MetricsRequest req = eventFactory.build();

        JSONObject metricsObject = new JSONObject();

        // Add the metrics
        JsonUtils.put(metricsObject, "c", "msdk");
        JsonUtils.put(metricsObject, "v", VersionInfo.getVersion());

        // Both calls write into the same object. Timer durations add to earlier values under the
        // same key, while counts, longs and doubles from the extra set replace them. A null
        // extraMetrics is skipped.
        addMetrics(metricsObject, config.getMetricsSet());
        addMetrics(metricsObject, extraMetrics);

        String metricsString = metricsObject.toString();
        // Strip enclosing curly brace {} from metricsString.
        String encodedString = StringEncoder
                .encode(metricsString.substring(1, metricsString.length() - 1));
        // The app key and the encoded metrics are joined with no separator.
        String body = config.getAppKey() + encodedString;
        config.getEndpoint();

        req.setBody(body);

        return req;
    }

    public final void setExtraMetrics(final MetricsSet metrics) {
        this.extraMetrics = metrics;
    }

    public final boolean isSubmittable() {
        // A null or empty config key fails without any log. A null app-info key, or one equal to
        // "123", logs a warning and fails.
        final String appKey = config.getAppKey();
        if (appKey == null || appKey.equals("")) {
            return false;
        }

        final String linkAppKey = Configuration.getInstance().getAppInfo().getAppKey();
        if (linkAppKey == null || linkAppKey.equals("123")) {
            logger.warn("Not submitting metrics because the AppKey is either not set " +
                    "or set to a test key.");
            return false;
        }
        return true;
    }
}
