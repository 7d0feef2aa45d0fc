package jp.or.velrevex.trial.accesslogger;

/**
 * Info: PopBackStackRunnable
 * <br>
 * BackStackから画面を戻す。
 */
final class PopBackStackRunnable implements Runnable {
    final MainActivity activity;

    /**
     * Info: PopBackStackRunnable (Constructor)
     * <br>
     *
     * @param activity MainActivity
     */
    PopBackStackRunnable(final MainActivity activity) {

        /*** MainActivity ***/
        this.activity = activity;
    }

    @Override
    public final void run() {

        // popBackStack is queued and runs later; on an empty back stack it does nothing.
        this.activity.getSupportFragmentManager().popBackStack();
    }
}
