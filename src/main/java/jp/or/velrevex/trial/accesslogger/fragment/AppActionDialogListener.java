/*
 * Handles the choice made in the per-app action dialog. It first looks up an installed package
 * name for the tapped app's uid. It then either opens the graph section through the owning
 * TotalAppFragment's section listener or launches the system settings screen for that package. The
 * choice index follows the order of the two items that TotalAppItemClickListener puts in the
 * dialog: graph first, settings second.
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

final class AppActionDialogListener implements DialogInterface.OnClickListener
{
    /**
     * The tapped list entry; its uid drives both the package lookup and both actions.
     */
    final AppUsageInfo         app;
    final TotalAppItemClickListener parent;

    AppActionDialogListener(TotalAppItemClickListener listener, AppUsageInfo app)
    {
        this.parent = listener;
        this.app = app;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        int uid = this.app.getUid();
        // The installed-application list is scanned on every click, and the first entry with a
        // matching uid wins. When none matches, the app's display label is kept, so both actions
        // then carry that label instead of a package name.
        List<ApplicationInfo> installedApplications = this.parent.totalAppFragment.getActivity().getPackageManager()
                               .getInstalledApplications(
                                       PackageManager.GET_META_DATA);
        String packageName = this.app.getLabel();
        for(ApplicationInfo info : installedApplications) {
            if(info.uid == uid) {
                packageName = info.packageName;
                break;
            }
        }
        switch (which)
        {
            case 0:
            {
                Intent graphIntent = new Intent();
                graphIntent.putExtra("section_number", 0);
                graphIntent.putExtra("uid", uid);
                graphIntent.putExtra("app_name", packageName);
                // With no section listener attached, the graph choice is dropped without any
                // feedback.
                if (this.parent.totalAppFragment.sectionListener == null)
                {
                    break;
                }
                this.parent.totalAppFragment.sectionListener.showSection(graphIntent);
                break;
            }
            case 1:
            {
                Intent settingsIntent = new Intent();
                // Older releases lack the details-settings action, so the settings app's
                // InstalledAppDetails activity is named by class and the package goes in the "pkg"
                // extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                {
                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.fromParts("package", packageName, null));
                }
                else
                {
                    settingsIntent.setAction(Intent.ACTION_VIEW);
                    settingsIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    settingsIntent.putExtra("pkg", packageName);
                }
                this.parent.totalAppFragment.startActivity(settingsIntent);
                break;
            }
            default:
                break;
        }
    }
}
