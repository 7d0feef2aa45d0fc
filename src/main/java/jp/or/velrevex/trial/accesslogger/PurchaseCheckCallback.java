/*
 * Reacts to the billing check result. Only on success, and only while the activity still holds a
 * billingHelper, it asks that helper to query the inventory. The activity's purchaseListener
 * receives the answer, and a failed check does nothing.
 */
package jp.or.velrevex.trial.accesslogger;

import jp.or.velrevex.trial.accesslogger.utils.BillingHelper;
import jp.or.velrevex.trial.accesslogger.utils.ErrorInfo;

/**
 * Info: PurchaseCheckCallback
 * <br>
 * 成功時に購入情報を問い合わせる。
 */
final class PurchaseCheckCallback implements BillingHelper.CheckCallback {
    final MainActivity activity;

    PurchaseCheckCallback(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckResult(final ErrorInfo result) {

        if (result.isSuccess()) {

            if (this.activity.billingHelper != null) {

                this.activity.billingHelper.queryInventory(this.activity.purchaseListener);
            }
        }
    }
}
