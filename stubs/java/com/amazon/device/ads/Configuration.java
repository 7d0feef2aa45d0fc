package com.amazon.device.ads;

import android.content.Context;

/* Stand-in for a piece of the ads SDK that the project's com.amazon.device.ads classes use; the SDK is not served here. */
class Configuration {
    private static final Configuration instance = new Configuration();

    private final TaskRunner taskRunner = new TaskRunner();
    private final AppInfo appInfo = new AppInfo();
    private Context context;

    static Configuration getInstance() {
        return instance;
    }

    void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    TaskRunner getTaskRunner() {
        return taskRunner;
    }

    AppInfo getAppInfo() {
        return appInfo;
    }

    /** Runs each task it is given, at once. */
    static class TaskRunner {
        void run(Runnable task) {
            task.run();
        }
    }

    /** The app key registered for this app; none is registered here. */
    static class AppInfo {
        private String appKey;

        String getAppKey() {
            return appKey;
        }
    }
}
