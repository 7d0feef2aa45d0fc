/*
 * Robolectric tests for a home-screen widget and its setup activity, Settings. setUp clears state
 * through TestSupport, stores one record dated now, and registers one Widget whose id every test
 * reuses. Settings is started with that id, its spinners are set, and Set or Cancel is clicked.
 * The choices land in the per-widget preferences file widget_pref_<id>, and the drawn widget is
 * read back through the shadow manager.
 */
package jp.or.velrevex.trial.accesslogger.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.MainActivity;
import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Widget setup and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * The id from createWidget names the preferences file and is the extra passed to Settings and
     * expected back in its result.
     */
    private int id;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The record is dated now, so the date label drawn in the first test is today's. The
        // asserts read its byte counts back as 1000 sent and 2000 received.
        TestSupport.insert(System.currentTimeMillis(), "Total", 0, null, 1000, 2000, 0, 0);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Registers a Widget with the widget layout, so that getViewFor(id) has views to read.
        id = widgets.createWidget(Widget.class, R.layout.widget);
    }

    private String text(int view) {
        // Reads the text of one view as the widget was last drawn. The cast fails if the id names
        // a view that is not a TextView.
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    private Settings setup() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        TestSupport.settle();
        return settings;
    }

    private static void select(Settings settings, int spinner, int position) throws Exception {
        ((Spinner) settings.findViewById(spinner)).setSelection(position);
        TestSupport.settle();
    }

    @Test
    public void setSavesTheChoicesDrawsTheWidgetAndAnswersOk() throws Exception {
        Settings settings = setup();
        // Period position 1 is saved and finishes without an offer, unlike the default position
        // and position 2 in the next test.
        select(settings, R.id.spin_period, 1);
        select(settings, R.id.SpinSkin, 4);
        settings.findViewById(R.id.ButtonSet).performClick();

        SharedPreferences pref = app.getSharedPreferences("widget_pref_" + id, Context.MODE_PRIVATE);
        // Spinner positions are stored as given: action holds period position 1, and skin holds
        // skin position 4.
        assertEquals(1, pref.getInt("action", -1));
        assertEquals(4, pref.getInt("skin", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(settings.isFinishing());
        assertEquals(DateFormat.format("yyyy/MM/dd", Calendar.getInstance()).toString(), text(R.id.w_label_date));
        assertEquals("1000 B", text(R.id.w_sentValue));
        assertEquals(" 24 " + app.getString(R.string.packet_label), text(R.id.w_packetValue));
        // Skin position 4 is expected to draw the sent value in color05.
        assertEquals(app.getColor(R.color.color05), ((TextView) widgets.getViewFor(id).findViewById(R.id.w_sentValue)).getCurrentTextColor());
    }

    @Test
    public void unpaidPeriodsAreOfferedAndCancelAnswersCanceled() throws Exception {
        Settings settings = setup();
        // No period was picked, so Set uses the default position and shows a dialog tagged
        // Purchase that names option_item001 instead of finishing.
        settings.findViewById(R.id.ButtonSet).performClick();
        TestSupport.settle();
        DialogFragment offer = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("Purchase");
        assertEquals(app.getString(R.string.purchase_announce, app.getString(R.string.option_item001)),
                ((TextView) offer.getDialog().findViewById(R.id.message_view)).getText().toString());
        // The dialog is dismissed so that the lookup after the second Set finds the dialog that
        // this Set shows.
        offer.dismiss();

        select(settings, R.id.spin_period, 2);
        settings.findViewById(R.id.ButtonSet).performClick();
        TestSupport.settle();
        offer = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("Purchase");
        assertEquals(app.getString(R.string.purchase_announce, app.getString(R.string.option_item002)),
                ((TextView) offer.getDialog().findViewById(R.id.message_view)).getText().toString());

        // Cancel answers RESULT_CANCELED and finishes even while an offer is shown.
        settings.findViewById(R.id.ButtonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void refreshRedrawsRegisteredWidgetsDropsRemovedOnesAndOpensItsSection() throws Exception {
        // The stored list starts with an empty entry and includes 99, which has no widget. After
        // the refresh, only this id is left.
        app.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE).edit().putString("id", "," + id + ",99").commit();
        // commit writes at once. With packet false, the packet slot is expected to show the total
        // of 1000 sent and 2000 received, which is 3000 B.
        app.getSharedPreferences("widget_pref_" + id, Context.MODE_PRIVATE).edit()
                .putInt("action", 1).putInt("skin", 0).putBoolean("packet", false).commit();

        // Calls onReceive directly with the refresh action rather than sending a broadcast.
        new Widget().onReceive(app, new Intent("jp.or.velrevex.trial.accesslogger.Widget.ACTION_WIDGET"));

        assertEquals("3000 B", text(R.id.w_packetValue));
        assertEquals("2000 B", text(R.id.w_rcvdValue));
        assertEquals(String.valueOf(id), app.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE).getString("id", null));

        View back = widgets.getViewFor(id).findViewById(R.id.w_back);
        // Clicking the background fires the intent the widget set on it. Action 1 is expected to
        // open MainActivity at section 1.
        back.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("section_number", -1));
    }
}
