/*
 * Posted by RepairProgressListener.onStep to move the current repair dialog's bar to a given
 * value. When no dialog is set, as after onComplete, the step is dropped.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

final class ProgressUpdateRunnable implements Runnable
{
    final int                   progress;
    final RepairProgressListener owner;

    ProgressUpdateRunnable(RepairProgressListener listener, int progress)
    {
        this.owner = listener;
        this.progress = progress;
    }

    @Override
    public final void run()
    {
        if (this.owner.repairFragment.progressDialog != null)
        {
            this.owner.repairFragment.progressDialog.setProgress(this.progress);
        }
    }
}
