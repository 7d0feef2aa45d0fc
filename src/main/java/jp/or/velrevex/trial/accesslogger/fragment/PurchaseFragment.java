/*
 * Lists the purchasable options and sets up in-app billing for them. During view creation, a
 * license key is obtained from a native method, cut to a fixed length and handed to a
 * BillingHelper. Setup, restore, purchase results and item clicks are each handled by listener
 * classes that receive this fragment. Results with request code 10001 reach the helper, and super
 * sees them only when the helper does not handle them. onDestroy disposes the helper and closes
 * the PurchaseDb.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;

import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;
import jp.or.velrevex.trial.accesslogger.purchase.TrialOption;
import jp.or.velrevex.trial.accesslogger.utils.BillingHelper;
import jp.or.velrevex.trial.accesslogger.utils.Verify;

public class PurchaseFragment extends BaseFragment {
	/**
	 * This method is implemented in the native library loaded by the static block below. The bytes
	 * it returns are decoded as UTF-8 to form the license key.
	 */
	native public static byte[] getKey(Context context, Verify verify);

	static {
		// The static block runs once, when the class is initialized, so getKey is bound before any
		// instance calls it. A missing library raises UnsatisfiedLinkError here.
		System.loadLibrary("purchase");
	}

	/**
	 * licenseKey stays null if decoding fails, and billing setup is then skipped.
	 */
	private String licenseKey = null;

	/** 決済ヘルパー */
	BillingHelper billingHelper;
	/** 決済リスナー */
	BillingHelper.BillingListener purchaseListener = new PurchaseRestoreListener(
			this);
	/** 決済結果リスナー */
	BillingHelper.BillingCallback billingCallback = new PurchaseResultListener(
			this);

	/** DB周り */
	PurchaseDb dbHelper;

	/** グラフ種別 */
	private int graphType;

	/** インスタンス生成 */
	public static PurchaseFragment newInstance() {
		PurchaseFragment fragment = new PurchaseFragment();
		Bundle extra = new Bundle();
		extra.putInt("section_number", 20);

		fragment.setArguments(extra);

		return fragment;
	}

	public PurchaseFragment() {
	}

	/**
	 * リストア実行日時の保存
	 *
	 * @param fragment
	 *            対象フラグメント
	 */
	static void saveRestoreTime(PurchaseFragment fragment) {
		// The current time in milliseconds is stored under the key restore in the AccessLoggerPref
		// preferences. apply writes it asynchronously.
		SharedPreferences.Editor editor = fragment.getActivity()
				.getSharedPreferences("AccessLoggerPref", Context.MODE_PRIVATE)
				.edit();
		editor.putLong("restore", System.currentTimeMillis());
		editor.apply();
	}

	/**
	 * 決済の結果取得
	 *
	 * @param requestCode
	 *            リクエストコード
	 * @param resultCode
	 *            結果コード
	 * @param data
	 *            インテント
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 10001 is offered to the helper. Other codes reach neither the helper
		// nor super.
		if (requestCode == 10001
				&& !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * ビュー作成
	 *
	 * @param inflater
	 * @param container
	 * @param savedInstanceState
	 * @return ビュー
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		byte[] key;
		View rootView = inflater.inflate(R.layout.fragment_purchase, container,
				false);
		final FragmentActivity activity = this.getActivity();

		// ライセンスキーの準備
		try {
			// The native key bytes are decoded as UTF-8, which every Java platform supports, so
			// the catch is not expected to run.
			key = PurchaseFragment.getKey(activity, new Verify());
			licenseKey = new String(key, "UTF-8");
			licenseKey = licenseKey.substring(0, 392);
		} catch (UnsupportedEncodingException e) {
			// ここには通らないはず?
		}

		if (licenseKey != null) {
			// Billing is set up only when a key exists, so billingHelper may stay null. Setup
			// completion is reported to PurchaseSetupListener.
			billingHelper = new BillingHelper(activity, licenseKey);
			billingHelper.init();
			billingHelper.startSetup(new PurchaseSetupListener(this));
		}

		// DB操作準備
		dbHelper = PurchaseDb.getInstance(activity);

		// オプション一覧画面の表示
		PurchaseAdapter adapter = new PurchaseAdapter(activity,
				TrialOption.options);
		ListView optionList = (ListView) rootView
				.findViewById(R.id.option_list);
		// The adapter holds the titles in TrialOption.options order, so list positions follow that
		// array.
		optionList.setAdapter(adapter);

		// オプション選択時の処理
		optionList.setOnItemClickListener(new PurchaseItemClickListener(this));

		// 通信種別の指定
		Bundle extras = getArguments();
		// graphType here is only passed on to onSectionShown in onResume.
		graphType = extras.getInt(
				"graph_type",
				(TrafficStats.getMobileRxBytes() > -1)
						? 0
						: 1);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// ヘルパーの終了
		if (billingHelper != null) {
			// Nulling the helper after dispose keeps it from being disposed a second time.
			billingHelper.dispose();
			billingHelper = null;
		}

		// dbHelper is assigned in onCreateView, which runs before onDestroy.
		dbHelper.close();
	}

	@Override
	public void onResume() {
		super.onResume();

		// フラグメントを表示したことを通知する(タイトル設定用)
		if (sectionListener != null) {
			// Section 20 is the number stored in the arguments by newInstance.
			sectionListener.onSectionShown(20, graphType);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// ------------------
	// インナークラス等
	// ------------------
	/** 表示アダプタ */
	private static final class PurchaseAdapter extends ArrayAdapter<String> {

		/**
		 * コンストラクタ
		 *
		 * @param context
		 *            コンテキスト
		 * @param array
		 *            オプション一覧
		 */
		public PurchaseAdapter(Context context, TrialOption[] array) {
			// The adapter starts empty with the platform's single-text row layout. It is then
			// filled with one resolved title string per option.
			super(context, android.R.layout.simple_list_item_1);

			for (TrialOption option : array) {
				add(context.getString(option.titleResId));
			}
		}
	}
}
