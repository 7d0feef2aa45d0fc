/*
 * Dismisses the share dialog when the user taps OK on the snackbar shown for a missing file path.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.view.View;

final class SnackbarActionListener implements View.OnClickListener {

    final ShareDialogFragment fragment;

    SnackbarActionListener(ShareDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.dismiss();
    }
}
