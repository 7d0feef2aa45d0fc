/*
 * Closes the share dialog from its close button without viewing or mailing the file.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.view.View;

final class ShareCloseClickListener implements View.OnClickListener {

    final ShareDialogFragment fragment;

    ShareCloseClickListener(ShareDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.dismiss();
    }
}
