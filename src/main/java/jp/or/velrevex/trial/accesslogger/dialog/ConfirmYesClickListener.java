/*
 * Handles the yes button of the consent dialog. It records the installed version code in private
 * preferences, takes an initial traffic sample, starts periodic syncing and then dismisses the
 * dialog.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import jp.or.velrevex.trial.accesslogger.AlarmScheduler;
import jp.or.velrevex.trial.accesslogger.TrafficMonitor;

final class ConfirmYesClickListener implements View.OnClickListener {

    final ConfirmDialogFragment fragment;

    ConfirmYesClickListener(ConfirmDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // If the package lookup fails, no version is stored, but the sample, the scheduling and
        // the dismissal below still run.
        try {
            PackageManager pm = fragment.getActivity().getPackageManager();
            PackageInfo pi;
            pi = pm.getPackageInfo(fragment.getActivity().getPackageName(), PackageManager.GET_META_DATA);
            SharedPreferences pref = fragment.getActivity().getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = pref.edit();
            e.putInt("version", pi.versionCode);
            // apply queues the write in the background, so the click handler doesn't wait for the
            // disk.
            e.apply();
        } catch (PackageManager.NameNotFoundException ignored){}
        TrafficMonitor monitor = new TrafficMonitor(fragment.getActivity());
        monitor.recordSample("Init");
        monitor.collectSample();
        AlarmScheduler scheduler = new AlarmScheduler(fragment.getActivity());
        scheduler.startPeriodicSync();
        fragment.dismiss();
    }
}
