/*
 * On click, asks the owning SumUpFragment to open its date picker with 60001; ToDateClickListener
 * does the same with 60002.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.view.View;

final class FromDateClickListener implements View.OnClickListener
{
    final SumUpFragment sumUpFragment;

    FromDateClickListener(SumUpFragment fragment)
    {
        this.sumUpFragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        this.sumUpFragment.showDatePicker(60001);
    }
}
