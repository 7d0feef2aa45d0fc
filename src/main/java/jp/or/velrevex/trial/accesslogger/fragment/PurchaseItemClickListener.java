/*
 * Opens a confirmation dialog when a purchase list row is tapped. The row text becomes the title,
 * and a description string numbered by position plus a shared warning becomes the message. The
 * buttons pass the position to PurchaseConfirmListener or close through PurchaseCancelListener.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.or.velrevex.trial.accesslogger.R;

final class PurchaseItemClickListener implements AdapterView.OnItemClickListener
{
    final PurchaseFragment purchaseFragment;

    PurchaseItemClickListener(PurchaseFragment fragment)
    {
        this.purchaseFragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parentView, View view, int position, long id)
    {
        ListView listView = (ListView) parentView;
        String title = (String) listView.getItemAtPosition(position);
        // The resource is found by name at runtime from the 1-based, zero-padded position, so row
        // 0 reads "description001" and row 11 reads "description012". A row with no such string
        // gets id 0, and getString then throws.
        int descriptionId = this.purchaseFragment.getResources().getIdentifier("description" + String.format("%03d", Integer.valueOf(position + 1)), "string", this.purchaseFragment.getActivity()
                                                                                                                           .getPackageName());
        String message = this.purchaseFragment.getString(descriptionId) + this.purchaseFragment.getString(R.string.warning);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.purchaseFragment.getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.purchase_label, new PurchaseConfirmListener(this, position));
        builder.setNegativeButton(R.string.cancel_button_label, new PurchaseCancelListener(this));
        // Cancelable, so back or a tap outside closes the dialog without either listener running.
        builder.setCancelable(true);
        builder.create().show();
    }
}
