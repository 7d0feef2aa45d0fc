/*
 * Drives sampling by starting GetDataService with the traffic counters set to known values, then
 * reads the aclogger rows and the notifications and toasts that follow. Device-wide counters come
 * from ShadowTrafficStats and per-app counters from UidTrafficShadow's static map, and each sample
 * records deltas against the previous sample. The limit tests set preferences and record an Init
 * sample through limit first, so that the alerts count from that point.
 */
package jp.or.velrevex.trial.accesslogger;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.service.GetDataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sampling from the sync alarm, and the limit alerts that each sample checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidTrafficShadow.class)
public class SamplingTest {
    private Application app;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        settings = PreferenceManager.getDefaultSharedPreferences(app);
        // The map is static and outlives a test, so it is cleared here before each one.
        UidTrafficShadow.counters.clear();
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = mail.packageName;
        // The uid 10050 is the key that UidTrafficShadow.counters uses for this app.
        mail.applicationInfo.uid = 10050;
        mail.applicationInfo.nonLocalizedLabel = "Mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
    }

    private static void counters(int mobileSent, int mobileRcvd, int totalSent, int totalRcvd) {
        ShadowTrafficStats.setMobileTxBytes(mobileSent);
        ShadowTrafficStats.setMobileRxBytes(mobileRcvd);
        ShadowTrafficStats.setTotalTxBytes(totalSent);
        ShadowTrafficStats.setTotalRxBytes(totalRcvd);
    }

    /** A new limit starts counting after an Init sample, as Settings records one. */
    private void limit(String megabytes) {
        // The limit is stored as a string number of megabytes.
        settings.edit().putString(app.getString(R.string.limit), megabytes).commit();
        new TrafficMonitor(app).recordSample("Init");
    }

    private void sample() {
        // Each call builds a new service and runs one start command, which makes exactly one
        // sample.
        Robolectric.buildService(GetDataService.class).create().startCommand(0, 1);
    }

    /** {sent, rcvd, sums, sumr} of the newest row of that type. */
    private long[] newest(String type) {
        Cursor cursor = AccessLogDatabase.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT sent, rcvd, sums, sumr FROM aclogger WHERE type = ? ORDER BY _id DESC LIMIT 1", new String[]{type});
        // Assumes a row of that type exists. With none, moveToFirst returns false and getLong
        // fails.
        cursor.moveToFirst();
        long[] row = {cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getLong(3)};
        cursor.close();
        return row;
    }

    private String notice() {
        Notification notification = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        return shadowOf(notification).getContentText().toString();
    }

    @Test
    public void theSyncAlarmSamplesEveryCounterAsDeltas() throws Exception {
        new AccessLoggerReceiver().onReceive(app, new Intent("jp.or.velrevex.trial.accesslogger.action.getData"));
        assertTrue(TestSupport.sampleServiceStarted());

        counters(1000, 2000, 5000, 6000);
        UidTrafficShadow.counters.put(10050, new long[]{300, 400});
        sample();
        counters(1100, 2200, 5500, 6600);
        UidTrafficShadow.counters.put(10050, new long[]{350, 460});
        sample();

        // Worked example for Mobile: 1000→1100 sent and 2000→2200 received give deltas of 100 and
        // 200, while sums keep the latest totals of 1100 and 2200. Total and the Mail app's uid
        // follow the same rule.
        assertArrayEquals(new long[]{100, 200, 1100, 2200}, newest("Mobile"));
        assertArrayEquals(new long[]{500, 600, 5500, 6600}, newest("Total"));
        assertArrayEquals(new long[]{50, 60, 350, 460}, newest("Appli"));
        // Each of the two samples writes one Appli row for the installed app.
        assertEquals(2, TestSupport.count("Appli"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean refresh = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            refresh |= "jp.or.velrevex.trial.accesslogger.Widget.ACTION_WIDGET".equals(shadowOf(alarm.operation).getSavedIntent().getAction())
                    && Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 5000) < 2000;
        }
        assertTrue(refresh);
    }

    @Test
    public void aSampleRemovesTheDay66DaysBack() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -66);
        // Rows at 10:00 on the day 66 days back and on the day after. After one sample, a single
        // Appli row must remain.
        day.set(Calendar.HOUR_OF_DAY, 10);
        TestSupport.insert(day.getTimeInMillis(), "Appli", 10050, "Mail", 1, 1, 1, 1);
        day.add(Calendar.DATE, 1);
        TestSupport.insert(day.getTimeInMillis(), "Appli", 10050, "Mail", 1, 1, 1, 1);
        sample();
        assertEquals(1, TestSupport.count("Appli"));
    }

    @Test
    public void alertsWarnFrom80PercentThenAtTheLimitOncePerDay() {
        limit("1");
        settings.edit().putString(app.getString(R.string.dataoff), "airplane").commit();
        // "daily" counts today only: yesterday's traffic is left out.
        TestSupport.insert(System.currentTimeMillis() - 24 * 3600 * 1000L, "Mobile", 0, null, 700000, 0, 0, 0);
        // Today's mobile traffic is now 850000 bytes (400000 + 450000). That is over 80% of 1 MB
        // whether a megabyte is counted as 1000000 or 1048576 bytes, so the pre-alert fires.
        counters(400000, 450000, 400000, 450000);
        sample();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(notice().startsWith(app.getString(R.string.prealert)));

        // At 1200000 bytes the limit is passed. The alert fires, and the airplane data-off
        // broadcasts exactly once.
        counters(600000, 600000, 600000, 600000);
        sample();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(notice().startsWith(app.getString(R.string.alert)));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction())
                        && i.getBooleanExtra("state", false)).count());
        assertEquals(1, android.provider.Settings.Global.getInt(app.getContentResolver(),
                android.provider.Settings.Global.AIRPLANE_MODE_ON, 0));

        counters(610000, 610000, 610000, 610000);
        // Still past the limit, but on the same day, so no second toast follows.
        sample();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aThreeDayWindowCountsTheEarlierDaysAndSnoozeRepeats() {
        limit("1");
        settings.edit().putString(app.getString(R.string.reset), "2")
                .putBoolean(app.getString(R.string.snooze), true).commit();
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        // 600000 + 500000 = 1100000 bytes two days ago already passes the limit, with today's
        // counters at 0.
        TestSupport.insert(twoDaysAgo.getTimeInMillis(), "Mobile", 0, null, 600000, 500000, 0, 0);
        counters(0, 0, 0, 0);
        sample();
        assertTrue(notice().startsWith(app.getString(R.string.alert)));
        // With snooze on, the alert repeats on the next sample, giving 2 toasts.
        sample();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aMonthlyLimitCountsTheWholeMonth() {
        TestSupport.buy("trial_option_001");
        limit("1");
        settings.edit().putString(app.getString(R.string.reset), app.getString(R.string.reset_entry1)).commit();
        Calendar firstDay = Calendar.getInstance();
        firstDay.set(Calendar.DATE, 1);
        firstDay.set(Calendar.HOUR_OF_DAY, 0);
        // 700000 bytes at 00:00 on the 1st plus 500000 bytes now makes 1200000 bytes in the month.
        // If today is the 1st, the row sits at today's midnight and still counts.
        TestSupport.insert(firstDay.getTimeInMillis(), "Mobile", 0, null, 700000, 0, 0, 0);
        counters(250000, 250000, 250000, 250000);
        sample();
        assertTrue(notice().startsWith(app.getString(R.string.alert)));
    }

    @Test
    public void insideTheExclusionWindowTheOtherMethodNotifies() {
        limit("1");
        // The exclusion window runs from 0:0 to 23:59, so almost any time of day falls inside it.
        settings.edit().putString(app.getString(R.string.method), app.getString(R.string.method_value4))
                .putBoolean(app.getString(R.string.exclude), true)
                .putString(app.getString(R.string.time1), "0:0").putString(app.getString(R.string.time2), "23:59")
                .putString(app.getString(R.string.emethod), app.getString(R.string.method_value2)).commit();
        counters(600000, 600000, 600000, 600000);
        sample();
        Notification notification = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // Inside the window the emethod value, method_value2, gives DEFAULT_VIBRATE. At exactly
        // 23:59 the main method, method_value4, applies instead and gives DEFAULT_SOUND, so the
        // window's end minute does not count as inside.
        int expected = DateFormat.format("kk:mm", Calendar.getInstance()).toString().equals("23:59")
                ? Notification.DEFAULT_SOUND : Notification.DEFAULT_VIBRATE;
        assertEquals(expected, notification.defaults);
        assertNotNull(notification.contentIntent);
    }

    /**
     * Delegates to JUnit's long[] version, so the rows are compared element by element.
     */
    private static void assertArrayEquals(long[] expected, long[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }
}
