/*
 * Loads an app list from AccessLogDatabase.getAppListByDate for a given prefix on the loader's
 * background thread, and queries again each time the loader starts.
 */
package jp.or.velrevex.trial.accesslogger.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;

/**
 * 前方一致条件でリストの生成を行うローダークラス。
 * 
 */
public final class ItemPrefixLoader extends AsyncTaskLoader {
  /**
   * コンテキスト
   */
  private Context             context    = null;
  
  /**
   * 前方一致フィルタ
   */
  private String              prefix;
    
  /**
   * @param context
   * @param prefix
   */
  public ItemPrefixLoader(Context context, String prefix) {
    super(context);

    this.context = context;
    this.prefix = prefix;
  }
  
  /**
   * ローダー定義
   */
  @Override
  public final Object loadInBackground() {
    final SQLiteDatabase db = AccessLogDatabase.getInstance(context).getReadableDatabase();
    // The trailing % is the SQL wildcard, so "abc" is passed as "abc%". A null prefix becomes
    // "null%" through string concatenation.
    return AccessLogDatabase.getAppListByDate(db, prefix + "%");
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
    super.onStopLoading();
  }
}
