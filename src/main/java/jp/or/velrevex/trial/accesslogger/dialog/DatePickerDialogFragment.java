/*
 * Shows an untitled date picker that starts on a day passed in as epoch milliseconds. The target
 * fragment and request code set in newInstance are later used by DatePickerChangeListener. It
 * sends the chosen day back through onActivityResult under the same key, select_date.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;

import java.util.Calendar;

import jp.or.velrevex.trial.accesslogger.R;

public class DatePickerDialogFragment extends DialogFragment {

    /**
     * 本クラスのインスタンスを生成する
     * @param fragment 対象の親元フラグメント
     * @param reqCode リクエスト識別コード
     * @param selectDate カレンダーの初期選択日
     * @return 本クラスのインスタンス
     */
    public static DatePickerDialogFragment newInstance(Fragment fragment, int reqCode,
            long selectDate) {
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        // Stored so the listener can reply to this fragment with this request code.
        dialog.setTargetFragment(fragment, reqCode);
        Bundle bundle = new Bundle();
        bundle.putLong("select_date", selectDate);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_date_picker, container, false);
        // requestFeature has to come before the dialog gets its content view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        long selectDate = getArguments().getLong("select_date");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(selectDate);
        DatePicker picker = view.findViewById(R.id.datePicker);
        // Calendar.DATE is the day of month, so the picker opens on the year, zero-based month and
        // day of the passed time.
        picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
                new DatePickerChangeListener(this));
        return view;
    }

}
