/*
 * Replaces the repair progress dialog at the start of a phase. RepairProgressListener.onPhaseStart
 * posts it; it picks the phase's label, dismisses any dialog still showing, and shows a fresh
 * horizontal, non-cancelable dialog sized to the phase's step count. ProgressUpdateRunnable then
 * advances that dialog.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.app.ProgressDialog;
import android.view.Window;

import jp.or.velrevex.trial.accesslogger.R;

final class ProgressStartRunnable implements Runnable
{
    final int                   max;
    final RepairProgressListener owner;
    final int                   phase;

    ProgressStartRunnable(RepairProgressListener listener, int phase, int max)
    {
        this.owner = listener;
        this.phase = phase;
        this.max = max;
    }

    @Override
    public final void run()
    {
        String label = "";
        // Phase 0 uses the mobile label and phase 1 the all label; any other phase leaves the
        // label empty in the restore message.
        switch (this.phase)
        {
            case 0:
                label = this.owner.repairFragment.getString(R.string.com_mobile_label);
                break;

            case 1:
                label = this.owner.repairFragment.getString(R.string.com_all_label);
                break;

            default:
                break;
        }
        if (this.owner.repairFragment.progressDialog != null)
        {
            this.owner.repairFragment.progressDialog.dismiss();
        }
        this.owner.repairFragment.progressDialog = new ProgressDialog(this.owner.repairFragment.getActivity());
        this.owner.repairFragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Requested before show, because a window feature must be set before the dialog builds its
        // content.
        this.owner.repairFragment.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.owner.repairFragment.progressDialog.setMax(this.max);
        this.owner.repairFragment.progressDialog.setProgress(0);
        this.owner.repairFragment.progressDialog.setMessage(this.owner.repairFragment.getString(R.string.restore_label, label));
        // Not cancelable, so the back key cannot close it; only the next phase start or onComplete
        // dismisses it.
        this.owner.repairFragment.progressDialog.setCancelable(false);
        this.owner.repairFragment.progressDialog.show();
    }
}
