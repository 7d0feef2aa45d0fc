/*
 * Holds one app's received and sent byte counts together with its label and the icon that the list
 * rows show. The constructor does all the work: it stores the values passed in, then scans the
 * installed applications for one whose uid matches and takes that app's icon. The launcher icon is
 * kept when no app matches. The getters only return the stored values, and nothing changes after
 * construction.
 */
package jp.or.velrevex.trial.accesslogger.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;

import java.util.List;

import jp.or.velrevex.trial.accesslogger.R;

public final class AppUsageInfo {
    private int uid;
    private String label;
    private long rxBytes;
    private long txBytes;
    private Drawable icon;

    public AppUsageInfo(Context context, int uid, String label, long rxBytes, long txBytes) {
        this.uid = uid;
        this.label = label;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        // Fallback icon, kept when no installed application carries this uid, for example system
        // or removed uids.
        this.icon = ActivityCompat.getDrawable(context, R.drawable.ic_launcher);

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> applicationInfoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // Several packages can share one uid; the break keeps the icon of the first match in the
        // order the package manager returns them.
        for (ApplicationInfo applicationInfo : applicationInfoList) {
            if (applicationInfo.uid == uid) {
                this.icon = applicationInfo.loadIcon(pm);
                break;
            }
        }
    }

    public final int getUid() {
        return uid;
    }

    public final String getLabel() {
        return label;
    }

    public final long getRxBytes() {
        return rxBytes;
    }

    public final long getTxBytes() {
        return txBytes;
    }

    public final Drawable getIcon() {
        return icon;
    }
}
