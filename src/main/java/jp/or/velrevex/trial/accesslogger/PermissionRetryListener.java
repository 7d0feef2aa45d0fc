/*
 * Snackbar retry action: it holds the activity, request code and permission list given when the
 * snackbar is built, and on each click hands the same request code back to
 * MainActivity.requestPermission, so the answer to the retry is matched exactly as the first
 * request was.
 */
package jp.or.velrevex.trial.accesslogger;

import android.view.View;

/**
 * Info: PermissionRetryListener
 * <br><br>
 * This Listener class
 * implements OnClickListener
 * for the retry action of the permission snackbar.
 */
final class PermissionRetryListener implements View.OnClickListener {
    final MainActivity activity;
    /**
     * Passed back unchanged, so each retry uses the request code of the request it repeats.
     */
    final int requestCode;
    final String[] permissions;

    /**
     * Info: Constructor
     */
    PermissionRetryListener(final MainActivity activity, final int requestCode, final String[] permissions) {

        this.activity = activity;
        this.requestCode = requestCode;
        this.permissions = permissions;

    }

    @Override
    public final void onClick(final View v) {

        // Only the first permission is asked for again, so permissions must hold at least one
        // element.
        this.activity.requestPermission(this.requestCode, this.permissions[0]);
    }
}
