/*
 * Rebuilds cached traffic data on the loader's background thread. It runs
 * AccessLogDatabase.recalculateDeltas for "Mobile" and then for "Total" on the writable database,
 * and then deletes cache.dat from the app files directory. Progress goes through a
 * CallbackForwarder, which reads the package-private phase field to tell the RefreshCallback which
 * of the two passes has started. The load always returns null, so a client learns of progress and
 * completion only through the callback.
 */
package jp.or.velrevex.trial.accesslogger.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;

import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;

/**
 * データキャッシュの再計算を行うローダークラス。<br />
 *
 */
public final class CacheRefreshLoader extends AsyncTaskLoader {
	/**
	 * キャッシュ再構築進行度通知を中継するためのプログレスコールバック参照。<br />
	 */
	private AccessLogDatabase.ProgressListener forwarder = new CallbackForwarder(this);
	/**
	 * 進捗状況をUIに通知するためのコールバック参照。<br />
	 */
	RefreshCallback           callback;
	/**
	 * 進捗状況を通知するフェーズ。<br />
	 */
	int                       phase;
	/**
	 * コンテキスト
	 */
	private Context           context = null;

	/**
	 * キャッシュ更新処理進捗状況コールバックインタフェース。<br />
	 *
	 */
	public interface RefreshCallback {
		/**
		 * phase is 0 for the "Mobile" pass and 1 for the "Total" pass, and total is the count the
		 * database reports for that pass.
		 */
		public void onPhaseStart(int total, int phase);
		public void onStep(int pos);
		public void onComplete();
	}
	
	/**
	 * コンストラクタ。<br />
	 * @param context  アプリケーションコンテキスト
	 * @param callback 更新処理進捗状況コールバックインタフェース
	 */
	public CacheRefreshLoader(Context context, RefreshCallback callback) {
		super(context);

		this.context = context;
		this.callback = callback;
		phase = 0;
	}

	/**
	 * バックグランド実行処理。<br />
	 * キャッシュの再計算処理と、キャッシュファイルの削除を行う。<br />
	 */
	@Override
	public final Object loadInBackground() {
		final SQLiteDatabase db = AccessLogDatabase.getInstance(context).getWritableDatabase();

		// phase has to be set before each recalculateDeltas call, because CallbackForwarder reads
		// it at the moment the pass reports its total.
		phase = 0;
		AccessLogDatabase.recalculateDeltas(db, "Mobile", forwarder);

		phase = 1;
		AccessLogDatabase.recalculateDeltas(db, "Total", forwarder);
		
		final File file = new File(context.getFilesDir().getPath() + "/cache.dat");
		
		if (file.exists()) {
		  // deleteFile takes a name inside the files directory, so getName() gives cache.dat, the
		  // same file tested above.
		  context.deleteFile(file.getName());
		}

		return null;
	}

	/*
	 * (非 Javadoc)
	 * @see android.support.v4.content.Loader#onReset()
	 */
	@Override
	protected final void onReset() {
	  cancelLoad();
	  super.onReset();
	}

	/*
	 * (非 Javadoc)
	 * @see android.support.v4.content.Loader#onStartLoading()
	 */
	@Override
	protected final void onStartLoading() {
	  // Each start forces a new load, because no earlier result is kept to deliver again.
	  forceLoad();
	  super.onStartLoading();
	}

	/*
	 * (非 Javadoc)
	 * @see android.support.v4.content.Loader#onStopLoading()
	 */
	@Override
	protected final void onStopLoading() {
	  cancelLoad();
	  super.onStopLoading();
	}	
}
