/*
 * Draws a horizontally scrollable bar graph of daily usage over the last 15 days, or 64 with a
 * purchase. The graph covers either a single uid, which comes with an app name, or the device as a
 * whole. onResume restarts a DailyStatsLoader over the span from now minus days to now.
 * MonthlyCallbacks turns the date-keyed result into an ordered pair of values per day plus their
 * maxima, then adds a GraphScrollView and a ScaleView to graphArea. GraphScrollView builds its
 * GraphView lazily on first draw, scrolls to the right end on layout, and feeds touches to a
 * GestureDetector backed by MonthlyGestureListener. onPause removes the views and serializes the
 * last loaded map to a private cache file.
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

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.loader.DailyStatsLoader;
import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;
import jp.or.velrevex.trial.accesslogger.utils.DailyTraffic;
import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;
import jp.or.velrevex.trial.accesslogger.view.GraphView;
import jp.or.velrevex.trial.accesslogger.view.ScaleView;

public class MonthlyFragment extends BaseFragment {

	/** グラフ操作用ジェスチャーリスナ */
	private final GestureDetector.SimpleOnGestureListener gestureListener = new MonthlyGestureListener(this);
	/** タッチスクロール用ジェスチャー検出情報 */
	private GestureDetector gestureDetector;

	/** コンテキスト */
	private Context context;
	/** データ読み込み中表示ダイアログ */
	private ProgressDialog progressDialog;
	/** 受信ラベル */
	private TextView rcvdLabel;
	/** 送信ラベル */
	private TextView sentLabel;
	/** グラフ表示位置 */
	int scrollPosition = 0;
	/** グラフ表示領域 */
	private LinearLayout graphArea;
	/** 対象アプリの名前 */
	String appName = "";

	/** UID */
	int uid;
	/** 利用状況計測種別 */
	int graphType;
	/** 表示日数 */
	int days = 15;

	/** グラフ表示用データ */
	private TreeMap<String, DailyTraffic> dailyData;
	/** 日毎の集計データ */
	LinkedHashMap<String, long[]> dailyBytes;
	/** グラフ表示幅 */
	int graphWidth;

	/** グラフ表示範囲スクロールビュー */
	private final class GraphScrollView extends HorizontalScrollView {
		/**
		 * The GraphView is created on the first onDraw rather than in the constructor, because its
		 * size depends on this view's measured width and height.
		 */
		private GraphView graphView;
		private HashMap<String, long[]> dailyMap;
		private long maxRcvd;
		private long maxSent;
		private boolean mobileOnly;

		/** コンストラクタ */
		public GraphScrollView(Context context,
				HashMap<String, long[]> dailyMap, long maxRcvd, long maxSent,
				boolean mobileOnly) {
			super(context);

			this.dailyMap = dailyMap;
			this.maxRcvd = maxRcvd;
			this.maxSent = maxSent;
			this.mobileOnly = mobileOnly;
		}

		/** ジェスチャー(スクロール,スワイプ)制御ディスパッチ */
		@Override
		public final boolean dispatchTouchEvent(MotionEvent event) {
			// The detector sees every touch before normal dispatch. Because super is still called,
			// the scroll view keeps scrolling as usual.
			gestureDetector.onTouchEvent(event);

			return super.dispatchTouchEvent(event);
		}

		/** 描画 */
		@Override
		protected final void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// The graph is wider than the viewport by a fixed amount: 400 pixels for the short
			// range and 3000 when days is 64. For example, a 720-pixel-wide view gets a graph 1120
			// or 3720 pixels wide to scroll through.
			int widthExtra = 400;
			if (days == 64) {
				widthExtra = 3000;
			}

			// onDraw runs on every redraw, so the null check makes sure the GraphView is added
			// only once. Its graph width is then stored on the fragment.
			if (graphView == null) {
				graphView = new GraphView(getContext(), widthExtra
						+ this.getWidth(), this.getHeight(), 0, dailyMap,
						maxRcvd, maxSent, mobileOnly);

				addView(graphView);
				graphWidth = graphView.getGraphWidth();
			}
			// Each draw copies the current horizontal offset into the fragment's scrollPosition.
			scrollPosition = getScrollX();
		}

		/** 再配置(右端へスクロール) */
		@Override
		protected final void onLayout(boolean changed, int l, int t, int r,
				int b) {
			int x = 0;

			if (graphView != null) {
				// Scrolling to the graph width minus the viewport width shows the right end of the
				// graph. Until the GraphView exists, no scroll happens.
				x = graphView.getWidth() - this.getWidth();

				scrollTo(x, 0);
			}

			super.onLayout(changed, l, t, r, b);
		}
	}

	// ---------------------
	// コンストラクタ
	// ---------------------
	/** インスタンス化 */
	public static MonthlyFragment newInstance() {
		MonthlyFragment fragment = new MonthlyFragment();
		Bundle arguments = new Bundle();
		// Section 0 is the number that onResume reports through onSectionShown.
		arguments.putInt("section_number", 0);
		fragment.setArguments(arguments);

		return fragment;
	}

	/** デフォルトコンストラクタ */
	public MonthlyFragment() {
	}

	/**
	 * 指定日の利用量をトースト表示
	 *
	 * @param fragment
	 *            表示元フラグメント
	 * @param date
	 *            日付
	 * @param firstBytes
	 *            1系列目の利用量
	 * @param secondBytes
	 *            2系列目の利用量
	 */
	static void showTrafficToast(MonthlyFragment fragment, String date,
			long firstBytes, long secondBytes) {
		String firstLabel = "Network";
		String secondLabel = "Application";
		// A non-negative uid takes precedence over graphType and gives the received/sent labels.
		// Type 2 uses fixed Mobile and Total labels, and every other case keeps Network and
		// Application.
		if (fragment.uid >= 0) {
			firstLabel = fragment.getString(R.string.rcvd_label);
			secondLabel = fragment.getString(R.string.sent_label);
		} else if (fragment.graphType == 2) {
			firstLabel = "Mobile";
			secondLabel = "Total";
		}

		// The string resource receives date, first label, first size, second label and second
		// size, in that order.
		Toast.makeText(fragment.getActivity(),
				fragment.getString(R.string.toast_label, date, firstLabel,
						NetworkUtils.formatBytes(Long.valueOf(firstBytes)),
						secondLabel,
						NetworkUtils.formatBytes(Long.valueOf(secondBytes))),
				Toast.LENGTH_SHORT).show();
	}

	/** 状態インスタンスの作成 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * メニュー作成(設定画面)
	 *
	 * @param menu
	 * @param menuInflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	/**
	 * UI作成
	 *
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return ビュー
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_graph, container,
				false);

		context = rootView.getContext();

		rcvdLabel = (TextView) rootView.findViewById(R.id.com_type_1_label);
		sentLabel = (TextView) rootView.findViewById(R.id.com_type_2_label);
		graphArea = (LinearLayout) rootView.findViewById(R.id.graph_area);

		// The detector needs the activity, so it is built here. GraphScrollView depends on it, so
		// it must exist before any graph is shown.
		gestureDetector = new GestureDetector(getActivity(), gestureListener);

		// フラグメントに渡された引数(利用状況計測種別)を取得
		int defaultType = (TrafficStats.getMobileRxBytes() > -1)
				? 0
				: 1;
		Bundle extras = getArguments();
		// A uid of -1 marks the device-wide view. app_name is read only for a non-negative uid, so
		// appName otherwise stays empty.
		uid = extras.getInt("uid", -1);
		if (uid >= 0) {
			appName = extras.getString("app_name");
		}
		graphType = extras.getInt("graph_type", defaultType);

		// 決済状況の取得
		PurchaseDb purchaseDb = PurchaseDb.getInstance(getActivity());
		SQLiteDatabase db = purchaseDb.getReadableDatabase();
		// Without a purchase the type reverts to the default. With one, days becomes 64, which
		// also widens the graph's extra width in GraphScrollView.
		if (!PurchaseDb.isPurchased(db, "trial_option_001")
				&& !PurchaseDb.isPurchased(db, "trial_set_001")) {
			graphType = defaultType;
		} else {
			days = 64;
		}

		// オプションメニューの表示
		setHasOptionsMenu(true);

		return rootView;
	}

	/** 破棄時の処理 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 隠蔽時の作業(グラフデータのキャッシュ保存)
	 */
	@Override
	public void onPause() {
		FileOutputStream fileOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
		// Removing the graph views here means the next load rebuilds them from scratch, including
		// a freshly created GraphView.
		graphArea.removeAllViews();

		// Only a loaded map is cached. It is written with Java serialization to the app-private
		// file cache.dat, replacing the previous contents. Write failures are ignored, and the
		// finally block closes each stream only if it was opened.
		if (dailyData != null) {
			try {
				fileOutputStream = getActivity().openFileOutput(
						"cache.dat", Context.MODE_PRIVATE);
				objectOutputStream = new ObjectOutputStream(fileOutputStream);
				objectOutputStream.writeObject(dailyData);
			} catch (IOException e) {
			} finally {
				try {
					if (objectOutputStream != null) {
						objectOutputStream.close();
					}
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException e) {
				}
			}
		}

		super.onPause();
	}

	/**
	 * 再表示時
	 */
	@Override
	public void onResume() {
		super.onResume();

		// フラグメントを表示したことを通知する(タイトル設定用)
		if (sectionListener != null) {
			sectionListener.onSectionShown(0, graphType);
		}

		// The range runs from now minus days to now, in milliseconds. With days 15 the start is
		// exactly 15 days before the current instant.
		Calendar calendar = Calendar.getInstance();
		long end = calendar.getTimeInMillis();
		calendar.add(Calendar.DATE, days * -1);
		long start = calendar.getTimeInMillis();

		Bundle bundle = new Bundle();
		bundle.putLong("start", start);
		bundle.putLong("end", end);
		bundle.putInt("uid", uid);

		// restartLoader recreates the loader, so every resume reloads the data and shows the
		// spinner again.
		getActivity().getSupportLoaderManager().restartLoader(0, bundle,
				new MonthlyCallbacks());
	}

	// -------------
	// インナークラス
	// -------------
	/**
	 * 読み込みコールバック
	 *
	 */
	public final class MonthlyCallbacks
			implements
				LoaderManager.LoaderCallbacks<TreeMap<String, DailyTraffic>> {

		/**
		 * Loaderの作成
		 *
		 * @param id
		 *            識別子
		 * @param bundle
		 * @return Loader
		 */
		@Override
		public final Loader<TreeMap<String, DailyTraffic>> onCreateLoader(
				int id, Bundle bundle) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.init_label));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();

			// One Calendar turns both millisecond values back into Date objects. getTime returns a
			// new Date each time, so start keeps its value after the calendar moves.
			Calendar calendar = Calendar.getInstance();

			calendar.setTimeInMillis(bundle.getLong("start"));
			Date start = calendar.getTime();

			calendar.setTimeInMillis(bundle.getLong("end"));
			Date end = calendar.getTime();

			int uid = bundle.getInt("uid");

			// graphType is taken from the fragment field at creation time, not from the bundle.
			Loader<TreeMap<String, DailyTraffic>> loader = new DailyStatsLoader(
					getActivity(), start, end, uid, graphType);

			return loader;
		}

		/**
		 * 読み込み完了
		 *
		 * @param loader
		 *            Loader
		 * @param map
		 *            読み込んだデータ
		 */
		@Override
		public final void onLoadFinished(
				Loader<TreeMap<String, DailyTraffic>> loader,
				TreeMap<String, DailyTraffic> map) {
			// A non-negative uid takes precedence for the legend. Types 0 and 2 share the first
			// label and differ in the second, and any other type falls into the last branch.
			if (uid >= 0) {
				rcvdLabel.setText(getString(R.string.rcvd_label));
				sentLabel.setText(getString(R.string.sent_label));
			} else if (graphType == 0) {
				rcvdLabel.setText(getString(R.string.mobile_title_label));
				sentLabel.setText(getString(R.string.all_title_label));
			} else if (graphType == 2) {
				rcvdLabel.setText(getString(R.string.mobile_title_label));
				sentLabel.setText(getString(R.string.all_if_label));
			} else {
				rcvdLabel.setText(getString(R.string.all_if_label));
				sentLabel.setText(getString(R.string.all_title_label));
			}

			graphArea.removeAllViews();
			// The total weight of 6.0 is split as 1.0 for the scrolling graph and 5.0 for the
			// scale.
			graphArea.setWeightSum(6.0f);

			long maxRcvd = 0;
			long maxSent = 0;

			// 描画用配列の準備
			dailyData = map;
			// LinkedHashMap keeps the days in insertion order, oldest first, which is the order
			// the graph receives them.
			dailyBytes = new LinkedHashMap<String, long[]>();
			// The calendar starts days before today and is advanced before each format, so the
			// loop covers from days-1 ago through today. For example, with days 15 and today being
			// the 20th, the keys run from the 6th to the 20th.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, days * -1);
			for (int i = 0; i < days; i++) {
				calendar.add(Calendar.DATE, +1);
				String date = DateFormat.format("yyyy-MM-dd", calendar)
						.toString();
				// Days missing from the loaded map become zero pairs, so every day in the range
				// gets an entry.
				DailyTraffic dailyTraffic = map.get(date);

				long monthlyRcvd = 0;
				long monthlySent = 0;
				if (dailyTraffic != null) {
					// For a uid, the two series are the secondary receive and transmit counters.
					// Otherwise the first series sums primary receive plus transmit and the second
					// sums secondary receive plus transmit; for example, 3 MB received plus 1 MB
					// sent gives 4 MB.
					if (uid >= 0) {
						monthlyRcvd = dailyTraffic.getSecondaryRxBytes();
						monthlySent = dailyTraffic.getSecondaryTxBytes();
					} else {
						monthlyRcvd = dailyTraffic.getPrimaryRxBytes()
								+ dailyTraffic.getPrimaryTxBytes();
						monthlySent = dailyTraffic.getSecondaryRxBytes()
								+ dailyTraffic.getSecondaryTxBytes();
					}
				}
				dailyBytes.put(date, new long[]{monthlyRcvd, monthlySent});

				// The two maxima are tracked separately and passed to both views so they can scale
				// the bars and the axis.
				if (maxRcvd < monthlyRcvd) {
					maxRcvd = monthlyRcvd;
				}
				if (maxSent < monthlySent) {
					maxSent = monthlySent;
				}
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			GraphScrollView month = new GraphScrollView(context, dailyBytes,
					maxRcvd, maxSent, (graphType == 2));
			graphArea.addView(month, params);

			params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 5.0f);
			ScaleView scale = new ScaleView(context, maxRcvd, maxSent,
					(graphType == 2) ? 1 : 0);
			graphArea.addView(scale, params);

			// ダイアログの終了
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}

		/**
		 * 読み込みリセット時の処理
		 *
		 * @param loader
		 *            Loader
		 */
		@Override
		public final void onLoaderReset(
				Loader<TreeMap<String, DailyTraffic>> loader) {
		}
	}
}
