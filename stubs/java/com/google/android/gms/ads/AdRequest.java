package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the ad SDK's request: it only keeps the test devices named. */
public final class AdRequest {
    /**
     * A plain word in this stub, whereas the SDK defines its own emulator ID string for this
     * constant.
     */
    public static final String DEVICE_ID_EMULATOR = "emulator";

    final Set<String> testDevices;

    private AdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static final class Builder {
        private final Set<String> testDevices = new HashSet<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}
