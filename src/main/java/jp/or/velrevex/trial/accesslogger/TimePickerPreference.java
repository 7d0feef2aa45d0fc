/*
 * A dialog preference that edits a time of day with a 24-hour TimePicker and stores it as "H:M"
 * text. onSetInitialValue parses the persisted or default text into the hour and minute fields.
 * onCreateDialogView creates the picker, and onBindDialogView loads those fields into it each time
 * the dialog opens. When the dialog closes with OK, onDialogClosed reads the picker back, saves
 * the text under this preference's key and commits it.
 */
package jp.or.velrevex.trial.accesslogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;

public class TimePickerPreference extends DialogPreference {

	private TimePicker picker = null;
	private int hour = 0;
	private int minute = 0;

	public TimePickerPreference(Context context) {
		this(context, null);
	}

	public TimePickerPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setPositiveButtonText(context.getString(R.string.ok_label));
		setNegativeButtonText(context.getString(R.string.cancel_button_label));
	}

	@Override
	protected void onBindDialogView(View v) {
		// The picker is always created in onCreateDialogView before binding, so it is not null
		// here.
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		picker.setIs24HourView(true);
		super.onBindDialogView(v);
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		return (picker);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			hour = picker.getCurrentHour();
			minute = picker.getCurrentMinute();

			// Values are not zero-padded, so 7:05 is saved as "7:5". Every reader goes through
			// NetworkUtils.parseHour and parseMinute.
			String time = String.valueOf(hour) + ":" + String.valueOf(minute);

			SharedPreferences.Editor sharedPref = getEditor();
			sharedPref.putString(getKey(), time);
			// The commit triggers Settings.onSharedPreferenceChanged, which refreshes this item's
			// summary.
			sharedPref.commit();
		}

		super.onDialogClosed(positiveResult);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String time = null;

		// When restoring, the persisted string wins. The XML default, or "00:00" if none is given,
		// is only the fallback.
		if (restoreValue) {
			if (defaultValue == null) {
				time = getPersistedString("00:00");
			}
			else {
				time = getPersistedString(defaultValue.toString());
			}
		}
		else {
			time = defaultValue.toString();
		}

		hour = NetworkUtils.parseHour(time);
		minute = NetworkUtils.parseMinute(time);
	}
}
