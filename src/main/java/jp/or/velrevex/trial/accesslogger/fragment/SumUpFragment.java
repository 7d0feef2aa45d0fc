/*
 * Lets the user pick a from date and a to date, then either open the summary for that range or
 * export the range to CSV. The date fields cannot be typed into: taps open
 * DatePickerDialogFragment with this fragment as its target, and onActivityResult writes the
 * chosen day back as yyyy-MM-dd text, which later steps parse with java.sql.Date.valueOf. The sum
 * button sends the range to the section listener. The CSV button checks purchases and storage
 * permission, then restartSummaryLoader runs CsvExportLoader as loader 3 behind a horizontal
 * progress dialog, and onLoadFinished passes the export status to the activity listener.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.sql.Date;
import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.dialog.DatePickerDialogFragment;
import jp.or.velrevex.trial.accesslogger.loader.CsvExportLoader;
import jp.or.velrevex.trial.accesslogger.loader.ExportResult;
import jp.or.velrevex.trial.accesslogger.purchase.PurchaseDb;

public class SumUpFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set by onCreateLoader and cleared by onLoadFinished or onPause; null means no dialog is
     * showing.
     */
    ProgressDialog progressDialog;

    EditText fromDateEdit;
    EditText toDateEdit;

    /**
     * Read from the graph_type argument in onCreateView, 0 when the arguments lack it. It is
     * passed on to the summary section and to onSectionShown.
     */
    private int graphType;

    /**
     * Progress callback given to each CsvExportLoader. It is created once per fragment and linked
     * back to it.
     */
    CsvExportLoader.ProgressListener loaderListener =
            new SumUpProgressListener(this);


    public static SumUpFragment newInstance() {
        final SumUpFragment fragment = new SumUpFragment();
        final Bundle args = new Bundle();
        args.putInt("section_number", 3);
        fragment.setArguments(args);
        return fragment;
    }

    // 入力済みの日付を初期値にして日付選択ダイアログを表示
    void showDatePicker(int requestCode) {
        final Calendar cal = Calendar.getInstance();
        switch (requestCode) {
            case 60001:
                if (fromDateEdit.getText().length() > 0) {
                    // Date.valueOf accepts only yyyy-MM-dd and throws IllegalArgumentException on
                    // other text. onCreateView and onActivityResult both fill the fields in that
                    // form.
                    cal.setTime(Date.valueOf(fromDateEdit.getText().toString()));
                }
                break;
            case 60002:
                if (toDateEdit.getText().length() > 0) {
                    cal.setTime(Date.valueOf(toDateEdit.getText().toString()));
                }
                break;
            default:
                break;
        }
        // Shown by this fragment's own manager: a target fragment must belong to the manager that
        // shows the dialog.
        DatePickerDialogFragment.newInstance(this, requestCode, cal.getTimeInMillis())
                .show(getFragmentManager(), "date_picker");
    }

    /**
     * Builds the export arguments: both dates reformatted as yyyy-MM-dd, and period as the day
     * count including both ends. Example: day 1 to day 3 is two days of milliseconds, so period is
     * 3. A reversed range gives -2 before abs, so it also yields 3. Start and end are passed in
     * the order entered, even when end comes first.
     */
    private void restartSummaryLoader() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(java.sql.Date.valueOf(fromDateEdit.getText().toString()));
        final String start = DateFormat.format("yyyy-MM-dd", cal.getTime()).toString();
        final Calendar toCal = Calendar.getInstance();
        toCal.setTime(java.sql.Date.valueOf(toDateEdit.getText().toString()));
        final String end = DateFormat.format("yyyy-MM-dd", toCal.getTime()).toString();
        int period = (int) ((toCal.getTimeInMillis() - cal.getTimeInMillis()) / (1000l * 60l * 60l * 24l));
        final Bundle args = new Bundle();
        args.putString("start", start);
        args.putString("end", end);
        args.putInt("period", Math.abs(period) + 1);

        // Loader id 3 on the activity's shared manager. restartLoader drops any earlier export and
        // starts a new one with these arguments.
        getActivity().getSupportLoaderManager().restartLoader(
                3,
                args,
                new SumUpLoaderCallbacks());
    }

    /**
     * Public wrapper that reruns the export with whatever the two fields currently hold.
     */
    public final void reloadSummary() {
        restartSummaryLoader();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only confirmed picker results for the two date codes are handled; any other result
        // leaves both fields unchanged.
        if ((requestCode == 60001 || requestCode == 60002) &&
                resultCode == Activity.RESULT_OK) {
            // The current time is the fallback when select_date is missing, so the field then
            // shows today.
            final long selectDate = data.getLongExtra("select_date",
                    Calendar.getInstance().getTimeInMillis());
            switch (requestCode) {
                case 60001:
                    fromDateEdit.setText(DateFormat.format("yyyy-MM-dd", selectDate));
                    break;
                case 60002:
                    toDateEdit.setText(DateFormat.format("yyyy-MM-dd", selectDate));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loader callback
     */
    public final class SumUpLoaderCallbacks implements
            LoaderManager.LoaderCallbacks {

        @Override
        public final Loader<ExportResult> onCreateLoader(int loaderId, Bundle bundle) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getString(R.string.save_label));
            progressDialog.setMessage(getString(R.string.progress_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The bar's maximum is the day count that restartSummaryLoader computed.
            progressDialog.setMax(bundle.getInt("period"));
            progressDialog.setIndeterminate(false);
            progressDialog.incrementProgressBy(0);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // lock current orientation
            int orient;
            final int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                orient = 0;
            }
            else {
                orient = 1;
            }
            if (activityListener != null)
                activityListener.lockOrientation(orient);

            return new CsvExportLoader(getActivity(), bundle, loaderListener);
        }

        @Override
        public final void onLoadFinished(Loader loader, Object obj) {
            // The cast relies on loader 3 on the activity's manager being this fragment's
            // CsvExportLoader.
            final ExportResult result = (ExportResult) obj;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The status is forwarded unchanged. Only status 1 adds csv_path to the bundle.
            final int resultCode = result.getStatus();

            final Bundle bundle = new Bundle();
            bundle.putInt("result_code", resultCode);

            if (resultCode == 1) {
                // CSV出力に成功した場合は、CSV file のフルパスを渡す
                bundle.putString("csv_path", result.getPath());
            }

            if (activityListener != null)
                activityListener.onResult(bundle);
        }

        @Override
        public final void onLoaderReset(Loader loader) {
            // do nothing
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sum_button:
                // Parsed and reformatted the same way as in restartSummaryLoader, with no
                // reordering. A from date later than the to date is sent as it stands.
                Calendar cal = Calendar.getInstance();
                cal.setTime(Date.valueOf(fromDateEdit.getText().toString()));
                final String startDate = DateFormat.format("yyyy-MM-dd", cal.getTime()).toString();
                cal = Calendar.getInstance();
                cal.setTime(Date.valueOf(toDateEdit.getText().toString()));
                final String endDate = DateFormat.format("yyyy-MM-dd", cal.getTime()).toString();
                final Intent intent = new Intent();
                // 13 is the section number that TotalAppFragment.newInstance stores, and that
                // fragment reads start and end from its arguments.
                intent.putExtra("section_number", 13);
                intent.putExtra("graph_type", graphType);
                intent.putExtra("start", startDate);
                intent.putExtra("end", endDate);
                if (sectionListener != null)
                    sectionListener.showSection(intent);
                break;
            case R.id.csv_button:
                SQLiteDatabase rdb = PurchaseDb.getInstance(
                        view.getContext()).getReadableDatabase();
                // Export needs either product to be purchased. Otherwise result code 6 (the
                // option-001 purchase offer) is reported and no loader starts.
                if (!PurchaseDb.isPurchased(rdb, "trial_option_001") &&
                        !PurchaseDb.isPurchased(rdb, "trial_set_001")) {
                    final Bundle result = new Bundle();
                    result.putInt("result_code", 6);
                    if (activityListener != null)
                        activityListener.onResult(result);
                    break;
                }

                // With no activity listener, neither the export nor the permission request
                // happens. When permission is missing, nothing is exported now; 2000 identifies
                // the permission request.
                if (activityListener != null) {
                    if (activityListener.isAllowed(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 出力先はSDカードのパーミッションがあるか
                        restartSummaryLoader();
                    } else {
                        // パーミッションが無いので付与されるまで待つ
                        activityListener.requestPermission(
                                2000,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_sum, container, false);
        // Instances built by newInstance always carry an arguments bundle.
        Bundle args = getArguments();
        graphType = args.getInt("graph_type");
        // create sum button
        final Button sumButton = (Button) rootView.findViewById(R.id.sum_button);
        final Button csvButton = (Button) rootView.findViewById(R.id.csv_button);
        sumButton.setOnClickListener(this);
        csvButton.setOnClickListener(this);
        // create date selector
        fromDateEdit = (EditText) rootView.findViewById(R.id.fromEdit);
        toDateEdit = (EditText) rootView.findViewById(R.id.toEdit);
        // 日付入力欄はpickerで替えるのでfocusを無効化
        // テンキー入力を排除
        fromDateEdit.setFocusable(false);
        toDateEdit.setFocusable(false);
        // Edittext に初期値セット
        final Calendar cal = Calendar.getInstance();
        // Both fields start at today, so an untouched form covers a single day and period is 1.
        fromDateEdit.setText(DateFormat.format("yyyy-MM-dd", cal.getTime()));
        toDateEdit.setText(DateFormat.format("yyyy-MM-dd", cal.getTime()));
        // 各種Listener設定
        fromDateEdit.setOnClickListener(new FromDateClickListener(this));
        toDateEdit.setOnClickListener(new ToDateClickListener(this));
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the dialog if the fragment pauses during an export. onLoadFinished then finds
        // null and skips its own dismiss.
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports section 3, the number that newInstance stores, together with the current graph
        // type.
        if (sectionListener != null)
            sectionListener.onSectionShown(3, graphType);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
