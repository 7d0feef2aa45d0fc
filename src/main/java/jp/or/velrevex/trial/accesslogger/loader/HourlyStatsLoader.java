/*
 * Loads statistics for one date on a worker thread. onStartLoading gets the AccessLogDatabase
 * singleton, opens a readable database and forces a load. loadInBackground then returns a TreeMap
 * of DailyTraffic counters: from getHourlyStats for the category's two series when no uid is set,
 * or from getHourlyAppStats for that app. Stopping or resetting the loader cancels any load in
 * progress, and each start queries the database again.
 */
package jp.or.velrevex.trial.accesslogger.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Date;
import java.util.TreeMap;

import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;
import jp.or.velrevex.trial.accesslogger.utils.DailyTraffic;

/**
 * 時間別受信量累計統計リストの生成を行うローダークラス。
 * 
 */
public final class HourlyStatsLoader extends AsyncTaskLoader {
  /**
   * 日付
   */
  private Date                date;
  
  /**
   * UIDフィルタ
   */
  private long                uidFilter  = -1;
  
  /**
   * 統計カテゴリ
   */
  private int                 category  = -1;
  
  /**
   * SQLiteデータベースインスタンス
   */
  private SQLiteDatabase      database   = null;
  
  /**
   * コンテキスト
   */
  private Context             context    = null;
  
  /**
   * SQLite DBヘルパーインスタンス。
   */
  private AccessLogDatabase       dbHelper;
    
  /**
   * @param context
   */
  public HourlyStatsLoader(Context context, Date date, long uid, int category) {
    super(context);

    this.context = context;
    this.date = date;
    // -1 takes the category branch; an app's uid reads that app's own hours.
    this.uidFilter = uid;
    this.category = category;
  }
  
  /**
   * ローダー定義
   */
  @Override
  public final Object loadInBackground() {
    // Same check as in onStartLoading, so a load that runs after the handle was closed still has
    // an open database.
    if (database == null || database.isOpen() == false) {
      database = dbHelper.getReadableDatabase();
    }
    
    TreeMap<String, DailyTraffic> result;
    
    // targets is built only on this branch, because only getHourlyStats takes series names.
    if (uidFilter == -1) {
      // Two series names chosen by category; for categories other than 0 to 2 both stay null.
      String targets[] = new String[2];
      
      switch (category) {
      case 0:
        targets[0] = "Mobile";
        targets[1] = "Appli";      
        break;
      case 1:
        targets[0] = "Total";
        targets[1] = "Appli";
        break;
      case 2:
        targets[0] = "Mobile";
        targets[1] = "Total";
        break;
      }
      
      // Hourly stats for the single given date.
      result = AccessLogDatabase.getHourlyStats(database, date, category, targets);
    } else {
      // The per-app query takes no category, so category has no effect on this branch.
      result = AccessLogDatabase.getHourlyAppStats(database, date, uidFilter);
    }
    
    return result;
  }
  
  /**
   * @see android.support.v4.content.Loader#onReset()
   */
  @Override
  protected final void onReset() {
      // Cancelling first means a load still running is not delivered to a loader that has been
      // reset.
      cancelLoad();
      super.onReset();
  }

  /**
   * @see android.support.v4.content.Loader#onStartLoading()
   */
  @Override
  protected final void onStartLoading() {
  	// The helper is fetched here, before forceLoad, so loadInBackground can use it.
  	dbHelper = AccessLogDatabase.getInstance(context);
  	
  	if (database == null || database.isOpen() == false) {
      database = dbHelper.getReadableDatabase();
    }

    // Each start runs the query again instead of reusing an earlier result.
    forceLoad();
    super.onStartLoading();
  }

  /**
   * @see android.support.v4.content.Loader#onStopLoading()
   */
  @Override
  protected final void onStopLoading() {
  	// After a stop no result is delivered; the next onStartLoading loads again.
  	cancelLoad();
    super.onStopLoading();
  }
}
