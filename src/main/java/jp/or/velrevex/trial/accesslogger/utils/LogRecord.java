/*
 * Immutable row value. The constructor takes the current time in place of 0, getTime renders the
 * stored milliseconds as local date text, and getMTime returns them unchanged.
 */
package jp.or.velrevex.trial.accesslogger.utils;

import android.text.format.DateFormat;

/**
 * One row of the aclogger table as AccessLogDatabase.insertRecord writes it.
 */
public final class LogRecord {
    private final long time;
    private final String type;
    private final int uid;
    private final String title;
    private final long sent;
    private final long rcvd;
    private final long sums;
    private final long sumr;

    /**
     * A time of 0 stands for the present moment, so Alert and Pre rows are found by today's date.
     */
    public LogRecord(long time, String type, int uid, String title, long sent, long rcvd, long sums, long sumr) {
        // Only exactly 0 is replaced. The clock is read once, here, so getTime and getMTime
        // describe the same moment for the whole life of the record.
        this.time = (time == 0) ? System.currentTimeMillis() : time;
        this.type = type;
        this.uid = uid;
        this.title = title;
        this.sent = sent;
        this.rcvd = rcvd;
        this.sums = sums;
        this.sumr = sumr;
    }

    /** The time as "yyyy-MM-dd kk:mm:ss", the text the queries run strftime and LIKE on. */
    public final String getTime() {
        // Formatted in the device's default time zone with zero-padded fields, so the first 10
        // characters are the date and texts from one time zone sort in time order.
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", time).toString();
    }

    /** The time in epoch milliseconds. */
    public final long getMTime() {
        return time;
    }

    public final String getType() {
        return type;
    }

    public final int getUid() {
        return uid;
    }

    public final String getTitle() {
        return title;
    }

    public final long getSent() {
        return sent;
    }

    public final long getRcvd() {
        return rcvd;
    }

    public final long getSums() {
        return sums;
    }

    public final long getSumr() {
        return sumr;
    }
}
