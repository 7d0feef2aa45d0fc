/*
 * App widget provider that redraws widgets from their saved per-widget settings. updateWidget
 * reads the widget_pref_ preferences written by SetButtonListener and computes sent and received
 * totals for a month, day or three-day range. It then pushes a RemoteViews layout whose click
 * opens MainActivity. onUpdate redraws the ids the system passes in. onReceive handles a custom
 * refresh action and screen unlock, redrawing one given widget or every saved id that
 * AppWidgetManager still reports, and prunes the saved id list.
 */
package jp.or.velrevex.trial.accesslogger.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.MainActivity;
import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;

/**
 * トラフィックログ情報表示ウィジェットAppWidgetProvider
 */
public class Widget extends AppWidgetProvider {

    /**
     * Static and stateless, so onReceive and onUpdate can share it; everything it needs comes from
     * the widget's preferences.
     */
    static private void updateWidget(Context context, int appWidgetId) {
        SharedPreferences pref =
            context.getSharedPreferences("widget_pref_" + appWidgetId,
                                         Context.MODE_PRIVATE);
        // A result of -1 means no settings were saved for this id, because configuration was not
        // confirmed, so the widget is left untouched.
        int action = pref.getInt("action", -1);
        if (action >= 0) {
            int skin = pref.getInt("skin", 0);
            int backResId = NetworkUtils.getStyleResources(context, skin)[0];
            int textColor = NetworkUtils.getStyleResources(context, skin)[1];
            boolean packet = pref.getBoolean("packet", true);
            String dispDate = "";
            // Index 0 is sent and index 1 is received; the three-day loop adds into these zeros.
            long[] totals = new long[2];
            AppWidgetManager manager = AppWidgetManager.getInstance(context);

            /*
             * ウィジェットから起動された時のメインACTIVITY渡しパラメーター設定
             */
            Calendar calendar = Calendar.getInstance();
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.setAction("jp.or.velrevex.trial.accesslogger.Widget.WIDGET_CLICK");
            // This widget extra is set only here; SetButtonListener's first draw does not add it.
            launchIntent.putExtra("widget", true);
            switch (action) {
                case 0:
                    // 月
                    dispDate = DateFormat.format("yyyy-MM", calendar).toString();
                    // Month mode passes the year and month with a trailing hyphen, while day mode
                    // passes a full yyyy-MM-dd date.
                    totals = NetworkUtils.getTrafficTotals(context, dispDate + "-");
                    launchIntent.putExtra("section_number", 0);
                    break;
                case 1:
                    // 日
                    dispDate = DateFormat.format("yyyy-MM-dd", calendar).toString();
                    totals = NetworkUtils.getTrafficTotals(context, dispDate);
                    launchIntent.putExtra("section_number", 1);
                    launchIntent.putExtra("target_date", dispDate);
                    break;
                case 2:
                case 3:
                    // 期間指定
                    // 期間開始日を算出
                    calendar.add(Calendar.DAY_OF_MONTH, action * -1);
                    // The start is today minus action days: action 2 covers today minus 2 through
                    // today, and action 3 covers today minus 3 through yesterday.
                    dispDate = DateFormat.format("MM/dd", calendar).toString() + "~";
                    String strStart = DateFormat.format("yyyy-MM-dd", calendar).toString();
                    // 終了日を算出
                    calendar.add(Calendar.DAY_OF_MONTH, 2); // +2日
                    dispDate += DateFormat.format("MM/dd", calendar).toString();
                    String strEnd = DateFormat.format("yyyy-MM-dd", calendar).toString();

                    // A separate calendar is needed because calendar has already advanced to the
                    // end day.
                    Calendar currentDay = Calendar.getInstance();
                    currentDay.add(Calendar.DAY_OF_MONTH, action * -1);
                    // 3日分ループし、合計算出
                    for (int dcnt = 0; dcnt < 3; dcnt++) {
                        String dispDay = DateFormat.format("yyyy-MM-dd", currentDay).toString();
                        long[] currentLog = NetworkUtils.getTrafficTotals(context, dispDay);
                        totals[0] += currentLog[0];
                        totals[1] += currentLog[1];
                        currentDay.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    // Section 13 goes together with the start and end extras, both in yyyy-MM-dd
                    // form.
                    launchIntent.putExtra("section_number", 13);
                    launchIntent.putExtra("start", strStart);
                    launchIntent.putExtra("end", strEnd);
                    break;
                default:
                    break;
            }

            // 算出したトータル通信量を単位付きに変更
            // パケット数表示の場合は128byte計算
            String trafficString;
            // A part packet counts as a whole one: 1000 bytes gives 8 packets.
            if (packet) {
                // Combined bytes are divided by 128.0 and rounded up to a whole packet count.
                trafficString = NetworkUtils.formatPacketCount(context,
                        new BigDecimal((totals[0] + totals[1])
                                            / 128.0).setScale(0, RoundingMode.UP).longValue());
            } else {
                trafficString = NetworkUtils.formatBytes(totals[0] + totals[1]);
            }

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            // PendingIntentを使うことでウィジェット画面Activity外からActivityを起動する
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    appWidgetId,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Using appWidgetId as the request code keeps each widget's launch extras separate
            // under FLAG_UPDATE_CURRENT.
            views.setOnClickPendingIntent(R.id.w_back, pendingIntent);
            views.setImageViewResource(R.id.w_back, backResId);
            views.setTextColor(R.id.w_label_date, textColor);
            views.setTextColor(R.id.w_label_s, textColor);
            views.setTextColor(R.id.w_sentValue, textColor);
            views.setTextColor(R.id.w_label_r, textColor);
            views.setTextColor(R.id.w_rcvdValue, textColor);
            views.setTextColor(R.id.w_packetValue, textColor);
            // Hyphens become slashes for month and day modes; the range label has none.
            views.setTextViewText(R.id.w_label_date, dispDate.replaceAll("-", "/"));
            views.setTextViewText(R.id.w_sentValue, NetworkUtils.formatBytes(totals[0]));
            views.setTextViewText(R.id.w_rcvdValue, NetworkUtils.formatBytes(totals[1]));
            views.setTextViewText(R.id.w_packetValue, trafficString);
            manager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Deleted ids stay in the saved list until the full refresh in onReceive drops them,
        // because AppWidgetManager no longer reports them.
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // 対象のブロードキャストかをチェック
        if (action.equals("jp.or.velrevex.trial.accesslogger.Widget.ACTION_WIDGET")
                || action.equals(Intent.ACTION_USER_PRESENT)) {
            // A value of -1 marks a broadcast without a specific widget, which triggers the full
            // refresh.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId < 0) {
                // ID指定が無い場合は登録済みの全ウィジェットを更新
                ComponentName widget = new ComponentName(context, Widget.class);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                int[] widgetIds = manager.getAppWidgetIds(widget);
                // Sorting is required because binarySearch below only works on a sorted array.
                Arrays.sort(widgetIds);
                // 登録済みIDリスト取得
                SharedPreferences prefMaster =
                    context.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE);
                // A null value means SetButtonListener has never saved an id, so there is nothing
                // to redraw.
                String registIdList = prefMaster.getString("id", null);
                // NULLの場合は登録ウィジェット無し
                if (registIdList == null) {
                    return;
                }
                // 既存ウィジェットIDリストをコンマで分割
                String[] widgetIdArray = registIdList.split(",");
                StringBuilder newRegistIds = new StringBuilder();
                // Example: ",5,7,9" with widget 7 removed splits into an empty piece, 5, 7 and 9.
                // The empty piece and 7 are skipped, and "5,9" is saved.
                for (String id : widgetIdArray) {
                    // 配列を回して空文字ではないか、有効なIDかチェック
                    if (!id.equals("") && Arrays.binarySearch(widgetIds, Integer.parseInt(id)) >= 0) {
                        // 上記チェックに該当したもののみウィジェット情報再描画
                        updateWidget(context, Integer.parseInt(id));
                        // 有効なIDに限りCSVを再生成
                        newRegistIds.append(id).append(",");
                    }
                }
                // 最終コンマを削って保存
                String newRegistIdCsv = newRegistIds.toString();
                // Only a non-empty list is saved. If no valid id remains, the builder is empty and
                // the old stored list is kept unchanged.
                if (newRegistIdCsv.length() - 1 > 0) {
                    SharedPreferences.Editor editor = prefMaster.edit();
                    editor.putString("id", newRegistIdCsv.substring(0, newRegistIdCsv.length() - 1));
                    editor.apply();
                }
            } else {
                // 個別のAppWidgetIdが指定されている場合
                updateWidget(context, appWidgetId);
            }
        }
        // The base class still dispatches the standard widget broadcasts, such as update and
        // delete, to onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // ウィジェットIDリストのWIDGETを一括でupdate表示
        for (int id : appWidgetIds) {
            // Ids without saved settings are skipped inside updateWidget, so a widget still being
            // configured keeps its current view.
            updateWidget(context, id);
        }
    }
}
