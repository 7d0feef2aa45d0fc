/*
 * Turns any date change in the picker into a result for the fragment that opened the dialog, then
 * closes the dialog, so a single tap both picks and confirms.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import java.util.Calendar;

final class DatePickerChangeListener implements DatePicker.OnDateChangedListener {

    final DatePickerDialogFragment fragment;

    DatePickerChangeListener(DatePickerDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        Fragment fragment = this.fragment.getTargetFragment();
        if (fragment != null) {
            Calendar cal = Calendar.getInstance();
            // monthOfYear is zero-based like Calendar's months, so it passes through unchanged;
            // hour, minute and second keep the current time.
            cal.set(year, monthOfYear, dayOfMonth);
            Intent intent = new Intent();
            intent.putExtra("select_date", cal.getTimeInMillis());
            fragment.onActivityResult(this.fragment.getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        this.fragment.dismiss();
    }

}
