/*
 * Adapts the database's ProgressListener to the owning CacheRefreshLoader's RefreshCallback. It
 * reads owner.callback on every event, so that callback must be non-null before any progress is
 * reported.
 */
package jp.or.velrevex.trial.accesslogger.loader;

import jp.or.velrevex.trial.accesslogger.AccessLogDatabase;

/**
 * キャッシュ再構築処理の進行度通知を中継するコールバックインタフェース実装クラス。<br />
 *
 */
final class CallbackForwarder implements AccessLogDatabase.ProgressListener {
  /**
   * 持ち主となるCacheRefreshLoaderサブクラスへの参照。<br />
   */
  final CacheRefreshLoader owner;

  /**
   * コンストラクタ。<br />
   * @param owner 呼び出し先となるCacheRefreshLoaderサブクラスインスタンス。<br />
   */
  CallbackForwarder(CacheRefreshLoader owner) {
	  this.owner = owner;
  }

  @Override
  public final void onComplete() {
    owner.callback.onComplete();
  }

  /**
   * Pairs the reported total with the owner's current phase, so the start of a pass reaches the UI
   * as phase 0 or 1.
   */
  @Override
  public final void onTotal(int total) {
    owner.callback.onPhaseStart(total, owner.phase);
  }

  @Override
  public final void onProgress(int pos) {
  	owner.callback.onStep(pos);
  }
}
