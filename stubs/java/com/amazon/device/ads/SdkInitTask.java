package com.amazon.device.ads;

import android.util.Log;

/* Stand-in for a piece of the ads SDK that the project's com.amazon.device.ads classes use; the SDK is not served here. */
class SdkInitTask implements Runnable {
    static final String TAG = SdkInitTask.class.getSimpleName();

    @Override
    public void run() {
        Log.i(TAG, "SDK initialized");
    }
}
