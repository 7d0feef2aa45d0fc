package jp.or.velrevex.trial.accesslogger;

import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;
import jp.or.velrevex.trial.accesslogger.utils.BillingHelper;
import jp.or.velrevex.trial.accesslogger.utils.ErrorInfo;
import jp.or.velrevex.trial.accesslogger.utils.Inventory;
import jp.or.velrevex.trial.accesslogger.utils.OptionRecord;

/**
 * Info: RestoreResultCallback
 * <br>
 * 購入状態をDBに反映する。
 */
final class RestoreResultCallback implements BillingHelper.BillingListener {
    final MainActivity activity;

    /**
     * Info: RestoreResultCallback (Constructor)
     *
     * @param activity MainActivity
     */
    RestoreResultCallback(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Mirrors the inventory into the local purchase DB for five product IDs. An item with status 0
     * is saved and triggers saveRestoreTime. A missing record or any other status removes the
     * stored purchase.
     */
    @Override
    public final void onRestoreResult(final ErrorInfo result, final Inventory inventory) {

        /* helper is initialized ? */
        if (this.activity.billingHelper != null) {

            // On failure only a toast is shown, the restore_fail text followed by result, and the
            // DB is left as it was. Nothing is done at all when billingHelper is null.
            if (result.isFailure()) {

                /* リストア失敗 */
                Toast.makeText(this.activity.getApplicationContext(),
                        this.activity.getString(R.string.restore_fail) + result, Toast.LENGTH_LONG).show();

            } else {

                // One PurchaseDb and one database handle serve every save and remove below.
                final PurchaseDb purchaseDb = PurchaseDb.getInstance(this.activity.getApplicationContext());
                final SQLiteDatabase db = purchaseDb.getReadableDatabase();
                OptionRecord optionRecord;

                /* OPTI item001 */
                optionRecord = inventory.getRecord("trial_option_001");

                // A null record and a non-zero status are handled alike: the product is treated as
                // not owned.
                if (optionRecord == null) {

                    /* Data delete */
                    purchaseDb.removePurchase(db, "trial_option_001");

                } else if (optionRecord.getStatus() != 0) {

                    /* Data delete */
                    purchaseDb.removePurchase(db, "trial_option_001");

                } else {

                    /* update opt1 */
                    this.activity.saveRestoreTime();

                    /* DB update */
                    purchaseDb.savePurchase(db, "trial_option_001");
                }

                /* OPTI item002 */
                optionRecord = inventory.getRecord("trial_option_002");

                if (optionRecord == null) {

                    /* Data delete */
                    purchaseDb.removePurchase(db, "trial_option_002");

                } else if (optionRecord.getStatus() != 0) {

                    /* Data delete */
                    purchaseDb.removePurchase(db, "trial_option_002");

                } else {

                    /* update opt2 */
                    this.activity.saveRestoreTime();

                    /* DB update */
                    purchaseDb.savePurchase(db, "trial_option_002");
                }

                /* OPTI item003 */
                optionRecord = inventory.getRecord("trial_option_003");

                if (optionRecord == null) {

                    /* Data delete */
                    purchaseDb.removePurchase(db, "trial_option_003");

                } else if (optionRecord.getStatus() != 0) {

                    /* Data delete */
                    purchaseDb.removePurchase(db, "trial_option_003");

                } else {

                    /* update opt3 */
                    this.activity.saveRestoreTime();

                    /* DB update */
                    purchaseDb.savePurchase(db, "trial_option_003");
                }

                /* OPTI item004 */
                optionRecord = inventory.getRecord("trial_option_004");

                if (optionRecord == null) {

                    /* Data delete */
                    purchaseDb.removePurchase(db, "trial_option_004");

                } else if (optionRecord.getStatus() != 0) {

                    /* Data delete */
                    purchaseDb.removePurchase(db, "trial_option_004");

                } else {

                    /* update opt4 */
                    this.activity.saveRestoreTime();

                    /* DB update */
                    purchaseDb.savePurchase(db, "trial_option_004");
                }

                /* SET item001 */
                optionRecord = inventory.getRecord("trial_set_001");

                // trial_set_001 is also accepted by DrawerItemListener in place of
                // trial_option_004. saveRestoreTime runs once per owned item, so up to five times
                // per restore.
                if (optionRecord == null) {

                    /* Data delete */
                    purchaseDb.removePurchase(db, "trial_set_001");

                } else if (optionRecord.getStatus() != 0) {

                    /* Data delete */
                    purchaseDb.removePurchase(db, "trial_set_001");

                } else {

                    /* update s1 */
                    this.activity.saveRestoreTime();

                    /* DB update */
                    purchaseDb.savePurchase(db, "trial_set_001");
                }
            }
        }
    }
}
