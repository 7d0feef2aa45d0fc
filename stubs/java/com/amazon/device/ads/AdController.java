package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.List;

/* Stand-in for a piece of the ads SDK that the project's com.amazon.device.ads classes use; the SDK is not served here. */
class AdController {
    /** An ad older than this is expired; with retry allowed, twice this. */
    static final long EXPIRY_MILLIS = 60 * 60 * 1000L;

    private final String adKey;
    private final MetricsSet metricsSet;
    private final AdView2 adView = new AdView2();
    private final List<MetricEvent> events = new ArrayList<>();
    private final List<AdTrigger> triggers = new ArrayList<>();
    private AdListener callback;
    private AdLoader adLoader;
    private AdState state = AdState.READY_TO_LOAD;

    AdController(String adKey, MetricsSet metricsSet) {
        this.adKey = adKey;
        this.metricsSet = metricsSet;
    }

    void addEvent(MetricEvent event) {
        events.add(event);
    }

    void addTrigger(AdTrigger trigger) {
        triggers.add(trigger);
    }

    boolean isExpired(long age, boolean retryEnabled) {
        return age > (retryEnabled ? 2 * EXPIRY_MILLIS : EXPIRY_MILLIS);
    }

    void registerCallback(AdListener callback) {
        this.callback = callback;
    }

    AdView2 getAdView() {
        return adView;
    }

    String getAdKey() {
        return adKey;
    }

    MetricsSet getMetricsSet() {
        return metricsSet;
    }

    AdLoader getAdLoader() {
        return adLoader;
    }

    void reset() {
        adLoader = null;
        events.clear();
        triggers.clear();
        state = AdState.READY_TO_LOAD;
    }

    boolean isLoading() {
        return state == AdState.LOADING;
    }

    boolean isFinished() {
        return state == AdState.DESTROYED;
    }

    /** The loader of the current ad. */
    static class AdLoader {
        boolean isActive() {
            return true;
        }
    }
}
