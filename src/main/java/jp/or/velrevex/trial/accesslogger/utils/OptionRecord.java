/*
 * Parses one purchase JSON string into its sku and purchase state. The constructor is
 * package-private, so only code in this package, such as BillingHelper, creates records.
 */
package jp.or.velrevex.trial.accesslogger.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the item (sku) and its state, 0 meaning purchased.
 */
public final class OptionRecord {
    private final String sku;
    private final int status;

    /** Reads the store's purchase data, a JSON object with productId and purchaseState. */
    OptionRecord(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        // getString throws JSONException when productId is missing, so such data never becomes a
        // record. A missing purchaseState reads as 0 instead.
        sku = json.getString("productId");
        status = json.optInt("purchaseState", 0);
    }

    public final String getSku() {
        return sku;
    }

    public final int getStatus() {
        return status;
    }
}
