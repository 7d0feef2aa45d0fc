/*
 * Serves the aclogger table of AccessLogDatabase through two URI forms: the whole table, and a
 * single row addressed by its numeric id. onCreate must run first, since it sets the shared
 * dbHelper and uriMatcher used by every other method. Item URIs are turned into an _id condition
 * by buildSelection and combined with any caller selection. Every write sends a change
 * notification, and query registers its cursor for those notifications, so open cursors learn
 * about later changes.
 */
package jp.or.velrevex.trial.accesslogger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class AccessLoggerProvider extends ContentProvider {
    private AccessLogDatabase dbHelper;
    private UriMatcher uriMatcher;

    /**
     * Puts the id condition first and wraps the caller's selection in parentheses so that an OR
     * inside it cannot widen the match. For example, id 5 with "a=1 OR b=2" gives "_id=5 AND (a=1
     * OR b=2)"; with a null or empty selection the result is just "_id=5".
     */
    private static String buildSelection(String pSelection, long pId)
    {
        StringBuilder selection = new StringBuilder();
        selection.append("_id=");
        selection.append(pId);
        if (!TextUtils.isEmpty(pSelection))
            selection.append(" AND (" + pSelection + ")");

        return selection.toString();
    }

    @Override
    public int delete(Uri pUri, String pSelection, String[] pSelectionArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int cnt;

        // Code 1 is the table path and code 2 the "aclogger/#" path registered in onCreate;
        // anything else is rejected before a notification is sent.
        switch (uriMatcher.match(pUri))
        {
            case 1:
                cnt = db.delete("aclogger", pSelection, pSelectionArgs);
                break;
            case 2:
                // Segment 0 is "aclogger" and segment 1 is the id; the "#" pattern ensures only
                // digits match, so parsing does not fail on letters.
                long id = Long.parseLong(pUri.getPathSegments().get(1));
                cnt = db.delete("aclogger", buildSelection(pSelection, id), pSelectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + pUri);

        }
        getContext().getContentResolver().notifyChange(pUri, null);
        return cnt;
    }

    @Override
    public String getType(Uri pUri)
    {
        switch (uriMatcher.match(pUri))
        {
            case 1:
                return "vnd.android.cursor.dir/jp.or.velrevex.AccessLogger";
            case 2:
                return "vnd.android.cursor.item/jp.or.velrevex.AccessLogger";
            default:
                throw new IllegalArgumentException("Unknown URI " + pUri);
        }
    }

    @Override
    public Uri insert(Uri pUri, ContentValues pValues)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri uri = null;
        long rowId = 0L;

        // Rows can only be added through the table URI; an item URI throws here.
        if (uriMatcher.match(pUri) == 1) {
            rowId = db.insertOrThrow("aclogger", null, pValues);
        } else {
            throw new IllegalArgumentException("Unknown URI " + pUri);
        }
        // Builds the returned URI from AccessLogContract.CONTENT_URI and the new row id, and
        // notifies on that row URI rather than on pUri.
        uri = ContentUris.withAppendedId(AccessLogContract.CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = AccessLogDatabase.getInstance(getContext());
        // NO_MATCH makes match() return -1 for unregistered URIs, which reaches the default
        // branches.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The same path as AccessLogContract.CONTENT_URI.
        uriMatcher.addURI("jp.or.velrevex.trial.accesslogger", "aclogger", 1);
        uriMatcher.addURI("jp.or.velrevex.trial.accesslogger", "aclogger/#", 2);

        return true;
    }

    @Override
    public Cursor query(Uri pUri, String[] pColumns, String pSelection, String[] pSelectionArg, String pSortOrder)
    {
        String selection = pSelection;
        // Only the item form narrows the selection; for every other URI the caller's selection is
        // passed to the table unchanged.
        if (uriMatcher.match(pUri) == 2)
        {
            long id = Long.parseLong(pUri.getPathSegments().get(1));
            selection = buildSelection(pSelection, id);
        }
        Cursor cursor = dbHelper.getReadableDatabase().query("aclogger", pColumns, selection, pSelectionArg, null, null, pSortOrder);
        // Links the cursor to pUri so the notifyChange calls in insert, update and delete can
        // signal it.
        cursor.setNotificationUri(getContext().getContentResolver(), pUri);
        return cursor;
    }

    @Override
    public int update(Uri pUri, ContentValues pValues, String pSelection, String[] pSelectionArg)
    {
        int rowCnt;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(pUri))
        {
            case 1:
                rowCnt = db.update("aclogger", pValues, pSelection, pSelectionArg);
                break;
            case 2:
                // Uses the same id parsing and selection merge as delete, so both methods affect
                // identical rows for a given item URI.
                long id = Long.parseLong(pUri.getPathSegments().get(1));
                rowCnt = db.update("aclogger", pValues, buildSelection(pSelection, id), pSelectionArg);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + pUri);

        }
        getContext().getContentResolver().notifyChange(pUri, null);
        return rowCnt;
    }
}
