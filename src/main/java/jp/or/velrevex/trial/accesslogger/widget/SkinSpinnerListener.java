/*
 * Applies the skin chosen in the settings spinner. It stores the position and the resolved
 * background drawable and text color in Settings, then repaints the preview image and its six text
 * views with that color. SetButtonListener later draws the real widget from these stored values.
 */
package jp.or.velrevex.trial.accesslogger.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;

/**
 * アプリ内スキン選択スピナーイベントリスナー
 */
final class SkinSpinnerListener implements AdapterView.OnItemSelectedListener {
    final Settings settings;
    final ImageView skinView;
    final TextView dateView;
    final TextView sentLabelView;
    final TextView sentValueView;
    final TextView rcvdLabelView;
    final TextView rcvdValueView;
    final TextView packetValueView;

    SkinSpinnerListener(final Settings parent,
                        final ImageView imageView,
                        final TextView date,
                        final TextView sLabel,
                        final TextView sValue,
                        final TextView rLabel,
                        final TextView rValue,
                        final TextView packet) {
        this.settings = parent;
        this.skinView = imageView;
        this.dateView = date;
        this.sentLabelView = sLabel;
        this.sentValueView = sValue;
        this.rcvdLabelView = rLabel;
        this.rcvdValueView = rValue;
        this.packetValueView = packet;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent,
                               final View view,
                               final int position,
                               final long id){

        // The position itself is saved as skin, so Widget.updateWidget can resolve the same style
        // again from preferences.
        settings.skin = position;
        // 選択されたスキンの背景画像と文字色を取得
        settings.skinResId = NetworkUtils.getStyleResources(
            settings.getApplicationContext(), position)[0];
        settings.textColor = NetworkUtils.getStyleResources(
            settings.getApplicationContext(), position)[1];

        // Only the preview changes here; the real widget is drawn when the set button is pressed.
        skinView.setImageResource(settings.skinResId);
        dateView.setTextColor(settings.textColor);
        sentLabelView.setTextColor(settings.textColor);
        sentValueView.setTextColor(settings.textColor);
        rcvdLabelView.setTextColor(settings.textColor);
        rcvdValueView.setTextColor(settings.textColor);
        packetValueView.setTextColor(settings.textColor);

    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {

    }
}
