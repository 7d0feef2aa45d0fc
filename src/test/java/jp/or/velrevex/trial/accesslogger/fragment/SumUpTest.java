/*
 * Tests SumUpFragment and RepairFragment, opened through MainActivity's options menu. It covers
 * date picking, the CSV export behind an option purchase and the storage permission, the share
 * dialog, range sums, and the repair of Mobile rows. Setup stores a Total row and a Mail row for
 * today, notes yesterday's date, builds the activity and settles so its first loads finish.
 * Dialogs are found as DialogFragments by tag after a settle, and exported files are read back
 * from the shadowed external storage.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.MainActivity;
import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sum up and CSV, range app list, repair, through MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class SumUpTest {
    private Application app;
    private MainActivity activity;
    private String today;
    private String yesterday;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE).edit()
                .putInt("version", 1).putBoolean("navigation_drawer_learned", true).commit();
        Calendar now = Calendar.getInstance();
        today = DateFormat.format("yyyy-MM-dd", now).toString();
        TestSupport.insert(now.getTimeInMillis(), "Total", 0, null, 1000, 2000, 0, 0);
        TestSupport.insert(now.getTimeInMillis(), "Appli", 10001, "Mail", 300, 400, 0, 0);
        now.add(Calendar.DATE, -1);
        yesterday = DateFormat.format("yyyy-MM-dd", now).toString();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settling here lets the monthly screen's first load finish before a test opens another
        // screen.
        TestSupport.settle();
    }

    private <T> T open(int menuItem, String tag) throws Exception {
        // The RoboMenuItem carries only the item id, which is all the handler is given.
        activity.onOptionsItemSelected(new RoboMenuItem(menuItem));
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    private DialogFragment dialog(String tag) throws Exception {
        // Settling first commits any pending dialog transaction; the method returns null when no
        // fragment has this tag.
        TestSupport.settle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Walks the view tree depth first and returns true at the first TextView whose whole text
     * equals the given string.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void datePickerSetsTheFromDate() throws Exception {
        SumUpFragment sumUp = open(R.id.sumup, "sum_up_fragment");
        sumUp.fromDateEdit.performClick();
        TestSupport.settle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("date_picker");
        ((DatePicker) picker.getDialog().findViewById(R.id.datePicker)).updateDate(2026, 0, 5);
        TestSupport.settle();
        assertEquals("2026-01-05", sumUp.fromDateEdit.getText().toString());
    }

    @Test
    public void csvWithoutTheOptionOffersIt() throws Exception {
        SumUpFragment sumUp = open(R.id.sumup, "sum_up_fragment");
        sumUp.getView().findViewById(R.id.csv_button).performClick();
        DialogFragment offer = dialog("Purchase");
        // Without trial_option_001 bought, CSV opens the Purchase dialog naming option_item001,
        // and the sum-up screen stays open behind it.
        assertEquals(activity.getString(R.string.purchase_announce, activity.getString(R.string.option_item001)),
                ((TextView) offer.getDialog().findViewById(R.id.message_view)).getText().toString());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("sum_up_fragment"));
    }

    @Test
    public void csvAsksForStorageAndOffersARetryWhenDenied() throws Exception {
        TestSupport.buy("trial_option_001");
        SumUpFragment sumUp = open(R.id.sumup, "sum_up_fragment");
        sumUp.getView().findViewById(R.id.csv_button).performClick();
        // Once the option is bought, CSV asks for the storage permission with request code 2000
        // before it writes anything.
        assertEquals(2000, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The denial is delivered by hand with the same code, and afterwards a text naming the
        // permission must appear somewhere in the window.
        activity.onRequestPermissionsResult(2000, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.settle();
        assertTrue(shows(activity.getWindow().getDecorView(),
                activity.getString(R.string.permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    @Test
    public void csvWritesTheDaysHoursAndOffersToShareThem() throws Exception {
        TestSupport.buy("trial_option_001");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted and the storage mounted, so the export can write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SumUpFragment sumUp = open(R.id.sumup, "sum_up_fragment");
        sumUp.getView().findViewById(R.id.csv_button).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Share") != null);

        DialogFragment share = dialog("Share");
        File[] written = new File(Environment.getExternalStorageDirectory(), "TrafficLogger").listFiles();
        // Exactly one file is expected in the TrafficLogger folder.
        assertEquals(1, written.length);
        File csv = written[0];
        String[] lines = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals("Time,Name,UID,Sent,Received", lines[0]);
        String hour = DateFormat.format("yyyy-MM-dd kk", Calendar.getInstance()) + ":00:00";
        // The Total row is written as "All networks" with "-" for its UID, followed by the app
        // rows, each stamped with the hour start "yyyy-MM-dd kk:00:00".
        assertEquals(hour + ",All networks,-,1000,2000", lines[1]);
        assertEquals(hour + ",Mail,10001,300,400", lines[2]);

        Uri uri = Uri.parse("file://" + csv.getAbsolutePath());
        share.getDialog().findViewById(R.id.mail_button).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(uri, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        share.getDialog().findViewById(R.id.share_button).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        share.getDialog().findViewById(R.id.close_button).performClick();
        // The close button removes the Share dialog fragment.
        assertNull(dialog("Share"));
    }

    @Test
    public void aReversedRangeExportsBothDays() throws Exception {
        // This test buys trial_set_001 rather than trial_option_001 and still expects the export
        // to run.
        TestSupport.buy("trial_set_001");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        TestSupport.insert(day.getTimeInMillis(), "Total", 0, null, 10, 20, 0, 0);
        SumUpFragment sumUp = open(R.id.sumup, "sum_up_fragment");
        sumUp.fromDateEdit.setText(today);
        // The from date is later than the to date, and the export must still cover both days.
        sumUp.toDateEdit.setText(yesterday);
        sumUp.getView().findViewById(R.id.csv_button).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Share") != null);

        File csv = new File(Environment.getExternalStorageDirectory(), "TrafficLogger").listFiles()[0];
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // A trailing space matches a date followed by its time, so each day needs at least one
        // timestamped row in the file.
        assertTrue(text.contains(yesterday + " "));
        assertTrue(text.contains(today + " "));
    }

    @Test
    public void shareWithoutAFileDisablesItsButtons() throws Exception {
        Bundle result = new Bundle();
        result.putInt("result_code", 1);
        // A result_code of 1 is delivered with no file path, so the Share dialog opens without a
        // file.
        activity.onResult(result);
        DialogFragment share = dialog("Share");
        assertFalse(share.getDialog().findViewById(R.id.mail_button).isEnabled());
        assertTrue(shows(share.getDialog().getWindow().getDecorView(), activity.getString(R.string.no_file_path_error)));
    }

    @Test
    public void sumListsTheRangeReversedOrNot() throws Exception {
        SumUpFragment sumUp = open(R.id.sumup, "sum_up_fragment");
        sumUp.fromDateEdit.setText(today);
        sumUp.toDateEdit.setText(yesterday);
        sumUp.getView().findViewById(R.id.sum_button).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("total_fragment") != null);
        View root = activity.getSupportFragmentManager().findFragmentByTag("total_fragment").getView();
        ListView list = root.findViewById(R.id.app_list_ivew);
        TestSupport.waitFor(() -> list.getAdapter() != null);

        // The header puts the older date first, with slashes, whichever order the dates were
        // entered in.
        assertEquals(yesterday.replace('-', '/') + " - " + today.replace('-', '/'),
                ((TextView) root.findViewById(R.id.date_text)).getText().toString());
        // Yesterday has no stored rows in this test, so the 2000 received bytes all come from
        // today's Total row.
        assertEquals("2000 B", ((TextView) root.findViewById(R.id.mobile_rcvd)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Menu item 0 opens Mail's monthly graph, which the wait checks by uid 10001.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("monthly_fragment") != null
                && activity.getSupportFragmentManager().findFragmentByTag("monthly_fragment").getArguments().getInt("uid") == 10001);
    }

    @Test
    public void repairRecomputesTheDeltasAndGoesBack() throws Exception {
        long time = System.currentTimeMillis() - 3000;
        TestSupport.insert(time, "Mobile", 0, null, 0, 0, 1000, 2000);
        TestSupport.insert(time + 1000, "Mobile", 0, null, 0, 0, 1500, 2600);
        // The sums rise from 1000/2000 to 1500/2600 and then drop to 300/400.
        TestSupport.insert(time + 2000, "Mobile", 0, null, 0, 0, 300, 400);
        // cache.dat is created so the test can check that repair deletes it.
        new File(app.getFilesDir(), "cache.dat").createNewFile();
        RepairFragment repair = open(R.id.repair, "repair_fragment");
        repair.getView().findViewById(R.id.repair_button).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("repair_fragment") == null);

        assertFalse(new File(app.getFilesDir(), "cache.dat").exists());
        android.database.Cursor cursor = jp.or.velrevex.trial.accesslogger.AccessLogDatabase.getInstance(app)
                .getReadableDatabase().rawQuery("SELECT sent, rcvd FROM aclogger WHERE type = 'Mobile' ORDER BY mtime", null);
        // The first row gets 0/0, the second gets the rise of 500/600, and after the drop the
        // third keeps the new sums of 300/400 as its own amounts.
        long[][] expected = {{0, 0}, {500, 600}, {300, 400}};
        for (long[] row : expected) {
            cursor.moveToNext();
            assertEquals(row[0], cursor.getLong(0));
            assertEquals(row[1], cursor.getLong(1));
        }
        cursor.close();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("monthly_fragment"));
        // Repair ends on the monthly graph, with no Purchase dialog opened.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Purchase"));
        // The monthly graph's own loading dialog closes once its load ends; no repair dialog stays.
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }

    @Test
    public void repairCancelGoesBack() throws Exception {
        RepairFragment repair = open(R.id.repair, "repair_fragment");
        // Cancel removes the repair screen without repairing anything.
        repair.getView().findViewById(R.id.cancel_button).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("repair_fragment") == null);
    }
}
