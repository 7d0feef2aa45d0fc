/*
 * Sends broadcasts straight into AccessLoggerReceiver and reads the AlarmManager shadow to check
 * the alarms it sets. Those are the repeating sync alarm plus a start alarm and an end alarm for
 * each restriction window stored as a Restrict row. The tests also cover airplane mode being
 * switched on inside a window that crosses midnight, and a sample being taken at shutdown.
 */
package jp.or.velrevex.trial.accesslogger;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Restriction windows and the receiver's rescheduling and sampling broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private static final String START = "jp.or.velrevex.trial.accesslogger.action.1_start";
    private static final String END = "jp.or.velrevex.trial.accesslogger.action.1_end";
    private static final String SYNC = "jp.or.velrevex.trial.accesslogger.action.getData";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Mode 1 (mobile data) from 06:30 to 22:00.
        TestSupport.insert(System.currentTimeMillis(), "Restrict", 1, null, 6, 30, 22, 0);
    }

    /**
     * Calls onReceive directly, so the work happens at once without a broadcast being queued.
     */
    private void receive(Intent intent) {
        new AccessLoggerReceiver().onReceive(app, intent);
    }

    /** The pending alarms by action. */
    private Map<String, ShadowAlarmManager.ScheduledAlarm> alarms() {
        Map<String, ShadowAlarmManager.ScheduledAlarm> byAction = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            byAction.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        }
        return byAction;
    }

    /**
     * Checks the local clock time and that the trigger falls within the next 24 hours. A time
     * already past today must therefore be set for tomorrow.
     */
    private static void assertNextAt(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute, int second) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertEquals(second, at.get(Calendar.SECOND));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 24 * 3600 * 1000L);
    }

    @Test
    public void bootSchedulesSyncAndTheWindowsEnds() {
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.get(SYNC).interval);
        // The window opens at 06:30:05, five seconds after the stored start, while the end alarm
        // fires at exactly 22:00:00.
        assertNextAt(alarms.get(START), 6, 30, 5);
        assertNextAt(alarms.get(END), 22, 0, 0);
    }

    @Test
    public void eachEndOfTheWindowSetsItsNextOne() {
        // Each start or end broadcast carries the window time in hour and min extras, and it sets
        // the next alarm of the same kind at that time.
        receive(new Intent(START).putExtra("hour", 6).putExtra("min", 30));
        assertNextAt(alarms().get(START), 6, 30, 5);
        receive(new Intent(END).putExtra("hour", 22).putExtra("min", 0));
        assertNextAt(alarms().get(END), 22, 0, 0);
    }

    @Test
    public void timeZoneAndUpdateChangesReschedule() {
        receive(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // The sync alarm plus one start and one end alarm make three.
        assertEquals(3, alarms().size());
        // Both cancel calls are made so that the list is empty. The package-replaced broadcast
        // that follows must then set all three alarms again.
        new AlarmScheduler(app).cancelAll();
        new AlarmScheduler(app).cancelPeriodicSync();
        assertTrue(alarms().isEmpty());

        receive(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:jp.or.velrevex.trial.accesslogger")));
        assertEquals(3, alarms().size());
    }

    @Test
    public void anAirplaneWindowAcrossMidnightAppliesInsideIt() {
        AccessLogDatabase.deleteByType(AccessLogDatabase.getInstance(app).getWritableDatabase(), "Restrict");
        // Mode 2 from this hour to 02:00, or from 22:00 to the next hour: across midnight, now inside.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Worked example: at 15:xx the window runs 15:00 to 02:00, and at 09:xx it runs 22:00 to
        // 10:00. Either way the window crosses midnight and the current time lies inside it.
        boolean late = hour >= 12;
        TestSupport.insert(System.currentTimeMillis(), "Restrict", 2, null, late ? hour : 22, 0, late ? 2 : hour + 1, 0);
        // The start broadcast carries the same start time as the stored row.
        receive(new Intent(AlarmActions.startActions[1]).putExtra("hour", late ? hour : 22).putExtra("min", 0));
        assertEquals(1, android.provider.Settings.Global.getInt(app.getContentResolver(),
                android.provider.Settings.Global.AIRPLANE_MODE_ON, 0));
    }

    @Test
    public void shutdownTakesASample() {
        // A shutdown broadcast triggers one last sample.
        receive(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(TestSupport.sampleServiceStarted());
    }
}
