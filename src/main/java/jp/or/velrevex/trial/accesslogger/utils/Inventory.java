/*
 * Map from sku to purchase record. BillingHelper.queryInventory fills it through the
 * package-private add, and callers only read it.
 */
package jp.or.velrevex.trial.accesslogger.utils;

import java.util.HashMap;

/**
 * The items the store reports as owned, by sku.
 */
public final class Inventory {
    private final HashMap<String, OptionRecord> records = new HashMap<>();

    final void add(OptionRecord record) {
        // A second record with the same sku replaces the first one.
        records.put(record.getSku(), record);
    }

    /** The record of that sku, or null when the store does not report it as owned. */
    public final OptionRecord getRecord(String sku) {
        return records.get(sku);
    }
}
