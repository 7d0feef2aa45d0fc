/*
 * Share-by-app action of the share dialog: on click it builds a send intent that carries the
 * fragment's fileUri as its stream and starts it from that fragment.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import jp.or.velrevex.trial.accesslogger.R;

final class ShareMailClickListener implements View.OnClickListener {

    final ShareDialogFragment fragment;

    ShareMailClickListener(ShareDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The exported CSV travels as an attachment.
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_STREAM, fragment.fileUri);
        // Any exception from startActivity, such as ActivityNotFoundException when no app accepts
        // the intent, is caught, and the no-app toast is shown instead of a crash.
        try {
            fragment.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.no_app_label),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
