/*
 * Holds a wake-lock event as plain fields behind getters; unlike the library's event, which is
 * Parcelable, this stub declares no interface, CREATOR or writeToParcel, so it parcels only
 * through other code.
 */
package com.google.android.gms.common.stats;

import java.util.List;

/**
 * Stand-in for the services library's wake-lock event, with the fields and getters that its
 * parcel creator g writes and reads (field ids in brackets).
 */
public final class WakeLockEvent {
    /** Version code [1]. */
    final int a;
    private final long timeMillis;          // [2]
    private final int eventType;            // [11]
    private final String wakeLockName;      // [4]
    private final int wakeLockType;         // [5]
    private final List<String> callingPackages; // [6]
    private final String secondaryName;     // [12]
    private final long elapsedRealtime;     // [8]
    private final int deviceState;          // [14]
    private final String eventKey;          // [10]
    private final String hostPackage;       // [13]
    private final float beginPowerPercentage; // [15]
    private final long timeout;             // [16]

    WakeLockEvent(int versionCode, long timeMillis, int eventType, String wakeLockName, int wakeLockType,
                  List<String> callingPackages, String secondaryName, long elapsedRealtime, int deviceState,
                  String eventKey, String hostPackage, float beginPowerPercentage, long timeout) {
        this.a = versionCode;
        this.timeMillis = timeMillis;
        this.eventType = eventType;
        this.wakeLockName = wakeLockName;
        this.wakeLockType = wakeLockType;
        this.callingPackages = callingPackages;
        this.secondaryName = secondaryName;
        this.elapsedRealtime = elapsedRealtime;
        this.deviceState = deviceState;
        this.eventKey = eventKey;
        this.hostPackage = hostPackage;
        this.beginPowerPercentage = beginPowerPercentage;
        this.timeout = timeout;
    }

    public long a() {
        return timeMillis;
    }

    public int b() {
        return eventType;
    }

    public String c() {
        return wakeLockName;
    }

    public String d() {
        return eventKey;
    }

    public int e() {
        return wakeLockType;
    }

    public List<String> f() {
        return callingPackages;
    }

    public String g() {
        return secondaryName;
    }

    public long h() {
        return elapsedRealtime;
    }

    public int j() {
        return deviceState;
    }

    public String k() {
        return hostPackage;
    }

    public float m() {
        return beginPowerPercentage;
    }

    public long n() {
        return timeout;
    }
}
