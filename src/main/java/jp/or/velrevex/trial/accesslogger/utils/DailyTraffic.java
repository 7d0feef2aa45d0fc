/*
 * Serializable holder of one period's counters: a uid and two received/sent byte pairs, each 0
 * until its setter runs. The queries fill it in and the graphs read it back, and the class adds no
 * logic of its own.
 */
package jp.or.velrevex.trial.accesslogger.utils;

import java.io.Serializable;

/**
 * One day's or hour's counters. The primary pair holds the first type queried, the secondary
 * pair the second type or one app's own traffic.
 */
public final class DailyTraffic implements Serializable {
    /**
     * A fixed serial version keeps stored instances readable while the fields stay the same.
     * Changing the fields without changing this number breaks reading of older data.
     */
    private static final long serialVersionUID = 1L;

    private int uid;
    private long primaryRx;
    private long primaryTx;
    private long secondaryRx;
    private long secondaryTx;

    public final int getUid() {
        return uid;
    }

    public final void setUid(int uid) {
        this.uid = uid;
    }

    public final long getPrimaryRxBytes() {
        return primaryRx;
    }

    public final void setPrimaryRxBytes(long bytes) {
        primaryRx = bytes;
    }

    public final long getPrimaryTxBytes() {
        return primaryTx;
    }

    public final void setPrimaryTxBytes(long bytes) {
        primaryTx = bytes;
    }

    public final long getSecondaryRxBytes() {
        return secondaryRx;
    }

    public final void setSecondaryRxBytes(long bytes) {
        secondaryRx = bytes;
    }

    public final long getSecondaryTxBytes() {
        return secondaryTx;
    }

    public final void setSecondaryTxBytes(long bytes) {
        secondaryTx = bytes;
    }
}
