/*
 * Runs insert, query, update, delete and getType through a ContentResolver against
 * AccessLoggerProvider, which is registered under the app's authority. It covers both the
 * directory URI and the per-row URIs that insert returns, and checks that a path outside both is
 * refused.
 */
package jp.or.velrevex.trial.accesslogger;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The content provider's URIs. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Registering the provider under this authority lets the resolver route CONTENT_URI to it.
        Robolectric.setupContentProvider(AccessLoggerProvider.class, "jp.or.velrevex.trial.accesslogger");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentValues row(String type, long sent) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("sent", sent);
        return values;
    }

    @Test
    public void rowsGoInComeBackChangeAndGoAway() {
        // insert returns a per-row URI. The later calls use it to act on that one row alone.
        Uri first = resolver.insert(AccessLogContract.CONTENT_URI, row("Mobile", 10));
        Uri second = resolver.insert(AccessLogContract.CONTENT_URI, row("Total", 20));

        // A query on a per-row URI returns only that row, even with no selection given.
        Cursor cursor = resolver.query(first, new String[]{"type", "sent"}, null, null, null);
        cursor.moveToFirst();
        assertEquals("Mobile", cursor.getString(0));
        cursor.close();
        assertEquals(2, resolver.query(AccessLogContract.CONTENT_URI, null, null, null, null).getCount());

        // An update through the per-row URI reports one changed row. The filtered query that
        // follows confirms the new value of 25.
        assertEquals(1, resolver.update(second, row("Total", 25), null, null));
        cursor = resolver.query(AccessLogContract.CONTENT_URI, new String[]{"sent"}, "type = ?", new String[]{"Total"}, null);
        cursor.moveToFirst();
        assertEquals(25, cursor.getLong(0));
        cursor.close();

        assertEquals(1, resolver.delete(first, null, null));
        // After the per-row delete, only the Total row remains, so deleting through the directory
        // URI removes exactly 1.
        assertEquals(1, resolver.delete(AccessLogContract.CONTENT_URI, null, null));
        assertEquals(0, resolver.query(AccessLogContract.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void typesNameDirectoryAndItemAndOtherPathsAreRefused() {
        // The directory URI and a per-row URI map to the dir and item MIME types of the same
        // subtype.
        assertEquals("vnd.android.cursor.dir/jp.or.velrevex.AccessLogger", resolver.getType(AccessLogContract.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/jp.or.velrevex.AccessLogger",
                resolver.getType(ContentUris.withAppendedId(AccessLogContract.CONTENT_URI, 3)));
        // An insert on an unknown path must throw IllegalArgumentException, which reaches the
        // caller through the resolver.
        try {
            resolver.insert(Uri.parse("content://jp.or.velrevex.trial.accesslogger/other"), row("Mobile", 1));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
