/*
 * Shows the confirmation dialog when run, building a new ConfirmDialogFragment and attaching it to
 * the activity's support fragment manager under the tag "Confirm"; it holds only the activity
 * reference, so each run adds another dialog.
 */
package jp.or.velrevex.trial.accesslogger;

import android.support.v4.app.DialogFragment;

import jp.or.velrevex.trial.accesslogger.dialog.ConfirmDialogFragment;

/**
 * Info: ConfirmDialogRunnable
 * <br>
 * 確認ダイアログを表示する。
 */
final class ConfirmDialogRunnable implements Runnable {
    final MainActivity activity;

    /**
     * Info: ConfirmDialogRunnable (Constructor)
     *
     * @param activity MainActivity
     */
    ConfirmDialogRunnable(final MainActivity activity) {

        /*** MainActivity ***/
        this.activity = activity;
    }

    @Override
    public final void run() {

        /* ConfirmDialogFragment作成・表示 */
        final DialogFragment dialogFragment =
                ConfirmDialogFragment.newInstance();

        dialogFragment.show(this.activity.getSupportFragmentManager(), "Confirm");
    }
}
