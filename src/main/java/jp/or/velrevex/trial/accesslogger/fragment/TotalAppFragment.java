/*
 * Shows traffic for a date range: summed sent and received bytes from AccessLogDatabase, and a
 * per-app list built by DateRangeLoader. onCreateView reads the start and end strings and the
 * graph type from the arguments. Each onResume restarts loader 4 with that range. onLoadFinished
 * puts the two days in order, writes the period header, queries the totals for the chosen
 * interface type and fills the list. The progress dialog field is shared by the loader callbacks
 * and onPause, and each of them dismisses and clears it. Taps on list rows go to
 * TotalAppItemClickListener.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.app.ProgressDialog;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;
import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.loader.DateRangeLoader;
import jp.or.velrevex.trial.accesslogger.utils.AppListAdapter;
import jp.or.velrevex.trial.accesslogger.utils.AppUsageInfo;
import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;

public class TotalAppFragment extends BaseFragment {

    private TextView dateText;
    private TextView mobileReceivedText;
    private TextView mobileSentText;
    private TextView mobileTitleText;
    private ListView appListView;

    /**
     * Non-null only between onCreateLoader and the dismissal in onLoadFinished or onPause.
     */
    private ProgressDialog progressDialog = null;
    private int graphType;

    /**
     * Replaced by the start and end arguments. onLoadFinished splits them on '-' and parses three
     * numbers, so they must be in year-month-day form.
     */
    private String startDate = "";
    private String endDate = "";

    public static TotalAppFragment newInstance() {
        final TotalAppFragment fragment = new TotalAppFragment();
        final Bundle args = new Bundle();
        args.putInt("section_number", 13);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app, container, false);

        // init starttime and endtime
        Bundle args = getArguments();
        startDate = args.getString("start");
        endDate = args.getString("end");

        // view pointers
        dateText = (TextView) rootView.findViewById(R.id.date_text);
        mobileReceivedText = (TextView) rootView.findViewById(R.id.mobile_rcvd);
        mobileSentText = (TextView) rootView.findViewById(R.id.mobile_sent);
        mobileTitleText = (TextView) rootView.findViewById(R.id.mobile_title);
        // hide next/prev button
        final ImageView prevImage = (ImageView) rootView.findViewById(R.id.prev_image);
        final ImageView nextImage = (ImageView) rootView.findViewById(R.id.next_image);
        // A fixed range has no previous or next step, so the arrows keep their space in the layout
        // but are hidden.
        prevImage.setVisibility(View.INVISIBLE);
        nextImage.setVisibility(View.INVISIBLE);
        // list ivew
        appListView = (ListView) rootView.findViewById(R.id.app_list_ivew);
        // add an OnItemClickListener to the ListView
        appListView.setOnItemClickListener(new TotalAppItemClickListener(this));
        // グラフ種別を引き継ぐ
        // MOBILE通信をしていない場合は、格納値と遷移時の種別を違える
        // というわけで引数から取得した値を元に各データを取得
        int type = 0;
        // A mobile byte counter that reads TrafficStats.UNSUPPORTED (-1) means mobile traffic
        // cannot be measured. The default then becomes 1, which onLoadFinished shows as the
        // all-interface total.
        if (TrafficStats.getMobileRxBytes() > TrafficStats.UNSUPPORTED) {
            // MOBILE接続が有効
            type = 0;
        } else {
            type = 1;
        }
        // The default applies only when graph_type is missing. An explicit value is kept even
        // without a mobile counter; for value 2, onLoadFinished checks the counter again.
        graphType = getArguments().getInt("graph_type", type);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sectionListener != null)
            sectionListener.onSectionShown(13, graphType);
        // UID load 処理
        Bundle args = new Bundle();
        // このクラスではstart/end論理が逆転できる
        args.putString("start", startDate);
        args.putString("end", endDate);

        // Restarting on every resume reloads the list each time the fragment comes back, with a
        // new callbacks object each time.
        getActivity().getSupportLoaderManager().restartLoader(
                4,
                args,
                new TotalAppLoaderCallbacks());
  }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Loader callback
     */
    public final class TotalAppLoaderCallbacks implements
            LoaderManager.LoaderCallbacks {

        @Override
        public final Loader<ArrayList<AppUsageInfo>> onCreateLoader(int loaderId, Bundle bundle) {
            // The spinner stays up for the whole load until onLoadFinished or onPause dismisses
            // it.
            progressDialog = new ProgressDialog(TotalAppFragment.this.getActivity());
            progressDialog.setMessage(getString(R.string.init_label));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

            return new DateRangeLoader(getActivity(), bundle);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object obj) {
            // The unchecked cast relies on loader 4 being a DateRangeLoader that yields this list
            // type.
            final ArrayList<AppUsageInfo> appInfoList =
                    (ArrayList<AppUsageInfo>) obj;

            // 時間指定を揃える
            String[] splitStr = startDate.split("-");
            int startFromYear = Integer.parseInt(splitStr[0]);
            // The string's month counts from 1, while Calendar months count from 0, hence the
            // minus one.
            int startFromMonth = Integer.parseInt(splitStr[1]) - 1;
            int startFromDate = Integer.parseInt(splitStr[2]);
            final Calendar fromCal = Calendar.getInstance();
            // Hours and minutes still hold the current time here; only the sign of period is used
            // before both calendars are reset below. It compares the instants, as a range
            // reversed by one day differs by a day less a few milliseconds.
            fromCal.set(startFromYear, startFromMonth, startFromDate);

            splitStr = endDate.split("-");
            int endToYear = Integer.parseInt(splitStr[0]);
            int endToMonth = Integer.parseInt(splitStr[1]) - 1;
            int endToDate = Integer.parseInt(splitStr[2]);
            final Calendar toCal = Calendar.getInstance();
            toCal.set(endToYear, endToMonth, endToDate);
            int period = toCal.compareTo(fromCal);
            if (period < 0) {
                // 終了日が開始日より前なので入れ替える
                fromCal.set(endToYear, endToMonth, endToDate, 0, 0, 0);
                toCal.set(startFromYear, startFromMonth, startFromDate, 23, 59, 59);
            } else {
                fromCal.set(startFromYear, startFromMonth, startFromDate, 0, 0, 0);
                toCal.set(endToYear, endToMonth, endToDate, 23, 59, 59);
            }

            // The header shows the ordered range, so a reversed input is displayed the right way
            // round.
            final CharSequence cs = getString(R.string.total_period_label,
                    DateFormat.format("yyyy/MM/dd", fromCal),
                    DateFormat.format("yyyy/MM/dd", toCal));
            dateText.setText(cs);

            // 取得したcacheから通信量取得
            long[] dataSet;
            // Stays Mobile for graph type 0, and for type 2 when mobile counters exist. It becomes
            // Total for type 1, and for type 2 without mobile counters. Other values keep Mobile
            // and leave the title text unchanged.
            String type = "Mobile";
            switch (graphType) {
                case 0:
                    mobileTitleText.setText(getString(R.string.mobile_title_label));
                    break;
                case 2:
                    if (TrafficStats.getMobileRxBytes() != TrafficStats.UNSUPPORTED) {
                        mobileTitleText.setText(getString(R.string.mobile_title_label));
                        break;
                    }
                    // FALLTHROUGH
                case 1:
                    type = "Total";
                    mobileTitleText.setText(getString(R.string.all_if_label));
                    break;
                default:
                    break;
            }
            // The returned pair is read with sent bytes at index 0 and received bytes at index 1.
            dataSet = AccessLogDatabase.getTrafficPair(
                    AccessLogDatabase.getInstance(
                            TotalAppFragment.this.getActivity()).getReadableDatabase(),
                    fromCal.getTimeInMillis(), toCal.getTimeInMillis(), type);

            final String sentString = NetworkUtils.formatBytes(dataSet[0]);
            final String rcvdString = NetworkUtils.formatBytes(dataSet[1]);

            mobileReceivedText.setText(rcvdString);
            mobileSentText.setText(sentString);

            final AppListAdapter adapter = new AppListAdapter(
                    TotalAppFragment.this.getActivity(), appInfoList);
            // Each load replaces the previous adapter with a new one built from the fresh list.
            appListView.setAdapter(adapter);
            adapter.setNotifyOnChange(true);
            // Dismissed only after the list is set, so the spinner covers the screen until the
            // view is filled.
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        public final void onLoaderReset(Loader loader) {
            // do nothing
        }
    }
}
