/*
 * Positive-button handler for the purchase confirmation dialog. It starts the in-app purchase flow
 * for the option at the tapped list position, and the outcome goes to the fragment's
 * billingCallback.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.content.DialogInterface;

import jp.or.velrevex.trial.accesslogger.purchase.TrialOption;

final class PurchaseConfirmListener implements DialogInterface.OnClickListener
{
    final PurchaseItemClickListener parent;
    final int                       position;

    PurchaseConfirmListener(PurchaseItemClickListener listener, int position)
    {
        this.parent = listener;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // The list position indexes TrialOption.options directly, so the list rows must be in the
        // same order as that array.
        String sku = TrialOption.options[this.position].key;
        this.parent.purchaseFragment.billingHelper.launchPurchaseFlow(
                this.parent.purchaseFragment.getActivity(), sku, "inapp", this.parent.purchaseFragment.billingCallback, "");
    }
}
