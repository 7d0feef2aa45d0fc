/*
 * Stores network-traffic samples in one SQLite table, aclogger, and turns them into per-hour,
 * per-day, per-app and CSV summaries for the rest of the app. Each row carries a type such as
 * 'Mobile', 'Total', 'Appli', 'Init' or 'Restrict', text times, per-interval sent/rcvd byte counts
 * and the cumulative counters sums/sumr they were derived from. getInstance creates the single
 * helper and stores the context in a static field. The static query methods use that context for
 * string resources, the cache file and the objects they build, and they fall back to the helper's
 * own database when the one passed in is closed, so getInstance must run first. Samples are
 * written through insertRecord, getCounterDeltas and recalculateDeltas turn cumulative counters
 * into deltas, and the get*Stats methods sum those deltas into TreeMaps padded with zero entries.
 */
package jp.or.velrevex.trial.accesslogger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.or.velrevex.trial.accesslogger.utils.AppUsageInfo;
import jp.or.velrevex.trial.accesslogger.utils.DailyTraffic;
import jp.or.velrevex.trial.accesslogger.utils.LogRecord;

/**
 * Singleton helper for the file aclogger.db; every query helper is static and works on whichever
 * SQLiteDatabase the caller passes.
 */
public final class AccessLogDatabase extends SQLiteOpenHelper {
    /**
     * Set lazily by getInstance; the getDailyStats, recalculateDeltas, updateCounters and
     * getCounterDeltas paths dereference it when their database is closed, so it must be non-null
     * by then.
     */
    private static AccessLogDatabase instance;
    /**
     * Replaced on every getInstance call; used for string resources, the cache file, AppUsageInfo,
     * TrafficMonitor and AlarmScheduler.
     */
    private static Context appContext;

    /**
     * Callbacks from recalculateDeltas: onTotal once with the row count, onProgress with a running
     * count starting at 1, and onComplete at the end even when no rows were found.
     */
    public interface ProgressListener {
        void onTotal(int total);
        void onProgress(int progress);
        void onComplete();
    }

    /**
     * Builds one CSV line per hour, type and uid for the calendar's day as "hour,title,uid,TX,RX";
     * the caller's Calendar is left advanced by one day.
     */
    public static String exportHourlyCsv(SQLiteDatabase db, Calendar calendar) {
        String start = (String) DateFormat.format("yyyy-MM-dd 00:00:00", calendar);
        calendar.add(Calendar.DATE, 1);
        String end = (String) DateFormat.format("yyyy-MM-dd 00:00:00", calendar);

        String lineSep = System.getProperty("line.separator");

        // DATE(?) strips the time, and the string comparison keeps hour keys of day D because "D
        // 00:00:00".."D 23:00:00" sort after "D" and before "D+1", while "D+1 00:00:00" sorts
        // after "D+1" and is excluded.
        Cursor cursor = db.rawQuery("SELECT strftime('%Y-%m-%d %H:00:00', time) as TIMESTAMP, type, title, uid, SUM(sent) as TX, SUM(rcvd) as RX FROM aclogger WHERE TIMESTAMP BETWEEN DATE(?) AND DATE(?) AND (type == 'Mobile' OR type == 'Total' OR type == 'Appli') GROUP BY TIMESTAMP, type, uid ORDER BY TIMESTAMP ASC, uid ASC;",
                new String[]{start, end});

        StringBuilder sb = new StringBuilder();

        if (cursor.moveToFirst()) {
            do {
                sb.append(cursor.getString(0)).append(",");
                // Mobile and Total rows show a localized label and "-" in place of a uid; every
                // other type, in practice Appli, uses its stored title and uid.
                switch (cursor.getString(1)) {
                    default:
                        sb.append(cursor.getString(2)).append(",").append(cursor.getInt(3));
                        break;
                    case "Mobile":
                        sb.append(appContext.getString(R.string.mobile_title_label)).append(",").append("-");
                        break;
                    case "Total":
                        sb.append(appContext.getString(R.string.all_if_label)).append(",").append("-");
                        break;
                }
                // Columns 4 and 5 are the TX and RX sums, so sent precedes received in each line.
                sb.append(",").append(cursor.getString(4)).append(",").append(cursor.getString(5)).append(lineSep);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return sb.toString();
    }

    /**
     * Returns one AppUsageInfo per row of the contract's app-traffic query, with start and end
     * passed as decimal strings; column 0 is the uid and column 1 the title.
     */
    public static ArrayList<AppUsageInfo> getAppTrafficList(SQLiteDatabase dbh, long start, long end) {
        ArrayList<AppUsageInfo> appUsageList = new ArrayList<>();
        Cursor cursor = dbh.rawQuery(AccessLogContract.appTrafficQuery, new String[]{Long.toString(start), Long.toString(end)});

        if (cursor.moveToFirst()) {
            do {
                // Columns 2 and 3 are SUM(sent) and SUM(rcvd); the constructor takes rx then tx.
                appUsageList.add(new AppUsageInfo(appContext, cursor.getInt(0),
                        cursor.getString(1), cursor.getLong(3), cursor.getLong(2)));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return appUsageList;
    }

    /**
     * Reads a serialized TreeMap of day keys to DailyTraffic from cache.dat and returns the
     * entries for the given uid that pass the date window; the file is consumed so a later call
     * finds nothing.
     */
    private static HashMap<String, DailyTraffic> loadCache(Date initial, Date currentDate, int uid) {
        HashMap<String, DailyTraffic> trafficMap = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        TreeMap<String, DailyTraffic> cacheMap;
        // Only the name "cache.dat" is handed to openFileInput and deleteFile; the full path is
        // used just for the exists check.
        File cacheFile = new File(appContext.getFilesDir().getPath() + "/cache.dat");
        FileInputStream fin = null;
        ObjectInputStream ois = null;
        Date lastDate = initial;

        try {
            fin = appContext.openFileInput(cacheFile.getName());
            ois = new ObjectInputStream(fin);
            cacheMap = (TreeMap<String, DailyTraffic>) ois.readObject();

            for (Map.Entry<String, DailyTraffic> entry : cacheMap.entrySet()) {
                String key = entry.getKey();
                // Keys are split into year, month and day numbers; a key that doesn't give three
                // integers throws out of the method, since only IOException and
                // ClassNotFoundException are caught.
                String[] dateArray = key.split("-");
                int year = Integer.parseInt(dateArray[0]);
                int month = Integer.parseInt(dateArray[1]);
                int day = Integer.parseInt(dateArray[2]);

                // Months in the key are 1-based and Calendar's are 0-based.
                calendar.set(year, month - 1, day, 12, 0, 0);

                Date date = calendar.getTime();

                // An entry is kept only when its noon time is at or before lastDate and at or
                // after currentDate; lastDate starts at initial and only moves later.
                int before = date.compareTo(lastDate);
                int after = date.compareTo(currentDate);

                if (before <= 0 && after >= 0) {
                    DailyTraffic traffic = entry.getValue();
                    if (traffic.getUid() == uid) {
                        trafficMap.put(key, traffic);
                        // lastDate moves to the latest kept day, which widens the upper bound for
                        // the entries that follow in key order.
                        lastDate = lastDate.compareTo(date) < 0 ? date : lastDate;
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // An unreadable cache yields what was read so far.
        } finally {
            // The cache file is removed once it has been read.
            if (cacheFile.exists()) {
                appContext.deleteFile(cacheFile.getName());
            }
            try {
                if (ois != null)
                    ois.close();
                if (fin != null)
                    fin.close();
            } catch (IOException ex) {
                // Don't care if fails.
            }
        }

        return trafficMap;
    }

    /**
     * Merges hourly sums of the first two types into one DailyTraffic per hour, types[0] into the
     * primary fields and types[1] into the secondary ones, then pads all 24 hours; types needs at
     * least two entries.
     */
    public static TreeMap<String, DailyTraffic> getHourlyStats(SQLiteDatabase database, Date calendarDate, int uid, String[] types) {
        HashMap<String, DailyTraffic> hourlyTrafficMap = new HashMap<>();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(calendarDate);
        String start = DateFormat.format("yyyy-MM-dd 00:00:00", calendar).toString();
        calendar.add(Calendar.DATE, 1);
        String end = DateFormat.format("yyyy-MM-dd 00:00:00", calendar).toString();

        for (int i = 0; i < 2; i++) {
            // The same day bounds as exportHourlyCsv apply: hours "D 00:00:00" to "D 23:00:00"
            // fall between DATE(D) and DATE(D+1).
            Cursor cursor = database.rawQuery("SELECT strftime('%Y-%m-%d %H:00:00', time) as TIMESTAMP, SUM(sent) as TX, SUM(rcvd) as RX FROM aclogger WHERE type = ? AND TIMESTAMP BETWEEN DATE(?) AND DATE(?) GROUP BY TIMESTAMP;",
                    new String[]{types[i], start, end});

            if (cursor.moveToFirst()) {
                int timeIndex = cursor.getColumnIndex("TIMESTAMP");
                int rxIndex = cursor.getColumnIndex("RX");
                int txIndex = cursor.getColumnIndex("TX");
                do {
                    String s = cursor.getString(timeIndex);
                    long rcvd = cursor.getLong(rxIndex);
                    long sent = cursor.getLong(txIndex);
                    // In the second pass an hour already seen in the first pass reuses that
                    // object, so its primary values stay and only the secondary ones are added.
                    DailyTraffic dt = hourlyTrafficMap.get(s);
                    if (dt == null) {
                        dt = new DailyTraffic();
                        dt.setUid(uid);
                    }

                    switch (i) {
                        case 0:
                            dt.setPrimaryRxBytes(rcvd);
                            dt.setPrimaryTxBytes(sent);
                            break;
                        case 1:
                            dt.setSecondaryRxBytes(rcvd);
                            dt.setSecondaryTxBytes(sent);
                            break;
                    }

                    hourlyTrafficMap.put(s, dt);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // The padding starts at midnight of the requested day; on the first iteration the step is
        // 0, so the 24 keys run from hour 00 to hour 23.
        Calendar c = Calendar.getInstance();
        c.setTime(calendarDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        for (int t = 0; t < 24; t++) {
            c.add(Calendar.HOUR, t == 0 ? 0 : 1);
            // This key format has to match the strftime keys from the query, otherwise padding
            // would add separate zero entries beside the real ones.
            String s = DateFormat.format("yyyy-MM-dd kk:00:00", c).toString();
            if (!hourlyTrafficMap.containsKey(s)) {
                DailyTraffic dt = new DailyTraffic();
                dt.setUid(uid);
                dt.setPrimaryTxBytes(0L);
                dt.setPrimaryRxBytes(0L);
                dt.setSecondaryTxBytes(0L);
                dt.setSecondaryRxBytes(0L);
                hourlyTrafficMap.put(s, dt);
            }
        }

        // A TreeMap sorts the zero-padded "yyyy-MM-dd HH:00:00" keys as strings, which is also
        // chronological order.
        return new TreeMap<>(hourlyTrafficMap);
    }

    /**
     * Hourly sums for one app's 'Appli' rows on the given day, stored in the secondary fields only
     * and padded to 24 hours like getHourlyStats; the uid is not set on these entries.
     */
    public static TreeMap<String, DailyTraffic> getHourlyAppStats(SQLiteDatabase database, Date calendarDate, long appUid) {
        HashMap<String, DailyTraffic> hourlyTrafficMap = new HashMap<>();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(calendarDate);
        String start = DateFormat.format("yyyy-MM-dd 00:00:00", calendar).toString();
        calendar.add(Calendar.DATE, 1);
        String end = DateFormat.format("yyyy-MM-dd 00:00:00", calendar).toString();

        Cursor cursor = database.rawQuery("SELECT strftime('%Y-%m-%d %H:00:00', time) as TIMESTAMP, SUM(sent) as TX, SUM(rcvd) as RX FROM aclogger WHERE type = ? AND TIMESTAMP BETWEEN DATE(?) AND DATE(?) AND uid = ? GROUP BY TIMESTAMP;",
                new String[]{"Appli", start, end, Long.toString(appUid)});
        if (cursor.moveToFirst()) {
            int timeIndex = cursor.getColumnIndex("TIMESTAMP");
            int rxIndex = cursor.getColumnIndex("RX");
            int txIndex = cursor.getColumnIndex("TX");
            do {
                String s = cursor.getString(timeIndex);
                long rcvd = cursor.getLong(rxIndex);
                long sent = cursor.getLong(txIndex);
                DailyTraffic dt = hourlyTrafficMap.get(s);
                if (dt == null) {
                    dt = new DailyTraffic();
                }

                // Each hour appears once in the grouped result, so each set overwrites the zero
                // defaults of a new object.
                dt.setSecondaryRxBytes(rcvd);
                dt.setSecondaryTxBytes(sent);

                hourlyTrafficMap.put(s, dt);
            } while (cursor.moveToNext());
        }

        cursor.close();

        Calendar c = Calendar.getInstance();
        c.setTime(calendarDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        for (int t = 0; t < 24; t++) {
            c.add(Calendar.HOUR, t == 0 ? 0 : 1);
            String s = DateFormat.format("yyyy-MM-dd kk:00:00", c).toString();
            if (!hourlyTrafficMap.containsKey(s)) {
                DailyTraffic dt = new DailyTraffic();
                dt.setPrimaryTxBytes(0L);
                dt.setPrimaryRxBytes(0L);
                dt.setSecondaryTxBytes(0L);
                dt.setSecondaryRxBytes(0L);
                hourlyTrafficMap.put(s, dt);
            }
        }

        return new TreeMap<>(hourlyTrafficMap);
    }

    /**
     * Daily primary/secondary sums for two types from start to end, resuming from cached days
     * where possible; the zero padding covers the 64 days ending today, whatever start and end
     * are.
     */
    public static TreeMap<String, DailyTraffic> getDailyStats(SQLiteDatabase dbh, Date start, Date end, int uid, String[] types) {
        HashMap<String, DailyTraffic> cacheMap;

        if (!dbh.isOpen()) {
            dbh = instance.getReadableDatabase();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        String startDate = DateFormat.format("yyyy-MM-dd", calendar).toString();
        Calendar endCalendar = Calendar.getInstance();

        // The cache is consumed here, so each call reads it at most once; later calls rely on the
        // database alone.
        cacheMap = loadCache(start, end, uid);

        // With cached days A < B < C, the query restarts at C and C is dropped, so the last,
        // possibly partial, cached day is recomputed from the database while A and B are kept.
        if (!cacheMap.isEmpty()) {
            Set<String> keys = cacheMap.keySet();
            TreeSet<String> tree = new TreeSet<>(keys);
            startDate = tree.last();
            cacheMap.remove(startDate);
        }

        endCalendar.setTime(end);
        String endDate = DateFormat.format("yyyy-MM-dd", endCalendar).toString();

        for (int x = 0; x < 2; x++) {
            // Keys here are plain "yyyy-MM-dd" strings equal to the DATE() bounds, so BETWEEN
            // includes both the start and the end day.
            Cursor cursor = dbh.rawQuery("SELECT strftime('%Y-%m-%d', time) as TIMESTAMP, SUM(sent) as TX, SUM(rcvd) as RX FROM aclogger WHERE type = ? AND TIMESTAMP BETWEEN DATE(?) AND DATE(?) GROUP BY TIMESTAMP;",
                    new String[]{types[x], startDate, endDate});

            if (cursor.moveToFirst()) {
                final int timeIndex = cursor.getColumnIndex("TIMESTAMP");
                final int rxIndex = cursor.getColumnIndex("RX");
                final int txIndex = cursor.getColumnIndex("TX");
                do {
                    String s = cursor.getString(timeIndex);
                    long rcvd = cursor.getLong(rxIndex);
                    long sent = cursor.getLong(txIndex);
                    // A cached day is updated in place; the database sums replace its primary or
                    // secondary values field by field.
                    DailyTraffic dt = cacheMap.get(s);
                    if (dt == null) {
                        dt = new DailyTraffic();
                        dt.setUid(uid);
                    }

                    switch (x) {
                        case 0:
                            dt.setPrimaryRxBytes(rcvd);
                            dt.setPrimaryTxBytes(sent);
                            break;
                        case 1:
                            dt.setSecondaryRxBytes(rcvd);
                            dt.setSecondaryTxBytes(sent);
                            break;
                    }

                    cacheMap.put(s, dt);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // The calendar starts 63 days before now and the first step is 0, giving 64 consecutive
        // day keys through today.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -63);

        for (int t = 0; t < 64; t++) {
            c.add(Calendar.DATE, t == 0 ? 0 : 1);
            String s = DateFormat.format("yyyy-MM-dd", c).toString();
            if (!cacheMap.containsKey(s)) {
                DailyTraffic dt = new DailyTraffic();
                dt.setUid(uid);
                dt.setPrimaryTxBytes(0L);
                dt.setPrimaryRxBytes(0L);
                dt.setSecondaryTxBytes(0L);
                dt.setSecondaryRxBytes(0L);
                cacheMap.put(s, dt);
            }
        }

        return new TreeMap<>(cacheMap);
    }

    /**
     * Daily 'Appli' sums for one uid between the two dates inclusive, in the secondary fields,
     * padded with zero entries for the 64 days ending today.
     */
    public static TreeMap<String, DailyTraffic> getDailyAppStats(SQLiteDatabase database, Date startDate, Date endDate, long uid) {
        HashMap<String, DailyTraffic> appTrafficMap = new HashMap<>();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(startDate);
        String start = DateFormat.format("yyyy-MM-dd", calendar).toString();

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);

        Cursor cursor = database.rawQuery("SELECT strftime('%Y-%m-%d', time) as TIMESTAMP, SUM(sent) as TX, SUM(rcvd) as RX FROM aclogger WHERE type = ? AND TIMESTAMP BETWEEN DATE(?) AND DATE(?) AND uid = ? GROUP BY TIMESTAMP;",
                new String[]{"Appli", start, DateFormat.format("yyyy-MM-dd", endCalendar).toString(), Long.toString(uid)});

        if (cursor.moveToFirst()) {
            final int timeIndex = cursor.getColumnIndex("TIMESTAMP");
            final int rxIndex = cursor.getColumnIndex("RX");
            final int txIndex = cursor.getColumnIndex("TX");
            do {
                String s = cursor.getString(timeIndex);
                long rcvd = cursor.getLong(rxIndex);
                long sent = cursor.getLong(txIndex);
                DailyTraffic dt = appTrafficMap.get(s);
                if (dt == null) {
                    dt = new DailyTraffic();
                }

                dt.setSecondaryRxBytes(rcvd);
                dt.setSecondaryTxBytes(sent);

                appTrafficMap.put(s, dt);
            } while (cursor.moveToNext());
        }

        cursor.close();

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -63);

        for (int t = 0; t < 64; t++) {
            c.add(Calendar.DATE, t == 0 ? 0 : 1);
            String s = DateFormat.format("yyyy-MM-dd", c).toString();
            if (!appTrafficMap.containsKey(s)) {
                DailyTraffic dt = new DailyTraffic();
                dt.setPrimaryTxBytes(0L);
                dt.setPrimaryRxBytes(0L);
                dt.setSecondaryTxBytes(0L);
                dt.setSecondaryRxBytes(0L);
                appTrafficMap.put(s, dt);
            }
        }

        return new TreeMap<>(appTrafficMap);
    }

    // Return single instance of this Database Helper.
    public synchronized static AccessLogDatabase getInstance(Context context) {
        // The context is replaced even when the instance already exists, so the static helpers use
        // the most recently passed one.
        appContext = context;

        if (instance == null) {
            instance = new AccessLogDatabase(context);
        }

        return instance;
    }

    // Constructor should be private to prevent direct instantiation
    private AccessLogDatabase(Context context) {
        // Raising the version number makes SQLiteOpenHelper run onUpgrade on existing databases.
        super(context, "aclogger.db", null, 5);
    }

    /**
     * Deletes every row of the given type, without any date limit.
     */
    public static void deleteByType(SQLiteDatabase database, String type) {
        database.delete("aclogger", "TYPE = ?", new String[]{type});
    }

    /**
     * Deletes rows where exactly one counter is zero, then rewrites sent/rcvd of each remaining
     * row as the growth of sums/sumr over the previous row in mtime order. Example: sums 100, 150,
     * 30 give sent 50 and then 30, because a counter that went down is taken whole as the new
     * usage; the first row is left as stored.
     */
    public static void recalculateDeltas(SQLiteDatabase dbh, String type, ProgressListener listener) {
        if (!dbh.isOpen()) {
            dbh = instance.getWritableDatabase();
        }

        // Only rows where one of sums and sumr is zero and the other is positive are removed here;
        // rows where both are zero stay but are skipped by the second query.
        final Cursor deleteCursor = dbh.rawQuery("SELECT _id FROM aclogger WHERE TYPE = ? AND ((sums = 0 AND sumr > 0) OR (sums > 0 AND sumr = 0)) ORDER BY mtime ASC;",
                new String[]{type});

        if (deleteCursor.moveToFirst()) {
            String where = "_id = ?";
            do {
                dbh.delete("aclogger", where, new String[]{Integer.toString(deleteCursor.getInt(0))});
            } while (deleteCursor.moveToNext());
        }

        deleteCursor.close();

        // This cursor is opened after the deletes, so its count and order reflect the cleaned
        // table.
        final Cursor cursor = dbh.rawQuery("SELECT _id, mtime, sums, sumr FROM aclogger WHERE type = ? AND (sums > 0 OR sumr > 0) ORDER BY mtime ASC;",
                new String[]{type});

        if (cursor.moveToFirst()) {
            if (null != listener) {
                listener.onTotal(cursor.getCount());
            }

            final int sumsIndex = cursor.getColumnIndex("sums");
            final int sumrIndex = cursor.getColumnIndex("sumr");
            // The first row only seeds the previous counters; its stored sent/rcvd are not
            // changed.
            long preSumS = cursor.getLong(sumsIndex);
            long preSumR = cursor.getLong(sumrIndex);
            final boolean hasNext = cursor.moveToNext();

            int current = 1;
            if (null != listener) {
                listener.onProgress(current);
            }

            // A single row has no predecessor to compute a delta from.
            if (hasNext) {
                do {
                    int id = cursor.getInt(0);
                    long sumS = cursor.getLong(sumsIndex);
                    long sumR = cursor.getLong(sumrIndex);
                    long sent = sumS - preSumS < 0 ? sumS : sumS - preSumS;
                    long rcvd = sumR - preSumR < 0 ? sumR : sumR - preSumR;

                    int counter = 0; // Try the update at most 11 times.
                    while (updateCounters(dbh, id, sent, rcvd) && ++counter < 11) ;

                    current++;
                    if (null != listener) {
                        listener.onProgress(current);
                    }

                    // The previous counters advance even when the update failed, so the next delta
                    // is still measured against this row.
                    preSumS = sumS;
                    preSumR = sumR;

                } while (cursor.moveToNext());
            }
        }

        cursor.close();

        if (null != listener) {
            listener.onComplete();
        }
    }

    /**
     * Inserts one sample in its own transaction; if insertOrThrow throws, endTransaction rolls
     * back and the exception reaches the caller.
     */
    public static void insertRecord(SQLiteDatabase database, LogRecord logRecord) {
        ContentValues values = new ContentValues();
        values.put("time", logRecord.getTime());
        values.put("mtime", logRecord.getMTime());
        values.put("type", logRecord.getType());
        values.put("uid", logRecord.getUid());
        values.put("title", logRecord.getTitle());
        values.put("sent", logRecord.getSent());
        values.put("rcvd", logRecord.getRcvd());
        values.put("sums", logRecord.getSums());
        values.put("sumr", logRecord.getSumr());
        database.beginTransaction();
        try {
            database.insertOrThrow("aclogger", null, values);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns true when VACUUM raised an SQLException and false when it succeeded.
     */
    public static boolean vacuum(SQLiteDatabase database) {
        boolean error = true;
        try {
            database.execSQL("vacuum aclogger");
            error = false;
        } catch (SQLException ex) {
            // Don't care if failed
        }
        return error;
    }

    /**
     * Sets sent/rcvd of one row inside a transaction and returns true only when an exception
     * occurred, in which case nothing is committed.
     */
    private static boolean updateCounters(SQLiteDatabase database, int id, long sent, long rcvd) {
        boolean error = false;

        if (!database.isOpen()) {
            database = instance.getWritableDatabase();
        }

        database.beginTransaction();

        try {
            // Before API 11 the update goes through execSQL with string bind arguments instead of
            // a compiled statement.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                database.execSQL(
                        "UPDATE aclogger SET sent = ?, rcvd = ? WHERE _id = ?;",
                        new String[]{Long.toString(sent), Long.toString(rcvd),
                                Integer.toString(id)});
            } else {
                // SQLiteStatement.executeUpdateDelete requires API 11.
                final SQLiteStatement sqLiteStatement = database.compileStatement("UPDATE aclogger SET sent = ?, rcvd = ? WHERE _id = ?;");
                sqLiteStatement.bindLong(1, sent);
                sqLiteStatement.bindLong(2, rcvd);
                sqLiteStatement.bindLong(3, id);
                sqLiteStatement.executeUpdateDelete();
                sqLiteStatement.close();
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            error = true;
        } finally {
            database.endTransaction();
        }
        return error;
    }

    /**
     * True when at least one row of the type has a time starting with the given text, so "yyyy-MM"
     * checks a whole month and "yyyy-MM-dd" a single day.
     */
    public static boolean hasRecords(SQLiteDatabase database, String type, String date) {
        boolean result = true;
        Cursor cursor = database.rawQuery("SELECT _id, time FROM aclogger WHERE type = ? AND time LIKE ?", new String[]{type, date + "%"});

        if (cursor.getCount() == 0) {
            result = false;
        }

        cursor.close();
        return result;
    }

    /**
     * Returns {column 0, column 1} from the first row of the contract's totals query for the range
     * and title, or {0, 0} when there are no rows.
     */
    public static long[] getTrafficPair(SQLiteDatabase dbh, long start, long end, String title) {
        long[] traffic = {0, 0};
        Cursor cursor = dbh.rawQuery(AccessLogContract.trafficTotalsQuery, new String[]{Long.toString(start), Long.toString(end), title});

        if (cursor.moveToFirst()) {
            traffic[0] = cursor.getLong(0);
            traffic[1] = cursor.getLong(1);
        }

        cursor.close();

        return traffic;
    }

    /**
     * Turns raw cumulative counters into usage since the last stored sample of this type (and uid
     * for 'Appli'). Negative inputs count as 0. Returns {upDelta, downDelta, sent, rcvd}.
     */
    public static long[] getCounterDeltas(SQLiteDatabase database, long startTime, String type, long sent, long rcvd, int appUid) {
        long upUse = 0;
        long downUse = 0;
        String query = "SELECT mtime, sums, sumr FROM aclogger WHERE type = ? AND (sums > 0 OR sumr > 0)";

        rcvd = rcvd < 0 ? 0 : rcvd;
        sent = sent < 0 ? 0 : sent;

        if (type.equals("Appli")) {
            // appUid is an int, so only its digits are inserted into the query text.
            query += " AND uid = " + appUid;
        }
        query += " ORDER BY mtime DESC;";

        if (!database.isOpen()) {
            database = instance.getReadableDatabase();
        }

        final Cursor cursor = database.rawQuery(query, new String[]{type});

        if (cursor.moveToFirst()) {
            final long lastTime = cursor.getLong(0);
            final long lastSums = cursor.getLong(1);
            final long lastSumr = cursor.getLong(2);

            // A last sample older than startTime means the counters restarted since then, so their
            // whole value counts as usage. Otherwise, with last sums 1000, sent 1200 gives 200,
            // and sent 300 gives 300 because the counter went down.
            if (lastTime < startTime) {
                upUse = sent;
                downUse = rcvd;
            } else {
                upUse = sent - lastSums < 0 ? sent : sent - lastSums;
                downUse = rcvd - lastSumr < 0 ? rcvd : rcvd - lastSumr;
            }
        } else {
            upUse = sent;
            downUse = rcvd;
        }

        cursor.close();

        return new long[]{upUse, downUse, sent, rcvd};
    }

    /**
     * _id of the first 'Init' row, or 1 when no such row exists.
     */
    public static int getInitRecordId(final SQLiteDatabase database) {
        int id = 1;
        Cursor cursor = database.rawQuery("SELECT _id FROM aclogger WHERE type = 'Init' LIMIT 1;", null);

        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }

        cursor.close();
        return id;
    }

    /**
     * Sent plus received bytes over rows of the type whose time starts with the given text, as one
     * sum.
     */
    public static long getTrafficSumSince(SQLiteDatabase database, String type, String date) {
        long total = 0;
        long sent;
        long recv;
        final Cursor cursor = database.rawQuery("SELECT SUM(sent), SUM(rcvd) FROM aclogger WHERE type = ? AND time LIKE ?", new String[]{type, date + "%"});

        if (cursor.moveToFirst()) {
            sent = cursor.getLong(0);
            recv = cursor.getLong(1);
            total = sent + recv;
        }

        cursor.close();

        return total;
    }

    /**
     * Same sum as getTrafficSumSince, limited to rows whose AUTOINCREMENT _id is greater than id,
     * so only rows inserted after that row count.
     */
    public static long getTrafficSumAfterId(SQLiteDatabase database, String type, String date, int id) {
        long total = 0;
        final Cursor cursor = database.rawQuery("SELECT SUM(sent), SUM(rcvd)  FROM aclogger WHERE type = ? AND time LIKE ? AND _id > ?",
                new String[]{type, date + "%", Integer.toString(id)});

        if (cursor.moveToFirst()) {
            total = cursor.getLong(0) + cursor.getLong(1);
        }

        cursor.close();

        return total;
    }

    /**
     * Deletes rows whose time starts with the given text, except 'Init' and 'ICS' rows, which are
     * kept.
     */
    public static void deleteByDatePrefix(SQLiteDatabase dbh, String date) {
        final String where = "time LIKE ? AND type <> 'Init' AND type <> 'ICS';";
        dbh.delete("aclogger", where, new String[]{date + "%"});
    }

    /**
     * Looks at the newest mtime of the type: when it is 905000 ms (15 min 5 s) or more old a
     * sample is collected and false is returned, otherwise true. Periodic sync is started whenever
     * a row comes back.
     */
    public static boolean hasRecentSample(SQLiteDatabase database, String type) {
        boolean result = false;
        long currentTime;
        long recordTime;
        final Cursor cursor = database.rawQuery("SELECT MAX(mtime) AS LASTTIME FROM aclogger WHERE type = ?;", new String[]{type});

        if (cursor.moveToFirst()) {
            recordTime = cursor.getLong(cursor.getColumnIndex("LASTTIME"));
            currentTime = Calendar.getInstance().getTimeInMillis();
            final long timeDiff = currentTime - recordTime;

            if (timeDiff >= 905000L) {
                final TrafficMonitor trafficMonitor = new TrafficMonitor(appContext);
                trafficMonitor.collectSample();
            } else {
                result = true;
            }

            final AlarmScheduler alarm = new AlarmScheduler(appContext);
            alarm.startPeriodicSync();

        } else {
            result = true;
        }

        cursor.close();

        return result;
    }

    /**
     * Returns five ints from the first 'Restrict' row (uid, sent, rcvd, sums, sumr), or {0, hour,
     * minute, hour, minute} of the current time when there is none.
     */
    public static int[] getRestrictSettings(SQLiteDatabase dbh) {
        final Cursor cursor = dbh.rawQuery("SELECT type, uid, title, sent, rcvd, sums, sumr FROM aclogger WHERE type = 'Restrict' LIMIT 1;", null);
        final Calendar calendar = Calendar.getInstance();
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minutes = calendar.get(Calendar.MINUTE);
        int[] output = new int[]{0, hour, minutes, hour, minutes};

        if (cursor.moveToFirst()) {
            output[0] = cursor.getInt(cursor.getColumnIndex("uid"));
            output[1] = cursor.getInt(cursor.getColumnIndex("sent"));
            output[2] = cursor.getInt(cursor.getColumnIndex("rcvd"));
            output[3] = cursor.getInt(cursor.getColumnIndex("sums"));
            output[4] = cursor.getInt(cursor.getColumnIndex("sumr"));
        }

        cursor.close();

        return output;
    }

    /**
     * Sums sent and received bytes of the type over rows whose time starts with the given text;
     * {0, 0} when no row comes back.
     */
    public static long[] getTrafficPairByDate(SQLiteDatabase dbh, String type, String date) {
        final long[] traffic = new long[]{0, 0};

        final Cursor cursor = dbh.rawQuery("SELECT SUM(sent), SUM(rcvd) FROM aclogger WHERE type = ? AND time LIKE ? LIMIT 1;", new String[]{type, date + "%"});

        if (cursor.moveToFirst()) {
            traffic[0] = cursor.getLong(0);
            traffic[1] = cursor.getLong(1);
        }

        cursor.close();

        return traffic;
    }

    /**
     * Per-uid 'Appli' totals ordered by combined traffic, largest first; date is the whole LIKE
     * pattern, so it matches by prefix only if it carries its own wildcard.
     */
    public static ArrayList<AppUsageInfo> getAppListByDate(SQLiteDatabase dbh, String date) {
        final ArrayList<AppUsageInfo> list = new ArrayList<>();

        final Cursor cursor = dbh.rawQuery("SELECT uid, title, SUM(sent), SUM(rcvd) FROM aclogger WHERE time LIKE ? AND type = 'Appli' GROUP BY uid ORDER BY SUM(sent) + SUM(rcvd) DESC;", new String[]{date});

        if (cursor.moveToFirst()) {
            do {
                // Column 3 is SUM(rcvd) and column 2 is SUM(sent), in the rx-then-tx order the
                // constructor takes.
                list.add(new AppUsageInfo(appContext, cursor.getInt(0), cursor.getString(1), cursor.getLong(3), cursor.getLong(2)));
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    public static void deleteAlerts(final SQLiteDatabase dbh) {
        // AND binds tighter than OR, so the time condition applies only to 'Pre' rows and every
        // 'Alert' row matches.
        dbh.execSQL("DELETE FROM aclogger WHERE type = 'Alert'  OR type = 'Pre'  AND time LIKE ?;");
    }

    /**
     * Like getTrafficPairByDate with the arguments swapped, and date is the full LIKE pattern with
     * no wildcard appended.
     */
    public static long[] getTrafficPairByTypeAndDate(SQLiteDatabase dbh, String date, String type) {
        long[] traffic = new long[]{0, 0};

        final Cursor cursor = dbh.rawQuery("SELECT SUM(sent), SUM(rcvd) FROM aclogger WHERE time LIKE ? AND type = ? LIMIT 1;", new String[]{date, type});

        if (cursor.moveToFirst()) {
            traffic[0] = cursor.getLong(0);
            traffic[1] = cursor.getLong(1);
        }

        cursor.close();

        return traffic;
    }

    public static void deleteInitRecords(SQLiteDatabase database) {
        database.execSQL("DELETE FROM aclogger WHERE type = 'Init';");
    }

    /**
     * Creates the table and its two indexes on first open; the counter columns are INTEGER.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE aclogger (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "time TEXT, "
                + "mtime TEXT, "
                + "type TEXT, "
                + "uid INTEGER, "
                + "title TEXT, "
                + "sent INTEGER, "
                + "rcvd INTEGER, "
                + "sums INTEGER, "
                + "sumr INTEGER"
                + ");");
        // time is indexed because most queries filter it by range or LIKE prefix, and uid because
        // the per-app queries filter on it.
        database.execSQL("CREATE INDEX aclogger_time ON aclogger (time COLLATE NOCASE)");
        database.execSQL("CREATE INDEX aclogger_uid ON aclogger (uid COLLATE NOCASE)");
    }

    /**
     * Whatever the old and new versions are, copies every row out to TempHis, recreates aclogger
     * with INTEGER counters and copies them back, all in one transaction, so any failure leaves
     * the old table in place.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.beginTransaction();
        try
        {
            database.execSQL("CREATE TABLE TempHis (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "time TEXT, "
                    + "mtime TEXT, "
                    + "type TEXT, "
                    + "uid INTEGER, "
                    + "title TEXT, "
                    + "sent NUMERIC, "
                    + "rcvd NUMERIC, "
                    + "sums NUMERIC, "
                    + "sumr NUMERIC"
                    + ");");
            // SELECT * copies by column position, so both tables must keep the same column order;
            // the rows, including their _id values, are copied before the drop.
            database.execSQL("INSERT INTO TempHis SELECT * FROM aclogger;");
            database.execSQL("DROP TABLE IF EXISTS aclogger");
            database.execSQL("CREATE TABLE aclogger (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "time TEXT, "
                    + "mtime TEXT, "
                    + "type TEXT, "
                    + "uid INTEGER, "
                    + "title TEXT, "
                    + "sent INTEGER, "
                    + "rcvd INTEGER, "
                    + "sums INTEGER, "
                    + "sumr INTEGER"
                    + ");");
            database.execSQL("INSERT INTO aclogger SELECT * FROM TempHis;");
            database.execSQL("DROP TABLE IF EXISTS " + "TempHis");
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }
}
