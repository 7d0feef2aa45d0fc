/*
 * Bridges the cache refresh loader's callbacks to the repair fragment's progress dialog. Phase
 * starts and steps are posted to the fragment's handler as ProgressStartRunnable and
 * ProgressUpdateRunnable, while completion dismisses the dialog directly.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

final class RepairProgressListener implements jp.or.velrevex.trial.accesslogger.loader.CacheRefreshLoader.RefreshCallback
{
    final RepairFragment repairFragment;

    RepairProgressListener(RepairFragment fragment)
    {
        this.repairFragment = fragment;
    }

    @Override
    public final void onComplete()
    {
        if (this.repairFragment.progressDialog != null)
        {
            this.repairFragment.progressDialog.dismiss();
            this.repairFragment.progressDialog = null;
        }
    }

    @Override
    public final void onStep(int progress)
    {
        this.repairFragment.handler.post(new ProgressUpdateRunnable(this, progress));
    }

    @Override
    public final void onPhaseStart(int max, int phase)
    {
        // The current dialog is dismissed and cleared at once. Step updates from the previous
        // phase still waiting in the handler queue then find no dialog and are skipped, instead of
        // moving the old bar.
        if (this.repairFragment.progressDialog != null)
        {
            this.repairFragment.progressDialog.dismiss();
            this.repairFragment.progressDialog = null;
        }
        this.repairFragment.handler.post(new ProgressStartRunnable(this, phase, max));
    }
}
