/*
 * Handles the cancel button on the widget settings screen by setting the Settings activity's
 * result to cancelled and then closing that activity.
 */
package jp.or.velrevex.trial.accesslogger.widget;

import android.app.Activity;
import android.view.View;

/**
 * アプリ内「キャンセル」ボタン押下イベントリスナー
 */
final class CancelButtonListener implements View.OnClickListener {
    final Settings settings;

    CancelButtonListener(final Settings parent) {
        this.settings = parent;
    }

    @Override
    public final void onClick(final View v) {
        settings.setResult(Activity.RESULT_CANCELED);
        settings.finish();
    }
}
