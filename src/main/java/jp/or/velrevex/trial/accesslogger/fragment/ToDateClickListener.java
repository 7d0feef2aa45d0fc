/*
 * On click, asks the owning SumUpFragment to open its date picker with 60002;
 * FromDateClickListener does the same with 60001.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.view.View;

final class ToDateClickListener implements View.OnClickListener
{
    final SumUpFragment sumUpFragment;

    ToDateClickListener(SumUpFragment fragment)
    {
        this.sumUpFragment = fragment;
    }

    @Override
    public final void onClick(View view)
    {
        this.sumUpFragment.showDatePicker(60002);
    }
}
