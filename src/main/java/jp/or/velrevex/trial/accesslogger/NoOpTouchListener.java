/*
 * Touch listener that returns false for every event, so touches are never consumed here and pass
 * on to the view's own handling.
 */
package jp.or.velrevex.trial.accesslogger;

import android.view.MotionEvent;
import android.view.View;

/**
 * Info: NoOpTouchListener
 * <br>
 * タッチイベントを消費しないリスナー
 */
final class NoOpTouchListener implements View.OnTouchListener {
    final MainActivity activity;

    NoOpTouchListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {

        return false;
    }
}
