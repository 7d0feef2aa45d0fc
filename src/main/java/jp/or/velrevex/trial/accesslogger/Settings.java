/*
 * A preference screen plus static getters that read each setting from the app's default
 * SharedPreferences. A getter returns its fallback when the key has never been saved, and
 * TrafficMonitor reads its alert, reset, time zone and quiet-window settings through these
 * getters. onCreate builds the screen from the settings resource, checks PurchaseDb to decide
 * which reset periods are offered, and writes each summary. onResume and onPause register and
 * unregister this activity as the change listener. onSharedPreferenceChanged then rebuilds the
 * summary of the changed item, and a new limit also restarts counting in AccessLogDatabase.
 */
package jp.or.velrevex.trial.accesslogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;

import java.util.ArrayList;
import java.util.List;

import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;
import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;

/** 設定画面（アプリ内設定共通） */
public class Settings
    extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Set in onCreate from the purchase database. These flags decide which extra reset-period
     * entries the reset list offers.
     */
    private boolean hasOption1 = false;
    private boolean hasOption2 = false;

    /**
     * 上限通知の値を取得する。
     * 
     * @param applicationContext アプリケーションコンテキスト
     * @return 上限通知の値
     */
    public static String getLimit(final Context applicationContext)
    {
        // Each getter here looks up the key from a string resource. The limit is kept as text from
        // an EditTextPreference, and checkLimit skips all alerting when it is "0" or empty.
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getString(
                applicationContext.getString(R.string.limit), "0");
    }

    /**
     * Defaults to true. When enabled, checkLimit sends a pre-alert once usage reaches 80% of the
     * limit.
     */
    public static boolean getPrealarm(final Context applicationContext)
    {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getBoolean(
                applicationContext.getString(R.string.prealarm), true);
    }

    /**
     * Defaults to false. When true, checkLimit notifies on every check even if an Alert or Pre
     * record already exists for the date.
     */
    public static boolean getSnooze(final Context applicationContext)
    {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getBoolean(
                applicationContext.getString(R.string.snooze), false);
    }

    public static String getReset(final Context applicationContext)
    {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // checkLimit treats "2" and "3" as day counts and reset_entry1 as a month period. Any
        // other value counts by the full date.
        return sharedPref.getString(
                applicationContext.getString(R.string.reset), "daily");
    }

    /**
     * When true, TrafficMonitor formats its dates in the zone named by getRegion instead of the
     * device's default zone.
     */
    public static boolean getTimezone(final Context applicationContext)
    {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getBoolean(
                applicationContext.getString(R.string.timezone), false);
    }

    /**
     * A TimeZone ID passed to TimeZone.getTimeZone whenever getTimezone is true.
     */
    public static String getRegion(final Context applicationContext)
    {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getString(
                applicationContext.getString(R.string.region), "Etc/Greenwich");
    }

    /**
     * checkLimit compares this value with "apn" and "airplane" on the first over-limit alert. The
     * default "none" matches neither, so nothing is switched off.
     */
    public static String getDataoff(final Context applicationContext)
    {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getString(
                applicationContext.getString(R.string.dataoff), "none");
    }

    /**
     * Turns on the quiet window between time1 and time2. Inside that window, showNotification uses
     * getEmethod instead of getMethod.
     */
    public static boolean getExclude(final Context applicationContext)
    {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getBoolean(
                applicationContext.getString(R.string.exclude), false);
    }

    /**
     * Times are stored as "H:M" text, which TimePickerPreference writes without zero padding.
     * Readers split the text with NetworkUtils.parseHour and parseMinute.
     */
    public static String getTime1(final Context applicationContext)
    {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getString(
                applicationContext.getString(R.string.time1), "00:00");
    }

    public static String getTime2(final Context applicationContext)
    {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getString(
                applicationContext.getString(R.string.time2), "00:00");
    }

    /**
     * showNotification only looks for method_value2 (vibrate only) and method_value4 (sound only).
     * Any other value, including the "m0" default, keeps all notification defaults.
     */
    public static String getMethod(final Context applicationContext)
    {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getString(
                applicationContext.getString(R.string.method), "m0");
    }

    public static String getEmethod(final Context applicationContext)
    {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sharedPref.getString(
                applicationContext.getString(R.string.emethod), "m0");
    }

    /**
     * Builds the screen and fills every summary from the stored values, because the change
     * listener only fires for later edits.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // settings.xml を元に設定項目のViewを構築する
        addPreferencesFromResource(R.xml.settings);

        // Purchases are read before the reset list is built, because they decide which entries it
        // offers.
        SQLiteDatabase database =
                PurchaseDb.getInstance(this).getReadableDatabase();
        hasOption1 = PurchaseDb.isPurchased(database, "trial_option_001");
        hasOption2 = PurchaseDb.isPurchased(database, "trial_option_002");

        // Edittext Preference の初期値をSummaryに反映させる
        EditTextPreference limitPref = (EditTextPreference)
        getPreferenceScreen().findPreference(getString(R.string.limit));
        // Restricts the limit field to a numeric keyboard, so the stored text can be fed to
        // Long.parseLong in checkLimit.
        limitPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        String limitStr = getString(R.string.set_label);
        String currentLimit = limitPref.getText();
        // A limit of "0" shows the "no alert" label. Any other value gets an MB suffix, so "500"
        // becomes set_label followed by "500MB".
        if (currentLimit.equals("0"))
        {
            // 上限が0の場合はアラートなしと表示する
            limitPref.setSummary(limitStr + getString(R.string.no_alert));
        }
        else
        {
            limitPref.setSummary(limitStr + currentLimit + "MB");
        }
        ListPreference listPref = (ListPreference)
        getPreferenceScreen().findPreference(getString(R.string.reset));
        // Entries and entryValues must be built in the same order, because ListPreference pairs
        // them by index. item2/reset_entry2 always comes first, item1/reset_entry1 is added only
        // with option 1, and item3/item4 with reset_entry3/reset_entry4 only with option 2.
        List<CharSequence> entries = new ArrayList<CharSequence>();
        entries.add(getString(R.string.item2));
        if (hasOption1)
        {
            entries.add(getString(R.string.item1));
        }
        if (hasOption2)
        {
            entries.add(getString(R.string.item3));
            entries.add(getString(R.string.item4));
        }
        listPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
        List<CharSequence> entryValues = new ArrayList<CharSequence>();
        entryValues.add(getString(R.string.reset_entry2));
        if (hasOption1)
        {
            entryValues.add(getString(R.string.reset_entry1));
        }
        if (hasOption2)
        {
            entryValues.add(getString(R.string.reset_entry3));
            entryValues.add(getString(R.string.reset_entry4));
        }
        listPref.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
        // The stored value is set first so that getEntry returns the label matching it for the
        // summary.
        listPref.setValue(Settings.getReset(getApplicationContext()));
        listPref.setSummary(getString(R.string.reset_summary) + listPref.getEntry());
        // The listPref variable is reused for the two notification-method lists, and their
        // summaries show each list's current entry label.
        listPref = (ListPreference)
        getPreferenceScreen().findPreference(getString(R.string.method));
        listPref.setSummary(getString(R.string.method_body) + listPref.getEntry());
        listPref = (ListPreference)
        getPreferenceScreen().findPreference(this.getApplicationContext().getString(R.string.emethod));
        listPref.setSummary(this.getApplicationContext().getString(R.string.method_body) + listPref.getEntry());

        TimePickerPreference stime = (TimePickerPreference)
        getPreferenceScreen().findPreference(this.getApplicationContext().getString(R.string.time1));
        TimePickerPreference etime = (TimePickerPreference)
        getPreferenceScreen().findPreference(this.getApplicationContext().getString(R.string.time2));
        // Each stored time is parsed and zero-padded to HH:MM for display, so "7:5" shows as
        // "07:05".
        String stimeStr = Settings.getTime1(getApplicationContext());
        int currentHour = NetworkUtils.parseHour(stimeStr);
        int currentMinute = NetworkUtils.parseMinute(stimeStr);
        stimeStr = Settings.getTime2(getApplicationContext());
        int currentEHour = NetworkUtils.parseHour(stimeStr);
        int currentEMinute = NetworkUtils.parseMinute(stimeStr);
        String fmt1 = this.getApplicationContext().getString(R.string.exclude_start_summary);
        String fmt2 = this.getApplicationContext().getString(R.string.exclude_end_summary);
        // stimeStr is reused here: it first held the raw time and now holds the start summary
        // text.
        stimeStr = fmt1 + String.format("%1$02d", currentHour) + ":" +
        String.format("%1$02d", currentMinute);
        fmt2 += String.format("%1$02d", currentEHour) + ":" +
        String.format("%1$02d", currentEMinute);
        stime.setSummary(stimeStr);
        etime.setSummary(fmt2);
    }

    /** 一時停止メソッド。
     * 設定項目の変更の監視を解除する。
     * @see android.preference.PreferenceActivity#onPause()
    */
    @Override
    protected void onPause()
    {
        // Unregistering here, paired with the registration in onResume, keeps the listener active
        // only while the screen is in the foreground.
        super.onPause();
        // 設定項目の変更の監視を解除
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
    }

    /** 再開メソッド。
     * 設定項目の変更を監視する設定をする。
     * @see android.preference.PreferenceActivity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // 設定項目に変更があったことを監視する設定をする
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
    }

    /** 設定項目の変更通知を受け取るメソッド。
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener
     * @param sharedPreferences 設定項目の値
     * @param key 設定項目のキー
     */
    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences, final String key)
    {
        // 上限通知・アラームの種類・自動停止について
        if (getString(R.string.limit).equals(key))
        {
            String limitStr = getString(R.string.set_label);
            // The "00000000" fallback only applies if the key is absent. It never equals "0", so
            // it would show with an MB suffix.
            String currentLimit = sharedPreferences.getString(key, "00000000");
            // As in onCreate, a limit of 0 shows as no alert.
            limitStr = currentLimit.equals("0") ? limitStr + getString(R.string.no_alert)
                    : limitStr + currentLimit + "MB";
            Preference limitPref = findPreference(key);
            limitPref.setSummary(limitStr);
            // Saving a new limit restarts the count. Deleting Alert records lets both the
            // over-limit and pre-alert checks fire again, and the Init records are cleared.
            // recordSample then stores a fresh "Init" baseline, which checkLimit uses to sum only
            // traffic logged after it.
            SQLiteDatabase database = AccessLogDatabase.getInstance(this)
                    .getWritableDatabase();
            AccessLogDatabase.deleteAlerts(database);
            AccessLogDatabase.deleteInitRecords(database);
            TrafficMonitor monitor = new TrafficMonitor(this);
            monitor.recordSample("Init");
        }
        else if (getString(R.string.reset).equals(key))
        {
            // The stored value is mapped back to its label by comparing it with each reset_entry
            // string. A value that matches none leaves only the summary prefix.
            String summaryStr = getString(R.string.reset_summary);
            String resetSummary = sharedPreferences.getString(key, "daily");
            if (resetSummary.equals(getString(R.string.reset_entry1)))
            {
                summaryStr += getString(R.string.item1);
            }
            else if (resetSummary.equals(getString(R.string.reset_entry2)))
            {
                summaryStr += getString(R.string.item2);
            }
            else if (resetSummary.equals(getString(R.string.reset_entry3)))
            {
                summaryStr += getString(R.string.item3);
            }
            else if (resetSummary.equals(getString(R.string.reset_entry4)))
            {
                summaryStr += getString(R.string.item4);
            }
            Preference resetPref = findPreference(key);
            resetPref.setSummary(summaryStr);
        }
        // 使用停止期間について
        else if (getString(R.string.time1).equals(key))
        {
            // Same formatting as onCreate: the saved "H:M" text is re-padded, so "9:0" displays as
            // "09:00".
            String stimeStr = sharedPreferences.getString(key, "00:00");
            int currentHour = NetworkUtils.parseHour(stimeStr);
            int currentMinute = NetworkUtils.parseMinute(stimeStr);
            stimeStr = getString(R.string.exclude_start_summary);
            stimeStr = stimeStr + String.format("%1$02d", currentHour) + ":" +
                    String.format("%1$02d", currentMinute);
            Preference timePref = findPreference(key);
            timePref.setSummary(stimeStr);
        }
        else if (getString(R.string.time2).equals(key))
        {
            String etimeStr = sharedPreferences.getString(key, "00:00");
            int currentEHour = NetworkUtils.parseHour(etimeStr);
            int currentEMinute = NetworkUtils.parseMinute(etimeStr);
            etimeStr = getString(R.string.exclude_end_summary);
            etimeStr = etimeStr + String.format("%1$02d", currentEHour) + ":" +
                    String.format("%1$02d", currentEMinute);
            Preference timePref = findPreference(key);
            timePref.setSummary(etimeStr);
        }
        else if (getString(R.string.method).equals(key))
        {
            // The stored method value is compared with the four method_value strings to pick its
            // label. An unmatched value, such as the "m0" default, shows only method_body.
            String summaryStr = this.getApplicationContext().getString(R.string.method_body);
            String methodSummary = sharedPreferences.getString(key, "m0");
            if (methodSummary.equals(getString(R.string.method_value1)))
            {
                summaryStr += getString(R.string.method_item1);
            }
            else if (methodSummary.equals(getString(R.string.method_value2)))
            {
                summaryStr += getString(R.string.method_item2);
            }
            else if (methodSummary.equals(getString(R.string.method_value3)))
            {
                summaryStr += getString(R.string.method_item3);
            }
            else if (methodSummary.equals(getString(R.string.method_value4)))
            {
                summaryStr += getString(R.string.method_item4);
            }
            Preference methodPref = findPreference(key);
            methodPref.setSummary(summaryStr);
        }
        else if (getString(R.string.emethod).equals(key))
        {
            // Same mapping as the method branch, applied to the quiet-window notification method.
            String summaryStr = this.getApplicationContext().getString(R.string.method_body);
            String methodSummary = sharedPreferences.getString(key, "m0");
            if (methodSummary.equals(getString(R.string.method_value1)))
            {
                summaryStr += getString(R.string.method_item1);
            }
            else if (methodSummary.equals(getString(R.string.method_value2)))
            {
                summaryStr += getString(R.string.method_item2);
            }
            else if (methodSummary.equals(getString(R.string.method_value3)))
            {
                summaryStr += getString(R.string.method_item3);
            }
            else if (methodSummary.equals(getString(R.string.method_value4)))
            {
                summaryStr += getString(R.string.method_item4);
            }
            Preference methodPref = findPreference(key);
            methodPref.setSummary(summaryStr);
        }
    }
}
