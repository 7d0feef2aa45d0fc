/*
 * Adapter that shows AppUsageInfo items: each row is inflated from app_row or reused, then filled
 * with the app's icon, its label and its received and sent byte counts, formatted by
 * NetworkUtils.formatBytes.
 */
package jp.or.velrevex.trial.accesslogger.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.or.velrevex.trial.accesslogger.R;

/**
 * Rows of the hourly and range app lists: icon, label, received and sent traffic.
 */
public final class AppListAdapter extends ArrayAdapter<AppUsageInfo> {

    public AppListAdapter(Context context, ArrayList<AppUsageInfo> apps) {
        super(context, R.layout.app_row, apps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row already holds all four views, so only a null convertView needs inflating.
        // Every field is set again below, so no value from the previous item stays on screen.
        if (row == null) {
            // attachToRoot is false because the list adds the row to its parent itself.
            row = LayoutInflater.from(getContext()).inflate(R.layout.app_row, parent, false);
        }
        AppUsageInfo app = getItem(position);
        ((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(app.getIcon());
        ((TextView) row.findViewById(R.id.app_label)).setText(app.getLabel());
        ((TextView) row.findViewById(R.id.app_rcvd)).setText(NetworkUtils.formatBytes(app.getRxBytes()));
        ((TextView) row.findViewById(R.id.app_sent)).setText(NetworkUtils.formatBytes(app.getTxBytes()));
        return row;
    }
}
