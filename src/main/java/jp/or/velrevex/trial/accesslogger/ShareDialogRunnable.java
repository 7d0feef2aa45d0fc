/*
 * Shows the share dialog for a given path when run, passing the path to ShareDialogFragment
 * through its argument Bundle rather than a constructor.
 */
package jp.or.velrevex.trial.accesslogger;

import android.os.Bundle;

import jp.or.velrevex.trial.accesslogger.dialog.ShareDialogFragment;

/**
 * Info: ShareDialogRunnable
 * <br>
 * 共有ダイアログを表示する。
 */
final class ShareDialogRunnable implements Runnable {
    final MainActivity activity;
    final String path;

    /**
     * Info: ShareDialogRunnable (Constructor)
     * <br>
     *
     * @param activity MainActivity
     * @param path     String
     */
    ShareDialogRunnable(final MainActivity activity, final String path) {

        /*** MainActivity ***/
        this.activity = activity;

        /*** path ***/
        this.path = path;
    }

    @Override
    public final void run() {

        /* DialogFragment作成・表示 */
        final Bundle bundle = new Bundle();
        // The key "path" must match the one the fragment reads from its arguments. The path is not
        // checked here, so a null reaches the fragment as it is.
        bundle.putString("path", this.path);

        final ShareDialogFragment dialogFragment =
                ShareDialogFragment.newInstance();
        dialogFragment.setArguments(bundle);

        dialogFragment.show(this.activity.getSupportFragmentManager(), "Share");
    }
}
