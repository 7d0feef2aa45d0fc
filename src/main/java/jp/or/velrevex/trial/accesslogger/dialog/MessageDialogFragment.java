/*
 * Shows a message with a title and a single OK button that closes it; a touch outside also closes
 * it. Both strings travel in the argument bundle set in newInstance. onCreateDialog reads the
 * title and onCreateView reads the message from those same arguments.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.or.velrevex.trial.accesslogger.R;

/**
 * メッセージダイアログ表示クラス
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * 本クラスのインスタンスを生成する
     * @param dialogTitle ダイアログタイトル
     * @param message 表示メッセージ
     * @return 本クラスのインスタンス
     */
    public static MessageDialogFragment newInstance(String message, String dialogTitle) {
        // Note the parameter order: the message comes first, then the title.
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        bundle.putString("dialog_title", dialogTitle);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        String title = getArguments().getString("dialog_title");
        dialog.setTitle(title);
        // Unlike the consent and share dialogs, this one closes on a touch outside.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_dialog, null);
        TextView tv = view.findViewById(R.id.message_view);
        String message = getArguments().getString("message");
        // A null message leaves the text view empty.
        tv.setText(message);
        Button button = view.findViewById(R.id.dialog_ok_button);
        // The OK listener only dismisses this fragment.
        button.setOnClickListener(new MessageOkClickListener(this));
        return view;
    }
}
