/*
 * Covers what MainActivity does at start: the first-run confirm and the version update, the
 * warning when the last sample is too old, restoring bought items from the store, and showing or
 * dropping the ad banner. Every test resets shared state first and then launches through an
 * ActivityController. Each test seeds preferences, database rows or store ownership before
 * launching, because the activity reads them while it starts.
 */
package jp.or.velrevex.trial.accesslogger;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.StoreService;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First run, stale timer, restore at start, ad banner. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the controller rather than the activity, so a test can still drive the later
     * lifecycle steps.
     */
    private ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.settle();
        return controller;
    }

    private void storeVersion(int version) {
        app.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE).edit().putInt("version", version).commit();
    }

    /**
     * Returns null when no fragment with that tag is showing. Any other fragment type would throw
     * ClassCastException here.
     */
    private static DialogFragment dialog(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String message(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.message_view)).getText().toString();
    }

    /**
     * With no version stored, the launch is treated as a first run.
     */
    @Test
    public void firstRunAsksAndYesStartsRecording() throws Exception {
        MainActivity activity = launch().get();
        DialogFragment confirm = dialog(activity, "Confirm");
        assertEquals(app.getString(R.string.service_title), shadowOf(confirm.getDialog()).getTitle());

        // Pressing yes stores version 1, writes one Init row and one Total row, and sets a
        // 15-minute repeating alarm for the getData action.
        confirm.getDialog().findViewById(R.id.conf_yes_button).performClick();
        TestSupport.settle();

        assertEquals(1, app.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE).getInt("version", 0));
        assertEquals(1, TestSupport.count("Init"));
        assertEquals(1, TestSupport.count("Total"));
        boolean syncSet = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The |= makes any one matching alarm enough, whatever order the alarms are listed in.
            syncSet |= alarm.interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES
                    && "jp.or.velrevex.trial.accesslogger.action.getData".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        assertTrue(syncSet);
        assertNull(dialog(activity, "Confirm"));
    }

    @Test
    public void firstRunNoFinishes() throws Exception {
        MainActivity activity = launch().get();
        dialog(activity, "Confirm").getDialog().findViewById(R.id.conf_no_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionAsksNothingAndNewVersionShowsUpdate() throws Exception {
        // A stored version of 1 and a fresh Total row give a quiet start: no dialogs and no
        // sampling service.
        storeVersion(1);
        TestSupport.insert(System.currentTimeMillis(), "Total", 0, null, 10, 10, 10, 10);
        MainActivity activity = launch().get();
        assertNull(dialog(activity, "Confirm"));
        assertNull(dialog(activity, "dialog"));
        assertFalse(TestSupport.sampleServiceStarted());

        storeVersion(5);
        activity = launch().get();
        // A stored 5 still counts as a different version. The update dialog shows, and the app
        // writes 1 back, even though 1 is lower.
        assertEquals(app.getString(R.string.update_title), message(dialog(activity, "dialog")));
        assertEquals(1, app.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE).getInt("version", 0));
    }

    @Test
    public void staleSampleRestartsSamplingAndWarns() throws Exception {
        storeVersion(1);
        // The row is 905000 ms (15 min 5 s) old, which is 5 s more than one
        // INTERVAL_FIFTEEN_MINUTES. The launch treats that as stale, takes a new sample (hence 2
        // Total rows) and shows timer_error.
        TestSupport.insert(System.currentTimeMillis() - 905000L, "Total", 0, null, 10, 10, 10, 10);
        MainActivity activity = launch().get();

        assertEquals(2, TestSupport.count("Total"));
        assertTrue(TestSupport.sampleServiceStarted());
        assertEquals(app.getString(R.string.timer_error), message(dialog(activity, "dialog")));
    }

    @Test
    public void ownedItemsAreRestoredAndOption003DropsTheBanner() throws Exception {
        storeVersion(1);
        TestSupport.bindStore();
        // trial_option_001 is recorded locally, while the store reports only trial_option_003 as
        // owned.
        TestSupport.buy("trial_option_001");
        StoreService.markOwned("trial_option_003");
        launch();

        PurchaseDb purchaseDb = PurchaseDb.getInstance(app);
        assertTrue(PurchaseDb.isPurchased(purchaseDb.getReadableDatabase(), "trial_option_003"));
        // After the restore, the local records match the store: 003 is added and 001 is dropped. A
        // nonzero restore time is saved in preferences.
        assertFalse(PurchaseDb.isPurchased(purchaseDb.getReadableDatabase(), "trial_option_001"));
        assertTrue(app.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE).getLong("restore", 0) > 0);

        // The second launch sees 003 in the database. The ad box is then hidden and left empty.
        LinearLayout adBox = launch().get().findViewById(R.id.adview);
        assertEquals(View.GONE, adBox.getVisibility());
        assertEquals(0, adBox.getChildCount());
    }

    @Test
    public void bannerStandsInTheAdBoxWithoutOption003() throws Exception {
        storeVersion(1);
        ActivityController<MainActivity> controller = launch();
        LinearLayout adBox = controller.get().findViewById(R.id.adview);
        assertEquals(View.VISIBLE, adBox.getVisibility());
        // The cast fails if the first child is not an AdView. A height above 0 shows the banner
        // was laid out.
        assertNotNull((AdView) adBox.getChildAt(0));
        assertTrue(adBox.getChildAt(0).getHeight() > 0);
        // Runs the remaining lifecycle steps so the banner's activity is torn down inside the
        // test.
        controller.pause().stop().destroy();
    }
}
