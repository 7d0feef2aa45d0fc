/*
 * Handles the no button of the consent dialog by finishing the whole host activity, not just
 * closing the dialog.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.view.View;

final class ConfirmNoClickListener implements View.OnClickListener {

    final ConfirmDialogFragment fragment;

    ConfirmNoClickListener(ConfirmDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.getActivity().finish();
    }

}
