package jp.or.velrevex.trial.accesslogger;

import android.net.Uri;

/** データベースのアクセス情報 */
public final class AccessLogContract {
	
	/** データベースのURIアクセス先 */
	public static final Uri CONTENT_URI = Uri.parse(
		"content://jp.or.velrevex.trial.accesslogger/aclogger");
	
	/** 全体データ集計クエリ */
	static String trafficTotalsQuery = "SELECT SUM(sent), SUM(rcvd)"
			+ " FROM aclogger WHERE mtime >= ? AND mtime <= ? AND type = ?"
			+ " LIMIT 1;";
	
	/** アプリケーション単位のデータ集計クエリ */
	static String appTrafficQuery = "SELECT uid, title, SUM(sent), SUM(rcvd)"
			+ " FROM aclogger WHERE mtime >= ? AND mtime <= ? AND type = 'Appli'"
			+ " GROUP BY uid ORDER BY SUM(sent)+SUM(rcvd) DESC;";
}
