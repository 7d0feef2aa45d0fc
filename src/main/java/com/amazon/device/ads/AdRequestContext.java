/*
 * Wraps one AdController for a single ad request. It keeps its own state code, listener, settings
 * and retry flag, and passes metric events, triggers, expiry checks, loader status and lifecycle
 * calls on to the owner.
 */
package com.amazon.device.ads;

final class AdRequestContext {

    private final AdController owner;
    private final AdSettings settings;
    private AdListener callback;
    private int state;
    private boolean retryEnabled;

    AdRequestContext(final AdController owner, final AdSettings settings) {
        // Retry starts off. Only enableRetry turns it on, and the flag is passed to
        // owner.isExpired.
        retryEnabled = false;

        this.owner = owner;

        // A null settings argument is replaced by a new AdSettings, so getSettings never returns
        // null.
        if (settings == null) {
            this.settings = new AdSettings();
        } else {
            this.settings = settings;
        }
    }

    /**
     * Returns this, so the call can be chained right after construction.
     */
    public final AdRequestContext enableRetry() {
        retryEnabled = true;
        return this;
    }

    final void setState(int state) {
        this.state = state;
    }

    final void addEvent(MetricEvent event) {
        owner.addEvent(event);
    }

    final void addTrigger(AdTrigger trigger) {
        owner.addTrigger(trigger);
    }

    final void setCallback(AdListener callback) {
        this.callback = callback;
    }

    final boolean isExpired(final long age) {
        return owner.isExpired(age, retryEnabled);
    }

    public final AdSettings getSettings() {
        return settings;
    }

    final void registerCallback(AdListener callback) {
        owner.registerCallback(callback);
    }

    public final AdView2 getAdView() {
        return owner.getAdView();
    }

    final int getState() {
        return state;
    }

    final AdListener getCallback() {
        return callback;
    }

    final String getAdKey() {
        return owner.getAdKey();
    }

    final MetricsSet getMetrics() {
        return owner.getMetricsSet();
    }

    final boolean hasActiveAd() {
        // Checks that the loader is non-null before asking whether it is active.
        return owner.getAdLoader() != null && owner.getAdLoader().isActive();
    }

    final void reset() {
        owner.reset();
    }

    final boolean isLoading() {
        return owner.isLoading();
    }

    final boolean isFinished() {
        return owner.isFinished();
    }
}
