/*
 * Gives fragments typed access to their host activity through two callback interfaces. onAttach
 * keeps the context as a listener only when it implements that interface; otherwise the field
 * stays null. onDestroy clears both fields, so subclasses must check for null before calling them.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Package-private so that subclasses in this package, such as DailyFragment, can call the host
     * directly.
     */
    SectionListener sectionListener;
    ActivityListener activityListener;

    /**
     * インターフェース：FragmentからActivity呼び出し
     */
    public interface SectionListener {
        void onSectionShown(int section, int graphType);

        void showSection(Intent intent);
    }

    /**
     * インターフェース：FragmentからActivity呼び出し
     */
    public interface ActivityListener {
        void lockOrientation(int orientation);
        void requestPermission(int requestCode, String permission);
        void onResult(Bundle result);
        boolean isAllowed(String permission);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SectionListener) {
            sectionListener = (SectionListener) context;
        }
        if (context instanceof ActivityListener) {
            activityListener = (ActivityListener) context;
        }
    }

    @Override
    public void onDestroy() {
        // Dropping the references keeps the fragment from calling a host that is going away.
        sectionListener = null;
        activityListener = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
