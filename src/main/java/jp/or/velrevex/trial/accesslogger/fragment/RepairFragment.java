/*
 * startRepair restarts loader 0 with RepairLoaderCallbacks. onCreateLoader then shows the dialog,
 * locks the orientation and builds the loader, and onLoadFinished dismisses the dialog and hands a
 * result bundle to the activity listener. The context field is set only in onCreateView, and
 * onCreateLoader uses it for both the dialog and the loader, so startRepair must not run before
 * the view has been created.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.loader.CacheRefreshLoader;

/**
 * Runs CacheRefreshLoader behind a modal spinner, with the screen orientation locked while it
 * runs, and reports result code -1 (back to the previous screen) when it finishes.
 */
public class RepairFragment extends BaseFragment {

    private Context context;
    ProgressDialog progressDialog;
    Handler handler;

    /**
     * Progress callback handed to each CacheRefreshLoader. It is created once per fragment and
     * holds a link back to it.
     */
    private CacheRefreshLoader.RefreshCallback progressListener =
            new RepairProgressListener(this);


    public static RepairFragment newInstance() {
        final RepairFragment fragment = new RepairFragment();
        final Bundle args = new Bundle();
        // Section 10 matches the number passed to onSectionShown in onResume.
        args.putInt("section_number", 10);
        fragment.setArguments(args);
        return fragment;
    }

    // start the repair loader
    void startRepair() {
        // restartLoader drops any earlier loader with id 0, so each call starts a fresh refresh.
        // The manager belongs to the activity and is shared with other fragments, which use ids 3
        // (SumUpFragment) and 4 (TotalAppFragment).
        getActivity().getSupportLoaderManager().restartLoader(0, null, new RepairLoaderCallbacks());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_repair, container, false);
        // Created while onCreateView runs on the main thread, so work posted to this handler runs
        // there.
        handler = new Handler();
        context = rootView.getContext();
        // create button
        ((Button) rootView.findViewById(R.id.cancel_button)).setOnClickListener(new RepairBackListener(this));
        ((Button) rootView.findViewById(R.id.repair_button)).setOnClickListener(new RepairStartListener(this));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sectionListener != null)
            sectionListener.onSectionShown(10, 0);
    }

    /**
     * Loader callback
     */
    public final class RepairLoaderCallbacks implements
            LoaderManager.LoaderCallbacks {

        @Override
        public final Loader<Void> onCreateLoader(int loaderId, Bundle bundle) {
            // make progress dialog
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getString(R.string.progress_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The user cannot dismiss it; it closes only through onLoadFinished.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // lock current orientation
            final int orientation = getResources().getConfiguration().orientation;
            // lockOrientation gets 0 for landscape and 1 for anything else, including an undefined
            // orientation.
            int orient;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orient = 0;
            }
            else {
                orient = 1;
            }

            if (activityListener != null)
                activityListener.lockOrientation(orient);

            return new CacheRefreshLoader(context, progressListener);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object obj) {
            // The dialog may already have been cleared. Setting it to null afterwards keeps a
            // later call from dismissing it a second time.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // 復旧成功を通知
            final Bundle result = new Bundle();
            // The loader yields Void, so code -1 (return to the previous screen) is reported
            // whenever loading finishes, with no success check.
            result.putInt("result_code", -1);
            if (activityListener != null)
                activityListener.onResult(result);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
             // do nothing
        }
    }
}
