/*
 * Runs after the billing setup check. When the check succeeds and billingHelper is still set, it
 * queries the inventory and delivers the result to the fragment's purchaseListener; a failed check
 * does nothing.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import jp.or.velrevex.trial.accesslogger.utils.ErrorInfo;

final class PurchaseSetupListener implements jp.or.velrevex.trial.accesslogger.utils.BillingHelper.CheckCallback
{
    final PurchaseFragment purchaseFragment;

    PurchaseSetupListener(PurchaseFragment fragment)
    {
        this.purchaseFragment = fragment;
    }

    @Override
    public final void onCheckResult(ErrorInfo result)
    {
        if (result.isSuccess() && this.purchaseFragment.billingHelper != null)
        {
            this.purchaseFragment.billingHelper.queryInventory(this.purchaseFragment.purchaseListener);
        }
    }
}
