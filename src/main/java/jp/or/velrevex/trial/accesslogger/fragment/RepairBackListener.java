/*
 * Back button handler for the repair screen: pops the activity's support fragment back stack,
 * returning to the entry shown before it.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.view.View;

final class RepairBackListener implements View.OnClickListener
{
    final RepairFragment repairFragment;

    RepairBackListener(RepairFragment fragment)
    {
        this.repairFragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        this.repairFragment.getActivity().getSupportFragmentManager().popBackStack();
    }
}
