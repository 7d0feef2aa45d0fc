/*
 * Tests the monthly graph, the daily graph and the hourly app list of MainActivity against three
 * rows stored at one instant: a Total row with 1000 bytes sent and 2000 received, and two Appli
 * rows. Setup resets the shared state, writes the AccessLoggerPref keys the activity reads, stores
 * the rows and builds the activity. Because loaders fill the fragments' data on background
 * threads, tests wait for fragments by tag and for their loaded fields. The touch tests first draw
 * the window so the graph view exists, then send synthetic long presses and double taps at
 * computed x positions. They check the resulting toast or the fragment that opens next.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeMap;

import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;

import jp.or.velrevex.trial.accesslogger.MainActivity;
import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.TestSupport;
import jp.or.velrevex.trial.accesslogger.utils.DailyTraffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Monthly graph, daily graph, hourly app list, from stored rows through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * This one instant supplies both the stored row times and the expected date strings, so the
     * two always agree.
     */
    private final Calendar now = Calendar.getInstance();
    private String today;
    /**
     * The pattern ends in a colon; the tests append "00" or "00:00" to build the hour labels and
     * map keys.
     */
    private String hour;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Context app = RuntimeEnvironment.getApplication();
        // These preferences are committed before the activity is built, so they are in place when
        // it starts.
        app.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE).edit()
                .putInt("version", 1).putBoolean("navigation_drawer_learned", true).commit();
        long time = now.getTimeInMillis();
        // The device has no mobile counters: graph type 1, all networks against apps.
        TestSupport.insert(time, "Total", 0, null, 1000, 2000, 0, 0);
        // The two app rows add up to 5300 bytes sent and 6400 received, 11700 bytes in all, which
        // the toasts show as "11.7KB".
        TestSupport.insert(time, "Appli", 10001, "Mail", 300, 400, 0, 0);
        TestSupport.insert(time, "Appli", 10002, "Video", 5000, 6000, 0, 0);
        today = DateFormat.format("yyyy-MM-dd", now).toString();
        hour = DateFormat.format("yyyy-MM-dd kk:", now).toString();
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private <T> T shown(String tag) throws Exception {
        // The wait ends when a fragment with this tag exists; the cast below is unchecked, so a
        // wrong type only fails where the result is used.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    /** Draws the screen twice: the graph is made on the first draw and scrolled to its end. */
    private View graph(View root) throws Exception {
        View screen = activity.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            // Each pass draws the whole window onto a bitmap of the window's size, and settle()
            // then lets the posted work run.
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            TestSupport.settle();
        }
        // The graph is taken to be the first child of graph_area.
        return ((ViewGroup) root.findViewById(R.id.graph_area)).getChildAt(0);
    }

    private static MotionEvent event(long time, int action, float x) {
        // The y position is fixed at 20 and the meta state is 0; only x selects the column.
        return MotionEvent.obtain(time, time, action, x, 20, 0);
    }

    private static void longPress(View view, float x) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(time, MotionEvent.ACTION_DOWN, x));
        // Advancing the main looper by one second passes the long-press timeout while the finger
        // is still down, so the long press fires before ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(event(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x));
    }

    private static void doubleTap(View view, float x) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(time, MotionEvent.ACTION_DOWN, x));
        view.dispatchTouchEvent(event(time + 50, MotionEvent.ACTION_UP, x));
        // The second press comes 150 ms after the first, inside the platform's double-tap window,
        // so the two taps count as one double tap.
        view.dispatchTouchEvent(event(time + 150, MotionEvent.ACTION_DOWN, x));
        view.dispatchTouchEvent(event(time + 200, MotionEvent.ACTION_UP, x));
    }

    private String toast(String label, String first, String firstBytes, String second, String secondBytes) {
        return activity.getString(R.string.toast_label, label, first, firstBytes, second, secondBytes);
    }

    @Test
    public void monthlyGraphShowsADayAndOpensIt() throws Exception {
        MonthlyFragment monthly = shown("monthly_fragment");
        TestSupport.waitFor(() -> monthly.dailyBytes != null);
        // One day of stored rows still yields 15 entries in dailyBytes.
        assertEquals(15, monthly.dailyBytes.size());
        View graph = graph(monthly.getView());
        // Today is the last pixel of the graph content; subtracting scrollPosition turns that
        // content x into a view x after the graph has scrolled to its end.
        float todayX = monthly.graphWidth - 1 - monthly.scrollPosition;

        longPress(graph, todayX);
        // "3000 B" is the Total row's 1000 + 2000, and "11.7KB" is all the app bytes, 300 + 400 +
        // 5000 + 6000.
        assertEquals(toast(today, "Network", "3000 B", "Application", "11.7KB"), ShadowToast.getTextOfLatestToast());

        doubleTap(graph, todayX);
        DailyFragment daily = shown("daily_fragment");
        assertEquals(today, daily.getArguments().getString("target_date"));
    }

    @Test
    public void dailyGraphShowsAnHourAndOpensItsAppList() throws Exception {
        activity.showSection(new Intent().putExtra("section_number", 1).putExtra("target_date", today));
        DailyFragment daily = shown("daily_fragment");
        TestSupport.waitFor(() -> daily.hourlyData != null);
        View graph = graph(daily.getView());
        // Each hour gets graphOffset / 24 pixels; with a graphOffset of 2400, a column is 100 px
        // wide and 14:00 falls at 1400 + 50 - scrollX.
        int column = daily.graphOffset / 24;
        float x = column * now.get(Calendar.HOUR_OF_DAY) + column / 2f - daily.scrollX;

        longPress(graph, x);
        assertEquals(toast(hour + "00", "Network", "3000 B", "Application", "11.7KB"), ShadowToast.getTextOfLatestToast());

        doubleTap(graph, x);
        HourlyFragment hourly = shown("hourly_fragment");
        assertEquals(hour, hourly.getArguments().getString("target_date"));
    }

    @Test
    public void oneAppsDailyGraphShowsOnlyItsOwnHours() throws Exception {
        activity.showSection(new Intent().putExtra("section_number", 1).putExtra("target_date", today)
                .putExtra("uid", 10001).putExtra("app_name", "Mail"));
        DailyFragment daily = shown("daily_fragment");
        TestSupport.waitFor(() -> daily.hourlyData != null);
        // Only uid 10001's row counts here: 400 received, then 300 sent; the Video row is left
        // out.
        assertArrayEquals(new long[]{400, 300}, daily.hourlyData.get(hour + "00:00"));
    }

    @Test
    public void hourlyStatsHoldTheDaysOwn24HoursForAnAfternoonTime() {
        SQLiteDatabase db = AccessLogDatabase.getInstance(activity).getReadableDatabase();
        Calendar afternoon = (Calendar) now.clone();
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        // An afternoon hour is used, and both maps are still expected to cover 00:00 to 23:00 of
        // that same day, not a span starting from the given time.
        TreeMap<String, DailyTraffic> all = AccessLogDatabase.getHourlyStats(db, afternoon.getTime(), 1, new String[]{"Total", "Appli"});
        TreeMap<String, DailyTraffic> app = AccessLogDatabase.getHourlyAppStats(db, afternoon.getTime(), 10001);
        for (TreeMap<String, DailyTraffic> hours : Arrays.asList(all, app)) {
            assertEquals(24, hours.size());
            assertEquals(today + " 00:00:00", hours.firstKey());
            assertEquals(today + " 23:00:00", hours.lastKey());
        }
        // The primary received count of 2000 comes from the Total row.
        assertEquals(2000, all.get(hour + "00:00").getPrimaryRxBytes());
        // The app map carries Mail's 400 received bytes as its secondary value.
        assertEquals(400, app.get(hour + "00:00").getSecondaryRxBytes());
    }

    @Test
    public void aDailyLoadCutShortLeavesNoDialog() throws Exception {
        // The open transaction holds the loads back until the screen has been paused and resumed.
        SQLiteDatabase db = AccessLogDatabase.getInstance(activity).getWritableDatabase();
        db.beginTransaction();
        activity.showSection(new Intent().putExtra("section_number", 1).putExtra("target_date", today));
        DailyFragment daily = shown("daily_fragment");
        // Pausing and resuming while the load is held back cuts short the load that was started
        // first.
        controller.pause().resume();
        db.endTransaction();
        // Once the transaction ends the load finishes, and no dialog shown along the way may still
        // be showing.
        TestSupport.waitFor(() -> daily.hourlyData != null);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }

        db.beginTransaction();
        controller.pause().resume();
        // The second round destroys the activity while its load is still held back; even then, no
        // dialog may be left showing.
        controller.pause().stop().destroy();
        db.endTransaction();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void hourlyListShowsTheHourAndItsApps() throws Exception {
        activity.showSection(new Intent().putExtra("section_number", 2).putExtra("target_date", hour));
        HourlyFragment hourly = shown("hourly_fragment");
        View root = hourly.getView();
        ListView list = root.findViewById(R.id.app_list_ivew);
        // Two rows are expected, one each for Mail and Video.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(hour + "00", ((TextView) root.findViewById(R.id.date_text)).getText().toString());
        // The mobile_rcvd and mobile_sent fields show the Total row's 2000 and 1000 bytes.
        assertEquals("2000 B", ((TextView) root.findViewById(R.id.mobile_rcvd)).getText().toString());
        assertEquals("1000 B", ((TextView) root.findViewById(R.id.mobile_sent)).getText().toString());
        list.measure(0, 0);
        // The list is given a size before a row view is built from its adapter.
        list.layout(0, 0, 480, 800);
        View first = list.getAdapter().getView(0, null, list);
        // Video, the app with more traffic, is expected in the first row, ahead of Mail.
        assertEquals("Video", ((TextView) first.findViewById(R.id.app_label)).getText().toString());
        assertEquals("6000 B", ((TextView) first.findViewById(R.id.app_rcvd)).getText().toString());

        // An app's menu: info opens the system's details, graph opens the app's monthly graph.
        list.performItemClick(first, 0, 0);
        // Menu item 1 opens the system's app details screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        list.performItemClick(first, 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Menu item 0 opens the monthly graph for the clicked row's uid, 10002.
        shadowOf(menu).clickOnItem(0);
        MonthlyFragment monthly = shown("monthly_fragment");
        assertEquals(10002, monthly.getArguments().getInt("uid"));

        // A second hour opened afterwards lists its own apps, not the first hour's.
        Calendar earlier = (Calendar) now.clone();
        earlier.add(Calendar.HOUR_OF_DAY, -1);
        // Maps' row is stored an hour earlier, so only the second hour's list holds it.
        TestSupport.insert(earlier.getTimeInMillis(), "Appli", 10003, "Maps", 70, 80, 0, 0);
        activity.showSection(new Intent().putExtra("section_number", 2)
                .putExtra("target_date", DateFormat.format("yyyy-MM-dd kk:", earlier).toString()));
        // The wait passes only when the fragment under the tag is a new instance whose list holds
        // just the one Maps row.
        TestSupport.waitFor(() -> {
            HourlyFragment second = (HourlyFragment) activity.getSupportFragmentManager().findFragmentByTag("hourly_fragment");
            ListView rows = second == hourly || second.getView() == null ? null : second.getView().findViewById(R.id.app_list_ivew);
            return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
        });
    }

    @Test
    public void hourlyListStepsByHourButNotPastTheKeptDays() throws Exception {
        activity.showSection(new Intent().putExtra("section_number", 2).putExtra("target_date", hour));
        HourlyFragment hourly = shown("hourly_fragment");
        // settle() gives the fragment time to finish its first load before the button is clicked.
        TestSupport.settle();
        hourly.getView().findViewById(R.id.prev_image).performClick();
        Calendar earlier = (Calendar) now.clone();
        earlier.add(Calendar.HOUR_OF_DAY, -1);
        // One press of prev_image moves targetDate back by one hour.
        assertEquals(DateFormat.format("yyyy-MM-dd kk:", earlier).toString(), hourly.targetDate);

        // With the extra 16 days, the target is 16 days and one hour in the past.
        earlier.add(Calendar.DATE, -16);
        hourly.targetDate = DateFormat.format("yyyy-MM-dd kk:", earlier).toString();
        hourly.getView().findViewById(R.id.prev_image).performClick();
        // Here prev_image leaves targetDate unchanged, so stepping back stops at this point.
        assertEquals(DateFormat.format("yyyy-MM-dd kk:", earlier).toString(), hourly.targetDate);
    }
}
