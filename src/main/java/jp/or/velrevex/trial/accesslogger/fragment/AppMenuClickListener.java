/*
 * Handles a choice in the per-app menu that HourlyItemClickListener builds. It first turns the
 * app's uid into an installed package name, then acts on the chosen row: row 0 asks the
 * HourlyFragment's section listener to show a graph for that uid and date, and row 1 opens the
 * system screen with that package's details. The graph type, date, listener and activity are all
 * read through parent.owner, so that fragment must still be attached to an activity when the click
 * arrives.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

import jp.or.velrevex.trial.accesslogger.utils.AppUsageInfo;

final class AppMenuClickListener implements DialogInterface.OnClickListener {

    final HourlyItemClickListener parent;
    final AppUsageInfo app;

    AppMenuClickListener(HourlyItemClickListener listener, AppUsageInfo usageInfo) {
        parent = listener; // parent class link
        app = usageInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // uid で一致するパッケージが出てくるのを検索
        final int uid = app.getUid();
        // Scans every installed application and keeps the first one whose uid matches. Several
        // packages can share one uid, so the name chosen is whichever the package manager lists
        // first.
        final List<ApplicationInfo> pkgList = parent.owner.getActivity().getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);
        // Used when no installed package has the uid; the label is then passed on in the
        // package-name slot.
        String pkgName = app.getLabel();
        for (ApplicationInfo pkg : pkgList) {
            if (pkg.uid == uid) {
                pkgName = pkg.packageName;
                break;
            }
        }
        // i is the row index in the items array built by HourlyItemClickListener: 0 is the graph
        // entry and 1 the info entry.
        switch (i) {
            case 0: // 日課表用 Graph view
                final Intent graphIntent = new Intent();
                graphIntent.putExtra("section_number", 0);
                graphIntent.putExtra("graph_type", parent.owner.graphType);
                graphIntent.putExtra("uid", uid);
                graphIntent.putExtra("app_name", pkgName);
                graphIntent.putExtra("target_date", parent.owner.targetDate);
                if (parent.owner.sectionListener != null)
                    parent.owner.sectionListener.showSection(graphIntent);
                break;
            case 1: // アプリ情報 Info view
                Intent infoIntent = new Intent();
                // API 9 and later use the public app-details settings action with a package: URI.
                // Older releases launch the settings app's details activity by class name, with
                // the package in the pkg extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    infoIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    infoIntent.setData(Uri.fromParts("package", pkgName, null));
                } else {
                    infoIntent.setAction(Intent.ACTION_VIEW);
                    infoIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    infoIntent.putExtra("pkg", pkgName);
                }
                parent.owner.startActivity(infoIntent);
                break;
            default:
                break;
        }
    }
}
