/*
 * Forwards CSV export progress to the sum-up fragment's progress dialog and ignores updates when
 * no dialog is set. It sets the value on the calling thread rather than posting to a handler.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

final class SumUpProgressListener implements jp.or.velrevex.trial.accesslogger.loader.CsvExportLoader.ProgressListener
{
    final SumUpFragment sumUpFragment;

    SumUpProgressListener(SumUpFragment fragment)
    {
        this.sumUpFragment = fragment;
    }

    @Override
    public final void onProgress(int progress)
    {
        if (this.sumUpFragment.progressDialog != null)
        {
            this.sumUpFragment.progressDialog.setProgress(progress);
        }
    }
}
