/*
 * Runs when the user confirms the widget settings. It first checks purchase records: periods above
 * 1 need one option item, and period 0 needs two items. If a purchase is missing, it shows a
 * purchase dialog and leaves the screen open. Otherwise it appends the widget id to the shared id
 * list and saves skin, period and packet flag in a per-widget preferences file. It then computes
 * traffic totals for the chosen period, draws the widget through RemoteViews, and returns
 * RESULT_OK with the widget id before closing the activity.
 */
package jp.or.velrevex.trial.accesslogger.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.MainActivity;
import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.dialog.MessageDialogFragment;
import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;
import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;

/**
 * アプリ内「決定」ボタン押下イベントリスナー
 */
final class SetButtonListener implements View.OnClickListener {

    /**
     * The owning activity. Its skin, period, packet, skinResId and textColor fields are set by the
     * other listeners and drive everything this handler saves and draws.
     */
    final Settings settings;

    SetButtonListener(final Settings parent) {
        this.settings = parent;
    }

    @Override
    public final void onClick(final View v) {
        // インアプリ課金払い出し判定（個別設定も課金判定行う）
        PurchaseDb pdb = PurchaseDb.getInstance(settings.getApplicationContext());
        // This one readable database handle is passed to every isPurchased check below.
        SQLiteDatabase db = pdb.getReadableDatabase();
        // Period 1 (day) passes both checks with no purchase. Periods 2 and 3 need
        // trial_option_002, and period 0 needs both trial_option_001 and trial_set_001.
        if (settings.period > 1
                && !PurchaseDb.isPurchased(db, "trial_option_002")) {
            // 期間指定を購入していないのに期間指定してもはじいておく
            MessageDialogFragment mdf = MessageDialogFragment.newInstance(
                settings.getString(R.string.purchase_announce,
                                   settings.getString(R.string.option_item002)),
                settings.getString(R.string.purchase_label));
            // In both purchase branches the dialog is the only effect; nothing is saved and the
            // activity stays open, so the user can change the period or cancel.
            mdf.show(settings.getSupportFragmentManager(), "Purchase");
        } else if (settings.period == 0
                && (!PurchaseDb.isPurchased(db, "trial_option_001")
                   || !PurchaseDb.isPurchased(db, "trial_set_001"))) {
            // 課金アイテムを購入していない場合は処理しない
            MessageDialogFragment mdf = MessageDialogFragment.newInstance(
                settings.getString(R.string.purchase_announce,
                                   settings.getString(R.string.option_item001)),
                settings.getString(R.string.purchase_label));
            mdf.show(settings.getSupportFragmentManager(), "Purchase");
        } else {

            String dispDate = "";
            // Index 0 holds the sent total and index 1 the received total, matching the sent and
            // received fields drawn below; the three-day loop adds into these starting zeros.
            long[] totals = new long[2];
            final int appWidgetId;
            RemoteViews views;
            AppWidgetManager manager;
            Intent intent = settings.getIntent();
            Bundle extras = intent.getExtras();
            // Without extras nothing is saved or drawn, and the cancelled result set in
            // Settings.onCreate stays in place.
            if (extras != null) {
                // Falls back to 0 when the extra is absent.
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                SharedPreferences sp = settings.getSharedPreferences("AccessLoggerPref",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                String oldIds = sp.getString("id", "");
                // The list is a comma-joined string that starts with a comma: an empty list plus
                // id 5 gives ",5", and adding 7 gives ",5,7". Widget.onReceive skips the empty
                // piece when it rewrites the list.
                editor.putString("id", oldIds + "," + appWidgetId);
                // ウィジェットIDリストへ追加
                editor.apply();

                // ウィジェットID個別SharedPreferencesに表示種類設定保存
                SharedPreferences widgetPref =
                    settings.getSharedPreferences("widget_pref_" + appWidgetId,
                                                  Context.MODE_PRIVATE);
                // Widget.updateWidget reads these same keys. The period is stored under action,
                // and a stored action of 0 or more is what marks the widget as configured there.
                editor = widgetPref.edit();
                editor.putInt("skin", settings.skin);
                editor.putInt("action", settings.period);
                editor.putBoolean("packet", settings.packet);
                editor.apply();

                // ウィジェットIDに対応するACTIONを設定し、戻り値のIntent準備
                Calendar calendar = Calendar.getInstance();
                // MainActivityに直接ダイレクトでアクセスする
                Intent launchIntent = new Intent(settings.getApplicationContext(), MainActivity.class);
                // Uses the same action string that Widget.updateWidget sets on its click intent.
                launchIntent.setAction("jp.or.velrevex.trial.accesslogger.Widget.WIDGET_CLICK");
                switch (settings.period) {
                    case 0:
                        // 月
                        dispDate = DateFormat.format("yyyy-MM", calendar).toString();
                        // Month mode passes the year and month with a trailing hyphen to
                        // getTrafficTotals, while day mode below passes the full yyyy-MM-dd date.
                        totals = NetworkUtils.getTrafficTotals(settings.getApplicationContext(), dispDate + "-");
                            launchIntent.putExtra("section_number", 0);
                            break;
                        case 1:
                            // 日
                            dispDate = DateFormat.format("yyyy-MM-dd", calendar).toString();
                            totals = NetworkUtils.getTrafficTotals(settings.getApplicationContext(), dispDate);
                            launchIntent.putExtra("section_number", 1);
                            // Only day mode passes a target_date, paired with section_number 1.
                            launchIntent.putExtra("target_date", dispDate);
                            break;
                        case 2:
                        case 3:
                            // 期間指定
                            // 期間開始日を算出
                            calendar.add(Calendar.DAY_OF_MONTH, settings.period * -1);
                            dispDate = DateFormat.format("MM/dd", calendar).toString() + "~";
                            // strStart and strEnd keep the yyyy-MM-dd form for MainActivity, while
                            // dispDate holds the short MM/dd form for the widget label.
                            String strStart = DateFormat.format("yyyy-MM-dd", calendar).toString();

                            // 終了日を算出
                            calendar.add(Calendar.DAY_OF_MONTH, 2); // +2日
                            dispDate += DateFormat.format("MM/dd", calendar).toString();
                            String strEnd = DateFormat.format("yyyy-MM-dd", calendar).toString();


                            // A second calendar is needed because calendar already sits on the end
                            // day. For period 2 the loop sums today minus 2, today minus 1 and
                            // today.
                            Calendar currentDay = Calendar.getInstance();
                            currentDay.add(Calendar.DAY_OF_MONTH, settings.period * -1);
                            // 3日分ループし、合計算出
                            for (int dcnt = 0; dcnt < 3; dcnt++) {
                                String dispDay = DateFormat.format("yyyy-MM-dd", currentDay).toString();
                                long[] currentLog = NetworkUtils.getTrafficTotals(
                                    settings.getApplicationContext(), dispDay);
                                totals[0] += currentLog[0];
                                totals[1] += currentLog[1];
                                currentDay.add(Calendar.DAY_OF_MONTH, 1);
                            }

                            // Section 13 is the value this code pairs with the start and end
                            // extras for a range.
                            launchIntent.putExtra("section_number", 13);
                            launchIntent.putExtra("start", strStart);
                            launchIntent.putExtra("end", strEnd);
                        break;
                    default:
                        break;
                }

                // 算出したトータル通信量を単位付きに変更
                String trafficString;
                // パケット数表示の場合は128byte計算
                if (settings.packet) {
                    // A part packet counts as a whole one: 1000 bytes become 8 packets.
                    BigDecimal bigDecimal = new BigDecimal((totals[0] + totals[1])
                            / 128.0);
                    // Dividing by 128.0 rather than 128 keeps the fraction, so rounding up can
                    // apply; zero traffic still gives 0.
                    bigDecimal = bigDecimal.setScale(0, RoundingMode.UP);
                    long longPacket = bigDecimal.longValue();
                    trafficString = NetworkUtils.formatPacketCount(
                            settings.getApplicationContext(), longPacket);
                } else {
                    // In byte mode the third field shows sent plus received as one formatted size.
                    long longTraffic = totals[0] + totals[1];
                    trafficString = NetworkUtils.formatBytes(longTraffic);
                }
                // PendingIntentを使うことでウィジェット画面Activity外からActivityを起動する
                PendingIntent pIntent = PendingIntent.getActivity(
                    settings.getApplicationContext(), appWidgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The PendingIntent above uses appWidgetId as its request code, so each widget
                // keeps its own extras under FLAG_UPDATE_CURRENT instead of overwriting another
                // widget's.
                manager = AppWidgetManager.getInstance(settings);
                views = new RemoteViews(settings.getPackageName(), R.layout.widget);
                views.setOnClickPendingIntent(R.id.w_back, pIntent);
                views.setImageViewResource(R.id.w_back, settings.skinResId);
                views.setTextColor(R.id.w_label_date, settings.textColor);
                views.setTextColor(R.id.w_label_s, settings.textColor);
                views.setTextColor(R.id.w_sentValue, settings.textColor);
                views.setTextColor(R.id.w_label_r, settings.textColor);
                views.setTextColor(R.id.w_rcvdValue, settings.textColor);
                views.setTextColor(R.id.w_packetValue, settings.textColor);
                // replaceAll turns the yyyy-MM and yyyy-MM-dd forms into slashes; the MM/dd~MM/dd
                // range form has no hyphens and stays as it is.
                views.setTextViewText(R.id.w_label_date, dispDate.replaceAll("-", "/"));
                views.setTextViewText(R.id.w_sentValue, NetworkUtils.formatBytes(totals[0]));
                views.setTextViewText(R.id.w_rcvdValue, NetworkUtils.formatBytes(totals[1]));
                views.setTextViewText(R.id.w_packetValue, trafficString);
                manager.updateAppWidget(appWidgetId, views); //表示状態を更新
                // A widget configuration activity must return RESULT_OK with EXTRA_APPWIDGET_ID,
                // or the host treats the setup as cancelled and does not add the widget.
                Intent upIntent = new Intent();
                upIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                settings.setResult(Activity.RESULT_OK, upIntent);
                settings.finish();
            }
        }
    }
}
