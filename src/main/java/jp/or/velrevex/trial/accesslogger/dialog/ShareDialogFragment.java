/*
 * Offers a log file through view, mail and close buttons, in an untitled dialog that a touch
 * outside doesn't close. onCreateView reads the file path from the arguments and turns it into
 * fileUri, which the view listener reads back from this fragment. With no path, the two file
 * buttons are disabled and a snackbar reports the error.
 */
package jp.or.velrevex.trial.accesslogger.dialog;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import java.io.File;

import jp.or.velrevex.trial.accesslogger.R;

public class ShareDialogFragment extends DialogFragment {

    /**
     * Stays null when no path was given; the view and mail buttons are disabled in that case.
     */
    Uri fileUri;
    /**
     * One instance of each listener is made with the fragment and reused every time the view is
     * built again.
     */
    private View.OnClickListener shareListener = new ShareViewClickListener(this);
    private View.OnClickListener mailListener = new ShareMailClickListener(this);
    private View.OnClickListener closeListener = new ShareCloseClickListener(this);

    /**
     * 本クラスのインスタンスを生成する
     * @return 本クラスのインスタンス
     */
    public static ShareDialogFragment newInstance() {
        return new ShareDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, null);
        final Button shareButton = view.findViewById(R.id.share_button);
        final Button mailButton = view.findViewById(R.id.mail_button);
        Button closeButton = view.findViewById(R.id.close_button);
        shareButton.setOnClickListener(shareListener);
        mailButton.setOnClickListener(mailListener);
        closeButton.setOnClickListener(closeListener);
        String path = getArguments().getString("path");
        if (path == null) {
            shareButton.setEnabled(false);
            mailButton.setEnabled(false);
            // The snackbar's OK action dismisses the whole dialog, since nothing in it can be used
            // without a file.
            Snackbar.make(view, getString(R.string.no_file_path_error), Snackbar.LENGTH_SHORT)
                    .setActionTextColor(ContextCompat.getColor(getContext(), R.color.snackbar_action))
                    .setAction(getString(R.string.ok_label), new SnackbarActionListener(this))
                    .show();
        }else{
            File outputFile = new File(path);
            fileUri = Uri.parse("file://" + outputFile.getAbsolutePath());
        }
        return view;
    }

}
