/*
 * Each start command builds a new TrafficMonitor and collects its sample synchronously, on the
 * main thread, before the service stops itself.
 */
package jp.or.velrevex.trial.accesslogger.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.or.velrevex.trial.accesslogger.TrafficMonitor;

/**
 * Takes one traffic sample each time it is started, then stops.
 */
public class GetDataService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new TrafficMonitor(this).collectSample();
        // Stopping by startId keeps the service alive when a newer start request is already
        // waiting.
        stopSelf(startId);
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
