/*
 * Asks the user for consent before logging starts, in a titled dialog that a touch outside doesn't
 * close. Its yes and no buttons get listeners that hold this fragment. Yes saves the version,
 * takes a first traffic sample, schedules syncing and closes the dialog. No finishes the host
 * activity.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.or.velrevex.trial.accesslogger.R;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * 本クラスのインスタンスを生成する
     * @return 本クラスのインスタンス
     */
    public static ConfirmDialogFragment newInstance() {
        return new ConfirmDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.service_title));
        // Only the two buttons close the dialog, so the user has to pick one of the two outcomes.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirm_dialog, null);
        Button yesButton = view.findViewById(R.id.conf_yes_button);
        yesButton.setOnClickListener(new ConfirmYesClickListener(this));
        Button noButton = view.findViewById(R.id.conf_no_button);
        noButton.setOnClickListener(new ConfirmNoClickListener(this));
        return view;
    }

}
