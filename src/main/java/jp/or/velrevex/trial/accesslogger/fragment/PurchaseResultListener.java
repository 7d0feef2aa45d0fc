/*
 * Records a single completed purchase. On failure it toasts the error. On success it maps the
 * purchased product key to an index and saves that one key through the database helper, after
 * recording the restore time. Results that arrive after the fragment's billingHelper is cleared
 * are ignored.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.utils.ErrorInfo;
import jp.or.velrevex.trial.accesslogger.utils.OptionRecord;

final class PurchaseResultListener implements jp.or.velrevex.trial.accesslogger.utils.BillingHelper.BillingCallback
{
    final PurchaseFragment purchaseFragment;

    PurchaseResultListener(PurchaseFragment fragment)
    {
        this.purchaseFragment = fragment;
    }

    @Override
    public final void onPurchaseFinished(ErrorInfo result, OptionRecord purchase)
    {
        // Starts at 0 so the trial_option_001 case, which assigns nothing, keeps index 0.
        int optionIndex = 0;
        if (this.purchaseFragment.billingHelper != null)
        {
            if (result.isFailure())
            {
                String message = this.purchaseFragment.getString(R.string.purchase_fail) + result;
                Toast.makeText(this.purchaseFragment.getActivity(), message, 0).show();
            }
            else
            {
                // The purchase record is read only on the success path.
                SQLiteDatabase database = this.purchaseFragment.dbHelper.getWritableDatabase();
                String sku = purchase.getSku();
                // Example: a purchase of "trial_option_003" sets index 2, and the second switch
                // then saves "trial_option_003"; "trial_set_001" maps to 4. Switching on a String
                // needs getSku to be non-null, or it throws NullPointerException.
                switch (sku)
                {
                    case "trial_set_001":
                        optionIndex = 4;
                        break;

                    case "trial_option_001":
                        break;

                    case "trial_option_002":
                        optionIndex = 1;
                        break;

                    case "trial_option_003":
                        optionIndex = 2;
                        break;

                    case "trial_option_004":
                        optionIndex = 3;
                        break;

                    // Unknown keys get -1, which lands in the second switch's default, so nothing
                    // is saved and the restore time is left as it was.
                    default:
                        optionIndex = -1;
                        break;
                }
                // Each index maps back to the key it came from, so adding a product means
                // extending both switches together.
                switch (optionIndex)
                {
                    case 0:
                        PurchaseFragment.saveRestoreTime(this.purchaseFragment);
                        this.purchaseFragment.dbHelper.savePurchase(database, "trial_option_001");
                        break;

                    case 1:
                        PurchaseFragment.saveRestoreTime(this.purchaseFragment);
                        this.purchaseFragment.dbHelper.savePurchase(database, "trial_option_002");
                        break;

                    case 2:
                        PurchaseFragment.saveRestoreTime(this.purchaseFragment);
                        this.purchaseFragment.dbHelper.savePurchase(database, "trial_option_003");
                        break;

                    case 3:
                        PurchaseFragment.saveRestoreTime(this.purchaseFragment);
                        this.purchaseFragment.dbHelper.savePurchase(database, "trial_option_004");
                        break;

                    case 4:
                        PurchaseFragment.saveRestoreTime(this.purchaseFragment);
                        this.purchaseFragment.dbHelper.savePurchase(database, "trial_set_001");
                        break;

                    default:
                        break;
                }
            }
        }
    }
}
