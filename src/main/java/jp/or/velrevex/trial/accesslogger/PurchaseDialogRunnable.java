/*
 * Shows the purchase prompt for option item 001 when run. The message is the purchase_announce
 * string with the option_item001 name filled in, paired with purchase_label, in a
 * MessageDialogFragment tagged "Purchase".
 */
package jp.or.velrevex.trial.accesslogger;

import android.support.v4.app.DialogFragment;

import jp.or.velrevex.trial.accesslogger.dialog.MessageDialogFragment;

/**
 * Info: PurchaseDialogRunnable
 * <br>
 * 購入案内ダイアログを表示する。
 */
final class PurchaseDialogRunnable implements Runnable {
    final MainActivity activity;

    /**
     * Info: PurchaseDialogRunnable (Constructor)
     * <br>
     *
     * @param activity MainActivity
     */
    PurchaseDialogRunnable(final MainActivity activity) {

        /*** MainActivity ***/
        this.activity = activity;
    }

    @Override
    public final void run() {

        /* DialogFragment */
        final DialogFragment dialogFragment =
                MessageDialogFragment.newInstance(
                        this.activity.getString(R.string.purchase_announce, this.activity.getString(R.string.option_item001)),
                        this.activity.getString(R.string.purchase_label));

        // DrawerItemListener shows the same kind of dialog under the same tag, with option_item004
        // in its message instead.
        dialogFragment.show(this.activity.getSupportFragmentManager(), "Purchase");
    }
}
