package jp.or.velrevex.trial.accesslogger.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Reports the calling app's identity: its package name, and its signing certificate as a character
 * string from the package manager. Both are read from the given Context. getSignature returns null
 * when the package lookup fails.
 */
public class Verify {
    /**
     * 呼び出し元のパッケージ名を取得
     * @param context コンテキスト
     * @return パッケージ名
     */
    public String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 呼び出し元の署名を取得
     * @param context コンテキスト
     * @return 署名
     */
    public String getSignature(Context context) {
        PackageManager manager = context.getPackageManager();
        String signature = null;

        try {
            PackageInfo packageInfo = manager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES
            );
            Signature[] signatures = packageInfo.signatures;

            // Only the first signature in the array is used; any further signers are ignored.
            signature = signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            // 取得できない場合はnullを返す
        }

        return signature;
    }
}
