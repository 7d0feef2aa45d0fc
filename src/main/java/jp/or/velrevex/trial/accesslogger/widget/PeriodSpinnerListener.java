/*
 * Reacts to the period spinner on the settings screen by mapping the chosen position through
 * Settings.periodValues into Settings.period. It then writes a matching date caption into the
 * preview label. Values 0 and 1 show the current month or day. Values 2 and 3 show a three-day
 * range with start and end days.
 */
package jp.or.velrevex.trial.accesslogger.widget;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * アプリ内表示期間選択スピナーイベントリスナー
 */
final class PeriodSpinnerListener implements AdapterView.OnItemSelectedListener {
    final Settings settings;
    final TextView label;

    PeriodSpinnerListener(final Settings parent, final TextView tv) {
        this.settings = parent;
        this.label = tv;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent,
                               final View view,
                               final int position,
                               final long id){
        // Stays null for any period outside 0 to 3, so the label is then given null.
        String dispDate = null;
        settings.period = settings.periodValues[position];
        switch (settings.period) {
            case 0:
                // 月
                dispDate = DateFormat.format("yyyy/MM",
                    Calendar.getInstance()).toString();
                break;
            case 1:
                // 日
                dispDate = DateFormat.format("yyyy/MM/dd",
                    Calendar.getInstance()).toString();
                break;
            case 2:
            case 3:
                // 期間指定
                // 期間開始日を算出
                Calendar calendar = Calendar.getInstance();
                // The start is today minus period days, so period 2 starts two days back and
                // period 3 starts three days back.
                calendar.add(Calendar.DAY_OF_MONTH, settings.period * -1);
                dispDate = DateFormat.format("MM/dd", calendar).toString() + "~";

                // 終了日を算出
                calendar.add(Calendar.DAY_OF_MONTH, 2); // +2日
                // The end is the start plus two days, giving a three-day span: period 2 ends today
                // and period 3 ends yesterday.
                dispDate += DateFormat.format("MM/dd", calendar).toString();
                break;
            default:
                break;
        }

        label.setText(dispDate);
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {

    }
}
