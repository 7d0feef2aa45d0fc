/*
 * Shows the update notice when run, in a MessageDialogFragment built from the update_title and
 * update_label strings, in that order.
 */
package jp.or.velrevex.trial.accesslogger;

import android.support.v4.app.DialogFragment;

import jp.or.velrevex.trial.accesslogger.dialog.MessageDialogFragment;

/**
 * Info: UpdateDialogRunnable
 * <br>
 * 更新ダイアログを表示する。
 */
final class UpdateDialogRunnable implements Runnable {
    final MainActivity activity;

    /**
     * Info: UpdateDialogRunnable (Constructor)
     *
     * @param activity MainActivity
     */
    UpdateDialogRunnable(final MainActivity activity) {

        /*** MainActivity ***/
        this.activity = activity;
    }

    @Override
    public final void run() {

        /* DialogFragment */
        final DialogFragment dialogFragment =
                MessageDialogFragment.newInstance(
                        this.activity.getString(R.string.update_title),
                        this.activity.getString(R.string.update_label));

        // Shown under the same "dialog" tag as the timer error, so running both leaves two
        // fragments with one tag in the fragment manager.
        dialogFragment.show(this.activity.getSupportFragmentManager(), "dialog");
    }
}
