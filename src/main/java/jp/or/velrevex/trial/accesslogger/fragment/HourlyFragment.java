/*
 * Shows per-app data usage for one clock hour, along with header totals, and lets the user step
 * that hour backward or forward. View creation reads the target hour and the measurement type from
 * the arguments. After that, onResume and the prev/next clicks each restart a loader with a
 * target_date bundle. HourlyCallbacks then creates an ItemPrefixLoader behind a modal spinner, and
 * when loading finishes it fills the totals from AccessLogDatabase and the list from the loaded
 * rows. The shared state is targetDate, held as year-month-day, hour and a trailing colon. Without
 * either purchase, the type falls back to the default and backward steps stop at 15 days.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;
import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.loader.ItemPrefixLoader;
import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;
import jp.or.velrevex.trial.accesslogger.utils.AppListAdapter;
import jp.or.velrevex.trial.accesslogger.utils.AppUsageInfo;
import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;

public class HourlyFragment extends BaseFragment implements View.OnClickListener {
	/** 対象アプリのデータ表示 */
	private ListView appList;

	/** 表示対象の年月日 */
	String targetDate = "";
	/** 利用状況計測種別 */
	int graphType;
	/** コンテキスト */
	private Context context;
	/** ローダ作業中ダイアログ表示 */
	private ProgressDialog progressDialog;
	/** 日付表示 */
	private TextView dateText;
	/** モバイル回線利用量(受信)表示 */
	private TextView mobileRcvd;
	/** モバイル回線利用量(送信)表示 */
	private TextView mobileSent;
	/** モバイル回線利用量タイトル(全回線利用量表示時の切り替えのため) */
	private TextView mobileTitle;

	/** 表示範囲期間 */
	private int maxDays = 15;

	/** インスタンス作成 */
	public static HourlyFragment newInstance() {
		HourlyFragment fragment = new HourlyFragment();
		Bundle extra = new Bundle();
		// Section 2 is the same number that onResume reports through onSectionShown.
		extra.putInt("section_number", 2);

		fragment.setArguments(extra);

		return fragment;
	}

	/**
	 * Constructor
	 */
	public HourlyFragment() {
		// 処理は特になし
	}

	/**
	 * 初期化
	 *
	 * @param savedInstance
	 *            前回保存インスタンス
	 */
	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
	}

	/**
	 * 表示日指定
	 *
	 * @param v
	 *            ビュー
	 */
	@Override
	public void onClick(View v) {
		// The pattern has no trailing colon, but targetDate ends with one. parse(String) reads
		// from the start and stops after the hour, so the colon is ignored. A malformed targetDate
		// throws ParseException, which is swallowed, so nothing is reloaded.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk");
		try {
			Date hourDate = format.parse(targetDate);

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(hourDate);

			switch (v.getId()) {
			case R.id.prev_image:
				// A step back is refused once the new hour lies more than maxDays whole days
				// before now. Integer division floors the result, so with maxDays 15 a point 15
				// days and 23 hours back still gives 15 and is allowed, while 16 days back returns
				// without reloading.
				calendar.add(Calendar.HOUR_OF_DAY, -1);

				Calendar nowCalendar = Calendar.getInstance();
				long diff = nowCalendar.getTimeInMillis()
						- calendar.getTimeInMillis();
				if (diff / (1000 * 60 * 60 * 24) > maxDays) {
					return;
				}
				break;

			case R.id.next_image:
				// Forward steps have no bound here, so any later hour can be requested.
				calendar.add(Calendar.HOUR_OF_DAY, 1);
				break;
			}
			// Reformatting with the trailing colon keeps targetDate in the same shape that view
			// creation and onResume produce. That shape is what both the loader and the header
			// text receive.
			targetDate = (String) DateFormat.format("yyyy-MM-dd kk:", calendar);

			Bundle bundle = new Bundle();
			bundle.putString("target_date", targetDate);

			// restartLoader drops any earlier loader with this id and calls onCreateLoader again,
			// so every step shows the spinner and reloads.
			getActivity().getSupportLoaderManager().restartLoader(
					0, bundle, new HourlyCallbacks());
		} catch (ParseException e) {
		}
	}

	/**
	 * 保存状態のインスタンス化
	 *
	 * @param instanceState
	 *            前回保存インスタンス
	 */
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
	}

	/**
	 * オプションメニューの表示
	 *
	 * @param menu
	 *            オプションメニューアイテム
	 * @param menuInflater
	 *            オプションメニューインフレータ
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	/**
	 * 表示初期化
	 *
	 * @param inflater
	 *            レイアウトインフレータ
	 * @param container
	 *            ビューグループ
	 * @param savedInstanceState
	 * @return フラグメントのビュー
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_app, container,
				false);

		Bundle extras = getArguments();
		// A target_date argument takes precedence; otherwise the current hour, in the
		// colon-terminated form, is used.
		targetDate = extras.getString("target_date",
				(String) DateFormat.format("yyyy-MM-dd kk:",
						Calendar.getInstance()));
		// TrafficStats.getMobileRxBytes returns -1 when mobile statistics are unsupported. The
		// default type is therefore 0 where they exist and 1 otherwise.
		int defaultType = (TrafficStats.getMobileRxBytes() > -1) ? 0 : 1;
		graphType = extras.getInt("graph_type", defaultType);

		dateText = (TextView) rootView.findViewById(R.id.date_text);
		mobileRcvd = (TextView) rootView.findViewById(R.id.mobile_rcvd);
		mobileSent = (TextView) rootView.findViewById(R.id.mobile_sent);
		mobileTitle = (TextView) rootView.findViewById(R.id.mobile_title);

		ImageView prevImage = (ImageView) rootView
				.findViewById(R.id.prev_image);
		ImageView nextImage = (ImageView) rootView
				.findViewById(R.id.next_image);
		prevImage.setOnClickListener(this);
		nextImage.setOnClickListener(this);

		// 未購入時は既定の種別・表示期間に制限
		PurchaseDb purchaseDb = PurchaseDb.getInstance(getActivity());
		SQLiteDatabase db = purchaseDb.getReadableDatabase();
		// Unless one of the two purchase IDs is recorded, any graph_type argument is replaced by
		// the default and the backward range stays at 15 days. With a purchase, the range widens
		// to 64 days.
		if (!PurchaseDb.isPurchased(db, "trial_option_001")
				&& !PurchaseDb.isPurchased(db, "trial_set_001")) {
			graphType = defaultType;
		} else {
			maxDays = 64;
		}

		appList = (ListView) rootView.findViewById(R.id.app_list_ivew);
		appList.setOnItemClickListener(new HourlyItemClickListener(this));

		// This context is kept for the AppListAdapter built in onLoadFinished.
		context = rootView.getContext();

		setHasOptionsMenu(true);

		return rootView;
	}

	/**
	 * リソースの破棄
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * ビュー終了
	 */
	@Override
	public void onPause() {
		// Dismissing here keeps the spinner from outliving the visible fragment. Nulling the field
		// lets a later onLoadFinished skip its own dismiss.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}

		super.onPause();
	}

	/**
	 * 再開許可
	 */
	@Override
	public void onResume() {
		super.onResume();

		// フラグメントを表示したことを通知する(タイトル設定用)
		if (sectionListener != null) {
			// This is the same section number stored in the arguments by newInstance.
			sectionListener.onSectionShown(2, graphType);
		}

		// 日指定の有無
		if (targetDate == null || "".equals(targetDate)) {
			targetDate = (String) DateFormat.format("yyyy-MM-dd kk:",
					Calendar.getInstance());
		}

		Bundle bundle = new Bundle();
		bundle.putString("target_date", targetDate);

		// A full reload runs on every resume, so returning to the screen refreshes the current
		// target hour.
		getActivity().getSupportLoaderManager().restartLoader(
				2, bundle, new HourlyCallbacks());
	}

	// -------------------------------------------------------------------
	// utilities
	// -------------------------------------------------------------------
	/**
	 * 読み込みコールバック
	 *
	 */
	public final class HourlyCallbacks
			implements
				LoaderManager.LoaderCallbacks<ArrayList<AppUsageInfo>> {

		/**
		 * ローダーインスタンス作成
		 *
		 * @param id
		 * @return ローダー
		 */
		@Override
		public final Loader<ArrayList<AppUsageInfo>> onCreateLoader(int id,
				Bundle bundle) {
			// A non-cancelable spinner is shown for each load. onLoadFinished or onPause dismisses
			// it, and a new dialog replaces the field, so only the latest one can be reached for
			// dismissal.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.init_label));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();

			Loader<ArrayList<AppUsageInfo>> loader = new ItemPrefixLoader(
					getActivity(), bundle.getString("target_date"));

			return loader;
		}

		/**
		 * データ読み込み完了
		 *
		 * @param loader
		 *            ローダー
		 * @param data
		 *            表示用データ
		 */
		@Override
		public final void onLoadFinished(
				Loader<ArrayList<AppUsageInfo>> loader,
				ArrayList<AppUsageInfo> data) {
			// The header uses the targetDate field rather than the bundle value. The two match,
			// because each restart is issued right after the field is assigned.
			dateText.setText(getString(R.string.hour_label, targetDate));

			// 集計時の種別をまず設定
			String typeString = "Mobile";
			String titleString = getString(R.string.mobile_title_label);
			// Types 0 and 2 both query Mobile traffic under the mobile title. Only type 1 queries
			// Total and switches the title, and any other value keeps the Mobile defaults.
			switch (graphType) {
				case 0 :
					typeString = "Mobile";
					break;

				case 1 :
					typeString = "Total";
					titleString = getString(R.string.all_if_label);
					break;

				case 2 :
					typeString = "Mobile";
					break;
			}

			SQLiteDatabase db = AccessLogDatabase
					.getInstance(getActivity()).getReadableDatabase();
			// The returned array is read as sent bytes at index 0 and received bytes at index 1.
			long[] trafficData = AccessLogDatabase.getTrafficPairByDate(db,
					typeString, targetDate);

			// 合計データを表示する
			long sent = trafficData[0];
			long rcvd = trafficData[1];

			// NetworkUtils.formatBytes turns the raw byte counts into display strings for the two
			// header fields.
			String rcvdFormat = NetworkUtils.formatBytes(rcvd);
			String sentFormat = NetworkUtils.formatBytes(sent);
			mobileRcvd.setText(rcvdFormat);
			mobileSent.setText(sentFormat);
			mobileTitle.setText(titleString);

			// アプリ毎のリスト
			AppListAdapter adapter = new AppListAdapter(context, data);

			// A new adapter replaces the list contents on every load instead of updating an old
			// one.
			appList.setAdapter(adapter);
			adapter.setNotifyOnChange(true);

			// The spinner shown in onCreateLoader is closed once the header and list are filled.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		}

		/**
		 * ローダーリセット時
		 *
		 * @param loader
		 *            ローダー
		 */
		@Override
		public final void onLoaderReset(Loader<ArrayList<AppUsageInfo>> loader) {
		}
	}
}
