/*
 * Samples the TrafficStats byte counters, stores them as log rows through AccessLogDatabase, and
 * alerts when usage crosses a configured limit. collectSample is the main path. It records the
 * Mobile and Total counters, schedules the next broadcast 5 seconds ahead, runs checkLimit,
 * records one row per app uid, deletes rows from 66 days back, and vacuums once during the 4
 * o'clock hour. recordSample stores a baseline row, such as "Init", which checkLimit uses as the
 * start point for summing. All methods share the one writable database opened in the constructor.
 */
package jp.or.velrevex.trial.accesslogger;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.or.velrevex.trial.accesslogger.utils.LogRecord;
import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;

public final class TrafficMonitor {

    private AccessLogDatabase dbHelper;

    private SQLiteDatabase database = null;

    private Context context;

    /**
     * Gets the shared database helper and opens a writable database that every method of this
     * instance reuses.
     */
    public TrafficMonitor(final Context c) {
        context = c;
        dbHelper = AccessLogDatabase.getInstance(context);
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /** 通知処理。
     * データ通信量の上限設定に伴う注意喚起を、適切なスタイルに応じて通知する
     * 
     * @param alertType アラームの種類
     */
    private void showNotification(final long totalTraffic, final Integer alertType)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // With the quiet window on, start and end are set to today. If start is later than end,
        // the window spans midnight. For 22:00–06:00 at 23:00, now is after start, so end moves to
        // 06:00 tomorrow and now falls inside. At 12:00 neither shift happens, and since 22:00 is
        // after 12:00, now is outside.
        String method = Settings.getMethod(context);
        if (Settings.getExclude(context)) {
            Calendar cNow = Calendar.getInstance();
            String src1 = Settings.getTime1(context);
            String src2 = Settings.getTime2(context);
            int time1h = NetworkUtils.parseHour(src1);
            int time1m = NetworkUtils.parseMinute(src1);
            int time2h = NetworkUtils.parseHour(src2);
            int time2m = NetworkUtils.parseMinute(src2);
            Calendar cStart = Calendar.getInstance();
            Calendar cEnd = Calendar.getInstance();
            cStart.set(Calendar.HOUR_OF_DAY, time1h);
            cStart.set(Calendar.MINUTE, time1m);
            cStart.set(Calendar.SECOND, 0);
            cEnd.set(Calendar.HOUR_OF_DAY, time2h);
            cEnd.set(Calendar.MINUTE, time2m);
            cEnd.set(Calendar.SECOND, 0);
            if (cStart.compareTo(cEnd) > 0) {
                if (cNow.compareTo(cEnd) < 0) {
                    cStart.add(Calendar.DAY_OF_MONTH, -1);
                }
                if (cNow.compareTo(cStart) > 0) {
                    cEnd.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            if (cNow.compareTo(cStart) >= 0 &&
                    cNow.compareTo(cEnd) <= 0) {
                method = Settings.getEmethod(context);
            }
        }
        Intent launchIntent = new Intent(
                context, MainActivity.class);
        launchIntent.putExtra("section_number", 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0,
                launchIntent, 0);
        // -1 is Notification.DEFAULT_ALL: sound, vibration and lights. Only the vibrate-only and
        // sound-only methods narrow it.
        int defaults = -1;
        if (method.equals(context.getString(R.string.method_value2))) {
            // バイブレータのみの設定の場合
            defaults = NotificationCompat.DEFAULT_VIBRATE;
        }
        else if (method.equals(context.getString(R.string.method_value4))) {
            // サウンドのみの設定の場合
            defaults = NotificationCompat.DEFAULT_SOUND;
        }
        String contentTitle = context.getString(R.string.app_name);
        String contentText = "";
        // alertType 0 is the pre-alert and 1 is the over-limit alert. Both append the formatted
        // byte total, and any other value leaves the text empty.
        switch (alertType) {
        case 0:
            contentText = context.getString(R.string.prealert);
            contentText += " (" + NetworkUtils.formatBytes(totalTraffic) +
                    ")";
            break;
        case 1:
            contentText = context.getString(R.string.alert);
            contentText += " (" + NetworkUtils.formatBytes(totalTraffic) +
                    ")";
            break;
        default:
            break;
        }
        Toast.makeText(context, contentText,
                Toast.LENGTH_SHORT).show();
        // Cancelling first, then notifying under the fixed id app_name, keeps at most one alert
        // visible.
        nm.cancelAll();
        nm.notify(R.string.app_name,
                new NotificationCompat.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setWhen(System.currentTimeMillis())
                .setDefaults(defaults)
                .setContentIntent(pendingIntent)
                .build());
    }

    /**
     * 通信量のデータを取得し、記録する処理。
     * 
     * @param trafficType パケット種類
     * @param uid UID
     */
    private void recordTraffic(final long uptime, final String trafficType,
            final long byteSentRaw, final long byteReceivedRaw,
            final int uid, final long sysTime, final String appName)
    {
        long byteSent = byteSentRaw;
        long byteReceived = byteReceivedRaw;
        // The raw counters pass through getCounterDeltas. Indices 0 and 1 replace sent and
        // received; 2 and 3 are stored as the two running sums.
        long[] counters = AccessLogDatabase.getCounterDeltas(
                database, uptime, trafficType, byteSent, byteReceived, uid);
        byteSent = counters[0];
        byteReceived = counters[1];
        long sumSent = counters[2];
        long sumReceived = counters[3];
        LogRecord record = new LogRecord(sysTime, trafficType, uid,
                appName, byteSent, byteReceived, sumSent, sumReceived);
        AccessLogDatabase.insertRecord(database, record);
    }

    /** データ通信量の上限値を超えた場合に通知する処理。
     * 上限値はMB単位（1MB = 1000 * 1000 bytes）で計算する。
     * 
     * @param trafficType データの種類
     */
    private void checkLimit(final String trafficType)
    {

        // The limit is stored in MB and converted with 1MB = 1,000,000 bytes, so "500" becomes
        // 500,000,000 bytes.
        String value = Settings.getLimit(context);
        String resetValue = Settings.getReset(context);
        if (value.equals("0") || value.equals(""))
        {
            // 無制限・未設定の場合
            return;
        }
        long limit = Long.parseLong(value) * 1000L * 1000L;
        Calendar cDate = Calendar.getInstance();
        long ms = System.currentTimeMillis();
        cDate.setTimeInMillis(ms);
        
        if (Settings.getTimezone(context)){
            // タイムゾーンを設定
            cDate.setTimeZone(TimeZone.getTimeZone(
                    Settings.getRegion(context)));
        }

        String dateStr = (String)
                DateFormat.format("yyyy-MM-dd", cDate);
        long totalTraffic = 0L;

        // For reset "2" or "3", the date moves back that many days and the loop sums three
        // consecutive days starting there. For example, "2" on the 10th sums the 8th, 9th and
        // 10th.
        switch (resetValue) {
        case "3":
        case "2":
            cDate.add(Calendar.DATE, Integer.parseInt(resetValue) * -1);
            for (int i = 0; i <= 2; ++i) {
                totalTraffic += AccessLogDatabase.getTrafficSumSince(database,
                        trafficType, DateFormat.format("yyyy-MM-dd", cDate).toString());
                cDate.add(Calendar.DATE, 1);
            }
            break;
        default :
            // For the month period, "yyyy-MM-dd" is cut to its first 8 characters, such as
            // "2000-01-", so the prefix matches the whole month. Otherwise the full date is used.
            // Only traffic logged after the Init record's id is summed.
            if (resetValue.equals(context.getString(
                    R.string.reset_entry1)))
            {
                dateStr = dateStr.substring(0, 8);
            }
            int initId = AccessLogDatabase.getInitRecordId(database);
            totalTraffic = AccessLogDatabase.getTrafficSumAfterId(
                    database, trafficType, dateStr, initId);
            break;
        }
        // 通知処理
        if (totalTraffic >= (long) (limit * 0.8F)) {
            boolean alerted;
            if (limit <= totalTraffic) {
                /** アラートの記録状況 */
                alerted = AccessLogDatabase.hasRecords(database,
                        "Alert", dateStr);
                if (!alerted || Settings.getSnooze(context)) {
                    showNotification(totalTraffic,
                            1);
                    LogRecord record = new LogRecord(0, "Alert", 0,
                            null, 0, 0, 0, 0);
                    AccessLogDatabase.insertRecord(database, record);
                    // Mobile data or airplane mode is switched only on the first alert of the
                    // period, not on snoozed repeats.
                    if (!alerted && Settings.getDataoff(context).equals("apn")) {
                        NetworkUtils.setMobileDataEnabled(context, false);
                    }
                    else if (!alerted && Settings.getDataoff(context).equals("airplane")) {
                        NetworkUtils.setAirplaneMode(context, 1, 0);
                    }
                }
            }
            else if (Settings.getPrealarm(context)) {
                /** 事前アラートの記録状況 */
                alerted = AccessLogDatabase.hasRecords(
                        database, "Pre", dateStr);
                if (!alerted || Settings.getSnooze(context)) {
                    showNotification(totalTraffic,
                            0);
                    LogRecord record = new LogRecord(0, "Pre", 0,
                            null, 0, 0, 0, 0);
                    AccessLogDatabase.insertRecord(database, record);
                }
            }
        }
    }


    /**
     * Runs one sampling pass. The re-armed broadcast below schedules the next pass.
     */
    public final void collectSample() {
        long sysTime = System.currentTimeMillis();
        long uptime = SystemClock.uptimeMillis();

        // 携帯電話網のデータを取得する。
        long byteSent = TrafficStats.getMobileTxBytes();
        long byteReceived = TrafficStats.getMobileRxBytes();
        // A row is recorded only when both counters are zero or both are nonzero. A reading where
        // just one is zero is skipped.
        if ((byteSent == 0 && byteReceived == 0) ||
                byteSent != 0 && byteReceived != 0)
        {
            recordTraffic(uptime, "Mobile", byteSent, byteReceived,
                    0, sysTime, null);
        }
        // 全体のデータを取得する。
        byteSent = TrafficStats.getTotalTxBytes();
        byteReceived = TrafficStats.getTotalRxBytes();
        if ((byteSent == 0 && byteReceived == 0) ||
                byteSent != 0 && byteReceived != 0)
        {
            recordTraffic(uptime, "Total", byteSent, byteReceived,
                    0, sysTime, null);
        }

        // 5秒後に再度アラーム。
        Intent intent = new Intent();
        intent.setAction("jp.or.velrevex.trial.accesslogger.Widget.ACTION_WIDGET");
        PendingIntent op = PendingIntent.getBroadcast(
                context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 5);
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), op);

        // 上限値のチェック
        checkLimit(
                (TrafficStats.getMobileRxBytes() < 0L) ? "Total" : "Mobile");

        // インストール済みパッケージの一覧を取得
        PackageManager pm = context.getPackageManager();
        /** プログラムの情報一覧 */
        List<ApplicationInfo> packageinfo = pm.getInstalledApplications(
                PackageManager.GET_META_DATA);
        /** 処理済みのuid */
        List<Integer> appUids = new ArrayList<Integer>();
        // Packages can share a uid. Only the first package seen for each uid is recorded, under
        // that package's label, or its package name when the label is empty.
        for (ApplicationInfo info : packageinfo) {
            /** 取得対象のuid */
            int uid = info.uid;
            // すでに処理済みなら読み飛ばす。
            if (appUids.contains(uid)) {
                continue;
            }

            /** アプリの表示名 */
            String appName = info.loadLabel(pm).toString();
            if (appName.length() == 0) {
                appName = info.packageName;
            }
            appUids.add(uid);
            // データ量の取得
            byteSent = TrafficStats.getUidTxBytes(uid);
            byteReceived = TrafficStats.getUidRxBytes(uid);
            // Apps with zero or unsupported counts in either direction get no row.
            if (byteSent > 0L && byteReceived > 0L) {
                recordTraffic(uptime, "Appli", byteSent, byteReceived,
                        uid, sysTime, appName);
            }
        }

        // 66日前のデータを削除する。
        Calendar cDate = Calendar.getInstance();
        if (Settings.getTimezone(context))
        {
            // タイムゾーンを設定
            cDate.setTimeZone(TimeZone.getTimeZone(
                    Settings.getRegion(context)));
        }
        // The cutoff is the day 66 days back, formatted as a date prefix and in the chosen zone
        // if one is set.
        cDate.add(Calendar.DATE, -66);
        String dateStr = (String)
                DateFormat.format("yyyy-MM-dd", cDate);
        // Removes the rows whose date starts with the day 66 days back.
        AccessLogDatabase.deleteByDatePrefix(database, dateStr);

        // vacuumの判定処理
        long ms = System.currentTimeMillis();
        cDate = Calendar.getInstance();
        cDate.setTimeInMillis(ms);
        if (Settings.getTimezone(context))
        {
            // タイムゾーンを設定
            cDate.setTimeZone(TimeZone.getTimeZone(
                    Settings.getRegion(context)));
        }
        dateStr = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", cDate);
        SharedPreferences vPref = context.getSharedPreferences("vacuum",
                Context.MODE_PRIVATE);
        // The flag is set to 1 at any sample outside the 4 o'clock hour. The first sample inside
        // that hour vacuums and resets it to 0, so at most one vacuum runs per visit to that hour.
        int doVacuum = vPref.getInt("do_vacuum", 0);
        if (doVacuum == 1 && dateStr.contains(" 04:"))
        {
            // 4時台に一度だけvacuumを行う
            AccessLogDatabase.vacuum(database);
            SharedPreferences.Editor e = vPref.edit();
            e.putInt("do_vacuum", 0);
            e.apply();
        }
        else if (!dateStr.contains(" 04:"))
        {
            SharedPreferences.Editor e = vPref.edit();
            e.putInt("do_vacuum", 1);
            e.apply();
        }
    }

    /**
     * Replaces every earlier row of the given type with one snapshot of the current cumulative
     * counters. Both running sums are set to 0.
     */
    public final void recordSample(final String type) {
        AccessLogDatabase.deleteByType(database, type);
        /** 取得に使う時間情報 */
        long ms = System.currentTimeMillis();
        /** 取得に使う時間情報 */
        Calendar cDate = Calendar.getInstance();
        cDate.setTimeInMillis(ms);
        if (Settings.getTimezone(context)){
            // タイムゾーンを設定
            cDate.setTimeZone(TimeZone.getTimeZone(
                    Settings.getRegion(context)));
        }
        ms = cDate.getTimeInMillis();
        /** 送信量（過去の通信量） (Byte) */
        long sent = TrafficStats.getMobileTxBytes();
        /** 受信量（過去の通信量） (Byte) */
        long received = TrafficStats.getMobileRxBytes();
        // Falls back to the all-interface counters when the mobile counters are unsupported.
        if (sent == TrafficStats.UNSUPPORTED || received == TrafficStats.UNSUPPORTED)
        {
            // モバイルの値が取得できない場合は全体から取得する
            sent = TrafficStats.getTotalTxBytes();
            received = TrafficStats.getTotalRxBytes();
        }
        LogRecord record = new LogRecord(ms, type, 0, null, sent, received, 0, 0);
        AccessLogDatabase.insertRecord(this.database, record);
    }

}
