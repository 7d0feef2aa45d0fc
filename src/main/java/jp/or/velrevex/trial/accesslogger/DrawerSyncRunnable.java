package jp.or.velrevex.trial.accesslogger;

/**
 * Info: DrawerSyncRunnable
 * <br>
 * ドロワートグルの状態を同期する。
 */
final class DrawerSyncRunnable implements Runnable {
    final MainActivity activity;

    /**
     * Info: DrawerSyncRunnable (Constructor)
     * <br>
     *
     * @param activity MainActivity
     */
    DrawerSyncRunnable(final MainActivity activity) {

        /*** MainActivity ***/
        this.activity = activity;
    }

    /**
     * drawerToggle is read at run time, so it must be assigned before this runnable runs.
     */
    @Override
    public final void run() {

        /* アニメーションの状態を反映 */
        this.activity.drawerToggle.syncState();
    }
}
