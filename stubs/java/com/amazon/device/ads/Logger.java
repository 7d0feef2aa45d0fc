package com.amazon.device.ads;

import android.util.Log;

/* Stand-in for a piece of the ads SDK that the project's com.amazon.device.ads classes use; the SDK is not served here. */
class Logger {
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    void warn(String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }
}
