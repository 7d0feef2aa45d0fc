/*
 * Opens the shared file in another app as text/csv through a view intent. If starting the activity
 * throws, for example when no app accepts the intent, a short toast says so and the app doesn't
 * crash.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import jp.or.velrevex.trial.accesslogger.R;

final class ShareViewClickListener implements View.OnClickListener {

    final ShareDialogFragment fragment;

    ShareViewClickListener(ShareDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(fragment.fileUri, "text/csv");
        try {
            fragment.startActivity(intent);
        }catch (Exception e) {
            Toast.makeText(fragment.getActivity(), fragment.getString(R.string.no_app_label),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
