/*
 * Wraps the store's billing service, which is bound over AIDL. startSetup binds it and, once the
 * system connects it, reports through the CheckCallback whether in-app items are supported.
 * queryInventory and launchPurchaseFlow need that connection and answer with code 6 while it is
 * missing. A purchase takes two steps: launchPurchaseFlow stores the callback and starts the
 * store's activity, and the host activity must pass its onActivityResult to handleActivityResult,
 * which gives the result to that callback once. dispose unbinds the service and clears all shared
 * state.
 */
package jp.or.velrevex.trial.accesslogger.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service: setup, owned items and the purchase flow. Results
 * come back through the callbacks, on the main thread.
 */
public final class BillingHelper {

    /**
     * Answer to startSetup: the store's support code, or 3 or 6 when the service cannot be reached
     * or asked.
     */
    public interface CheckCallback {
        void onCheckResult(ErrorInfo result);
    }

    /**
     * Answer to queryInventory; the inventory is never null, and it is empty on failure.
     */
    public interface BillingListener {
        void onRestoreResult(ErrorInfo result, Inventory inventory);
    }

    /**
     * Answer to a purchase; the record is null for any result that is not a success.
     */
    public interface BillingCallback {
        void onPurchaseFinished(ErrorInfo result, OptionRecord purchase);
    }

    /**
     * The billing API version sent with every call to the service.
     */
    private static final int API_VERSION = 3;
    /**
     * Request code for the purchase activity; handleActivityResult ignores results that carry any
     * other code.
     */
    private static final int PURCHASE_REQUEST = 10001;

    private final Context context;
    /**
     * Set when the service connects and cleared on disconnect or dispose; while it is null,
     * queries and purchases fail with code 6.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Callback of the one pending purchase, held from launchPurchaseFlow until
     * handleActivityResult. A second launch replaces the first callback.
     */
    private BillingCallback purchaseCallback;

    /**
     * key is the store's public key for the app; this helper verifies no signatures with it.
     */
    public BillingHelper(Context context, String key) {
        // The application context is kept, so the helper holds no Activity. It is the context that
        // binds and later unbinds the service.
        this.context = context.getApplicationContext();
    }

    /** Clears any earlier connection state before startSetup. */
    public void init() {
        // init only drops references and unbinds nothing, so a bound connection must be disposed
        // before init is called.
        service = null;
        connection = null;
        purchaseCallback = null;
    }

    /** Binds the store's billing service and reports whether in-app billing is supported. */
    public void startSetup(final CheckCallback callback) {
        // These callbacks run only when the system connects or drops the service, which can be
        // long after startSetup returns.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                // A binder that yields no interface is reported as code 3, the same code as a
                // failed bind.
                if (service == null) {
                    callback.onCheckResult(new ErrorInfo(3, "Billing service unavailable"));
                    return;
                }
                try {
                    // A response of 0 means in-app items are supported. Any other code is passed
                    // on as the result, so ErrorInfo.isFailure holds for it.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
                    callback.onCheckResult(new ErrorInfo(response, response == 0 ? "Setup successful" : "Billing not supported"));
                } catch (RemoteException e) {
                    callback.onCheckResult(new ErrorInfo(6, "RemoteException during setup"));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped. connection stays, so dispose can still
                // unbind, and if the system reconnects, onServiceConnected runs the setup callback
                // again.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires from Android 5.0
        // onwards.
        intent.setPackage("com.android.vending");
        // A false return means no connection will follow, so the callback is answered here.
        // connection is cleared so that dispose does not unbind it.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            callback.onCheckResult(new ErrorInfo(3, "Billing service unavailable"));
        }
    }

    /** Asks the store for the owned items. */
    public void queryInventory(BillingListener listener) {
        // The listener always receives an inventory, which is empty when the query fails early.
        Inventory inventory = new Inventory();
        if (service == null) {
            listener.onRestoreResult(new ErrorInfo(6, "Billing service not connected"), inventory);
            return;
        }
        try {
            // A null continuation token asks for the first page of owned items, and the returned
            // bundle is read only once.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), "inapp", null);
            // getInt gives 0 when RESPONSE_CODE is absent, so a bundle without it is read as
            // success.
            int response = owned.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onRestoreResult(new ErrorInfo(response, "Unable to query inventory"), inventory);
                return;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (dataList != null) {
                for (String data : dataList) {
                    // Each entry is one purchase as JSON. An entry with a sku already seen
                    // replaces the earlier record.
                    inventory.add(new OptionRecord(data));
                }
            }
            listener.onRestoreResult(new ErrorInfo(0, "Inventory refresh successful"), inventory);
        } catch (RemoteException | JSONException e) {
            // One malformed entry ends the whole query with code 6. Records parsed before it
            // remain in the inventory that is passed along.
            listener.onRestoreResult(new ErrorInfo(6, "Unable to query inventory: " + e), inventory);
        }
    }

    /**
     * Asks the store for a buy intent and starts it; its result arrives in handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType,
                                   BillingCallback callback, String extraData) {
        if (service == null) {
            callback.onPurchaseFinished(new ErrorInfo(6, "Billing service not connected"), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0) {
                callback.onPurchaseFinished(new ErrorInfo(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The callback is stored only after a buy intent is obtained, so failures before this
            // point never leave a purchase pending.
            purchaseCallback = callback;
            // The empty fill-in intent and zero flags leave the store's intent unchanged; its
            // answer comes back to the activity's onActivityResult under PURCHASE_REQUEST.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST,
                    new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            callback.onPurchaseFinished(new ErrorInfo(6, "Unable to start the purchase: " + e), null);
        }
    }

    /** Handles the store's answer to the purchase flow; false for any other request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is not claimed returns false, so the activity can still handle it itself.
        if (requestCode != PURCHASE_REQUEST || purchaseCallback == null) {
            return false;
        }
        BillingCallback callback = purchaseCallback;
        // The callback is cleared before it runs, so a purchase is answered only once even if the
        // same result is delivered again.
        purchaseCallback = null;
        // A missing RESPONSE_CODE extra reads as 0, and a result with no data at all counts as
        // code 6.
        int response = (data == null) ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = (data == null) ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        if (resultCode != Activity.RESULT_OK || response != 0 || purchaseData == null) {
            // A nonzero store code is passed through. When the store reports 0 but the activity
            // did not return OK, or no purchase data came, code 1 is used so that the result is
            // still a failure; for example, RESULT_CANCELED with response 0 gives code 1.
            callback.onPurchaseFinished(new ErrorInfo(response != 0 ? response : 1, "Purchase not made"), null);
            return true;
        }
        try {
            callback.onPurchaseFinished(new ErrorInfo(0, "Success"), new OptionRecord(purchaseData));
        } catch (JSONException e) {
            // Purchase data that is not valid JSON, or that has no productId, is reported as code
            // 5 with no record.
            callback.onPurchaseFinished(new ErrorInfo(5, "Bad purchase data"), null);
        }
        return true;
    }

    /** Unbinds the store's service. */
    public void dispose() {
        // Unbinding only while a connection is held avoids the IllegalArgumentException that
        // unbindService throws for a connection that is not bound.
        if (connection != null) {
            context.unbindService(connection);
        }
        connection = null;
        service = null;
        purchaseCallback = null;
    }
}
