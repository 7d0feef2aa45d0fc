/*
 * Replaces TrafficStats' per-app byte counters with the static map counters, which a test fills
 * with a uid mapped to {sent, received}. Any uid not in the map reports TrafficStats.UNSUPPORTED.
 * The map is static and nothing here clears it, so its entries stay until a test removes them.
 */
package jp.or.velrevex.trial.accesslogger;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.HashMap;
import java.util.Map;

/** Per-app counters, which Robolectric's own TrafficStats shadow does not let a test set. */
@Implements(TrafficStats.class)
public class UidTrafficShadow extends ShadowTrafficStats {
    /** uid to {sent, received}. */
    static final Map<Integer, long[]> counters = new HashMap<>();

    @Implementation
    protected static long getUidTxBytes(int uid) {
        // Index 0 of the pair holds the sent bytes.
        return counters.containsKey(uid) ? counters.get(uid)[0] : TrafficStats.UNSUPPORTED;
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        // Index 1 of the pair holds the received bytes.
        return counters.containsKey(uid) ? counters.get(uid)[1] : TrafficStats.UNSUPPORTED;
    }
}
