/*
 * Negative-button handler for the purchase confirmation dialog; it does nothing itself, so the
 * dialog's own dismissal on a button press is the only effect.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.content.DialogInterface;

final class PurchaseCancelListener implements DialogInterface.OnClickListener
{
    final PurchaseItemClickListener parent;

    PurchaseCancelListener(PurchaseItemClickListener listener)
    {
        this.parent = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
