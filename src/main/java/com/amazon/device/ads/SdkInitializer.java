package com.amazon.device.ads;

import android.content.Context;

/**
 * An initializer for the SDK that sets up the configuration objects and backing classes needed by
 * the SDK.
 */
final class SdkInitializer {
    private final Logger logger;

    final private Configuration configuration;
    final private DeviceInfo deviceInfo;
    final private LoggerFactory logFactory;
    final private ClientMetrics clientMetrics;

    private volatile boolean initialized = false;

    /**
     * Uses the shared Configuration and DeviceInfo instances. The private constructor takes them
     * as arguments instead.
     */
    public SdkInitializer(String tag) {
        this(tag, Configuration.getInstance(), DeviceInfo.getInstance(), new LoggerFactory(),
                new ClientMetrics());
    }

    private SdkInitializer(final String tag, final Configuration configuration,
            final DeviceInfo deviceInfo, final LoggerFactory logFactory,
            final ClientMetrics clientMetrics) {
        this.configuration = configuration;
        this.deviceInfo = deviceInfo;
        this.logFactory = logFactory;
        this.logger = logFactory.getLogger(tag);
        this.clientMetrics = clientMetrics;
    }

    /**
     * Does the actual initialization of the SDK.
     * 
     * @param context
     *            Application context
     */
    public final void initialize(Context context) {
        // Only the first call does any work, and later calls ignore their context. The
        // configuration is initialized before the init task is handed to the task runner.
        if (!initialized) {
            configuration.initialize(context);
            configuration.getTaskRunner().run(new SdkInitTask());
            initialized = true;
        }
    }
}
