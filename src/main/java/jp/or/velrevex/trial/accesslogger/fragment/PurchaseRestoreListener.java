/*
 * Syncs locally stored purchases with a restored billing inventory. On failure it shows a toast
 * with the error. On success it checks five fixed product keys in turn, and for each it either
 * saves the purchase after recording the restore time or removes it through the database helper.
 * Nothing happens once the fragment's billingHelper has been cleared, so results that arrive after
 * that are ignored.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.utils.ErrorInfo;
import jp.or.velrevex.trial.accesslogger.utils.Inventory;
import jp.or.velrevex.trial.accesslogger.utils.OptionRecord;

final class PurchaseRestoreListener implements jp.or.velrevex.trial.accesslogger.utils.BillingHelper.BillingListener
{
    final PurchaseFragment purchaseFragment;

    PurchaseRestoreListener(PurchaseFragment fragment)
    {
        this.purchaseFragment = fragment;
    }

    @Override
    public final void onRestoreResult(ErrorInfo result, Inventory inventory)
    {
        if (this.purchaseFragment.billingHelper != null)
        {
            // A failure leaves the stored purchases untouched; only a successful inventory
            // rewrites them.
            if (result.isFailure())
            {
                String message = this.purchaseFragment.getString(R.string.restore_fail) + result;
                Toast.makeText(this.purchaseFragment.getActivity(), message, 0).show();
            }
            else
            {
                // One writable database handle is shared by all five updates below.
                SQLiteDatabase database = this.purchaseFragment.dbHelper.getWritableDatabase();
                OptionRecord option1 = inventory.getRecord("trial_option_001");
                // Every key follows the same rule: a missing record and a status other than 0 both
                // remove the stored purchase, and only status 0 keeps it.
                if (option1 == null)
                {
                    // Removing on a missing record means a key the inventory no longer lists is
                    // also cleared locally, not left over from an earlier save.
                    this.purchaseFragment.dbHelper.removePurchase(database, "trial_option_001");
                }
                else if (option1.getStatus() != 0)
                {
                    this.purchaseFragment.dbHelper.removePurchase(database, "trial_option_001");
                }
                else
                {
                    // The restore time is saved before each kept purchase, so it can be written up
                    // to five times in one result, once for each key with status 0.
                    PurchaseFragment.saveRestoreTime(this.purchaseFragment);
                    this.purchaseFragment.dbHelper.savePurchase(database, "trial_option_001");
                }
                OptionRecord option2 = inventory.getRecord("trial_option_002");
                if (option2 == null)
                {
                    this.purchaseFragment.dbHelper.removePurchase(database, "trial_option_002");
                }
                else if (option2.getStatus() != 0)
                {
                    this.purchaseFragment.dbHelper.removePurchase(database, "trial_option_002");
                }
                else
                {
                    PurchaseFragment.saveRestoreTime(this.purchaseFragment);
                    this.purchaseFragment.dbHelper.savePurchase(database, "trial_option_002");
                }
                OptionRecord option3 = inventory.getRecord("trial_option_003");
                if (option3 == null)
                {
                    this.purchaseFragment.dbHelper.removePurchase(database, "trial_option_003");
                }
                else if (option3.getStatus() != 0)
                {
                    this.purchaseFragment.dbHelper.removePurchase(database, "trial_option_003");
                }
                else
                {
                    PurchaseFragment.saveRestoreTime(this.purchaseFragment);
                    this.purchaseFragment.dbHelper.savePurchase(database, "trial_option_003");
                }
                OptionRecord option4 = inventory.getRecord("trial_option_004");
                if (option4 == null)
                {
                    this.purchaseFragment.dbHelper.removePurchase(database, "trial_option_004");
                }
                else if (option4.getStatus() != 0)
                {
                    this.purchaseFragment.dbHelper.removePurchase(database, "trial_option_004");
                }
                else
                {
                    PurchaseFragment.saveRestoreTime(this.purchaseFragment);
                    this.purchaseFragment.dbHelper.savePurchase(database, "trial_option_004");
                }
                // The set key is handled exactly like the four single options, so all five local
                // entries reflect this one inventory when the method returns.
                OptionRecord optionSet = inventory.getRecord("trial_set_001");
                if (optionSet == null)
                {
                    this.purchaseFragment.dbHelper.removePurchase(database, "trial_set_001");
                }
                else if (optionSet.getStatus() != 0)
                {
                    this.purchaseFragment.dbHelper.removePurchase(database, "trial_set_001");
                }
                else
                {
                    PurchaseFragment.saveRestoreTime(this.purchaseFragment);
                    this.purchaseFragment.dbHelper.savePurchase(database, "trial_set_001");
                }
            }
        }
    }
}
