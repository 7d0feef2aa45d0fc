/*
 * Robolectric tests for the ads SDK classes in this package. They check both the returned values
 * and the log output that ShadowLog captures. logged counts the lines of one tag that contain a
 * given text, so a test can assert how many times a message was written during that test. The
 * metrics test works out the expected totals by hand from timer and count inputs, and the registry
 * test relies on entries being kept by key.
 */
package com.amazon.device.ads;

import com.amazon.device.ads.Metrics.MetricName;
import com.amazon.device.ads.Metrics.MetricsConfig;
import com.amazon.device.ads.MetricsSet.CountMetric;
import com.amazon.device.ads.MetricsSet.DoubleMetric;
import com.amazon.device.ads.MetricsSet.LongMetric;
import com.amazon.device.ads.MetricsSet.TimerStartMetric;
import com.amazon.device.ads.MetricsSet.TimerStopMetric;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The ads SDK pieces, over the SDK's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsSdkTest {

    private static long logged(String tag, String message) {
        // Matching is by substring, so a longer message that contains the text also counts.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(message)).count();
    }

    @Test
    public void theBodyJoinsTheSetsPrefixesNamesAndSumsTimersAndCounts() throws Exception {
        // The boolean is whether the set's prefix is applied, as the asserted keys show: load and
        // ratio appear as ad_load and ad_ratio, while hits stays bare.
        MetricName load = new MetricName("load", true);
        MetricName hits = new MetricName("hits", false);
        MetricName ratio = new MetricName("ratio", true);
        // Timers pair each start with the next stop: (1250 − 1000) + (2100 − 2000) = 350, and the
        // stop at 3000 has no start, so it adds nothing. Counts add up: 2 + 3 = 5.
        MetricsSet base = new MetricsSet("ad",
                new TimerStartMetric(load, 1000), new TimerStopMetric(load, 1250),
                new TimerStartMetric(load, 2000), new TimerStopMetric(load, 2100),
                new TimerStopMetric(load, 3000),
                new CountMetric(hits, 2), new CountMetric(hits, 3), new DoubleMetric(ratio, 0.5));
        MetricsSubmitter submitter = new MetricsSubmitter(new MetricsConfig("key", "endpoint", base));
        // The extra set has a null prefix, so its metric keeps the bare name size.
        submitter.setExtraMetrics(new MetricsSet(null, new LongMetric(new MetricName("size", true), 42)));

        String body = submitter.buildRequest().getBody();
        assertTrue(body.startsWith("key"));
        // The body is the key followed by URL-encoded JSON members without braces. The test drops
        // the 3-character key, decodes the rest and wraps it in braces so it can be parsed.
        JSONObject json = new JSONObject("{" + URLDecoder.decode(body.substring(3), "UTF-8") + "}");
        assertEquals("msdk", json.getString("c"));
        assertEquals(350, json.getLong("ad_load"));
        assertEquals(5, json.getInt("hits"));
        assertEquals(0.5, json.getDouble("ad_ratio"), 0);
        assertEquals(42, json.getLong("size"));
        // Six members: c, which the submitter adds itself, plus ad_load, hits, ad_ratio and size.
        assertEquals(6, json.length());
    }

    @Test
    public void metricsAreNotSubmittedWithoutKeys() {
        // An empty key blocks submission, and so does a null base set even when a key is given.
        assertFalse(new MetricsSubmitter(new MetricsConfig("", "endpoint", null)).isSubmittable());
        assertFalse(new MetricsSubmitter(new MetricsConfig("key", "endpoint", null)).isSubmittable());
        // The two refusals write one "Not submitting metrics" line between them.
        assertEquals(1, logged(MetricsSubmitter.TAG, "Not submitting metrics"));
    }

    @Test
    public void theInitializerRunsItsTaskOnce() {
        // The holder returns a shared initializer. Calling initialize twice must log the init
        // message only once.
        SdkInitializer initializer = SdkInitializerHolder.getInitializer();
        initializer.initialize(RuntimeEnvironment.getApplication());
        initializer.initialize(RuntimeEnvironment.getApplication());
        assertEquals(1, logged(SdkInitTask.TAG, "SDK initialized"));
    }

    @Test
    public void creativeTypesAreReadAndBadCodesReported() throws Exception {
        // Numeric codes parse without any log line, while a string entry logs one parse failure.
        new CreativeTypeParser(new JSONArray("[1007, 1003, 1014]"));
        assertEquals(0, logged("CreativeTypeParser", "Unable to parse"));
        new CreativeTypeParser(new JSONArray("[1007, \"banner\"]"));
        assertEquals(1, logged("CreativeTypeParser", "Unable to parse creative type"));
    }

    @Test
    public void theRegistryKeepsOneUnitPerKey() {
        AdUnitRegistry registry = new AdUnitRegistry();
        AdUnit first = unit("top");
        registry.add(first);
        registry.add(unit("bottom"));
        AdUnit replacement = unit("top");
        registry.add(replacement);
        // After a second unit with key "top" is added, the first still counts as contained, and
        // iteration sees two units, one per key.
        assertTrue(registry.contains(first));
        int count = 0;
        // it.next() sits in the update clause, so each pass of the loop counts exactly one unit.
        for (Iterator<AdUnit> it = registry.iterator(); it.hasNext(); it.next()) {
            count++;
        }
        assertEquals(2, count);
        registry.clear();
        // clear empties the registry, so even the last unit added is gone.
        assertFalse(registry.contains(replacement));
    }

    @Test
    public void theRequestContextHandsItsCallsToItsController() {
        AdController controller = new AdController("unit-key", new MetricsSet("ad"));
        AdRequestContext context = new AdRequestContext(controller, null);
        // The context answers from its controller: its settings, the controller's key "unit-key"
        // and, with no ad loaded yet, no active ad.
        assertNotNull(context.getSettings());
        assertEquals("unit-key", context.getAdKey());
        assertFalse(context.hasActiveAd());
        // An age one past the expiry time: the context counts as expired, but the context returned
        // by enableRetry does not count the same age as expired.
        long age = AdController.EXPIRY_MILLIS + 1;
        assertTrue(context.isExpired(age));
        assertFalse(context.enableRetry().isExpired(age));
    }

    private static AdUnit unit(final String key) {
        // A minimal unit for the registry tests: key and name are both the given key, and
        // targeting and ad source are null.
        return new AdUnit() {
            public String getKey() {
                return key;
            }

            public String getName() {
                return key;
            }

            public Targeting.AdTargeting getTargeting() {
                return null;
            }

            public AdResponse getAdSource() {
                return null;
            }
        };
    }
}
