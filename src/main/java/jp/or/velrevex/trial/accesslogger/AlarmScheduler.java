package jp.or.velrevex.trial.accesslogger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

/**
 * Info: AlarmScheduler
 * <br><br>
 * This class controls accesslog restriction
 * using {@link AlarmManager} class.
 *
 * <br><br>
 * The main purposes of this class are
 * <ul>
 * <li>Set/Cancel alarm for starting/stopping restriction.</li>
 * </ul>
 */
public final class AlarmScheduler {

    /* Context from activity */
    private Context context;

    /**
     * @param context {@link Context} object
     */
    public AlarmScheduler(final Context context) {
        // The context serves both the database lookups and the AlarmManager and PendingIntent
        // calls.
        this.context = context;
    }

    /**
     * Info: createPendingIntent
     * <br><br>
     * This create PendingIntent object
     *
     * @param action : {@link String} action name
     * @param hour : {@link Integer} hour
     * @param minute : {@link Integer} minute
     * @return {@link PendingIntent} object
     */
    private PendingIntent createPendingIntent(final String action,
                                              final int hour,
                                              final int minute) {

        /* AccessLoggerReceiverへのIntent */
        /* putExtra()で値を指定できる */
        final Intent intent = new Intent(this.context, AccessLoggerReceiver.class);
        // hour and min ride along as extras only. PendingIntents are matched by action and
        // component with request code 0, and extras play no part. Each action therefore owns one
        // alarm slot, and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        intent.putExtra("hour", hour);
        intent.putExtra("min", minute);

        /* Set action */
        intent.setAction(action);

        /* Set PendingIntent */
        return PendingIntent.getBroadcast(this.context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Info: scheduleAll
     * <br><br>
     * Set alarms using {@link AlarmManager} class
     * for now.
     */
    public final void scheduleAll() {

        /* AccessLogDatabase */
        final AccessLogDatabase accessLogDb = AccessLogDatabase.getInstance(this.context);
        final SQLiteDatabase accessLogDatabase = accessLogDb.getReadableDatabase();
        final int[] restrictSettings = AccessLogDatabase.getRestrictSettings(accessLogDatabase);

        // Layout: [0] is the mode, 1-based into startActions and endActions; [1],[2] are the start
        // hour and minute; [3],[4] are the end hour and minute. A mode of 0 or less sets no alarm.
        if (restrictSettings[0] > 0) {

            /* Start */
            this.setAlarm(AlarmActions.startActions[restrictSettings[0] - 1],
                    restrictSettings[1], restrictSettings[2]);

            /* end */
            this.setAlarm(AlarmActions.endActions[restrictSettings[0] - 1],
                    restrictSettings[3], restrictSettings[4]);
        }
    }

    /**
     * Info: setAlarm
     * <br><br>
     * <p>
     * AlarmManagerに登録する。
     * 指定時刻を過ぎている場合は翌日に登録する。
     * </p>
     * @param action          : {@link String} action name
     * @param hour            : {@link Integer} hour
     * @param min             : {@link Integer} min
     */
    public final void setAlarm(final String action, final int hour, final int min) {

        /* calendar instance */
        final Calendar calendar = Calendar.getInstance();

        /* 過ぎていたのでその日は鳴らさない */
        if (calendar.get(Calendar.HOUR_OF_DAY) > hour) {

            // The hour has already passed today, so the alarm moves to tomorrow. For example, at
            // 22:30 with hour 7 it fires tomorrow at 07:00.
            calendar.add(Calendar.DATE, 1);

        } else if (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) >= min) {

            // Same hour with the minute reached also moves to tomorrow. At 07:15 with 7:15 it is
            // tomorrow 07:15, so an alarm is never set in the past.
            calendar.add(Calendar.DATE, 1);
        }

        // Hour and minute are set after the day shift, so the shifted date is kept.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);

        /* start / end time */
        if (action.equals(AlarmActions.startActions[0]) || action.equals(AlarmActions.startActions[1])) {

            // Start alarms fire at second 5 and end alarms at second 0. When both share a minute,
            // the end fires before the start. Other actions keep the current seconds.
            calendar.set(Calendar.SECOND, 5);

        } else if (action.equals(AlarmActions.endActions[0]) || action.equals(AlarmActions.endActions[1])) {

            calendar.set(Calendar.SECOND, 0);
        }

        /* AlaramManager instance */
        final AlarmManager alarmMgr = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        /* Pending */
        final PendingIntent pending = this.createPendingIntent(action, hour, min);

        // A one-shot alarm; nothing here sets it again for the next day.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
    }

    /**
     * Info: cancelAll
     * <br><br>
     * Cancel alarm using {@link AlarmManager} class
     * for now.
     */
    public final void cancelAll() {

        /* AccessLogDatabase */
        final AccessLogDatabase accessLogDb = AccessLogDatabase.getInstance(this.context);
        final SQLiteDatabase accessLogDatabase = accessLogDb.getReadableDatabase();
        final int[] restrictSettings = AccessLogDatabase.getRestrictSettings(accessLogDatabase);

        /* AlaramManager instance */
        final AlarmManager alarmMgr = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        // Both index 0 and 1 are cancelled whatever the stored mode, so an alarm from an earlier
        // mode is cleared too. The hour and minute do not affect matching.
        for (int i = 0; i <= 1; i++) {

            /* PendingIntent作成 */
            final PendingIntent startPending =
                    this.createPendingIntent(AlarmActions.startActions[i],
                            restrictSettings[1], restrictSettings[2]);
            final PendingIntent endPending =
                    this.createPendingIntent(AlarmActions.endActions[i],
                            restrictSettings[3], restrictSettings[4]);

            /* Cancel */
            alarmMgr.cancel(startPending);
            // Cancelling a slot that has no alarm does nothing.
            alarmMgr.cancel(endPending);
        }
    }

    /**
     * Info: startPeriodicSync (Period sync)
     * <br><br>
     * 15分ごとにデータ取得処理を開始する。
     * <br>
     */
    public final void startPeriodicSync() {

        /* AccessLoggerReceiverへのIntent */
        final Intent intent = new Intent(this.context, AccessLoggerReceiver.class);
        // The same action and request code as cancelPeriodicSync, so the cancel matches. Calling
        // this again replaces the repeating alarm, not a second one. The first trigger is 5 ms
        // from now and inexact, so the system may batch it.
        intent.setAction("jp.or.velrevex.trial.accesslogger.action.getData");

        /* PendingAction作成 */
        final PendingIntent periodSync =
                PendingIntent.getBroadcast
                        (this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        /* AlaramManager instance */
        final AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        // 間隔は15分で固定
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 5,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                periodSync);
    }

    /**
     * Info: cancelPeriodicSync (Period sync)
     * <br><br>
     * 15分ごとのデータ取得処理をキャンセルする
     * <br>
     */
    public final void cancelPeriodicSync() {

        /* AccessLoggerReceiverへのIntent */
        final Intent intent = new Intent(this.context, AccessLoggerReceiver.class);
        // Must build the same intent as startPeriodicSync (component, action, request code 0), or
        // cancel finds nothing to match.
        intent.setAction("jp.or.velrevex.trial.accesslogger.action.getData");

        /* PendingAction作成 */
        final PendingIntent periodSync =
                PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        /* AlaramManager instance */
        final AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        /* Alarm cancel */
        am.cancel(periodSync);
    }
}
