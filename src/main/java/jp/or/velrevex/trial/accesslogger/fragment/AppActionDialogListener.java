package jp.or.velrevex.trial.accesslogger.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

import jp.or.velrevex.trial.accesslogger.utils.AppUsageInfo;

final class AppActionDialogListener implements DialogInterface.OnClickListener
{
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
        List<ApplicationInfo> installedApplications = this.parent.totalAppFragment.getActivity().getPackageManager()
                               .getInstalledApplications(
                                       128);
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
                if (Build.VERSION.SDK_INT >= 9)
                {
                    settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    settingsIntent.setData(Uri.fromParts("package", packageName, null));
                }
                else
                {
                    settingsIntent.setAction("android.intent.action.VIEW");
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
