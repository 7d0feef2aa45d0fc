/*
 * Static helpers for the access logger's screens and schedulers: they parse "hh:mm" strings,
 * format packet and byte counts for display, and map a style index to a button drawable and text
 * colour. They also switch airplane mode and mobile data, and read traffic totals. setAirplaneMode
 * and getTrafficTotals both reach the database through the shared static dbHelper, which each call
 * reassigns from AccessLogDatabase.getInstance before use. When called with type 1,
 * setAirplaneMode applies the change only inside the stored restriction window. Outside that
 * window it reschedules an alarm instead.
 */
package jp.or.velrevex.trial.accesslogger.utils;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.TimeZone;

import jp.or.velrevex.trial.accesslogger.AlarmActions;
import jp.or.velrevex.trial.accesslogger.AlarmScheduler;
import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;
import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.Settings;

public final class NetworkUtils {
    /**
     * Holds whichever database instance the last call fetched; callers never set it directly.
     */
    private static AccessLogDatabase dbHelper;

    /**
     * 時をパース
     * @param value hh:mm形式の文字列
     * @return 時
     */
    public static int parseHour(String value) {
        // "12:30" gives 12; a string without a colon parses as a whole, and non-digits throw
        // NumberFormatException.
        String[] data = value.split(":");

        return Integer.parseInt(data[0]);
    }

    /**
     * パケット数を3桁区切り文字列にする
     * @return 3桁区切り文字列
     */
    public static String formatPacketCount(Context context, Long count) {
        String value = Long.toString(count);
        int len = value.length();

        // Counts of 4 to 9 characters put the label on a new line, e.g. 12345 gives "12,345" then
        // a newline and the label; shorter or longer counts use a space. The "," flag inserts
        // thousands separators.
        if (len >= 4 && len <= 9) {
            return String.format("%1$,3d", count) + "\n" + context.getString(R.string.packet_label);
        } else {
            return String.format("%1$,3d", count) + " " + context.getString(R.string.packet_label);
        }
    }

    public static String formatBytes(Long bytes) {
        String value = Long.toString(bytes);
        int len = value.length();
        String name = "";

        // 4桁以下はそのまま、5桁以上はKB/MB/GBにする
        if (len <= 4) {
            name = value + " B";
        } else if (len >= 5 && len <= 7) {
            // Units are decimal (powers of 1000) and are chosen by digit count, not by value, so
            // 99999 becomes 99999/1000 = 99.999, rounded HALF_UP to one place, giving "100.0KB".
            // Note "KB" has no leading space while " B" does.
            BigDecimal bd = new BigDecimal(Long.parseLong(value));
            BigDecimal divisor = new BigDecimal(1000);

            bd = bd.divide(divisor, 1, RoundingMode.HALF_UP);
            name = bd + "KB";
        } else if (len >= 8 && len <= 10) {
            BigDecimal bd = new BigDecimal(Long.parseLong(value));
            BigDecimal divisor = new BigDecimal(1000000);

            // For example 123456789 (9 digits) gives 123.456789, then "123.5MB".
            bd = bd.divide(divisor, 1, RoundingMode.HALF_UP);
            name = bd + "MB";
        } else if (len >= 11) {
            BigDecimal bd = new BigDecimal(Long.parseLong(value));
            BigDecimal divisor = new BigDecimal(1000000000);

            bd = bd.divide(divisor, 1, RoundingMode.HALF_UP);
            name = bd + "GB";
        }

        return name;
    }

    public static void setAirplaneMode(Context context, int state, int type) {
        boolean isApply = true;

        // Only type 1 consults the restriction window; any other type applies the state at once.
        if (type == 1) {
            dbHelper = AccessLogDatabase.getInstance(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The layout is mode, start hour, start minute, end hour, end minute; mode is 1-based
            // because it indexes startActions as mode - 1.
            int[] data = AccessLogDatabase.getRestrictSettings(db);
            int mode = data[0];
            int startHour = data[1];
            int startMinute = data[2];
            int endHour = data[3];
            int endMinute = data[4];

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            Calendar now = Calendar.getInstance();

            start.set(Calendar.HOUR_OF_DAY, startHour);
            start.set(Calendar.MINUTE, startMinute);
            start.set(Calendar.SECOND, 0);
            end.set(Calendar.HOUR_OF_DAY, endHour);
            end.set(Calendar.MINUTE, endMinute);
            // End seconds set to 59 make the end minute inclusive, so a window ending at 06:00
            // still covers 06:00:30.
            end.set(Calendar.SECOND, 59);

            // タイムゾーン指定
            if (Settings.getTimezone(context)) {
                String region = Settings.getRegion(context);

                start.setTimeZone(TimeZone.getTimeZone(region));
                end.setTimeZone(TimeZone.getTimeZone(region));
                now.setTimeZone(TimeZone.getTimeZone(region));
            }

            // A window that crosses midnight began the day before its end. Once today's end has
            // passed, now falls before tomorrow's start.
            if (end.before(start)) {
                start.add(Calendar.DAY_OF_MONTH, -1);
            }
            if (now.after(end)) {
                // 終了時刻を過ぎていれば翌日の時間帯にする
                start.add(Calendar.DAY_OF_MONTH, 1);
                end.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Worked example for a window from 22:00 to 06:00. At 23:00 the start first moves to
            // yesterday 22:00; now is after today's 06:00, so both move forward a day, giving
            // today 22:00 to tomorrow 06:00, and the change applies. At 03:00 the window is
            // yesterday 22:00 to today 06:00, so it also applies.
            if (now.compareTo(start) >= 0  && now.compareTo(end) <= 0) {
                // 時間内なら適用する
                isApply = true;
            } else {
                // 時間外なら開始時刻にアラーム設定
                isApply = false;

                AlarmScheduler scheduler = new AlarmScheduler(context);
                // Existing alarms are cleared first so only the one for the next window start
                // remains pending.
                scheduler.cancelAll();
                scheduler.setAlarm(AlarmActions.startActions[mode - 1], startHour, startMinute);
            }
        }

        if (isApply) {
            // The new value is written to the setting first and then announced with an
            // ACTION_AIRPLANE_MODE_CHANGED broadcast. From API 17 the setting is a global one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                android.provider.Settings.System.putInt(context.getContentResolver(),
                        android.provider.Settings.System.AIRPLANE_MODE_ON, state);
            } else {
                android.provider.Settings.Global.putInt(context.getContentResolver(),
                        android.provider.Settings.Global.AIRPLANE_MODE_ON, state);
            }
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            // The extra is true only for state 1; every other value announces off.
            intent.putExtra("state", state == 1);
            context.sendBroadcast(intent);
        }
    }

    public static void setMobileDataEnabled(Context context, boolean enable) {
        // A missing "mobile_data" setting counts as enabled; nothing happens when the current
        // state already equals the requested one.
        int status = android.provider.Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1);
        boolean isEnabled = (status == 1);

        if (isEnabled != enable) {
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> manageClass;

            try {
                manageClass = Class.forName(manager.getClass().getName());
            } catch (ClassNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.fail_off), Toast.LENGTH_SHORT).show();

                return;
            }

            try {
                Method method = null;
                // getDeclaredMethods sees only methods declared on the manager's runtime class
                // itself, not inherited ones, and the first name containing "setMobileDataEnabled"
                // is used.
                Method[] methods = manageClass.getDeclaredMethods();

                for (Method m : methods) {
                    if (m.getName().contains("setMobileDataEnabled")) {
                        method = m;
                        break;
                    }
                }

                // When no such method exists, the call does nothing and shows no message.
                if (null != method) {
                    method.invoke(manager, enable);
                }
            } catch (SecurityException | InvocationTargetException | IllegalAccessException e) {
                // Reflection failures are reported with the same fail_off toast as a missing
                // class.
                Toast.makeText(context, context.getString(R.string.fail_off), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * スタイル対応の各種リソースを返す
     * @param context コンテキスト
     * @param style 種別
     * @return 0: ボタン背景
     *              1: 文字色
     */
    public static int[] getStyleResources(Context context, int style) {
        int[] res = new int[2];

        // Defaults to the blue button and color03; any style outside 0 to 9 returns these
        // defaults, while style 0 keeps the blue button but uses color01.
        int btn = R.drawable.b_blue;
        int txt = ContextCompat.getColor(context, R.color.color03);

        switch (style) {
            case 0:
                txt = ContextCompat.getColor(context, R.color.color01);

                break;
            case 1:
                btn = R.drawable.b_green;
                txt = ContextCompat.getColor(context, R.color.color02);

                break;
            case 2:
                btn = R.drawable.b_red;
                txt = ContextCompat.getColor(context, R.color.color03);

                break;
            case 3:
                btn = R.drawable.b_pink;
                txt = ContextCompat.getColor(context, R.color.color04);

                break;
            case 4:
                btn = R.drawable.b_white;
                txt = ContextCompat.getColor(context, R.color.color05);

                break;

            case 5:
                btn = R.drawable.pa_black;
                txt = ContextCompat.getColor(context, R.color.color03);

                break;

            case 6:
                btn = R.drawable.pa_white;
                txt = ContextCompat.getColor(context, R.color.color05);

                break;

            case 7:
                btn = R.drawable.pb_black;
                txt = ContextCompat.getColor(context, R.color.color03);

                break;

            case 8:
                btn = R.drawable.pb_white;
                txt = ContextCompat.getColor(context, R.color.color05);

                break;

            case 9:
                btn = R.drawable.none;
                txt = ContextCompat.getColor(context, R.color.color03);

                break;
        }

        // Slot 0 is a drawable resource id, but slot 1 is an already resolved colour value rather
        // than a resource id.
        res[0] = btn;
        res[1] = txt;

        return res;
    }

    /**
     * 送信/受信バイト数を取得
     * @param context    コンテキスト
     * @param datePrefix 対象日のYYYY-MM-%
     * @return           送信/受信バイト数
     */
    public static long[] getTrafficTotals(Context context, String datePrefix) {
        String type;

        // データ通信のトータルがとれるか／とれない場合のバイト数取得方法
        if (TrafficStats.getMobileRxBytes() == TrafficStats.UNSUPPORTED) {
            type = "Total";
        } else {
            type = "Mobile";
        }

        dbHelper = AccessLogDatabase.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The appended "%" is a wildcard, so every day whose date starts with the given year-month
        // prefix is summed together.
        return AccessLogDatabase.getTrafficPairByTypeAndDate(db, datePrefix + "%", type);
    }

    /**
     * 分をパース
     * @param value hh:mm形式の文字列
     * @return 分
     */
    public static int parseMinute(String value) {
        String[] data = value.split(":");

        // "07:45" gives 45; a value without a colon throws ArrayIndexOutOfBoundsException here.
        return Integer.parseInt(data[1]);
    }
}
