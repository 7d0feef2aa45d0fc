/*
 * Reacts to system and app broadcasts by starting GetDataService, scheduling alarms or switching
 * network state. On boot the periodic sync and all alarms are set up; after an app update or a
 * clock or timezone change they are cancelled and set up again. Timed start and end alarms switch
 * mobile data or airplane mode and then set themselves again from the hour and min extras. A new
 * AlarmScheduler is built for each broadcast, so no scheduler state carries between calls.
 */
package jp.or.velrevex.trial.accesslogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;

import jp.or.velrevex.trial.accesslogger.service.GetDataService;
import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;

public class AccessLoggerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        String action = pIntent.getAction();
        AlarmScheduler scheduler = new AlarmScheduler(pContext);

        // Boot clears earlier alarms, so both the sync and the timed alarms must be set up again
        // here.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            scheduler.startPeriodicSync();
            scheduler.scheduleAll();
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            pContext.startService(new Intent(pContext, GetDataService.class));
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
        {
            WifiManager wifiMgr = (WifiManager) pContext.getSystemService(Context.WIFI_SERVICE);
            // Starts the service only while Wi-Fi is turning on or off, not once it has settled
            // into either state.
            if ((wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLING) || (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_DISABLING))
            {
                pContext.startService(new Intent(pContext, GetDataService.class));
            }
        }
        else if (action.equals("jp.or.velrevex.trial.accesslogger.action.getData"))
        {
            pContext.startService(new Intent(pContext, GetDataService.class));
        }
        else if (action.equals(AlarmActions.startActions[0]))
        {
            // The index-0 pair switches mobile data: the start alarm turns it off and the end
            // alarm turns it back on.
            NetworkUtils.setMobileDataEnabled(pContext, false);

            // Sets the next alarm for the same action from the hour and min extras, so the alarm
            // repeats only as long as each delivery runs this call.
            scheduler.setAlarm(pIntent.getAction(),
                    pIntent.getExtras().getInt("hour"),
                    pIntent.getExtras().getInt("min"));
        }
        else if (action.equals(AlarmActions.endActions[0]))
        {
            NetworkUtils.setMobileDataEnabled(pContext, true);

            scheduler.setAlarm(pIntent.getAction(),
                    pIntent.getExtras().getInt("hour"),
                    pIntent.getExtras().getInt("min"));
        }
        else if (action.equals(AlarmActions.startActions[1])) {
            // On API 17 the airplane mode branch does nothing at all, including not setting its
            // next alarm, so that alarm stops repeating there.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1) {
                NetworkUtils.setAirplaneMode(pContext, 1, 1);

                scheduler.setAlarm(pIntent.getAction(),
                        pIntent.getExtras().getInt("hour"),
                        pIntent.getExtras().getInt("min"));
            }
        } else if (action.equals(AlarmActions.endActions[1])) {
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1) {
                NetworkUtils.setAirplaneMode(pContext, 0, 1);
                scheduler.setAlarm(pIntent.getAction(),
                        pIntent.getExtras().getInt("hour"),
                        pIntent.getExtras().getInt("min"));
            }
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // The data URI of this broadcast names the package that was updated; only this app's
            // own updates trigger a reschedule.
            String packageName = pIntent.getData().toString();
            if (packageName.contains("jp.or.velrevex.trial.accesslogger")) {
                scheduler.cancelPeriodicSync();
                scheduler.cancelAll();

                scheduler.startPeriodicSync();
                scheduler.scheduleAll();
            }
        } else if ((Intent.ACTION_TIME_CHANGED.equals(action)) ||
                (Intent.ACTION_TIMEZONE_CHANGED.equals(action))) {
            // Cancelling first keeps old alarms, timed against the previous clock, from remaining
            // next to the newly set ones.
            scheduler.cancelPeriodicSync();
            scheduler.cancelAll();

            scheduler.startPeriodicSync();
            scheduler.scheduleAll();
        }
    }

}
