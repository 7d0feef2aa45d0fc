/*
 * Gives the Robolectric tests shared helpers. reset() clears the static helper singletons by
 * reflection so that each test opens a fresh database. count() and insert() read and write the
 * aclogger table through AccessLogDatabase, and buy() and bindStore() set up the purchase and
 * billing state. waitFor() and settle() run the main looper in a loop with short sleeps, so work
 * posted back by background loaders is delivered. Tests call reset() first in their setup, before
 * any activity asks for a helper.
 */
package jp.or.velrevex.trial.accesslogger;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.android.vending.billing.StoreService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;
import jp.or.velrevex.trial.accesslogger.service.GetDataService;
import jp.or.velrevex.trial.accesslogger.utils.LogRecord;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the device's store, and waiting for the app's loaders. */
public final class TestSupport {
    private TestSupport() {
    }

    /** A new app per test: the database helpers' singletons and the store's owned items go. */
    public static void reset() throws Exception {
        // Setting each class's static "instance" field to null makes the next getInstance() build
        // a new helper for the current test application; if the field were renamed,
        // getDeclaredField would throw NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{AccessLogDatabase.class, PurchaseDb.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        StoreService.markOwned();
    }

    /** Rows of that type in the traffic log. */
    public static int count(String type) {
        // The type is passed as a bound argument, not joined into the SQL, and only the number of
        // matching _id rows is used.
        Cursor cursor = AccessLogDatabase.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery("SELECT _id FROM aclogger WHERE type = ?", new String[]{type});
        // The count is taken before the cursor is closed, because a closed cursor cannot be read.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Stores a row as the sampler does. */
    public static void insert(long time, String type, int uid, String title, long sent, long rcvd, long sums, long sumr) {
        // Each call takes the writable database from the singleton, so the row lands in the same
        // database the app's screens read.
        AccessLogDatabase.insertRecord(AccessLogDatabase.getInstance(RuntimeEnvironment.getApplication())
                .getWritableDatabase(), new LogRecord(time, type, uid, title, sent, rcvd, sums, sumr));
    }

    /** Whether GetDataService was started to take a sample. */
    public static boolean sampleServiceStarted() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Started intents with no explicit component are skipped here, so an implicit intent
            // cannot cause a null dereference.
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(GetDataService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Buys an option behind the store's check, as a test may. */
    public static void buy(String sku) {
        PurchaseDb purchaseDb = PurchaseDb.getInstance(RuntimeEnvironment.getApplication());
        // The SKU is written straight into the purchase database, so the app sees it as bought
        // without any exchange with the store.
        purchaseDb.savePurchase(purchaseDb.getWritableDatabase(), sku);
    }

    /** Plays a device with a store: the billing intent binds the store stand-in. */
    public static void bindStore() {
        Application app = RuntimeEnvironment.getApplication();
        // The action and package must match the intent the app binds with; the shadow only answers
        // bind calls for this exact intent.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // StoreService is created and bound, and its binder is handed to the shadow, so a
        // bindService call on the matching intent connects to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StoreService.class.getName()),
                Robolectric.setupService(StoreService.class).onBind(bind));
    }

    /** Runs the main looper until the condition holds (loaders work on background threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The loop allows up to 1000 rounds with a 10 ms sleep each, roughly ten seconds plus
        // idling time, before it gives up.
        for (int i = 0; i < 1000; i++) {
            // Idling runs the tasks posted to the main thread, such as loader results coming back
            // from background threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // An AssertionError makes a timeout count as a failed test rather than an error.
        throw new AssertionError("condition not reached");
    }

    /** Lets the main looper and the background loaders finish what they started. */
    public static void settle() throws Exception {
        // This runs a fixed 30 rounds, about 300 ms, with no condition to stop early.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The last idle delivers any work that was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
