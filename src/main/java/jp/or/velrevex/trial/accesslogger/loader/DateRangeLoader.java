/*
 * Loads the per-app traffic list for an inclusive range of days given as two yyyy-MM-dd strings.
 * loadInBackground parses both and orders them so that the earlier day starts at 00:00:00 and the
 * later day ends at 23:59:59. It then passes the two epoch-millisecond bounds to
 * AccessLogDatabase.getAppTrafficList on the readable database and returns that result unchanged.
 */
package jp.or.velrevex.trial.accesslogger.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;

/**
 * 日付範囲の指定されたアプリケーション別データ通信量リストの生成を行うローダークラス。
 * 
 */
public final class DateRangeLoader extends AsyncTaskLoader {
  /**
   * 開始日付
   */
  private String              startDate;
  
  /**
   * 終了日付
   */
  private String              endDate;
  
  /**
   * コンテキスト
   */
  private Context             context    = null;
    
  /**
   * @param context
   * @param args
   */
  public DateRangeLoader(Context context, Bundle args) {
    super(context);

    this.context = context;
    // The strings are parsed only in loadInBackground, so a missing key or a malformed value fails
    // there with a NullPointerException, ArrayIndexOutOfBoundsException or NumberFormatException.
    this.startDate = args.getString("start");
    this.endDate = args.getString("end");
  }
  
  /**
   * ローダー定義
   */
  @Override
  public final Object loadInBackground() {
    final Calendar startCalendar;
    final Calendar endCalendar;

    String[] startDatePart = startDate.split("-");
    String startYearStr = startDatePart[0];
    String startMonthStr = startDatePart[1];
    String startDateOfMonthStr = startDatePart[2];
    int startYear = Integer.parseInt(startYearStr);
    // Subtracting 1 maps the 1-based month in the text onto Calendar's 0-based months.
    int startMonth = Integer.parseInt(startMonthStr) - 1;
    int startDateOfMonth = Integer.parseInt(startDateOfMonthStr);
    startCalendar = Calendar.getInstance();
    startCalendar.set(startYear, startMonth, startDateOfMonth);
    
    String[] endDatePart = endDate.split("-");
    String endYearStr = endDatePart[0];
    String endMonthStr = endDatePart[1];
    String endDateOfMonthStr = endDatePart[2];
    int endYear = Integer.parseInt(endYearStr);
    int endMonth = Integer.parseInt(endMonthStr) - 1;
    int endDateOfMonth = Integer.parseInt(endDateOfMonthStr);
    endCalendar = Calendar.getInstance();
    endCalendar.set(endYear, endMonth, endDateOfMonth);

    // Negative means the dates were given in reverse order. The instants are compared, as a range
    // reversed by one day differs by a day less a few milliseconds.
    int days = endCalendar.compareTo(startCalendar);
    
    // Worked case: start day 5 and end day 2 of one month compare negative, so the range becomes
    // day 2 00:00:00 through day 5 23:59:59. Equal days give that single day from 00:00:00 to
    // 23:59:59.
    if (days < 0) {
      startCalendar.set(endYear, endMonth, endDateOfMonth, 0, 0, 0);
      endCalendar.set(startYear, startMonth, startDateOfMonth, 23, 59, 59);
    } else {
      startCalendar.set(startYear, startMonth, startDateOfMonth, 0, 0, 0);
      endCalendar.set(endYear, endMonth, endDateOfMonth, 23, 59, 59);
    }

    final SQLiteDatabase db = AccessLogDatabase.getInstance(context).getReadableDatabase();
    // Both bounds are taken in the default time zone that Calendar.getInstance uses.
    return AccessLogDatabase.getAppTrafficList(db, startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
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
      // Each start runs the query again, because no earlier result is cached.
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
