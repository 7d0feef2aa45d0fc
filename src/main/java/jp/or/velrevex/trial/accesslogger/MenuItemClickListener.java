package jp.or.velrevex.trial.accesslogger;

import android.view.View;

/**
 * Info: MenuItemClickListener
 * <br><br>
 * This Listener class
 * implements OnClickListener
 * for menu items.
 */
final class MenuItemClickListener implements View.OnClickListener {
    final MainActivity activity;
    final int position;
    final String[] values;

    /**
     * Info: Constructor
     */
    MenuItemClickListener(final MainActivity activity, final int position, final String[] values) {

        this.activity = activity;
        this.position = position;
        this.values = values;

    }

    @Override
    public final void onClick(final View v) {

        // Only the first element of values is used as the title, so values must hold at least one
        // element.
        this.activity.requestPermission(this.position, this.values[0]);
    }
}
