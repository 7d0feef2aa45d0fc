/*
 * Draws one day's network traffic as a horizontally scrolling graph next to a scale. onCreateView
 * reads the day, an optional app uid and the graph type from the arguments. onResume turns the day
 * into start and end milliseconds and restarts loader 1, whose callbacks show a progress dialog
 * while HourlyStatsLoader runs. onLoadFinished fills 24 hourly entries and tracks the largest
 * value of each series. It then replaces the graph area with a GraphScrollView and a ScaleView
 * sized to those maxima. Package-private fields such as graphOffset, hourlyData, targetDate and
 * scrollX are written here and are readable by the gesture listener, which is given this fragment.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.loader.HourlyStatsLoader;
import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;
import jp.or.velrevex.trial.accesslogger.utils.DailyTraffic;
import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;
import jp.or.velrevex.trial.accesslogger.view.GraphView;
import jp.or.velrevex.trial.accesslogger.view.ScaleView;

/**
 * フラグメントとして動作するクラス
 * ローダーから取得したデータをグラフ描画します。
 */
public class DailyFragment extends BaseFragment {

    /**
     * Built once with this fragment and handed to the GestureDetector made in onCreateView.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new DailyGestureListener(this);
    // グラフのオフセット値
    int graphOffset;
    // 日別・時間単位のデータ
    LinkedHashMap<String, long[]> hourlyData;
    // 描画対象の日
    Date targetDate;
    // グラフタイプ
    int graphType;
    // UID:未設定を示す値は-1
    int uid;
    // アプリケーション名
    String appName = "";
    // ジェスチャイベント判別用
    private GestureDetector gestureDetector;
    // グラフエリア
    private LinearLayout graphArea;
    // 描画対象日の文字列（yyyy-MM-ddのフォーマット）
    private String dateText;
    // コンテキスト
    Context context;
    // ダイアログ関連
    private ProgressDialog progressDialog;
    // ラベル関連
    private TextView sentLabel;
    /**
     * The two series labels; onLoadFinished rewrites them to match uid and graphType.
     */
    private TextView receivedLabel;
    // HorizontalScrollViewのオフセット値・初期値は0
    int scrollX = 0;

    /**
     * 画面描画用インスタンスを返します。
     * @return 作成したインスタンス
     */
    public static DailyFragment newInstance() {
        // section_number is set to 1, the same section number onResume reports to the host.
        DailyFragment fragment = new DailyFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", 1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 指定時間帯の通信量をトースト表示します。
     * @param date 対象の日時
     * @param value1 1系列目の通信量
     * @param value2 2系列目の通信量
     */
    void showTrafficToast(String date, long value1, long value2) {
        // These defaults apply when no uid is set and graphType isn't 2; an app uid takes
        // precedence over graph type 2.
        String label1 = "Network";
        String label2 = "Application";
        if (uid >= 0) {
            label1 = getString(R.string.rcvd_label);
            label2 = getString(R.string.sent_label);
        } else if (graphType == 2) {
            label1 = "Mobile";
            label2 = "Total";
        }
        // Both byte counts go through NetworkUtils.formatBytes before they are placed into the
        // toast_label string with the date and the labels.
        Toast.makeText(context,
                getString(R.string.toast_label, date, label1,
                        NetworkUtils.formatBytes(Long.valueOf(value1)), label2,
                        NetworkUtils.formatBytes(Long.valueOf(value2))), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_graph, container, false);
        /** ラベルを取得・設定 */
        receivedLabel = rootView.findViewById(R.id.com_type_1_label);
        sentLabel = rootView.findViewById(R.id.com_type_2_label);
        /** 表示エリアを取得 */
        graphArea = rootView.findViewById(R.id.graph_area);
        // The readable database is opened here only to check purchases for the graph type.
        PurchaseDb purchaseDb = PurchaseDb.getInstance(getActivity());
        SQLiteDatabase mReader = purchaseDb.getReadableDatabase();
        /** 横スクロール（フリック検知用） */
        gestureDetector = new GestureDetector(getActivity(), gestureListener);
        /** パラメタ取得 */
        Bundle bundle = getArguments();
        // A missing or empty target_date falls back to today in yyyy-MM-dd form.
        dateText = bundle.getString("target_date");
        if (dateText == null || dateText.length() == 0) {
            dateText = (String) DateFormat.format("yyyy-MM-dd", Calendar.getInstance());
        }
        // Keeps only the part before the first space, so a value like yyyy-MM-dd kk:mm:ss becomes
        // yyyy-MM-dd, the form onResume splits on dashes.
        dateText = dateText.split(" ")[0];
        // -1 means all apps; a uid of 0 or more switches the labels, the toast text and the loaded
        // series to that app.
        uid = bundle.getInt("uid", -1);
        if (uid >= 0) {
            appName = bundle.getString("app_name");
        }
        // TrafficStats returns -1 when mobile counters aren't supported, so such devices default
        // to type 1 instead of 0.
        int defaultType = (TrafficStats.getMobileRxBytes() > -1) ? 0 : 1;
        graphType = bundle.getInt("graph_type", defaultType);
        // Without either purchase, the argument is ignored and the default type is forced, so any
        // type other than the default needs a purchase.
        boolean purchased = PurchaseDb.isPurchased(mReader, "trial_option_001")
                || PurchaseDb.isPurchased(mReader, "trial_set_001");
        if (!purchased) {
            graphType = defaultType;
        }
        // The view's context is kept for the dialog, toasts and views made later, after the load
        // finishes.
        context = rootView.getContext();
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // A load still running leaves its dialog open; it goes with the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host may not implement SectionListener, and in that case the field is null.
        if (this.sectionListener != null) {
            // The graph type is reported with section 1.
            this.sectionListener.onSectionShown(1, graphType);
        }
        // 日付分解
        String[] split = dateText.split("-");
        // 描画日の0時0分0秒（00:00の開始時間）を設定
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so a month part of 3 becomes 2; hour, minute and second
        // are set to the start of the day.
        cal.set(Integer.parseInt(split[0]), Integer.parseInt(split[1]) - 1, Integer.parseInt(split[2]),
                0, 0 ,0);
        long startMillis = cal.getTimeInMillis();
        // targetDate is the day's midnight; onLoadFinished counts its 24 hours forward from it.
        targetDate = cal.getTime();
        // 描画日の23時59分59秒を設定
        cal.set(Integer.parseInt(split[0]), Integer.parseInt(split[1]) - 1, Integer.parseInt(split[2]),
                23, 59, 59);
        // The same day at 23:59:59, so start and end together span the whole day.
        long endMillis = cal.getTimeInMillis();
        Bundle bundle = new Bundle();
        bundle.putLong("start", startMillis);
        bundle.putLong("end", endMillis);
        // restartLoader drops any earlier load for id 1 and starts a new one, so each resume
        // reloads with the current day, uid and graph type.
        getActivity().getSupportLoaderManager().restartLoader(1, bundle, new DataLoaderCallbacks());
    }

    /**
     * 1日のグラフを生成して表示するクラス
     */
    private final class GraphScrollView extends HorizontalScrollView {

        /**
         * Created once, on the first onDraw, after the scroll view has a size.
         */
        private GraphView graphView;
        private boolean mobileOnly;
        /**
         * The hourly values and their maxima from onLoadFinished, passed on to GraphView
         * unchanged.
         */
        private HashMap<String, long[]> dataMap;
        private long maxRcvd;
        private long maxSent;

        public GraphScrollView(Context context, HashMap<String, long[]> dataMap, long maxRcvd, long maxSent,
                        boolean mobileOnly) {
            super(context);
            this.dataMap = dataMap;
            this.maxRcvd = maxRcvd;
            this.maxSent = maxSent;
            this.mobileOnly = mobileOnly;
        }

        @Override
        public final boolean dispatchTouchEvent(MotionEvent event) {
            // The detector sees each touch first and the event then goes on to normal scrolling,
            // so flings are detected without stopping the scroll.
            gestureDetector.onTouchEvent(event);
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (graphView == null) {
                // GraphView gets a width 1000 pixels larger than this view, e.g. 1720 for a
                // 720-pixel view, and the same height. getWidth and getHeight are only non-zero
                // after layout, which is why this runs in onDraw.
                graphView = new GraphView(getContext(), this.getWidth() + 1000,
                        this.getHeight(), 1, dataMap, maxRcvd, maxSent, mobileOnly);
                addView(graphView);
                // graphOffset comes from GraphView's own graph width once the graph exists.
                graphOffset = graphView.getGraphWidth();
            }
            // Updated on every draw so that scrollX follows the current scroll position.
            scrollX = this.getScrollX();
        }

        @Override
        protected final void onLayout(boolean changed, int left, int top, int right, int bottom){
            // グラフの右端までスクロールする
            if (graphView != null) {
                // Shows the right end of the graph first: a 1720-wide graph in a 720-wide view
                // gives a scroll of 1000. Before the first onDraw, graphView is null and no scroll
                // is done.
                this.scrollTo(graphView.getWidth() - this.getWidth(), 0);
            }
            super.onLayout(changed,left,top,right,bottom);
        }
    }

    /**
     * ローダーのコールバッククラス
     * ローダーを生成させ、その結果を受け取り描画処理を行ないます。
     */
    public final class DataLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public final Loader<TreeMap<String, DailyTraffic>> onCreateLoader(int id, Bundle args) {
            // Shown while loading and dismissed in onLoadFinished. A restart before then replaces
            // the earlier dialog, so that one is closed here.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.init_label));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The day is rebuilt from the start millis that onResume put into the bundle.
            long start = args.getLong("start");
            Calendar startCal = Calendar.getInstance();
            startCal.setTimeInMillis(start);
            // 描画対象日
            Date targetDate = startCal.getTime();
            // The loader gets the start of the day and the app's uid (-1 for all apps). This local
            // targetDate shadows the fragment field.
            return new HourlyStatsLoader(context, targetDate, uid, graphType);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object data) {
            // Entries are looked up below with keys of the form yyyy-MM-dd kk:00:00; an hour
            // without an entry counts as zero.
            TreeMap list = (TreeMap)data;
            // ラベルを設定
            if (uid >= 0) {
                // With an app uid, the two series are that app's received and sent bytes.
                receivedLabel.setText(DailyFragment.this.getString(R.string.rcvd_label));
                sentLabel.setText(DailyFragment.this.getString(R.string.sent_label));
            }else{
                // Without a uid, the labels name the two series for graph types 0, 1 and 2; any
                // other value keeps the old label text.
                switch (graphType) {
                    case 1:
                        receivedLabel.setText(DailyFragment.this.getString(R.string.all_if_label));
                        sentLabel.setText(DailyFragment.this.getString(R.string.all_title_label));
                        break;
                    case 0:
                        receivedLabel.setText(DailyFragment.this.getString(R.string.mobile_title_label));
                        sentLabel.setText(DailyFragment.this.getString(R.string.all_title_label));
                        break;
                    case 2:
                        receivedLabel.setText(DailyFragment.this.getString(R.string.mobile_title_label));
                        sentLabel.setText(DailyFragment.this.getString(R.string.all_if_label));
                        break;
                }
            }
            // 描画エリアをクリアしてから描画
            graphArea.removeAllViews();
            // Weights of 1 for the graph and 5 for the scale add up to this sum.
            graphArea.setWeightSum(6.0f);
            Calendar cal = Calendar.getInstance();
            // Starts at targetDate, the day's midnight, which onResume sets before the load.
            cal.setTime(targetDate);
            long maxRcvd = 0;
            long maxSent = 0;
            // A fresh LinkedHashMap keeps the hours in insertion order, earliest first.
            hourlyData = new LinkedHashMap<>();
            // 24時間分
            for (int i = 0; i < 24; i++) {
                // 描画開始日の時間で初期化
                String key = DateFormat.format(
                        "yyyy-MM-dd kk:00:00", cal).toString();
                long rcvd = 0;
                long sent = 0;
                // The raw TreeMap is cast per entry; a missing hour leaves rcvd and sent at 0.
                DailyTraffic traffic = (DailyTraffic)list.get(key);
                if (traffic != null) {
                    // For one app, both series come from the secondary counters. For all apps,
                    // primary rx plus tx forms the first series and secondary rx plus tx the
                    // second, e.g. 300 + 200 gives 500.
                    if (uid >= 0) {
                        rcvd = traffic.getSecondaryRxBytes();
                        sent = traffic.getSecondaryTxBytes();
                    }else{
                        rcvd = traffic.getPrimaryRxBytes() + traffic.getPrimaryTxBytes();
                        sent = traffic.getSecondaryRxBytes() + traffic.getSecondaryTxBytes();
                    }
                }
                hourlyData.put(key, new long[]{rcvd, sent});
                // The maxima scale both the graph and the scale view; with no traffic at all they
                // stay 0.
                if (maxRcvd < rcvd) {
                    maxRcvd = rcvd;
                }
                if (maxSent < sent) {
                    maxSent = sent;
                }
                // Moves to the next hour; after 24 steps every hour of the day has a key.
                cal.add(Calendar.HOUR_OF_DAY, 1);
            }
            // スクロールビューを表示
            GraphScrollView scrollView = new GraphScrollView(
                    context, hourlyData,
                    maxRcvd, maxSent,
                    graphType == 2
            );
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1.0f
            ));
            graphArea.addView(scrollView);
            // 目盛りを描画
            LinearLayout.LayoutParams scaleParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    5.0f
            );
            // Graph type 2 gets scale mode 1 and sets the graph's mobileOnly flag; other types use
            // 0 and false.
            ScaleView scaleView = new ScaleView(context,
                    maxRcvd, maxSent, (graphType == 2) ? 1 : 0);
            scaleView.setLayoutParams(scaleParams);
            graphArea.addView(scaleView);
            // ダイアログを閉じる
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                // Cleared so that onDestroy and the next onCreateLoader find no open dialog.
                progressDialog = null;
            }
        }

        @Override
        public final void onLoaderReset(Loader loader) {
            // 特に何もしない
        }
    }
}
