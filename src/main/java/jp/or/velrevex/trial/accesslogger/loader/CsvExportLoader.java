/*
 * Exports hourly traffic rows to a CSV file under TrafficLogger on external storage, named by a
 * timestamp, on the loader's background thread. loadInBackground checks the storage state and
 * calls writeCsv only when storage is mounted writable. writeCsv builds the whole text in memory
 * from a localized header and AccessLogDatabase.exportHourlyCsv output, then writes it as UTF-8.
 * The returned ExportResult carries a status code telling which case occurred. The
 * ProgressListener receives a 1-based step count, and onStopLoading drops it so that no further
 * steps are reported.
 */
package jp.or.velrevex.trial.accesslogger.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;
import jp.or.velrevex.trial.accesslogger.R;

/**
 * CSV エクスポートを行うローダークラス。
 *
 */
public final class CsvExportLoader extends AsyncTaskLoader {
  /**
   * 進捗状況コールバックインタフェース
   *
   */
  public interface ProgressListener {
    /**
     * Called once per pass of the writeCsv loop, with 1 for the first pass.
     */
    public void onProgress(int pos);
  }
  
  /**
   * コンテキスト
   */
  private Context             context    = null;
  
  /**
   * 開始日付
  */
  private String              startDate;
  
  /**
   * 終了日付
   */
  private String              endDate;
  
  /**
   * プログレスリスナ
   */
  private ProgressListener    listener   = null;
  
  /**
   * SQLite DBヘルパーインスタンス。
   */
  private AccessLogDatabase       dbHelper;
  
  /**
   * 
   * @param context
   * @param args
   */
  public CsvExportLoader(Context context, Bundle args, ProgressListener listener) {
    super(context);

    this.context = context;
    // args must hold "start" and "end" as yyyy-MM-dd strings, because parseDate splits them on "-"
    // and throws if a part is missing or not numeric.
    this.startDate = args.getString("start");
    this.endDate = args.getString("end");
    this.listener = listener;
    dbHelper = AccessLogDatabase.getInstance(context);
  }

  /**
   * 指定日付のデータを CSV ファイルに出力する。
   * @param path 出力先パス
   */
  private boolean writeCsv(String path) {
    boolean ret = false;
    File outputFile = new File(path);
    
    // mkdir creates only the last missing directory level. If that fails, writeCsv returns false
    // and the loader reports status 5.
    if ((outputFile.getParentFile().exists() == false) && 
        (outputFile.getParentFile().mkdir() == false)) {
      return ret;
    }
    
    final Calendar startCalendar = parseDate(startDate);
    final Calendar endCalendar = parseDate(endDate);     
    final long diff = endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis();
    final int days = (int)(diff / (1000 * 60 * 60 * 24));
    
    // 範囲の早い方の日付から出力する
    final Calendar current;
    
    if (days < 0) {
      current = endCalendar;
    } else {
      current = startCalendar;
    }
    // The day starts at 00:00:00.
    current.set(Calendar.HOUR_OF_DAY, 0);
    current.set(Calendar.MINUTE, 0);
    current.set(Calendar.SECOND, 0);
    
    final String LINE_FEED = System.getProperty("line.separator");

    StringBuilder str = new StringBuilder();
    str.append(context.getString(R.string.csv_time_label));
    str.append(",");
    str.append(context.getString(R.string.csv_title_label));
    str.append(",");
    str.append(context.getString(R.string.csv_uid_label));
    str.append(",");
    str.append(context.getString(R.string.csv_sent_label));
    str.append(",");
    str.append(context.getString(R.string.csv_received_label));
    str.append(LINE_FEED);

    final SQLiteDatabase db = dbHelper.getReadableDatabase();
    db.beginTransaction();
    
    // Runs Math.abs(days)+1 times: equal dates give one pass, and a range of -2 days gives three
    // passes with progress 1, 2 and 3.
    for (int i = 0; i <= Math.abs(days); i++) {
      // onStopLoading may clear the field on the UI thread, so it is read once.
      final ProgressListener progressListener = listener;
      if (progressListener != null) {
        progressListener.onProgress(i + 1);
      }
      // Appends the rows that exportHourlyCsv returns for current after the header built above.
      // Nothing reaches the file until the loop has finished.
      str = str.append(AccessLogDatabase.exportHourlyCsv(db, current));
    }
    
    db.setTransactionSuccessful();
    db.endTransaction();

    FileOutputStream out = null;
    try {
      // The file is opened in append mode, so if a file with this name already exists, the new
      // text follows its contents.
      out = new FileOutputStream(outputFile, true);
      OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
      BufferedWriter bw = new BufferedWriter(writer);
      bw.write(str.toString());
      // Closing the BufferedWriter flushes it through to out. ret becomes true only after that
      // succeeds, and any IOException leaves it false.
      bw.close();
      ret = true;
    } catch (IOException e) {
    } finally {
      if (out != null) {
        try { out.close(); } catch (IOException e) { }
      }
    }
    
    return ret;
  }

  /**
   * yyyy-MM-dd 形式の日付文字列を Calendar に変換する。
   * @param dateStr 日付文字列
   * @return 変換した Calendar
   */
  private static Calendar parseDate(String dateStr) {
    final Calendar calendar = Calendar.getInstance();
    final String[] datePart = dateStr.split("-");
    final String yearStr = datePart[0];
    final String monthStr = datePart[1];
    final String dateOfMonthStr = datePart[2];
    // Calendar months are 0-based, so month "03" becomes 2. The time is cleared, so two dates
    // differ by whole days and a range reversed by one day is not divided down to 0.
    calendar.clear();
    calendar.set(Integer.parseInt(yearStr),
                 Integer.parseInt(monthStr) - 1,
                 Integer.parseInt(dateOfMonthStr));
    return calendar;
  }
  
  /**
   * ローダー定義
   */
  @Override
  public final Object loadInBackground() {
    final ExportResult result = new ExportResult();
    final String timeStamp = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString();
    final String fileName = Environment.getExternalStorageDirectory() + "/TrafficLogger/" + timeStamp + ".csv";
    final String stat = Environment.getExternalStorageState();
    
    // Status codes: 2 read-only, 3 unmounted, 4 removed, 1 written, 5 mounted but writing failed,
    // 0 any other state. A path is set only for status 1.
    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(stat)) {
      result.setStatus(2);
      result.setPath(null);
      
    } else if (Environment.MEDIA_UNMOUNTED.equals(stat)) {
      result.setStatus(3);
      result.setPath(null);      
    } else if (Environment.MEDIA_REMOVED.equals(stat)) {
      result.setStatus(4);
      result.setPath(null);      
    } else if (Environment.MEDIA_MOUNTED.equals(stat)) {
      if (writeCsv(fileName)) {
        result.setStatus(1);
        result.setPath(fileName);
      } else {
        result.setStatus(5);
        result.setPath(null);
      }
    } else {
      result.setStatus(0);
      result.setPath(null);      
    }

    return result;
  }
  
  /**
   * @see android.support.v4.content.Loader#onReset()
   */
  @Override
  protected final void onReset() {
      cancelLoad();
      super.onReset();
  }

  /**
   * @see android.support.v4.content.Loader#onStartLoading()
   */
  @Override
  protected final void onStartLoading() {
      forceLoad();
      super.onStartLoading();
  }

  /**
   * @see android.support.v4.content.Loader#onStopLoading()
   */
  @Override
  protected final void onStopLoading() {
  	cancelLoad();
    // Clearing listener stops onProgress calls from a load that is still running, because writeCsv
    // reads the field again on each pass.
    listener = null;
    super.onStopLoading();
  }
}
