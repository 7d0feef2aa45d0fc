/*
 * Loads statistics for a date range on a worker thread. onStartLoading gets the AccessLogDatabase
 * singleton, opens a readable database and forces a load. loadInBackground then queries that
 * database: without a uid filter it uses getDailyStats with the category's two series, and with a
 * uid it uses getDailyAppStats for that app. Stopping or resetting the loader cancels a load that
 * is still running. The loader is declared as a raw type, so its result is a plain Object that the
 * caller must cast to the type the chosen query returns.
 */
package jp.or.velrevex.trial.accesslogger.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Date;

import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;

/**
 * 日付別受信量累計統計リストの生成を行うローダークラス。
 * 
 */
public final class DailyStatsLoader extends AsyncTaskLoader {
  /**
   * 日付
   */
  private Date startDate;
  
  /**
   * 日付
   */
  private Date endDate;
  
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
  public DailyStatsLoader(Context context, Date start, Date end, long uid, int category) {
    super(context);

    this.context = context;
    this.startDate = start;
    this.endDate = end;
    this.uidFilter = uid;
    this.category = category;
  }
  
  /**
   * ローダー定義
   */
  @Override
  public final Object loadInBackground() {
    // Reuses the database opened in onStartLoading, reopening it if it was closed in between.
    if (database == null || database.isOpen() == false) {
      database = dbHelper.getReadableDatabase();
    }
    
    // Two series names chosen by category; for categories other than 0 to 2 both stay null.
    String targets[] = new String[2];
    
    // Categories 1 and 2 each replace one of category 0's names with Total.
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
    
    Object result;
    
    // uid -1 means no app filter and category stats are returned; any other uid gives per-app
    // daily stats and targets go unused.
    if (uidFilter == -1) {
      result = AccessLogDatabase.getDailyStats(database, startDate, endDate, category, targets);
    } else {
      result = AccessLogDatabase.getDailyAppStats(database, startDate, endDate, uidFilter);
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

    // forceLoad runs on every start, so each return to the started state runs the query again
    // instead of reusing an earlier result.
    forceLoad();
    super.onStartLoading();
  }

  /**
   * @see android.support.v4.content.Loader#onStopLoading()
   */
  @Override
  protected final void onStopLoading() {
  	// After a stop no result is delivered; the next onStartLoading loads again from scratch.
  	cancelLoad();
    super.onStopLoading();
  }
}
