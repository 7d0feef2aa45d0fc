/*
 * Start button handler for the repair screen that passes every click to
 * RepairFragment.startRepair.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.view.View;

final class RepairStartListener implements View.OnClickListener
{
    final RepairFragment repairFragment;

    RepairStartListener(RepairFragment fragment)
    {
        this.repairFragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        this.repairFragment.startRepair();
    }
}
