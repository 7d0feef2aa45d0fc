/*
 * Shows the timer error message when run, in a MessageDialogFragment built from the timer_error
 * text and the timer_error_title string.
 */
package jp.or.velrevex.trial.accesslogger;

import android.support.v4.app.DialogFragment;

import jp.or.velrevex.trial.accesslogger.dialog.MessageDialogFragment;

/**
 * Info: TimerErrorRunnable
 * <br>
 * Timerエラーのダイアログを表示する。
 */
final class TimerErrorRunnable implements Runnable {
    final MainActivity activity;

    /**
     * Info: TimerErrorRunnable (Constructor)
     *
     * @param activity MainActivity
     */
    TimerErrorRunnable(final MainActivity activity) {

        /*** MainActivity ***/
        this.activity = activity;
    }

    @Override
    public final void run() {

        final DialogFragment dialogFragment =
                MessageDialogFragment.newInstance(
                        this.activity.getString(R.string.timer_error),
                        this.activity.getString(R.string.timer_error_title));

        // The tag "dialog" is shared with UpdateDialogRunnable, so a lookup by tag in the fragment
        // manager cannot tell these two dialogs apart.
        dialogFragment.show(this.activity.getSupportFragmentManager(), "dialog");
    }
}
