/*
 * Exercises the purchase screen: the option list, the description dialog for a picked option, and
 * both outcomes of buying. setUp launches MainActivity with the store already bound and then opens
 * purchase_fragment through the menu. pick clicks a list row and returns the dialog it opens. owns
 * reads the local purchase database to see whether a buy was recorded.
 */
package jp.or.velrevex.trial.accesslogger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.or.velrevex.trial.accesslogger.fragment.PurchaseFragment;
import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchase screen, with the store stand-in bound as a phone's store would be. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private MainActivity activity;
    private PurchaseFragment purchase;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The store is bound before the activity is built, so the purchase flow has it when it
        // starts.
        TestSupport.bindStore();
        RuntimeEnvironment.getApplication().getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE)
                .edit().putInt("version", 1).commit();
        TestSupport.insert(System.currentTimeMillis(), "Total", 0, null, 0, 0, 0, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        // The purchase menu action must run after the activity settles, or purchase_fragment would
        // not be found by tag.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.purchase));
        TestSupport.settle();
        purchase = (PurchaseFragment) activity.getSupportFragmentManager().findFragmentByTag("purchase_fragment");
        list = purchase.getView().findViewById(R.id.option_list);
    }

    private AlertDialog pick(int position) throws Exception {
        // The row view passed to performItemClick is built from the adapter, because the list
        // itself may not have created it yet.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestSupport.settle();
        // Returns the most recent dialog, which is the one the click just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean owns(String sku) {
        PurchaseDb purchaseDb = PurchaseDb.getInstance(RuntimeEnvironment.getApplication());
        return PurchaseDb.isPurchased(purchaseDb.getReadableDatabase(), sku);
    }

    @Test
    public void listsFiveOptionsAndDescribesThePickedOne() throws Exception {
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.option_item005), list.getAdapter().getItem(4));
        AlertDialog dialog = pick(2);
        // The dialog's message is the option's description with the shared warning text appended.
        assertEquals(activity.getString(R.string.description003) + activity.getString(R.string.warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aPurchaseNotMadeShowsTheFailure() throws Exception {
        // The store has not marked trial_option_001 as owned, so confirming ends in a toast that
        // starts with purchase_fail, and nothing is saved.
        pick(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.purchase_fail)));
        assertFalse(owns("trial_option_001"));
    }

    @Test
    public void aPurchaseMadeComesBackAndIsSaved() throws Exception {
        // Marking the SKU as owned first lets the buy flow go ahead and launch the store's intent
        // sender.
        StoreService.markOwned("trial_option_002");
        pick(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // 10001 is the request code the activity launched with. The same code is passed back to
        // onActivityResult.
        assertEquals(10001, request.requestCode);
        // The store's screen answers with the extras of its buy intent.
        android.content.Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // Robolectric does not deliver activity results by itself, so the result is fed in
        // directly. Only after that must the SKU appear in the database.
        activity.onActivityResult(10001, Activity.RESULT_OK, answer);
        assertTrue(owns("trial_option_002"));
    }
}
