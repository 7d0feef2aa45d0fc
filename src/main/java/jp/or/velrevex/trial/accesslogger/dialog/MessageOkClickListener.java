/*
 * Closes the message dialog when its OK button is tapped; nothing else is done with the click.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.view.View;

final class MessageOkClickListener implements View.OnClickListener {

    final MessageDialogFragment fragment;

    MessageOkClickListener(MessageDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.dismiss();
    }

}
