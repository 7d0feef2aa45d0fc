/*
 * Shows an action dialog for a tapped row of the total-app list. The row's AppUsageInfo is handed
 * to AppActionDialogListener, which acts on the chosen item.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.utils.AppUsageInfo;

final class TotalAppItemClickListener implements AdapterView.OnItemClickListener
{
    final TotalAppFragment totalAppFragment;

    TotalAppItemClickListener(TotalAppFragment fragment)
    {
        this.totalAppFragment = fragment;
    }

    @Override
    public final void onItemClick(AdapterView<?> parentView, View view, int position, long id)
    {
        ListView listView = (ListView) parentView;
        AppUsageInfo app = (AppUsageInfo) listView.getItemAtPosition(position);
        // The position of these two items is the index AppActionDialogListener switches on: 0
        // opens the graph and 1 the app's settings.
        CharSequence[] items = {this.totalAppFragment.getString(R.string.graph_view), this.totalAppFragment.getString(R.string.info_view)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.totalAppFragment.getActivity());
        builder.setItems(items, new AppActionDialogListener(this, app));
        builder.create().show();
    }
}
