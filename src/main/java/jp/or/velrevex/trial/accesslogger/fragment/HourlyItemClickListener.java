/*
 * Opens a two-item menu when a row of HourlyFragment's app list is tapped. The row's AppUsageInfo
 * and this listener go to an AppMenuClickListener, which reaches the fragment later through owner.
 * The order of the items fixes the indices that listener switches on: the graph entry first, then
 * the info entry.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.utils.AppUsageInfo;

final class HourlyItemClickListener implements ListView.OnItemClickListener {

    final HourlyFragment owner;

    HourlyItemClickListener(HourlyFragment hourly) {
        owner = hourly;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // 一覧から選択されたアプリのメニューを表示
        final ListView listView = (ListView) adapterView;
        final AppUsageInfo app = (AppUsageInfo) listView.getItemAtPosition(position);
        final CharSequence[] items = new CharSequence[] {
                owner.getString(R.string.graph_view),
                owner.getString(R.string.info_view)
        };
        final android.app.AlertDialog.Builder builder
                = new AlertDialog.Builder(owner.getActivity());
        builder.setItems(items, new AppMenuClickListener(this, app));
        builder.create().show();
    }
}
