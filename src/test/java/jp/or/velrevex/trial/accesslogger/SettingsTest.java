/*
 * Checks the Settings screen under Robolectric. Each test resets the shared app state, builds and
 * starts the activity, writes values into its default SharedPreferences, and then reads back the
 * preference summaries. Every summary is a string resource followed by the stored value, so the
 * expected text is built the same way. Each assertion comes straight after commit() with no looper
 * idling, so the summary update and the database work must already be done by the time commit
 * returns.
 */
package jp.or.velrevex.trial.accesslogger;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Settings: summaries follow each change; a new limit starts counting again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Settings settings;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The reset must run before the activity is built, because building it may create the
        // database and purchase helpers that the reset clears.
        TestSupport.reset();
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        // These are the same default preferences the settings screen reads and writes, so an edit
        // here reaches the screen's preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
    }

    /**
     * The argument is a string resource id whose text is the preference key; the summary is
     * converted to a String for the comparison.
     */
    private String summary(int key) {
        return settings.findPreference(settings.getString(key)).getSummary().toString();
    }

    @Test
    public void opensWithTheStoredValuesAndOnlyTheFreeResetChoice() {
        // With no limit stored, the summary ends in the no_alert text instead of a size.
        assertEquals(settings.getString(R.string.set_label) + settings.getString(R.string.no_alert), summary(R.string.limit));
        assertEquals(settings.getString(R.string.reset_summary) + settings.getString(R.string.item2), summary(R.string.reset));
        assertEquals(settings.getString(R.string.exclude_start_summary) + "00:00", summary(R.string.time1));
        // In this test nothing has been bought, and the reset list is expected to hold a single
        // entry.
        assertEquals(1, ((android.preference.ListPreference) settings.findPreference(settings.getString(R.string.reset)))
                .getEntries().length);
    }

    @Test
    public void aNewLimitClearsAlertsAndRecordsAnInitSample() {
        // One Alert row and one Init row are stored before the limit changes, so the test can see
        // what the change removes and adds.
        TestSupport.insert(0, "Alert", 0, null, 0, 0, 0, 0);
        TestSupport.insert(1000, "Init", 0, null, 0, 0, 0, 0);
        prefs.edit().putString(settings.getString(R.string.limit), "500").commit();

        assertEquals(settings.getString(R.string.set_label) + "500MB", summary(R.string.limit));
        assertEquals(0, TestSupport.count("Alert"));
        // An Init row already existed, yet the count is 1, so the change leaves exactly one Init
        // row rather than adding a second.
        assertEquals(1, TestSupport.count("Init"));
    }

    @Test
    public void pickedTimesAndMethodsShowInTheSummaries() {
        // The value "7:5" is stored without padding; the summary is expected to pad both fields
        // and show "07:05".
        prefs.edit().putString(settings.getString(R.string.time1), "7:5").commit();
        prefs.edit().putString(settings.getString(R.string.time2), "22:30").commit();
        prefs.edit().putString(settings.getString(R.string.emethod), settings.getString(R.string.method_value4)).commit();
        // The stored value "3" is expected to show the label of item4.
        prefs.edit().putString(settings.getString(R.string.reset), "3").commit();

        assertEquals(settings.getString(R.string.exclude_start_summary) + "07:05", summary(R.string.time1));
        assertEquals(settings.getString(R.string.exclude_end_summary) + "22:30", summary(R.string.time2));
        assertEquals(settings.getString(R.string.method_body) + settings.getString(R.string.method_item4), summary(R.string.emethod));
        assertEquals(settings.getString(R.string.reset_summary) + settings.getString(R.string.item4), summary(R.string.reset));
    }
}
